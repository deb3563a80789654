/*
 * Stand-in for OpenMap's com.bbn.openmap.omGraphics.geom.NonRegional (OpenMap is not served by
 * Maven Central).
 */
package com.bbn.openmap.omGraphics.geom;

/**
 * Marks graphics that enclose no area (lines), so no fill applies to them.
 */
public interface NonRegional {
}
