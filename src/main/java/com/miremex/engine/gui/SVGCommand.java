package com.miremex.engine.gui;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.SharedUtils;

/**
 * One command of an animation frame: create ("C"), update ("U") or delete ("D") the SVG element with
 * the given id, or, with any other type, an information command to the client named by the id.
 * Attribute names and values are given in two arrays of the same length.
 */
@MireMexInternalAPI
public class SVGCommand {

	private final String type;
	private final String id;
	private final String[] names;
	private final String[] values;

	public SVGCommand(String type, String id, String[] names, String[] values) {
		if ((names == null) != (values == null) || names != null && names.length != values.length) {
			throw new IllegalArgumentException(Messages.ARGUMENTS_VALUES_LENGTH_MISMATCH);
		}
		this.type = type;
		this.id = id;
		this.names = names;
		this.values = values;
	}

	public String getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	/** @return the attribute names, or null */
	public String[] getNames() {
		return names;
	}

	/** @return the attribute values, or null */
	public String[] getValues() {
		return values;
	}

	/**
	 * @return whether this is an information command rather than an SVG command ("C", "U", "D")
	 */
	public boolean isInformation() {
		return !("C".equals(type) || "U".equals(type) || "D".equals(type));
	}

	/**
	 * Appends the command as a JSON object: {"t": type, "id": id, "a": {name: value, ...}}.
	 */
	public void appendJSON(StringBuilder sb) {
		sb.append("{\"t\":");
		appendString(sb, type, true);
		sb.append(",\"id\":");
		appendString(sb, id, true);
		if (names != null) {
			sb.append(",\"a\":{");
			for (int i = 0; i < names.length; i++) {
				if (i > 0) {
					sb.append(',');
				}
				appendString(sb, names[i], true);
				sb.append(':');
				appendString(sb, values[i], true);
			}
			sb.append('}');
		}
		sb.append('}');
	}

	/**
	 * Appends a JSON string, or null.
	 * @param escape false if the text is already escaped for JSON
	 */
	static void appendString(StringBuilder sb, String text, boolean escape) {
		if (text == null) {
			sb.append("null");
		} else {
			sb.append('"').append(escape ? SharedUtils.svgEscapeForJSON(text) : text).append('"');
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		appendJSON(sb);
		return sb.toString();
	}
}
