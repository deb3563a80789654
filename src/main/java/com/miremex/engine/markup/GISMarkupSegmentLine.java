package com.miremex.engine.markup;

import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.Utilities;
import com.miremex.engine.internal.EngineUtilities;
import com.bbn.openmap.geo.Geo;

import java.awt.geom.Path2D;

/**
 * A straight GIS segment between two points given in latitude and longitude.
 *
 * <p>If {@link #rotateAlongPath} is {@code true}, points at offsets are taken along the great-circle arc
 * between the end points and the rotation follows that arc; otherwise points are interpolated
 * in the Mercator projection and the rotation is constant.</p>
 *
 * @see #fillPositionAtOffset(double, Position)
 * @see #fillPointAtOffset(double, Point)
 * @see #rotateAlongPath
 */
public class GISMarkupSegmentLine extends GISMarkupSegment {

    private static final long serialVersionUID = 8730348091371353008L;

    private static final boolean useGeodesic = true;

    /**
     * Great-circle azimuth from start to end, measured at the start. It is used for offsets along
     * the arc and for the rotation reported by getStart and getEnd.
     */
    private double initialBearing;

    // ratio of the GIS distance between the end points to the given length
    double lengthRatio = 1;

    private Geo startGeo;
    private Geo endGeo;

    // Mercator Y coordinates
    private double endMercatorY;
    private double startMercatorY;

    // Constant values for offsets
    private double lonDelta;
    private double rotationAngle;

    // Scratch Geo-point
    private Geo scratchGeo = new Geo();
    // Scratch Geo-point
    private Geo projectedGeo;


    public GISMarkupSegmentLine() {
    }

    /**
     * Constructs a line segment for given GIS coordinates.
     * @param startLat - start latitude
     * @param startLon - start longitude
     * @param endLat - end latitude
     * @param endLon - end longitude
     */
    public GISMarkupSegmentLine(double startLat, double startLon, double endLat, double endLon) {
        // A length of -1 means the real GIS distance is used.
        this(startLat, startLon, endLat, endLon, -1);
    }

    /**
     * Constructs a line segment for given GIS coordinates.
     * @param startLat - start latitude, in GIS format
     * @param startLon - start longitude, in GIS format
     * @param endLat - end latitude, in GIS format
     * @param endLon - end longitude, in GIS format
     * @param rotateAlongPath - if true, the rotation follows the great-circle arc of this segment
     */
    public GISMarkupSegmentLine(double startLat, double startLon, double endLat, double endLon, boolean rotateAlongPath) {
        this(startLat, startLon, endLat, endLon, -1, rotateAlongPath);
    }

    /**
     * Constructs a line segment, adjusting some attributes of the given segment.
     * @param origin segment we copy from
     * @param length new value of the length
     */
    public GISMarkupSegmentLine(GISMarkupSegment origin, double length) {
        this(origin.startX, origin.startY, origin.endX, origin.endY, length, origin.rotateAlongPath);
    }

    /**
     * Constructs a line segment, adjusting some attributes of the given segment.
     * @param origin segment we copy from
     * @param length new value of the length
     * @param rotateAlongPath new value of rotateAlongPath
     */
    public GISMarkupSegmentLine(GISMarkupSegment origin, double length, boolean rotateAlongPath) {
        this(origin.startX, origin.startY, origin.endX, origin.endY, length, rotateAlongPath);
    }

    /**
     * Constructs a line segment for given GIS coordinates.
     * @param startLat - start latitude, in GIS format
     * @param startLon - start longitude, in GIS format
     * @param endLat - end latitude, in GIS format
     * @param endLon - end longitude, in GIS format
     * @param length length of the segment; the value -1 is replaced with this segment's actual GIS length
     */
    public GISMarkupSegmentLine(double startLat, double startLon, double endLat, double endLon, double length) {
        // rotateAlongPath defaults to true here, and the four-coordinate constructor also ends up
        // here.
        this(startLat, startLon, endLat, endLon, length, true);
    }

    /**
     * Constructs a line segment for given GIS coordinates.
     * @param startLat - start latitude, in GIS format
     * @param startLon - start longitude, in GIS format
     * @param endLat - end latitude, in GIS format
     * @param endLon - end longitude, in GIS format
     * @param length length of the segment; the value -1 is replaced with this segment's actual GIS length
     * @param rotateAlongPath - if true, the rotation follows the great-circle arc of this segment
     */
    public GISMarkupSegmentLine(double startLat, double startLon, double endLat, double endLon, double length, boolean rotateAlongPath) {
        super(startLat, startLon, endLat, endLon, rotateAlongPath);
        // cachedLength must be set before initialize(), which reads it to derive lengthRatio.
        cachedLength = length;
        initialize();
    }

