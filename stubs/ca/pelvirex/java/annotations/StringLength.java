// Replacement of the framework class ca.pelvirex.java.annotations.StringLength, written for this project.
package ca.pelvirex.java.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Largest length of a stored text field.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface StringLength {
	int value();
}
