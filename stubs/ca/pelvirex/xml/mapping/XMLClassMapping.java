// Replacement of the framework class ca.pelvirex.xml.mapping.XMLClassMapping, written for this project.
package ca.pelvirex.xml.mapping;

import ca.pelvirex.java.annotations.xml.XMLIgnore;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * The fields of a class that are mapped to XML: all but static, transient, synthetic and
 * XMLIgnore fields. The superclass's fields are in the parent mapping, which init() makes when
 * none is given.
 */
public class XMLClassMapping {
	private XMLClassMapping parent;
	private final Class<?> mappedClass;
	private final List<XMLFieldMapping> fieldMappings = new ArrayList<XMLFieldMapping>();

	public XMLClassMapping(XMLClassMapping parent, Class<?> mappedClass) {
		this.parent = parent;
		this.mappedClass = mappedClass;
	}

	public void init() {
		Class<?> superclass = mappedClass.getSuperclass();
		if (parent == null && superclass != null && superclass != Object.class) {
			parent = new XMLClassMapping(null, superclass);
			parent.init();
		}
		for (Field field : mappedClass.getDeclaredFields()) {
			int mod = field.getModifiers();
			if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !field.isSynthetic()
					&& !field.isAnnotationPresent(XMLIgnore.class))
				fieldMappings.add(new XMLFieldMapping(field));
		}
	}

	/**
	 * The mapped fields: the superclass's first, then this class's in declaration order.
	 */
	public List<XMLFieldMapping> getFieldMappings() {
		List<XMLFieldMapping> all = parent == null ? new ArrayList<XMLFieldMapping>()
				: parent.getFieldMappings();
		all.addAll(fieldMappings);
		return all;
	}

	/**
	 * The named field, looked up from the most derived class upward.
	 */
	public XMLFieldMapping getFieldMapping(String fieldName) {
		List<XMLFieldMapping> all = getFieldMappings();
		for (int i = all.size() - 1; i >= 0; i--) {
			if (all.get(i).getField().getName().equals(fieldName))
				return all.get(i);
		}
		throw new IllegalArgumentException(
				"No field " + fieldName + " in " + mappedClass.getName());
	}
}