    @Override
    public void initialize() {
        double distance = Utilities.getDistanceGIS(startX, startY, endX, endY);
        // With -1 the GIS distance becomes the length and lengthRatio stays 1. Otherwise a real
        // distance of 1000 m with a given length of 500 gives a ratio of 2, so every offset covers
        // twice the map distance.
        if(cachedLength == -1) {
            cachedLength = distance;
        } else {
            lengthRatio = distance/cachedLength;
        }

        initialBearing = EngineUtilities.sphericalAzimuth(startX, startY, endX, endY);

        startGeo = new Geo(startX, startY);
        startMercatorY = toMercatorY(startX);
        endGeo = new Geo(endX, endY);
        endMercatorY = toMercatorY(endX);
        // The longitude difference is wrapped by 360, so a segment from 170 to -170 spans 20
        // degrees rather than -340.
        lonDelta = EngineUtilities.remainderSigned(endY - startY, 360);
        double mercatorDelta = endMercatorY - startMercatorY;

        // Direction of the straight Mercator line, in radians with the sign flipped. Coincident
        // ends get 0.
        rotationAngle = (lonDelta == 0 && mercatorDelta == 0) ? 0 : ( -Math.atan2(mercatorDelta, lonDelta) ) ;
    }

    public double getNearestPoint(double x, double y, Point target) {
        // The nearest point on the arc replaces target, and the squared GIS distance in square
        // meters is returned.
        target = EngineUtilities.geoIntersectionPoint(target, startX, startY, endX, endY, x, y);

        double dist = Utilities.getDistanceGIS(target.x, target.y, x, y);
        return dist*dist;
    }
    /**
     * If {@code target} point is not {@code null},
     * modifies it so that it becomes a nearest Point of this path to given point
     *
     * @return the squared distance from the point passed in to the nearest point on this segment
     */
    @Override
    public double getNearestPoint(Point point, Point targetPoint) {
        return getNearestPoint(point.x, point.y, targetPoint);
    }

    @Override
    public double getOffsetOfPoint(double lat, double lon) {
        // The straight distance from the start in meters, divided by lengthRatio to give an offset
        // in segment-length units.
        return Utilities.getDistanceGIS(startX, startY, lat, lon) / lengthRatio;
    }

    @Override
    public Point getStart(Point target) {
        if(target == null) target = new Point();
        target.setLocation(startX, startY);
        return target;
    }

    @Override
    public Point getEnd(Point target) {
        if(target == null) target = new Point();
        target.setLocation(endX, endY);
        return target;
    }

    @Override
    public double getNearestPointOnRay2D(double originX, double originY, double directedPointX, double directedPointY, Point target) {
        if(target == null) target = new Point();
        // An origin practically on the segment (squared distance at most 1e-30) is its own answer,
        // at distance 0.
        if(getDistanceSq(originX, originY) <= 1e-30) {
            target.setLocation(originX, originY);
            return 0.;
        }

        Geo geoPoint = com.bbn.openmap.geo.Intersection.getIntersectionGeo(originX, originY, directedPointX, directedPointY, startX, startY, endX, endY);
        final Geo start = startGeo;

        if(Double.isNaN(geoPoint.x()) || Double.isNaN(geoPoint.y()) || Double.isNaN(geoPoint.z())) {
            final Geo ray = new Geo(originX, originY);
            geoPoint = EngineUtilities.computeNormalVector(start, endGeo, ray);
            //can fail when ray passing through the start or end node of this segment/parallel to this line
            if(Geo.distance(ray, geoPoint) <= 1e-15
                || Geo.distance(ray, geoPoint.antipode()) <= 1e-15) {
                // A ray origin lying on this arc is the intersection itself.
                if(EngineUtilities.isOnArc(start, endGeo, ray)) {
                    target.setLocation(originX, originY);
                    return 0.;
                }
                else {
                    double startDist = EngineUtilities.sphericalDistance(originX, originY, startX, startY);
                    double endDist = EngineUtilities.sphericalDistance(originX, originY, endX, endY);
                    double sideAngle = Geo.angle(new Geo(directedPointX, directedPointY), ray, start);
                    // A nonzero side angle means the start lies behind the ray, so both distances
                    // are taken the long way around the circle.
                    if(sideAngle != 0) { // do correction for behind rays
                        startDist = 2 * Math.PI - startDist;
                        endDist = 2 * Math.PI - endDist;
                    }

                    // The nearer endpoint wins, and its distance is converted from radians to
                    // meters.
                    if(startDist < endDist) {
                        target.setLocation(startX, startY);
                        return EngineUtilities.fromRadiansMeters(startDist);
                    }
                    else {
                        target.setLocation(endX, endY);
                        return EngineUtilities.fromRadiansMeters(endDist);
                    }
                }
            }
        }

        // accept the intersection only if it lies on this segment's arc
        if(EngineUtilities.isOnArc(start, endGeo, geoPoint)) {
            target.setLocation(geoPoint.getLatitude(), geoPoint.getLongitude());
            return Utilities.getDistanceGIS(originX, originY, geoPoint.getLatitude(), geoPoint.getLongitude());
        }
        else {
            // -1 means the ray does not hit this segment.
            return -1;
        }
    }

