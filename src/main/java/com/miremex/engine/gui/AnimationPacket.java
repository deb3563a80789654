/*
 * Turns one SVGFrame into the JSON text the animation client reads, built by hand in a
 * StringBuilder. toJSON always writes the frame, commands, information and back keys. It writes
 * console, view and events only when the frame holds them, so the client must treat those keys as
 * optional. Every string goes through SVGCommand.appendString, which either escapes it or writes
 * null.
 */
package com.miremex.engine.gui;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.presentation.SVGUtils;

import java.util.List;
import java.util.Map;

/**
 * An update for the animation client: the commands, console lines and view state of one frame, in
 * the JSON form the client reads. All texts are escaped here.
 */
@MireMexInternalAPI
public class AnimationPacket {

	private final SVGFrame frame;

	public AnimationPacket(SVGFrame frame) {
		this.frame = frame;
	}

	public SVGFrame getFrame() {
		return frame;
	}

	/**
	 * @return the packet as JSON: {"frame": n, "commands": [...], "information": [...],
	 *   "console": [...], "view": {...}, "back": b, "events": {...}}
	 */
	public String toJSON() {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"frame\":").append(frame.getNumber());
		sb.append(",\"commands\":");
		// Both command lists become JSON arrays through appendCommands; an empty list gives [].
		appendCommands(sb, frame.getCommands());
		sb.append(",\"information\":");
		appendCommands(sb, frame.getInformation());
		List<ConsoleItem> console = frame.getConsoleUpdate();
		if (console != null) {
			sb.append(",\"console\":[");
			for (int i = 0; i < console.size(); i++) {
				if (i > 0) {
					sb.append(',');
				}
				console.get(i).appendJSON(sb);
			}
			sb.append(']');
		}
		ViewState view = frame.getViewState();
		if (view != null) {
			sb.append(",\"view\":{\"x\":").append(SVGUtils.svgNumberFormatPrecise(view.x))
				.append(",\"y\":").append(SVGUtils.svgNumberFormatPrecise(view.y))
				.append(",\"width\":").append(SVGUtils.svgNumberFormatPrecise(view.width))
				.append(",\"height\":").append(SVGUtils.svgNumberFormatPrecise(view.height))
				.append(",\"zoomAndPanningEnabled\":").append(view.zoomAndPanningEnabled)
				.append(",\"title\":");
			// The title is escaped, and a null title becomes JSON null.
			SVGCommand.appendString(sb, view.title, true);
			sb.append('}');
		}
		sb.append(",\"back\":").append(frame.isBackEnabled());
		Map<String, Object> events = frame.getEvents();
		if (events != null) {
			sb.append(",\"events\":{");
			boolean first = true;
			// Keys follow the map's iteration order, and the first flag keeps a comma off the
			// first entry.
			for (Map.Entry<String, Object> e : events.entrySet()) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				SVGCommand.appendString(sb, e.getKey(), true);
				sb.append(':');
				Object v = e.getValue();
				// A Double is formatted by SVGUtils.svgNumberFormatPrecise and written as a quoted
				// string without escaping. Other numbers and booleans go in bare, so a Long step
				// of 7 gives "step":7. Anything else becomes an escaped string, or null.
				if (v instanceof Double) {
					SVGCommand.appendString(sb, SVGUtils.svgNumberFormatPrecise((Double) v), false);
				} else if (v instanceof Number || v instanceof Boolean) {
					sb.append(v);
				} else {
					SVGCommand.appendString(sb, v == null ? null : v.toString(), true);
				}
			}
			sb.append('}');
		}
		sb.append('}');
		return sb.toString();
	}

	private static void appendCommands(StringBuilder sb, List<SVGCommand> commands) {
		sb.append('[');
		for (int i = 0; i < commands.size(); i++) {
			if (i > 0) {
				sb.append(',');
			}
			commands.get(i).appendJSON(sb);
		}
		sb.append(']');
	}

	@Override
	public String toString() {
		return toJSON();
	}
}
