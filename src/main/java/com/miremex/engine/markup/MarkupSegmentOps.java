/*
 * Geometry routines that build, reshape and serialise road-marking paths made of straight
 * MarkupSegmentLine pieces and two-part MarkupSegmentArc pieces. Sideways offsets go through
 * offsetSegmentsJoined: each segment is shifted on its own, then each shifted piece is cut where
 * it meets its neighbours, and a straight connector is added where no meeting point exists. Range
 * trimming converts 2D positions to 3D lengths with lengthAlong, then trimSegments slices the
 * first and last affected segments through sliceSegmentPart. Arcs are edited through ArcState, a
 * mutable copy of one circular part, and a new arc is rebuilt by arcFromStates. Other helpers dash
 * a path, reverse a path, connect two directed points, and write paths as SVG or data strings.
 */
package com.miremex.engine.markup;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Pair;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.Utilities;
import com.miremex.engine.presentation.SVGUtils;

import java.awt.Paint;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;

// Geometry helpers for road markup segments: offsetting, trimming, dashing and joining lines and arcs.
@MireMexInternalAPI
class MarkupSegmentOps {
   /**
    * Shared constants: ORIGIN is the reference point for the cross product in lineIntersection,
    * and UNIT_X is the zero-angle direction for ArcState.angleOfPoint. Neither is written by this
    * code, and they must stay unchanged because every caller shares them.
    */
   private static final Point ORIGIN = new Point();
   private static final Point UNIT_X = new Point(1.0D, 0.0D, 0.0D);
   private static final double PROBE_LENGTH = 10.0D;
   /**
    * Tolerance for segmentsCross: a cross product smaller than the product of the two lengths
    * times this sine counts as collinear, so directions within about one degree of each other
    * pass.
    */
   public static final double SIN_ONE_DEGREE = Math.sin(0.017453292519943295D);
   /**
    * A full turn in radians, used by normalizeAngle, reverseArc and ArcState.angleOffset to wrap
    * angles.
    */
   private static double TWO_PI = 6.283185307179586D;

   /**
    * Builds a straight line of length q that starts at the chosen end of the segment and follows
    * the segment's direction there, ignoring height. For an arc, a point q to the right of the end
    * is turned about it by the arc's start or end angle plus a quarter turn. Because rotatePoint
    * turns clockwise, the negated angle turns counterclockwise. For a line, the result runs from
    * the start toward the end, or beyond the end. Other segment types give null.
    */
   public static MarkupSegmentLine tangentLine(MarkupSegment seg, boolean start, double q) {
      if (seg instanceof MarkupSegmentArc) {
         MarkupSegmentArc arc = (MarkupSegmentArc)seg;
         Point p = start ? arc.getStart(new Point()) : arc.getEnd(new Point());
         Point temp = new Point(p.getX() + q, p.getY());
         Point tail = rotateAround(temp, -(start ? arc.getStartAngle() : arc.getEndAngle()) - 1.5707963267948966D, p);
         // Both ends are flattened to z = 0, so the arc tangent lies in the plane even on a sloped
         // arc.
         tail.z = 0.0D;
         p.z = 0.0D;
         return lineBetween(p, tail);
      } else if (seg instanceof MarkupSegmentLine) {
         Point startPoint = seg.getStart(new Point());
         Point endPoint = seg.getEnd(new Point());
         Point mainDir = planarUnitDirection(startPoint, endPoint);
         Point head = start ? startPoint : endPoint;
         // createLine returns null when q is near zero, unlike lineBetween in the arc branch.
         Point endTail = addScaledVector(new Point(head), mainDir, q);
         return createLine(head, endTail);
      } else {
         return null;
      }
   }

   /**
    * Absolute tolerance of 1e-6 used by all the fuzzy comparisons below.
    */
   public static boolean isNearZero(double d1) {
      return Math.abs(d1) < 1.0E-6D;
   }

   /**
    * Compares the magnitude of d1, so the sign is ignored: isLessThan(-0.0005, 0.001) is true.
    */
   private static boolean isLessThan(double d1, double d2) {
      return Math.abs(d1) < d2;
   }

   public static boolean isEqual(double d1, double d2) {
      return isNearZero(Math.abs(d1 - d2));
   }

   /**
    * True only when d1 exceeds d2 by more than the tolerance: isGreaterThan(1.0000001, 1.0) is
    * false.
    */
   public static boolean isGreaterThan(double d1, double d2) {
      return !isNearZero(Math.abs(d1 - d2)) && d1 > d2;
   }

   /**
    * True when d1 exceeds d2 or lies within 1e-6 of it, so radius 5.0000005 against distance 5
    * still counts.
    */
   public static boolean isGreaterOrEqual(double d1, double d2) {
      return isNearZero(Math.abs(d1 - d2)) || d1 > d2;
   }

   /**
    * Unlike createLine, keeps zero-length lines. It goes through the setters and initialize()
    * instead of the coordinate constructor.
    */
   public static MarkupSegmentLine lineBetween(Point p1, Point p2) {
      MarkupSegmentLine line = new MarkupSegmentLine();
      line.setStart(p1);
      line.setEnd(p2);
      line.initialize();
      return line;
   }

   /**
    * Builds an arc from the start of seg1 to the start of seg2. The arc angles are each line's
    * direction turned by a quarter turn. joinSegment(null, seg2) yields seg2 reversed, so a2 comes
    * from the reversed direction. If the arc constructor throws, a straight line between the two
    * start points is returned instead, built from x and y only.
    */
   public static MarkupSegment filletBetween(MarkupSegmentLine seg1, MarkupSegmentLine seg2) {
      MarkupSegmentLine align2 = (MarkupSegmentLine)joinSegment((MarkupSegment)null, (MarkupSegment)seg2);
      double a1 = Math.atan2(seg1.getEndY() - seg1.getStartY(), seg1.getEndX() - seg1.getStartX()) + 1.5707963267948966D;
      double a2 = Math.atan2(align2.getEndY() - align2.getStartY(), align2.getEndX() - align2.getStartX()) + 1.5707963267948966D;

      try {
         return new MarkupSegmentArc(seg1.getStartX(), seg1.getStartY(), seg1.getStartZ(), seg2.getStartX(), seg2.getStartY(), seg2.getStartZ(), a1, a2, 1.0D);
      } catch (Exception e) {
         return lineBetween(new Point(seg1.getStartX(), seg1.getStartY()), new Point(seg2.getStartX(), seg2.getStartY()));
      }
   }

   // Offsets outside the segment are extrapolated along the start/end direction
   public static Point pointAtOffset(MarkupSegment seg, double q) {
      // Offsets from 0 to length2D use the segment's own 2D evaluation. Outside that range, the
      // result moves along the heading of the nearer endpoint. For example, with a 2D length of 10
      // and q = 12, the result lies 2 units past the end along the end heading. A negative q moves
      // backwards from the start, because the cosine and sine terms are multiplied by the negative
      // value.
      Point p = new Point();
      if (q >= 0.0D && q <= seg.length2D()) {
         seg.getPointAtOffset2D(q, p);
      } else {
         Position ver;
         if (q < 0.0D) {
            ver = seg.getStart(new Position());
         } else {
            ver = seg.getEnd(new Position());
            // The distance past the end is measured from the end point, so the segment length is
            // removed first.
            q -= seg.length2D();
         }

         // The result takes its z from the endpoint; only x and y are extrapolated.
         p.setLocation(ver);
         p.x += Math.cos(ver.rotation) * q;
         p.y += Math.sin(ver.rotation) * q;
      }

      return p;
   }

   /**
    * Keeps the start and turns the end about it by dAngle. The turn is clockwise for a positive
    * angle, following the convention of rotatePoint.
    */
   public static MarkupSegmentLine rotateLine(MarkupSegmentLine seg, double dAngle) {
      Point start = seg.getStart(new Point());
      return lineBetween(start, rotateAround(seg.getEnd(new Point()), dAngle, start));
   }

   /**
    * Planar sum. Only x and y are combined into the new point.
    */
   public static Point addPoints(Point p1, Point p2) {
      return new Point(p1.getX() + p2.getX(), p1.getY() + p2.getY());
   }

   public static Point subtractPoints(Point p1, Point p2) {
      return new Point(p1.getX() - p2.getX(), p1.getY() - p2.getY());
   }

   /**
    * Applies the transposed rotation matrix, which turns clockwise by angle in y-up axes. For
    * example, (1,0) turned by PI/2 gives (0,-1).
    */
   public static Point rotatePoint(Point p, double angle) {
      return new Point(p.getX() * Math.cos(angle) + p.getY() * Math.sin(angle), -p.getX() * Math.sin(angle) + p.getY() * Math.cos(angle));
   }

   public static Point rotateAround(Point p, double angle, Point orig) {
      return addPoints(rotatePoint(subtractPoints(p, orig), angle), orig);
   }

