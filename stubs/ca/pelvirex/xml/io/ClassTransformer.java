// Replacement of the framework class ca.pelvirex.xml.io.ClassTransformer, written for this project.
package ca.pelvirex.xml.io;

import ca.pelvirex.xml.mapping.XMLClassMapping;
import ca.pelvirex.xml.mapping.XMLFieldMapping;

import java.io.File;
import java.io.StringReader;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Writes an object's fields as XML and builds objects back from it. The root element is named from
 * the class (TaskLogItem: task-log-item); each field is a child element named after the field,
 * with a class attribute when the value's class is not the declared one; array and collection
 * elements are item elements.
 */
public class ClassTransformer {
	private final Object obj;
	private final Class<?> cls;

	public ClassTransformer(Object obj) {
		this.obj = obj;
		this.cls = obj.getClass();
	}

	public ClassTransformer(Class<?> cls) {
		this.obj = null;
		this.cls = cls;
	}

	/**
	 * The object as XML without a declaration; the root's tags are alone on the first and last
	 * lines. The flag is not used.
	 */
	public String toString(boolean flag) {
		Class<?> named = cls;
		while (named.isAnonymousClass())
			named = named.getSuperclass();
		String root = named.getSimpleName().replaceAll("(?<=.)([A-Z])", "-$1").toLowerCase();
		StringBuilder out = new StringBuilder("<" + root + ">\n");
		try {
			writeFields(out, obj, "\t");
		} catch (TransformerError e) {
			throw e;
		} catch (Exception e) {
			throw new TransformerError("Error writing " + cls.getName() + " as XML", e);
		}
		return out.append("</").append(root).append('>').toString();
	}

	public void to(File file) {
		file.getAbsoluteFile().getParentFile().mkdirs();
		String xml = toString(true);
		try {
			Files.writeString(file.toPath(), xml);
		} catch (Exception e) {
			throw new TransformerError("Error writing " + file, e);
		}
	}

	public Object from(File file) {
		return from(new InputSource(file.toURI().toString()));
	}

	public Object from(String xml) {
		return from(new InputSource(new StringReader(xml)));
	}

	private Object from(InputSource in) {
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// Errors are thrown, not printed
			builder.setErrorHandler(new DefaultHandler());
			Document doc = builder.parse(in);
			return read(doc.getDocumentElement(), cls, cls);
		} catch (TransformerError e) {
			throw e;
		} catch (Exception e) {
			throw new TransformerError("Error reading " + cls.getName() + " from XML", e);
		}
	}

	private void writeFields(StringBuilder out, Object value, String indent) throws Exception {
		XMLClassMapping mapping = new XMLClassMapping(null, value.getClass());
		mapping.init();
		for (XMLFieldMapping fm : mapping.getFieldMappings()) {
			Field field = fm.getField();
			Object fieldValue = field.get(value);
			if (fieldValue != null)
				write(out, indent, field.getName(), field.getType(), field.getGenericType(),
						fieldValue);
		}
	}

	private void write(StringBuilder out, String indent, String name, Class<?> declared,
			Type generic, Object value) throws Exception {
		Class<?> type = value instanceof Enum ? ((Enum<?>) value).getDeclaringClass()
				: value.getClass();
		out.append(indent).append('<').append(name);
		if (type != MethodType.methodType(declared).wrap().returnType())
			out.append(" class=\"").append(type.getName()).append('"');
		out.append('>');
		if (XMLFieldMapping.isSimple(type)) {
			out.append(escape(toText(value))).append("</").append(name).append(">\n");
			return;
		}
		out.append('\n');
		if (type.isArray()) {
			for (int i = 0; i < Array.getLength(value); i++)
				write(out, indent + "\t", "item", type.getComponentType(), null,
						Array.get(value, i));
		} else if (value instanceof Collection) {
			Class<?> itemType = itemType(generic);
			for (Object item : (Collection<?>) value)
				write(out, indent + "\t", "item", itemType, null, item);
		} else {
			writeFields(out, value, indent + "\t");
		}
		out.append(indent).append("</").append(name).append(">\n");
	}

	private Object read(Element element, Class<?> type, Type generic) throws Exception {
		if (element.hasAttribute("class"))
			type = Class.forName(element.getAttribute("class"));
		if (XMLFieldMapping.isSimple(type))
			return XMLFieldMapping.toValue(type, element.getTextContent());
		List<Element> children = new ArrayList<Element>();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element)
				children.add((Element) n);
		}
		if (type.isArray()) {
			Object array = Array.newInstance(type.getComponentType(), children.size());
			for (int i = 0; i < children.size(); i++)
				Array.set(array, i, read(children.get(i), type.getComponentType(), null));
			return array;
		}
		if (Collection.class.isAssignableFrom(type)) {
			@SuppressWarnings("unchecked")
			Collection<Object> items = !Modifier.isAbstract(type.getModifiers())
					? (Collection<Object>) newInstance(type)
					: Set.class.isAssignableFrom(type) ? new HashSet<Object>()
							: new ArrayList<Object>();
			Class<?> itemType = itemType(generic);
			for (Element child : children)
				items.add(read(child, itemType, null));
			return items;
		}
		Object value = newInstance(type);
		XMLClassMapping mapping = new XMLClassMapping(null, type);
		mapping.init();
		// Later (more derived) fields shadow earlier ones of the same name
		Map<String, Field> fields = new HashMap<String, Field>();
		for (XMLFieldMapping fm : mapping.getFieldMappings())
			fields.put(fm.getField().getName(), fm.getField());
		for (Element child : children) {
			Field field = fields.get(child.getTagName());
			if (field != null)
				field.set(value, read(child, field.getType(), field.getGenericType()));
		}
		return value;
	}

	private static Object newInstance(Class<?> type) throws Exception {
		Constructor<?> constructor = type.getDeclaredConstructor();
		constructor.setAccessible(true);
		return constructor.newInstance();
	}

	/**
	 * The element type of a collection type: its type argument when given, else Object.
	 */
	private static Class<?> itemType(Type generic) {
		if (generic instanceof ParameterizedType) {
			Type arg = ((ParameterizedType) generic).getActualTypeArguments()[0];
			if (arg instanceof ParameterizedType)
				arg = ((ParameterizedType) arg).getRawType();
			if (arg instanceof Class)
				return (Class<?>) arg;
		}
		return Object.class;
	}

	private static String toText(Object value) {
		if (value instanceof Date)
			return "" + ((Date) value).getTime();
		if (value instanceof Class)
			return ((Class<?>) value).getName();
		if (value instanceof Enum)
			return ((Enum<?>) value).name();
		return value.toString();
	}

	/**
	 * Characters that XML 1.0 cannot hold (control characters other than tab, line feed and
	 * carriage return, lone surrogates, U+FFFE and U+FFFF) become U+FFFD, so the text reads back.
	 */
	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\uD800-\\uDFFF\\uFFFE\\uFFFF]", "\uFFFD");
	}
}
