/*
 * Represents a version as an immutable major.minor pair of ints, with predefined constants and
 * LATEST set to 8.3. Every ordering method (compareTo, isBefore, isAfter, isAtLeast) goes through
 * compareVersions, which compares major first and then minor, while the compatibility checks
 * require equal majors instead.
 */
package com.miremex.engine.internal;

public final class Version implements Comparable {

    public static final Version V1_0 = new Version(1, 0);
    public static final Version V1_1 = new Version(1, 1);
    public static final Version V1_2 = new Version(1, 2);
    public static final Version V8_3 = new Version(8, 3);

    public static final Version LATEST = V8_3;

    private final int major;
    private final int minor;

    public Version(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    @Override
    public int hashCode() {
        int result = 1;
        result = 31 * result + major;
        result = 31 * result + minor;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Version other = (Version) obj;
        if (major != other.major) {
            return false;
        }
        if (minor != other.minor) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return major + "." + minor;
    }

    public int compareVersions(Version version) {
        // Ints widen exactly to double, so ordering is numeric, not textual: 1.2 is before 1.10
        // because minor 2 is less than 10.
        int cmp = Double.compare(major, version.major);
        if (cmp != 0) {
            return cmp;
        }
        return Double.compare(minor, version.minor);
    }

    public boolean isBefore(Version other) {
        return compareVersions(other) < 0;
    }

    public boolean isAfter(Version other) {
        return compareVersions(other) > 0;
    }

    /**
     * Equal versions count as at least each other.
     */
    public boolean isAtLeast(Version other) {
        return !isBefore(other);
    }

    public boolean isSameMajorAndNotOlder(Version other) {
        // Unlike isAtLeast, a higher major fails here: 8.3 is at least 1.0, but this returns false
        // because the majors differ.
        return major == other.major && minor >= other.minor;
    }

    /**
     * Whether a snapshot written with the given version can be read by this version: the same
     * major number and a minor number no higher than this one's.
     */
    public boolean isCompatible(Version other) {
        return isSameMajorAndNotOlder(other);
    }

    @Override
    public int compareTo(Object o) {
        // With raw Comparable, a non-Version argument throws ClassCastException and a null one
        // throws NullPointerException.
        return compareVersions((Version) o);
    }
}