   // Converts a 2D length along the path into the corresponding 3D length
   public static double lengthAlong(Iterable<? extends MarkupSegment> p, double length2D) {
      // Whole segments are added while the running 2D total stays below the target. The segment
      // that reaches the target contributes only the 3D length of its remaining 2D part. For
      // example, with 2D lengths 5 and 5, 3D lengths 6 and 5, and a target of 7, the result is 6 +
      // getOffsetFrom2D(2). A target beyond the path returns the full 3D length, and an empty path
      // returns 0.
      double totalLength2D = 0.0D;
      double totalLength3D = 0.0D;
      Iterator<? extends MarkupSegment> iterator = p.iterator();

      while(iterator.hasNext()) {
         MarkupSegment seg = iterator.next();
         double length2DSoFar = totalLength2D + seg.length2D();
         if (length2DSoFar < length2D) {
            totalLength2D = length2DSoFar;
            totalLength3D += seg.length();
         } else {
            totalLength3D += seg.getOffsetFrom2D(length2D - totalLength2D);
            break;
         }
      }

      return totalLength3D;
   }

   /**
    * start and end are 2D positions. trimSegments measures along length(), so both are first
    * converted to 3D offsets.
    */
   public static List<MarkupSegment> trimToRange(List<MarkupSegment> path, double start, double end) {
      double offset = lengthAlong(path, start);
      double offsetEnd = lengthAlong(path, end);
      return trimSegments(path, offset, offsetEnd);
   }

   /**
    * Cuts the path down to the part between two 3D offsets. Equal or reversed offsets throw. The
    * loop finds the first segment whose end passes offset and the last segment reached before
    * offsetEnd. trimLengthFront is the length to remove from the first kept segment, and
    * trimLengthEnd is the length to keep of the last one. For example, with lengths 4,4,4 and
    * offsets 2 to 10, segments 0..2 are kept, 2 is cut from the front, and 2 is kept at the end,
    * giving 2+4+2 = 8.
    */
   public static List<MarkupSegment> trimSegments(List<MarkupSegment> path, double offset, double offsetEnd) {
      if (offset >= offsetEnd) {
         throw new RuntimeException("Offset [" + offset + "] should be less than offsetEnd [" + offsetEnd + "]");
      } else {
         List<MarkupSegment> trimmed = new ArrayList<>();
         int start = 0;
         boolean firstSegFound = false;
         int end = path.size() - 1;
         double totalLength = 0.0D;

         for(int i = 0; i < path.size(); ++i) {
            MarkupSegment seg = path.get(i);
            if (!firstSegFound && totalLength + seg.length() > offset) {
               start = i;
               firstSegFound = true;
            }

            // Stops on the segment whose end coincides with offsetEnd, so the following segment is
            // not included with nothing left of it.
            if (isNearZero(totalLength + seg.length() - offsetEnd)) {
               end = i;
               break;
            }

            // Once the running total reaches offsetEnd, the remaining segments lie past the range.
            if (!(totalLength < offsetEnd)) {
               break;
            }

            end = i;
            totalLength += seg.length();
         }

         double trimmedLength = 0.0D;

         for(int i = start; i <= end; ++i) {
            trimmedLength += path.get(i).length();
         }

         double rawLengthBeforeSegmentStart = 0.0D;

         for(int i = 0; i <= start - 1; ++i) {
            rawLengthBeforeSegmentStart += path.get(i).length();
         }

         double trimLengthFront = offset - rawLengthBeforeSegmentStart;
         // Length of the last kept segment minus the overshoot of the kept run past offsetEnd. In
         // the 4,4,4 example: 4 - (0 + 12 - 10) = 2.
         double trimLengthEnd = path.get(end).length() - (rawLengthBeforeSegmentStart + trimmedLength - offsetEnd);

         for(int i = start; i <= end; ++i) {
            trimmed.add(path.get(i));
         }

         int endIndex = trimmed.size() - 1;
         // The neighbours inside the kept run are passed to sliceArc. Either is null when only one
         // segment is kept.
         MarkupSegment before = trimmed.size() >= 2 ? trimmed.get(trimmed.size() - 2) : null;
         MarkupSegment after = trimmed.size() >= 2 ? trimmed.get(1) : null;
         // The end is sliced before the start. Keeping the leading part leaves the segment's start
         // in place, so when start and end are the same segment, trimLengthFront still measures
         // from the same origin.
         if (trimmed.size() > 0) {
            MarkupSegment oldEnd = trimmed.get(endIndex);
            MarkupSegment newEnd = sliceSegmentPart(before, null, oldEnd, trimLengthEnd, true);
            // A slice that vanishes, meaning null or near-zero length, is removed rather than kept
            // as an empty piece.
            if (newEnd == null || isNearZero(newEnd.length())) {
               trimmed.remove(endIndex);
            } else {
               trimmed.set(endIndex, newEnd);
            }
         }

         if (trimmed.size() > 0) {
            MarkupSegment oldStart = trimmed.get(0);
            MarkupSegment newStart = sliceSegmentPart(null, after, oldStart, trimLengthFront, false);
            if (newStart == null || isNearZero(newStart.length())) {
               trimmed.remove(0);
            } else {
               trimmed.set(0, newStart);
            }
         }

         return trimmed;
      }
   }

   public static List<MarkupSegment> dashSegments(List<MarkupSegment> segments, double dashLength, double gapLength) {
      List<MarkupSegment> dashes = new ArrayList<>();
      // startPos carries the dash phase from one segment to the next.
      double startPos = 0.0D;

      for(MarkupSegment s : segments) {
         startPos = dashSegment(dashes, s, dashLength, gapLength, startPos);
      }

      return dashes;
   }

   // Returns the start position for the next segment so the dash pattern continues
   private static double dashSegment(List<MarkupSegment> target, MarkupSegment s, double dash, double gap, double startPos) {
      // Produces the dashes [pos, min(pos + dash, length)] by first keeping the part up to the
      // dash end and then cutting pos off its front. For example, with length 6, dash 3 and gap 2,
      // the dashes are [0,3] and [5,6]. The loop leaves pos = 10, so endPhase = 10 % 6 = 4. That
      // is more than dash/2, so the next segment starts with a gap of 2. A zero-length segment
      // makes no dashes, and the NaN phase returns 0.
      double period = dash + gap;
      double length = s.length();
      MarkupSegment before = null;
      MarkupSegment after = null;

      double pos;
      for(pos = startPos; pos < length; pos += period) {
         double end = pos + dash;
         if (end >= length) {
            end = length;
         }

         MarkupSegment dashSegment = sliceSegmentPart(before, after, s, end, true);
         if (dashSegment != null) {
            MarkupSegment dashPart = sliceSegmentPart(before, after, dashSegment, pos, false);
            addIfNotNull(target, dashPart);
         }
      }

      double endPhase = pos % length;
      if (endPhase > dash / 2.0D) {
         return gap;
      } else {
         return 0.0D;
      }
   }

   public static List<MarkupSegment> offsetSegments(List<MarkupSegment> path, double separationDistance) {
      return offsetSegmentsJoined(path, separationDistance, false);
   }

   /**
    * The first pass offsets every segment independently. The second pass trims each piece to its
    * intersections with the offset neighbours. With leaveUnjoined set, the neighbours stay null,
    * so intersectionPoint returns null and each piece keeps its own ends with no connectors.
    */
   static List<MarkupSegment> offsetSegmentsJoined(List<MarkupSegment> path, double separationDistance, boolean leaveUnjoined) {
      List<MarkupSegment> offsetPath = new ArrayList<>(path.size());
      List<MarkupSegment> unjoinedOffset = new ArrayList<>(path.size());
      Iterator<MarkupSegment> iterator = path.iterator();

      while(iterator.hasNext()) {
         MarkupSegment segment = iterator.next();
         unjoinedOffset.add(offsetSegment(segment, separationDistance));
      }

      for(int i = 0; i < unjoinedOffset.size(); ++i) {
         MarkupSegment prevSegment = null;
         MarkupSegment nextSegment = null;
         MarkupSegment thisSegment = unjoinedOffset.get(i);
         if (!leaveUnjoined) {
            if (i != 0) {
               prevSegment = unjoinedOffset.get(i - 1);
            }

            if (i != unjoinedOffset.size() - 1) {
               nextSegment = unjoinedOffset.get(i + 1);
            }
         }

         Point start = intersectionPoint(prevSegment, thisSegment);
         Point end = intersectionPoint(thisSegment, nextSegment);
         MarkupSegment trimmed = trimSegment(thisSegment, start, end);
         addIfNotNull(offsetPath, trimmed);
         // When no meeting point with the next piece is found, a straight line bridges the
         // untrimmed end of this piece to the start of the next. This keeps the offset path
         // continuous.
         if (end == null && nextSegment != null) {
            addIfNotNull(offsetPath, createLine(thisSegment.getEnd(new Point()), nextSegment.getStart(new Point())));
         }
      }

      return offsetPath;
   }

