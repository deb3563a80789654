/*
 * Implements a grid space for an owner agent's population. Each member sits in at most one cell of
 * a row-by-column array, and a counter of empty cells is kept beside the array. Registering picks
 * a random empty cell, and unregistering or moving frees the old cell. Layouts rebuild the whole
 * grid from the agent collection. setupSpace must run while no agents are present, because it
 * allocates the grid that every other method indexes.
 */
package com.miremex.engine;

import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.SharedUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

/**
 * Discrete (cellular) space environment extension
 */
class DiscreteSpaceEnvironment extends NetworkEnvironment implements ExtEnvironmentDiscrete {

  private static final long serialVersionUID = 8454639332839103915L;

  /**
   * Filled once in the static block below and read by supportsInterface_xjal.
   */
  private static final Set<Class<?>> supportedInterfaces;

  final static NeighborhoodType defaultNeighborhood = NEIGHBORHOOD_EUCLIDEAN;

  /**
   * All space cells
   */
  Agent[][] cells;

  /**
   * Number of currently empty cells
   */
  int emptyCellCount;

  /**
   * 2D-field width
   */
  double width;

  /**
   * 2D-field height
   */
  double height;

  NeighborhoodType neighborhoodType = defaultNeighborhood;

  LayoutType layoutType;

  /**
   * Registers the factory that creates this extension for an agent
   */
  static {
    AgentExtensionFactory.register(ExtEnvironmentDiscrete.class,
        new AgentExtensionFactory<ExtEnvironmentDiscrete>() {
          @Override
          public ExtEnvironmentDiscrete create(Agent owner) {
            // Reports a conflict through error when the agent already has an interactive
            // environment extension, since an agent can use only one space type.
            ExtEnvironmentInteractive ei = owner.tryExt(EXT_ENVIRONMENT_INTERACTIVE);
            if (ei != null) {
              owner.error(Messages.SPACE_TYPE_CONFLICT, ei.getSpaceType().formatName(), SPACE_DISCRETE.formatName());
            }
            return new DiscreteSpaceEnvironment(owner);
          }
        });
    supportedInterfaces = getSupportedInterfaces_xjal(DiscreteSpaceEnvironment.class);
  }

  @Override
  @MireMexInternalAPI
  public boolean supportsInterface_xjal(Class<?> cl) {
    return supportedInterfaces.contains(cl);
  }

  /**
   * Constructor
   */
  public DiscreteSpaceEnvironment(Agent owner) {
    super(owner);
    // These defaults give a 500 by 500 field, but the cell array is still unallocated.
    width = 500;
    height = 500;
    neighborhoodType = defaultNeighborhood;
    layoutType = defaultLayoutType;
  }

  @MireMexInternalAPI
  @Override
  public void register_xjal(Agent a) {
    super.register_xjal(a);

    // Each new agent takes a random empty cell; a full grid is reported through error.
    CellPosition cell = findEmptyCell(null);
    if (cell == null) {
      error(Messages.NO_EMPTY_CELL);
    }
    ExtAgentDiscrete xa = a.ext(ExtAgentDiscrete.class);
    xa.setSpace(this.agent);
    xa.setRC_xjal(cell.r, cell.c);

    cells[cell.r][cell.c] = a;
    emptyCellCount--;
  }

  @MireMexInternalAPI
  @Override
  public void unregister_xjal(Agent a) {
    ExtAgentDiscrete xa = a.ext(ExtAgentDiscrete.class);
    int r = xa.getR();
    int c = xa.getC();
    // The counter is restored only if the cell actually held this agent, so a repeated unregister
    // cannot overcount.
    if (cells[r][c] == a) {
      cells[r][c] = null;
      emptyCellCount++;
    }
    super.unregister_xjal(a);
  }

