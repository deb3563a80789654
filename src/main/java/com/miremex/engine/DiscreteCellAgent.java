/*
 * Gives an agent a place in a grid of rows and columns: the agent keeps its own row and column,
 * while the discrete environment extension owns the grid, its occupancy and the conversion from
 * cells to x and y. Every operation reaches the grid through getDiscreteEnvironment, which throws
 * when the agent has no environment with a discrete extension. Moves either jump into an empty
 * cell or swap with whatever occupies the target, and in both cases the environment performs the
 * move. Neighbor queries and neighbor messaging use shift tables chosen by the environment's
 * neighborhood type and skip cells outside the grid.
 */
package com.miremex.engine;

import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.SharedUtils;

import java.util.Set;

/**
 * Discrete cell agent.
 */
class DiscreteCellAgent extends InteractiveExtension implements ExtAgentDiscrete {

    private static final long serialVersionUID = -1007755691572453678L;

    /**
     * Computed once for the class and consulted by supportsInterface_xjal, so the set of supported
     * interfaces is fixed at class initialization.
     */
    private static final Set<Class<?>> supportedInterfaces = getSupportedInterfaces_xjal(DiscreteCellAgent.class);

    static {
        // Runs when the class is initialized and registers the factory through which discrete
        // extensions for ExtAgentDiscrete are created.
        AgentExtensionFactory.register(ExtAgentDiscrete.class, new AgentExtensionFactory() {
            @Override
            public AgentExtension create(Agent owner) {
                return createDiscrete(owner);
            }

            public DiscreteCellAgent createDiscrete(Agent owner) {
                // An agent may live in only one kind of space
                ExtAgentInteractive interactive = owner.tryExt(DiscreteCellAgent.EXT_AGENT_INTERACTIVE);
                // An owner that already has an interactive extension is reported as a space type
                // conflict, naming its existing space type and the discrete one.
                if (interactive != null) {
                    owner.error(Messages.SPACE_TYPE_CONFLICT, interactive.getSpaceType().formatName(),
                            DiscreteCellAgent.SPACE_DISCRETE.formatName());
                }
                return new DiscreteCellAgent(owner);
            }
         });
    }

    @Override
    @MireMexInternalAPI
    public boolean supportsInterface_xjal(Class<?> iface) {
        return supportedInterfaces.contains(iface);
    }

    /**
     * Minus one in both fields means the agent has not yet been placed in any cell.
     */
    static final int UNSET_ROW = -1;
    static final int UNSET_COLUMN = -1;

    public DiscreteCellAgent(Agent owner) {
        super(owner);
    }

    @Override
    public SpaceType getSpaceType() {
        return SPACE_DISCRETE;
    }

    int row = UNSET_ROW;
    int column = UNSET_COLUMN;

    @Override
    public int getR() {
        // The call is made only for its check, so reading the row fails with an error instead of
        // returning a value when there is no discrete environment.
        getDiscreteEnvironment();
        return row;
    }

    @Override
    public int getC() {
        getDiscreteEnvironment();
        return column;
    }

    @Override
    public void setCell(int row, int column) {
        // Placement is left entirely to the environment's putAgent_xjal.
        getDiscreteEnvironment().putAgent_xjal(agent, row, column);
    }

    /**
     * Assigns agent's row & column fields.
     */
    @Override
    @MireMexInternalAPI
    public void setRC_xjal(int row, int column) {
        // Row and column are stored first, so they are kept even if the coordinate update below
        // fails.
        this.row = row;
        this.column = column;
        // Update xy coordinates for visualization once we know row & column
        try {
            // A null environment or missing discrete extension ends in a NullPointerException that
            // is ignored; the agent's x and y then keep their old values.
            ExtEnvironmentDiscrete spaceExt = environment.tryExt(EXT_ENVIRONMENT_DISCRETE);
            agent.setXY(spaceExt.cToX_xjal(column), spaceExt.rToY_xjal(row));
        } catch (NullPointerException unused) {
        }
    }

