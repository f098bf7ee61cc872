// Replacement of the framework class ca.pelvirex.repository.mapping.JSQLQuery, written for this project.
package ca.pelvirex.repository.mapping;

import ca.pelvirex.repository.NoSuchObjectException;
import ca.pelvirex.repository.Repo;
import ca.pelvirex.xml.mapping.XMLClassMapping;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * A query on the objects the Repo keeps for one class: by key or by a field's value.
 */
public class JSQLQuery {
	private final Class<?> cls;
	private final String key;
	private final String field;
	private final Object value;

	private JSQLQuery(Class<?> cls, String key, String field, Object value) {
		this.cls = cls;
		this.key = key;
		this.field = field;
		this.value = value;
	}

	/**
	 * Keys are compared as text, so "3" finds the object stored under 3.
	 */
	public static JSQLQuery getByKeyQuery(Class<?> cls, Object key) {
		return new JSQLQuery(cls, String.valueOf(key), null, null);
	}

	public static JSQLQuery getObjectByFieldQuery(Class<?> cls, String field, Object value) {
		return new JSQLQuery(cls, null, field, value);
	}

	public Object getObject() throws NoSuchObjectException {
		File file = new File(Repo.dir(cls), key + ".xml");
		if (!file.exists())
			throw new NoSuchObjectException("No " + cls.getName() + " with key: " + key);
		return Repo.load(cls, file);
	}

	/**
	 * Every stored object of the class whose field equals the value (as text when the types
	 * differ).
	 */
	public List<Object> getObjects() {
		List<Object> results = new ArrayList<Object>();
		File[] files = Repo.dir(cls).listFiles();
		if (files == null)
			return results;
		Arrays.sort(files);
		XMLClassMapping mapping = new XMLClassMapping(null, cls);
		mapping.init();
		Field f = mapping.getFieldMapping(field).getField();
		for (File file : files) {
			if (file.getName().endsWith(".xml")) {
				Object obj = Repo.load(cls, file);
				Object v;
				try {
					v = f.get(obj);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
				if (Objects.equals(v, value) || (v != null && value != null && v.toString().equals(value.toString())))
					results.add(obj);
			}
		}
		return results;
	}
}
