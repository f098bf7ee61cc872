// Replacement of the framework class ca.pelvirex.util.NotSupportedError, written for this project.
package ca.pelvirex.util;

/**
 * Thrown by an operation that is not supported.
 */
public class NotSupportedError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public NotSupportedError() {
		super("Not supported");
	}
}
