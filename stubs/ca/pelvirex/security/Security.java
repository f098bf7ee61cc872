// Replacement of the framework class ca.pelvirex.security.Security, written for this project.
package ca.pelvirex.security;

import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.security.user.SecureThread;
import ca.pelvirex.security.user.User;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Users and their permissions. Users are read from etc/users, relative to the working directory:
 * one a line, "name email permission permission ...", where # starts a comment.
 */
public class Security {
	private static final User defaultUser = new User("default", null);

	public static Permission declarePermission(String name) {
		return new Permission(name);
	}

	/**
	 * @return the permission named &lt;class name&gt;.&lt;name&gt;
	 */
	public static Permission declarePermission(Class<?> cls, String name) {
		return new Permission(cls.getName() + "." + name);
	}

	/**
	 * @return the user the thread runs as, else the default user
	 */
	public static User getCurrentUser() {
		User user = SecureThread.getUser();
		return user != null ? user : defaultUser;
	}

	/**
	 * @return the anonymous user, named "default", with no permissions
	 */
	public static User getDefaultUser() {
		return defaultUser;
	}

	public static boolean hasPermission(Permission perm) {
		return getCurrentUser().hasPermission(perm);
	}

	public static boolean isAdministratorUser() {
		return getCurrentUser().hasPermission("admin");
	}

	/**
	 * @return the user of etc/users with that email, or null when unknown
	 */
	public static User getUserByEmail(String email) {
		File file = new File("etc/users");
		if (!file.exists())
			return null;
		try {
			for (String line : Files.readAllLines(file.toPath())) {
				String[] parts = line.replaceAll("#.*", "").trim().split("\\s+");
				if (parts.length > 1 && parts[1].equalsIgnoreCase(email))
					return new User(parts[0], parts[1], Arrays.copyOfRange(parts, 2, parts.length));
			}
		} catch (IOException e) {
			throw new RuntimeException("Error reading " + file, e);
		}
		return null;
	}
}
