/*
 * Shows one image at a time, picked by index from a list of file names, in a width-by-height
 * rectangle. Size setters clamp to zero or more and mark the shape dirty only on a real change.
 * Adding or removing a file marks both the file list and the index dirty. The SVG output sends
 * "clear" plus one "add" per file when the list is dirty, "set" with the index when that is dirty,
 * and width and height each time.
 */
package com.miremex.engine.presentation;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Point;
import com.miremex.engine.Presentable;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.PresentableShape;
import com.miremex.engine.internal.presentation.DefaultStyles;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A shape representing a set of images
 */
public class ShapeImage extends Shape3D implements PresentableShape {
	private static final long serialVersionUID = -1448395744671401944L;

	/**
	 * A list of images
	 */
	ArrayList<String> imageFileNames = new ArrayList<String>();

	/**
	 * Width of the image
	 */
	double width = 50;

	/**
	 * Height of the image
	 */
	double height = 50;

	/**
	 * Prefix for every file name in the SVG output; its first character is dropped when the output
	 * is built.
	 */
	final String hrefBase;

	/**
	 * Index of the image currently displayed
	 */
	int index = 0;

	/**
	 * Transient, so it is set again through restoreOwner.
	 */
	@MireMexCustomSerialization
	transient Presentable presentable;

	@Deprecated
	public ShapeImage(Presentable presentable, boolean isPublic,
			double x, double y, double angle,
			double width, double height, String[] images) {
		// The href base is taken from the presentable's package resource path.
		this(presentable, isPublic, x, y, angle, width, height, EngineUtilities.getPackageResourcePath(presentable), images);
	}

	public ShapeImage(Presentable presentable, boolean isPublic,
					double x, double y, double angle,
					double width, double height, String hrefBase, String[] images) {
		// A 2D image with z set to 0.
		this(presentable, DRAW_MODE_2D, isPublic, x, y, 0, angle, width, height, hrefBase, images);
	}

	public ShapeImage(Presentable presentable, ShapeDrawMode drawMode, boolean isPublic, double x, double y, double z, double angle, double width, double height, String hrefBase, String[] images) {
		this.presentable = presentable;
	    setDrawMode(drawMode);
		this.publicAccess = isPublic;
		this.x = x;
		this.y = y;
		this.z = z;
		this.rotation = angle;
		// Negative sizes clamp to 0, so a width of -10 is stored as 0.
		this.width = Math.max(0, width);
		this.height = Math.max(0, height);
		this.hrefBase = hrefBase;
		// File names are copied into the shape's own list; the array itself is not kept.
		for (String s : images) {
			imageFileNames.add(s);
		}
	}

	public void setWidth(double width) {
		double newWidth = Math.max(0, width);
		if (newWidth == this.width) {
			return;
		}
		this.width = newWidth;
		markDirty(DefaultStyles.SIZE);
	}

	public double getWidth() {
		return this.width;
	}

	public void setHeight(double height) {
		double newHeight = Math.max(0, height);
		if (newHeight == this.height) {
			return;
		}
		this.height = newHeight;
		markDirty(DefaultStyles.SIZE);
	}

	public double getHeight() {
		return height;
	}

	public void setSize(double width, double height) {
		double newWidth = Math.max(0, width);
		double newHeight = Math.max(0, height);
		// SIZE is marked once, and only if either dimension changed.
		if (newWidth == this.width && newHeight == this.height) {
			return;
		}
		this.width = newWidth;
		this.height = newHeight;
		markDirty(DefaultStyles.SIZE);
	}

	@Override
	public Point randomPointInside(Random r) {
		Point p = DefaultStyles.randomPointInRect(this, r, width, height);
		// The point is drawn within the width-by-height rectangle, and its z is set to the shape's
		// own z.
		p.z = z;
		return p;
	}

	public void setIndex(int frame) {
		// An unchanged index returns early without marking INDEX dirty.
		if (frame == this.index) {
			return;
		}
		this.index = frame;
		markDirty(DefaultStyles.INDEX);
	}

	public int getIndex() {
		return this.index;
	}

	public java.util.List<String> getImageFileNames() {
		// Returns the internal list itself, so edits made through it skip the dirty marks that add
		// and remove set.
		return this.imageFileNames;
	}

	public String getImageFileName(int index) {
		return this.imageFileNames.get(index);
	}

	public int getImageCount() {
		return this.imageFileNames.size();
	}


	public void add(String imageFileName) {
		this.imageFileNames.add(imageFileName);
		// INDEX is marked too, so the "set" index is sent again after the list is rebuilt with
		// "clear"; remove does the same.
		markDirty(DefaultStyles.IMAGE_FILES);
		markDirty(DefaultStyles.INDEX);
	}

	public void remove(int index) {
		this.imageFileNames.remove(index);
		markDirty(DefaultStyles.IMAGE_FILES);
		markDirty(DefaultStyles.INDEX);
	}

	@Override
	public boolean contains(double px, double py) {
		// The point is mapped into local coordinates scaled by scaleX and scaleY, then tested
		// against the rectangle.
		return DefaultStyles.isInsideRectangle(DefaultStyles.toLocalX(px, py, x, y, rotation, scaleX),
				DefaultStyles.toLocalY(px, py, x, y, rotation, scaleY), width, height);
	}

	@Override
	public Presentable getPresentable() {
		return this.presentable;
	}

	@Override
	@Deprecated
	@MireMexInternalCodegenAPI
	public void restoreOwner(Object obj) {
		if (obj instanceof Presentable) {
			this.presentable = (Presentable)obj;
		} else {
			super.restoreOwner(obj);
		}
	}

	@Override
	public ShapeImage clone() {
		return (ShapeImage)super.clone();
	}

	@Override
	protected Shape copyWithGroup(ShapeGroup group) {
		ShapeImage si = (ShapeImage) super.copyWithGroup(group);
		// The copy gets its own list of names, so add and remove on either shape leave the other
		// unchanged.
		si.imageFileNames = (ArrayList<String>) this.imageFileNames.clone();
		return si;
	}

	@Override
	protected String getSVGTag() {
		return "ShapeImage";
	}

	@Override
	protected void collectSVGAttributes(java.util.List<String> keys, java.util.List<String> values, boolean isRun) {
		super.collectSVGAttributes(keys, values, isRun);
		if (isDirty(DefaultStyles.IMAGE_FILES)) {
			DefaultStyles.addAttribute(keys, values, "clear");
			// For example, a base of "/img/" and the file "a.png" give "img/a.png".
			String hrefBase = this.hrefBase.substring(1);
			for (String imageFile: imageFileNames) {
				DefaultStyles.addAttribute(keys, values, "add" ,hrefBase + imageFile);
			}
		}
		if (isDirty(DefaultStyles.INDEX)) {
			DefaultStyles.addAttribute(keys, values, "set", index);
		}
	}

	@Override
	public void postSVGShapeSpecificAttributes(java.util.List<String> keys, java.util.List<String> values, boolean isRun) {
		super.postSVGShapeSpecificAttributes(keys, values, isRun);
		// Width and height are written on every call, whether or not SIZE is dirty.
		DefaultStyles.addAttribute(keys, values, "width", getWidth());
		DefaultStyles.addAttribute(keys, values, "height", getHeight());
	}

}
