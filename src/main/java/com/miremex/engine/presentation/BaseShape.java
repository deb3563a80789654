/*
 * Base for shapes that may sit inside a ShapeGroup. The group, level and presentable links are
 * resolved through the group when there is one, and fall back to the shape's own fields when there
 * is not. All three links are transient, so after deserialization the group is reattached through
 * restoreOwner and the presentable through setContextReference_xjal. copyForGroup makes a shallow
 * clone and rebinds it to a new group, taking over that group's presentable when it has one.
 */
package com.miremex.engine.presentation;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Presentable;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.OwnerRestorable;
import com.miremex.engine.internal.presentation.SharedUtils;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;

import java.io.Serializable;

/**
 * Abstract base class for shapes and gizmos to simplify some common operations.
 */
abstract class BaseShape implements OwnerRestorable, LevelElement, Serializable, Cloneable
{
  private static final long serialVersionUID = -1053068432273421725L;

  @MireMexCustomSerialization
  transient ShapeGroup group;
  @MireMexCustomSerialization
  private transient Level level;
  @MireMexCustomSerialization
  @Deprecated
  private transient Presentable presentable;

  /**
   * Fixed at construction; when false, any request that includes structural properties is refused.
   */
  final boolean structuralUpdatable;

  BaseShape(boolean structuralUpdatable)
  {
    this.structuralUpdatable = structuralUpdatable;
  }

  @MireMexInternalAPI
  public boolean updateDynamicPropertiesStructural(boolean doUpdateStructuralProperties)
  {
    // A structural request on a shape that is not structuralUpdatable returns false without
    // calling update(). Every other combination, including non-structural requests, runs update()
    // and returns true.
    if (!structuralUpdatable && doUpdateStructuralProperties)
    {
      return false;
    }

    update();
    return true;
  }

  @MireMexInternalCodegenAPI
  public void update()
  {

  }

  void setGroup(ShapeGroup group)
  {
    this.group = group;
  }

  /**
   * The group's presentable takes priority; the shape's own field is used only when the shape has
   * no group.
   */
  public Presentable getPresentable()
  {
    if (group != null)
    {
      return group.getPresentable();
    }

    return presentable;
  }

  @Override
  public Level getLevel()
  {
    // A ShapeTopLevelPresentationGroup does not supply the level, so shapes directly inside one
    // keep their own level field, just as ungrouped shapes do.
    if (group != null && !(group instanceof ShapeTopLevelPresentationGroup))
    {
      return group.getLevel();
    }

    return level;
  }

  @Override
  @MireMexInternalAPI
  public void setLevel(Level level)
  {
    // Compares references against the shape's own field, not getLevel(), so for a grouped shape
    // this returns early only when the field already holds the same reference.
    if (this.level == level)
    {
      return;
    }

    if (group != null && !(group instanceof ShapeTopLevelPresentationGroup))
    {
      // Inside an ordinary group the call is accepted only when it names the group's current
      // level. Even then nothing is stored, because getLevel() reads from the group.
      if (group.getLevel() != level)
      {
        throw new UnsupportedOperationException("Can't set level for the shape inside a group: such shapes use level of the containing group.");
      }

      return;
    }
    this.level = level;
  }

  double levelZ()
  {
    // Reads the own field directly, not getLevel(), and a missing level gives z = 0.
    return level == null ? 0 : level.getZ();
  }

  BaseShape copyForGroup(ShapeGroup group)
  {
    BaseShape copy;
    try
    {
      // Object.clone copies fields shallowly, so the copy shares level, presentable and other
      // references with this shape until they are reassigned below.
      copy = (BaseShape) super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      throw new RuntimeException(SharedUtils.formatSafe(Messages.cloneFailed, getClass().getName()), e);
    }

    copy.group = group;
    // When the new group has no presentable, the copy keeps the one it cloned from this shape.
    if (group != null && group.getPresentable() != null)
    {
      copy.presentable = group.getPresentable();
    }

    return copy;
  }

  @Override
  @Deprecated
  @MireMexInternalCodegenAPI
  public final void restoreOwner(Object owner)
  {
    // Owners of any other type are ignored, which leaves group unchanged.
    if (owner instanceof ShapeGroup)
    {
      // group link is not serialized, so need to restore it separately:
      group = (ShapeGroup) owner;
    }
  }

  @MireMexInternalAPI
  @Deprecated
  public void setContextReference_xjal(Presentable presentable)
  {
    this.presentable = presentable;
  }
}
