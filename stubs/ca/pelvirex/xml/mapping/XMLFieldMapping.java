// Replacement of the framework class ca.pelvirex.xml.mapping.XMLFieldMapping, written for this project.
package ca.pelvirex.xml.mapping;

import ca.pelvirex.xml.io.TransformerError;

import java.io.File;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

/**
 * One mapped field of a class. Also holds the text to value conversion that ClassTransformer uses
 * for simple values.
 */
public class XMLFieldMapping {

	private static final List<Class<?>> SIMPLE = List.of(String.class, Boolean.class,
			Character.class, Byte.class, Short.class, Integer.class, Long.class, Float.class,
			Double.class, Date.class, Class.class, File.class);

	private final Field field;

	public XMLFieldMapping(Field field) {
		field.setAccessible(true);
		this.field = field;
	}

	/**
	 * The field, made accessible.
	 */
	public Field getField() {
		return field;
	}

	/**
	 * Converts the text to the field's type and sets it on the target, final fields included.
	 */
	public void setFromString(Object target, String text) {
		try {
			field.set(target, toValue(field.getType(), text));
		} catch (IllegalAccessException e) {
			throw new TransformerError("Cannot set " + field + " to: " + text, e);
		}
	}

	/**
	 * Whether values of the type are written as text: primitives and their wrappers, String,
	 * enums, Date, Class and File.
	 */
	public static boolean isSimple(Class<?> type) {
		return type.isPrimitive() || type.isEnum() || SIMPLE.contains(type);
	}

	/**
	 * The value of the type that the text stands for: a Date from epoch millis, a Class or enum
	 * constant from its name, a File from its path, text itself for String and Object. An array
	 * type gives a one-element array holding the converted text.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object toValue(Class<?> type, String text) {
		try {
			if (type.isArray()) {
				Object array = Array.newInstance(type.getComponentType(), 1);
				Array.set(array, 0, toValue(type.getComponentType(), text));
				return array;
			}
			type = MethodType.methodType(type).wrap().returnType();
			if (type == String.class || type == Object.class)
				return text;
			if (type == Character.class)
				return text.charAt(0);
			if (type.isEnum())
				return Enum.valueOf((Class) type, text);
			if (type == Date.class)
				return new Date(Long.parseLong(text));
			if (type == Class.class)
				return Class.forName(text);
			if (type == File.class)
				return new File(text);
			// The other wrappers: Boolean, Byte, Short, Integer, Long, Float, Double
			return type.getMethod("valueOf", String.class).invoke(null, text);
		} catch (Exception e) {
			throw new TransformerError("Cannot convert to " + type.getName() + ": " + text, e);
		}
	}
}
