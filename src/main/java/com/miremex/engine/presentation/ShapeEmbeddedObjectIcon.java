/*
 * Draws an embedded agent's model-elements group at this shape's position. The agent is either
 * fixed at construction or re-read as the first element of a population on each structural update.
 * Changing the embedded agent moves ownership of model-elements groups: the old agent's group gets
 * a null owner and the new one's gets this icon. Hit testing, SVG positioning, SVG updates, state
 * reset and element lookup all pass through to that group, offset by the group's icon offset.
 */
package com.miremex.engine.presentation;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Presentable;
import com.miremex.engine.gui.SVGCommand;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.internal.presentation.SharedUtils;

import java.util.List;

@MireMexInternalAPI
public class ShapeEmbeddedObjectIcon extends Shape {

   private static final long serialVersionUID = -406130619750328026L;

   /**
    * Transient and outside default serialization; restoreOwner sets it again when given an Agent.
    */
   @MireMexCustomSerialization
   private transient Presentable owner;

   private Agent embeddedObject;

   /**
    * Stays null for icons built around a fixed agent, which stops
    * updateDynamicPropertiesStructural from replacing the agent.
    */
   private final AgentList<?> population;

   public ShapeEmbeddedObjectIcon(Agent owner, boolean publicViewable, double x, double y, AgentList<?> population) {
      this.owner = owner;
      this.publicAccess = publicViewable;
      this.x = x;
      this.y = y;
      this.population = population;
   }

   public ShapeEmbeddedObjectIcon(Agent owner, boolean publicViewable, double x, double y, Agent embeddedObject) {
      // Calls the population constructor with a null population, then links the given agent.
      this(owner, publicViewable, x, y, (AgentList)null);
      setEmbeddedObject(embeddedObject);
   }

   @Override
   public Agent getPresentable() {
      // The cast holds because both constructors take an Agent and restoreOwner assigns only
      // Agents.
      return (Agent)owner;
   }

   public AgentList<?> getPopulation() {
      return population;
   }

   public Agent getEmbeddedObject() {
      return embeddedObject;
   }

   private void setEmbeddedObject(Agent newAgent) {
      // Reassigning the same agent, or null to null, changes no owners and marks nothing.
      if (this.embeddedObject == newAgent) return;
      if (this.embeddedObject != null) linkModelElementsOwner(this.embeddedObject, null);
      // Only the move from no agent to some agent marks DIRTY_EMBEDDED_OBJECT; switching agents or
      // clearing does not.
      if (this.embeddedObject == null && newAgent != null) markDirty(DefaultStyles.DIRTY_EMBEDDED_OBJECT);
      this.embeddedObject = newAgent;
      if (this.embeddedObject != null) linkModelElementsOwner(this.embeddedObject, this);
   }

   @MireMexInternalAPI
   public void deactivate() {
      this.setEmbeddedObject(null);
   }

   private static void linkModelElementsOwner(Agent agent, ShapeEmbeddedObjectIcon owner) {
      // An agent without a model-elements group needs no relinking.
      ShapeModelElementsGroup modelShapeGroup = agent.getModelElementsShape();
      if (modelShapeGroup != null)
         modelShapeGroup.setOwner_xjal(owner);
   }

   @Deprecated
   @MireMexInternalCodegenAPI
   @Override
   public void restoreOwner(Object parentBefore) {
      if (parentBefore instanceof Agent) {
         owner = (Agent)parentBefore;
      } else {
         super.restoreOwner(parentBefore);
      }
   }

   @Override
   @MireMexInternalAPI
   public boolean updateDynamicPropertiesStructural(boolean checkPublic) {
      // The population is re-read before the superclass update; an empty population clears the
      // agent and unlinks its group.
      if (population != null) setEmbeddedObject(!population.isEmpty() ? population.get(0) : null);
      // When the superclass reports false, the method returns early and the embedded group is not
      // updated, though the agent may already have changed.
      if (!super.updateDynamicPropertiesStructural(checkPublic)) return false;
      if (embeddedObject != null) {
         ShapeModelElementsGroup modelGroup = embeddedObject.getModelElementsShape();
         if (modelGroup != null) {
            // The embedded group is always updated with checkPublic true, whatever was passed in.
            modelGroup.updateDynamicPropertiesStructural(true);
         }
      }
      return true;
   }

