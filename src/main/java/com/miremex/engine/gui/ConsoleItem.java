package com.miremex.engine.gui;

import com.miremex.engine.MireMexInternalAPI;

/**
 * One line of console output, with the color it was written in.
 */
@MireMexInternalAPI
public class ConsoleItem {

	private final String text;
	private final String color;

	/**
	 * @param text the text, without its line break
	 * @param color the color as SVG text (e.g. "#000000")
	 */
	public ConsoleItem(String text, String color) {
		this.text = text;
		this.color = color;
	}

	public String getText() {
		return text;
	}

	public String getColor() {
		return color;
	}

	/** Appends the item as a JSON object: {"text": text, "color": color} */
	public void appendJSON(StringBuilder sb) {
		sb.append("{\"text\":");
		SVGCommand.appendString(sb, text, true);
		sb.append(",\"color\":");
		SVGCommand.appendString(sb, color, true);
		sb.append('}');
	}

	@Override
	public String toString() {
		return text;
	}
}
