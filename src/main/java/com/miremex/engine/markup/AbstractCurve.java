package com.miremex.engine.markup;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.IPathData;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.ReadOnlyIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.stream.Stream;

/**
 * A set of {@link AbstractMarkupSegment}-s that are contiguous and form some sort of a curve.
 * 
 * <p>This isn't a {@link MarkupShape} subclass, and isn't a markup element on its own. Just a utility class for other objects to use.
 */
@MireMexInternalAPI
public abstract class AbstractCurve<T extends AbstractMarkupSegment> implements IPathData, Iterable<T> {
	private static final long serialVersionUID = 6231419285507362446L;

	protected ArrayList<T> segments;

	/** Total length of this curve */
	protected double length;

	/**
	 * offsets[i] contains cumulative length of elements up to index i (inclusive)<br>
	 * offsets[offsets.length - 1] == length<br>
	 * offsets.length == segments.size()
	 */
	protected double[] offsets;

	/**
	 * Set to true after a call to {@link #initialize()} for the first time.
	 */
	protected boolean initialized = false;

	public AbstractCurve() {
		segments = new ArrayList<>();
	}

	/**
	 * Returns an exception of the type specific for the caller class.
	 */
	abstract RuntimeException newError(String text);

	/**
	 * Returns an exception of the type specific for the caller class, text formatted like java.util.formatter does.
	 */
	abstract RuntimeException newFormattedError(String text, Object... args);

	/**
	 * Calls {@link #initialize()} if {@link #initialized} is false. Can be used as an assert.
	 */
	abstract void ensureInitialized();

	/**
	 * Checks if this object can currently be modified. Can be used as an assert.
	 */
	abstract void checkModifiable();

	/**
	 * Calculates {@link #offsets} and {@link #length}. Each segment has to be calculated before running.
	 */
	void initialize() {
		// Only the first call computes offsets and length; every later call returns at once.
		if (isInitialized()) {
			return;
		}
		// offsets[i] is the running total through segment i. For example, segment lengths 3, 4 and
		// 5 give offsets {3, 7, 12} and a length of 12.
		offsets = new double[segments.size()];

		double total = 0;
		for (int i = 0; i < offsets.length; i++) {
			total += segments.get(i).length();
			offsets[i] = total;
		}
		length = total;

		if (length == 0) {
			throw newError(Messages.ZERO_LENGTH_CURVE);
		}

		// Trims the backing array to the segment count, which frees spare capacity left over from
		// adding segments.
		segments.trimToSize();

		initialized = true;
	}

	//////////////////////////////////////////////////////////////////////////////
	// Methods for the basic modifiable properties

	/**
	 * Returns if this curve is already initialized.
	 */
	public final boolean isInitialized() {
		return initialized;
	}

	/**
	 * Adds a segment to the end of this curve.
	 */
	public void addSegment(T segment) {
		checkModifiable();

		// A segment must already have its length cached before it is added, because initialize()
		// sums length() over all segments.
		segment.checkInitialized();

		if (!segments.isEmpty()) {
			var prev = this.segments.get(this.segments.size() - 1);

			// The new segment must start exactly (by equals) where the last one ends, which keeps
			// the curve contiguous.
			if (!prev.getEnd((Point) null).equals(segment.getStart((Point) null))) {
				throw newFormattedError("The given segment has start point %s which doesn't match the end point of the last current segment: %s", segment.getStart(null), prev.getEnd(null));
			}
		}

		this.segments.add(segment);
		// The segment list has changed, so the cached cumulative offsets no longer match it.
		offsets = null;
	}

	/**
	 * Returns the number of segments in this object.
	 */
	public int getSegmentCount() {
		return this.segments.size();
	}

	/**
	 * Returns a segment of this object with the given index.
	 */
	public T getSegment(int index) {
		return segments.get(index);
	}
	
	/**
	 * Iterates over all segments of this curve. Their count can be queried by {@link #getSegmentCount()}.
	 * Use {@link #getSegment(int)} to get each one by index.
	 */
	@Override
	public Iterator<T> iterator() {
		return new ReadOnlyIterator<T>(segments.iterator());
	}

	public Stream<T> segmentsStream() {
		return segments.stream();
	}

	
	/**
	 * Returns the starting point of this path. Is inherited from the first segment.
	 */
	public Point getStartPoint(Point p) {
		ensureInitialized();
		// Needs at least one segment; on an empty curve get(0) throws IndexOutOfBoundsException.
		return segments.get(0).getStart(p);
	}
	
	/**
	 * Returns the end point of this path. Is inherited from the last segment.
	 */
	public Point getEndPoint(Point p) {
		ensureInitialized();
		return segments.get(this.segments.size() - 1).getEnd(p);
	}

	/**
	 * Returns the length of this curve, within {@link AbstractMarkupSegment#length()} precision. After initialization
	 * it returns the value in constant time.
	 */
	public final double length() {
		ensureInitialized();
		return length;
	}
	
	/**
	 * Returns a position for the specified offset of the path data. Just calls the handy shortcut {@link #fillPointAtOffset(double, Point)}.
	 */
	public final Position getPositionAtOffset(double offset, Position position) {
		// A null argument makes a fresh Position, so the result is never null.
		if (position == null) {
			position = new Position();
		}
		fillPointAtOffset(offset, position);
		return position;
	}

	/**
	 * Fills in a point at the specified offset. The point is assigned to whatever segment that offset is at.
	 * 
	 * @param offset
	 *            Offset to the point from the beginning of path data.
	 * @param pt
	 *            Point to fill in.
	 */
	void fillPointAtOffset(double offset, Point pt) {
		ensureInitialized();

		// check the bounds - just in case
		if (offset > length) {
			// Overshoots of up to 0.0001 are snapped to the end to absorb rounding. For example,
			// offset 12.00005 on a curve of length 12 reads as 12.
			if (offset < length + 0.0001) {
				offset = length;
			} else {
				throw newFormattedError("Offset (%s) is greater than length (%s)", offset, length);
			}
		} else if (offset < 0) {
			// Small negative offsets down to -0.0001 are snapped to the start in the same way.
			if (offset > -0.0001) {
				offset = 0.0;
			} else {
				throw newFormattedError("Offset (%s) is negative", offset);
			}
		}

		// An exact hit lands on the segment that ends at this offset. A miss returns -(insertion
		// point) - 1, which is turned into the first segment ending past the offset. For example,
		// with offsets {3, 7, 12}, offset 5 gives -2, so the index is 1.
		int index = Arrays.binarySearch(offsets, offset);
		if (index < 0) {
			index = -index - 1;
		}
		if (index > 0) {
			// Makes the offset local to the chosen segment. In the example above, 5 - 3 = 2 along
			// segment 1.
			offset -= offsets[index - 1];
		}

		var segment = this.segments.get(index);
		// A Position is filled through the segment's position variant; any other Point is filled
		// through the point variant.
		if (pt instanceof Position) {
			segment.fillPositionAtOffset(offset, (Position) pt);
		} else {
			segment.fillPointAtOffset(offset, pt);
		}
	}
	

	/**
	 * Returns the starting point of this path. Is inherited from the first segment.
	 */
	Position getStartPosition2(Position p) {
		ensureInitialized();
		return segments.get(0).getStart(p);
	}
	
	/**
	 * Returns the end point of this path. Is inherited from the last segment.
	 */
	Position getEndPosition2(Position p) {
		ensureInitialized();
		return segments.get(this.segments.size() - 1).getEnd(p);
	}


	@Override
	public String toString() {
		return String.valueOf(this.segments);
	}
}
