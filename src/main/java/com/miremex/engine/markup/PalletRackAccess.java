package com.miremex.engine.markup;

import com.miremex.engine.Agent;

/**
 * Storing and retrieving agents in the cells of a pallet rack. {@link PalletRack} implements it by
 * delegating to the pallet rack system of the material handling library.
 *
 * @param <T> the type of the stored agents
 */
public interface PalletRackAccess<T extends Agent> {

	/** @return the number of stored agents */
	int size();

	/** @return <code>true</code> if there is a free cell */
	boolean hasSpace();

	/**
	 * @param agent an agent
	 * @return <code>true</code> if the agent is stored here
	 */
	boolean contains(Agent agent);

	/** @return the number of reserved cells */
	int reserved();

	/**
	 * @param row the row number
	 * @param cell the cell number
	 * @param level the level number
	 * @param deepPosition the position in the depth of the cell
	 * @return the agent in the cell, or <code>null</code>
	 */
	T get(int row, int cell, int level, int deepPosition);

	/**
	 * @param index the index of the agent
	 * @return the stored agent with the given index
	 */
	T getByIndex(int index);

	/** @return a stored agent chosen at random, or <code>null</code> */
	T randomAgent();

	/**
	 * @param row the row number
	 * @param cell the cell number
	 * @param level the level number
	 * @return <code>true</code> if the cell has room for an agent
	 */
	boolean isFree(int row, int cell, int level);

	/**
	 * @param row the row number
	 * @param cell the cell number
	 * @param level the level number
	 * @return the number of free places in the cell
	 */
	int nFree(int row, int cell, int level);

	/**
	 * @param agent a stored agent
	 * @return the location of the agent
	 */
	PalletRackLocation getCellOf(Agent agent);

	/**
	 * @param agent an agent
	 * @param row the row number
	 * @return the side from which the agent approaches the row
	 */
	PalletRackApproachDirection getApproachDirection(Agent agent, int row);

	/**
	 * @param forward whether to prefer storing agents forward or rotated by 180 degrees
	 * @return a free location
	 */
	PalletRackLocation getFreeCell(boolean forward);

	/**
	 * Puts an agent to the given cell.
	 *
	 * @param row the row number
	 * @param cell the cell number
	 * @param level the level number
	 * @param forward whether the agent is put forward or rotated by 180 degrees
	 * @param agent the agent
	 */
	void put(int row, int cell, int level, boolean forward, T agent);

	/**
	 * Removes an agent from the given cell.
	 *
	 * @param row the row number
	 * @param cell the cell number
	 * @param level the level number
	 * @param forward whether the agent is taken from the forward side
	 * @return the removed agent
	 */
	T removeFromCell(int row, int cell, int level, boolean forward);

	/**
	 * Removes an agent from the given location.
	 *
	 * @param location the location
	 * @param forward whether the agent is taken from the forward side
	 * @return the removed agent
	 */
	T removeFromCell(PalletRackLocation location, boolean forward);

	/**
	 * Removes the given agent.
	 *
	 * @param agent the agent
	 * @return the removed agent
	 */
	T remove(Agent agent);

	/**
	 * Reserves a place in the given cell.
	 *
	 * @param row the row number
	 * @param cell the cell number
	 * @param level the level number
	 * @param forwardEntry whether the place is entered from the forward side
	 */
	void reserve(int row, int cell, int level, boolean forwardEntry);

	/**
	 * Releases a place reserved in the given cell.
	 *
	 * @param row the row number
	 * @param cell the cell number
	 * @param level the level number
	 * @param forwardEntry whether the place is entered from the forward side
	 */
	void release(int row, int cell, int level, boolean forwardEntry);

	/**
	 * @param row the row number
	 * @param cell the cell number
	 * @param level the level number
	 * @return the number of reserved places in the cell
	 */
	int nReserved(int row, int cell, int level);

	/** Resets the statistics. */
	void resetStats();
}
