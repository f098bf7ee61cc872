// Replacement of the framework class ca.pelvirex.java.collection.ArraySubList, written for this project.
package ca.pelvirex.java.collection;

import java.util.ArrayList;

/**
 * A SubList kept in an ArrayList.
 */
public class ArraySubList<T> extends ArrayList<T> implements SubList<T> {
	private static final long serialVersionUID = 1L;

	private final int start;
	private int supersetSize;

	public ArraySubList() {
		this(0, -1);
	}

	public ArraySubList(int start, int supersetSize) {
		this.start = start;
		this.supersetSize = supersetSize;
	}

	public int getStart() {
		return start;
	}

	public int getSupersetSize() {
		return supersetSize;
	}

	public void setSupersetSize(int supersetSize) {
		this.supersetSize = supersetSize;
	}
}
