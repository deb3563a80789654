/*
 * Stand-in for OpenMap's com.bbn.openmap.geo.Geo (OpenMap is not served by Maven Central).
 * Written from the engine's calls and the spherical geometry they need, with only the members the
 * engine uses.
 */
package com.bbn.openmap.geo;

/**
 * A point on the earth held as a unit vector (x, y, z) of the sphere. Latitudes are converted
 * between geographic (as given and returned, in degrees) and geocentric (as stored) with the WGS84
 * flattening; longitudes are the same in both.
 */
public class Geo {

	/** WGS84 flattening */
	public static final double flattening = 1.0 / 298.257223563;
	/** (1 - f)^2, the ratio between the tangents of geocentric and geographic latitude */
	public static final double FLATTENING_C = (1.0 - flattening) * (1.0 - flattening);

	protected double x;
	protected double y;
	protected double z;

	/** A point at latitude 0, longitude 0. */
	public Geo() {
		this.x = 1.0;
	}

	/** A point from geographic latitude and longitude in degrees. */
	public Geo(double lat, double lon) {
		initialize(lat, lon);
	}

	/** A copy of another point. */
	public Geo(Geo geo) {
		initialize(geo);
	}

	/** A point from the components of a vector, which is kept as given. */
	public Geo(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/** Geocentric latitude (radians) of a geographic latitude (radians). */
	public static double geocentricLatitude(double geographicLatitude) {
		return Math.atan(FLATTENING_C * Math.tan(geographicLatitude));
	}

	/** Geographic latitude (radians) of a geocentric latitude (radians). */
	public static double geographicLatitude(double geocentricLatitude) {
		return Math.atan(Math.tan(geocentricLatitude) / FLATTENING_C);
	}

	/** Sets this point from geographic latitude and longitude in degrees. */
	public void initialize(double lat, double lon) {
		double phi = geocentricLatitude(Math.toRadians(lat));
		double lambda = Math.toRadians(lon);
		double c = Math.cos(phi);
		x = c * Math.cos(lambda);
		y = c * Math.sin(lambda);
		z = Math.sin(phi);
	}

	/** Sets this point to the vector of another. */
	public void initialize(Geo g) {
		x = g.x;
		y = g.y;
		z = g.z;
	}

	public double x() {
		return x;
	}

	public double y() {
		return y;
	}

	public double z() {
		return z;
	}

	/** Geographic latitude in degrees. */
	public double getLatitude() {
		return Math.toDegrees(geographicLatitude(Math.atan2(z, Math.sqrt(x * x + y * y))));
	}

	/** Longitude in degrees, in [-180, 180]. */
	public double getLongitude() {
		return Math.toDegrees(Math.atan2(y, x));
	}

	/** Length of this vector. */
	public double length() {
		return Math.sqrt(x * x + y * y + z * z);
	}

	public double dot(Geo b) {
		return x * b.x + y * b.y + z * b.z;
	}

	/** The cross product this x b. */
	public Geo cross(Geo b) {
		return cross(b, new Geo(0, 0, 0));
	}

	/** The cross product this x b, written into ret. */
	public Geo cross(Geo b, Geo ret) {
		double cx = y * b.z - z * b.y;
		double cy = z * b.x - x * b.z;
		double cz = x * b.y - y * b.x;
		ret.x = cx;
		ret.y = cy;
		ret.z = cz;
		return ret;
	}

	/** The normalized cross product this x b: the pole of the great circle through both points. */
	public Geo crossNormalize(Geo b) {
		return crossNormalize(b, new Geo(0, 0, 0));
	}

	/** The normalized cross product this x b, written into ret (ret may be this or b). */
	public Geo crossNormalize(Geo b, Geo ret) {
		cross(b, ret);
		return ret.normalize(ret);
	}

	/** This vector scaled to unit length, written into ret. */
	public Geo normalize(Geo ret) {
		double l = length();
		ret.x = x / l;
		ret.y = y / l;
		ret.z = z / l;
		return ret;
	}

	/** The point on the opposite side of the earth. */
	public Geo antipode() {
		return new Geo(-x, -y, -z);
	}

	/** Central angle in radians between this point and b. */
	public double distance(Geo b) {
		Geo c = cross(b);
		return Math.atan2(c.length(), dot(b));
	}

	/** Central angle in radians between two points. */
	public static double distance(Geo a, Geo b) {
		return a.distance(b);
	}

	/**
	 * The angle in radians, in [0, pi], at p1 between the great-circle arcs p1-p0 and p1-p2.
	 */
	public static double angle(Geo p0, Geo p1, Geo p2) {
		Geo n0 = p1.cross(p0);
		Geo n2 = p1.cross(p2);
		return Math.atan2(n0.cross(n2).length(), n0.dot(n2));
	}

	/**
	 * Azimuth in radians, clockwise from north, of the great circle from this point towards b.
	 */
	public double azimuth(Geo b) {
		// the north direction and the direction towards b in the tangent plane at this point
		Geo north = new Geo(-z * x, -z * y, x * x + y * y);
		Geo east = new Geo(-y, x, 0);
		double d = dot(b);
		Geo t = new Geo(b.x - d * x, b.y - d * y, b.z - d * z);
		return Math.atan2(t.dot(east) / Math.max(east.length(), 1e-300), t.dot(north) / Math.max(north.length(), 1e-300));
	}

	/**
	 * The point at the given central angle (radians) from this point, travelling along the great
	 * circle that leaves this point at the given azimuth (radians, clockwise from north).
	 */
	public Geo offset(double distance, double azimuth, Geo ret) {
		if (ret == null) ret = new Geo();
		double rxy = Math.sqrt(x * x + y * y);
		double nx, ny, nz, ex, ey, ez;
		if (rxy < 1e-15) {
			// at a pole every direction is south; azimuth counts from the meridian of longitude 0
			nx = z > 0 ? -1 : 1; ny = 0; nz = 0;
			ex = 0; ey = 1; ez = 0;
		} else {
			nx = -z * x / rxy; ny = -z * y / rxy; nz = rxy;
			ex = -y / rxy; ey = x / rxy; ez = 0;
		}
		double ca = Math.cos(azimuth), sa = Math.sin(azimuth);
		double tx = ca * nx + sa * ex, ty = ca * ny + sa * ey, tz = ca * nz + sa * ez;
		double cd = Math.cos(distance), sd = Math.sin(distance);
		ret.x = cd * x + sd * tx;
		ret.y = cd * y + sd * ty;
		ret.z = cd * z + sd * tz;
		return ret;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof Geo)) return false;
		Geo g = (Geo) obj;
		return x == g.x && y == g.y && z == g.z;
	}

	@Override
	public int hashCode() {
		long h = Double.doubleToLongBits(x) * 31 + Double.doubleToLongBits(y) * 17 + Double.doubleToLongBits(z);
		return (int) (h ^ (h >>> 32));
	}

	@Override
	public String toString() {
		return "Geo[" + getLatitude() + "," + getLongitude() + "]";
	}
}
