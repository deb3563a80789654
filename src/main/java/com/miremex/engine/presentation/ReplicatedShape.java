package com.miremex.engine.presentation;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.gui.ExperimentHost;
import com.miremex.engine.gui.IExperimentHost;
import com.miremex.engine.gui.SVGCommand;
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
import java.util.Iterator;
import java.util.List;

/**
 * Abstract base class for shapes with multiple replications.
 * Derives need to implement the {@link #getReplication()} and {@link #createShapeWithStaticProperties_xjal(int)}.
 * There is another overridable method {@link #setShapeDynamicProperties_xjal(Shape, int)},
 * but by default it doesn't do anything so overriding it isn't required.
 *
 * @param <T> the type of the replicated shapes
 */
public abstract class ReplicatedShape<T extends Shape> implements OwnerRestorable, Serializable, Cloneable, LevelElement, Iterable<T>, SVGElement
{
  private static final long serialVersionUID = -647106139538557935L;

  /**
   * Zero means no SVG element exists for this replicated shape yet. The next render then sends a
   * "C" command instead of only updating the children.
   */
  protected transient long svgId;

  /**
   * Replication i is at index i, because createShapes creates each shape with the list size as its
   * index and only trims from the end.
   */
  ArrayList<T> shapes;
  @MireMexCustomSerialization
  private transient ShapeGroup group;
  @MireMexCustomSerialization
  private transient Level level;

  public ReplicatedShape()
  {
    resetSVGId();
    shapes = new ArrayList<>();
  }

  /**
   * Gets number of replications for this replicated shape.
   *
   * @return the number of replications for this shape
   */
  public int size()
  {
    return shapes.size();
  }

  /**
   * Finds the index of the first occurrence of the specified shape in this replicated shape.
   *
   * @param shape the shape to find the index of
   * @return the index of the specified shape, or -1 if not found
   */
  public int indexOf(T shape)
  {
    return shapes.indexOf(shape);
  }

  /**
   * Returns the replication with the given index.
   *
   * @param i the index of the replication
   * @return the shape at the given index
   */
  public T get(int i)
  {
    return shapes.get(i);
  }

  @Override
  public Iterator<T> iterator()
  {
    return shapes.iterator();
  }

  /**
   * Gets number of replications for this replicated shape at runtime.
   *
   * @return the number of replications for this shape
   */
  public abstract int getReplication();

  /**
   * Gets the class of {@link Shape} that this {@link ReplicatedShape} was parametrized with.
   *
   * @return the runtime class of the shape that is replicated
   */
  public abstract Class<T> getShapeClass();

  /**
   * Creates a single shape and sets all the static properties to the shape.
   *
   * @param index the index of the shape replication to create
   * @return a new instance of shape
   */
  @MireMexInternalCodegenAPI
  public abstract T createShapeWithStaticProperties_xjal(int index);

  /**
   * Performs dynamic runtime configuration of the shape. Does nothing by default.
   *
   * @param shape the shape to set the properties of
   * @param index which replication to fill the properties for, starting from {@code 0} one
   */
  @MireMexInternalCodegenAPI
  public void setShapeDynamicProperties_xjal(T shape, int index)
  {

  }

  /**
   * Updates all the replications to refer to the new owner.
   *
   * @param group new owner for this shape
   */
  void updateOwner(ShapeGroup group)
  {
    // Same owner: nothing to do, and the SVG element is kept. Otherwise the element is deleted
    // from the old owner before the switch, so it is never left under the previous group.
    if(group == this.group) return;
    removeSVGFromOwner(this.group);
    this.group = group;
    // Shape.setGroup ignores a non-null group when the shape already has one, so replications only
    // take the new group if they are currently ungrouped or the new group is null.
    for(Shape shape : shapes) shape.setGroup(group);
  }

  /**
   * Removes this shape's SVG element from the given owner and resets the SVG state of this shape and its replications.
   * @param shape - shape which is currently this element parent
   */
  @Override
  @MireMexInternalAPI
  public void removeSVGFromOwner(Shape shape)
  {
    // Nothing to delete if either this element or the owner was never rendered (id 0).
    if(shape == null || this.svgId == 0 || shape.svgId == 0) return;
    IExperimentHost host = shape.getPresentable().getExperimentHost();
    // Only an ExperimentHost has a frame producer; with any other host the SVG state is kept as
    // is.
    if(host instanceof ExperimentHost)
    {
      SVGCommand cmd = new SVGCommand("D", String.valueOf(svgId), null, null);
      ((ExperimentHost) host).getFrameProducer().addCommand(cmd);
      // Resets this element and every replication, so the next render recreates the whole subtree
      // with "C" commands.
      resetSVGState();
    }
  }

