/*
 * Holds the drawing settings of links as plain fields, plus a reference to the common instance
 * they derive from. The value constructor makes common settings that point to themselves. The copy
 * constructor takes over the source's common instance and copies its values through copyFrom_xjal,
 * so a link can change its own copy while still reaching the shared settings.
 */
package com.miremex.engine;

import com.miremex.engine.presentation.LineArrowStyle;
import com.miremex.engine.presentation.LineStyle;

import java.awt.Color;
import java.io.Serializable;

/**
 * Settings of how links are drawn, held as plain values.
 */
@MireMexInternalAPI
public class LinkToAgentAnimationSettingsImpl implements LinkToAgentAnimationSettings, Serializable {

	private static final long serialVersionUID = -3520338810604616530L;

	/**
	 * For the value constructor this is the object itself; for a copy it is the source's common
	 * instance, not the source, so a copy of a copy still points to the same common settings.
	 */
	private final LinkToAgentAnimationSettings common;
	private boolean visible;
	private Color lineColor;
	private double lineWidth;
	private LineStyle lineStyle;
	private LineArrowStyle arrowStyle;
	private double arrowLocation;

	/**
	 * Creates common settings with the given values; they are their own common instance.
	 */
	public LinkToAgentAnimationSettingsImpl(boolean visible, Color lineColor, double lineWidth, LineStyle lineStyle,
			LineArrowStyle arrowStyle, double arrowLocation) {
		this.common = this;
		this.visible = visible;
		this.lineColor = lineColor;
		this.lineWidth = lineWidth;
		this.lineStyle = lineStyle;
		this.arrowStyle = arrowStyle;
		this.arrowLocation = arrowLocation;
	}

	/**
	 * Creates a private copy of the given settings, sharing their common instance.
	 */
	public LinkToAgentAnimationSettingsImpl(LinkToAgentAnimationSettings source) {
		// Set before the copy because the field is final and copyFrom_xjal copies only the drawing
		// values, never the common reference.
		this.common = source.getLinkToAgentCommonAnimationSettings();
		copyFrom_xjal(source);
	}

	@Override
	public LinkToAgentAnimationSettings getLinkToAgentCommonAnimationSettings() {
		return common;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Override
	public Color getLineColor() {
		return lineColor;
	}

	@Override
	public void setLineColor(Color lineColor) {
		this.lineColor = lineColor;
	}

	@Override
	public double getLineWidth() {
		return lineWidth;
	}

	@Override
	public void setLineWidth(double lineWidth) {
		this.lineWidth = lineWidth;
	}

	@Override
	public LineStyle getLineStyle() {
		return lineStyle;
	}

	@Override
	public void setLineStyle(LineStyle lineStyle) {
		this.lineStyle = lineStyle;
	}

	@Override
	public LineArrowStyle getArrowStyle() {
		return arrowStyle;
	}

	@Override
	public void setArrowStyle(LineArrowStyle arrowStyle) {
		this.arrowStyle = arrowStyle;
	}

	@Override
	public double getArrowLocation() {
		return arrowLocation;
	}

	@Override
	public void setArrowLocation(double arrowLocation) {
		this.arrowLocation = arrowLocation;
	}

	@Override
	public void copyFrom_xjal(LinkToAgentAnimationSettings other) {
		// Color and style objects are assigned as other returns them, so both instances then hold
		// the same references; the common reference of this object stays unchanged.
		this.visible = other.isVisible();
		this.lineColor = other.getLineColor();
		this.lineWidth = other.getLineWidth();
		this.lineStyle = other.getLineStyle();
		this.arrowStyle = other.getArrowStyle();
		this.arrowLocation = other.getArrowLocation();
	}
}
