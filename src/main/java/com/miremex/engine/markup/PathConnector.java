package com.miremex.engine.markup;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.LengthUnits;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Connects two paths, optionally along a guideline.
 *
 * @param <P> path type
 * @param <N> node type
 */
public class PathConnector<P extends IPath<N>, N extends INode<N, P>> implements Serializable {
	private static final long serialVersionUID = 6610544501944952833L;

	private final P startPath;
	private final P endPath;
	private final boolean bidirectional;
	private final Path guideLine;

	/**
	 * Creates a path connector
	 * @param startPath  path at the start
	 * @param endPath path at the end
	 * @param bidirectional if agents can move along this path in both directions
	 * @param guideLine  segments of the guideline; if null or empty, there is no guideline
	 */
	public PathConnector(P startPath, P endPath, boolean bidirectional, MarkupSegment... guideLine) {
		this.startPath = startPath;
		this.endPath = endPath;
		this.bidirectional = bidirectional;
		// A null or empty varargs array means no guideline. Both length methods then return 0.
		if (guideLine != null && guideLine.length != 0) {
			// The guideline is a new parentless Path holding the given segments in order. It has
			// no source or target node.
			this.guideLine = new Path();
			Arrays.stream(guideLine).forEach(segment -> {
				this.guideLine.addSegment(segment);
			});
		} else {
			this.guideLine = null;
		}
	}

	/**
	 * Path at the start of this connector
	 */
	public P getStartPath() {
		return startPath;
	}

	/**
	 * Destination path of this connector
	 */
	public P getEndPath() {
		return endPath;
	}

	/**
	 * Returns whether the connector is bidirectional
	 */
	public boolean isBidirectional() {
		return bidirectional;
	}

	/**
	 * @return Path connecting start and end paths
	 */
	@MireMexInternalAPI
	public Path getPathConnector() {
		return guideLine;
	}

	/**
	 * Returns the length of path connector in the specified units. 
	 */
	@MireMexInternalAPI
	public double length(LengthUnits units) {
		// Without a guideline, the length is 0 in any unit.
		return guideLine == null ? 0 : guideLine.length(units);
	}

	/**
	 * Returns the length of path connector in the pixel units. 
	 */
	@MireMexInternalAPI
	public double length() {
		return guideLine == null ? 0 : guideLine.length();
	}

	@Override
	public String toString() {
		return 	new StringBuilder()
			.append(getClass().getSimpleName()).append("[")
			.append("startPath=").append(pathName(startPath))
			.append(", endPath=").append(pathName(endPath))
			.append(", guideLine=").append(guideLine)
			.append("]").toString();
	}

	/**
	 * Tolerates null paths, so toString works for partially set connectors.
	 */
	private String pathName(IPath<N> pathway) {
		return pathway != null ? pathway.getName() : null;
	}
}
