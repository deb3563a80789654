/*
 * Keeps a growable sequence of primitive ints in an array, avoiding boxing. Appends go through
 * ensureCapacity, which reallocates when the array is full. Reads are bounds-checked against size
 * rather than array length, and toArray or trimToSize copy out exactly the used prefix.
 */
package com.miremex.engine.internal;

import java.io.Serializable;
import java.util.Arrays;

/**
 * List based on integer array.
 */
public class IntList implements Serializable {

	private static final long serialVersionUID = -1418539282564717989L;

	/**
	 * Only indices below size hold elements; the rest of the array is spare capacity.
	 */
	private int[] data = null;
	private int size = 0;

	public IntList() {
		this(10);
	}

	public IntList(int capacity) {
		if (capacity < 0) {
			throw new IllegalArgumentException("capacity " + capacity);
		}
		this.data = new int[capacity];
		this.size = 0;
	}

	public int get(int index) {
		checkIndex(index);
		return data[index];
	}

	public int size() {
		return size;
	}

	public void add(int i) {
		checkPosition(size);
		ensureCapacity(size + 1);
		data[size] = i;
		++size;
	}

	public void ensureCapacity(int minCapacity) {
		if (minCapacity > data.length) {
			// Grows by half plus one, e.g. 10 to 16 and 0 to 1, but never below minCapacity.
			int newCapacity = (data.length * 3) / 2 + 1;
			int[] oldData = data;
			data = new int[newCapacity < minCapacity ? minCapacity : newCapacity];
			System.arraycopy(oldData, 0, data, 0, size);
		}
	}

	public void trimToSize() {
		if (size < data.length) {
			data = toArray();
		}
	}

	public int[] toArray() {
		return Arrays.copyOf(data, size);
	}

	private final void checkIndex(int index) {
		if (index < 0 || index >= size) {
			throw new IndexOutOfBoundsException("Should be at least 0 and less than " + size + ", found " + index);
		}
	}

	private final void checkPosition(int index) {
		if (index < 0 || index > size) {
			throw new IndexOutOfBoundsException("Should be at least 0 and at most " + size + ", found " + index);
		}
	}

}
