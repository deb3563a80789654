package com.miremex.engine.gui;

import com.miremex.engine.MireMexInternalAPI;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One animation frame: the SVG commands and information commands gathered since the previous frame,
 * the view state if it changed, and the console lines to send with it.
 */
@MireMexInternalAPI
public class SVGFrame {

	private final long number;
	private final List<SVGCommand> commands;
	private final List<SVGCommand> information;
	private final ViewState viewState;
	private final boolean backEnabled;
	private final boolean ignoreOutOfDateFrames;
	private List<ConsoleItem> consoleUpdate;
	private Map<String, Object> events;

	SVGFrame(long number, List<SVGCommand> commands, List<SVGCommand> information, ViewState viewState, boolean backEnabled, boolean ignoreOutOfDateFrames) {
		this.number = number;
		this.commands = commands;
		this.information = information;
		this.viewState = viewState;
		this.backEnabled = backEnabled;
		this.ignoreOutOfDateFrames = ignoreOutOfDateFrames;
	}

	public long getNumber() {
		return number;
	}

	public List<SVGCommand> getCommands() {
		return Collections.unmodifiableList(commands);
	}

	public List<SVGCommand> getInformation() {
		return Collections.unmodifiableList(information);
	}

	/** @return the new view state, or null if the view did not change */
	public ViewState getViewState() {
		return viewState;
	}

	public boolean isBackEnabled() {
		return backEnabled;
	}

	/** @return whether the client may skip frames it has not shown yet in favour of this one */
	public boolean isIgnoreOutOfDateFrames() {
		return ignoreOutOfDateFrames;
	}

	/** @return the console lines of this frame, or null */
	public List<ConsoleItem> getConsoleUpdate() {
		return consoleUpdate;
	}

	/** Sets the console lines sent with this frame */
	public void setConsoleUpdate(List<ConsoleItem> consoleUpdate) {
		this.consoleUpdate = consoleUpdate;
	}

	/** @return the state of the model's events sent with this frame, or null */
	public Map<String, Object> getEvents() {
		return events;
	}

	void setEvents(Map<String, Object> events) {
		this.events = events;
	}
}
