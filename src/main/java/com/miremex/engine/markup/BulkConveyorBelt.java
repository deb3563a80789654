/*
 * Bulk conveyor belt markup whose path is a circular curve made of segments, and whose load comes
 * from a BulkConveyorDataSource. Geometry, point and containment queries are forwarded to the
 * curve. The curve reports path changes and errors back through this belt. On each dynamic update
 * the belt hashes batch lengths and colors and recomputes the markup shift, and it sets the
 * CONTENT or PHASE SVG flag only when one of them changes. collectSvgAttributes then writes the
 * batch list or the animation phase for those flags, together with the width, color and geometry.
 */
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.Utilities;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.presentation.SVGUtils;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.awt.Paint;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;

@SuppressWarnings("WeakerAccess")
public class BulkConveyorBelt extends AbstractFluidMarkup<BulkConveyorDataSource> {

    private static final long serialVersionUID = 1L;

	/**
	 * Width of the conveyor
	 */
	private double lineWidth;

	/**
	 * Define if it is necessary to include stands in animation.
	 * The default value is <code>true</code>
	 */
    private boolean drawStands = true;

	/**
	 * Altitude of stands level above ground level
	 */
    private double standsLevel;

	/**
	 * The curve's callbacks lead back to this belt. A path change validates the owner, and a path
	 * reset checks initialization. Errors are built with the belt's error and formatError.
	 */
	private final CircularCurve curve = new CircularCurve() {
		private static final long serialVersionUID = 5783980319575335873L;

		@Override
		void onPathChanged() {
			BulkConveyorBelt.this.validateOwner();
		}

		@Override
		void onPathReset() {
			BulkConveyorBelt.this.checkInitialized();
		}

		@Override
		RuntimeException newError(String message) {
			return BulkConveyorBelt.this.error(message);
		}

		@Override
		RuntimeException newFormattedError(String messagePattern, Object... objects) {
            return BulkConveyorBelt.this.formatError(messagePattern, objects);
		}
	};

	/**
	 * Hash of the data source batch lengths and colors.
	 * It is used to detect change in underlying batch data source on update,
	 * see also {@link #updateDynamicProperties()}.
	 */
	private int batchHash = 0;

	/**
	 * Last markup shift computed by the data source.
	 * It is used to detect change on update, see also {@link #updateDynamicProperties()}.
	 */
	private double markupShift = 0;

	/**
	 * Constructs empty conveyor belt
	 */
	public BulkConveyorBelt() {
		super();
		// Only this constructor applies the default belt color; the other constructors take the
		// color as an argument.
		color = UtilitiesColor.markupDefaultBulkConveyorBelt;
	}

    /**
     * DON'T USE from model: for internal usage only
     */
    @Deprecated
    public BulkConveyorBelt(Agent agent, ShapeDrawMode drawMode, boolean layoutVisible, double lineWidth, Paint color, MarkupSegment... segments) {
        // Defaults to drawing the stands at level 0.
        this(agent, drawMode, layoutVisible, lineWidth, color, true, 0, segments);
    }

    @Deprecated
    public BulkConveyorBelt(Agent agent, ShapeDrawMode drawMode, boolean layoutVisible, double lineWidth, Paint color, boolean drawStands, double standsLevel, MarkupSegment... segments) {
        super(agent, drawMode, layoutVisible, color);
        // Segments are added in argument order, which defines the path order.
        for (MarkupSegment segment : segments) {
            curve.addSegment(segment);
        }
        this.lineWidth = lineWidth;
        this.drawStands = drawStands;
        this.standsLevel = standsLevel;
    }

    public void setLineWidth(double lineWidth){
		this.lineWidth = lineWidth;
	}

	@MireMexCustomProposalType(MireMexCustomProposalType.Label.PIXEL)
	public double getLineWidth(){
		return lineWidth;
	}

	public void setDrawStands(boolean drawStands) {
		this.drawStands = drawStands;
	}

	public boolean isDrawStands() {
		return drawStands;
	}

	public void setStandsLevel(double standsLevel) {
		this.standsLevel = standsLevel;
	}

