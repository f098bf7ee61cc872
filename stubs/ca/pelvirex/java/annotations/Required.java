// Replacement of the framework class ca.pelvirex.java.annotations.Required, written for this project.
package ca.pelvirex.java.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a field that must hold a value.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Required {
}
