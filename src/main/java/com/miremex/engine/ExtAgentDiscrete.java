package com.miremex.engine;

/**
 * Extension of an agent located in a cell of a discrete space.
 */
@MireMexInternalAPI
public interface ExtAgentDiscrete extends ExtAgentInteractive {

	/** Row of the agent's cell */
	int getR();

	/** Column of the agent's cell */
	int getC();

	/** Puts the agent into the cell */
	void setCell(int row, int column);

	/** Stores the agent's row and column (the environment has already placed it) */
	@MireMexInternalAPI
	void setRC_xjal(int row, int column);

	/** Moves the agent to the empty cell */
	void jumpToCell(int row, int column);

	/** Moves the agent to the next cell in the direction, if it is empty and inside the space */
	void moveToNextCell(CellDirection direction);

	/** Returns {@code true} if the next cell in the direction lies inside the space */
	boolean isNextCellInsideSpace(CellDirection direction);

	/** Swaps the agent with the contents of the cell */
	void swapWithCell(int row, int column);

	/** Swaps the agent with the contents of the next cell in the direction */
	void swapWithNextCell(CellDirection direction);

	/** Swaps the cells of this agent and the other one */
	void swapWithAgent(Agent other);

	/** A random empty cell of the space, or {@code null} if there is none */
	CellPosition randomEmptyCell();

	/** Moves the agent to a random empty cell; returns {@code false} if there is none */
	boolean jumpToRandomEmptyCell();

	/** The agent in the cell, or {@code null} */
	Agent getAgentAtCell(int row, int column);

	/** The agent in the next cell in the direction, or {@code null} */
	Agent getAgentNextToMe(CellDirection direction);

	/** The agents in the neighboring cells, as the space's neighborhood type defines them */
	Agent[] getNeighbors();
}