    @Override
    public void jumpToCell(int row, int column) {
        // An out-of-grid target is reported, a jump to the agent's own cell does nothing, and an
        // occupied cell is reported; otherwise the own cell is swapped with the empty target. For
        // example, an agent at (2,3) jumping to an empty (2,5) calls swapAgents_xjal(2,3,2,5).
        ExtEnvironmentDiscrete spaceExt = getDiscreteEnvironment();
        if (!spaceExt.isCellInsideSpace(row, column))
            error(SharedUtils.formatSafe(Messages.CELL_OUTSIDE_SPACE, row, column));
        Agent agent = spaceExt.getAgentAtCell(row, column);
        if (agent != null) {
            if (agent == this.agent)
                return;
            error(Messages.CELL_OCCUPIED);
        }
        spaceExt.swapAgents_xjal(this.row, this.column, row, column);
    }

    @Override
    public void moveToNextCell(CellDirection direction) {
        // North lowers the row and east raises the column. For example, NORTHEAST from (4,4) gives
        // (3,5). Bounds and occupancy are then checked by jumpToCell.
        int row;
        int column;
        switch (direction) {
        case NORTH:
            row = this.row - 1;
            column = this.column;
            break;
        case EAST:
            row = this.row;
            column = this.column + 1;
            break;
        case SOUTH:
            row = this.row + 1;
            column = this.column;
            break;
        case WEST:
            row = this.row;
            column = this.column - 1;
            break;
        case NORTHEAST:
            row = this.row - 1;
            column = this.column + 1;
            break;
        case SOUTHEAST:
            row = this.row + 1;
            column = this.column + 1;
            break;
        case SOUTHWEST:
            row = this.row + 1;
            column = this.column - 1;
            break;
        case NORTHWEST:
            row = this.row - 1;
            column = this.column - 1;
            break;
        default:
            throw error(SharedUtils.formatSafe(Messages.UNSUPPORTED_DIRECTION, direction));
        }
        jumpToCell(row, column);
    }

    @Override
    public boolean isNextCellInsideSpace(CellDirection direction) {
        // Uses the same offsets as moveToNextCell but checks only the grid bounds, not whether the
        // cell is occupied.
        int row;
        int column;
        switch (direction) {
        case NORTH:
            row = this.row - 1;
            column = this.column;
            break;
        case EAST:
            row = this.row;
            column = this.column + 1;
            break;
        case SOUTH:
            row = this.row + 1;
            column = this.column;
            break;
        case WEST:
            row = this.row;
            column = this.column - 1;
            break;
        case NORTHEAST:
            row = this.row - 1;
            column = this.column + 1;
            break;
        case SOUTHEAST:
            row = this.row + 1;
            column = this.column + 1;
            break;
        case SOUTHWEST:
            row = this.row + 1;
            column = this.column - 1;
            break;
        case NORTHWEST:
            row = this.row - 1;
            column = this.column - 1;
            break;
        default:
            throw error(SharedUtils.formatSafe(Messages.UNSUPPORTED_DIRECTION, direction));
        }
        return getDiscreteEnvironment().isCellInsideSpace(row, column);
    }

    @Override
    public void swapWithCell(int row, int column) {
        // Unlike jumpToCell, the target may be occupied, and its occupant ends up in this agent's
        // old cell.
        ExtEnvironmentDiscrete spaceExt = getDiscreteEnvironment();
        if (!spaceExt.isCellInsideSpace(row, column))
            error(SharedUtils.formatSafe(Messages.CELL_OUTSIDE_SPACE, row, column));
        spaceExt.swapAgents_xjal(this.row, this.column, row, column);
    }

    @Override
    public void swapWithNextCell(CellDirection direction) {
        final int row;
        final int column;
        switch (direction) {
        case NORTH:
            row = this.row - 1;
            column = this.column;
            break;
        case EAST:
            row = this.row;
            column = this.column + 1;
            break;
        case SOUTH:
            row = this.row + 1;
            column = this.column;
            break;
        case WEST:
            row = this.row;
            column = this.column - 1;
            break;
        case NORTHEAST:
            row = this.row - 1;
            column = this.column + 1;
            break;
        case SOUTHEAST:
            row = this.row + 1;
            column = this.column + 1;
            break;
        case SOUTHWEST:
            row = this.row + 1;
            column = this.column - 1;
            break;
        case NORTHWEST:
            row = this.row - 1;
            column = this.column - 1;
            break;
        default:
            // The return is needed because row and column are final and stay unassigned on this
            // path.
            error(SharedUtils.formatSafe(Messages.UNSUPPORTED_DIRECTION, direction));
            return;
        }
        swapWithCell(row, column);
    }

