package com.miremex.engine;

import com.miremex.engine.presentation.LineArrowStyle;
import com.miremex.engine.presentation.LineStyle;

import java.awt.Color;

/**
 * How the links of an agent are drawn. One common instance is shared by many links until one
 * of them changes a setting and gets its own copy.
 *
 * @miremex.engine.category Agents And Space
 */
public interface LinkToAgentAnimationSettings {

	/**
	 * The common (shared) settings these settings were made from; the common instance returns
	 * itself.
	 */
	LinkToAgentAnimationSettings getLinkToAgentCommonAnimationSettings();

	boolean isVisible();

	void setVisible(boolean visible);

	Color getLineColor();

	void setLineColor(Color lineColor);

	double getLineWidth();

	void setLineWidth(double lineWidth);

	LineStyle getLineStyle();

	void setLineStyle(LineStyle lineStyle);

	LineArrowStyle getArrowStyle();

	void setArrowStyle(LineArrowStyle arrowStyle);

	/**
	 * Where the arrow is drawn along the link, from 0 (start) to 1 (end).
	 */
	double getArrowLocation();

	void setArrowLocation(double arrowLocation);

	/**
	 * Copies every setting of {@code other} into these settings.
	 */
	@MireMexInternalAPI
	void copyFrom_xjal(LinkToAgentAnimationSettings other);
}
