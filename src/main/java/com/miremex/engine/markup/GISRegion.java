/*
 * Represents a polygon node on a map, stored as an OpenMap GeoArray of vertices in degrees.
 * Initialization requires at least three vertices and computes a lat/lon bounding box.
 * randomPointInside uses that box for rejection sampling, and repeated placements draw from a
 * cache of such random positions. Nearest-point queries return the query itself when it is inside,
 * else the closest point found on any edge. The vertex array is written as a flat lat/lon degree
 * array and rebuilt on read, and SVG output lists the vertices as lon,lat pairs with their
 * longitude range.
 */
package com.miremex.engine.markup;

import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.AreaUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.Utilities;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.internal.presentation.SharedUtils;
import com.miremex.engine.presentation.LineStyle;
import com.miremex.engine.presentation.SVGUtils;
import com.miremex.engine.presentation.ShapeGISMap;
import com.bbn.openmap.geo.Geo;
import com.bbn.openmap.geo.GeoArray;
import com.bbn.openmap.geo.OMGeo;
import com.bbn.openmap.omGraphics.OMGraphic;

import java.awt.Paint;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Random;

public class GISRegion extends GISNode {

    private static final long serialVersionUID = -6480633512264496299L;
    /**
     * Transient because writeObject and readObject save and rebuild it as a flat degree array.
     */
    private transient GeoArray geoArray;
    /**
     * Area in square meters; the first constructor computes it from the vertices, the others take
     * it from the caller.
     */
    private final double areaSqMeters;
    /**
     * The bounding box starts inverted (min at the largest valid value, max at the smallest) so
     * the first vertex sets both ends; vertices (10,20), (12,25), (11,22) give latitudes 10..12
     * and longitudes 20..25.
     */
    private double minLatitude = 90;
    private double minLongitude = 180;
    private double maxLatitude = -90;
    private double maxLongitude = -180;

    public GISRegion(ShapeGISMap shapeGISMap, double[] latsAndLngsDegrees) {
        super(shapeGISMap, true);
        // The flat array alternates latitude and longitude: {lat1, lon1, lat2, lon2, ...}.
        geoArray = GeoArray.Double.createFromLatLonDegrees(latsAndLngsDegrees);
        areaSqMeters = SharedUtils.getGISRegionArea(latsAndLngsDegrees);
        initialize();
    }

    public GISRegion(ShapeGISMap shapeGISMap, boolean visible, double[] latsDegrees, double[] lngsDegrees, Paint fillPaint, Paint linePaint,
                     double lineWidth, LineStyle lineStyle, String title, double areaSqMeters) {
        super(shapeGISMap, visible, fillPaint, linePaint, lineWidth, lineStyle, title);
        this.areaSqMeters = areaSqMeters;

        // Both arrays must be non-null, non-empty and of equal length, otherwise an
        // invalid-parameter error for this map's presentable is thrown.
        if (lngsDegrees == null || latsDegrees == null || lngsDegrees.length == 0 || lngsDegrees.length != latsDegrees.length) {
            throw EngineUtilities.presentableFormattedError(shapeGISMap.getPresentable(), Messages.INVALID_PARAMETER_MESSAGE, new Object[]{"lat/lon", Messages.INVALID_PARAMETER_REASON});
        }
        // Each index pairs latsDegrees[i] with lngsDegrees[i] into one vertex.
        final Geo[] points = new Geo[lngsDegrees.length];
        for (int i = 0; i < points.length; i++) {
            points[i] = new Geo(latsDegrees[i], lngsDegrees[i]);
        }
        geoArray = new GeoArray.Double(points);
        // Initialization runs only after geoArray is assigned, since it reads the vertices.
        initialize();
    }

    public GISRegion(ShapeGISMap shapeGISMap, boolean visible, double[] latsAndLngsDegrees, Paint fillPaint, Paint linePaint,
                     double lineWidth, LineStyle lineStyle, String title, double areaSqMeters) {
        super(shapeGISMap, visible, fillPaint, linePaint, lineWidth, lineStyle, title);
        this.areaSqMeters = areaSqMeters;

        // Only null or empty input is rejected here; the three-vertex minimum is enforced during
        // initialization.
        if (latsAndLngsDegrees == null || latsAndLngsDegrees.length == 0) {
            throw EngineUtilities.presentableFormattedError(shapeGISMap.getPresentable(), Messages.INVALID_PARAMETER_MESSAGE, new Object[]{"lat/lon", Messages.INVALID_PARAMETER_REASON});
        }
        geoArray = GeoArray.Double.createFromLatLonDegrees(latsAndLngsDegrees);
        initialize();
    }