  /**
   * Gets the group owning the replicated shape.
   * @return the group owning the replicated shape
   */
  public ShapeGroup getGroup()
  {
    return group;
  }

  /**
   * Checks if some of the replications of this replicated shape contains the given point.
   *
   * @param x  x-coordinate of the point to test
   * @param y  y-coordinate of the point to test
   *
   * @return true if this replicated shape contain the point
   */
  public boolean contains(double x, double y)
  {
    // Returns on the first replication that contains the point; an empty list gives false.
    for(int i = shapes.size()-1; i >= 0; --i)
      if(shapes.get(i).contains(x, y)) return true;
    return false;
  }

  @MireMexInternalAPI
  public final void updateDynamicPropertiesStructural(boolean checkPublic)
  {
    // Brings the list to getReplication() shapes before any dynamic property is set.
    int replication = createShapes();
    // With no replications there is no sample shape at index 0.
    if(replication == 0) return;
    for(int i = 0; i < replication; ++i)
      setShapeDynamicProperties_xjal(shapes.get(i), i);

    // Replication 0 decides how many shapes also get the structural update. Groups: only index 0.
    // Embedded object presentations: all of them. Any other shape: none.
    Shape sample = shapes.get(0);
    if(sample instanceof ShapeGroup)
      replication = 1;
    else if(!(sample instanceof ShapeEmbeddedObjectPresentation))
      replication = 0;

    // for the sampled replications we also update the dynamic properties structural call
    for(int i = 0; i < replication; ++i)
    {
      shapes.get(i).updateDynamicPropertiesStructural(checkPublic);
    }

  }


  /**
   * Creates shapes and assigns owners
   * @return the number of shapes, equal to {@link #getReplication()}
   */
  public int createShapes()
  {
    // Extra shapes are removed from the end and detached with setGroup(null), which deletes their
    // SVG from the old owner.
    int replication = getReplication();
    while(shapes.size() > replication)
      shapes.remove(shapes.size()-1).setGroup(null);
    shapes.ensureCapacity(replication);
    ShapeGroup sampleGroup = null;
    // if shapes are groups, the first one is used as the "sample" group for all replications
    if(!shapes.isEmpty() && shapes.get(0) instanceof ShapeGroup) sampleGroup = (ShapeGroup) shapes.get(0);

    while(shapes.size() < replication)
    {
      // The index passed equals the shape's future position, e.g. 3 existing shapes -> the new one
      // is created with index 3.
      T shape = createShapeWithStaticProperties_xjal(shapes.size());

      if(shape instanceof ShapeGroup)
      {
        ShapeGroup shapeGroup = (ShapeGroup) shape;
        // Every new group, the sample itself included, gets the sample as its parent group.
        if(sampleGroup == null) sampleGroup = shapeGroup;
        shapeGroup.setParentGroup(sampleGroup);
      }

      shapes.add(shape);
      // Requires group to be set before new shapes are created. Replications join the group itself
      // only when it is the root, otherwise its parent group.
      shape.setGroup(group.isRoot() ? group : group.parentGroup);
      shape.setLevel(level);
    }
    return replication;
  }

  @Deprecated
  @Override
  @MireMexInternalCodegenAPI
  public void restoreOwner(Object owner)
  {
    // Owners that are not ShapeGroups are ignored and leave the state unchanged.
    if(!(owner instanceof ShapeGroup)) return;

    group = (ShapeGroup) owner;

    for(Shape shape : shapes) shape.setGroup(group);
  }

