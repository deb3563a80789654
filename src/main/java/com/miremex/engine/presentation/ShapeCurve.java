/*
 * Draws a polyline as a smooth SVG path made of cubic Bézier segments. In manual mode the point
 * array is read as an anchor followed by control, control, anchor groups. Otherwise the control
 * points come from each point's neighbours: a tangent of (next − previous) / 3, and a flat tangent
 * at the two open ends. Hit testing hands the same manual and closed flags to
 * DefaultStyles.containsCurve. Length, bounds and random sampling all throw
 * UnsupportedOperationException.
 */
package com.miremex.engine.presentation;

import com.miremex.engine.Point;
import com.miremex.engine.internal.presentation.DefaultStyles;

import java.awt.Color;
import java.awt.Paint;
import java.util.List;
import java.util.Random;

public class ShapeCurve extends ShapePolyLine {

   private static final long serialVersionUID = 5801072446732149500L;

   /**
    * Picks how postSVGShapeSpecificAttributes reads the points: explicit control points when true,
    * derived ones when false.
    */
   private boolean manualControlPoints = false;//used for intermediate points

   public ShapeCurve() {
      setDrawMode(DEFAULT_DRAW_MODE);
   }

   @Deprecated
   public ShapeCurve(boolean publicViewable, double x, double y, Color fillColor, Color borderColor, int borderWidthPixels, double[] xs, double[] ys, boolean closed, double borderWidth, LineStyle stroke) {
      // Forwards with manual set to false, so curves built this way always get derived control
      // points.
      this(publicViewable, x, y, fillColor, borderColor, borderWidthPixels, false, xs, ys, closed, borderWidth, stroke);
   }

   public ShapeCurve(boolean publicViewable, double x, double y,
                     Paint fillColor, Paint borderColor, int borderWidthPixels,
                     boolean manual, double[] xs, double[] ys, boolean closed, double borderWidth, LineStyle stroke) {
      // nPoints is the shorter array's length, so any extra coordinates in the longer array are
      // ignored.
      super(DEFAULT_DRAW_MODE, publicViewable, x, y, 0, borderColor, fillColor, countCurvePoints(xs, ys), xs, ys,
              newArrayLike(xs, ys), closed, 0, borderWidth, stroke);
      this.manualControlPoints = manual;
   }

   /**
    * The number of points given by both coordinate arrays.
    */
   private static int countCurvePoints(double[] xs, double[] ys) {
      // For example, 5 x values and 4 y values give 4 points.
      return Math.min(xs.length, ys.length);
   }

   @Override
   public boolean contains(double xp, double yp) {
      // The manual and closed flags used for drawing are passed along, so the hit test is on the
      // same curve layout that is drawn.
      return DefaultStyles.containsCurve(DefaultStyles.toLocalX(xp, yp, x, y, rotation, scaleX),
              DefaultStyles.toLocalY(xp, yp, x, y, rotation, scaleY), nPoints, xs, ys, manualControlPoints, closed);
   }

   @Override
   public double length() {
      // No length is computed for curves; callers must not rely on the inherited polyline length.
      throw new UnsupportedOperationException();
   }

   @Override
   public double getXMin() {
      throw new UnsupportedOperationException();
   }

   @Override
   public double getXMax() {
      throw new UnsupportedOperationException();
   }

   @Override
   public double getYMin() {
      throw new UnsupportedOperationException();
   }

   @Override
   public double getYMax() {
      throw new UnsupportedOperationException();
   }

   @Override
   public Point randomPointInside(Random RNG) {
      throw new UnsupportedOperationException();
   }

   public boolean isManualControlPoints() {
      return manualControlPoints;
   }

   public void setManualControlPoints(boolean manualControlPoints) {
      this.manualControlPoints = manualControlPoints;
   }

   @Override
   public double getPointDx(int i) {
      return super.getPointDx(i);
   }

   @Override
   public double getPointDy(int i) {
      return super.getPointDy(i);
   }

   @Override
   public void setPointDx(int i, double value) {
      super.setPointDx(i, value);
   }

   @Override
   public void setPointDy(int i, double value) {
      super.setPointDy(i, value);
   }

   @Override
   public void setPoint(int i, double x, double y) {
      super.setPoint(i, x, y);
   }

   @Override
   public final ShapeCurve clone() {
      return (ShapeCurve)super.clone();
   }