   @Override
   public boolean contains(double xp, double yp) {
      // With nothing embedded, or no group to draw, the icon never counts as hit.
      if (embeddedObject == null || embeddedObject.getModelElementsShape() == null) return false;
      ShapeModelElementsGroup modelGroup = embeddedObject.getModelElementsShape();
      double lx = DefaultStyles.toLocalX(xp, yp, x, y, rotation, scaleX), ly = DefaultStyles.toLocalY(xp, yp, x, y, rotation, scaleY);
      // Local coordinates are shifted by the group's icon offset before the agent is asked. For
      // example, local (2, 2) with offset (5, −3) is tested as (7, −1).
      return embeddedObject.iconContains(lx + modelGroup.getIconOffsetX(), ly + modelGroup.getIconOffsetY());
   }

   @Override
   public final Shape clone() {
      return super.clone();
   }

   @Override
   protected Shape copyWithGroup(ShapeGroup group) {
      // Always throws, so embedded-object icons cannot be copied into a group.
      throw new UnsupportedOperationException(SharedUtils.formatSafe(Messages.OPERATION_UNSUPPORTED_FOR, Messages.EMBEDDED_OBJECT_ICON));
   }

   @Override
   protected String getSVGTag() {
      return "g";
   }

   @Override
   protected void addPositionAttributes(List<String> keys, List<String> values) {
      // No position attributes are written while nothing is embedded.
      if (embeddedObject == null || embeddedObject.getModelElementsShape() == null) return;
      final ShapeModelElementsGroup modelGroup = embeddedObject.getModelElementsShape();
      double ox = modelGroup.getIconOffsetX(), oy = modelGroup.getIconOffsetY();
      // Subtracting the offset puts the group's offset point at this shape's x and y. For example,
      // x = 100 and offset 20 give 80.
      DefaultStyles.addPosition(keys, values, getX() - ox, getY() - oy);
   }

   @Override
   @MireMexInternalAPI
   public SVGElement updateSVGProperties(List<SVGCommand> commands, ShapeDrawMode drawMode, boolean isRun, SVGElement container, SVGElement lastUpdatedChild) {
      // If the superclass returns null, the method returns null and the embedded group is not
      // updated.
      if (super.updateSVGProperties(commands, drawMode, isRun, container, lastUpdatedChild) == null) return null;
      if (embeddedObject != null && embeddedObject.getModelElementsShape() != null) {
         // The group is drawn with this icon's draw mode narrowed to the requested one, isRun
         // forced to true, and this icon as its container.
         embeddedObject.getModelElementsShape().updateSVGProperties(commands, getDrawMode().intersection(drawMode), true, this, null);
      }
      // The incoming container is returned, not the superclass result.
      return container;
   }

   @Override
   @MireMexInternalAPI
   public void resetSVGState() {
      super.resetSVGState();
      if (embeddedObject != null && embeddedObject.getModelElementsShape() != null) {
         // Resets the embedded group's SVG state together with this shape's own.
         embeddedObject.getModelElementsShape().resetSVGState();
      }
   }

   @Override
   @MireMexInternalAPI
   public SVGElement findSVGElement(long id) {
      // This shape's own elements are searched first; the embedded group is searched only when
      // nothing matched.
      SVGElement res = super.findSVGElement(id);
      if (res != null) {
         return res;
      }
      if (embeddedObject != null && embeddedObject.getModelElementsShape() != null) {
         return embeddedObject.getModelElementsShape().findSVGElement(id);
      } else {
         return null;
      }
   }
}