    @Override
    public void addTo(Path2D path) {
        // Assumes the path's current point is already this segment's start; coordinates go in
        // latitude, longitude order.
        path.lineTo(endX, endY);
    }

    @Override
    public void setStart(Point p) {
        setStart(p.x, p.y);
    }

    public double getDistanceSq(double x, double y) {
        return getNearestPoint(x, y, null);
    }

    @Override
    public double getDistanceSq(Point point) {
        return getNearestPoint(point.x, point.y, null);
    }

    @Override
    void fillPositionAtOffset(double offset, Position target) {
        // Vertical rotation is never defined for GIS segments.
        target.verticalRotation = Double.NaN;

        // A zero-length segment places the position at its end with an undefined rotation. This
        // also keeps the ratio below from dividing by zero.
        if (cachedLength == 0) {
            target.setLocation(endX, endY);
            target.rotation = Double.NaN;
            return;
        }

        fillPointAtOffset(offset, target);
        double angle = rotationAngle;
        if (rotateAlongPath) {
            // handle end point rotation correction
            if (target.getLatitude() == endX && target.getLongitude() == endY) {
                angle = Math.PI + EngineUtilities.wrapAngleFromHalfPi(EngineUtilities.sphericalAzimuth(endX, endY, startX, startY));

            } else {
                angle = EngineUtilities.wrapAngleFromHalfPi(EngineUtilities.sphericalAzimuth(target.getLatitude(), target.getLongitude(), endX, endY));
            }
        }
        target.setRotation(angle);
    }

    /**
     * Fills the point located at the given offset from the start of this segment.
     * The offset is scaled by {@link #lengthRatio}. If {@link #rotateAlongPath} is <i>true</i>,
     * the point is taken on the great-circle arc, otherwise it is interpolated in the Mercator projection.
     * The point does not go beyond the end of the segment.
     * @param offset distance from the beginning of the line towards the end
     * @param target point to fill
     */
    @Override
    void fillPointAtOffset(double offset, Point target) {
        if(rotateAlongPath) {
            // The offset in meters is converted to radians and scaled. With a ratio of 2, an
            // offset of 100 m moves 200 m along the arc.
            double offsetRadians = EngineUtilities.toRadiansMeters(offset) * lengthRatio;

            scratchGeo = startGeo.offset(offsetRadians, initialBearing, scratchGeo);
            // Offsets past the end leave the arc, so the fallback below keeps the point on the
            // segment.
            if(EngineUtilities.isOnArc(startGeo, endGeo, scratchGeo)) {
                target.setLocation(scratchGeo.getLatitude(), scratchGeo.getLongitude());
            }
            else {
                // The offset point lies outside of the arc: project it onto the arc,
                // and use the end point if the projection is not on the arc either
                projectedGeo = EngineUtilities.computeNormalVector(startGeo, endGeo, scratchGeo);
                if(EngineUtilities.isOnArc(startGeo, endGeo, projectedGeo)) {
                    target.setLocation(projectedGeo.getLatitude(), projectedGeo.getLongitude());
                }
                else {
                    target.setLocation(endX, endY);
                }
            }
        } else {
            // For example, an offset of 250 on a segment of length 500 with ratio 1 gives 0.5,
            // halfway in Mercator Y and in longitude.
            double ratio = offset / cachedLength;
            if (ratio > 1) {
                ratio = 1; // don't go beyond the end point
            }
            double latitude = fromMercatorY(startMercatorY + (endMercatorY - startMercatorY) * ratio);
            // The interpolated longitude is wrapped back by 360.
            double longitude = EngineUtilities.remainderSigned(startY + lonDelta * ratio, 360);
            target.setLocation(latitude, longitude);
        }
    }

    @Override
    public Position getStart(Position target) {
        if(target == null) target = new Position();
        // Both getStart and getEnd report the rotation derived from the initial bearing.
        target.setPosition(startX, startY, 0.0, EngineUtilities.wrapAngleFromHalfPi(initialBearing), 0);
        return target;
    }

    @Override
    public Position getEnd(Position target) {
        if(target == null) target = new Position();
        target.setPosition(endX, endY, 0.0, EngineUtilities.wrapAngleFromHalfPi(initialBearing), 0);
        return target;
    }

    // Conversion functions to/from Mercator Y, needed for compatibility between rotationAngle and
    // fillPointAtOffset().

    private static double toMercatorY(double latitude) {
        // Mercator y = ln(tan(45 degrees + latitude / 2)); latitude 0 gives 0, and the poles go to
        // infinity. fromMercatorY is its inverse.
        return Math.log(Math.tan(Math.toRadians((latitude + 90.0) / 2.0)));
    }

    private static double fromMercatorY(double y) {
        return Math.toDegrees(2.0 * Math.atan(Math.exp(y))) - 90.0;
    }
}