   /**
    * A null trim point keeps that end unchanged. The result is null if both ends coincide.
    */
   private static MarkupSegment trimLine(MarkupSegmentLine line, Point startTrim, Point endTrim) {
      if (startTrim == null) {
         startTrim = line.getStart(new Point());
      }

      if (endTrim == null) {
         endTrim = line.getEnd(new Point());
      }

      return createLine(startTrim, endTrim);
   }

   /**
    * An arc has a start part and an end part. A start trim point on the start part's circle moves
    * that part's start, unless the point is also on the end part's circle and the end part is
    * longer. Otherwise the start part collapses to the point, with radius 0, and the end part's
    * start moves there. The end trim mirrors this. The trim points themselves become the exact
    * ends of the rebuilt arc.
    */
   private static MarkupSegment trimArc(MarkupSegmentArc arc, Point startTrim, Point endTrim) {
      ArcState start = new ArcState(arc, true);
      ArcState end = new ArcState(arc, false);
      if (startTrim != null) {
         if (start.isOnCircle(startTrim) && (!end.isOnCircle(startTrim) || !(end.length2() > start.length2()))) {
            start.moveStart(startTrim);
         } else {
            start.resetTo(startTrim);
            start.radius = 0.0D;
            end.moveStart(startTrim);
         }
      }

      if (endTrim != null) {
         if (end.isOnCircle(endTrim) && (!start.isOnCircle(endTrim) || !(start.length2() > end.length2()))) {
            end.setSweepTo(endTrim);
         } else {
            end.resetTo(endTrim);
            end.radius = 0.0D;
            start.setSweepTo(endTrim);
         }
      }

      return arcFromStates(startTrim, endTrim, start, end);
   }

   /**
    * Returns null for segment types other than lines and arcs.
    */
   private static MarkupSegment trimSegment(MarkupSegment s, Point startTrim, Point endTrim) {
      if (s instanceof MarkupSegmentLine) {
         return trimLine((MarkupSegmentLine)s, startTrim, endTrim);
      } else {
         return s instanceof MarkupSegmentArc ? trimArc((MarkupSegmentArc)s, startTrim, endTrim) : null;
      }
   }

   /**
    * Lines are shifted along their left normal. Arc parts change radius by the signed distance, so
    * both move to the same side for a positive separation.
    */
   public static MarkupSegment offsetSegment(MarkupSegment segment, double separationDistance) {
      if (segment instanceof MarkupSegmentLine) {
         return offsetLine((MarkupSegmentLine)segment, separationDistance);
      } else {
         return segment instanceof MarkupSegmentArc ? offsetArc(null, (MarkupSegmentArc)segment, separationDistance) : null;
      }
   }

   /**
    * Finds where two consecutive untrimmed offset pieces meet, or returns null. If the first
    * piece's end is within 0.001 of the second's start in plan, that shared end is used directly.
    * For line against line, the infinite lines are intersected. For arcs, the parts nearest the
    * joint are tried first: the end part of a leading arc, the start part of a following arc, and
    * for two arcs four pairings in order of closeness to the joint.
    */
   private static Point intersectionPoint(MarkupSegment untrimmedSegment1, MarkupSegment untrimmedSegment2) {
      if (untrimmedSegment1 != null && untrimmedSegment2 != null) {
         Position startPos1 = untrimmedSegment1.getStart(null);
         Point endPos1 = untrimmedSegment1.getEnd(null);
         Position startPos2 = untrimmedSegment2.getStart(null);
         Position endPos2 = untrimmedSegment2.getEnd(null);
         if (isLessThan(endPos1.distance2D(startPos2), 0.001D)) {
            return endPos1;
         } else {
            Point v = null;
            MarkupSegmentLine startLine;
            if (untrimmedSegment2 instanceof MarkupSegmentLine) {
               startLine = (MarkupSegmentLine)untrimmedSegment2;
               if (untrimmedSegment1 instanceof MarkupSegmentLine) {
                  v = lineIntersection(startPos1, endPos1, startPos2, endPos2);
               } else if (untrimmedSegment1 instanceof MarkupSegmentArc) {
                  MarkupSegmentArc arc = (MarkupSegmentArc)untrimmedSegment1;
                  ArcState start = new ArcState(arc, true);
                  ArcState end = new ArcState(arc, false);
                  v = arcSegmentIntersection(end, startLine, true);
                  if (v == null) {
                     v = arcSegmentIntersection(start, startLine, true);
                  }
               }
            } else if (untrimmedSegment2 instanceof MarkupSegmentArc) {
               if (untrimmedSegment1 instanceof MarkupSegmentLine) {
                  startLine = (MarkupSegmentLine)untrimmedSegment1;
                  MarkupSegmentArc arc = (MarkupSegmentArc)untrimmedSegment2;
                  ArcState start = new ArcState(arc, true);
                  ArcState end = new ArcState(arc, false);
                  v = arcSegmentIntersection(start, startLine, false);
                  if (v == null) {
                     v = arcSegmentIntersection(end, startLine, false);
                  }
               } else if (untrimmedSegment1 instanceof MarkupSegmentArc) {
                  MarkupSegmentArc arc = (MarkupSegmentArc)untrimmedSegment1;
                  MarkupSegmentArc arc2 = (MarkupSegmentArc)untrimmedSegment2;
                  ArcState start = new ArcState(arc, true);
                  ArcState end = new ArcState(arc, false);
                  ArcState startOfPrevIsNext = new ArcState(arc2, true);
                  ArcState endOfPrevIsNext = new ArcState(arc2, false);
                  List<Pair<ArcState, ArcState>> arcsToCheck = new ArrayList();
                  arcsToCheck.add(new Pair(end, startOfPrevIsNext));
                  arcsToCheck.add(new Pair(start, startOfPrevIsNext));
                  arcsToCheck.add(new Pair(end, endOfPrevIsNext));
                  arcsToCheck.add(new Pair(start, endOfPrevIsNext));
                  Iterator<Pair<ArcState, ArcState>> iterator = arcsToCheck.iterator();

                  while(iterator.hasNext()) {
                     Pair pair = (Pair)iterator.next();
                     Point intersection = arcIntersection((ArcState)pair.getFirst(), (ArcState)pair.getSecond());
                     if (intersection != null) {
                        v = intersection;
                        break;
                     }
                  }
               }
            }

            // The found point takes the height of the first piece's end, because the planar
            // intersections do not carry a useful z.
            if (v != null) {
               v.z = endPos1.z;
            }

            return v;
         }
      } else {
         return null;
      }
   }

   /**
    * Intersects one arc part's full circle with the infinite line through the segment. trimStart
    * means the arc comes before the line, so the candidate closest to the line's start is taken.
    * It is accepted when its angle from the part start differs from the sweep by less than PI.
    * Otherwise the line comes first: the candidate closest to the line's end is taken and accepted
    * when its polar angle is within PI of the normalised start angle. A degenerate part or a
    * missed circle gives null.
    */
   private static Point arcSegmentIntersection(ArcState untrimmedArc, MarkupSegment segment, boolean trimStart) {
      if (untrimmedArc.isDegenerate()) {
         return null;
      } else {
         Point i1 = new Point();
         Point i2 = new Point();
         Point start = segment.getStart(new Point());
         Point end = segment.getEnd(new Point());
         int intersections = circleLineIntersections(i1, i2, untrimmedArc.center(), untrimmedArc.radius, start, end);
         Point result = null;
         if (intersections > 0) {
            Point v;
            if (trimStart) {
               v = i1.distance2D(start) < i2.distance2D(start) ? i1 : i2;
               if (Math.abs(Math.abs(untrimmedArc.angleOf(v)) - Math.abs(untrimmedArc.sweepAngle)) < Math.PI) {
                  result = v;
               }
            } else {
               v = i1.distance2D(end) < i2.distance2D(end) ? i1 : i2;
               double angleOfPoint = untrimmedArc.angleOfPoint(v);
               if (Math.abs(normalizeAngle(untrimmedArc.startAngle) - angleOfPoint) < Math.PI) {
                  result = v;
               }
            }
         }

         return result;
      }
   }

   // Returns the number of intersection points (0, 1 or 2) written to i1 and i2
   private static int circleLineIntersections(Point i1, Point i2, Point circleCenter, double radius, Point lineStart, Point lineEnd) {
      // Projects the centre onto the line, and the half chord follows from Pythagoras. For
      // example, centre (0,0) with r = 5 and the line y = 3 give the foot (0,3), half chord 4, and
      // the points (-4,3) and (4,3). i1 is the one behind the foot along the line direction. A
      // tangent line reports 1, with both points written at the foot.
      Point B = new Point();
      double distanceToB = projectOntoSegment(circleCenter, B, lineStart, lineEnd, false);
      if (!isGreaterOrEqual(radius, distanceToB)) {
         return 0;
      } else {
         Point direction = unitDirection(lineStart, lineEnd);
         double alpha = Math.sqrt(radius * radius - distanceToB * distanceToB);
         i1.setLocation(B);
         i2.setLocation(B);
         addScaledVector(i1, direction, -alpha);
         addScaledVector(i2, direction, alpha);
         return isEqual(distanceToB, radius) ? 1 : 2;
      }
   }

