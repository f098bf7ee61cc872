// Replacement of the framework class ca.pelvirex.repository.util.PersistentObject, written for this project.
package ca.pelvirex.repository.util;

/**
 * An object kept in the repository under its key.
 */
public interface PersistentObject {
	Object getKey();

	/**
	 * @return whether the object is not stored yet
	 */
	boolean isTransient();

	void update();
}
