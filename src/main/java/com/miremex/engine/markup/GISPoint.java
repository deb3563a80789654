/*
 * Represents a map node at a single latitude/longitude, drawn as an OpenMap point whose radius
 * affects only the display. As a search entry, its nearest point is always itself and containment
 * is exact coordinate equality. As a node, every attached route meets at the same spot, so
 * transfer distance is zero. Repeated placements all land on the point with NaN rotations. SVG
 * output adds the radius, and the coordinates when their flags are set.
 */
package com.miremex.engine.markup;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.Presentable;
import com.miremex.engine.Utilities;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.presentation.LineStyle;
import com.miremex.engine.presentation.SVGUtils;
import com.miremex.engine.presentation.ShapeGISMap;
import com.miremex.engine.presentation.UtilitiesColor;
import com.bbn.openmap.geo.OMGeo;
import com.bbn.openmap.omGraphics.OMGraphic;

import java.awt.Paint;
import java.util.List;
import java.util.Random;

public class GISPoint extends GISNode {

    private static final long serialVersionUID = -4791814701058580652L;

    /**
     * Set at construction; no method in this class changes them.
     */
    private double latitude;
    private double longitude;
    /**
     * Built on the first toString call and reused afterwards.
     */
    private String cachedLabel;
    /**
     * Display radius; createOMGraphicObject and setRadius truncate it to an int, so 3.9 draws as
     * 3.
     */
    private double radius = 3;

    public GISPoint(ShapeGISMap shapeGISMap, boolean visible, double latitude, double longitude) {
        // Defaults: radius 3, the default GIS fill and line colors, line width 1, a solid line and
        // an empty title.
        this(shapeGISMap, visible, latitude, longitude, 3, UtilitiesColor.defaultGisFillColor, UtilitiesColor.defaultGisLineColor, 1, Presentable.LINE_STYLE_SOLID, "");
    }

    public GISPoint(ShapeGISMap shapeGISMap, double latitude, double longitude) {
        this(shapeGISMap, true, latitude, longitude);
    }

    public GISPoint(ShapeGISMap shapeGISMap, boolean visible, double latitude, double longitude, double radius, Paint fillPaint, Paint linePaint, double lineWidth, LineStyle lineStyle, String title) {
        super(shapeGISMap, visible, fillPaint, linePaint, lineWidth, lineStyle, title);
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        // Called last so the coordinates and radius are set before initialization.
        initialize();
    }

    //region ==IGeographicSearchEntry

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getNearestPoint(double latitude, double longitude, Point result) {
        // result must be non-null; it receives this point's coordinates, and the return value is
        // the GIS distance from the query to this point.
        result.x = this.latitude;
        result.y = this.longitude;
        return Utilities.getDistanceGIS(this.latitude, this.longitude, latitude, longitude);
    }

    @Override
    public double getNearestPoint(Point p, Point result) {
        double nearestDistance = getNearestPoint(p.x, p.y, result);
        // Returns the squared distance, so a 200 m gap yields 40000; it is zero only at the point
        // itself.
        return nearestDistance * nearestDistance;
    }

    @Override
    public boolean contains(double latitude, double longitude) {
        // Exact double equality: a query that differs by even 1e-12 degrees is not contained.
        return this.latitude == latitude && this.longitude == longitude;
    }
    //endregion

    @Override
    @MireMexInternalAPI
    @Deprecated
    public OMGraphic createOMGraphicObject() {
        // The point graphic takes the fill and the truncated radius, and applyStyle then applies
        // the inherited line styling.
        final OMGeo.Pt pt = new OMGeo.Pt(latitude, longitude, true);
        pt.setFillPaint(fillPaint);
        pt.setRadius((int) radius);
        applyStyle(pt);
        return pt;
    }

    public Point getLocation() {
        return getLocation(null);
    }

