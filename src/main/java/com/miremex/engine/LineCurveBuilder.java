/*
 * Builds curves made of straight line segments. A line curve is a single segment between two
 * points. A path curve runs from a start point to the nearest point on a path, follows the path's
 * segments forward or backward, and leaves from the point nearest the destination. The class has
 * one shared instance. createCurve delegates to the line curve, and the length is the
 * straight-line distance.
 */
package com.miremex.engine;

import com.miremex.engine.markup.AbstractCurve;
import com.miremex.engine.markup.Curve;
import com.miremex.engine.markup.MarkupSegment;
import com.miremex.engine.markup.MarkupSegmentLine;

/**
 * Class for construction of path curve
 */
class LineCurveBuilder extends CurvePathSupport {
 private static final long serialVersionUID = -4433603594625621373L;

/**
 * Single shared instance; the constructor is private, so no other instances exist.
 */
public static LineCurveBuilder instance = new LineCurveBuilder();
	
	private LineCurveBuilder() { 
		/* nothing */ 
	}

	public Curve<MarkupSegment> makeLineCurve(double fromX, double fromY, double fromZ, 
			                                  double toX, double toY, double toZ) {
		Curve<MarkupSegment> curve = new Curve<MarkupSegment>();
		curve.addSegment(new MarkupSegmentLine(fromX, fromY, fromZ, toX, toY, toZ));
		curve.initialize();
		return curve;		
	}

	@Override
	public double getLength2(double startX, double startY, double startZ, 
			                 double endX, double endY, double endZ) {
		return Utilities.getDistance(startX, startY, startZ, endX, endY, endZ);
	}

