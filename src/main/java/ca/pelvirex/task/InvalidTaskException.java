/*
 * Checked exception for a task that fails validation, with an optional cause; TaskImpl.validate
 * declares it but by default throws nothing.
 */
package ca.pelvirex.task;

public class InvalidTaskException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidTaskException(String msg) {
		super(msg);
	}

	public InvalidTaskException(String msg, Throwable t) {
		super(msg, t);
	}

}
