// Replacement of the framework class ca.pelvirex.java.spec.argument.Argument, written for this project.
package ca.pelvirex.java.spec.argument;

/**
 * A named command-line argument; required unless made optional or given a default instance value.
 */
public class Argument {
	private final String name;
	private final String description;
	private boolean optional;
	protected Object instanceValue;

	public Argument(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public boolean isOptional() {
		return optional;
	}

	public void setIsOptional() {
		optional = true;
	}

	/**
	 * The value used when the argument is not given.
	 */
	public void setInstanceValue(Object value) {
		instanceValue = value;
		optional = true;
	}

	public boolean isProvided(ArgumentContext ctx) {
		return ctx.getValue(name) != null;
	}

	public String getValueAsString(ArgumentContext ctx) {
		return ctx.getValue(name);
	}

	/**
	 * The given value split on commas.
	 */
	public String[] getValueAsStrings(ArgumentContext ctx) {
		return getValueAsString(ctx).split(",");
	}
}
