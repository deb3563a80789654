package com.miremex.engine;

import java.io.Serializable;

/**
 * A dimension of a {@link HyperArray}: an ordered set of named indices.
 */
public class Dimension implements Serializable {

    private static final long serialVersionUID = 4468212767096640357L;

    private final String name;
    private final String[] indexNames;

    /**
     * Creates a dimension with the given index names
     */
    public Dimension(String name, String... indexNames) {
        this.name = name;
        this.indexNames = indexNames.clone();
    }

    /**
     * Creates a dimension of {@code size} indices named 0, 1, ...
     */
    public Dimension(String name, int size) {
        this.name = name;
        this.indexNames = new String[size];
        for (int i = 0; i < size; i++) {
            indexNames[i] = String.valueOf(i);
        }
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the number of indices
     */
    public int size() {
        return indexNames.length;
    }

    /**
     * Returns the name of the index at the given position
     */
    public String getIndexNameByPosition(int position) {
        return indexNames[position];
    }

    /**
     * Returns the position of the index with the given name, or -1
     */
    public int getPosition(String indexName) {
        for (int i = 0; i < indexNames.length; i++) {
            if (indexNames[i].equals(indexName)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        return name;
    }
}
