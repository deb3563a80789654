/*
 * Stand-in for GeoTools' org.geotools.referencing.CRS (GeoTools is not served by Maven Central).
 * Reads the WKT of .prj files and makes the transformations to geographic WGS84 coordinates for
 * the projections written here (Mercator variants and Transverse Mercator), from their published
 * formulas.
 */
package org.geotools.referencing;

import org.geotools.referencing.crs.DefaultGeographicCRS;
import org.geotools.referencing.crs.DefaultProjectedCRS;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reference systems and transformations between them.
 */
public final class CRS {

	private CRS() {
	}

	/** A node of a WKT text: KEYWORD[items], items being strings, numbers or nodes. */
	private static final class Node {
		final String keyword;
		final List<Object> items = new ArrayList<>();

		Node(String keyword) {
			this.keyword = keyword;
		}

		Node child(String kw) {
			for (Object o : items) {
				if (o instanceof Node && ((Node) o).keyword.equalsIgnoreCase(kw)) return (Node) o;
			}
			return null;
		}

		String text(int i) {
			return i < items.size() ? String.valueOf(items.get(i)) : null;
		}

		double number(int i) {
			Object o = i < items.size() ? items.get(i) : null;
			return o instanceof Double ? (Double) o : Double.NaN;
		}
	}

	private static int pos;

	private static synchronized Node parse(String wkt) throws FactoryException {
		pos = 0;
		Node n = parseNode(wkt);
		if (n == null) throw new FactoryException("Unparsable WKT: " + wkt);
		return n;
	}

	private static Node parseNode(String s) throws FactoryException {
		skip(s);
		int start = pos;
		while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_')) pos++;
		Node node = new Node(s.substring(start, pos));
		skip(s);
		if (pos >= s.length() || (s.charAt(pos) != '[' && s.charAt(pos) != '(')) throw new FactoryException("Unparsable WKT near " + pos);
		pos++;
		while (true) {
			skip(s);
			if (pos >= s.length()) throw new FactoryException("Unterminated WKT");
			char c = s.charAt(pos);
			if (c == ']' || c == ')') {
				pos++;
				return node;
			} else if (c == ',') {
				pos++;
			} else if (c == '"') {
				int end = s.indexOf('"', pos + 1);
				if (end < 0) throw new FactoryException("Unterminated WKT string");
				node.items.add(s.substring(pos + 1, end));
				pos = end + 1;
			} else if (c == '-' || c == '+' || c == '.' || Character.isDigit(c)) {
				int st = pos;
				while (pos < s.length() && "+-.eE0123456789".indexOf(s.charAt(pos)) >= 0) pos++;
				node.items.add(Double.valueOf(s.substring(st, pos)));
			} else {
				int save = pos;
				while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_')) pos++;
				skip(s);
				if (pos < s.length() && (s.charAt(pos) == '[' || s.charAt(pos) == '(')) {
					pos = save;
					node.items.add(parseNode(s));
				} else {
					node.items.add(s.substring(save, pos).trim());
				}
			}
		}
	}

	private static void skip(String s) {
		while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
	}

	/** The reference system described by a WKT text (GEOGCS or PROJCS). */
	public static CoordinateReferenceSystem parseWKT(String wkt) throws FactoryException {
		Node root = parse(wkt.trim());
		// Only GEOGCS and PROJCS roots are read, and a geographic system keeps just its name and
		// datum, so PRIMEM and the angular UNIT are dropped; GeoTools also parses other kinds of
		// WKT system and applies the prime meridian.
		if (root.keyword.equalsIgnoreCase("GEOGCS")) {
			return geographic(root);
		}
		if (root.keyword.equalsIgnoreCase("PROJCS")) {
			Node geog = root.child("GEOGCS");
			Node datum = geog == null ? null : geog.child("DATUM");
			Node spheroid = datum == null ? null : datum.child("SPHEROID");
			double a = spheroid == null ? 6378137.0 : spheroid.number(1);
			double invf = spheroid == null ? 298.257223563 : spheroid.number(2);
			Node proj = root.child("PROJECTION");
			Map<String, Double> params = new LinkedHashMap<>();
			for (Object o : root.items) {
				if (o instanceof Node && ((Node) o).keyword.equalsIgnoreCase("PARAMETER")) {
					params.put(((Node) o).text(0), ((Node) o).number(1));
				}
			}
			Node unit = root.child("UNIT");
			double unitMeters = unit == null || Double.isNaN(unit.number(1)) ? 1.0 : unit.number(1);
			return new DefaultProjectedCRS(root.text(0), proj == null ? "" : proj.text(0), params, a, invf, unitMeters);
		}
		throw new FactoryException("Unsupported reference system: " + root.keyword);
	}

	private static DefaultGeographicCRS geographic(Node geog) {
		Node datum = geog.child("DATUM");
		return new DefaultGeographicCRS(geog.text(0), datum == null ? geog.text(0) : datum.text(0));
	}

	/**
	 * The transformation from source to target coordinates. The target must be geographic;
	 * geographic sources on another datum transform unchanged only when lenient.
	 */
	public static MathTransform findMathTransform(CoordinateReferenceSystem source, CoordinateReferenceSystem target, boolean lenient) throws FactoryException {
		// Any target that is not geographic throws here, whereas GeoTools also builds transforms
		// into projected systems.
		if (!(target instanceof DefaultGeographicCRS)) {
			throw new FactoryException("Only geographic target systems are supported: " + target);
		}
		if (source instanceof DefaultGeographicCRS) {
			if (source.equals(target) || lenient) {
				return (src, srcOff, dst, dstOff, n) -> System.arraycopy(src, srcOff, dst, dstOff, 2 * n);
			}
			throw new FactoryException("Datum shift from " + source + " to " + target + " is not supported");
		}
		// A projected source is inverted straight to degrees on its own ellipsoid: its datum is
		// never compared with the target's and lenient is not consulted, whereas GeoTools would
		// shift between datums or refuse.
		if (source instanceof DefaultProjectedCRS) {
			return projectionInverse((DefaultProjectedCRS) source);
		}
		throw new FactoryException("Unsupported source system: " + source);
	}

