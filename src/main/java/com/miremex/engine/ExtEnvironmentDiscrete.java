package com.miremex.engine;

/**
 * Extension of an environment with a discrete space of rows and columns of cells, each holding
 * at most one agent.
 */
@MireMexInternalAPI
public interface ExtEnvironmentDiscrete extends ExtEnvironmentInteractive, ExtEnvironmentWithLayout {

	/** Sets size, cells and neighborhood of the space; allowed only while it has no agents */
	void setupSpace(double width, double height, int rows, int columns, NeighborhoodType neighborhood);

	/** Puts the agent into the cell */
	@MireMexInternalAPI
	void putAgent_xjal(Agent agent, int row, int column);

	double spaceWidth();

	double spaceHeight();

	double spaceCellWidth();

	double spaceCellHeight();

	int spaceRows();

	int spaceColumns();

	NeighborhoodType getNeighborhoodType();

	/** A random empty cell, or {@code null} if there is none */
	CellPosition randomEmptyCell();

	/** Returns {@code true} if the cell lies inside the space */
	boolean isCellInsideSpace(int row, int column);

	/** The agent in the cell, or {@code null} */
	Agent getAgentAtCell(int row, int column);

	/** Swaps the contents of two cells */
	@MireMexInternalAPI
	void swapAgents_xjal(int r1, int c1, int r2, int c2);

	/** x of the column's left edge */
	@MireMexInternalAPI
	double cToX_xjal(int column);

	/** y of the row's top edge */
	@MireMexInternalAPI
	double rToY_xjal(int row);
}