    @Override
    public void doInitialize() {
        super.doInitialize();

        // Fewer than three vertices cannot enclose an area, so initialization fails with an error.
        if (geoArray.getSize() < 3) {
            throw error("Error: node polygon should have at least 3 vertices");
        }

        Geo tempPoint = new Geo();
        // tempPoint is reused across iterations so no Geo is created per vertex.
        for (int i = 0; i < geoArray.getSize(); i++) {
            tempPoint = geoArray.get(i, tempPoint);
            minLatitude = Math.min(minLatitude, tempPoint.getLatitude());
            maxLatitude = Math.max(maxLatitude, tempPoint.getLatitude());
            minLongitude = Math.min(minLongitude, tempPoint.getLongitude());
            maxLongitude = Math.max(maxLongitude, tempPoint.getLongitude());
        }
    }

    //region ==IGeographicSearchEntry

    @Override
    public boolean contains(double latitude, double longitude) {
        // Uses OpenMap's point-in-polygon test against the vertex ring, independent of the
        // bounding box.
        return com.bbn.openmap.geo.Intersection.isPointInPolygon(new Geo(latitude, longitude), geoArray);
    }

    public double getNearestPoint(double inputLatitude, double inputLongitude, Point result) {
        // Requires initialization; a null result is replaced by a new Point.
        checkInitialized();
        result = result == null ? new Point() : result;

        boolean pointInPoly = contains(inputLatitude, inputLongitude);

        // A query inside the polygon is its own nearest point, at distance 0.
        if (pointInPoly) {
            result.setLocation(inputLatitude, inputLongitude);
            return 0;
        }

        final int size = geoArray.getSize();
        // Returns -1 as a sentinel when there is no edge to measure against.
        if (size < 2) {
            return -1;
        }

        double minDistRadians = Double.POSITIVE_INFINITY;

        // Visits every edge including the closing one: with 4 vertices the pairs are 0-1, 1-2, 2-3
        // and 3-0.
        for (int i = 0; i < size; i++) {
            Geo geo1 = geoArray.get(i);
            Geo geo2 = geoArray.get((i + 1) == size ? 0 : i + 1);

            // geoIntersectionPoint gives a point on this edge for the query, and its spherical
            // distance from the query, in radians, is compared across edges.
            Point intersectionResult = com.miremex.engine.internal.EngineUtilities.geoIntersectionPoint(null, geo1.getLatitude(), geo1.getLongitude(), geo2.getLatitude(), geo2.getLongitude(), inputLatitude, inputLongitude);
            double distRadians = EngineUtilities.sphericalDistance(inputLatitude, inputLongitude, intersectionResult.x, intersectionResult.y);

            // The strict comparison keeps the first edge found when two are equally close.
            if (minDistRadians > distRadians) {
                result.setLocation(intersectionResult);
                minDistRadians = distRadians;
            }
        }

        // Converts the smallest radian distance to meters.
        return EngineUtilities.fromRadiansMeters(minDistRadians);
    }

    //endregion

    @Override
    public double getNearestPoint(com.miremex.engine.Point p, com.miremex.engine.Point result) {
        double geNearestPoint = getNearestPoint(p.x, p.y, result);
        // Squared like GISPoint's version: a 30 m gap returns 900, and a point inside returns 0.
        return geNearestPoint * geNearestPoint;
    }

    @Override
    @MireMexInternalAPI
    @Deprecated
    public OMGraphic createOMGraphicObject() {
        // The polygon graphic is built directly from the vertex array, then the fill and inherited
        // styling are applied.
        final OMGeo.Polygon polygon = new OMGeo.Polygon(geoArray);
        polygon.setFillPaint(fillPaint);
        applyStyle(polygon);
        return polygon;
    }

    /**
     * Random placements built on demand and shared by all getPosition calls; replaced with a fresh
     * set when a longer one is needed.
     */
    private Position[] cachedPositions = null;

    /**
     * Upper bound on cached positions, also used when the caller gives no positive total.
     */
    private static final int maxCachedPositions = 1000;

    private Position[] getCachedPositions(int total) {
        // A total of 0, a negative total or one above 1000 becomes 1000.
        if (total <= 0 || total > maxCachedPositions) total = maxCachedPositions;
        Position[] result = cachedPositions;

        // A cache at least as long as needed is reused. After a first call with 10, a call with 5
        // reuses those 10, while a call with 20 builds 20 new positions, so earlier placements
        // move.
        if (result == null || result.length < total) {
            result = new Position[total];

            for (int i = 0; i < result.length; i++) {
                Position pos = new Position();
                randomPointInside(pos);
                // Each cached position gets a random heading drawn from the space's uniform source
                // up to 2π, and an undefined vertical rotation.
                pos.rotation = getSpace().uniform(2 * Math.PI);
                pos.verticalRotation = Double.NaN;
                result[i] = pos;
            }
            cachedPositions = result;
        }
        return result;
    }