    @Override
    public void swapWithAgent(Agent other) {
        // The other agent must have a DiscreteCellAgent extension, and the two environments are
        // compared by identity.
        DiscreteCellAgent da = other.ext(DiscreteCellAgent.class);
        if (getDiscreteEnvironment() != da.getDiscreteEnvironment())
            error(Messages.AGENTS_IN_DIFFERENT_SPACES);
        // Uses the other agent's stored row and column as the target cell.
        swapWithCell(da.row, da.column);
    }

    @Override
    public CellPosition randomEmptyCell() {
        return getDiscreteEnvironment().randomEmptyCell();
    }

    @Override
    public boolean jumpToRandomEmptyCell() {
        CellPosition pos = getDiscreteEnvironment().randomEmptyCell();
        // A null result means no empty cell was found, which is reported as false rather than as
        // an error.
        if (pos == null)
            return false;
        jumpToCell(pos.r, pos.c);
        return true;
    }

    @Override
    public Agent getAgentAtCell(int row, int column) {
        return getDiscreteEnvironment().getAgentAtCell(row, column);
    }

    @Override
    public Agent getAgentNextToMe(CellDirection direction) {
        // Bounds are checked before each lookup, so off-grid directions give null. For example, an
        // agent in row 0 gets null for NORTH, NORTHEAST and NORTHWEST.
        ExtEnvironmentDiscrete discreteEnvironment  = getDiscreteEnvironment();
        int rows = discreteEnvironment.spaceRows();
        int columns = discreteEnvironment.spaceColumns();
        switch (direction) {
            case NORTH:
                if (this.row - 1 < 0) {
                    return null;
                }
                return discreteEnvironment.getAgentAtCell(this.row - 1, this.column);
            case EAST:
                if (this.column + 1 >= columns) {
                    return null;
                }
                return discreteEnvironment.getAgentAtCell(this.row, this.column + 1);
            case SOUTH:
                if (this.row + 1 >= rows) {
                    return null;
                }
                return discreteEnvironment.getAgentAtCell(this.row + 1, this.column);
            case WEST:
                if (this.column - 1 < 0) {
                    return null;
                }
                return discreteEnvironment.getAgentAtCell(this.row, this.column - 1);
            case NORTHEAST:
                if (this.row - 1 < 0 || this.column + 1 >= columns) {
                    return null;
                }
                return discreteEnvironment.getAgentAtCell(this.row - 1, this.column + 1);
            case SOUTHEAST:
                if (this.row + 1 >= rows || this.column + 1 >= columns) {
                    return null;
                }
                return discreteEnvironment.getAgentAtCell(this.row + 1, this.column + 1);
            case SOUTHWEST:
                if (this.row + 1 >= rows || this.column - 1 < 0) {
                    return null;
                }
                return discreteEnvironment.getAgentAtCell(this.row + 1, this.column - 1);
            case NORTHWEST:
                if (this.row - 1 < 0 || this.column - 1 < 0) {
                    return null;
                }
                return discreteEnvironment.getAgentAtCell(this.row - 1, this.column - 1);
            default:
                error(SharedUtils.formatSafe(Messages.UNSUPPORTED_DIRECTION, direction));
        }
        // Reached only after an unsupported direction has been reported.
        return null;
    }

    @Override
    public Agent[] getNeighbors() {
        // Eight slots are enough for the Moore neighborhood. With no neighbors the result is null,
        // not an empty array. When all eight slots are filled the temporary array is returned
        // itself; otherwise a trimmed copy is returned. For example, two occupied neighbors give
        // an array of length 2.
        Agent[] tempRes = new Agent[8];
        int count = collectNeighbors(tempRes);
        if (count == 0) {
            return null;
        } else if (count == tempRes.length) {
            return tempRes;
        } else {
            Agent[] result = new Agent[count];
            System.arraycopy(tempRes, 0, result, 0, count);
            return result;
        }
    }

