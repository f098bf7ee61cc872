// Replacement of the framework class ca.pelvirex.java.spec.argument.IntegerArgument, written for this project.
package ca.pelvirex.java.spec.argument;

public class IntegerArgument extends Argument {

	public IntegerArgument(String name, String description) {
		super(name, description);
	}

	public Integer getIntValue(ArgumentContext ctx) {
		return isProvided(ctx) ? Integer.valueOf(getValueAsString(ctx)) : (Integer) instanceValue;
	}
}
