// Replacement of the framework class ca.pelvirex.java.annotations.Register, written for this project.
package ca.pelvirex.java.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the registry of a type: its classes are listed in the classpath resources registry/<value>.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Register {
	String value();
}
