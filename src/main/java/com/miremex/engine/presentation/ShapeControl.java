/*
 * Abstract base for rectangular control shapes owned by a Presentable; it keeps a width, height
 * and enabled flag and turns them into SVG attributes. Each setter marks its dirty flag only when
 * the stored value really changes. Hit testing and random sampling both work on the rectangle
 * width × height in the shape's local frame. executeAction runs the overridable action hook and
 * then lets an Agent owner react through onChange. Copying into a group is refused, and
 * restoreOwner reattaches a Presentable owner directly.
 */
package com.miremex.engine.presentation;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.Point;
import com.miremex.engine.Presentable;
import com.miremex.engine.internal.ControlElement;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.AgentTypeRegistry;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.internal.presentation.SharedUtils;

import java.util.List;
import java.util.Random;

public abstract class ShapeControl extends Shape implements ControlElement {

   private static final long serialVersionUID = -6664736475155082359L;

   public enum ValueType {
      TYPE_DOUBLE,
      TYPE_INT,
      TYPE_STRING
   }

   /**
    * Static aliases of the ValueType constants, so code in or under this class can name them
    * without the enum prefix.
    */
   public static final ValueType TYPE_DOUBLE = ValueType.TYPE_DOUBLE;
   public static final ValueType TYPE_INT = ValueType.TYPE_INT;
   public static final ValueType TYPE_STRING = ValueType.TYPE_STRING;

   /**
    * This method is called when the control's action is executed.
    * Override this method to implement the action you need.
    */
   @MireMexInternalCodegenAPI
   public void action() {}

   /**
    * Set the value or text to default depending on the control's component.
    */
   public void setValueToDefault() {}

   /**
    * Transient, so default Java serialization leaves it unset; restoreOwner is where a Presentable
    * owner is put back.
    */
   @MireMexCustomSerialization
   protected transient Presentable presentable;

   protected double width;
   protected double height;

   protected boolean enabled;

   /**
    * Allows or disallows user editing of the control.
    */
   public void setEnabled(boolean enabled) {
      // The early return keeps an unchanged value from marking DIRTY_ENABLED, so no redundant SVG
      // update follows.
      if (enabled == this.enabled) return;
      this.enabled = enabled;
      markDirty(DefaultStyles.DIRTY_ENABLED);
   }

   /**
    * Returns true if the control can be edited by user.
    */
   public boolean isEnabled() {
      return enabled;
   }

   /**
    * The width of control
    */
   public void setWidth(double width) {
      // The == test means NaN never counts as unchanged, so setting NaN always marks DIRTY_SIZE.
      if (width == this.width) return;
      this.width = width;
      markDirty(DefaultStyles.DIRTY_SIZE);
   }

   /**
    * The width of control
    */
   public double getWidth() {
      return width;
   }

   /**
    * The height of control
    */
   public void setHeight(double height) {
      if (height == this.height) return;
      this.height = height;
      markDirty(DefaultStyles.DIRTY_SIZE);
   }

   /**
    * The height of control
    */
   public double getHeight() {
      return height;
   }

   @Override
   public Point randomPointInside(Random RNG) {
      // Samples within the width × height rectangle handed to DefaultStyles, the same rectangle
      // contains tests against.
      return DefaultStyles.randomPointInRect(this, RNG, width, height);
   }

   /**
    * Fields are assigned directly rather than through the setters, so construction marks no dirty
    * flags.
    */
   protected ShapeControl(Presentable owner, boolean publicAccess, double x, double y, double width, double height, boolean enabled) {
      this.presentable = owner;
      this.publicAccess = publicAccess;
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      this.enabled = enabled;
   }

   @MireMexInternalAPI
   public void executeAction() {
      // The owner's onChange runs after action, so an Agent owner sees whatever state the action
      // changed.
      action();
      Presentable owner = getPresentable();
      if(owner instanceof Agent)
         ((Agent) owner).onChange();
   }

   /**
    * Throws a RuntimeException formatted with the concrete class's simple name when the owner has
    * an engine whose registry state is 0. With no engine the check is skipped.
    */
   final void checkEngineState() {
      Presentable presentable = this.presentable;
      Engine engine = presentable.getEngine();
      if (engine != null && ((AgentTypeRegistry) engine.getVMethods()).getState() == 0) {
         throw EngineUtilities.keepLastStackFrame(new RuntimeException(SharedUtils.formatSafe(Messages.CONTROL_USED_TOO_EARLY, this.getClass().getSimpleName())));
      }
   }

   @Override
   public boolean contains(double x, double y) {
      // The query point is first mapped into the local frame using position, rotation and the
      // separate x and y scales. Only then is it tested against the unrotated width × height
      // rectangle.
      return DefaultStyles.isInsideRectangle(DefaultStyles.toLocalX(x, y, this.x, this.y, rotation, scaleX),
              DefaultStyles.toLocalY(x, y, this.x, this.y, rotation, scaleY), this.width, this.height);
   }

   @Override
   public Presentable getPresentable() {
      return presentable;
   }

   @Deprecated
   @MireMexInternalCodegenAPI
   @Override
   public void restoreOwner(Object parentBefore) {
      // A Presentable becomes the owner directly; any other object is left to Shape's handling.
      if(parentBefore instanceof Presentable) {
         presentable = (Presentable)parentBefore;
      } else {
         super.restoreOwner(parentBefore);
      }
   }

   @Override
   protected Shape copyWithGroup(ShapeGroup group) {
      // Always throws, so controls can never be copied into a ShapeGroup.
      throw new UnsupportedOperationException(Messages.CONTROL_COPY_UNSUPPORTED);
   }

   @Override
   public Shape clone() {
      return super.clone();
   }

   @Override
   protected void collectSVGAttributes(List<String> keys, List<String> values, boolean isRun) {
      super.collectSVGAttributes(keys, values, isRun);
      // The enabled attribute is sent only while DIRTY_ENABLED is set, whereas width and height
      // are added on every postSVGShapeSpecificAttributes call.
      if (isDirty(DefaultStyles.DIRTY_ENABLED)) addEnabledAttribute(keys, values);
   }

   protected void addEnabledAttribute(List<String> keys, List<String> values) {
      DefaultStyles.addAttribute(keys, values, "enabled", enabled);
   }

   @Override
   public void postSVGShapeSpecificAttributes(List<String> keys, List<String> values, boolean isRun) {
      super.postSVGShapeSpecificAttributes(keys, values, isRun);
      DefaultStyles.addAttribute(keys, values, "width", getWidth());
      DefaultStyles.addAttribute(keys, values, "height", getHeight());
   }
}
