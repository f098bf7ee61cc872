// Replacement of the framework class ca.pelvirex.repository.mapping.JSQLFieldMapping, written for this project.
package ca.pelvirex.repository.mapping;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Mapping of fields to stored columns.
 */
public class JSQLFieldMapping {

	/**
	 * A field that is not stored as a column.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface JSQLIgnore {
	}
}