	public AbstractCurve<MarkupSegment> makePathCurve(double fromX, double fromY, double fromZ, double toX, double toY, double toZ, Path2D path) {
		// A planar path is placed at the mean z of the two endpoints; for fromZ 0 and toZ 10 it is
		// 5.
		double fromToZ = (fromZ + toZ)/2;
		Curve<MarkupSegment> markup = new Curve<MarkupSegment>();
		Path3D path3D = null;
		if (path instanceof Path3D)	path3D = (Path3D)path;
		// Path points are offsets from the path origin; n points give up to n − 1 segments,
		// because addLineSegment drops zero-length ones.
		for (int i=0; i<path.getNPoints()-1; i++) {
			if (path3D != null) {
				addLineSegment(markup, path3D.getX()+path3D.getPointDx(i), path3D.getY()+path3D.getPointDy(i), path3D.getZ()+path3D.getPointDz(i), path3D.getX()+path3D.getPointDx(i+1), path3D.getY()+path3D.getPointDy(i+1), path3D.getZ()+path3D.getPointDz(i+1));
			} else {
				addLineSegment(markup, path.getX()+path.getPointDx(i), path.getY()+path.getPointDy(i), fromToZ, path.getX()+path.getPointDx(i+1), path.getY()+path.getPointDy(i+1), fromToZ);
			}
		}
		markup.initialize();
	    double minStart = Double.POSITIVE_INFINITY;
	    double minEnd = Double.POSITIVE_INFINITY;
	    int startSeg = 0;
	    int endSeg = 0;
		Point ns = new Point();
		Point ne = new Point();	    
		Point start = new Point();
		Point end = new Point();	    
	    // Finds, over all segments, the points nearest the start and the destination, in 3D for a
	    // 3D path and in plan otherwise; the strict comparison keeps the earliest segment on ties.
	    for (int ii = 0; ii < markup.getSegmentCount(); ii++) {
	        double distStart = 0;
	        double distEnd = 0;
	        if (path3D!=null) {
	        	distStart = ((MarkupSegmentLine)markup.getSegment(ii)).getNearestPoint(fromX, fromY, fromZ, start);
	        	distEnd = ((MarkupSegmentLine)markup.getSegment(ii)).getNearestPoint(toX, toY, toZ, end);
	        } else {
	        	distStart = ((MarkupSegmentLine)markup.getSegment(ii)).getNearestPoint(fromX, fromY, start);
	        	distEnd = ((MarkupSegmentLine)markup.getSegment(ii)).getNearestPoint(toX, toY, end);	        	
	        }
	        if (distStart < minStart) {
	        	minStart = distStart;
	            ns.setLocation(start);
	            startSeg = ii;
	        }
	        if (distEnd < minEnd) {
	            minEnd = distEnd;
	            ne.setLocation(end);
	            endSeg = ii;
	        }	        
	    }
	    Curve<MarkupSegment> newMarkup = new Curve<MarkupSegment>();
	    addLineSegment(newMarkup, fromX, fromY, fromZ, ns.x, ns.y, ns.z);

	    // Start and exit fall on one segment: only the piece between them is added, and only if
	    // they differ.
	    if(startSeg == endSeg) {
	        if (Utilities.getLengthSq(ns.x - ne.x, ns.y - ne.y, ns.z - ne.z)!=0)
	        	addLineSegment(newMarkup, ns.x, ns.y, ns.z, ne.x, ne.y, ne.z);
	    }
	    else if(startSeg < endSeg) {
	        // Forward travel: the rest of the start segment, intermediate segments reused
	        // unchanged, then the end segment up to the exit point; for startSeg 1 and endSeg 3
	        // that is part of 1, all of 2 and part of 3.
	        MarkupSegmentLine seg = (MarkupSegmentLine)markup.getSegment(startSeg);
	        addLineSegment(newMarkup, ns.x, ns.y, ns.z, seg.getEndX(), seg.getEndY(), seg.getEndZ());

	        for(int ii = startSeg + 1; ii < endSeg ; ii++) {
	            newMarkup.addSegment((MarkupSegment)markup.getSegment(ii));
	        }
	        seg = (MarkupSegmentLine)markup.getSegment(endSeg);

        	addLineSegment(newMarkup, seg.getStartX(), seg.getStartY(), seg.getStartZ(), ne.x, ne.y, ne.z);	        	
	        
	    } else if(startSeg > endSeg) {      
	        // начальный сегмент
	        MarkupSegmentLine seg = (MarkupSegmentLine)markup.getSegment(startSeg);
	        // Backward travel: each segment is rebuilt with its end and start swapped, so the new
	        // curve runs from start toward the destination.
	        addLineSegment(newMarkup, ns.x, ns.y, ns.z, seg.getStartX(), seg.getStartY(), seg.getStartZ());
	        for(int ii = startSeg - 1; ii > endSeg ; ii--) {
		        seg = (MarkupSegmentLine)markup.getSegment(ii);
		        addLineSegment(newMarkup, seg.getEndX(), seg.getEndY(), seg.getEndZ(), seg.getStartX(), seg.getStartY(), seg.getStartZ());		        	
	        }
	        seg = (MarkupSegmentLine)markup.getSegment(endSeg);
	        addLineSegment(newMarkup, seg.getEndX(), seg.getEndY(), seg.getEndZ(), ne.x, ne.y, ne.z);	        	
	    }
        // Final leg from the exit point to the destination, dropped if they coincide.
        addLineSegment(newMarkup, ne.x, ne.y, ne.z, toX, toY, toZ);
        newMarkup.initialize();
	    return newMarkup;	    
	}

	private static void addLineSegment(AbstractCurve<MarkupSegment> markup, double x1, double y1, double z1, double x2, double y2, double z2) {
		// Uses exact coordinate equality, so only exactly identical endpoints are skipped.
		if (x1!=x2 || y1!=y2 || z1!=z2) {
			markup.addSegment(new MarkupSegmentLine(x1, y1, z1, x2, y2, z2));
		}		
	}

	@Override
	public AbstractCurve createCurve(double fromX, double fromY, double fromZ, double toX, double toY, double toZ) {
		return makeLineCurve(fromX, fromY, fromZ, toX, toY, toZ);
	}
}