	private static MathTransform projectionInverse(DefaultProjectedCRS crs) throws FactoryException {
		final String name = crs.getProjection().toLowerCase().replace(' ', '_');
		final double a = crs.getSemiMajorAxis();
		final double f = crs.getInverseFlattening() == 0 ? 0 : 1 / crs.getInverseFlattening();
		final double unit = crs.getUnitMeters();
		final double fe = crs.getParameter("false_easting", 0);
		final double fn = crs.getParameter("false_northing", 0);
		final double lon0 = Math.toRadians(crs.getParameter("central_meridian", crs.getParameter("longitude_of_origin", 0)));
		// Only projection names containing transverse_mercator, or else mercator, are inverted
		// here and all others throw, while GeoTools supports many more projections.
		if (name.contains("transverse_mercator")) {
			final double k0 = crs.getParameter("scale_factor", 1);
			final double lat0 = Math.toRadians(crs.getParameter("latitude_of_origin", 0));
			final double e2 = 2 * f - f * f;
			return (src, srcOff, dst, dstOff, n) -> {
				for (int i = 0; i < n; i++) {
					double x = src[srcOff + 2 * i] * unit - fe * unit;
					double y = src[srcOff + 2 * i + 1] * unit - fn * unit;
					double[] ll = inverseTransverseMercator(x, y, a, e2, k0, lat0, lon0);
					dst[dstOff + 2 * i] = ll[0];
					dst[dstOff + 2 * i + 1] = ll[1];
				}
			};
		}
		if (name.contains("mercator")) {
			// the pseudo (web) Mercator and the auxiliary sphere variants are spherical
			final boolean spherical = name.contains("pseudo") || name.contains("auxiliary") || name.contains("popular") || f == 0;
			final double e = spherical ? 0 : Math.sqrt(2 * f - f * f);
			final double lat1 = Math.toRadians(crs.getParameter("standard_parallel_1", 0));
			final double k0 = crs.getParameter("scale_factor", Math.cos(lat1) / Math.sqrt(1 - e * e * Math.sin(lat1) * Math.sin(lat1)));
			return (src, srcOff, dst, dstOff, n) -> {
				for (int i = 0; i < n; i++) {
					double x = (src[srcOff + 2 * i] - fe) * unit;
					double y = (src[srcOff + 2 * i + 1] - fn) * unit;
					double lon = lon0 + x / (a * k0);
					double t = Math.exp(-y / (a * k0));
					double lat = Math.PI / 2 - 2 * Math.atan(t);
					for (int k = 0; k < 15 && e > 0; k++) {
						double es = e * Math.sin(lat);
						lat = Math.PI / 2 - 2 * Math.atan(t * Math.pow((1 - es) / (1 + es), e / 2));
					}
					dst[dstOff + 2 * i] = Math.toDegrees(lon);
					dst[dstOff + 2 * i + 1] = Math.toDegrees(lat);
				}
			};
		}
		throw new FactoryException("Unsupported projection: " + crs.getProjection());
	}

	private static double meridianArc(double phi, double a, double e2) {
		double e4 = e2 * e2, e6 = e4 * e2;
		return a * ((1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi
				- (3 * e2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * phi)
				+ (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * phi)
				- (35 * e6 / 3072) * Math.sin(6 * phi));
	}

	/** {longitude, latitude} in degrees of Transverse Mercator meters (false origin removed). */
	private static double[] inverseTransverseMercator(double x, double y, double a, double e2, double k0, double lat0, double lon0) {
		double e4 = e2 * e2, e6 = e4 * e2;
		double m = meridianArc(lat0, a, e2) + y / k0;
		double mu = m / (a * (1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256));
		double s = Math.sqrt(1 - e2);
		double e1 = (1 - s) / (1 + s);
		double phi1 = mu + (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu)
				+ (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu)
				+ (151 * Math.pow(e1, 3) / 96) * Math.sin(6 * mu)
				+ (1097 * Math.pow(e1, 4) / 512) * Math.sin(8 * mu);
		double ep2 = e2 / (1 - e2);
		double sin1 = Math.sin(phi1), cos1 = Math.cos(phi1), tan1 = Math.tan(phi1);
		double c1 = ep2 * cos1 * cos1;
		double t1 = tan1 * tan1;
		double w = 1 - e2 * sin1 * sin1;
		double n1 = a / Math.sqrt(w);
		double r1 = a * (1 - e2) / Math.pow(w, 1.5);
		double d = x / (n1 * k0);
		double phi = phi1 - (n1 * tan1 / r1) * (d * d / 2
				- (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * ep2) * Math.pow(d, 4) / 24
				+ (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * ep2 - 3 * c1 * c1) * Math.pow(d, 6) / 720);
		double lambda = lon0 + (d - (1 + 2 * t1 + c1) * Math.pow(d, 3) / 6
				+ (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * ep2 + 24 * t1 * t1) * Math.pow(d, 5) / 120) / cos1;
		return new double[] { Math.toDegrees(lambda), Math.toDegrees(phi) };
	}
}