    Position getCyclicPosition(int repeatingIndex, int totalRepeatsNumber, Position result) {
        // The index wraps by total when total is positive, then by the cache length. Total 5 with
        // index 7 gives entry 2; total 0 with index 1234 uses a 1000-entry cache and gives entry
        // 234.
        if (totalRepeatsNumber > 0 && repeatingIndex >= totalRepeatsNumber) repeatingIndex = repeatingIndex % totalRepeatsNumber;

        Position[] arr = getCachedPositions(totalRepeatsNumber);
        Position pos = arr[repeatingIndex % arr.length];
        // The cached entry is cloned rather than handed out, so callers get their own copy.
        result = pos.clone(result);
        return result;
    }

    @Override
    public Position getPosition(int repeatingIndex, int total, Position result) {
        return getCyclicPosition(repeatingIndex, total, result);
    }

    @MireMexCustomProposalType(com.miremex.engine.MireMexCustomProposalType.Label.SQ_METER)
    public double area() {
        return areaSqMeters;
    }

    public double area(AreaUnits unit) {
        // Converts the stored square-meter area into the requested unit.
        return com.miremex.engine.AreaUnits.SQ_METER.convertTo(areaSqMeters, unit);
    }

    @Override
    public Point randomPointInside(Random random, Point result) {
        checkInitialized();
        // Rejection sampling: draws uniformly in the bounding box until a point lands inside the
        // polygon, for at most 100 draws.
        int attempts = 0;
        final Geo tempPnt = new Geo();
        do {
            tempPnt.initialize(Utilities.uniform(minLatitude, maxLatitude, random), Utilities.uniform(minLongitude, maxLongitude, random));
            attempts++;
        } while (!com.bbn.openmap.geo.Intersection.isPointInPolygon(tempPnt, geoArray) && attempts < 100);
        // The loop can stop at the 100th draw with a hit, so the test is repeated before falling
        // back.
        if (attempts >= 100 && !com.bbn.openmap.geo.Intersection.isPointInPolygon(tempPnt, geoArray)) {
            // Fallbacks: a box under 1e-6 degrees tall or wide is sampled along that line;
            // otherwise the first vertex is used.
            if (Math.abs(maxLatitude - minLatitude) < 1e-6)
                tempPnt.initialize(maxLatitude, Utilities.uniform(minLongitude, maxLongitude, random));
            else if (Math.abs(maxLongitude - minLongitude) < 1e-6)
                tempPnt.initialize(Utilities.uniform(minLatitude, maxLatitude, random), maxLongitude);
            else
                tempPnt.initialize(geoArray.get(0)); // very very very rare worst case
        }
        result = result == null ? new Point() : result;
        return result.setLatLon(tempPnt.getLatitude(), tempPnt.getLongitude());
    }

    //region serialization to support geoArray
    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Default fields, including the area and bounding box, are written first and then the
        // vertex ring as a flat lat/lon degree array; readObject must read them in the same order.
        oos.defaultWriteObject();
        oos.writeObject(geoArray.toLLDegrees());
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        double[] latLonDegrees = (double[]) ois.readObject();
        // Rebuilds the transient vertex array from the flat degrees.
        geoArray = GeoArray.Double.createFromLatLonDegrees(latLonDegrees);
    }
    //endregion

    /**
     * Returns the raw polygon points array.
     * The array contains regions lats/lons in the following format:
     * <pre>
     * {@code
     * [
     *    lat_1, lon_1,
     *    lat_2, lon_2,
     *    ...
     *    lat_n, lon_n
     * ]
     * }
     * </pre>
     *
     * @return points array
     */
    public double[] getPoints() {
        return geoArray.toLLDegrees();
    }

    @Override
    protected String getSvgTagName() {
        return "MarkupGISRegion";
    }

    @Override
    protected void collectSvgAttributes(List<String> names, List<String> values) {
        super.collectSvgAttributes(names, values);

        if (hasSvgFlags(DefaultStyles.POSITION_FLAG)) {
            double[] ddpoints = getPoints();
            StringBuilder pointsStringBuilder = new StringBuilder("");

            double minX = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY;
            // Stepping by two reads each lat/lon pair; the length - 1 bound skips a trailing
            // unpaired value.
            for (int i = 0; i < ddpoints.length - 1; i += 2) {
                double longitude = ddpoints[i + 1];
                double latitude = ddpoints[i];

                // Pairs are swapped to lon,lat, with a space after each pair: {10, 20, 12, 25}
                // yields the pairs 20,10 and 25,12 in svgNumberFormatPrecise form, with minlon 20
                // and maxlon 25.
                pointsStringBuilder.append(SVGUtils.svgNumberFormatPrecise(longitude)).append(",").append(SVGUtils.svgNumberFormatPrecise(latitude)).append(" ");
                minX = longitude < minX ? longitude : minX;
                maxX = maxX < longitude ? longitude : maxX;
            }
            DefaultStyles.addAttribute(names, values, "lonlatpoints", pointsStringBuilder.toString());
            DefaultStyles.addAttribute(names, values, "minlon", SVGUtils.svgNumberFormatPrecise(minX));
            DefaultStyles.addAttribute(names, values, "maxlon", SVGUtils.svgNumberFormatPrecise(maxX));
        }
    }
}