   /**
    * Works only when neither part is degenerate. For identical circles, this part's end point is
    * taken as the joint. Otherwise a candidate is kept only if it lies within half of arc1's sweep
    * of arc1's end and within half of arc2's sweep of arc2's start. The second distance is derived
    * from the angle between the candidate and arc2's end. If both candidates qualify, the one
    * nearer arc1's end wins.
    */
   private static Point arcIntersection(ArcState arc1, ArcState arc2) {
      if (!arc1.isDegenerate() && !arc2.isDegenerate()) {
         Point i1 = new Point();
         Point i2 = new Point();
         int res = circleCircleIntersections(i1, i2, arc2.center(), arc2.radius, arc1.center(), arc1.radius);
         Point result = null;
         if (res < 0) {
            result = arc1.endPoint();
         }

         if (res > 0) {
            double i1Angle = Math.abs(arc1.angleOf(i1));
            double i2Angle = Math.abs(arc1.angleOf(i2));
            double i1PrevAngle = Math.abs(arc1.sweepAngle - i1Angle);
            double i2PrevAngle = Math.abs(arc1.sweepAngle - i2Angle);
            double i1NextAngle = Math.abs(arc2.angleOffset(arc2.endPoint(), arc2.angleOfPoint(i1)));
            double i2NextAngle = Math.abs(arc2.angleOffset(arc2.endPoint(), arc2.angleOfPoint(i2)));
            double i1NextReverseAngle = Math.abs(arc2.sweepAngle - i1NextAngle);
            double i2NextReverseAngle = Math.abs(arc2.sweepAngle - i2NextAngle);
            double eps1 = Math.abs(arc1.sweepAngle) * 0.5D;
            double eps2 = Math.abs(arc2.sweepAngle) * 0.5D;
            boolean i1Ok = i1PrevAngle < eps1 && i1NextReverseAngle < eps2;
            boolean i2Ok = i2PrevAngle < eps1 && i2NextReverseAngle < eps2;
            if (i1Ok && i2Ok) {
               result = i1PrevAngle < i2PrevAngle ? i1 : i2;
            } else if (i1Ok) {
               result = i1;
            } else if (i2Ok) {
               result = i2;
            }
         }

         return result;
      } else {
         return null;
      }
   }

   // Returns -1 for identical circles, otherwise the number of intersection points written to i1 and i2
   private static int circleCircleIntersections(Point i1, Point i2, Point center1, double r1, Point center2, double r2) {
      // For crossing circles, x is the distance from center1 along the centre line to the chord, x
      // = (d² + r1² - r2²)/(2d), and y is the half chord. For example, centres (0,0) and (6,0)
      // with both radii 5 give x = 3 and y = 4, so i1 = (3,-4) and i2 = (3,4). For a tangency, the
      // single point lies r1 from center1 along the centre line. The direction flips with sign(r1
      // - r2) when d = |r1 - r2| or when the larger radius exceeds d.
      double distance = center1.distance2D(center2);
      boolean sameCenter = isNearZero(distance) && isEqual(r1, r2);
      boolean enclosing = Math.max(r1, r2) > distance;
      Point direction = unitDirection(center1, center2);
      boolean touchingExternally = isEqual(distance, Math.abs(r1 - r2));
      boolean touchingInternally = isEqual(distance, r1 + r2);
      double offsetSign = 1.0D;
      if (touchingExternally || enclosing) {
         offsetSign = Math.signum(r1 - r2);
      }

      if (sameCenter) {
         return -1;
      } else if (!touchingInternally && !touchingExternally) {
         // Concentric circles with different radii, circles too far apart, and one circle strictly
         // inside the other all report no points.
         if (!isNearZero(distance) && !(distance > r1 + r2) && !(distance < Math.abs(r1 - r2))) {
            double x = 0.5D * (distance + (r1 * r1 - r2 * r2) / distance);
            Point B = addScaledVector(new Point(center1), direction, x);
            double y = Math.sqrt(r1 * r1 - x * x);
            Point orthogonal = rotatePoint(direction, 1.5707963267948966D);
            i1.setLocation(B);
            i2.setLocation(B);
            addScaledVector(i1, orthogonal, y);
            addScaledVector(i2, orthogonal, -y);
            return 2;
         } else {
            return 0;
         }
      } else {
         i1.setLocation(center1);
         addScaledVector(i1, direction, offsetSign * r1);
         i2.setLocation(i1);
         return 1;
      }
   }

   // Writes the projection of A onto the line through sStart and sEnd to B and returns the distance from A to B
   private static double projectOntoSegment(Point A, Point B, Point sStart, Point sEnd, boolean expandInTime) {
      // The projection is onto the infinite line, so B can lie outside sStart to sEnd. A
      // zero-length line projects everything onto sStart. The distances are measured in plan.
      if (isNearZero(sStart.distance2D(sEnd))) {
         B.setLocation(sStart);
         return B.distance2D(A);
      } else {
         Point direction = unitDirection(sStart, sEnd);
         Point sClone = new Point(A);
         sClone.sub(sStart);
         double dist = dotProduct(direction, sClone);
         B.setLocation(addScaledVector(new Point(sStart), direction, dist));
         return B.distance2D(A);
      }
   }

   public static Paint directionsDelimitingLinePaint(RoadNetwork network) {
      // A configured colour takes precedence; the texture is returned when no colour is set.
      return network.getDirectionsDelimitingLineColor() != null ? network.getDirectionsDelimitingLineColor() : network.getDirectionsDelimitingLineTexture();
   }

   public static Paint lanesDelimitingLinePaint(RoadNetwork network) {
      return network.getLanesDelimitingLineColor() != null ? network.getLanesDelimitingLineColor() : network.getLanesDelimitingLineTexture();
   }

   public static Paint roadBackgroundPaint(RoadNetwork network) {
      return network.getRoadBackgroundColor() != null ? network.getRoadBackgroundColor() : network.getRoadBackgroundTexture();
   }

   /**
    * A road with no backward lanes gets zero median width, whatever its configured strip width.
    */
   public static double medianWidth(Road road) {
      if (road.getBackwardLanesCount() == 0) {
         return 0.0D;
      } else {
         return road.getMedianStripWidth();
      }
   }

   // Builds the reversed path, walking the segments from last to first
   public static List<MarkupSegment> joinSegments(List<MarkupSegment> segments) {
      // Each reversed piece is built from the previously reversed one, so a reversed line starts
      // where the last reversed piece ended and the path stays continuous. Pieces that come back
      // null, such as zero-length lines, are skipped. The next piece is then built as if it had no
      // predecessor.
      List<MarkupSegment> rev = new ArrayList<>(segments.size());
      MarkupSegment prevSegment = null;

      for(int i = segments.size() - 1; i >= 0; --i) {
         prevSegment = joinSegment(prevSegment, segments.get(i));
         addIfNotNull(rev, prevSegment);
      }

      return rev;
   }

   /**
    * The casts of createLine and arcFromSegments results to T are unchecked. A caller passing
    * concrete subclasses gets whatever type the branch builds.
    */
   @SuppressWarnings("unchecked")
   public static <T extends MarkupSegment> T joinSegment(T prevRev, T thisRev) {
      // For a line, returns a line from the previous reversed piece's end to this line's start.
      // Without a predecessor, it uses this line's own end, which gives the line reversed. For an
      // arc, both parts are reversed and swapped, so the old end part leads. Other types, and
      // zero-length lines, give null.
      T connector = null;
      if (thisRev instanceof MarkupSegmentLine) {
         MarkupSegmentLine line = (MarkupSegmentLine)thisRev;
         Point lineStart = line.getStart(new Point());
         Point connectorStart = prevRev == null ? line.getEnd(new Point()) : prevRev.getEnd(new Point());
         connector = (T)createLine(connectorStart, lineStart);
      } else if (thisRev instanceof MarkupSegmentArc) {
         MarkupSegmentArc arc = (MarkupSegmentArc)thisRev;
         ArcState start = new ArcState(arc, true);
         ArcState end = new ArcState(arc, false);
         reverseArc(start);
         reverseArc(end);
         connector = (T)arcFromSegments(prevRev, null, end, start);
      }

      return connector;
   }

   private static void reverseArc(ArcState as) {
      // The new start angle is the old end angle. For example, start 0, sweep PI/2 and sign +1
      // become start PI/2 and sign -1, sweeping back to 0. Java's % keeps the sign, so the result
      // can be negative. The two heights are swapped to match.
      as.startAngle = (as.startAngle + as.sweepAngle * as.sweepSign) % TWO_PI;
      as.sweepSign *= -1.0D;
      double tempZ = as.startZ;
      as.startZ = as.endZ;
      as.endZ = tempZ;
   }

