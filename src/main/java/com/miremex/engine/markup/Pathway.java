/*
 * Pathway keeps a list of straight pedestrian line segments and a line color. Each segment is
 * validated as it is added, and initialization checks for an empty list, then replaces the list
 * with an unmodifiable view. Its bounds are the union of the non-null segments' bounds. SVG export
 * writes color and geometry attributes only when their flags are set; geometry is written as a 2D
 * points string and a separate z string.
 */
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.presentation.SVGUtils;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Defines a pedestrian way.
 */
public class Pathway extends AbstractLevelMarkup implements Bounded {

	private static final long serialVersionUID = -8836002237402545997L;

	/**
	 * Pedestrian segments.
	 * @serial
	 */
	private List<MarkupSegmentLine> segments;
	private Color lineColor = UtilitiesColor.markupDefaultPedestrian;

	/**
	 * Default constructor.
	 */
	public Pathway() {
		segments = new ArrayList<>();
	}

	/**
	 * Constructor
	 */
	@Deprecated
	public Pathway(Agent parent, ShapeDrawMode draw, boolean visible, Color lineColor, MarkupSegmentLine... segments) {
		super(parent, draw, visible);
		this.lineColor = lineColor;
		// Capacity matches the varargs count; a null varargs array would throw
		// NullPointerException here.
		this.segments = new ArrayList<>(segments.length);
		for (MarkupSegmentLine s : segments) {
			// Routed through addSegment so each segment is validated and the geometry flag is set,
			// as for later additions.
			addSegment(s);
		}
	}

	@Override
	void resetColorsToRed() {
		setLineColor(UtilitiesColor.red);
	}
	
	/**
	 * Adds pedestrian segment to the {@link #segments pedestrian segments collection} of the pathway.
	 * 
	 * @param segment the segment to add
	 */
	public void addSegment(MarkupSegmentLine segment) {
		// Validation runs before the add, so a segment that fails it is not stored.
		segment.validate();
		try {
			segments.add(segment);
		} catch (UnsupportedOperationException exception) {
			error(Messages.SEGMENTS_UNMODIFIABLE);
		}
		// Marks geometry as changed so the next SVG export writes the points again.
		addSvgFlags(DefaultStyles.GEOMETRY);		
	}
	
	@Override
	void doInitialize() {
		super.doInitialize();
		if(segments.isEmpty()) {
			error(Messages.NO_SEGMENTS);
		}
		// Once wrapped, any later add in addSegment raises UnsupportedOperationException from the
		// view.
		segments = Collections.unmodifiableList(segments);
	}

	/**
	 * @return the {@link #segments pedestrian segments collection} of the pathway. The list is unmodifiable.
	 */
	public List<MarkupSegmentLine> getSegments() {
		// Unlike getSegmentCount and getSegment, this accessor requires prior initialization.
		checkInitialized();
		return segments;
	}

	public int getSegmentCount() {
		return segments.size();
	}

	public MarkupSegment getSegment( int i ) {	
		return segments.get(i);
	}
	
	/**
	 * Returns the color of all pedestrian way lines.
	 */
	public Color getLineColor() {
		return lineColor;
	}

	/**
	 * Sets the line color for all lines of the pedestrian way.
	 * @param value new value for the line color.
	 */
	public void setLineColor(Color value) {
		// An equal color returns early, so the COLOR flag is not set and no redundant attribute is
		// exported.
		if (Objects.equals(value, lineColor)) {
			return;
		}
		lineColor = value;
		addSvgFlags(DefaultStyles.COLOR);
	}

	@Override
	public boolean contains(double x, double y) {
		return false;
	}

	//
	// Inherited from Bounded
	//

	@Override
	@MireMexInternalAPI
	public BoundingRectangle getBoundingRectangle() {
		BoundingRectangle r = new BoundingRectangle();
		// Null entries are skipped, so they add nothing to the bounds.
		segments.stream().filter(line -> {return line != null;}).forEach(line -> {
			r.add( line.getBoundingRectangle() );
		});
		return r;
	}

	@Override
	protected String getSvgTagName() {
		return "MarkupPathway";
	}

	@Override
	protected void collectSvgAttributes(List<String> attribs, List<String> values) {
		super.collectSvgAttributes(attribs, values);

		if(hasSvgFlags(DefaultStyles.COLOR))
		{
			DefaultStyles.addAttribute(attribs, values, "color", lineColor);
		}
		if(hasSvgFlags(DefaultStyles.GEOMETRY))
		{
			// Each segment appends startX,startY,endX,endY and a space to sb, and startZ,endZ and
			// a space to sb3d; two segments give eight and four numbers.
			StringBuilder sb = new StringBuilder("");
			StringBuilder sb3d = new StringBuilder("");

			for (MarkupSegmentLine ml : this.segments) {
				sb.append(SVGUtils.svgNumberFormat(ml.startX)); sb.append(",");
				sb.append(SVGUtils.svgNumberFormat(ml.startY)); sb.append(",");
				sb.append(SVGUtils.svgNumberFormat(ml.endX)); sb.append(",");
				sb.append(SVGUtils.svgNumberFormat(ml.endY));sb.append(" ");

				sb3d.append(SVGUtils.svgNumberFormat(ml.startZ));sb3d.append(",");
				sb3d.append(SVGUtils.svgNumberFormat(ml.endZ));sb3d.append(" ");
			}
			DefaultStyles.addAttribute(attribs, values, "points", sb.toString());
			DefaultStyles.addAttribute(attribs, values, "3d-points-z", sb3d.toString());
		}
	}

}
