/*
 * Holds an ordered list of children (Shape, ReplicatedShape or other BaseShape elements such as
 * lights and cameras) and keeps each child's group or owner link in step as children are added,
 * inserted, removed, cleared or copied. A structural update first passes through the superclass,
 * then updates every child in list order, then calls onDraw. For SVG output, a root group (parent
 * null or itself) is written as a "g" element containing its children. Any other group is written
 * as a "use" element that points at its parent group's svgId, with its position, scale, z and X/Y
 * rotation given relative to that parent. Hit testing maps the point into local coordinates and
 * checks children from last to first.
 */
package com.miremex.engine.presentation;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.MireMexLegacyAPI;
import com.miremex.engine.Presentable;
import com.miremex.engine.Utilities;
import com.miremex.engine.gui.SVGCommand;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.PresentableShape;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.markup.MarkupShape;

import java.util.ArrayList;
import java.util.List;

/**
 * A shape that is a group of other shapes
 * <p>
 * The shape group itself is not drawn, but only other shapes are drawn in its
 * place.
 * The group's position, rotation and scale
 * are applied to all shapes within the group.
 * </p>
 */
public class ShapeGroup extends Shape3D implements PresentableShape {
	private static final long serialVersionUID = -7823786006829427094L;

	/**
	 * Own parent group. root groups have themselves as parents
	 */
	ShapeGroup parentGroup = null;

	/**
	 * Extra rotations about the Y and X axes; rotation about Z is the inherited rotation, which
	 * setRotationZ and getRotationZ map to. Both feed getRotatedWidth/getRotatedHeight and the
	 * "3d-rot" attribute.
	 */
	double rotationY = 0;
	double rotationX = 0;

	@MireMexCustomSerialization
	transient Presentable presentable;
	/**
	 * Order matters: containsPoint checks it from the end, and SVG children and structural updates
	 * follow it from the start.
	 */
	List<Object> elements;

	public ShapeGroup(Presentable presentable) {
		this.presentable = presentable;
		// A size of -1 makes createElementList use the default ArrayList capacity.
		this.elements = createElementList(-1);
	}

	@MireMexLegacyAPI
	public ShapeGroup(Presentable presentable, boolean isPublic, double x, double y, double angle, Object... elements) {
        this(presentable, DRAW_MODE_2D, isPublic, x, y, 0, angle, elements);
    }

    /**
	 * Constructor for ShapeGroup
	 * @param presentable
	 * @param drawMode 
	 * @param isPublic
	 * @param x
	 * @param y
	 * @param z
	 * @param angle
	 * @param elements list of elements - Shapes, ReplicatedShapes or BaseShapes
	 */
	public ShapeGroup(Presentable presentable, ShapeDrawMode drawMode, boolean isPublic, double x, double y, double z, double angle, Object... elements) {
		this.presentable = presentable;
    	setDrawMode(drawMode);
		this.publicAccess = isPublic;
		this.x = x;
		this.y = y;
		this.z = z;
		this.rotation = angle;
		// The list is presized to the argument count; clearFirst is false, so initialize_xjal only
		// appends to the fresh empty list.
		this.elements = createElementList(elements.length);
		initialize_xjal(false, false, elements);
	}


	@MireMexInternalCodegenAPI
	public void initialize_xjal(boolean force, boolean clearFirst, Object... elements) {
		// Clears when force is set, or when clearFirst is set and new elements arrive;
		// initialize_xjal(false, true) with no elements keeps the current children, while
		// initialize_xjal(true, false) empties the group.
		if (force || (clearFirst && elements.length != 0)) {
			clear();
		}

		if (elements.length == 0)
		{
			return;
		}

		List<Object> list = getShapes();
		// Capacity is pre-grown only for an ArrayList, since createElementList may be overridden
		// to return another list type.
		if (list instanceof ArrayList) {
			((ArrayList<?>) list).ensureCapacity(list.size() + elements.length);
		}
		for (Object elem : elements) {
			addElement(elem);
		}
	}

	/**
	 * Shape and ReplicatedShape are tested first, so only other BaseShape types go through
	 * attachElement; anything else throws UnsupportedOperationException without changing the list.
	 */
	protected void addElement(Object element) {
		if (element instanceof Shape)
		{
			add((Shape)element);
		}
		else if (element instanceof ReplicatedShape)
		{
			add((ReplicatedShape<?>)element);
		}
		else if (element instanceof BaseShape)
		{
			attachElement((BaseShape)element);
		}
		else
		{
			throw new UnsupportedOperationException("Element Class is not supported by the group: " + EngineUtilities.getClassSafe(element));
		}
	}

