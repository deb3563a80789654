/*
 * Holds the paint of level-bound fluid markup, which is either a Color or a Texture, along with an
 * external data source, and feeds that paint into SVG updates. setColor records a change by
 * setting the color SVG flag, and collectSvgAttributes emits the "color" attribute only while that
 * flag is set. getColor and getTexture each read the one paint field by type and return null when
 * it holds the other kind.
 */
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.presentation.Texture;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.awt.Paint;
import java.util.List;
import java.util.Objects;

public abstract class AbstractFluidMarkup<DS> extends AbstractLevelMarkup {
	private static final long serialVersionUID = 7472380977631995562L;

	/**
	 * Color of the fluid being displayed. By default it's the {@linkplain UtilitiesColor#markupDefaultTrack default track color}.
	 * <p>It can be either a Color or a {@link Texture}.
	 */
	protected Paint color = UtilitiesColor.markupDefaultTrack;

	/**
	 * A mechanism to connect this object to external data.
	 */
	protected DS dataSource;

	public AbstractFluidMarkup() {
	}


	public AbstractFluidMarkup(Agent owner, ShapeDrawMode drawMode, boolean visible, Paint color) {
		super(owner, drawMode, visible);
		this.color = color;
	}


	// ///////////////////////////////////////////////////////////////////////
	// Public Methods
	// ///////////////////////////////////////////////////////////////////////

	public void setColor(Color color) {
		// The cast sends this overload to the Paint version, so both share the same change check
		// and flagging.
		setColor((Paint) color);
	}

	public void setColor(Paint color) {
		// Objects.equals compares by value and treats two nulls as equal, so setting an equal
		// paint adds no flag and causes no SVG update.
		if (Objects.equals(color, this.color)) {
			return;
		}
		this.color = color;
		
		// The flag stays set until updateSVGProperties resets all flags after sending, so only the
		// next update carries the new color.
		addSvgFlags(DefaultStyles.COLOR_FLAG);
	}

	public Color getColor() {
		return (color instanceof Color) ? (Color) color : null;
	}

	public Texture getTexture() {
		return (color instanceof Texture) ? (Texture) color : null;
	}

	@MireMexInternalAPI
	public void setDataSource(DS dataSource) {
		if (dataSource == null) {
			formatError(Messages.NULL_ARGUMENT, "dataSource");
		}

		// Passing the already stored source again returns quietly; only a different source after
		// the first one reaches formatError.
		if (dataSource == this.dataSource) {
			return;
		}

		if (this.dataSource != null) {
			formatError(Messages.DATA_SOURCE_ALREADY_SET, dataSource);
		}

		this.dataSource = dataSource;
	}

	public DS getDataSource() {
		return this.dataSource;
	}
	
	@Override
	protected void collectSvgAttributes(List<String> svgAttributeNames, List<String> svgAttributeValues) {
		// The parent's attributes go first, as the base class requires of every override.
		super.collectSvgAttributes(svgAttributeNames, svgAttributeValues);
		
		if (hasSvgFlags(DefaultStyles.COLOR_FLAG)) {
			DefaultStyles.addAttribute(svgAttributeNames, svgAttributeValues, "color", color);
		}
	}

}
