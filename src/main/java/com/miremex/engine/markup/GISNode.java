/*
 * Base class for map nodes that routes attach to. It keeps the attached routes, a fill paint and a
 * title. Route-network code reads connections by index. It also asks for the distance or an
 * in-between position when moving from one attached route to another, each time using the end of
 * each route that belongs to this node. Setters raise a style flag, and collectSvgAttributes emits
 * fill and title only when their flags are set. setFillColor also pushes the paint to an existing
 * map graphic and asks the owner to redraw if it is visible.
 */
package com.miremex.engine.markup;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.ExtAgentGIS;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.Utilities;
import com.miremex.engine.gis.IGeographicSearchEntry;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.presentation.LineStyle;
import com.miremex.engine.presentation.ShapeGISMap;
import com.miremex.engine.presentation.Texture;
import com.miremex.engine.presentation.UtilitiesColor;
import com.bbn.openmap.proj.GreatCircle;
import com.bbn.openmap.proj.coords.LatLonPoint;

import java.awt.Color;
import java.awt.Paint;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public abstract class GISNode extends GISMarkupElement implements IGeographicSearchEntry, INode<GISNode, GISRoute> {

    private static final long serialVersionUID = -8763017549918266834L;
    /**
     * Routes in the order they were attached; getConnection(i) indexes into this list, and
     * getOtherConnection looks only at its first two entries.
     */
    ArrayList<GISRoute> routes = new ArrayList<>();
    NodeConnection<GISNode> nodeIndex = new NodeConnection<>();
    Paint fillPaint = UtilitiesColor.defaultGisFillColor;
    private String title = "";

    GISNode(ShapeGISMap shapeGISMap, boolean visible) {
        super(shapeGISMap, visible);
    }

    GISNode(ShapeGISMap shapeGISMap, boolean visible, Paint fillPaint, Paint linePaint, double lineWidth, LineStyle lineStyle, String title) {
        super(shapeGISMap, visible, linePaint, lineWidth, lineStyle);
        this.fillPaint = fillPaint;
        this.title = title;
    }

    //region ==INode
    @Override
    public void addConnection(GISRoute connection, PathEndType side) {
        // The side argument is not stored, and the same route added twice appears twice and counts
        // as two connections.
        routes.add(connection);
    }

    boolean removeConnection(GISRoute connection) {
        // Removes only the first matching entry and returns false when the route was not attached.
        return routes.remove(connection);
    }

    @Override
    public final int getConnectionsCount() {
        return routes.size();
    }

    @Override
    public final GISRoute getConnection(int i) {
        return routes.get(i);
    }

    @Override
    public final double getTransferDistance(GISRoute route1, GISRoute route2) {
        // Delegates with no reusable point buffers; subclasses change the result by overriding
        // computeTransferDistance, as GISPoint does.
        return computeTransferDistance(route1, route2, null, null);
    }

    @Override
    public Position getTransferPositionByPercent(GISRoute route1, GISRoute route2, double percent, Position result) {
        result = result == null ? new Position() : result;
        // Picks the end of route1 that touches this node: its start when this node is its source,
        // otherwise its end; route2 is handled the same way below.
        if (route1.getSource() == this) {
            route1.getStartPoint(result);
        } else {
            route1.getEndPoint(result);
        }

        // The coordinates are copied out because result is overwritten with route2's endpoint
        // next; x holds latitude and y longitude here.
        double lat1 = result.x;
        double lon1 = result.y;

        if (route2.getSource() == this) {
            route2.getStartPoint(result);
        } else {
            route2.getEndPoint(result);
        }
        double distance = EngineUtilities.sphericalDistance(lat1, lon1, result.x, result.y);
        // Moves percent of the great-circle gap from route1's end toward route2's end, so 0 gives
        // route1's end, 0.5 the midpoint and 1 route2's end.
        LatLonPoint next = GreatCircle.pointAtDistanceBetweenPoints(lat1, lon1, result.x, result.y, distance * percent, -1);
        // The heading is the azimuth from route1's end to route2's end, wrapped by
        // wrapAngleFromHalfPi, and is the same for every percent.
        double rotation = EngineUtilities.wrapAngleFromHalfPi(EngineUtilities.sphericalAzimuth(lat1, lon1, result.x, result.y));
        result.setLocation(next.getLatitude(), next.getLongitude());

        result.rotation = rotation;
        result.verticalRotation = 0;
        return result;
    }
    //endregion

    GISRoute getOtherConnection(GISRoute connection) {
        // Precondition: at least one route is attached, or get(0) throws. For routes [A, B], A
        // yields B and B yields A; for [A] alone, A yields null; with three or more routes only
        // the first two are examined.
        GISRoute connection2 = routes.get(0);
        if (connection != connection2) {
            return connection2;
        }
        return routes.size() == 1 ? null : routes.get(1);
    }

    double computeTransferDistance(GISRoute route1, GISRoute route2, Point b1, Point b2) {
        // Node-side endpoints are chosen as in getTransferPositionByPercent, with b1 and b2 handed
        // to the routes as result buffers; the GIS distance between the two endpoints is returned.
        Point p1 = route1.getSource() == this ? route1.getStartPoint(b1) : route1.getEndPoint(b1);
        Point p2 = route2.getSource() == this ? route2.getStartPoint(b2) : route2.getEndPoint(b2);
        return Utilities.getDistanceGIS(p1.x, p1.y, p2.x, p2.y);
    }

    @Override
    void doInitialize() {
        super.doInitialize();
        // Drops spare list capacity at initialization; later additions still work because the list
        // grows again.
        routes.trimToSize();
    }

    NodeConnection<GISNode> getNodeIndex() {
        return nodeIndex;
    }

    public Color getFillColor() {
        // A Color fill makes only getFillColor non-null and a Texture fill only getFillTexture;
        // any other paint, or null, makes both return null.
        return (fillPaint instanceof Color) ? (Color) fillPaint : null;
    }

    public Texture getFillTexture() {
        return (fillPaint instanceof Texture) ? (Texture) fillPaint : null;
    }

    /**
     * Sets fill color or texture for GISNode
     * Valid parameter types are java.awt.Color and com.miremex.engine.presentation.Texture
     */
    @Override
    public void setFillColor(Paint fillPaint) {
        // Equal paints, including null to null, return early so no flag is set and no redraw is
        // requested.
        if (Objects.equals(fillPaint, this.fillPaint)) return;
        this.fillPaint = fillPaint;
        addSvgFlags(DefaultStyles.FILL_FLAG);

        // Before the map graphic exists only the field and flag change; a hidden graphic is
        // updated without notifying the owner.
        if (graphicCreated) {
            omGraphic.setFillPaint(fillPaint);
            if (omGraphic.isVisible())
                owner.onMarkupChanged();
        }
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        // title must be non-null, since equals is called on it; unlike setFillColor this changes
        // only the field and the flag, not the map graphic.
        if (title.equals(this.title)) return;

        this.title = title;
        addSvgFlags(DefaultStyles.TITLE_FLAG);
    }

    @Override
    @MireMexInternalAPI
    public final Class<? extends ExtAgentWithSpatialMetrics> getCompatibleAgentExtensionClass() {
        return ExtAgentGIS.class;
    }

    @Override
    protected void collectSvgAttributes(List<String> names, List<String> values) {
        super.collectSvgAttributes(names, values);

        // Each attribute is written only if its setter raised the matching flag, so a fill given
        // only through the constructor emits no fill attribute.
        if (hasSvgFlags(DefaultStyles.FILL_FLAG)) {
            DefaultStyles.addAttribute(names, values, "fill", fillPaint);
        }
        if (hasSvgFlags(DefaultStyles.TITLE_FLAG)) {
            DefaultStyles.addAttribute(names, values, "title", title);
        }
    }
}
