package com.miremex.engine.presentation;

import com.miremex.engine.MireMexCustomProposalPriority;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.MireMexLegacyAPI;
import com.miremex.engine.Locatable2D;
import com.miremex.engine.Point;
import com.miremex.engine.Presentable;
import com.miremex.engine.gui.ExperimentHost;
import com.miremex.engine.gui.IExperimentHost;
import com.miremex.engine.gui.SVGCommand;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.OwnerRestorable;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.internal.presentation.SharedUtils;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Abstract base class for all shapes.
 * To remove the group owning the shape pass {@code null} into a group owning the copy.
 * For elements of replicated shapes, {@link #copyWithGroup(ShapeGroup)} is used to create the copies.
 */
public abstract class Shape implements OwnerRestorable, Serializable, Cloneable, Locatable2D, LevelElement, SVGElement
{
  private static final long serialVersionUID = -4238647246355254248L;

  /**
   * Zero means the shape has no SVG element. The next render then allocates an id and sends a "C"
   * command.
   */
  protected transient long svgId;
  /**
   * Bitmask of changed attribute groups. -1 marks every group dirty, so the first render after a
   * reset sends all attributes.
   */
  private transient int dirtyFlags;

  protected boolean visible;
  protected boolean publicAccess;
  protected double x;
  protected double y;
  protected double rotation;
  protected double scaleX;
  protected double scaleY;

  @MireMexCustomSerialization
  private transient ShapeGroup group;
  @MireMexCustomSerialization
  private transient Level level;

  @MireMexCustomProposalPriority(-1)
  public static final String UNKNOWN_NAME = Messages.UNKNOWN_SHAPE_NAME;



  public Shape()
  {
    resetTransientState();

    visible = true;
    publicAccess = true;
    x = 0.0;
    y = 0.0;
    rotation = 0.0;
    scaleX = 1.0;
    scaleY = 1.0;
  }

  @MireMexCustomProposalPriority(-100)
  public ShapeDrawMode getDrawMode()
  {
    return ShapeDrawMode.SHAPE_DRAW_2D;
  }

  @Override
  public void onAggregatorVisibilityChanged()
  {
    // Hidden shapes have no SVG to remove. Visible ones drop their SVG if the aggregator change
    // made them no longer displayed.
    if(visible)
    {
      refreshSVGVisibility();
    }
  }

  /**
   * Sets the visibility status of this shape.
   *
   * @param val  new visibility status
   */
  public void setVisible(boolean val)
  {
    // Setting the same value does nothing, so no SVG removal is triggered.
    if(val == this.visible) return;
    this.visible = val;
    refreshSVGVisibility();
  }

  private void refreshSVGVisibility()
  {
    // This only removes the SVG. A shape that becomes displayed again is recreated on the next
    // render, because svgId is then 0.
    if(!isDisplayed())
      removeSVGFromOwner(getGroup());
  }

  /**
   * Returns true if a shape and all its higher level elements are set to be visible
   * @return true if  a shape and all its higher level elements are set to be visible
   */
  protected boolean isDisplayed()
  {
    if(!visible) return false;
    Level level = getLevel();
    // A shape without a level counts as displayed when it is visible.
    if(level != null)
    {
      if(!level.isVisible()) return false;
    }
    return true;
  }

  /**
   * Returns visibility status of the shape.
   *
   * @return visibility status
   */
  public boolean isVisible()
  {
    return visible;
  }

  /**
   * Sets X-coordinate of the position of the shape.
   *
   * @param _x  new X-coordinate of the position
   * @see #getX()
   */
  public void setX(double _x)
  {
    // Equal values do not mark the position dirty. NaN never equals itself, so setting NaN always
    // marks it.
    if(_x == x) return;
    x = _x;
    markDirty(DefaultStyles.DIRTY_POSITION);
  }


  /**
   * Returns X-coordinate of the position of the shape.
   *
   * @return X-coordinate of the position
   * @see #setX
   */
  @Override
  public double getX()
  {
    return x;
  }

  /**
   * Sets Y-coordinate of the position of the shape.
   *
   * @param _y  new Y-coordinate of the position
   * @see #getY()
   */
  public void setY(double _y)
  {
    if(_y == y) return;
    y = _y;
    markDirty(DefaultStyles.DIRTY_POSITION);
  }

  /**
   * Returns Y-coordinate of the position of the shape.
   *
   * @return Y-coordinate of the position
   * @see #setY
   */
  @Override
  public double getY()
  {
    return y;
  }

  /**
   * Sets position of the shape <code>(x;&nbsp;y)</code>.
   *
   * @param _x  new X-coordinate of the position
   * @param _y  new Y-coordinate of the position
   */
  public void setPos(double _x, double _y)
  {
    setX(_x);
    setY(_y);
  }

  /**
   * Sets position of the shape to the given position.
   * Is a call to {@link #setPos(double, double)} with the X and Y from the parameter.
   * @param pos new position of the shape
   */
  public void setPos(Point pos)
  {
    // pos must be non-null.
    setPos(pos.x, pos.y);
  }

  /**
   * Returns random point inside the shape using the default random generator of the engine.
   *
   * @return random point inside the shape.
   */
  public Point randomPointInside()
  {
    Presentable presentable = getPresentable();
    // Without an owning group there is no presentable and no engine random generator.
    if(presentable == null)
    {
      throw new RuntimeException(Messages.SHAPE_HAS_NO_PRESENTABLE);
    }
    return randomPointInside(presentable.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Returns random point inside the shape. The base implementation throws {@link UnsupportedOperationException}.
   *
   * @param random  random number generator for sampling
   *
   * @return random point inside the shape.
   */
  public Point randomPointInside(Random random)
  {
    throw new UnsupportedOperationException();
  }


  /**
   * Returns random point inside the shape using default random generator.
   * @return random point inside the shape using default random generator
   */
  Point randomPointInsideDefault()
  {
    Presentable presentable = getPresentable();
    if(presentable == null)
    {
      throw new RuntimeException(Messages.SHAPE_HAS_NO_PRESENTABLE);
    }
    return randomPointInside(presentable.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Returns random point inside the shape. The base implementation throws {@link UnsupportedOperationException}.
   *
   * @param random  random number generator for sampling
   *
   * @return random point inside the shape.
   */
  Point randomPointInsideInternal(Random random)
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Sets rotation of the shape (in degrees).
   *
   * @param _rotation  new rotation of the shape
   */
  public void setRotation(double _rotation)
  {
    if(_rotation == rotation) return;
    this.rotation = _rotation;
    markDirty(DefaultStyles.DIRTY_POSITION);
  }

  /**
   * Returns rotation of the shape (in degrees).
   *
   * @return rotation
   */
  public double getRotation()
  {
    return rotation;
  }


  /**
   * Sets X-scale of the shape.
   *
   * @param val  new scale value
   *
   * @see #getScaleX
   * @see #setScaleY
   */
  public void setScaleX(double val)
  {
    // Scale has its own dirty bit, so a scale change does not resend position attributes.
    if(val == scaleX) return;
    this.scaleX = val;
    markDirty(DefaultStyles.DIRTY_SCALE);
  }


  /**
   * Returns X-scale of the shape.
   *
   * @return scale value
   *
   * @see #setScaleX
   */
  public double getScaleX()
  {
    return scaleX;
  }

  /**
   * Sets Y-scale of the shape.
   *
   * @param val  new scale value
   *
   * @see #getScaleY
   * @see #setScaleX
   */
  public void setScaleY(double val)
  {
    if(val == scaleY) return;
    this.scaleY = val;
    markDirty(DefaultStyles.DIRTY_SCALE);
  }


  /**
   * Returns Y-scale of the shape.
   *
   * @return scale value
   *
   * @see #setScaleY
   */
  public double getScaleY()
  {
    return scaleY;
  }



  /**
   * Sets the scaling coefficients of the shape.
   *
   * @param sx  new scaling coefficient along X-axis
   * @param sy  new scaling coefficient along Y-axis
   */
  public void setScale(double sx, double sy)
  {
    setScaleX(sx);
    setScaleY(sy);
  }

  /**
   * Sets the scaling coefficients of the shape.
   *
   * @param s  new scaling coefficients (along X- and Y-axis)
   */
  public void setScale(double s)
  {
    setScale(s, s);
  }

  /**
   * Sets the group owning this shape; ignored if the shape already has a group and the new one isn't {@code null}.
   * @param newGroup the new owning group
   */
  void setGroup(ShapeGroup newGroup)
  {
    // A shape can only be attached while ungrouped, or detached. Moving from group A to group B
    // must go through null; a direct A->B call is silently ignored here.
    if(group == null || newGroup == null)
    {
      // Called before the assignment so that the SVG is removed from the old owner while it is
      // still known.
      onOwnerChanged(group, newGroup);
      group = newGroup;
    }
  }

  /**
   * Gets the group owning this shape.
   *
   * @return the group owning this shape
   */
  public ShapeGroup getGroup()
  {
    return group;
  }

  /**
   * Returns level this shape is located at. In the case of a shape being in a group
   * (other than the top level presentation group), the level of the group is returned.
   *
   * @return level this shape is located at
   */
  @Override
  public Level getLevel()
  {
    if(group == null || group instanceof ShapeTopLevelPresentationGroup)
    {
      return level;
    }
    else
    {
      return group.getLevel();
    }
  }

  /**
   * Sets level this shape is located at. A shape inside a group (other than the top level presentation group)
   * uses the level of the group and can't be given another one.
   *
   * @param _level  new level this shape belongs to
   */
  @Override
  @MireMexInternalAPI
  public void setLevel(Level _level)
  {
    // Same level: returns before the group check, so no exception is thrown even inside a group.
    if(this.level == _level) return;

    if(group == null || group instanceof ShapeTopLevelPresentationGroup)
    {
      this.level = _level;
    }
    else if(group.getLevel() != _level)
    {
      // A matching level inside a group is accepted silently and is not stored.
      throw new UnsupportedOperationException("Can't set level for the shape inside a group: such shapes use level of the containing group.");
    }
  }

  public String getName()
  {
    return EngineUtilities.getShapeName(this);
  }

  /**
   * Gets presentable of the group owning this shape.
   *
   * @return presentable, or {@code null} if the shape has no group
   */
  public Presentable getPresentable()
  {
    // An ungrouped shape has no presentable; callers such as randomPointInside throw in that case.
    if(group == null) return null;
    return group.getPresentable();
  }

  @MireMexLegacyAPI
  @MireMexCustomProposalPriority(-2)
  public boolean canHandleClick(boolean checkPublic)
  {
    // checkPublic controls the public-access check; visibility is always checked below.
    if(checkPublic && !publicAccess) return false;
    if(!isDisplayed()) return false;
    return true;
  }

  /**
   * Called on click on this shape. The base implementation returns {@code false}.
   * @param x coordinate of the point being clicked
   * @param y coordinate of the point being clicked
   * @return {@code false} in the base class
   */
  @MireMexInternalCodegenAPI
  public boolean onClick(double x, double y)
  {
    return false;
  }

  /**
   * Checks if this shape contains the given point.
   *
   * @param x  x-coordinate of the point to test
   * @param y  y-coordinate of the point to test
   *
   * @return true if this shape contains the point
   */
  public abstract boolean contains(double x, double y);

  /**
   * Updates dynamic properties of the shape. Does nothing in the base class.
   */
  @MireMexInternalCodegenAPI
  public void updateDynamicProperties()
  {

  }

  /**
   * Updates dynamic properties of the shape if it passes the public filter.
   * @param checkPublic whether only public shapes are accepted
   * @return {@code true} if the shape should be drawn, {@code false} otherwise
   *
   * @see #updateDynamicProperties()
   */
  @MireMexInternalAPI
  public boolean updateDynamicPropertiesStructural(boolean checkPublic)
  {
    // When only public shapes are accepted, non-public shapes skip the dynamic update and are
    // reported as not drawable.
    if(!passesPublicFilter(checkPublic)) return false;
    updateDynamicProperties();
    return isDrawable(checkPublic);
  }



  @Deprecated
  @Override
  @MireMexInternalCodegenAPI
  public void restoreOwner(Object owner)
  {
    if(!(owner instanceof ShapeGroup)) return;
    // Sets the group directly, without onOwnerChanged and without any SVG removal. Non-group
    // owners are ignored.
    group = (ShapeGroup) owner;
  }

  protected Shape copyWithGroup(ShapeGroup newGroup)
  {
    Shape copy;
    try
    {
      // super.clone() copies svgId and dirty flags. The reset below gives the copy its own element
      // on first render, with all attributes.
      copy = (Shape) super.clone();
    }
    catch(CloneNotSupportedException cnse)
    {
      throw new RuntimeException(SharedUtils.formatSafe(Messages.CLONE_NOT_SUPPORTED, getClass().getName()), cnse);
    }
    copy.group = newGroup;
    // level is controlled by the group

    copy.resetSVGState();

    return copy;
  }

  @MireMexCustomProposalPriority(-1)
  @Override
  public Shape clone()
  {
    return copyWithGroup(null);
  }

  protected boolean passesPublicFilter(boolean checkPublic)
  {
    // if only public shapes are accepted, a non-public shape doesn't pass
    if(checkPublic && !publicAccess) return false;
    return true;
  }

  /**
   * Checks whether the given shape should be displayed or not. Takes the public filter, visibility, level status and scale into account.
   * @param checkPublic {@code true} if only public shapes are accepted
   * @return whether the shape should be drawn
   */
  protected boolean isDrawable(boolean checkPublic)
  {
    if(!passesPublicFilter(checkPublic)) return false;
    if(!isDisplayed()) return false;
    // A zero scale on either axis makes the shape invisible, so it is not drawn.
    if(scaleX == 0 || scaleY == 0) return false;
    return true;
  }

  /**
   * Configures public access for this shape.
   * @param _publicAccess {@code true} if the shape is public, and {@code false} otherwise
   */
  @MireMexInternalAPI
  public void setPublic_xjal(boolean _publicAccess)
  {
    this.publicAccess = _publicAccess;
  }

  /**
   * Gets whether this shape is public or not.
   * @return {@code true} if the shape is public, and {@code false} otherwise
   */
  @MireMexInternalAPI
  public boolean isPublic_xjal()
  {
    return this.publicAccess;
  }

  @Override
  @MireMexInternalAPI
  public long getSVGId()
  {
    return svgId;
  }

  @MireMexInternalAPI
  @Deprecated
  public boolean isJava2DSwingPresentation()
  {
    return false;
  }

  @MireMexInternalAPI
  @Deprecated
  public boolean isSVGPresentation()
  {
    Presentable presentable = getPresentable();
    if(presentable == null) return false;
    IExperimentHost host = presentable.getExperimentHost();
    return host != null && host instanceof ExperimentHost;
  }

  /**
   * Returns SVG tag for the given shape, or {@code null} if SVG shouldn't be drawn.
   * @return tag for the given shape, or {@code null} if SVG shouldn't be drawn
   */
  protected String getSVGTag()
  {
    return null; // The SVG tag for the new shape can be created in a derived class, otherwise SVG for this shape shouldn't be generated.
  }

  /**
   * Returns {@code true} if the shape should be presented in SVG, even if it was empty.
   * @return {@code true} if the shape should be presented in SVG, even if it was empty
   */
  protected boolean keepsEmptyImage()
  {
    return true;
  }

  protected boolean isVisibleInMode(ShapeDrawMode drawMode, boolean checkPublic)
  {
    // The checkPublic argument is the isRun flag from updateSVGProperties.
    return isDisplayed() && getDrawMode().intersects(drawMode) && (!checkPublic || publicAccess);
  }


  @Override
  @MireMexInternalAPI
  public SVGElement updateSVGProperties(List<SVGCommand> commands, ShapeDrawMode drawMode, boolean isRun, SVGElement parent, SVGElement nextSibling)
  {
    // Hidden, out-of-mode or (when running) non-public shapes return null and leave any existing
    // SVG untouched here.
    if(!isVisibleInMode(drawMode, isRun)) return null; // no visible SVG rendering

    String tag = getSVGTag();

    if(tag == null) return null; // no visible SVG rendering

    String newSVGId;
    boolean created;
    List<String> paramNames = new ArrayList<>();
    List<String> paramValues = new ArrayList<>();

    // Requires an owning group whose host is an ExperimentHost; otherwise the cast or the
    // presentable lookup fails.
    if(svgId == 0)
    {
      svgId = ((ExperimentHost) getPresentable().getExperimentHost()).getFrameProducer().generateNewId();
      created = true;
    }
    else
    {
      created = false;
    }
    newSVGId = String.valueOf(svgId);

    // Commands are inserted at oldSize, so this shape's "C"/"U" precedes the sub-element commands
    // added by prepareSVGCommands.
    int oldSize = commands.size();
    boolean hasContent = prepareSVGCommands(commands, drawMode, isRun);

    if(keepsEmptyImage() || hasContent)
    {
      //add paramNames and paramValues
      collectSVGAttributes(paramNames, paramValues, isRun);

      if(created)
      {
        // Creation-only attributes are added here: the tag, parent and next sibling, and the
        // intersection of this shape's draw mode with the requested one.
        DefaultStyles.addCreationAttributes(paramNames, paramValues, tag, parent, nextSibling, getDrawMode().intersection(drawMode), DefaultStyles.isInteractive(this));

        int paramsCount = paramNames.size();
        String[] paramNamesArray = paramNames.toArray(new String[paramsCount]);
        String[] paramValuesArray = paramValues.toArray(new String[paramsCount]);

        commands.add(oldSize, new SVGCommand("C", newSVGId, paramNamesArray, paramValuesArray));
      }
      else
      {
        int paramsCount = paramNames.size();
        // No "U" command is sent when no dirty attribute produced anything.
        if(paramsCount > 0)
        {
          String[] paramNamesArray = paramNames.toArray(new String[paramsCount]);
          String[] paramValuesArray = paramValues.toArray(new String[paramsCount]);

          commands.add(oldSize, new SVGCommand("U", newSVGId, paramNamesArray, paramValuesArray));
        }
      }
      // Cleared only after the attributes are sent, so changes made while hidden are sent once the
      // shape is shown.
      dirtyFlags = 0;
      return parent;
    }
    else
    {
      // we don't update existing commands, if the shape remains empty. We only add deleted command, if existed
      commands.subList(oldSize, commands.size()).clear();
      // An id allocated in this call was never sent, so releasing it is enough. An older element
      // needs a "D" command.
      if(created)
      {
        svgId = 0;
      }
      else
      {
        removeSVGImage(commands);
      }

      return null;
    }

  }

  /**
   * Prepares the sub-elements of the shape SVG.
   * If this returns {@code false} and {@link #keepsEmptyImage()} is {@code false},
   * the commands added here are discarded and the shape gets no SVG representation.
   * @param commands the list to add the commands to
   * @param drawMode the draw mode
   * @param isRun whether only public shapes are drawn
   * @return {@code true} in case the shape has content, {@code false} otherwise
   */
  protected boolean prepareSVGCommands(List<SVGCommand> commands, ShapeDrawMode drawMode, boolean isRun)
  {
    return true;
  }


  @MireMexInternalAPI
  public final void removeSVGImage(List<SVGCommand> commands)
  {
    // Never rendered: no "D" command is sent.
    if(svgId == 0) return;
    commands.add(new SVGCommand("D", String.valueOf(svgId), null, null));
    resetSVGState();
  }

  @Override
  @MireMexInternalAPI
  public void resetSVGState()
  {
    svgId = 0;
    // Resetting to -1 makes a recreated element receive every attribute group.
    dirtyFlags = -1;
  }

  /**
   * Marks the given part of the shape as dirty by adding the flag to the shape.
   */
  protected final void markDirty(int flag)
  {
    // Flags accumulate until a successful render clears them.
    dirtyFlags |= flag;
  }

  /**
   * Checks whether the shape part corresponding to this flag is dirty.
   */
  protected final boolean isDirty(int dirtyFlag)
  {
    // All bits of the argument must be set. For example, dirtyFlags 0b01 queried with 0b11 gives
    // false.
    if((dirtyFlags & dirtyFlag) == dirtyFlag) return true;
    return false;
  }

  /**
   * Collects the SVG attributes that changed for this shape since last SVG render in two lists of values.
   * This passes all the attributes that were changed according to {@link #dirtyFlags}.
   * Override this method in the descendants if you have specific properties to configure
   */
  protected void collectSVGAttributes(List<String> names, List<String> values, boolean isRun)
  {
    // Only dirty groups are collected, so an unchanged shape adds nothing and no "U" command is
    // sent.
    if(isDirty(DefaultStyles.DIRTY_POSITION))
      addPositionAttributes(names, values);
    if(isDirty(DefaultStyles.DIRTY_SCALE))
      addScaleAttributes(names, values);
    if(isDirty(DefaultStyles.DIRTY_SHAPE_SPECIFIC))
      postSVGShapeSpecificAttributes(names, values, isRun);
  }

  /**
   * Intended to post any shape-specific dynamic SVG properties.
   * <p>
   *   This method is called only if shape-specific properties changed according to {@link Shape#dirtyFlags} field.
   * </p>
   * @param paramNames names of the attributes
   * @param paramValues values of the attributes
   * @param isRun whether only public shapes are drawn
   */
  @MireMexInternalAPI
  public void postSVGShapeSpecificAttributes(List<String> paramNames, List<String> paramValues, boolean isRun)
  {
  }

  protected void addPositionAttributes(List<String> paramNames, List<String> paramValues)
  {
    DefaultStyles.addTransformAttributes(paramNames, paramValues, getX(), getY(), getRotation());
  }

  protected void addScaleAttributes(List<String> paramNames, List<String> paramValues)
  {
    DefaultStyles.addScaleAttributes(paramNames, paramValues, getScaleX(), getScaleY());
  }

  @Override
  @MireMexInternalAPI
  public SVGElement findSVGElement(long id)
  {
    if(id == this.svgId) return this;
    return null;
  }

  @Override
  @MireMexInternalAPI
  public void executeUserAction(String userEventId)
  {
    // do nothing in the base class
  }

  /**
   * Removes the SVG of this shape from the old owner when the owner changes.
   * Note that the {@code newOwner} argument is allowed to be equal to {@code oldOwner}.
   */
  void onOwnerChanged(Shape oldOwner, Shape newOwner)
  {
    // Only attach (old null) or detach (new null) is allowed; a move between two non-null owners
    // throws.
    if(newOwner == oldOwner) return;
    if(oldOwner != null && newOwner != null) throw EngineUtilities.presentableFormattedError(getPresentable(), "INTERNAL ERROR: moving shape from one owner directly to another: %s -> %s", new Object[]{oldOwner, newOwner});
    removeSVGFromOwner(oldOwner);
  }

  /**
   * Removes this element from a given owner's group
   * @param oldOwner the current owner of this element
   */
  @MireMexInternalAPI
  @Override
  public void removeSVGFromOwner(Shape oldOwner)
  {
    // Nothing to delete if either this shape or the owner has no SVG element.
    if(oldOwner == null || this.svgId == 0 || oldOwner.svgId == 0) return;
    IExperimentHost host = oldOwner.getPresentable().getExperimentHost();
    if(host instanceof ExperimentHost)
    {
      SVGCommand cmd = new SVGCommand("D", String.valueOf(svgId), null, null);
      ((ExperimentHost) host).getFrameProducer().addCommand(cmd);
      resetSVGState();
    }
  }

  private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    in.defaultReadObject();
    // Transient group and level stay null. The SVG id is 0 and all dirty bits are set, so the
    // first render recreates the element in full.
    resetTransientState();
  }

  private void resetTransientState()
  {
    svgId = 0;
    dirtyFlags = -1;
  }
}
