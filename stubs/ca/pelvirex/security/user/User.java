// Replacement of the framework class ca.pelvirex.security.user.User, written for this project.
package ca.pelvirex.security.user;

import ca.pelvirex.security.permission.Permission;

import java.util.Arrays;

/**
 * A user with the names of the permissions it holds; one holding "admin" holds every permission.
 * Users with the same name are equal.
 */
public class User {
	private String name;
	private String email;
	private String[] permissions;

	private User() {
	}

	public User(String name, String email, String... permissions) {
		this.name = name;
		this.email = email;
		this.permissions = permissions;
	}

	public String getName() {
		return name;
	}

	public boolean hasPermission(Permission perm) {
		return hasPermission(perm.getName());
	}

	public boolean hasPermission(String permName) {
		return Arrays.asList(permissions).contains(permName) || Arrays.asList(permissions).contains("admin");
	}

	public boolean hasPermission(Class<?> cls, String permName) {
		return hasPermission(cls.getName() + "." + permName);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof User && name.equals(((User) o).name);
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
