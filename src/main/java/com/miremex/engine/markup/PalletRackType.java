package com.miremex.engine.markup;

import com.miremex.engine.Position;

/**
 * Each constant passes (aisle count, row count). Overrides may only adjust the local y and
 * rotation left by the base placeInRow.
 */
public enum PalletRackType {

    /**
     * Single aisle, pallets on the left.
     */
    PALLET_RACK_SINGLE_AISLE_LEFT(1, 1),

    /**
     * Single aisle, pallets on the right.
     */
    PALLET_RACK_SINGLE_AISLE_RIGHT(1, 1) {

        @Override
        void placeInRow(PalletRack rack, int rackNo, int positionNo, int level, int deepPosition, double shelfAxisOffset, double shelfPerpOffset, boolean flipAisle, Position position) {
            // The base call sets x, z and the left-side placement. This override then moves the
            // spot to the far edge of the rack depth and turns it to face the other way.
            super.placeInRow(rack, rackNo, positionNo, level, deepPosition, shelfAxisOffset, shelfPerpOffset, flipAisle, position);
            position.y = rack.depth - shelfPerpOffset;
            position.rotation = -Math.PI / 2.0;
        }
    },

    /**
     * Two aisles, one on each side of a single row of shelves.
     */
    PALLET_RACK_TWO_AISLES(2, 1) {

        @Override
        void placeInRow(PalletRack rack, int rackNo, int positionNo, int level, int deepPosition, double shelfAxisOffset, double shelfPerpOffset, boolean flipAisle, Position position) {
            super.placeInRow(rack, rackNo, positionNo, level, deepPosition, shelfAxisOffset, shelfPerpOffset, flipAisle, position);
            // A flipped spot keeps the base left-side placement, so the two aisles serve opposite
            // faces of one row.
            if (!flipAisle) {
                position.y = rack.depth - shelfPerpOffset;
                position.rotation = -Math.PI / 2.0;
            }
        }
    },

    /**
     * Two rows of shelves with a single aisle in between.
     */
    PALLET_RACK_TWO_PALLET_RACKS(1, 2) {

        @Override
        void placeInRow(PalletRack rack, int rackNo, int positionNo, int level, int deepPosition, double shelfAxisOffset, double shelfPerpOffset, boolean flipAisle, Position position) {
            super.placeInRow(rack, rackNo, positionNo, level, deepPosition, shelfAxisOffset, shelfPerpOffset, flipAisle, position);
            // Row 0 is mirrored against the rack depth. Row 1 sits past the aisle, so for depth
            // 10, aisle 3 and offset 1 it gets y = 14.
            if (rackNo == 0) {
                position.y = rack.depth - shelfPerpOffset;
                position.rotation = -Math.PI / 2.0;
            } else {
                position.y = rack.depth + rack.aisleDepth + shelfPerpOffset;
            }
        }
    };

    private final int aisleCount;
    private final int rowCount;

    PalletRackType(int aisleCount, int rowCount) {
        this.aisleCount = aisleCount;
        this.rowCount = rowCount;
    }

    /**
     * Returns the number of aisles provided by this pallet rack.
     *
     * @return the number of aisles provided by this pallet rack
     */
    public int numberOfAisles() {
        return aisleCount;
    }

    /**
     * Returns the number of rows of shelves provided by this pallet rack.
     *
     * @return the number of rows of shelves provided by this pallet rack
     */
    public int numberOfRows() {
        return rowCount;
    }

    /**
     * Computes agent {@code Position} for a spot located on a particular rack.
     *
     * @param rack            rack for positioning
     * @param rackNo          number of the row which agent is located on
     * @param positionNo      number of position inside a row
     * @param level           number of the level of the row which the agent is located on
     * @param deepPosition    number of the position inside the cell
     * @param shelfAxisOffset offset along the corresponding aisle axis
     * @param shelfPerpOffset offset of a shelf perpendicular to the corresponding aisle
     * @param flipAisle       whether the spot is placed on the other side of the rack
     * @param position        agent position data object for saving the results of calculation
     */
    final void placeOnRack(PalletRack rack, int rackNo, int positionNo, int level, int deepPosition, double shelfAxisOffset, double shelfPerpOffset, boolean flipAisle, Position position) {
        // Local placement comes first. The rack rotation is added only after conversion, so the
        // rotations set by overrides stay relative to the rack.
        placeInRow(rack, rackNo, positionNo, level, deepPosition, shelfAxisOffset, shelfPerpOffset, flipAisle, position);
        position.verticalRotation = 0.0;
        rack.toWorldPoint(position);
        position.rotation += rack.getRotation();
    }

    /**
     * Computes agent {@code Position} for a spot located on a particular row.
     *
     * @param rack            rack for positioning
     * @param rackNo          number of the shelves row in question
     * @param positionNo      number of the row position to place the pallet at
     * @param level           number of the level on the row for placing the pallet
     * @param deepPosition    number of the position inside the cell
     * @param shelfAxisOffset offset of the spot along the current aisle axis
     * @param shelfPerpOffset offset of the spot perpendicular to the current aisle
     * @param flipAisle       whether the spot is placed on the other side of the rack
     * @param position        agent position data object for saving the results of calculation
     */
    void placeInRow(PalletRack rack, int rackNo, int positionNo, int level, int deepPosition, double shelfAxisOffset, double shelfPerpOffset, boolean flipAisle, Position position) {
        // Cells are laid out along the aisle axis. For example, positionNo 3, cellWidth 2 and
        // offset 0.5 give x = 6.5. Level 0 is at z = 0.
        position.x = positionNo * rack.cellWidth + shelfAxisOffset;
        position.y = shelfPerpOffset;
        position.z = level * rack.levelHeight;
        position.rotation = Math.PI / 2.0;
        rack.placePosition(position);
    }

}