    private int collectNeighbors(Agent[] res) {
        ExtEnvironmentDiscrete de  = getDiscreteEnvironment();
        int rows = de.spaceRows();
        int columns = de.spaceColumns();
        int[] rowShift, colShift;
        // The neighborhood type picks the matching shift tables; any other type yields zero
        // neighbors.
        switch(de.getNeighborhoodType()) {
        case NEIGHBORHOOD_MOORE: {
            rowShift = mooreRowShift;
            colShift = mooreColumnShift;
            break;
        }
        case NEIGHBORHOOD_EUCLIDEAN:
            rowShift = euclideanRowShift;
            colShift = euclideanColumnShift;
            break;
        default: {
            return 0;
        }
        }
        int found = 0;
        // Each in-grid shifted cell contributes its occupant, if any, in table order. A corner
        // cell under Moore therefore checks only three cells.
        for (int i = 0; i < rowShift.length; ++i) {
            int r = row + rowShift[i];
            int c = column + colShift[i];
            if (r < 0 || r >= rows || c < 0 || c >= columns)
                continue;
            Agent other = de.getAgentAtCell(r, c);
            if (other != null) {
                res[found++] = other;
            }
        }
        return found;
    }

    /**
     * Each row shift pairs by index with its column shift. Moore lists all eight surrounding cells
     * starting at (-1,-1); Euclidean lists only the four orthogonal cells.
     */
    private static final int[] mooreRowShift = {-1,-1,-1,0,0,1,1,1}; // Row by row, starting from North-West (NW)
    private static final int[] mooreColumnShift = {-1,0,1,-1,1,-1,0,1}; // Row by row, starting from North-West (NW)
    private static final int[] euclideanRowShift = {-1,0,0,1}; // North, West, East, South
    private static final int[] euclideanColumnShift = {0,-1,1,0}; // North, West, East, South

    @Override
    public void deliver(Object message, MessageDeliveryType deliveryType) {
        switch (deliveryType) {
        // Each collected neighbor receives the message with this agent as the sender.
        case ALL_NEIGHBORS: {
            Agent[] tempRes = new Agent[8];
            int count = collectNeighbors(tempRes);
            for (int i = 0; i < count; ++i) {
                tempRes[i].acceptMessage(message, agent);
            }
            break;
        }
        case RANDOM_NEIGHBOR: {
            Agent[] tempRes = new Agent[8];
            int count = collectNeighbors(tempRes);
            // With no neighbors nothing is sent; otherwise the index drawn with
            // uniform_discr(count - 1) selects one neighbor from the collected ones.
            if (count == 0)
                return;
            int ind = agent.uniform_discr(count - 1);
            tempRes[ind].acceptMessage(message, agent);
            break;
        }
        default:
            // Delivery types other than the two neighbor types are handled by the superclass.
            super.deliver(message, deliveryType);
        }
    }

    ExtEnvironmentDiscrete getDiscreteEnvironment() {
        ExtEnvironmentDiscrete spaceExt;
        // The assignment inside the condition fetches the extension, which is checked only when
        // the environment is not null.
        if (environment == null || (spaceExt = environment.ext(EXT_ENVIRONMENT_DISCRETE)) == null)
            throw error(Messages.NO_DISCRETE_SPACE);
        return spaceExt;
    }

    @Override
    void appendInfo(StringBuilder buf) {
        // Goes through getR and getC, so building the info fails when there is no discrete
        // environment.
        buf.append(Messages.ROW_LABEL).append(getR()).append(EngineUtilities.LINE_SEPARATOR);
        buf.append(Messages.COLUMN_LABEL).append(getC()).append(EngineUtilities.LINE_SEPARATOR);
    }

    @Override
    public double getAnimationX() {
        // The animation uses the agent's x and y, which setRC_xjal derives from the cell.
        return agent.getX();
    }

    @Override
    public double getAnimationY() {
        return agent.getY();
    }

    @Override
    public double getAnimationZ() {
        return agent.getZ();
    }

    @Override
    public Position getAnimationPosition(Position resultPos) {
        return agent.getPosition(resultPos);
    }

    @Override
    ExtEnvironmentInteractive environmentInteractive() {
        // Gives the superclass's interactive operations the discrete environment, with the same
        // no-space error.
        return getDiscreteEnvironment();
    }

}