   @Override
   protected String getSVGTag() {
      // A path element, because the shape is emitted as a d attribute of move, cubic and close
      // commands.
      return "path";
   }

   @Override
   public void postSVGShapeSpecificAttributes(List<String> keys, List<String> values, boolean isRun) {
      StringBuilder dString = new StringBuilder("");
      // Reads xs[0] and ys[0] unconditionally, so a curve with zero points throws
      // ArrayIndexOutOfBoundsException here.
      dString.append("M" + SVGUtils.svgNumberFormat(xs[0]) + " " + SVGUtils.svgNumberFormat(ys[0]) + " ");

      // In manual mode each step of 3 is one segment. Open with 7 points gives penultIndex 4:
      // segments for i = 0 and i = 3 use points 1–3 and 4–6. Closed with 6 points gives
      // penultIndex 6: i = 0 and i = 3.
      int penultIndex = closed ? nPoints : nPoints - 3;
      if (manualControlPoints) {
         for (int i = 0; i < penultIndex; i = i + 3) {
            double pairX, pairY;
            // In a closed manual curve the last group has no anchor of its own, so it ends at
            // point 0. With 6 points, i = 3 uses controls 4 and 5 and ends at point 0.
            if (closed && i >= penultIndex - 3) {
               pairX = xs[0]; pairY = ys[0];
            } else {
               pairX = xs[i + 3]; pairY = ys[i + 3];
            }
            dString.append("C " + SVGUtils.svgNumberFormat(xs[i + 1]) + " " + SVGUtils.svgNumberFormat(ys[i + 1]) + ", "
                    + SVGUtils.svgNumberFormat(xs[i + 2]) + " " + SVGUtils.svgNumberFormat(ys[i + 2]) + ", "
                    + SVGUtils.svgNumberFormat(pairX) + " " + SVGUtils.svgNumberFormat(pairY) + " ");
         }
      } else {
         // In automatic mode there is one segment per gap: n − 1 segments when open, n when
         // closed, the last one returning to point 0.
         penultIndex = closed ? nPoints : nPoints - 1;

         for (int i = 0; i < penultIndex; i++) {
            double pairX, pairY;
            // Only a closed curve reaches i == nPoints − 1, and its end wraps to the first point.
            if (i == nPoints - 1) {
               pairX = xs[0]; pairY = ys[0];
            } else {
               pairX = xs[i + 1]; pairY = ys[i + 1];
            }
            double cp1_x, cp1_y;
            // An open curve's first segment puts its first control point on the start point,
            // giving a flat start.
            if (i == 0 && !closed) {
               cp1_x = xs[i]; cp1_y = ys[i];
            } else {
               // The tangent is one third of the chord between the neighbours. For x = 0, 10, 20,
               // 40 and i = 1: 10 + (20 − 0) / 3 ≈ 16.67. The modulo wraps i − 1 to the last point
               // when a closed curve has i = 0.
               cp1_x = xs[i] + (xs[(i + 1) % nPoints] - xs[(i - 1 + nPoints) % nPoints]) / 3;
               cp1_y = ys[i] + (ys[(i + 1) % nPoints] - ys[(i - 1 + nPoints) % nPoints]) / 3;
            }
            double cp2_x, cp2_y;
            // An open curve's last segment puts its second control point on the end point.
            if (i + 1 == penultIndex && !closed) {
               cp2_x = xs[i + 1]; cp2_y = ys[i + 1];
            } else {
               // Mirrors the next point's tangent. For the same x values and i = 1: 20 − (40 − 10)
               // / 3 = 10.
               cp2_x = xs[(i + 1) % nPoints] - (xs[(i + 2) % nPoints] - xs[i]) / 3;
               cp2_y = ys[(i + 1) % nPoints] - (ys[(i + 2) % nPoints] - ys[i]) / 3;
            }
            dString.append("C " + SVGUtils.svgNumberFormat(cp1_x) + " " + SVGUtils.svgNumberFormat(cp1_y) + ", "
                    + SVGUtils.svgNumberFormat(cp2_x) + " " + SVGUtils.svgNumberFormat(cp2_y) + ", "
                    + SVGUtils.svgNumberFormat(pairX) + " " + SVGUtils.svgNumberFormat(pairY));
         }
      }

      if (isClosed()) {
         dString.append(" Z");
      }
      // The full command string is passed to DefaultStyles.addAttribute as the single d attribute.
      DefaultStyles.addAttribute(keys, values, "d", dString.toString());
   }

}
