package com.miremex.engine.internal;

import com.miremex.engine.presentation.SVGUtils;
import com.miremex.engine.presentation.ShapeGISMap;
import com.bbn.openmap.geo.Geo;
import com.bbn.openmap.geo.GeoArray;
import com.bbn.openmap.proj.Projection;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.awt.geom.Point2D;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

import org.geotools.data.FeatureSource;
import org.geotools.data.FileDataStore;
import org.geotools.data.FileDataStoreFinder;
import org.geotools.feature.FeatureIterator;
import org.geotools.geometry.jts.JTS;
import org.geotools.referencing.CRS;
import org.geotools.referencing.crs.DefaultGeographicCRS;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;

/**
 * Some geographic coordinates math functions,
 * map projection bounds,
 * functions to convert ESRI shapefiles into SVG xml format.
 */
public class GeoUtils {

	/**
	 * Area in square metres of a spherical polygon given as interleaved lat, lon degrees, as
	 * produced by toLatLonArray. Needs at least two points; a closing point equal to the first is
	 * not counted twice.
	 */
	public static double polygonArea(double[] coordinates) {
		GeoArray array = GeoArray.Double.createFromLatLonDegrees(coordinates);

		int len = 0;
		double phi = 0;

		Geo first = array.get(0, new Geo());
		Geo second = array.get(1, new Geo());
		Geo g0 = new Geo(first);
		Geo g1 = new Geo(second);
		Geo g2 = array.get(array.getSize() - 1, new Geo());
		int end = array.getSize() - (g0.equals(g2) ? 1 : 0); // cut last element if it's equal to the first

		for (int i = 2; i < end; i++) {
			len++;
			array.get(i, g2);
			phi += interiorAngle(g0, g1, g2);
			g0.initialize(g1);
			g1.initialize(g2);
		}

		// close the contour: angles at the last point and at the first point
		len++;
		g2.initialize(first);
		phi += interiorAngle(g0, g1, g2);
		g0.initialize(g1);
		g1.initialize(g2);
		len++;
		g2.initialize(second);
		phi += interiorAngle(g0, g1, g2);

		double rad = 6.378137e6; // WGS84 equatorial radius
		// Spherical excess, the angle sum minus (n-2)π, times R². Example: a triangle with three
		// right angles gives phi = 3π/2, n = 3, excess π/2 and area πR²/2, one eighth of the
		// sphere.
		final double area = (phi - (len - 2) * Math.PI) * rad * rad;
		final double sphereArea = 4 * Math.PI * rad * rad;
		// Reversing the winding turns each angle into 2π minus itself, which yields the
		// complementary area; taking the smaller value makes the result independent of
		// orientation.
		return Math.min(area, sphereArea - area);
	}

	/**
	 * Computes the interior angle at g1 between the great-circle arcs g0-g1 and g1-g2.
	 */
	private static double interiorAngle(Geo g0, Geo g1, Geo g2) {
		// The cross products are normals of the two arc planes; their signed angle is the turn at
		// g1, and π minus the turn is the interior angle.
		return Math.PI - signedAngle(g0.cross(g1), g1.cross(g2), g1);
	}

	/**
	 * Computes the angle between vectors v0 and v1. The result is positive
	 * if v1 x v0 points in the same direction as v2, negative otherwise.
	 *
	 * @param v0 first vector
	 * @param v1 second vector
	 * @param v2 reference vector defining the sign
	 * @return radian angle between -Pi and Pi.
	 */
	private static double signedAngle(final Geo v0, final Geo v1, final Geo v2) {
		final double b = v1.cross(v0).dot(v2);
		final double a = v1.dot(v0);
		// atan2 keeps precision near 0 and π, where acos of the dot product would lose it.
		return Math.atan2(b, a);
	}