	@Override
	public void setVisible(boolean visible) {
		// A group that is its own parent stores visibility itself and marks VISIBILITY dirty only
		// on a real change; every other group, including one with a null parent, defers to the
		// superclass.
		if (parentGroup != this) {
    		super.setVisible(visible);
		} else {
			if (visible != this.visible) {
				this.visible = visible;
				markDirty(DefaultStyles.VISIBILITY);
			}
		}
	}

	public List<Object> getShapes() {
		return elements;
	}

	public int size() {
		return elements.size();
	}

	public Object get(int index) {
		return elements.get(index);
	}

	public int indexOf(Object element) {
		return elements.indexOf(element);
	}

	public void add(Shape shape) {
		// The draw mode is checked before the shape is added or linked to this group.
		EngineUtilities.checkShapeDrawMode(shape, this, this.presentable);
		elements.add(shape);
		shape.setGroup(this);
	}

	public void add(ReplicatedShape<?> shape) {
		elements.add(shape);
		// Replicated shapes are linked through updateOwner rather than setGroup; remove and clear
		// unlink them the same way.
		shape.updateOwner(this);
	}

	public void add(Light3D light) {
		attachElement(light);
	}

	public void add(Camera3D camera) {
		attachElement(camera);
	}

	private void attachElement(BaseShape el) {
		requireNot2D();
		elements.add(el);
		el.setGroup(this);
	}

	private boolean detachElement(BaseShape el) {
		// The group link is cleared only when the element was actually in the list, so removing a
		// foreign element leaves its link alone.
		boolean r = elements.remove(el);
		if (r) {
			el.setGroup(null);

		}
		return r;
	}

	public void insert(int index, Shape shape) {
		EngineUtilities.checkShapeDrawMode(shape, this, this.presentable);
		elements.add(index, shape);
		shape.setGroup(this);
	}

	public void insert(int index, ReplicatedShape<?> shape) {
		elements.add(index, shape);
		shape.updateOwner(this);
	}

	public boolean remove(Shape shape) {
		boolean r = elements.remove(shape);
		if (r) {
			shape.setGroup(null);
		}
		return r;
	}

	public boolean remove(ReplicatedShape<?> shape) {
		boolean r = elements.remove(shape);
		if (r) {
			shape.updateOwner(null);
		}
		return r;
	}

	public boolean remove(Light3D light) {
		return detachElement(light);
	}

	public boolean remove(Camera3D camera) {
		return detachElement(camera);
	}

	public void clear() {
		// Iterates over a snapshot, so the list is already empty while each child is unlinked.
		Object[] arr = elements.toArray();
		elements.clear();
		for (Object o: arr) {
			if (o instanceof Shape) {
				((Shape)o).setGroup(null);
			} else if (o instanceof ReplicatedShape) {
				((ReplicatedShape<?>)o).updateOwner(null);
			} else if (o instanceof BaseShape) {
				((BaseShape)o).setGroup(null);
			}
		}
	}

	@Override
	public boolean contains(double px, double py) {
		// Maps the point into group-local coordinates, using the rotated width and height as the
		// scale factors, then tests the children.
		return containsPoint(DefaultStyles.toLocalX(px, py, x, y, rotation, getRotatedWidth()),
				DefaultStyles.toLocalY(px, py, x, y, rotation, getRotatedHeight()));
	}
	
