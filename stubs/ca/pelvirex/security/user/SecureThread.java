// Replacement of the framework class ca.pelvirex.security.user.SecureThread, written for this project.
package ca.pelvirex.security.user;

/**
 * Runs a runnable as a user; threads it starts run as that user too.
 */
public class SecureThread extends Thread {
	private static final InheritableThreadLocal<User> current = new InheritableThreadLocal<User>();

	private final User user;

	public SecureThread(User user, Runnable r) {
		super(r);
		this.user = user;
	}

	@Override
	public void run() {
		current.set(user);
		super.run();
	}

	/**
	 * @return the user the current thread runs as, or null when none
	 */
	public static User getUser() {
		return current.get();
	}
}
