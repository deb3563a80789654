package com.miremex.engine.markup;

import com.miremex.engine.DistanceScale;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Presentable;
import com.miremex.engine.Scale;

import java.io.Serializable;

/**
 * A length property of a markup element, given either in pixels or in length units.
 * The conversion between the two uses the scale of the element owner (a markup element,
 * a presentable or a distance scale passed to the getters), or the default scale.
 */
@MireMexInternalAPI
public final class LengthParameter implements Serializable {
	private static final long serialVersionUID = 4915210924787452413L;

	private double value;
	/** Units of {@link #value}, null if the value is in pixels */
	private LengthUnits units;
	private boolean set;

	/**
	 * Creates the parameter with the given value in pixels.
	 */
	public LengthParameter(double pixels) {
		this.value = pixels;
	}

	/**
	 * Creates the parameter with the given value in the given units.
	 */
	public LengthParameter(double value, LengthUnits units) {
		this.value = value;
		this.units = units;
	}

	// ---------------------------------------------------------------------
	// Setters

	/**
	 * Sets the value in pixels.
	 */
	public void setPixels(double pixels) {
		this.value = pixels;
		this.units = null;
		this.set = true;
	}

	/**
	 * Sets the initial value in pixels, the parameter stays not {@link #isSet() set}.
	 */
	public void setInitialPixels(double pixels) {
		this.value = pixels;
		this.units = null;
	}

	/**
	 * Sets the value in the given units.
	 */
	public void setValue(double value, LengthUnits units) {
		this.value = value;
		this.units = units;
		this.set = true;
	}

	/**
	 * Sets the value in meters.
	 */
	public void setMeters(double meters) {
		setValue(meters, LengthUnits.METER);
	}

	/**
	 * Sets the value keeping the current units (pixels if no units are set).
	 */
	public void setValue(double value) {
		this.value = value;
		this.set = true;
	}

	/**
	 * Sets the initial value in the current units, the parameter stays not {@link #isSet() set}.
	 */
	public void setInitialValue(double value) {
		this.value = value;
	}

	// ---------------------------------------------------------------------
	// Getters

	/**
	 * Returns the value in pixels, converting with the scale of the given owner.
	 */
	public double getPixels(Object owner) {
		return units == null ? value : toPixels(owner, value, units);
	}

	/**
	 * Returns the value in the given units, converting with the scale of the given owner.
	 */
	public double getValue(Object owner, LengthUnits units) {
		if (this.units == null) {
			return toLengthUnits(owner, value, units);
		}
		return this.units == units ? value : this.units.convertTo(value, units);
	}

	/**
	 * Returns the value in pixels, converting with the scale of the given owner (same as {@link #getPixels(Object)}).
	 */
	public double getValue(Object owner) {
		return getPixels(owner);
	}

	/**
	 * Returns whether the value was set after construction.
	 */
	public boolean isSet() {
		return set;
	}

	public boolean isPositive() {
		return value > 0;
	}

	public boolean isNonNegative() {
		return value >= 0;
	}

	// ---------------------------------------------------------------------
	// Conversions

	/**
	 * Converts the given length into pixels with the scale of the given owner: the space of a markup element,
	 * a presentable, a distance scale, or the default scale.
	 */
	static double toPixels(Object owner, double length, LengthUnits units) {
		if (owner instanceof MarkupShape) {
			owner = ((MarkupShape) owner).getSpace();
		}
		if (owner instanceof Presentable) {
			return ((Presentable) owner).toPixels(length, units);
		}
		if (owner instanceof DistanceScale) {
			return ((DistanceScale) owner).toPixels(length, units);
		}
		return Scale.DEFAULT_SCALE.toPixels(length, units);
	}

	/**
	 * Converts the given length in pixels into the given units, with the scale of the given owner as in
	 * {@link #toPixels(Object, double, LengthUnits)}.
	 */
	static double toLengthUnits(Object owner, double pixels, LengthUnits units) {
		if (owner instanceof MarkupShape) {
			owner = ((MarkupShape) owner).getSpace();
		}
		if (owner instanceof Presentable) {
			return ((Presentable) owner).toLengthUnits(pixels, units);
		}
		if (owner instanceof DistanceScale) {
			return ((DistanceScale) owner).toLengthUnits(pixels, units);
		}
		return Scale.DEFAULT_SCALE.toLengthUnits(pixels, units);
	}
}
