package com.miremex.engine;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A multi-dimensional array of doubles over {@link Dimension}s. The cells are kept in one flat
 * array, with the first dimension varying fastest.
 */
public class HyperArray implements Serializable {

    private static final long serialVersionUID = -2994219963233286404L;

    private final Dimension[] dimensions;
    private final double[] data;

    public HyperArray(Dimension... dimensions) {
        this.dimensions = dimensions.clone();
        int n = 1;
        for (Dimension d : dimensions) {
            n *= d.size();
        }
        data = new double[n];
    }

    public Dimension[] getDimensions() {
        return dimensions.clone();
    }

    /**
     * Returns the cells (the array itself, not a copy)
     */
    public double[] getData() {
        return data;
    }

    private int flatIndex(int... positions) {
        if (positions.length != dimensions.length) {
            throw new IllegalArgumentException(Arrays.toString(positions));
        }
        int index = 0;
        int stride = 1;
        for (int i = 0; i < positions.length; i++) {
            if (positions[i] < 0 || positions[i] >= dimensions[i].size()) {
                throw new IndexOutOfBoundsException(Arrays.toString(positions));
            }
            index += positions[i] * stride;
            stride *= dimensions[i].size();
        }
        return index;
    }

    /**
     * Returns the cell at the given positions (one per dimension)
     */
    public double get(int... positions) {
        return data[flatIndex(positions)];
    }

    /**
     * Sets the cell at the given positions (one per dimension)
     */
    public void set(double value, int... positions) {
        data[flatIndex(positions)] = value;
    }

    /**
     * Copies the cells of an array of the same size
     */
    public void copyFrom(HyperArray other) {
        checkSize(other);
        System.arraycopy(other.data, 0, data, 0, data.length);
    }

    /**
     * Adds the cells of an array of the same size to these
     */
    public void add(HyperArray other) {
        checkSize(other);
        for (int i = 0; i < data.length; i++) {
            data[i] += other.data[i];
        }
    }

    private void checkSize(HyperArray other) {
        if (other.data.length != data.length) {
            throw new IllegalArgumentException(other.data.length + " != " + data.length);
        }
    }

    @Override
    public String toString() {
        return Arrays.toString(data);
    }
}