  /**
   * super.clone() is shallow, so the shapes list and group would be shared. Both are replaced
   * below.
   */
  final ReplicatedShape<T> cloneWithGroup(ShapeGroup newGroup)
  {
    ReplicatedShape<T> copy;
    try
    {
      @SuppressWarnings("unchecked")
      ReplicatedShape<T> clone = (ReplicatedShape<T>) super.clone();
      copy = clone;
    }
    catch(CloneNotSupportedException cnse)
    {
      throw new RuntimeException(SharedUtils.formatSafe(Messages.CLONE_NOT_SUPPORTED, getClass().getName()), cnse);
    }

    copy.group = newGroup;
    copy.level = this.level;

    // A new list of per-shape copies, each bound to the copy's group, so changes to one replicated
    // shape do not affect the other.
    copy.shapes = new ArrayList<>(shapes.size());
    for(T shape : shapes)
    {
      //noinspection unchecked
      copy.shapes.add((T) shape.copyWithGroup(copy.group));
    }
    copy.resetSVGState();

    return copy;
  }

  @Override
  public final ReplicatedShape<T> clone()
  {
    // The clone is detached: it has no owning group.
    return cloneWithGroup(null);
  }

  @Override
  public Level getLevel()
  {
    // Only ungrouped shapes or shapes in the top level presentation group keep their own level;
    // otherwise the group's level is used.
    if(group == null || group instanceof ShapeTopLevelPresentationGroup)
    {
      return level;
    }
    else
    {
      return group.getLevel();
    }
  }

  @Override
  @MireMexInternalAPI
  public void setLevel(Level level)
  {
    if(this.level == level) return;

    // Inside a group, only the group's own level is accepted, and it is not stored.
    if(group != null && !(group instanceof ShapeTopLevelPresentationGroup))
    {
      if(group.getLevel() != level) throw new UnsupportedOperationException("Can't set level for the shape inside a group: such shapes use level of the containing group.");
      return;
    }
    this.level = level;
  }

  @Override
  public void onAggregatorVisibilityChanged()
  {
    shapes.forEach(Shape::onAggregatorVisibilityChanged);
  }

  @Override
  @MireMexInternalAPI
  public long getSVGId()
  {
    return svgId;
  }

  @Override
  @MireMexInternalAPI
  public SVGElement updateSVGProperties(List<SVGCommand> commands, ShapeDrawMode drawMode, boolean isRun, SVGElement parent, SVGElement nextSibling)
  {
    String newSVGId;
    List<String> paramNames = new ArrayList<>();
    List<String> paramValues = new ArrayList<>();

    // The "g" container is created once. Later calls only update the replications. This needs a
    // group whose host is an ExperimentHost.
    if(svgId == 0)
    {

      DefaultStyles.addCreationAttributes(paramNames, paramValues, "g", parent, nextSibling, drawMode, false);

      svgId = ((ExperimentHost) group.getPresentable().getExperimentHost()).getFrameProducer().generateNewId();
      newSVGId = String.valueOf(svgId);

      int paramsCount = paramNames.size();
      String[] paramNamesArray = paramNames.toArray(new String[paramsCount]);
      String[] paramValuesArray = paramValues.toArray(new String[paramsCount]);

      commands.add(new SVGCommand("C", newSVGId, paramNamesArray, paramValuesArray));
    }

    // update properties of every shape
    // and track the last one rendered inside this element, it is passed on to the next shape
    Shape parentShape = null;
    // Each replication gets the last replication rendered into this element as its nextSibling
    // argument. Shapes that render nothing (null) do not change it.
    for(Shape shape : shapes)
    {
      SVGElement svg = shape.updateSVGProperties(commands, drawMode, isRun, this, parentShape);
      if(svg == this) parentShape = shape;
    }

    // Returns the caller's parent, not this element.
    return parent;
  }

  @MireMexInternalAPI
  @Override
  public void resetSVGState()
  {
    svgId = 0;
    for(Shape shape : shapes)
      shape.resetSVGState();

  }

  @Override
  @MireMexInternalAPI
  public SVGElement findSVGElement(long id)
  {
    // This element is checked first, then the replications in order; the first match wins.
    if(id == svgId) return this;
    for(Shape shape : shapes)
    {
      SVGElement element = shape.findSVGElement(id);
      if(element != null) return element;
    }
    return null;
  }

  @Override
  @MireMexInternalAPI
  public void executeUserAction(String userEventId)
  {
  }

  private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    // Transient group and level stay null after reading; the owner has to be restored separately.
    in.defaultReadObject();
    resetSVGId();
  }

  private void resetSVGId()
  {
    svgId = 0;
  }
}