	boolean containsPoint(double px, double py) {
		// Walks from last to first and stops at the first hit; only Shape and ReplicatedShape
		// children can report a hit.
		for (int i = elements.size()-1; i >= 0; --i) {
			Object o = elements.get(i);
			if (o instanceof Shape) {
				if (((Shape)o).contains(px, py)) {
					return true;
				}
			} else if (o instanceof ReplicatedShape) {
				if (((ReplicatedShape<?>)o).contains(px, py)) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	@MireMexInternalAPI
	public boolean updateDynamicPropertiesStructural(boolean checkPublic) {
		// When no update is required or the superclass reports none, the children are not updated
		// and onDraw is not called.
		if (!isUpdateRequired() || !super.updateDynamicPropertiesStructural(checkPublic))
			return false;
		// Children are updated in list order, and onDraw runs only after all of them.
		for (Object el: this.elements) {
			if (el instanceof Shape) {
				((Shape)el).updateDynamicPropertiesStructural(checkPublic);
			} else if (el instanceof ReplicatedShape) {
				((ReplicatedShape<?>)el).updateDynamicPropertiesStructural(checkPublic);
			} else if (el instanceof BaseShape) {
				((BaseShape)el).updateDynamicPropertiesStructural(checkPublic);
			} else if (el instanceof MarkupShape) {
				((MarkupShape)el).updateDynamicPropertiesStructural(checkPublic);
			}
		}
		onDraw();
		return true;
	}

	/**
	 * Whether the group and its children are updated at all; a group that returns {@code false}
	 * skips the whole structural update.
	 */
	protected boolean isUpdateRequired() {
		return true;
	}

	public void onDraw() {
		// override to implement arbitrary code when component is drawn
	}

	@Override
	public Presentable getPresentable() {
		return this.presentable;
	}

	@Override
	@Deprecated
	@MireMexInternalCodegenAPI
	public void restoreOwner(Object obj) {
		// The presentable is transient, so it is set here directly; any other owner is passed up.
		if (obj instanceof Presentable) {
			this.presentable = (Presentable)obj;
		} else {
			super.restoreOwner(obj);
		}
	}

	// cloning
	@Override
	public ShapeGroup clone() {
		return (ShapeGroup) super.clone();
	}

	@Override
	protected Shape copyWithGroup(ShapeGroup group) {
		ShapeGroup go = (ShapeGroup) super.copyWithGroup(group);
		// The copy gets its own list sized to the current count; each child copy is tied to the
		// new group, and an unsupported child type throws a presentable error.
		go.elements = createElementList(elements.size());
		for (Object o : elements) {
			Object coo;
			if (o instanceof Shape) {
				coo = ((Shape)o).copyWithGroup(go);
			} else if (o instanceof ReplicatedShape) {
				coo = ((ReplicatedShape<?>)o).cloneWithGroup(go);
			} else if (o instanceof BaseShape) {
				coo = ((BaseShape)o).copyForGroup(go);
			} else {
				throw EngineUtilities.presentableError(getPresentable(), "Unsupported shape type: " + EngineUtilities.getClassSafe(o));
			}
			go.elements.add(coo);
		}
		return go;
	}

	@MireMexInternalAPI
	protected List<Object> createElementList(int size) {
		// A negative size selects the default ArrayList capacity.
		return  (size >= 0) ? new ArrayList<Object>(size) : new ArrayList<Object>();
	}

	@Override
	public void setRotation(double rotation) {
		super.setRotation(rotation);
	}

	public void setRotationZ(double rotationZ) {
        super.setRotation(rotationZ);
    }

	public void setRotationY(double rotationY) {
		// An unchanged value returns early without marking ROTATION dirty; setRotationX works the
		// same way.
		if (this.rotationY == rotationY) {
			return;
		}
		this.rotationY = rotationY;
		markDirty(DefaultStyles.ROTATION);
	}
	
	public void setRotationX(double rotationX) {
		if (this.rotationX == rotationX) {
			return;
		}
		this.rotationX = rotationX;
		markDirty(DefaultStyles.ROTATION);
	}

	@Override
	public double getRotation() {
		return super.getRotation();
	}

	public double getRotationZ() {
	    return super.getRotation();
    }
	
	public double getRotationY() {
		return rotationY;
	}

	public double getRotationX() {
		return rotationX;
	}
	
	@Override
	protected boolean isVisibleInMode(ShapeDrawMode drawMode, boolean publicOnly) {
		// When the group is its own parent, only the draw-mode intersection and the public flag
		// decide visibility.
		if (parentGroup != this) {
			return super.isVisibleInMode(drawMode, publicOnly);
		}
		
		if (!getDrawMode().intersects(drawMode)) {
			return false;
		}
		
		if (publicOnly && !this.publicAccess) {
			return false;
		}

		return true;
	}
	
	@Override
	protected String getSVGTag() {
		return isRoot() ? "g" : "use";
	}

	@Override
	protected boolean keepsEmptyImage() {
		return false;
	}

	@Override
	protected boolean prepareSVGCommands(List<SVGCommand> commands, ShapeDrawMode drawMode, boolean publicOnly) {
		return writeSVGChildren(commands, drawMode, publicOnly, this);
	}
	
	protected boolean writeSVGChildren(List<SVGCommand> commands, ShapeDrawMode drawMode, boolean publicOnly, SVGElement parent) {
		boolean updated = false;
		if (isRoot()) { // root
			// The requested draw mode is narrowed to the part shared with this group's own mode
			// before the children are written.
			drawMode = getDrawMode().intersection(drawMode);
			SVGElement lastElement = null;
			for (final Object element: elements) {
				if (element instanceof SVGElement) {
					SVGElement se = (SVGElement) element;
					SVGElement ce = se.updateSVGProperties(commands, drawMode, publicOnly, parent, lastElement);
					// lastElement is the last child that reported being placed under parent; it is
					// passed to the next child, and any non-null result counts as an update.
					if (ce == parent) {
						lastElement = se;
					}
					updated |= (ce != null);
				}
			}
			return updated;
		} else {
			// A non-root group writes no children; it reports an update only once its parent
			// already has a non-zero svgId.
			updated = parentGroup.svgId != 0; // group is already defined in the root - only trigger the overall structure update
			return updated;
		}
	}

	@Override
	@MireMexInternalAPI
	public void resetSVGState() {
		super.resetSVGState();
		// Only a root group resets its children, because only a root writes them.
		if (isRoot()) {
			for (final Object element: elements) {
				if (element instanceof SVGElement) {
					((SVGElement)element).resetSVGState();
				}
			}
		}
	}
	
	boolean isRoot() {
		return parentGroup == null || parentGroup == this;
	}
	
	@Override
	protected void collectSVGAttributes(List<String> keys, List<String> values, boolean isRun) {
		super.collectSVGAttributes(keys, values, isRun);
		// The visibility attribute is written only for a group that is its own parent, and only
		// when VISIBILITY is dirty.
		if (this.parentGroup == this) {
			if (isDirty(DefaultStyles.VISIBILITY))
			DefaultStyles.addAttribute(keys, values, "visibility", isDisplayed() ? "inherit" : "hidden");
		}
	}

	@Override
	protected void postSVG3DAttributes(List<String> keys, List<String> values) {
		if (isDirty(DefaultStyles.Z)) {
			// A non-root z is relative to the parent; for example, an own z of 30 under a parent
			// at 10 gives 20.
			DefaultStyles.addAttribute(keys, values, "3d-z", isRoot() ? getZWithLevel() : getZWithLevel() - parentGroup.getZWithLevel());
		}
		if (isDirty(DefaultStyles.SCALE_Z)) {
			// Scale z is the ratio to the parent's, and 1 when the parent's is 0; for example, 2
			// under 4 gives 0.5.
			DefaultStyles.addAttribute(keys, values, "3d-scale-z", isRoot() ? getScaleZ() : (parentGroup.getScaleZ() == 0 ? 1 : getScaleZ() / parentGroup.getScaleZ()));
		}
		if (isDirty(DefaultStyles.ROTATION)) {
			// The X and Y rotations are differences from the parent's and are joined as "rx:ry".
			String rx = SVGUtils.svgNumberFormat(isRoot() ? getRotationX() : getRotationX() - parentGroup.getRotationX());
			String ry = SVGUtils.svgNumberFormat(isRoot() ? getRotationY() : getRotationY() - parentGroup.getRotationY());
			DefaultStyles.addAttribute(keys, values, "3d-rot", rx + ":" + ry);
		}
	}
	
	@Override
	public void postSVGShapeSpecificAttributes(List<String> keys, List<String> values, boolean isRun) {
		super.postSVGShapeSpecificAttributes(keys, values, isRun);
		if (!isRoot()) {
			// The href points a "use" element at its parent group's SVG id.
			DefaultStyles.addAttribute(keys, values, "href", "#" + parentGroup.svgId);
		}
	}
	
	@Override
	protected void addPositionAttributes(List<String> keys, List<String> values) {
		if (isRoot()) {
			super.addPositionAttributes(keys, values);
		} else {
			// The parent's position vector is turned by the relative rotation and subtracted from
			// this group's own position. With the parent at (3, 4), the length is 5; with relative
			// rotation 0, an own position of (10, 10) becomes (7, 6).
			double px = parentGroup.getX();
			double py = parentGroup.getY();
			double size = Utilities.getLength(px, py);
			double a = Math.atan2(py, px) + (getRotation() - parentGroup.getRotation());
			DefaultStyles.addPosition(keys, values, getX() - size * Math.cos(a), getY() - size * Math.sin(a), (getRotation() - parentGroup.getRotation()));
		}
	}
	
	@Override
	protected void addScaleAttributes(List<String> keys, List<String> values) {
		if (isRoot()) {
			super.addScaleAttributes(keys, values);
		} else {
			double scx = parentGroup.getScaleX();
			double scy = parentGroup.getScaleY();
			// Each axis is the ratio to the parent's scale, falling back to 1 when the parent's
			// scale is 0.
			DefaultStyles.addScaleAttributes(keys, values, scx == 0 ? 1 : getScaleX() / scx, scy == 0 ? 1 : getScaleY() / scy);
		}
	}
	
	@Override
	@MireMexInternalAPI
	public SVGElement findSVGElement(long svgId) {
		// Searches this group first, then its children depth-first in list order, and returns the
		// first match.
		SVGElement se = super.findSVGElement(svgId);
		if (se != null) 
			return se;
		for (final Object element: this.elements) {
			if (element instanceof SVGElement) {
				se = ((SVGElement)element).findSVGElement(svgId);
				if (se != null) return se;
			}
		}
		return null;
	}
	
	double getRotatedWidth() {
		// Math.cos takes radians: rotationY 0 gives scaleX, and π/2 gives roughly 0.
		// getRotatedHeight applies the same rule to scaleY and rotationX.
		return this.scaleX * Math.cos(this.rotationY);
	}

	double getRotatedHeight() {
		return this.scaleY * Math.cos(this.rotationX);
	}

	void setParentGroup(ShapeGroup parentGroup) {
		// Setting the parent to this group makes it a root that handles its own visibility and
		// draw-mode checks.
		this.parentGroup = parentGroup;
	}

}
