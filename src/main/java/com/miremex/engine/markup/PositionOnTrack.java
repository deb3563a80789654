package com.miremex.engine.markup;

import com.miremex.engine.LengthUnits;
import com.miremex.engine.Position;

import java.io.Serializable;

/**
 * A point on a railway track, at an offset from the start of the track, where trains can be sent
 * or stopped.
 */
public class PositionOnTrack implements Serializable {
	private static final long serialVersionUID = -5323096123052305473L;

	private final RailwayTrack track;
	/** The offset from the start of the track, in pixels. */
	private final double offset;

	/**
	 * Creates a position on the given track and adds it to the track.
	 *
	 * @param track the track
	 * @param offset the offset from the start of the track, in pixels
	 */
	public PositionOnTrack(RailwayTrack track, double offset) {
		this.track = track;
		this.offset = offset;
		track.addPositionOnTrack(this);
	}

	/** @return the track */
	public RailwayTrack getTrack() {
		return track;
	}

	/** @return the offset from the start of the track, in pixels */
	public double getOffset() {
		return offset;
	}

	/**
	 * @param units the length units
	 * @return the offset from the start of the track in the given units
	 */
	public double getOffset(LengthUnits units) {
		return LengthParameter.toLengthUnits(track, offset, units);
	}

	/** @return the position of this point on its track */
	public Position getPosition() {
		return track.getPositionAtOffset(offset, null);
	}
}