	public double getStandsLevel() {
		return standsLevel;
	}

	public void addSegment(MarkupSegmentLine o) {
		curve.addSegment(o);
	}

	public int getSegmentCount() {
		return curve.getSegmentCount();
	}

	public MarkupSegment getSegment(int index) {
		return curve.getSegment(index);
	}

	public Iterator<MarkupSegment> iterator() {
		return curve.iterator();
	}

	public Point getStartPoint(Point o) {
		return curve.getStartPoint(o);
	}

	public Point getStartPoint() {
		return getStartPoint(null);
	}

	public Point getEndPoint(Point o) {
		return curve.getEndPoint(o);
	}

	public Point getEndPoint() {
		return getEndPoint(null);
	}

	public Position getStartPosition(Position out) {
		return curve.getStartPosition(out);
	}

	public Position getStartPosition() {
		return getStartPosition(null);
	}

	public Position getEndPosition(Position out) {
		return curve.getEndPosition(out);
	}

	public Position getEndPosition() {
		return getEndPosition(null);
	}

	/**
	 * Returns the length of the underlying path in pixels.
	 */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.PIXEL)
	public final double length() {
		return curve.length();
	}
	
	public final double length(LengthUnits units) {
		validateOwner();
		// Needs an owner: the curve's pixel length is converted through the owner's space.
		return getSpace().toLengthUnits(length(), units);
	}

	public final Point getPointAtOffset(double offset, Point output) {
		return curve.getPointAtOffset(offset, output);
	}

	public final Point getPointAtOffset(double offset, LengthUnits units, Point output) {
		// The offset is first converted to pixels through the owner, then passed to the
		// pixel-based lookup.
		return getPointAtOffset(owner.toPixels(offset, units), output);
	}

	public final Position getPositionAtOffset(double offset, Position output) {
		return curve.getPositionAtOffset(offset, output);
	}

	public final Position getPositionAtOffset(double offset, LengthUnits units, Position output) {
		return getPositionAtOffset(owner.toPixels(offset, units), output);
	}

	@Override
	void doInitialize() {
		super.doInitialize();
		curve.initialize();
	}

	@Override
	public boolean contains(double x, double y) {
		// Uses a squared radius of 1e-8, which is a tolerance radius of 1e-4.
		return containsSq(x, y, 1e-8);
	}

	public boolean contains(double x, double y, double radius) {
		// Squares the radius for containsSq, so a radius of 3 passes 9.
		return containsSq(x, y, Utilities.sqr(radius));
	}

	public boolean containsSq(double x, double y, double radiusSq) {
		return curve.containsSq(x, y, radiusSq);
	}

	public void startDrawing(double x, double y, double z) {
		curve.startDrawing(x, y, z);
	}

	@Override
	protected String getSvgTagName() {
		return "MarkupBulkConveyorBelt";
	}

	@Override
	protected void collectSvgAttributes(List<String> attributeNames, List<String> attributeParts) {
		super.collectSvgAttributes(attributeNames, attributeParts);
		if (hasSvgFlags(DefaultStyles.LINE_WIDTH))
			DefaultStyles.addAttribute(attributeNames, attributeParts, "width", lineWidth);
		// A solid Color is written one step brighter for the sections; any other paint is written
		// as it is.
		if (hasSvgFlags(DefaultStyles.COLOR))
			DefaultStyles.addAttribute(attributeNames, attributeParts, "sections-color", color instanceof Color ? ((Color) color).brighter() : color);
		if (hasSvgFlags(DefaultStyles.GEOMETRY)) {
			DefaultStyles.addAttribute(attributeNames, attributeParts, "d", curve.toSvgPath());
			DefaultStyles.addAttribute(attributeNames, attributeParts, "3d-d", curve.toSvgPath3D());
			DefaultStyles.addAttribute(attributeNames, attributeParts, "3d-z", getOutsideLevelZ());
			if (drawStands)
				DefaultStyles.addAttribute(attributeNames, attributeParts, "3d-stands-z", standsLevel);
		}
		if (hasSvgFlags(DefaultStyles.CONTENT) && dataSource != null) {
			final int batchCount = dataSource.numberOfBatches();
			DefaultStyles.addAttribute(attributeNames, attributeParts, "newbatches", batchCount);
			double offset = 0;

			// offsets and lengths are normalized by the total length
			final double length = dataSource.getLength();
			// Batches are written from the last index down to 0, each as index, start offset,
			// fraction of the total length, color and capped density. With a total length of 10,
			// batch 1 of length 4 and batch 0 of length 6, batch 1 starts at 0 with 0.4, and batch
			// 0 starts at 0.4 with 0.6.
			for (int i = batchCount - 1; i >= 0; i--) {
				final double frac = dataSource.getBatchLength(i) / length;
				final Color batchColor = dataSource.getBatchColor(i);

				// density is capped at 10
				final double density = Math.min(dataSource.getBatchDensity(i), 10);

				StringJoiner joiner = new StringJoiner(" ");
				joiner.add(i + "");
				joiner.add(SVGUtils.svgNumberFormat(offset));
				joiner.add(SVGUtils.svgNumberFormat(frac));
				joiner.add(SVGUtils.svgColor(batchColor));
				joiner.add(SVGUtils.svgNumberFormat(density));
				DefaultStyles.addAttribute(attributeNames, attributeParts, "batch", joiner);
				offset += frac;
			}
		}
		if (hasSvgFlags(DefaultStyles.PHASE) && dataSource != null) {
			double pixelSize = curve.pixelSize;
			// The base is 12 divided by pixelSize, then divided by 3; a pixelSize of 2 gives 2.
			double halfShiftedMarkupBase = (12.0 / pixelSize) / 3.0;

			double fractionedShift = dataSource.calculateMarkupShift(halfShiftedMarkupBase);
			// get shift for batches full offset
			double animationOffset = fractionedShift * pixelSize;
			// phase within a 12 pixel period
			double finalShift = 12 - animationOffset % 12;

			// The 3D offset uses its own shift, computed from the line width divided by pixelSize
			// and scaled back by pixelSize.
			double fractionedShiftMarkup = dataSource.calculateMarkupShift(lineWidth / pixelSize);
			double offsetShift = fractionedShiftMarkup * pixelSize;

			// An animation offset of 30 gives 30 % 12 = 6 and a phase of 6. An offset of 24 gives
			// 12 rather than 0, so non-negative offsets yield a phase in (0, 12].
			DefaultStyles.addAttribute(attributeNames, attributeParts, "phase", finalShift);
			DefaultStyles.addAttribute(attributeNames, attributeParts, "3d-offset", offsetShift);
		}
	}

	@MireMexInternalCodegenAPI
	@Override
	public void updateDynamicProperties() {
		// The data source is read once into a local, so both checks use the same source.
		final BulkConveyorDataSource ds = this.dataSource;
		if (ds != null) {
			int batchCount = ds.numberOfBatches();
			// Lengths fill the first half of the array and colors the second, so one hash covers
			// both. Two batches give [len0, len1, color0, color1].
			Object[] batches = new Object[2 * batchCount];
			for (int i = 0; i < batchCount; i++) {
				batches[i] = ds.getBatchLength(i);
				batches[i + batchCount] = ds.getBatchColor(i);
			}
			int hashBatches = Objects.hash(batches);
			// Only a changed hash sets CONTENT, so the batch list is rewritten only when the hash
			// of the lengths and colors differs.
			if (batchHash != hashBatches) {
				batchHash = hashBatches;
				addSvgFlags(DefaultStyles.CONTENT);
			}
			// The shift at base 1 only detects change for PHASE; rendering recomputes the shifts
			// with its own bases.
			double newMarkupShift = ds.calculateMarkupShift(1);
			if (markupShift != newMarkupShift) {
				markupShift = newMarkupShift;
				addSvgFlags(DefaultStyles.PHASE);
			}
		}
		// The parent update runs after the flags are set, whether or not a data source is
		// attached.
		super.updateDynamicProperties();
	}
}