	/**
	 * Returns bounding box for map with given center lat/lon and size of map.
	 *
	 * @param centerLat latitude of center of the map
	 * @param centerLon longitude of center of the map
	 * @param width     width of the map in pixels at given scale
	 * @param height    height of map in pixels at given scale
	 * @param scale     scale of the map
	 * @return array of bounds, lat and lon for bottom-left and top-right points
	 */
	public static double[] projectedBounds(double centerLat, double centerLon, double width, double height, double scale) {
		Projection proj = ShapeGISMap.makeProjection(centerLat, centerLon, scale, (int) width, (int) height);
		// Screen y grows downward, so (0, height) is the bottom-left corner and (width, 0) the
		// top-right.
		Point2D bl = proj.inverse(0, height);
		Point2D tr = proj.inverse(width, 0);
		return new double[]{bl.getY(), bl.getX(), tr.getY(), tr.getX()};
	}

	public static void convertShapefileToSvg(File inputFile, File outputFile) {
		BufferedWriter out = null;
		FileDataStore store = null;
		FeatureIterator iterator = null;
		try {
			outputFile.getAbsoluteFile().getParentFile().mkdirs();
			FileWriter outFile = new FileWriter(outputFile);
			out = new BufferedWriter(outFile);

			store = FileDataStoreFinder.getDataStore(inputFile);
			FeatureSource featureSource = store.getFeatureSource();

			CoordinateReferenceSystem sourceCRS = featureSource.getSchema().getGeometryDescriptor().getCoordinateReferenceSystem();

			DefaultGeographicCRS targetCRS = DefaultGeographicCRS.WGS84;
			boolean lenient = true; // allow for some error due to different datums
			MathTransform transform = null;
			// Files without a declared CRS are written unchanged; only a CRS other than WGS84 is
			// transformed.
			boolean reproject = sourceCRS != null && !sourceCRS.equals(targetCRS);
			if (reproject) {
				transform = CRS.findMathTransform(sourceCRS, targetCRS, lenient);
			}

			iterator = featureSource.getFeatures().features(); // get the list of features in the shapefile

			while (iterator.hasNext()) {
				// Each feature geometry must be a collection type; JTS multi-geometries such as
				// MultiPolygon qualify.
				GeometryCollection geometry = (GeometryCollection) iterator.next().getDefaultGeometryProperty().getValue();
				if (reproject) {
					geometry = (GeometryCollection) JTS.transform(geometry, transform);
				}
				writeGeometry(0, geometry, out);
			}
			// Flushed here, so a failed write is thrown to the caller, not only printed by the close below.
			out.flush();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			if (iterator != null) {
				iterator.close();
			}
			if (store != null) {
				store.dispose();
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Writes one element per line, indented by level+1 tabs; collections become nested <g> groups.
	 */
	private static void writeGeometry(int level, Geometry g, BufferedWriter out) throws IOException {

		for (int i = 0; i < level + 1; i++) {
			out.write("\t");
		}

		if (g instanceof MultiPoint || g instanceof MultiLineString || g instanceof MultiPolygon || g instanceof GeometryCollection) {
			out.write("<g>");
			out.newLine();
			for (int i = 0; i < g.getNumGeometries(); i++) {
				writeGeometry(level + 1, g.getGeometryN(i), out);
			}
			out.write("</g>");
			out.newLine();
		} else {

			String tag = null;
			if (g instanceof Point) {
				tag = "circle";
			} else if (g instanceof LineString) {
				tag = "polyline";
			} else if (g instanceof Polygon) {
				tag = "polygon";
			}

			double minlon = Double.POSITIVE_INFINITY;
			double maxlon = Double.NEGATIVE_INFINITY;
			if (tag != null) {
				Coordinate[] coordinates;
				int numPoints;
				coordinates = g.getCoordinates();
				numPoints = g.getNumPoints();
				// pairs of indices of coinciding points of a polygon (contour closing points)
				final LinkedList<int[]> dupes = new LinkedList<int[]>();
				if (tag.equals("polygon")) {
					// Collects every pair of coinciding coordinates. Each polygon ring ends with
					// its own start point, so each ring contributes a pair (start, end). The cost
					// is quadratic in the point count.
					for (int i = 0; i < numPoints - 1; i++) {
						final double x = coordinates[i].x;
						final double y = coordinates[i].y;
						for (int j = i + 1; j < numPoints; j++) {
							if (x == coordinates[j].x && y == coordinates[j].y) {
								dupes.add(new int[]{i, j});
							}
						}
					}
				}
				// keep only the chain of contours following each other, scanning from the last one
				if (dupes.size() > 1) {
					// Keeps pairs whose end index directly precedes the start of the next kept
					// pair, that is, consecutive rings. Example: shell 0..4 and hole 5..9 give
					// [0,4] and [5,9]; 4+1 = 5, so both stay.
					final Iterator<int[]> iterator = dupes.descendingIterator(); // backwards
					int[] hole = iterator.next();
					while (iterator.hasNext()) {
						final int[] glue = iterator.next();
						if (glue[1] + 1 != hole[0]) {
							iterator.remove();
						} else {
							hole = glue;
						}
					}
				}
				// several contours are written as a path
				if (dupes.size() > 1) {
					tag = "path";
				}
				out.write("<" + tag + " ");
				out.write("lonlatpoints=\"");
				for (int i = 0; i < numPoints; i++) {
					out.write(SVGUtils.svgNumberFormatPrecise(coordinates[i].x) + "," + SVGUtils.svgNumberFormatPrecise(coordinates[i].y) + " ");
					if (coordinates[i].x < minlon) {
						minlon = coordinates[i].x;
					}

					if (maxlon < coordinates[i].x) {
						maxlon = coordinates[i].x;
					}
				}

				// go back through the start points of the contours
				if (tag.equals("path")) {
					// Appends the start points of all rings but the last, in reverse order, so the
					// path returns to the first point. Example: rings [0,4],[5,9],[10,14] add
					// points 5 and 0 as indices 15 and 16.
					final Iterator<int[]> iterator = dupes.descendingIterator(); // backwards
					iterator.next(); // first item
					while (iterator.hasNext()) {
						final int[] dupe = iterator.next();
						final int i = dupe[0];
						out.write(SVGUtils.svgNumberFormatPrecise(coordinates[i].x) + "," + SVGUtils.svgNumberFormatPrecise(coordinates[i].y) + " ");
					}
				}

				out.write("\" ");
				if (tag.equals("path")) {
					final StringBuilder idxs = new StringBuilder();
					for (int[] i: dupes) {
						if(i != dupes.getLast()) {
							idxs.append(i[1] + " ");
						}
					}
					// dontdraw lists each index i whose segment to point i+1 joins two rings. For
					// the example above it is "4 9 14 15".
					for (int i = numPoints; i < numPoints + (dupes.size() - 1); ++i) {
						idxs.append((i - 1) + " ");

					}
					out.write("dontdraw=\"" + idxs.toString() + "\" ");
				}

				if (!tag.equals("circle")) {
					out.write("minlon=\"" + SVGUtils.svgNumberFormatPrecise(minlon) + "\" ");
					out.write("maxlon=\"" + SVGUtils.svgNumberFormatPrecise(maxlon) + "\" ");
				}
				out.write(">");
				out.write("</" + tag + ">");

				out.newLine();
			}
		}

	}

	/**
	 * Returns concatenated array of points latitude and longitude in dual array [ ... i => [lat,lng] ...]
	 *
	 * @param latlngArray input points
	 * @return concatenated array of lats and lngs
	 */
	public static double[] toLatLonArray(com.miremex.engine.Point... latlngArray) {
		// Interleaved pairs: [lat0, lon0, lat1, lon1, ...]. Empty input gives an empty array.
		final double[] result = new double[2 * latlngArray.length];
		for (int i = 0; i < latlngArray.length; ++i) {
			result[2 * i] = latlngArray[i].getLatitude();
			result[2 * i + 1] = latlngArray[i].getLongitude();
		}
		return result;
	}

}
