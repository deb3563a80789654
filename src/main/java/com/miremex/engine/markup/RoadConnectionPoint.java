/*
 * Describes one lane end of a connectable element by a cross line, a direction line and an
 * incoming-or-outgoing flag, and links it to the matching point of a neighbouring element. Two
 * points can be linked only when both ends of their direction lines coincide within a near-zero
 * tolerance. Linking sets both sides at once, and createConnectedPoint builds the mirrored
 * counterpart with the flag inverted.
 */
package com.miremex.engine.markup;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Point;

import java.io.Serializable;

@MireMexInternalAPI
public class RoadConnectionPoint implements Serializable {
    private final MarkupSegmentLine connectionSegment;
    private final MarkupSegmentLine directionSegment;
    @MireMexCustomSerialization
    private transient AbstractRoadConnectableElement owner;
    @MireMexCustomSerialization
    private transient RoadConnectionPoint connectedPoint;
    private final boolean incoming;
    private static final long serialVersionUID = 4487047768871132519L;

    RoadConnectionPoint(MarkupSegmentLine connectionSegment, MarkupSegmentLine directionSegment, AbstractRoadConnectableElement owner, boolean incoming) {
        this.connectionSegment = connectionSegment;
        this.directionSegment = directionSegment;
        this.owner = owner;
        this.incoming = incoming;
    }

    public MarkupSegmentLine getConnectionSegment() {
        return this.connectionSegment;
    }

    public MarkupSegmentLine getDirectionSegment() {
        return this.directionSegment;
    }

    public AbstractRoadConnectableElement getOwner() {
        return this.owner;
    }

    public RoadConnectionPoint getConnectedPoint() {
        return this.connectedPoint;
    }

    public boolean isIncoming() {
        return this.incoming;
    }

    public Point getCentralPoint() {
        return this.directionSegment.getStart(new Point());
    }

    public void connectTo(RoadConnectionPoint other) {
        if (this.canConnectTo(other)) {
            // Both sides are set together, so the link is symmetric; a failed check throws and
            // leaves both points unchanged.
            this.connectedPoint = other;
            other.connectedPoint = this;
        } else {
            throw new RuntimeException("Cannot connect to the specified connection point.");
        }
    }

    public boolean canConnectTo(RoadConnectionPoint other) {
        // Compares start with start and end with end, so a direction line reversed end for end
        // does not match.
        return MarkupSegmentOps.isNearZero(this.directionSegment.getStart(new Point()).distance(other.getDirectionSegment().getStart(new Point()))) && MarkupSegmentOps.isNearZero(this.directionSegment.getEnd(new Point()).distance(other.getDirectionSegment().getEnd(new Point())));
    }

    public RoadConnectionPoint createConnectedPoint(AbstractRoadConnectableElement owner) {
        // The new point shares this point's line objects, so the connectTo check compares each
        // line with itself.
        RoadConnectionPoint connectedPoint = new RoadConnectionPoint(this.connectionSegment, this.directionSegment, owner, !this.incoming);
        this.connectTo(connectedPoint);
        return connectedPoint;
    }
}
