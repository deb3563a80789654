/*
 * Gives the two travel directions along a path: DIRECTION1 runs from source to target and
 * DIRECTION0 from target back to source. Each constant picks its node connection and next node and
 * converts offsets and positions, so a route can be walked with the same calls either way; reverse
 * swaps the two.
 */
package com.miremex.engine.markup;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Position;

@MireMexInternalAPI
public enum SimpleDirection {

	DIRECTION0 {

		@Override
		public IPath getNextPath(INode node) {
			// Moving against the path takes connection 0, whose source is the next node.
			return node.getConnection(0);
		}

		@Override
		public INode getNextNode(INode node) {
			return node.getConnection(0).getSource();
		}

		@Override
		public INode getNextNode(IPath path) {
			return path.getSource();
		}

		@Override
		public double getOffsetOnPath(double prevOffset, double pathLength) {
			// Offsets decrease in this direction: prevOffset 10 and pathLength 4 give 6 here, but
			// 14 for DIRECTION1.
			return prevOffset - pathLength;
		}

		@Override
		public double getRemainingLength(IPath path, double offset) {
			// Offsets are measured from the source, so on a path of length 10 an offset of 3
			// leaves 3 here and 7 for DIRECTION1.
			return offset;
		}

		@Override
		public double getOffsetOnPath(IPath path, double offset) {
			return path.length() - offset;
		}

		@Override
		public Position getPositionAtOffset(IPath path, double offset, Position result) {
			Position r = path.getPositionAtOffset(offset, result);
			// The path reports positions in its own orientation, so they are turned to face the
			// travel direction.
			flipPosition(r);
			return r;
		}

		@Override
		public Position getEndPosition(IPath path, Position result) {
			// Travel against the path ends at the path's start.
			Position r = path.getStartPosition(result);
			flipPosition(r);
			return r;
		}

		private void flipPosition(Position position) {
			// Adds half a turn and wraps once past 2π, so 1.5π becomes 2.5π and then 0.5π. The
			// vertical rotation changes sign.
			position.rotation = position.rotation + Math.PI;
			if (position.rotation > 2 * Math.PI) {
				position.rotation = position.rotation - 2 * Math.PI;
			}
			position.verticalRotation = -position.verticalRotation;
		}

		@Override
		public SimpleDirection reverse() {
			return DIRECTION1;
		}

	},
	DIRECTION1 {

		@Override
		public IPath getNextPath(INode node) {
			return node.getConnection(1);
		}

		@Override
		public INode getNextNode(INode node) {
			return node.getConnection(1).getTarget();
		}

		@Override
		public INode getNextNode(IPath path) {
			return path.getTarget();
		}

		@Override
		public double getOffsetOnPath(double prevOffset, double pathLength) {
			return prevOffset + pathLength;
		}

		@Override
		public double getRemainingLength(IPath path, double offset) {
			return path.length() - offset;
		}

		@Override
		public double getOffsetOnPath(IPath path, double offset) {
			return offset;
		}

		@Override
		public Position getPositionAtOffset(IPath path, double offset, Position result) {
			return path.getPositionAtOffset(offset, result);
		}

		@Override
		public Position getEndPosition(IPath path, Position result) {
			return path.getEndPosition(result);
		}

		@Override
		public SimpleDirection reverse() {
			return DIRECTION0;
		}

	};

	public abstract INode getNextNode(INode node);

	public abstract IPath getNextPath(INode node);

	public abstract INode getNextNode(IPath path);

	public abstract double getOffsetOnPath(double prevOffset, double pathLength);

	public abstract double getRemainingLength(IPath path, double offset);

	public abstract SimpleDirection reverse();

	public abstract Position getEndPosition(IPath path, Position result);

	public abstract double getOffsetOnPath(IPath path, double offset);

	public abstract Position getPositionAtOffset(IPath path, double offset, Position result);

	NodeType getNodeType(INode node) {
		// Only Node and GISNode carry a type; any other node gives null.
		if (node instanceof Node) {
			return ((Node) node).getNodeConnection().type;
		}
		if (node instanceof GISNode) {
			return ((GISNode) node).getNodeIndex().type;
		}
		return null;
	}

}