  @MireMexInternalAPI
  @Override
  public void putAgent_xjal(Agent a, int r, int c) {
    // The column bound comes from row 0, since every row is created with the same length.
    if (r < 0 || r >= cells.length || c < 0 || c >= cells[0].length) {
      error(SharedUtils.formatSafe(Messages.CELL_OUT_OF_SPACE, r, c));
    }
    ExtAgentDiscrete da = a.ext(EXT_AGENT_DISCRETE);
    Agent occupantNew = cells[r][c];
    if (occupantNew != null) {
      // Placing an agent in the cell it already holds does nothing; any other occupant is an
      // error.
      if (occupantNew == a && da.getR() == r && da.getC() == c) {
        return;
      }
      error(Messages.CELL_OCCUPIED);
    }

    // first clear the agent's previous cell, if it still holds this agent
    try {
      // Any exception while reading the old coordinates is ignored, so the agent is still placed
      // in the new cell.
      Agent occupantOld = cells[da.getR()][da.getC()];
      if (occupantOld == a) {
        cells[da.getR()][da.getC()] = null;
        emptyCellCount++;
      }
    } catch (Exception e) {
    }
    cells[r][c] = a;
    da.setRC_xjal(r, c);
    // A move within the grid changes the count by +1 and then -1, so it stays the same; only a
    // first placement lowers it.
    emptyCellCount--;
  }

  @Override
  public void setupSpace(double width, double height, int rows, int columns, NeighborhoodType neighborhood) {
    // Zero rows or columns pass the checks, and the old grid and all placements are replaced.
    verifyNoAgents();

    if (width < 0 || height < 0) {
      throw new RuntimeException(Messages.NEGATIVE_SPACE_SIZE);
    }

    if (rows < 0 || columns < 0) {
      throw new RuntimeException(Messages.NEGATIVE_CELL_COUNT);
    }

    this.width = width;
    this.height = height;
    this.cells = new Agent[rows][columns];
    // For example, 10 rows by 20 columns start with 200 empty cells.
    this.emptyCellCount = rows * columns;
    this.neighborhoodType = neighborhood;
  }

  @Override
  public SpaceType getSpaceType() {
    return SPACE_DISCRETE;
  }

  @Override
  public double spaceWidth() {
    return width;
  }

  @Override
  public double spaceHeight() {
    return height;
  }

  @Override
  public double spaceCellWidth() {
    // Example: a width of 500 over 20 columns gives cells 25 wide.
    return width / spaceColumns();
  }

  @Override
  public double spaceCellHeight() {
    return height / spaceRows();
  }

  @Override
  public int spaceRows() {
    return cells.length;
  }

  @Override
  public int spaceColumns() {
    // A grid with no rows has no row 0 to measure, so the column count is reported as 0.
    if (cells.length > 0) {
      return cells[0].length;
    }
    return 0;
  }

  @Override
  public NeighborhoodType getNeighborhoodType() {
    return neighborhoodType;
  }

  @Override
  public CellPosition randomEmptyCell() {
    return findEmptyCell(null);
  }

  private CellPosition findEmptyCell(CellPosition resultCP) {
    if (emptyCellCount > 0) {
      int rows = spaceRows();
      int columns = spaceColumns();
      // Quick search
      for (int attempts = (rows * columns - emptyCellCount) / 10;
          attempts >= 0;
          attempts--) {
        final int r = agent.uniform_discr(rows - 1);
        final int c = agent.uniform_discr(columns - 1);
        if (cells[r][c] == null) {
          return toCellPosition(resultCP, r, c);
        }
      }
      // Hard search
      int index = agent.uniform_discr(emptyCellCount - 1);
      for (int r = 0; r < rows; r++) {
        Agent[] row = cells[r];
        for (int c = 0; c < columns; c++) {
          if (row[c] == null && index-- == 0) {
            return toCellPosition(resultCP, r, c);
          }
        }
      }
      // Not found
    }
    return null;
  }

  private static CellPosition toCellPosition(CellPosition result, int r, int c) {
    // A caller-supplied holder is reused instead of allocating a new one, as applyLayout does for
    // each agent.
    if (result == null) {
      result = new CellPosition(r, c);
    } else {
      result.r = r;
      result.c = c;
    }
    return result;
  }


  @Override
  public void setLayoutType(LayoutType type) {
    if (type == null) {
      error(Messages.NULL_ARGUMENT, "type");
    }
    layoutType = type;
  }

  @Override
  public LayoutType getLayoutType() {
    return layoutType;
  }

