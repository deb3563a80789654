package com.miremex.engine.markup;

import com.miremex.engine.LengthUnits;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Point;
import com.miremex.engine.internal.Messages;

import java.io.Serializable;

/**
 * A port of a {@link Lift} landing: the middle of one of the four sides of the landing, through
 * which it is paired with a port of another markup element.
 */
@MireMexInternalAPI
class LiftPortImpl implements MarkupPort, Serializable {
	private static final long serialVersionUID = -2310972545148871164L;

	private final Lift<?> lift;
	private final Lift.PortSide side;

	@MireMexCustomSerialization
	private transient MarkupPort pairedPort;

	/** The port point, computed at initialization. */
	private Point point;

	LiftPortImpl(Lift<?> lift, Lift.PortSide side) {
		this.lift = lift;
		this.side = side;
	}

	/**
	 * Computes the port point from the geometry of the landing.
	 */
	void initializeInternal() {
		point = computePoint();
	}

	/**
	 * Called once every element of the level is initialized. The port point depends only on its
	 * own landing, fixed by {@link #initializeInternal()}, so nothing is left to do.
	 */
	void postInitialize() {
	}

	private Point computePoint() {
		// The landing's width and depth are kept in meters; the offsets are in pixels.
		double halfWidth = LengthConversions.toPixels(lift.getWidth(LengthUnits.METER), LengthUnits.METER) * 0.5;
		double halfDepth = LengthConversions.toPixels(lift.getDepth(LengthUnits.METER), LengthUnits.METER) * 0.5;
		double dx = 0;
		double dy = 0;
		switch (side) {
		case NORTH_PORT:
			dy = -halfDepth;
			break;
		case SOUTH_PORT:
			dy = halfDepth;
			break;
		case WEST_PORT:
			dx = -halfWidth;
			break;
		case EAST_PORT:
			dx = halfWidth;
			break;
		}
		double cos = Math.cos(lift.getRotation());
		double sin = Math.sin(lift.getRotation());
		return new Point(lift.getX() + dx * cos - dy * sin, lift.getY() + dx * sin + dy * cos, lift.getZ());
	}

	@Override
	public Point getXYZ() {
		return point != null ? new Point(point) : computePoint();
	}

	@Override
	public void setPairedPort(MarkupPort pairedPort) {
		// Pairing is mutual; the call back from the other port finds the field already set.
		if (this.pairedPort == pairedPort) {
			return;
		}
		if (this.pairedPort != null && pairedPort != null) {
			lift.warn(Messages.PORT_ALREADY_PAIRED, getFullName(), this.pairedPort.getFullName());
		}
		if (this.pairedPort != null) {
			MarkupPort previous = this.pairedPort;
			this.pairedPort = null;
			previous.setPairedPort(null);
		}
		this.pairedPort = pairedPort;
		if (this.pairedPort != null) {
			this.pairedPort.setPairedPort(this);
		}
	}

	@Override
	public MarkupPort getPairedPort() {
		return pairedPort;
	}

	@Override
	public String getFullName() {
		return lift.getFullName() + "." + side.name();
	}
}