   /**
    * Lines are mitered against neighbouring lines. Arcs shift their radii and ignore nextSegment.
    */
   public static MarkupSegment offsetJoinedSegment(MarkupSegment prevSegment, MarkupSegment thisSegment, MarkupSegment nextSegment, double separationDistance) {
      if (thisSegment instanceof MarkupSegmentLine) {
         return offsetJoinedLine(prevSegment, (MarkupSegmentLine)thisSegment, nextSegment, separationDistance);
      } else {
         return thisSegment instanceof MarkupSegmentArc ? offsetArc(prevSegment, (MarkupSegmentArc)thisSegment, separationDistance) : null;
      }
   }

   /**
    * Any segment that is not a line is treated as an arc. With isFromStart, the first sliceLength
    * is kept; otherwise the first sliceLength is cut off and the rest is kept.
    */
   private static MarkupSegment sliceSegmentPart(MarkupSegment before, MarkupSegment after, MarkupSegment thisSegment, double sliceLength, boolean isFromStart) {
      return thisSegment instanceof MarkupSegmentLine ? shortenLine((MarkupSegmentLine)thisSegment, sliceLength, isFromStart) : sliceArc(before, after, (MarkupSegmentArc)thisSegment, sliceLength, isFromStart);
   }

   /**
    * sliceLength is spread across the two parts. For example, with parts of lengths 3 and 5,
    * keeping 4 keeps the whole start part and 1 of the end part. Keeping 2 shortens the start part
    * and replaces the end part with an empty state, which syncDegenerate collapses onto the start
    * part's end. In cut mode, a length beyond the start part drops it and removes the remainder
    * from the end part.
    */
   private static MarkupSegmentArc sliceArc(MarkupSegment before, MarkupSegment after, MarkupSegmentArc thisSegment, double sliceLength, boolean isFromStart) {
      ArcState start = new ArcState(thisSegment, true);
      ArcState end = new ArcState(thisSegment, false);
      if (isFromStart) {
         if (sliceLength > start.length2()) {
            trimArcState(end, sliceLength - start.length2(), isFromStart);
            return arcFromSegments(before, after, start, end);
         } else {
            trimArcState(start, sliceLength, isFromStart);
            return arcFromSegments(before, after, start, new ArcState());
         }
      } else if (sliceLength > start.length2()) {
         trimArcState(end, sliceLength - start.length2(), isFromStart);
         return arcFromSegments(before, after, new ArcState(), end);
      } else {
         trimArcState(start, sliceLength, isFromStart);
         return arcFromSegments(before, after, start, end);
      }
   }

   // Keeps the given length from the start of the arc part, or cuts it off from the start
   private static void trimArcState(ArcState end, double sliceLength, boolean isFromStart) {
      // The part is scaled by the fraction of its 3D length. Sweep and height change linearly, and
      // the sign of sliceLength is ignored, with its size capped at the total. For example, with a
      // part of length 10, keeping 4 gives a fraction of 0.4: the sweep becomes 0.4 of its size
      // and endZ moves 40% of the way from startZ. Cutting 4 advances the start angle by 0.4 of
      // the signed sweep, leaves 0.6 of the sweep, and sets startZ = endZ - 0.6·dz. A near-zero
      // part is left unchanged.
      double totalLength = end.length2();
      if (!isNearZero(totalLength)) {
         double desiredLength = Math.min(totalLength, Math.abs(sliceLength));
         double desiredFraction = desiredLength / totalLength;
         if (isFromStart) {
            end.sweepAngle *= desiredFraction;
            end.endZ = end.startZ + (end.endZ - end.startZ) * desiredFraction;
         } else {
            end.startAngle += end.sweepSign * end.sweepAngle * desiredFraction;
            end.sweepAngle *= 1.0D - desiredFraction;
            end.startZ = end.endZ - (end.endZ - end.startZ) * (1.0D - desiredFraction);
         }

      }
   }

   private static MarkupSegmentLine shortenLine(MarkupSegmentLine s, double length, boolean isFromStart) {
      double totalLength = s.length();
      Point start = s.getStart(new Point());
      Point end = s.getEnd(new Point());
      // A zero-length line goes to createLine with coincident ends, which yields null.
      if (totalLength == 0.0D) {
         return createLine(start, end);
      } else {
         // The cut point is scaled along the full 3D direction, so z is interpolated along with x
         // and y.
         Point direction = new Point(end);
         direction.sub(start);
         scalePoint(direction, length / totalLength);
         Point cutPoint = new Point(start);
         cutPoint.add(direction);
         MarkupSegmentLine segment = null;
         if (isFromStart) {
            segment = createLine(start, cutPoint);
         } else {
            segment = createLine(cutPoint, end);
         }

         return segment;
      }
   }

   /**
    * Returns null when the ends are within 1e-6 in 3D. Callers pass the result to addIfNotNull so
    * that empty pieces drop out.
    */
   static MarkupSegmentLine createLine(Point start, Point end) {
      return isNearZero(start.distance(end)) ? null : new MarkupSegmentLine(start.x, start.y, start.z, end.x, end.y, end.z);
   }

   /**
    * Gives null only when both parts are degenerate. Otherwise the parts are synced, and null
    * custom ends fall back to the first part's start and the second part's end. Each sweep is
    * passed signed, as sweepAngle times sweepSign. The first part's end height becomes the join
    * height, where the two parts meet.
    */
   private static MarkupSegmentArc arcFromStates(Point customStart, Point customEnd, ArcState a1, ArcState a2) {
      if (!a1.isDegenerate() || !a2.isDegenerate()) {
         syncDegenerate(a1, a2);
         if (customStart == null) {
            customStart = a1.startPoint();
         }

         if (customEnd == null) {
            customEnd = a2.endPoint();
         }

         MarkupSegmentArc arcFromStates = new MarkupSegmentArc(customStart.x, customStart.y, customStart.z, customEnd.x, customEnd.y, customEnd.z, 0.0D, 0.0D, 0.0D, a1.centerX, a1.centerY, a1.radius, a1.startAngle, a1.sweepAngle * a1.sweepSign, a2.centerX, a2.centerY, a2.radius, a2.startAngle, a2.sweepAngle * a2.sweepSign);
         arcFromStates.setJoinZ(a1.endZ);
         return arcFromStates;
      } else {
         return null;
      }
   }

   private static MarkupSegmentArc arcFromSegments(MarkupSegment prevSegment, MarkupSegment nextSegment, ArcState a1, ArcState a2) {
      // Syncing first places a collapsed part at the joint before any endpoint is read from it.
      syncDegenerate(a1, a2);
      Point physicalStart = null;
      if (prevSegment == null) {
         physicalStart = a1.startPoint();
      }

      Point physicalEnd = null;
      if (nextSegment == null) {
         physicalEnd = a2.endPoint();
      }

      return arcFromStates(physicalStart, physicalEnd, a1, a2);
   }

   // A degenerate arc part collapses to the point where it touches the other part
   private static void syncDegenerate(ArcState a1, ArcState a2) {
      // a1 is reset first to a2's start. If both are degenerate, a2 is then reset to a1's end, so
      // both sit on the same point.
      if (a1.isDegenerate()) {
         a1.resetTo(a2.startPoint());
      }

      if (a2.isDegenerate()) {
         a2.resetTo(a1.endPoint());
      }

   }

   public static MarkupSegmentArc arcThroughPoints(Point A, Point P, Point B, Point Q) {
      // The SegmentFactory returns parameters for two circular parts. The rise from A to B is
      // split evenly between them. For example, A.z = 0 and B.z = 4 give heights 0 to 2 for the
      // first part and 2 to 4 for the second.
      SegmentFactory.ArcParameters[] arcStats = SegmentFactory.calculateArcs(A, P, B, Q);
      double halfRise = (B.z - A.z) / 2.0D;
      double startZ = A.z;
      double endZ = halfRise + A.z;
      return arcFromStates(null, null, new ArcState(arcStats[0], startZ, endZ), new ArcState(arcStats[1], endZ, B.z));
   }

   public static MarkupSegment connectingSegment(Point A, Point P, Point B, Point Q) {
      // A straight line is used when B lies ahead of A along A to P and A lies ahead of B along B
      // to Q, each within about one degree. Otherwise a two-part arc is used.
      return segmentsCross(A, P, B, Q) ? createLine(A, B) : arcThroughPoints(A, P, B, Q);
   }

   public static List<MarkupSegment> connectingSegments(Point A, Point P, Point B, Point Q) {
      List<MarkupSegment> connectingSegments = new ArrayList<>();
      appendConnectingSegments(connectingSegments, A, P, B, Q);
      return connectingSegments;
   }

