// Replacement of the framework class ca.pelvirex.java.spec.argument.ArgumentContext, written for this project.
package ca.pelvirex.java.spec.argument;

import java.util.HashMap;
import java.util.Map;

/**
 * The values given on the command line, by argument name.
 */
public class ArgumentContext {
	private final Map<String, String> values = new HashMap<String, String>();

	public void setValue(String name, String value) {
		values.put(name, value);
	}

	public String getValue(String name) {
		return values.get(name);
	}
}
