package com.miremex.engine;

/**
 * Which cells of a discrete space count as the neighbors of a cell.
 *
 * @miremex.engine.category Agents And Space
 */
public enum NeighborhoodType {
    /** The eight cells around a cell, diagonals included */
    NEIGHBORHOOD_MOORE,
    /** The four cells sharing a side with a cell (von Neumann neighborhood) */
    NEIGHBORHOOD_EUCLIDEAN
}
