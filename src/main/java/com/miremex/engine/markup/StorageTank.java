/*
 * Draws a cylindrical storage tank at a point, with its fill shown as coloured batches from a data
 * source. Geometry setters work only before initialization and mark SVG flags.
 * updateDynamicProperties marks STATE or PROGRESS only when batch contents or processing progress
 * change. collectSvgAttributes then emits just the groups whose flags are set, writing the batch
 * fill as fractions of the tank's capacity.
 */
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Utilities;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.presentation.SVGUtils;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.awt.Paint;
import java.util.List;
import java.util.Objects;

public class StorageTank extends AbstractFluidMarkup<StorageTankDataSource> {

	private static final long serialVersionUID = 1L;
	private double posX;
	private double posY;
	private double posZ;
	private double diameter;
	private double height;
	/**
	 * Hash of the last seen batch sizes and colours; a different hash triggers a STATE update.
	 */
	private int batchHash;
	/**
	 * Last processing progress sent; compared exactly to decide on a PROGRESS update.
	 */
	private double progress;
	public StorageTank() {
		this.diameter = 100;
		this.height = 100;
		this.batchHash = 0;
		this.progress = 0;
		this.color = UtilitiesColor.markupDefaultStorageTank;
	}
	@Deprecated
	public StorageTank(Agent agent, ShapeDrawMode drawMode, boolean visible, double x, double y, double z, double diameter, double height, Paint color) {
		super(agent, drawMode, visible, color);
		this.diameter = 100;
		this.height = 100;
		this.batchHash = 0;
		this.progress = 0;
		this.posX = x;
		this.posY = y;
		this.posZ = z;
		this.diameter = diameter;
		this.height = height;
	}
	public double getX() {
		return this.posX;
	}
	public void setX(double x) {
        checkNotInitialized();
		this.posX = x;
		addSvgFlags(DefaultStyles.POSITION);
	}
	public double getY() {
		return this.posY;
	}
	public void setY(double y) {
        checkNotInitialized();
		this.posY = y;
		addSvgFlags(DefaultStyles.POSITION);
	}
	public double getZ() {
		return this.posZ;
	}
	public void setZ(double z) {
        checkNotInitialized();
		this.posZ = z;
		addSvgFlags(DefaultStyles.POSITION_Z);
	}
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.PIXEL)
	public double getDiameter() {
		return this.diameter;
	}
	public void setDiameter(double diameter) {
        checkNotInitialized();
		this.diameter = diameter;
		addSvgFlags(DefaultStyles.GEOMETRY);
	}
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.PIXEL)
	public double getHeight() {
		return this.height;
	}
	public void setHeight(double height) {
        checkNotInitialized();
		this.height = height;
		addSvgFlags(DefaultStyles.GEOMETRY);
	}
	@Override
	public boolean contains(double x, double y) {
		// A point is inside when its distance from the tank centre is at most the radius, boundary
		// included.
		if (Utilities.getDistance(this.posX, this.posY, x, y) <= this.diameter / 2) {
			return true;
		}
		return false;
	}
	@Override
	protected String getSvgTagName() {
		return "MarkupStorageTank";
	}
	@Override
	protected void collectSvgAttributes(List<String> keys, List<String> values) {
		super.collectSvgAttributes(keys, values);
		if (this.hasSvgFlags(DefaultStyles.POSITION)) {
			DefaultStyles.addPosition(keys, values, this.getX(), this.getY());
		}
		if (this.hasSvgFlags(DefaultStyles.POSITION_Z)) {
			// Elevation is the surrounding level's Z plus the tank's own z offset.
			DefaultStyles.addAttribute(keys, values, "3d-z", this.getOutsideLevelZ() + this.getZ());
		}
		if (this.hasSvgFlags(DefaultStyles.GEOMETRY)) {
			DefaultStyles.addAttribute(keys, values, "radius", this.diameter / 2);
			DefaultStyles.addAttribute(keys, values, "3d-z-height", this.getHeight());
		}
		if (this.hasSvgFlags(DefaultStyles.COLOR)) {
			// A plain Color outline is drawn one step brighter than the fill; other Paint values
			// pass through unchanged.
			DefaultStyles.addAttribute(keys, values, "stroke-color", this.color instanceof Color ? ((Color)this.color).brighter() : this.color);
		}
		if (this.hasSvgFlags(DefaultStyles.STATE) && this.dataSource != null) {
			int i;
			int batchCount;
			double totalBatchSize;
			double capacity;
			double offset;
			// newbatches carries the batch count even when no batch entries follow it.
			batchCount = this.dataSource.numberOfBatches();
			DefaultStyles.addAttribute(keys, values, "newbatches", batchCount);
			totalBatchSize = 0;
			for (i = 0; i < batchCount; i++) {
				totalBatchSize += this.dataSource.getBatchSize(i);
			}
			if (totalBatchSize < Double.POSITIVE_INFINITY) {
				capacity = this.dataSource.getCapacity();
				// with unlimited capacity the batches fill half of the tank
				if (!(capacity < Double.POSITIVE_INFINITY)) {
					capacity = totalBatchSize * 2;
				}
				// Example: batches 20 and 30 with capacity 100 give entries 0 at offset 0 size 0.2
				// and 1 at offset 0.2 size 0.3; with unlimited capacity the divisor is 2*50=100,
				// giving the same entries.
				offset = 0;
				for (i = 0; i < batchCount; i++) {
					double size = this.dataSource.getBatchSize(i) / capacity;
					DefaultStyles.addAttribute(keys, values, "batch", i + " " + SVGUtils.svgNumberFormat(offset) + " " + SVGUtils.svgNumberFormat(size) + " " + SVGUtils.svgColor(this.dataSource.getBatchColor(i)));
					offset += size;
				}
			} else {
				// an infinite batch fills the whole tank
				for (i = 0; i < batchCount; i++) {
					// Only the first infinite batch is emitted, spanning 0 to 1; later batches are
					// skipped.
					if (this.dataSource.getBatchSize(i) == Double.POSITIVE_INFINITY) {
						DefaultStyles.addAttribute(keys, values, "batch", i + " 0 1 " + SVGUtils.svgColor(this.dataSource.getBatchColor(i)));
						break;
					}
				}
			}
		}
		if (this.hasSvgFlags(DefaultStyles.PROGRESS) && this.dataSource != null) {
			DefaultStyles.addAttribute(keys, values, "progress", this.dataSource.getProcessingProgress());
		}
	}
	@Override
	@MireMexInternalCodegenAPI
	public void updateDynamicProperties() {
		// Without a data source no change is detected, but super.updateDynamicProperties still
		// runs.
		if (this.dataSource != null) {
			int i, n;
			Object[] payload;
			n = this.dataSource.numberOfBatches();
			// Sizes fill the first n slots and colours the next n, so a change in either alters
			// the hash input.
			payload = new Object[n * 2];
			for (i = 0; i < n; i++) {
				payload[i] = this.dataSource.getBatchSize(i);
				payload[i + n] = this.dataSource.getBatchColor(i);
			}
			i = Objects.hash(payload);
			if (this.batchHash != i) {
				this.batchHash = i;
				this.addSvgFlags(DefaultStyles.STATE);
			}
			double s;
			s = this.dataSource.getProcessingProgress();
			if (this.progress != s) {
				this.progress = s;
				this.addSvgFlags(DefaultStyles.PROGRESS);
			}
		}
		super.updateDynamicProperties();
	}
}
