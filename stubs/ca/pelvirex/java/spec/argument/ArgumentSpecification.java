// Replacement of the framework class ca.pelvirex.java.spec.argument.ArgumentSpecification, written for this project.
package ca.pelvirex.java.spec.argument;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The arguments a program takes, in the order they were specified.
 */
public class ArgumentSpecification {
	private final Map<String, Argument> arguments = new LinkedHashMap<String, Argument>();

	public Argument specArg(String name, String desc) {
		return specArg(name, desc, String.class);
	}

	public Argument specArg(String name, String desc, Class<?> type) {
		Argument arg;
		if (type == Class.class) {
			arg = new ClassArgument(name, desc);
		} else if (type == Integer.class) {
			arg = new IntegerArgument(name, desc);
		} else if (type == File.class) {
			arg = new FileArgument(name, desc);
		} else {
			arg = new Argument(name, desc);
		}
		arguments.put(name, arg);
		return arg;
	}

	public Argument getArgument(String name) {
		return arguments.get(name);
	}

	public Collection<Argument> getArguments() {
		return arguments.values();
	}
}
