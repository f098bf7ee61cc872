// Replacement of the framework class ca.pelvirex.xml.io.TransformerError, written for this project.
package ca.pelvirex.xml.io;

/**
 * An object could not be written to or read from XML.
 */
public class TransformerError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TransformerError(String msg) {
		super(msg);
	}

	public TransformerError(String msg, Throwable cause) {
		super(msg, cause);
	}
}
