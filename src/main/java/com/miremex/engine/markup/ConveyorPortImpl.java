/*
 * A conveyor node that stands for one end of a single conveyor path and can be paired with another
 * markup port. Its coordinates and position are read from the connected path: the start if that
 * path's source is this port, otherwise the end. postInitialize copies that point into
 * posX/posY/posZ. setPairedPort keeps both sides of a pair pointing at each other. It unlinks the
 * old partner, stores the new one and calls back into it, and the identity check at its top ends
 * the mutual calls. Pairing cannot change once the owner has started.
 */
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.presentation.ShapeDrawMode;

@MireMexInternalAPI
public class ConveyorPortImpl extends ConveyorNode<Agent> implements NetworkPort {

	private static final long serialVersionUID = -4259725871792127637L;

	@MireMexCustomSerialization
	private transient MarkupPort pairedPort;

	@MireMexInternalAPI
	public ConveyorPortImpl(
			Agent owner,
			ShapeDrawMode drawMode,
			boolean presentationEnabled,
			PathEnd<ConveyorPath<?>> pathEnd) {
		super(owner, drawMode, presentationEnabled);
		// The path end is connected during construction, so getConnection(0) is set for the
		// position methods that follow.
		addConnection(pathEnd.getPath(), pathEnd.getType());
	}

	@Override
	@MireMexInternalCodegenAPI
	public void setPairedPort(MarkupPort pairedPort) {
		// This early return ends the mutual callback. When A pairs with B, B calls
		// A.setPairedPort(B) back, and A's field already equals B.
		if (this.pairedPort == pairedPort)
			return;
		// A null owner counts as not started, so pairing may still change.
		if (owner != null && owner.isStarted()) {
			throw error(Messages.PAIRED_PORT_CHANGE_NOT_ALLOWED);
		}
		if (this.pairedPort != null && pairedPort != null) {
			warn(Messages.PORT_ALREADY_PAIRED, getFullName(), this.pairedPort.getFullName());
		}
		// if we have a pairedPort - remove connection from it
		if (this.pairedPort != null) {
			MarkupPort oldPairedPort = this.pairedPort;
			// The field is cleared before the old partner is told. Its callback
			// setPairedPort(null) then finds null here and returns at once.
			this.pairedPort = null;
			oldPairedPort.setPairedPort(null);
		}
		this.pairedPort = pairedPort;
		if (this.pairedPort != null) {
			this.pairedPort.setPairedPort(this);
		}
	}

	@Override
	public MarkupPort getPairedPort() {
		return this.pairedPort;
	}

	@Override
	void doInitialize() {
		super.doInitialize();
	}

	@Override
	public void postInitialize() {
		super.postInitialize();
		Point p = getXYZ();
		this.posX = p.x;
		this.posY = p.y;
		this.posZ = p.z;
	}

	@Override
	public void addConnection(ConveyorPath<?> path, PathEndType pathEnd) {
		// The warning fires only when two or more connections already exist. The new path is still
		// added afterwards.
		if (getConnectionsCount() > 1) {
			warn(Messages.PORT_EXTRA_CONNECTION, getFullName(), getConnection(0).getFullName());
		}
		super.addConnection(path, pathEnd);
	}

    @Override
    boolean acceptPath(ConveyorPath<?> path) {
        int connectionsCount = getConnectionsCount();
        // A path is accepted only while no connection is recorded; with any existing connection
        // this throws.
        if (connectionsCount != 0) {
            throw new RuntimeException();
        }
        return super.acceptPath(path);
    }

	ConveyorPath<?> getFirstConnection() {
		return getConnection(0);
	}

	PathEndType getPathEndType() {
		// The end type is derived, not stored. A path whose source is this port is joined at its
		// BEGIN; any other is joined at its END.
		return getFirstConnection().getSource() == this ? PathEndType.BEGIN : PathEndType.END;
	}

	@Override
	public Point getXYZ() {
		return getXYZ(null);
	}

	@Override
	public Point getXYZ(Point out) {
		// Reads the start point for a BEGIN end and the end point otherwise, passing out through
		// to the path.
		return getPathEndType() == PathEndType.BEGIN ? getFirstConnection().getStartPoint(out)
				: getFirstConnection().getEndPoint(out);
	}

	/**
	 * Returns the position at the connected end of the path.
	 */
	public Position getPosition() {
		return getPosition(null);
	}

	/**
	 * Returns the position at the connected end of the path, using the given Position object if provided.
	 */
	public Position getPosition(Position out) {
		// Uses the same BEGIN/END choice as getXYZ, but returns the path's start or end Position
		// instead of a bare point.
		return getPathEndType() == PathEndType.BEGIN ? getFirstConnection().getStartPosition(out)
				: getFirstConnection().getEndPosition(out);
	}

	@Override
	public double getTransferDistance(ConveyorPath<?> from, ConveyorPath<?> to) {
		//Transfer is always instant
		return 0;
	}

	@Override
	void onLeadingEdgeEnter(Agent agent) {
	}

	@Override
	void onTrailingEdgeEnter(Agent agent) {
	}

	@Override
	void onLeadingEdgeExit(Agent agent) {
	}

	@Override
	void onTrailingEdgeExit(Agent agent) {
	}
}
