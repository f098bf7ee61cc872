// Replacement of the framework class ca.pelvirex.java.run.Application, written for this project.
package ca.pelvirex.java.run;

import ca.pelvirex.java.spec.argument.Argument;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;

/**
 * A command-line program taking "--name value" arguments. start(args) parses them, printing the
 * usage and exiting with 1 when they do not fit the specification, then calls run.
 */
public abstract class Application {
	private final String description;

	public Application(String description) {
		this.description = description;
	}

	protected abstract void specifyArguments(ArgumentSpecification spec);

	protected abstract void run(ArgumentContext ctx) throws Throwable;

	public void start(String[] args) {
		ArgumentSpecification spec = new ArgumentSpecification();
		specifyArguments(spec);
		ArgumentContext ctx = new ArgumentContext();
		for (int i = 0; i < args.length; i += 2) {
			if (spec.getArgument(args[i]) == null) {
				usage(spec, "Unknown argument: " + args[i]);
			}
			if (i + 1 == args.length) {
				usage(spec, "No value for: " + args[i]);
			}
			ctx.setValue(args[i], args[i + 1]);
		}
		for (Argument arg : spec.getArguments()) {
			if (!arg.isOptional() && !arg.isProvided(ctx)) {
				usage(spec, "Missing argument: " + arg.getName());
			}
		}
		try {
			run(ctx);
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(1);
		}
	}

	private void usage(ArgumentSpecification spec, String error) {
		System.err.println(error);
		System.err.println(description);
		for (Argument arg : spec.getArguments()) {
			System.err.println(arg.getName() + (arg.isOptional() ? " (optional)" : ""));
			System.err.println("\t" + arg.getDescription());
		}
		System.exit(1);
	}
}