    /**
     * Returns a point located on the same latitude and longtitude as this GISpoint
     *
     * @param result can be a newly constructed point or the point to store the results in (to reduce garbage collection)
     * @return the location of this point
     */
    public Point getLocation(Point result) {
        result = result == null ? new Point() : result;
        // setLatLon fills result in place, so callers can pass one buffer repeatedly to avoid
        // allocation.
        return result.setLatLon(latitude, longitude);
    }

    @Override
    public Position getPosition(int repeatingIndex, int total, Position result) {
        result = result == null ? new Position() : result;
        // Ignores repeatingIndex and total, so every repeat shares this location; NaN rotations
        // leave the heading undefined.
        result.setLocation(latitude, longitude);
        result.rotation = result.verticalRotation = Double.NaN;
        return result;
    }

    @Override
    double computeTransferDistance(GISRoute route1, GISRoute route2, com.miremex.engine.Point b1, com.miremex.engine.Point b2) {
        // All routes end at this single location, so moving between them costs no distance
        // whatever buffers are given.
        return 0;
    }

    /**
     * Sets the point radius. Is not used for distance or other geo calculations within model.
     */
    public void setRadius(double radiusMeters) {
        // An unchanged value returns early without flagging or redrawing.
        if (this.radius == radiusMeters) return;

        radius = radiusMeters;
        addSvgFlags(DefaultStyles.RADIUS_FLAG);

        if (graphicCreated) {
            ((OMGeo.Pt) omGraphic).setRadius((int) radiusMeters);
            if (omGraphic.isVisible())
                owner.onMarkupChanged();
        }
    }

    /**
     * @return radius. Is not used for distance or other geo calculations within model.
     */
    public double getRadius() {
        return radius;
    }

    @Override
    public Point randomPointInside(Random random, Point result) {
        // A point has no interior, so the random source is unused and the location itself is
        // returned.
        return getLocation(result);
    }

    /**
     * Calculates great circle distance between given latitude and longitude parameters
     * and latitude and longitude of this GisPoint, measured in meters
     *
     * @return distance in meters
     */
    public double distance(double latitude, double longitude) {
        return Utilities.getDistanceGIS(this.latitude, this.longitude, latitude, longitude);
    }

    public double distance(double latitude, double longitude, LengthUnits units) {
        // Same as distance(lat, lon) but converted to the given units.
        return Utilities.getDistanceGIS(this.latitude, this.longitude, latitude, longitude, units);
    }

    /**
     * @return great circle distance between this point and p
     */
    public double distance(GISPoint p) {
        return distance(p.getLatitude(), p.getLongitude());
    }

    public double distance(GISPoint p, LengthUnits units) {
        return distance(p.getLatitude(), p.getLongitude(), units);
    }

    @Override
    public String toString() {
        // The label includes the title as it stands on the first call, or omits it when null;
        // later calls return the same string.
        if (cachedLabel == null)
            cachedLabel = getClass().getSimpleName() + " " + "latitude: " + latitude + " longitude: " + longitude + (getTitle() != null ? " " + getTitle() : "");

        return cachedLabel;
    }


    @Override
    protected String getSvgTagName() {
        return "MarkupGISPoint";
    }

    @Override
    protected void collectSvgAttributes(List<String> names, List<String> values) {
        super.collectSvgAttributes(names, values);
        // r is written only after setRadius has changed it; lat and lon are written with precise
        // formatting only when POSITION_FLAG is set.
        if (hasSvgFlags(DefaultStyles.RADIUS_FLAG)) {
            DefaultStyles.addAttribute(names, values, "r", radius);
        }
        if (hasSvgFlags(DefaultStyles.POSITION_FLAG)) {
            DefaultStyles.addAttribute(names, values, "lat", SVGUtils.svgNumberFormatPrecise(latitude));
            DefaultStyles.addAttribute(names, values, "lon", SVGUtils.svgNumberFormatPrecise(longitude));
        }
    }
}
