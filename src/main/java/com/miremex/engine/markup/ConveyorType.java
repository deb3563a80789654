package com.miremex.engine.markup;

/**
 * Type of a conveyor.
 */
public enum ConveyorType {
	/** Roller conveyor: agents may stop and accumulate on it while it runs. */
	CONVEYOR_TYPE_ROLLER(true),
	/** Belt conveyor: all agents move together with the belt. */
	CONVEYOR_TYPE_BELT(false),
	/** Cell conveyor: agents are carried in cells of fixed size that move together. */
	CONVEYOR_TYPE_CELL(false);

	private final boolean accumulating;

	ConveyorType(boolean accumulating) {
		this.accumulating = accumulating;
	}

	/**
	 * Returns <code>true</code> if agents can accumulate on a conveyor of this type, i.e. stop
	 * while the conveyor keeps running.
	 *
	 * @return <code>true</code> for accumulating conveyors
	 */
	public boolean isAccumulating() {
		return accumulating;
	}
}
