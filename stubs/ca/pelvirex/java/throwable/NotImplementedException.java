// Replacement of the framework class ca.pelvirex.java.throwable.NotImplementedException, written for this project.
package ca.pelvirex.java.throwable;

/**
 * Thrown by code that is not written yet.
 */
public class NotImplementedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public NotImplementedException() {
		super("Not implemented");
	}

	public NotImplementedException(String msg) {
		super(msg);
	}
}
