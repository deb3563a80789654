/*
 * Stand-in for GeoTools' org.geotools.data.FeatureSource (GeoTools is not served by Maven
 * Central): the features of a shapefile as JTS geometries.
 */
package org.geotools.data;

import com.bbn.openmap.layer.shape.ShapeFileData;
import com.vividsolutions.jts.algorithm.CGAlgorithms;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Polygon;
import org.geotools.feature.FeatureCollection;
import org.opengis.feature.Feature;
import org.opengis.feature.type.FeatureType;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

import java.util.ArrayList;
import java.util.List;

/**
 * The features of a shapefile. Each feature's geometry is a JTS collection: MultiPoint for point
 * and multipoint records, MultiLineString for polylines and MultiPolygon for polygons (holes, the
 * counter-clockwise rings, go into the clockwise shell that contains them).
 */
public class FeatureSource {

	private final ShapeFileData data;
	private final CoordinateReferenceSystem crs;
	private final GeometryFactory factory = new GeometryFactory();

	FeatureSource(ShapeFileData data, CoordinateReferenceSystem crs) {
		this.data = data;
		this.crs = crs;
	}

	/** The schema, whose geometry descriptor gives the reference system (null when unknown). */
	public FeatureType getSchema() {
		return () -> () -> crs;
	}

	/** All features (records that are not null shapes). */
	public FeatureCollection getFeatures() {
		List<Feature> features = new ArrayList<>();
		for (ShapeFileData.Record r : data.getRecords()) {
			final Geometry g = toGeometry(r);
			if (g != null) features.add(() -> () -> g);
		}
		return new FeatureCollection(features);
	}

	private Geometry toGeometry(ShapeFileData.Record r) {
		switch (r.shapeType) {
		case ShapeFileData.POINT:
		case ShapeFileData.MULTIPOINT:
			return factory.createMultiPoint(coordinates(r.parts[0], false));
		case ShapeFileData.POLYLINE: {
			LineString[] lines = new LineString[r.parts.length];
			for (int i = 0; i < lines.length; i++) lines[i] = factory.createLineString(coordinates(r.parts[i], false));
			return factory.createMultiLineString(lines);
		}
		case ShapeFileData.POLYGON: {
			List<Coordinate[]> shells = new ArrayList<>();
			List<Coordinate[]> holes = new ArrayList<>();
			for (double[] part : r.parts) {
				Coordinate[] ring = coordinates(part, true);
				if (ring.length < 4) continue;
				if (CGAlgorithms.isCCW(ring)) holes.add(ring);
				else shells.add(ring);
			}
			if (shells.isEmpty()) {
				// rings all counter-clockwise: each is taken as a shell
				shells.addAll(holes);
				holes.clear();
			}
			List<List<LinearRing>> holesOf = new ArrayList<>();
			for (int i = 0; i < shells.size(); i++) holesOf.add(new ArrayList<>());
			for (Coordinate[] hole : holes) {
				int owner = 0;
				for (int i = 0; i < shells.size(); i++) {
					if (CGAlgorithms.isPointInRing(hole[0], shells.get(i))) {
						owner = i;
						break;
					}
				}
				holesOf.get(owner).add(factory.createLinearRing(hole));
			}
			Polygon[] polygons = new Polygon[shells.size()];
			for (int i = 0; i < polygons.length; i++) {
				polygons[i] = factory.createPolygon(factory.createLinearRing(shells.get(i)), holesOf.get(i).toArray(new LinearRing[0]));
			}
			return factory.createMultiPolygon(polygons);
		}
		default:
			return null;
		}
	}

	/** Coordinates from interleaved x, y; a ring is closed when its ends differ. */
	private static Coordinate[] coordinates(double[] xy, boolean ring) {
		int n = xy.length / 2;
		boolean close = ring && n > 0 && (xy[0] != xy[2 * n - 2] || xy[1] != xy[2 * n - 1]);
		Coordinate[] c = new Coordinate[n + (close ? 1 : 0)];
		for (int i = 0; i < n; i++) c[i] = new Coordinate(xy[2 * i], xy[2 * i + 1]);
		if (close) c[n] = new Coordinate(c[0]);
		return c;
	}
}
