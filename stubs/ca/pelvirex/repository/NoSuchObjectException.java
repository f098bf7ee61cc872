// Replacement of the framework class ca.pelvirex.repository.NoSuchObjectException, written for this project.
package ca.pelvirex.repository;

/**
 * Thrown when no stored object matches a query.
 */
public class NoSuchObjectException extends Exception {
	private static final long serialVersionUID = 1L;

	public NoSuchObjectException(String msg) {
		super(msg);
	}
}
