// Replacement of the framework class ca.pelvirex.java.spec.argument.FileArgument, written for this project.
package ca.pelvirex.java.spec.argument;

import java.io.File;

public class FileArgument extends Argument {

	public FileArgument(String name, String description) {
		super(name, description);
	}

	public File getFileValue(ArgumentContext ctx) {
		return isProvided(ctx) ? new File(getValueAsString(ctx)) : (File) instanceValue;
	}
}