   public static void appendConnectingSegments(List<? super MarkupSegment> connectingSegments, Point A, Point P, Point B, Point Q) {
      // Intersects the infinite direction lines A to P and B to Q. Parallel lines give null and
      // fall back to a single connecting segment.
      Point intersection = lineIntersection(A, P, B, Q);
      Point uA = planarUnitDirection(A, P);
      Point uB = planarUnitDirection(B, Q);
      if (intersection == null) {
         addIfNotNull(connectingSegments, connectingSegment(A, P, B, Q));
      } else if (dotProductAt(Q, intersection, B) > 0.0D && dotProductAt(P, intersection, A) > 0.0D) {
         double distanceA = A.distance2D(intersection);
         double distanceB = B.distance2D(intersection);
         if (distanceB > distanceA) {
            // straight piece before B so both ends are equally far from the intersection
            Point largeStart = addScaledVector(new Point(B), uB, distanceB - distanceA);
            // The point 10 units further along uB only fixes the direction at the arc's end; its
            // distance does not matter.
            addIfNotNull(connectingSegments, connectingSegment(A, P, largeStart, addScaledVector(new Point(largeStart), uB, 10.0D)));
            addIfNotNull(connectingSegments, createLine(largeStart, B));
         } else if (distanceA > distanceB) {
            // straight piece after A so both ends are equally far from the intersection
            Point largeStart = addScaledVector(new Point(A), uA, distanceA - distanceB);
            Point largeStart2 = addScaledVector(new Point(largeStart), uA, 10.0D);
            addIfNotNull(connectingSegments, createLine(A, largeStart));
            addIfNotNull(connectingSegments, connectingSegment(largeStart, largeStart2, B, Q));
         } else {
            addIfNotNull(connectingSegments, connectingSegment(A, P, B, Q));
         }
      } else {
         // the directions do not meet ahead: connect through two turns and a straight bridge
         double step = A.distance2D(B) / 5.0D;
         Point stepA = addScaledVector(new Point(A), uA, step);
         Point stepB = addScaledVector(new Point(B), uB, step);
         Point between = unitDirection(stepA, stepB);
         Point bridgeStart = addScaledVector(new Point(stepA), between, step);
         Point bridgeEnd = addScaledVector(new Point(stepB), between, -step);
         addIfNotNull(connectingSegments, connectingSegment(A, stepA, bridgeStart, stepA));
         addIfNotNull(connectingSegments, createLine(bridgeStart, bridgeEnd));
         addIfNotNull(connectingSegments, connectingSegment(bridgeEnd, stepB, B, stepB));
      }

   }

   @MireMexInternalAPI
   public static <T> boolean addIfNotNull(Collection<? super T> target, T value) {
      return value == null ? false : target.add(value);
   }

   /**
    * rotatePoint with -PI/2 turns the unit direction counterclockwise, giving the left normal. For
    * example, (0,0)-(10,0) with q = 2 becomes (0,2)-(10,2). Heights are kept, and the line is
    * built even if it has zero length.
    */
   static MarkupSegment offsetLine(MarkupSegmentLine segment, double q) {
      Point start = segment.getStart(new Point());
      Point end = segment.getEnd(new Point());
      Point normal = planarUnitDirection(start, end);
      Point rotatedNormal = rotatePoint(normal, -1.5707963267948966D);
      addScaledVector(start, rotatedNormal, q);
      addScaledVector(end, rotatedNormal, q);
      return new MarkupSegmentLine(start.x, start.y, start.z, end.x, end.y, end.z);
   }

   /**
    * Each end is mitered when the neighbour on that side is a line; otherwise it is moved by the
    * plain perpendicular offset. The variable prevSegmentLine is reused for the next neighbour.
    * Returns null if the offset ends coincide.
    */
   static MarkupSegment offsetJoinedLine(MarkupSegment prevSegment, MarkupSegmentLine segment, MarkupSegment nextSegment, double q) {
      Point start = segment.getStart(new Point());
      Point end = segment.getEnd(new Point());
      Point offsetStart = new Point(start);
      Point offsetEnd = new Point(end);
      MarkupSegmentLine prevSegmentLine;
      if (prevSegment instanceof MarkupSegmentLine) {
         prevSegmentLine = (MarkupSegmentLine)prevSegment;
         miterOffset(offsetStart, prevSegmentLine.getStart(new Point()), end, q);
      } else {
         addScaledOffset(offsetStart, start, end, q);
      }

      if (nextSegment instanceof MarkupSegmentLine) {
         prevSegmentLine = (MarkupSegmentLine)nextSegment;
         miterOffset(offsetEnd, start, prevSegmentLine.getEnd(new Point()), q);
      } else {
         addScaledOffset(offsetEnd, start, end, q);
      }

      return isNearZero(offsetStart.distance(offsetEnd)) ? null : new MarkupSegmentLine(offsetStart.x, offsetStart.y, offsetStart.z, offsetEnd.x, offsetEnd.y, offsetEnd.z);
   }

   /**
    * Each part's radius changes by the signed distance. For example, r = 10 with a distance of 2
    * becomes 8 for a counterclockwise sweep and 12 for a clockwise one. This is the same side as
    * offsetLine.
    */
   static MarkupSegment offsetArc(MarkupSegment prevSegment, MarkupSegmentArc segment, double separationDistance) {
      ArcState start = new ArcState(segment, true);
      ArcState end = new ArcState(segment, false);
      start.shrink(separationDistance);
      end.shrink(separationDistance);
      return arcFromSegments(prevSegment, null, start, end);
   }

   private static void addScaledOffset(Point offsetStart, Point start, Point end, double q) {
      offsetStart.add(perpendicularOffset(start, end, q));
   }

   // Moves v1 along the bisector of the corner so both adjacent edges end up offset by ds
   private static void miterOffset(Point v1, Point prevPoint, Point prevEndPoint, double ds) {
      // If the three points are collinear, side is 0 and the point moves by the plain
      // perpendicular of prevPoint to prevEndPoint. Otherwise it moves along the bisector of the
      // unit vectors toward both neighbours by ds / sin(half corner angle). For example, at a
      // right angle with ds = 1 the move is about 1.414. The sign of side decides which way along
      // the bisector it goes.
      Point midNormal = null;
      double side = signedSide(prevPoint, v1, prevEndPoint);
      double len;
      if (side == 0.0D) {
         midNormal = perpendicularOffset(prevPoint, prevEndPoint, 1.0D);
         len = ds;
      } else {
         Point n1 = unitDirection(v1, prevPoint);
         Point n2 = unitDirection(v1, prevEndPoint);
         midNormal = new Point(n1);
         midNormal.add(n2);
         normalizePoint(midNormal);
         double sin = Math.sin(angleBetween(n1, n2) / 2.0D);
         len = -1.0D * side * ds / sin;
      }

      v1.x += len * midNormal.x;
      v1.y += len * midNormal.y;
   }

   /**
    * Scales z as well, unlike normalizePoint.
    */
   private static void scalePoint(Point p, double scale) {
      p.x *= scale;
      p.y *= scale;
      p.z *= scale;
   }

   /**
    * Normalises only x and y and leaves z untouched. A near-zero vector becomes (0,0) instead of
    * being divided by almost zero.
    */
   private static void normalizePoint(Point p) {
      double len = planarLength(p);
      if (isNearZero(len)) {
         p.x = 0.0D;
         p.y = 0.0D;
      } else {
         double scale = 1.0D / len;
         p.x *= scale;
         p.y *= scale;
      }

   }

   /**
    * z is dropped before normalising, so the result is a flat unit direction.
    */
   private static Point planarUnitDirection(Point start, Point end) {
      Point direction = new Point(end);
      direction.sub(start);
      direction.z = 0.0D;
      normalizePoint(direction);
      return direction;
   }

   /**
    * z keeps the raw difference. Every caller here reads only x and y of the result.
    */
   private static Point unitDirection(Point start, Point end) {
      Point direction = new Point(end);
      direction.sub(start);
      normalizePoint(direction);
      return direction;
   }

   /**
    * Returns -1, 0 or 1. The result is 0 whenever the three points are collinear, whether v2 lies
    * on the ray from v1 through v0 or opposite it.
    */
   private static double signedSide(Point v0, Point v1, Point v2) {
      if (isPointOnSegment(v2, v0, v1)) {
         return 0.0D;
      } else {
         return Math.signum(crossProductAt(v2, v1, v0));
      }
   }

   /**
    * Left normal of start to end, scaled to ds. For example, (0,0)-(5,0) with ds = 2 gives (0,2).
    * Coincident points give a zero vector.
    */
   private static Point perpendicularOffset(Point start, Point end, double ds) {
      double dx = -(end.y - start.y);
      double dy = end.x - start.x;
      double len = Math.sqrt(dx * dx + dy * dy);
      double xDir;
      double yDir;
      if (len != 0.0D) {
         xDir = dx / len;
         yDir = dy / len;
      } else {
         yDir = 0.0D;
         xDir = 0.0D;
      }

      return new Point(ds * xDir, ds * yDir, 0.0D);
   }

