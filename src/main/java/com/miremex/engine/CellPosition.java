package com.miremex.engine;

import java.io.Serializable;

/**
 * Row and column of a cell in a discrete space.
 *
 * @miremex.engine.category Agents And Space
 */
public class CellPosition implements Serializable {

    private static final long serialVersionUID = 2318846128715536374L;

    /** Row of the cell */
    public int r;

    /** Column of the cell */
    public int c;

    /**
     * Creates the position of cell (0, 0).
     */
    public CellPosition() {
    }

    /**
     * Creates the position of the cell in row {@code r} and column {@code c}.
     */
    public CellPosition(int r, int c) {
        this.r = r;
        this.c = c;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CellPosition)) {
            return false;
        }
        CellPosition p = (CellPosition) obj;
        return r == p.r && c == p.c;
    }

    @Override
    public int hashCode() {
        return 31 * r + c;
    }

    @Override
    public String toString() {
        return "(" + r + ", " + c + ")";
    }
}
