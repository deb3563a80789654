/*
 * Lists three drawing modes, each holding 2D and 3D capability flags and the string used for it in
 * SVG. Each constant defines its own intersection. SHAPE_DRAW_2D3D gives back the other mode as it
 * is. SHAPE_DRAW_2D and SHAPE_DRAW_3D give back themselves when the other mode covers their
 * dimension, and null otherwise. limitBy turns that null into a runtime error, and intersects is a
 * flag-only yes/no test.
 */
package com.miremex.engine.presentation;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexLegacyAPI;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.EngineUtilities;

public enum ShapeDrawMode {
   SHAPE_DRAW_2D3D(true, true, "2D3D") {
      @Override
      public ShapeDrawMode intersection(ShapeDrawMode otherMode) {
         // otherMode is returned as is, so SHAPE_DRAW_2D3D.intersection(null) yields null and
         // limitBy would then throw.
         return otherMode;
      }
   },
   SHAPE_DRAW_2D(true, false, "2D") {
      @Override
      public ShapeDrawMode intersection(ShapeDrawMode otherMode) {
         // For example, SHAPE_DRAW_2D.intersection(SHAPE_DRAW_3D) is null, while intersecting it
         // with SHAPE_DRAW_2D3D gives SHAPE_DRAW_2D.
         return (otherMode == SHAPE_DRAW_2D || otherMode == SHAPE_DRAW_2D3D) ? this : null;
      }
   },
   SHAPE_DRAW_3D(false, true, "3D") {
      @Override
      public ShapeDrawMode intersection(ShapeDrawMode otherMode) {
         return (otherMode == SHAPE_DRAW_3D || otherMode == SHAPE_DRAW_2D3D) ? this : null;
      }
   };

   private final boolean draws2D, draws3D;
   private final String svgString;

   ShapeDrawMode(boolean draws2D, boolean draws3D, String svgString) {
      this.draws2D = draws2D;
      this.draws3D = draws3D;
      this.svgString = svgString;
   }

   public boolean has2D() {
      return draws2D;
   }

   public boolean has3D() {
      return draws3D;
   }

   @MireMexInternalAPI
   public String getSVGString() {
      return svgString;
   }

   /**
    * Returns the draw mode, which is present in both this draw mode and another.
    */
   @MireMexInternalAPI
   public abstract ShapeDrawMode intersection(ShapeDrawMode otherMode);

   /**
    * See {@link #intersection(ShapeDrawMode)}.
    */
   @MireMexInternalAPI
   public ShapeDrawMode limitBy(ShapeDrawMode otherMode) {
      ShapeDrawMode result = intersection(otherMode);
      if (result != null) {
         return result;
      } else {
         // The error message is formatted with both modes, so callers get an exception instead of
         // a null mode.
         throw EngineUtilities.formatRuntimeError(Messages.DRAW_MODES_INCOMPATIBLE, this, otherMode);
      }
   }

   @MireMexLegacyAPI()
   public boolean intersects(ShapeDrawMode m) {
      // True when the two modes share at least one of 2D or 3D; a null argument gives false.
      if (m == null || !(this.draws2D && m.draws2D || this.draws3D && m.draws3D)) return false;
      return true;
   }

}