   /**
    * Tests whether p lies on the ray from p1 through p0. The distance along the ray is not bounded
    * by p0.
    */
   private static boolean isPointOnSegment(Point p, Point p0, Point p1) {
      if (isNearZero(crossProductAt(p, p0, p1))) {
         double dotProduct = dotProductAt(p, p0, p1);
         if (dotProduct > 0.0D || isNearZero(dotProduct)) {
            return true;
         }
      }

      return false;
   }

   private static double planarLength(Point p) {
      return Utilities.getLength(p.x, p.y);
   }

   /**
    * The cosine is clamped to [-1,1] so that rounding just outside the range cannot make acos
    * return NaN. The result is unsigned, in [0, PI].
    */
   private static double angleBetween(Point v1, Point v2) {
      double len1 = planarLength(v1);
      double len2 = planarLength(v2);
      double dot = dotProduct(v1, v2);
      double a = dot / (len1 * len2);
      if (a > 1.0D) {
         a = 1.0D;
      } else if (a < -1.0D) {
         a = -1.0D;
      }

      return Math.acos(a);
   }

   /**
    * Java's % keeps the sign, so negative remainders are shifted up. For example, -PI/2 becomes
    * 3PI/2.
    */
   private static double normalizeAngle(double angle) {
      double res = angle % TWO_PI;
      if (res < 0.0D) {
         res += TWO_PI;
      }

      return res;
   }

   // Angle from v1 to v2 in [0, 2*PI)
   private static double signedAngleBetween(Point v1, Point v2) {
      // The counterclockwise angle from v1 to v2. For example, v1 = (1,0) and v2 = (0,-1) give
      // -PI/2, which wraps to 3PI/2. If either vector has near-zero length, the result is 0.
      double l1 = planarLength(v1);
      double l2 = planarLength(v2);
      if (isNearZero(l1 * l2)) {
         return 0.0D;
      } else {
         double sign = Math.signum(crossProduct(v1, v2));
         double angle = angleBetween(v1, v2);
         if (sign != 0.0D) {
            angle *= sign;
         }

         if (angle < 0.0D) {
            angle = TWO_PI + angle;
         }

         return angle;
      }
   }

   private static double dotProduct(Point left, Point right) {
      return left.x * right.x + left.y * right.y;
   }

   private static double crossProduct(Point left, Point right) {
      return left.x * right.y - left.y * right.x;
   }

   /**
    * Planar cross product of p - p1 and p0 - p1. It is zero when the three points are collinear.
    */
   private static double crossProductAt(Point p, Point p0, Point p1) {
      double px = p.x - p1.x;
      double py = p.y - p1.y;
      double bx = p0.x - p1.x;
      double by = p0.y - p1.y;
      return px * by - bx * py;
   }

   /**
    * Planar dot product of p - p1 and p0 - p1. It is positive when p and p0 lie on the same side
    * of p1.
    */
   private static double dotProductAt(Point p, Point p0, Point p1) {
      double px = p.x - p1.x;
      double py = p.y - p1.y;
      double bx = p0.x - p1.x;
      double by = p0.y - p1.y;
      return px * bx + py * by;
   }

   /**
    * Moves the given point in place, changing only x and y, and returns it. It allocates a new
    * point only when given null.
    */
   public static Point addScaledVector(Point point, Point direction, double scale) {
      if (point == null) {
         point = new Point();
      }

      Point p = point;
      p.x += direction.x * scale;
      p.y += direction.y * scale;
      return p;
   }

   /**
    * connectingSegment passes A, P, B, Q here. The first test asks whether B is within the
    * tolerance ahead of A along A to P, and the second whether A is ahead of B along B to Q.
    */
   private static boolean segmentsCross(Point startA, Point startB, Point endA, Point endB) {
      boolean segmentsCross = isOnSegmentWithin(startB, endA, startA, SIN_ONE_DEGREE);
      if (segmentsCross) {
         segmentsCross = isOnSegmentWithin(endB, startA, endA, SIN_ONE_DEGREE);
      }

      return segmentsCross;
   }

   /**
    * The angular tolerance compares |cross| with the product of both lengths times allowedSin. For
    * example, with lengths 10 and 20 and sin 1° ≈ 0.01745, |cross| must be below about 3.49. The
    * dot product then requires the same direction, not the opposite one.
    */
   private static boolean isOnSegmentWithin(Point p, Point start, Point end, double allowedSin) {
      double lineLength = p.distance(end);
      double len2 = start.distance(end);
      double cross = crossProductAt(p, start, end);
      if (isNearZero(cross) || isLessThan(cross, lineLength * len2 * allowedSin)) {
         double dp = dotProductAt(p, start, end);
         if (dp > 0.0D || isNearZero(dp)) {
            return true;
         }
      }

      return false;
   }

   // Returns null for parallel lines
   private static Point lineIntersection(Point p0, Point p1, Point p2, Point p3) {
      // Solves n1·x = n1·p0 and n2·x = n2·p2 as x = ((n2·p2) d1 - (n1·p0) d2) / (d1·n2) for the
      // infinite lines. For example, the x-axis and the vertical line through (5,-1) and (5,1)
      // give c0 = 0, c2 = -5 and d1·n2 = -1, so the result is (5,0).
      Point intersection = null;
      Point d1 = planarUnitDirection(p0, p1);
      Point d2 = planarUnitDirection(p2, p3);
      double dirCross = crossProductAt(d1, d2, ORIGIN);
      if (isNearZero(dirCross)) {
         return intersection;
      } else {
         Point normal1 = perpendicularOffset(p0, p1, 1.0D);
         Point normal2 = perpendicularOffset(p2, p3, 1.0D);
         double dot0 = dotProduct(p0, normal1);
         double dot2 = dotProduct(p2, normal2);
         double projD1onN2 = dotProduct(d1, normal2);
         Point modNormal1 = new Point(d1);
         scalePoint(modNormal1, dot2);
         Point modNormal2 = new Point(d2);
         scalePoint(modNormal2, dot0);
         Point unscaledModif = new Point(modNormal1);
         unscaledModif.sub(modNormal2);
         Point modif = unscaledModif;
         scalePoint(unscaledModif, 1.0D / projD1onN2);
         intersection = modif;
         return modif;
      }
   }

   public static double laneWidthFactor(RoadNetwork network) {
      // A lane width of 15 gives 1, and narrower lanes scale linearly, capped at 1. For example, a
      // width of 6 gives 0.4.
      return Math.min(1.0D, network.getLaneWidth() / 15.0D);
   }

   public static double offsetOfNearestPoint(Iterable<? extends MarkupSegment> path, Point p) {
      // Returns the 2D offset along the path of the point nearest to p. The first segment with the
      // smallest squared distance wins ties. The result is its starting 2D offset plus the
      // position of p's projection on it.
      double soFar = 0.0D;
      double minDistance = Integer.MAX_VALUE;
      double resultOffset = 0.0D;
      MarkupSegment resultSegment = null;

      for(MarkupSegment segment : path) {
         double distance = segment.getDistanceSq(p.x, p.y);
         if (distance < minDistance) {
            minDistance = distance;
            resultSegment = segment;
            resultOffset = soFar;
         }

         soFar += segment.length2D();
      }

      return resultOffset + offsetOfPointOnSegment(resultSegment, p);
   }

   public static double offsetOfPointOnSegment(MarkupSegment segment, Point p) {
      Point projection = new Point();
      segment.getNearestPoint(p.x, p.y, projection);
      // The segment's own offset for the projection is scaled by length2D / length. For example, a
      // segment with plan length 8 and full length 10 maps an offset of 5 to 4.
      return segment.getOffsetOfPoint(projection.x, projection.y) * segment.length2D() / segment.length();
   }

   public static double offsetFromCurve(double curveOffset, CircularCurveImpl curve, List<MarkupSegment> segments) {
      // The curve offset is converted with lengthAlong before evaluating the curve. The resulting
      // point is then located on the other path by its 2D offset there.
      double offset = lengthAlong(curve, curveOffset);
      Point p = curve.getPointAtOffset(offset, null);
      return offsetOfNearestPoint(segments, p);
   }

   public static final String toSvgPath(List<MarkupSegment> segments) {
      // A single move command at the start, so the segments are drawn as one connected path.
      return toSvgPathString(segments, true);
   }

   /**
    * Returns the z coordinates of the segment ends as "startZ,endZ " for each segment, the 3D companion of {@link #toSvgPath(List)}.
    */
   public static final String to3dPath(List<? extends MarkupSegment> segments) {
      StringBuilder zs = new StringBuilder();
      for (MarkupSegment s : segments) {
         // Each pair is followed by a space, including the last one. An empty list gives an empty
         // string.
         zs.append(SVGUtils.svgNumberFormat(s.getStartZ())).append(",").append(SVGUtils.svgNumberFormat(s.getEndZ())).append(" ");
      }
      return zs.toString();
   }