  @Override
  public void applyLayout() {
    // Every layout starts from an empty grid with a full counter; the user-defined case leaves it
    // that way and keeps each agent's stored coordinates.
    for (Agent[] row : cells) {
      Arrays.fill(row, null);
    }
    emptyCellCount = spaceRows() * spaceColumns();

    Collection<Agent> agents = agents();
    switch (layoutType) {
    case LAYOUT_USER_DEFINED:
      break;
    case LAYOUT_RANDOM:
      agent.prepareRandomLayout();
      CellPosition result = new CellPosition();
      for (Agent a : agents) {
        // The cell is filled before the next search, so no two agents get the same cell.
        CellPosition cell = findEmptyCell(result);
        ExtAgentDiscrete xa = a.ext(ExtAgentDiscrete.class);
        xa.setRC_xjal(cell.r, cell.c);
        cells[cell.r][cell.c] = a;
        emptyCellCount--;
      }
      break;
    case LAYOUT_ARRANGED:
      int index = 0;
      for (Agent a : agents) {
        int columns = cells[0].length;
        ExtAgentDiscrete xa = a.ext(ExtAgentDiscrete.class);
        // Row-major filling: with 4 columns, the agent at index 9 goes to row 2, column 1.
        int rNew = index / columns;
        int cNew = index % columns;
        xa.setRC_xjal(rNew, cNew);
        cells[rNew][cNew] = a;
        index++;
      }
      // The counter is lowered once, by the number of agents placed.
      emptyCellCount -= index;
      break;
    default:
      error(Messages.UNSUPPORTED_LAYOUT_TYPE);
    }

  }

  @MireMexInternalAPI
  @Override
  public String toStringSpace_xjal() {
    StringBuilder sb = new StringBuilder(Messages.SPACE_DESCRIPTION_HEADER).append(EngineUtilities.LINE_SEPARATOR);
    sb.append(Messages.WIDTH_LABEL).append(Utilities.format(width)).append(EngineUtilities.LINE_SEPARATOR);
    sb.append(Messages.HEIGHT_LABEL).append(Utilities.format(height)).append(EngineUtilities.LINE_SEPARATOR);
    sb.append(Messages.ROWS_LABEL).append(Utilities.format(spaceRows())).append(EngineUtilities.LINE_SEPARATOR);
    sb.append(Messages.COLUMNS_LABEL).append(Utilities.format(spaceColumns())).append(EngineUtilities.LINE_SEPARATOR);
    sb.append(Messages.NEIGHBORHOOD_LABEL).append(neighborhoodType == NEIGHBORHOOD_EUCLIDEAN
        ? Messages.EUCLIDEAN_NEIGHBORHOOD_NAME : Messages.OTHER_NEIGHBORHOOD_NAME);
    return sb.toString();
  }

  @Override
  public Agent getAgentAtCell(int row, int column) {
    // Returns null for an empty cell.
    return cells[row][column];
  }

  @Override
  public boolean isCellInsideSpace(int rInside, int cInside) {
    return rInside >= 0 && rInside < cells.length && cInside >= 0 && cInside < cells[0].length;
  }

  @MireMexInternalAPI
  @Override
  public void swapAgents_xjal(int r1, int c1, int r2, int c2) {
    // A swap keeps the number of empty cells the same, so the counter is left alone; a null side
    // has no coordinates to update.
    Agent agent1 = cells[r1][c1];
    Agent agent2 = cells[r2][c2];
    cells[r1][c1] = agent2;
    cells[r2][c2] = agent1;
    if (agent1 != null) {
      agent1.ext(EXT_AGENT_DISCRETE).setRC_xjal(r2, c2);
    }
    if (agent2 != null) {
      agent2.ext(EXT_AGENT_DISCRETE).setRC_xjal(r1, c1);
    }
  }

  @MireMexInternalAPI
  @Override
  public double cToX_xjal(int c) {
    // Gives the left edge of column c: a width of 500 with 20 columns maps c = 3 to 75.
    return c * width / spaceColumns();
  }

  @MireMexInternalAPI
  @Override
  public double rToY_xjal(int r) {
    // Gives the top edge of row r, with the same scaling as cToX_xjal but using height and rows.
    return r * height / spaceRows();
  }
}
