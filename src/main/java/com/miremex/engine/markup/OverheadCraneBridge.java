package com.miremex.engine.markup;

import com.miremex.engine.LengthUnits;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Point;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Paint;
import java.io.Serializable;

/**
 * A bridge of an {@link OverheadCrane}. It moves along the runway (the X axis of the crane), its
 * trolley moves along the bridge (the Y axis) and the hook hangs from the trolley. The bridge keeps
 * its initial offsets; the current ones are reported by the material handling library.
 */
public class OverheadCraneBridge implements Serializable {
	private static final long serialVersionUID = -5081208573356357106L;

	@MireMexCustomSerialization
	private transient OverheadCrane<?> crane;
	private int index;
	@MireMexCustomSerialization
	private transient Level level;

	/** Offset of the bridge along the runway from the crane corner. */
	private final LengthParameter initialBridgeOffset = new LengthParameter(0.0, LengthUnits.METER);
	/** Offset of the trolley along the bridge from the crane corner. */
	private final LengthParameter initialTrolleyOffset = new LengthParameter(0.0, LengthUnits.METER);
	/** Offset of the hook from the top of the crane (negative is below it). */
	private final LengthParameter initialHookOffset = new LengthParameter(0.0, LengthUnits.METER);

	private Paint bridgeColor = UtilitiesColor.goldenRod;

	/**
	 * Creates a bridge at the crane corner with the hook at the top of the crane.
	 */
	public OverheadCraneBridge() {
	}

	/**
	 * Constructor for code generation.
	 *
	 * @param initialBridgeOffset initial offset of the bridge along the runway, in meters
	 * @param initialTrolleyOffset initial offset of the trolley along the bridge, in meters
	 * @param initialHookOffset initial offset of the hook from the top of the crane, in meters
	 * @param bridgeColor the color of the bridge
	 */
	@MireMexInternalCodegenAPI
	public OverheadCraneBridge(double initialBridgeOffset, double initialTrolleyOffset, double initialHookOffset, Paint bridgeColor) {
		this.initialBridgeOffset.setValue(initialBridgeOffset, LengthUnits.METER);
		this.initialTrolleyOffset.setValue(initialTrolleyOffset, LengthUnits.METER);
		this.initialHookOffset.setValue(initialHookOffset, LengthUnits.METER);
		this.bridgeColor = bridgeColor;
	}

	void setCrane(OverheadCrane<?> crane) {
		this.crane = crane;
	}

	/** @return the crane this bridge belongs to */
	public OverheadCrane<?> getCrane() {
		return crane;
	}

	void setIndex(int index) {
		this.index = index;
	}

	/** @return the index of this bridge in its crane, in the order of their initial offsets */
	public int getIndex() {
		return index;
	}

	void setLevel(Level level) {
		this.level = level;
	}

	/** @return the level of the crane */
	public Level getLevel() {
		return level;
	}

	/** @return the color of the bridge */
	public Paint getBridgeColor() {
		return bridgeColor;
	}

	/**
	 * @param units the length units
	 * @return the initial offset of the bridge along the runway
	 */
	public double getInitialBridgeOffset(LengthUnits units) {
		return initialBridgeOffset.getValue(crane, units);
	}

	/**
	 * @param value the initial offset of the bridge along the runway
	 * @param units the length units
	 */
	public void setInitialBridgeOffset(double value, LengthUnits units) {
		initialBridgeOffset.setValue(value, units);
	}

	/**
	 * @param units the length units
	 * @return the initial offset of the trolley along the bridge
	 */
	public double getInitialTrolleyOffset(LengthUnits units) {
		return initialTrolleyOffset.getValue(crane, units);
	}

	/**
	 * @param value the initial offset of the trolley along the bridge
	 * @param units the length units
	 */
	public void setInitialTrolleyOffset(double value, LengthUnits units) {
		initialTrolleyOffset.setValue(value, units);
	}

	/**
	 * @param units the length units
	 * @return the initial offset of the hook from the top of the crane
	 */
	public double getInitialHookOffset(LengthUnits units) {
		return initialHookOffset.getValue(crane, units);
	}

	/**
	 * @param value the initial offset of the hook from the top of the crane (negative is below)
	 * @param units the length units
	 */
	public void setInitialHookOffset(double value, LengthUnits units) {
		initialHookOffset.setValue(value, units);
	}

	/**
	 * Returns the initial hook point relative to the crane corner, in the given units: the bridge
	 * offset as x, the trolley offset as y and the crane height plus the hook offset as z.
	 *
	 * @param units the length units
	 * @return the initial hook point
	 */
	public Point getInitialHookPoint(LengthUnits units) {
		return new Point(getInitialBridgeOffset(units), getInitialTrolleyOffset(units),
				crane.getCraneHeight(units) + getInitialHookOffset(units));
	}

	/**
	 * Returns the initial hook point relative to the crane corner, in pixels.
	 *
	 * @return the initial hook point
	 */
	public Point getInitialHookPoint() {
		double craneHeight = LengthParameter.toPixels(crane, crane.getCraneHeight(LengthUnits.METER), LengthUnits.METER);
		return new Point(initialBridgeOffset.getPixels(crane), initialTrolleyOffset.getPixels(crane),
				craneHeight + initialHookOffset.getPixels(crane));
	}

	/**
	 * Called before each animation update of the crane. The current state of the bridge is held by
	 * the library descriptor and read from it when the crane is drawn, so the bridge keeps nothing
	 * to refresh.
	 */
	void updateDynamicProperties() {
	}
}