   public static final String toSegmentsString(List<MarkupSegment> segments) {
      // One data string per segment, separated by colons, with no leading or trailing separator.
      StringJoiner joiner = new StringJoiner(":");
      Iterator<MarkupSegment> iterator = segments.iterator();

      while(iterator.hasNext()) {
         MarkupSegment s = iterator.next();
         joiner.add(s.toDataString());
      }

      return joiner.toString();
   }

   // With moveToAtTheStart only the first segment gets a move command, otherwise every segment does
   public static final String toSvgPathString(List<MarkupSegment> polySegments, boolean moveToAtTheStart) {
      // The move command is "M", then x, a space, y and a space, followed by the segment's own
      // commands. The loop's update clause clears firstSegment after each segment. An empty list
      // gives "".
      StringBuilder path = new StringBuilder("");
      boolean firstSegment = true;

      for(Iterator<MarkupSegment> iterator = polySegments.iterator(); iterator.hasNext(); firstSegment = false) {
         MarkupSegment s = iterator.next();
         if (firstSegment || !moveToAtTheStart) {
            path.append(new StringBuilder("M").append(SVGUtils.svgNumberFormat(s.getStartX())).append(" ").append(SVGUtils.svgNumberFormat(s.getStartY())).append(" ").toString());
         }

         path.append(s.getSvgPathCommands());
      }

      return path.toString();
   }

   // One of the two circular parts of a MarkupSegmentArc
   private static class ArcState {
      /**
       * A mutable working copy with angles in radians. sweepAngle times sweepSign is the signed
       * sweep that arcFromStates passes on, and the geometry is x and y about the centre. Its
       * height runs from startZ to endZ.
       */
      double centerX;
      double centerY;
      double startZ;
      double endZ;
      double radius;
      double startAngle;
      double sweepAngle;
      double sweepSign;

      ArcState() {
      }

      /**
       * The start part spans from the segment's start height to the join height; the end part
       * spans from the join height to the end height.
       */
      ArcState(MarkupSegmentArc segment, boolean isStartArc) {
         if (isStartArc) {
            this.centerX = segment.getStartArcCenterX();
            this.centerY = segment.getStartArcCenterY();
            this.startZ = segment.getStartZ();
            this.endZ = segment.getJoinZ();
            this.radius = segment.getStartArcRadius();
            this.startAngle = segment.getStartArcStartAngle();
            this.sweepAngle = segment.getStartArcAngle();
            this.sweepSign = segment.getStartArcSign();
         } else {
            this.centerX = segment.getEndArcCenterX();
            this.centerY = segment.getEndArcCenterY();
            this.startZ = segment.getJoinZ();
            this.endZ = segment.getEndZ();
            this.radius = segment.getEndArcRadius();
            this.startAngle = segment.getEndArcStartAngle();
            this.sweepAngle = segment.getEndArcAngle();
            this.sweepSign = segment.getEndArcSign();
         }

         this.clampDegenerate();
      }

      /**
       * The parameters are in degrees with the opposite angle direction, so they are negated and
       * converted. For example, a sweep of 90 becomes sweepAngle PI/2 with sign -1.
       */
      ArcState(SegmentFactory.ArcParameters arcStat, double startZ, double endZ) {
         this.centerX = arcStat.centerX;
         this.centerY = arcStat.centerY;
         this.radius = arcStat.radius;
         this.startAngle = Math.toRadians(-arcStat.startAngle);
         this.sweepAngle = Math.abs(Math.toRadians(arcStat.sweepAngle));
         this.sweepSign = Math.signum(-arcStat.sweepAngle);
         this.startZ = startZ;
         this.endZ = endZ;
         this.clampDegenerate();
      }

      public boolean isDegenerate() {
         // Degenerate when the planar arc length, radius times sweep, is below 0.01. The sign is
         // ignored.
         return MarkupSegmentOps.isLessThan(this.radius * this.sweepAngle, 0.01D);
      }

      /**
       * Zeroing radius and sweep makes length2 report only the height change, and makes
       * pointAtAngle return the centre.
       */
      void clampDegenerate() {
         if (this.isDegenerate()) {
            this.radius = 0.0D;
            this.sweepAngle = 0.0D;
         }

      }

      /**
       * Combines the arc length and the height change like a helix. For example, an arc length of
       * 3 with dz = 4 gives 5.
       */
      public double length2() {
         double dz = this.endZ - this.startZ;
         return Utilities.getLength(Math.abs(this.radius * this.sweepAngle), dz);
      }

      /**
       * A degenerate part is a single point held in the centre fields, which resetTo sets.
       */
      private Point pointAtAngle(double angle, double z) {
         double px = this.centerX;
         double py = this.centerY;
         if (!this.isDegenerate()) {
            px = Math.cos(angle) * this.radius + this.centerX;
            py = Math.sin(angle) * this.radius + this.centerY;
         }

         return new Point(px, py, z);
      }

      public Point startPoint() {
         return this.pointAtAngle(this.startAngle, this.startZ);
      }

      public Point endPoint() {
         return this.pointAtAngle(this.startAngle + this.sweepSign * this.sweepAngle, this.endZ);
      }

      /**
       * The current end point is read before the start angle changes, so it stays fixed while
       * setSweepTo recomputes the sweep.
       */
      public void moveStart(Point startPoint) {
         if (this.isDegenerate()) {
            this.resetTo(startPoint);
         } else {
            Point end = this.endPoint();
            this.startAngle = this.angleOfPoint(startPoint);
            this.setSweepTo(end);
         }

      }

      /**
       * angleOf measures from the start in the current sweep direction. Its magnitude becomes the
       * sweep and its sign the direction.
       */
      public void setSweepTo(Point point) {
         this.sweepAngle = this.angleOf(point);
         this.sweepSign = Math.signum(this.sweepAngle);
         this.sweepAngle = Math.abs(this.sweepAngle);
      }

      @Override
      public String toString() {
         Point start = this.startPoint();
         Point end = this.endPoint();
         String se = String.format(Locale.US, "start(%.1f; %.1f), end(%.1f; %.1f)", start.x, start.y, end.x, end.y);
         return String.format(Locale.US, "l=%.1f center=(%.1f; %.1f), r=%.1f, s=%.1f, a=%.1f, %s", this.length2(), this.centerX, this.centerY, this.radius, this.startAngle, this.sweepAngle, se);
      }

      public void shrink(double separationDistance) {
         // Counterclockwise parts (sign +1) shrink and clockwise parts grow. The radius never goes
         // below 0, and a result too small becomes degenerate.
         this.radius = Math.max(0.0D, this.radius - this.sweepSign * separationDistance);
         this.clampDegenerate();
      }

      public Point center() {
         // The mid height is stored in z, but angleOfPoint reads only x and y.
         return new Point(this.centerX, this.centerY, this.startZ + (this.endZ - this.startZ) / 2.0D);
      }

      /**
       * The radius and angles are left unchanged. Callers either set the radius to 0 or use this
       * on parts that are already degenerate.
       */
      public void resetTo(Point startPoint) {
         this.centerX = startPoint.x;
         this.centerY = startPoint.y;
         this.startZ = startPoint.z;
         this.endZ = startPoint.z;
      }

      // Angle of the point measured from the given angle in the sweep direction
      public double angleOffset(Point point, double offset) {
         // With a positive sweep sign the result is in [0, 2PI); with a negative sign it is in
         // (-2PI, 0]. For example, a point at PI/2 measured from 3PI/2 gives -PI, which becomes PI
         // for sign +1 and stays -PI for sign -1.
         double pointAngle = this.angleOfPoint(point);
         double angleOffset = pointAngle - MarkupSegmentOps.normalizeAngle(offset);
         if (angleOffset < 0.0D) {
            angleOffset = this.sweepSign < 0.0D ? angleOffset : MarkupSegmentOps.TWO_PI + angleOffset;
         } else {
            angleOffset = this.sweepSign < 0.0D ? angleOffset - MarkupSegmentOps.TWO_PI : angleOffset;
         }

         return angleOffset % MarkupSegmentOps.TWO_PI;
      }

      public double angleOf(Point point) {
         return this.angleOffset(point, this.startAngle);
      }

      public double angleOfPoint(Point point) {
         // The polar angle of the point around the centre, counterclockwise from the x axis, in
         // [0, 2PI).
         Point p = MarkupSegmentOps.subtractPoints(point, this.center());
         return MarkupSegmentOps.signedAngleBetween(MarkupSegmentOps.UNIT_X, p);
      }

      public boolean isOnCircle(Point startTrim) {
         // Within 0.01 of the radius on either side of the circle. A degenerate part never
         // matches.
         if (this.isDegenerate()) {
            return false;
         } else {
            double dist = Math.hypot(startTrim.x - this.centerX, startTrim.y - this.centerY);
            return MarkupSegmentOps.isLessThan(this.radius - dist, 0.01D);
         }
      }
   }
}
