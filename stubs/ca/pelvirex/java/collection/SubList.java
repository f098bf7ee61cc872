// Replacement of the framework class ca.pelvirex.java.collection.SubList, written for this project.
package ca.pelvirex.java.collection;

import java.util.List;

/**
 * A window of a larger list: where it starts and how large the whole list is.
 */
public interface SubList<T> extends List<T> {
	int getStart();

	int getSupersetSize();
}
