// Replacement of the framework class ca.pelvirex.java.spec.argument.ClassArgument, written for this project.
package ca.pelvirex.java.spec.argument;

/**
 * An argument naming a class.
 */
public class ClassArgument extends Argument {

	public ClassArgument(String name, String description) {
		super(name, description);
	}

	public Class<?> getClassValue(ArgumentContext ctx) throws ClassNotFoundException {
		return isProvided(ctx) ? Class.forName(getValueAsString(ctx)) : (Class<?>) instanceValue;
	}

	/**
	 * A new instance of the class, through its no-argument constructor.
	 */
	public Object getClassInstance(ArgumentContext ctx) throws ReflectiveOperationException {
		return getClassValue(ctx).getDeclaredConstructor().newInstance();
	}
}
