// Replacement of the framework class ca.pelvirex.security.permission.Permission, written for this project.
package ca.pelvirex.security.permission;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A named permission; permissions with the same name are equal.
 */
public class Permission {
	/** The permission a class needs, named by itself or, without a dot, within the class. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public @interface RequiresPermission {
		String value();
	}

	/** A class anyone may use, the anonymous user included. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public @interface AnonymousAccess {
	}

	private String name;

	public Permission(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Permission && name.equals(((Permission) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
