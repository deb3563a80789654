package com.miremex.engine.gui;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Experiment;
import com.miremex.engine.Presentable;
import com.miremex.engine.presentation.SVGElement;
import com.miremex.engine.presentation.ShapeDrawMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Produces the animation frames of an {@link ExperimentHost}: walks the shapes of the shown
 * presentable, which add the SVG commands of their changes, and adds the commands and information
 * (dialogs, links, settings) posted since the previous frame. Hands out the SVG ids of the shapes.
 */
@MireMexInternalAPI
public class SVGFrameProducer {

	private final AtomicLong lastId = new AtomicLong();

	private long frameNumber;

	private List<SVGCommand> pendingCommands = new ArrayList<>();

	private List<SVGCommand> information = new ArrayList<>();

	private ViewState viewState;

	private boolean viewStateChanged;

	private boolean backEnabled;

	public SVGFrameProducer() {
	}

	/** @return a new SVG element id, never 0 */
	public long generateNewId() {
		return lastId.incrementAndGet();
	}

	/** Adds a command to the next frame */
	public synchronized void addCommand(SVGCommand command) {
		pendingCommands.add(command);
	}

	/** Adds an information command for the client to the next frame */
	public synchronized void postInformationCommand(String command, String[] attributes, String[] values) {
		information.add(new SVGCommand("I", command, attributes, values));
	}

	/**
	 * Asks the client to show a dialog
	 * @param type "message" or "error"
	 */
	public void showDialog(String type, String title, String text) {
		postInformationCommand("dialog", new String[] { "type", "title", "text" }, new String[] { type, title, text });
	}

	/** Asks the client to open the given address */
	public void openUrl(String url) {
		postInformationCommand("openurl", new String[] { "url" }, new String[] { url });
	}

	/** Asks the client to copy the given text to the clipboard */
	public void copyToClipboard(String text) {
		postInformationCommand("clipboard", new String[] { "text" }, new String[] { text });
	}

	/** Tells the client that the experiment settings changed, so that it reads them again */
	public void postSettings() {
		postInformationCommand("settings", new String[0], new String[0]);
	}

	/**
	 * Removes the SVG elements of a presentable that is no longer shown; its shapes are sent anew
	 * when it is shown again.
	 */
	public void removePresentable(Presentable presentable) {
		removeElement(presentable.getPresentationShape());
		removeElement(presentable.getModelElementsShape());
	}

	private void removeElement(SVGElement element) {
		if (element == null) {
			return;
		}
		if (element.getSVGId() != 0) {
			addCommand(new SVGCommand("D", String.valueOf(element.getSVGId()), null, null));
		}
		element.resetSVGState();
	}

	public synchronized void setBackEnabled(boolean backEnabled) {
		this.backEnabled = backEnabled;
	}

	/** Sets the view state sent with the next frame */
	public synchronized void setViewState(ViewState viewState) {
		this.viewState = viewState;
		this.viewStateChanged = true;
	}

	/**
	 * Produces the next frame: the changes of the shapes of the given presentable and what was
	 * posted since the previous frame. The caller holds the experiment's read lock.
	 */
	public SVGFrame produceFrame(Experiment<?> experiment, Presentable presentable, boolean ignoreOutOfDateFrames) {
		List<SVGCommand> commands = new ArrayList<>();
		if (presentable != null) {
			SVGElement last = null;
			com.miremex.engine.presentation.Shape shape = presentable.getPresentationShape();
			if (shape != null) {
				shape.updateDynamicPropertiesStructural(false);
				last = shape.updateSVGProperties(commands, ShapeDrawMode.SHAPE_DRAW_2D3D, false, null, null);
			}
			com.miremex.engine.presentation.Shape modelElements = presentable.getModelElementsShape();
			if (modelElements != null) {
				modelElements.updateDynamicPropertiesStructural(false);
				modelElements.updateSVGProperties(commands, ShapeDrawMode.SHAPE_DRAW_2D3D, false, null, last);
			}
		}
		return takeFrame(commands, ignoreOutOfDateFrames);
	}

	/**
	 * Produces a frame without walking any shapes: only what was posted since the previous frame.
	 * Needs no lock on the experiment.
	 */
	public SVGFrame produceExperimentFrame(Experiment<?> experiment) {
		return takeFrame(new ArrayList<>(), false);
	}

	private synchronized SVGFrame takeFrame(List<SVGCommand> shapeCommands, boolean ignoreOutOfDateFrames) {
		// Posted commands (such as deletes) come before the changes found in this walk.
		List<SVGCommand> commands = pendingCommands;
		commands.addAll(shapeCommands);
		pendingCommands = new ArrayList<>();
		List<SVGCommand> info = information;
		information = new ArrayList<>();
		ViewState view = viewStateChanged ? viewState : null;
		viewStateChanged = false;
		return new SVGFrame(++frameNumber, commands, info, view, backEnabled, ignoreOutOfDateFrames);
	}
}
