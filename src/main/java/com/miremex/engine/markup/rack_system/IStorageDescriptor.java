/*
 * Declares the operations a storage hands over to its rack system library: access checks per unit
 * and side, shelf and in-slot speed settings, storing, retrieving, reserving and deactivating by
 * unit, level, slot and cell indexes, queries over free and reserved cells, statistics, animation
 * switches and storage and retrieval callbacks. An implementation is tied to its storage through
 * setMarkup. No method has a body here, so each behavior comes from the implementation the library
 * supplies.
 */
package com.miremex.engine.markup.rack_system;

import com.miremex.engine.Agent;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.markup.Storage;
import com.miremex.engine.markup.StorageCell;
import com.miremex.engine.markup.StorageSlot;
import com.miremex.engine.presentation.ShapeDrawMode;

import java.util.List;
import java.util.Map;
import java.util.function.DoubleSupplier;

/**
 * Library side of a storage: the library that stores and retrieves the agents hands in an
 * implementation through {@link IRackSystemDescriptorFactory}; the storage delegates these calls to it.
 * <p>The methods answer the calls of the same names on {@link com.miremex.engine.markup.Storage},
 * which documents them.
 */
public interface IStorageDescriptor {

	/**
	 * Links this descriptor to the storage it serves.
	 *
	 * @param storage the storage
	 */
	void setMarkup(Storage storage);

	/**
	 * The four accessibility checks take only a unit index, and adding and removing are asked
	 * separately for each side.
	 */
	boolean isUnitAccessibleFromLeftAdd(int unit);
	boolean isUnitAccessibleFromRightAdd(int unit);
	boolean isUnitAccessibleFromLeftRemove(int unit);
	boolean isUnitAccessibleFromRightRemove(int unit);
	int getNumberOfShelves();
	void setNumberOfShelves(int n);
	boolean isSpecifiedInslotSpeed();
	void setSpecifiedInslotSpeed(boolean specifiedInslotSpeed);
	/**
	 * Speed and shelf height are read and written in the units the caller passes, so one value may
	 * be set in one unit and read in another.
	 */
	double getInslotSpeed(SpeedUnits units);
	void setInslotSpeed(double inslotSpeed, SpeedUnits units);
	double getShelfHeight(LengthUnits units);
	void setShelfHeight(double value, LengthUnits units);
	boolean unitHasAvailableCells(int unit, Agent agent);
	int capacity();
	int nStored();
	int nRetrieved();
	double utilization();
	void resetStats();
	Agent retrieve(int unit, int level, int cell);
	Agent retrieve(int unit, int cell);
	Agent retrieve(int unit);
	void deactivateCells(int unit);
	void deactivateCells(int unit, int bay);
	void deactivateCells(int unit, int level, int slot);
	boolean hasSpace(int unit, int level, int slot);
	boolean hasSpace();
	List<StorageCell> reservedCells(int unit, int level, int slot);
	List<StorageCell> reservedCells(int unit, int slot);
	void store(Agent agent);
	void store(Agent agent, int unit);
	void store(Agent agent, int unit, int slotIndex);
	void store(Agent agent, int unit, int shelf, int cell);
	List<Agent> getAgents();
	StorageCell getCell(Agent agent);
	StorageCell getCell(int unit, int level, int slot, int cell);
	List<StorageCell> getCells();
	boolean contains(Agent agent);
	int size();
	StorageSlot getRandomAvailableSlot();
	StorageCell getRandomFreeCell();
	boolean isFree(int unit, int level, int slot, int cell);
	int nFreeCells();
	int nFreeCells(int unit);
	int nFreeCells(int unit, int slot);
	int nFreeCells(int unit, int level, int slot);
	void enableDebugAnimator(ShapeDrawMode debugDrawMode);
	void enableGeometryAnimator();
	void setIgnoreCellAccessibility(boolean ignore);
	boolean isIgnoreCellAccessibility();
	/**
	 * Both callbacks receive the agent together with the cell it is stored in or retrieved from.
	 */
	void onAgentStorage(Agent agent, StorageCell cell);
	void onAgentRetrieval(Agent agent, StorageCell cell);
	void reserve(int unit, int level, int slot, Agent agent);
	void reserve(int unit, int bay, Agent agent);
	void unreserve(Agent agent);
	Agent retrieveAgent(Agent agent);
	int nReserved();
	List<Agent> getAgentsInCell(int unit, int shelf, int slot, int cell);
	StorageSlot getSlotPointer(int unit, int level, int slot);
	List<StorageCell> freeCellsInUnit(int unit);
	List<StorageCell> freeCellsInBay(int unit, int bay);
	List<StorageCell> freeCellsInSlot(int unit, int level, int slot);
	/**
	 * Each slot maps to a DoubleSupplier, so its number is obtained by calling the supplier when
	 * it is needed, not stored in the map.
	 */
	Map<StorageSlot, DoubleSupplier> getShiftingSlotsInfo();
}
