/*
 * Stores an editable list of 3D points for polyline-like shapes in three parallel coordinate
 * arrays that may be longer than the active count nPoints. The setters return early when the value
 * is unchanged; otherwise they bump changeCount and mark the geometry dirty so it is exported
 * again. Copies get their own arrays, so editing a copy never moves the points of the original.
 */
package com.miremex.engine.presentation;

import com.miremex.engine.Path3D;
import com.miremex.engine.internal.presentation.DefaultStyles;

public abstract class ShapeMultiplePoints extends ShapeLineFill implements Path3D {

    private static final long serialVersionUID = 1898241107462153550L;

    /**
     * By default three points, (0,0), (50,50) and (100,0), all at z=0.
     */
    protected int nPoints=3;
    protected double[] xs = {0, 50, 100};
    protected double[] ys = {0, 50, 0};
    protected double[] zs = {0, 0, 0};
    protected boolean closed = false;

    /**
     * Counter advanced by the setters before marking geometry dirty; being transient, it restarts
     * at zero after deserialization.
     */
    protected transient long changeCount = 0;

    public void setNPoints(int nPoints) {
        if (nPoints == this.nPoints)
            return;
        changeCount++;
        this.nPoints = nPoints;
        // Arrays only grow: going from 3 to 5 points copies the old three and leaves points 3 and
        // 4 at (0,0,0); going back to 2 keeps length 5 and changes only nPoints, so coordinates
        // past nPoints survive a later increase.
        if (this.nPoints > xs.length) {
            double[] newXs = new double[this.nPoints];
            System.arraycopy(xs, 0, newXs, 0, xs.length);
            xs = newXs;
            double[] newYs = new double[this.nPoints];
            System.arraycopy(ys, 0, newYs, 0, ys.length);
            ys = newYs;
            double[] newZs = new double[this.nPoints];
            System.arraycopy(zs, 0, newZs, 0, zs.length);
            zs = newZs;
        }
        markDirty(DefaultStyles.GEOMETRY_CHANGED);        
    }

    @Override
    public int getNPoints() {
        return nPoints;
    }

    public void setPoint(int idx, double dx, double dy) {
        // Indices are checked only against array length, not nPoints, so an index past nPoints but
        // inside the array is accepted; this two-argument form leaves z unchanged.
        if (xs[idx] == dx && ys[idx] == dy)
            return;
        changeCount++;
        xs[idx] = dx;
        ys[idx] = dy;
        markDirty(DefaultStyles.GEOMETRY_CHANGED);
    }

    public void setPoint(int idx, double dx, double dy, double dz) {
        if (xs[idx] == dx && ys[idx] == dy && zs[idx] == dz)
            return;
        changeCount++;        
        xs[idx] = dx;
        ys[idx] = dy;
        zs[idx] = dz;
        markDirty(DefaultStyles.GEOMETRY_CHANGED);
    }

    public void setPointDx(int idx, double dx) {
        if (xs[idx] == dx)
            return;
        changeCount++;
        xs[idx] = dx;
        markDirty(DefaultStyles.GEOMETRY_CHANGED);
    }

    @Override
    public double getPointDx(int idx) {
        return xs[idx];
    }

    public void setPointDy(int idx, double dy) {
        if (ys[idx] == dy)
            return;
        changeCount++;
        ys[idx] = dy;
        markDirty(DefaultStyles.GEOMETRY_CHANGED);
    }

    @Override
    public double getPointDy(int idx) {
        return ys[idx];
    }

    public void setPointDz(int idx, double dz) {
        if (zs[idx] == dz)
            return;
        changeCount++;
        zs[idx] = dz;
        markDirty(DefaultStyles.GEOMETRY_CHANGED);
    }

    @Override
    public double getPointDz(int idx) {
        return zs[idx];
    }

    public void setClosed(boolean closed) {
        changeCount++;
        if (this.closed == closed) return;
        this.closed = closed;
        markDirty(DefaultStyles.GEOMETRY_CHANGED);        
    }

    /**
     * Returns whether the polyline in shape is closed.
     * @return whether the polyline is closed
     */
    public boolean isClosed() {
        return closed;
    }

    @Override
    protected Shape copyWithGroup(ShapeGroup group) {
        ShapeMultiplePoints copy = (ShapeMultiplePoints) super.copyWithGroup(group);
        // Copies the coordinate arrays at full length, unused slots included, so the copy and the
        // original do not share point storage.
        copy.xs = new double[xs.length];
        System.arraycopy(xs, 0, copy.xs, 0, xs.length);
        copy.ys = new double[ys.length];
        System.arraycopy(ys, 0, copy.ys, 0, ys.length);
        copy.zs = new double[zs.length];
        System.arraycopy(zs, 0, copy.zs, 0, zs.length);
        return copy;
    }
}
