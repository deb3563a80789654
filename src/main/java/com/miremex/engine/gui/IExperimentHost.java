package com.miremex.engine.gui;

import com.miremex.engine.Agent;
import com.miremex.engine.Experiment;
import com.miremex.engine.IValue;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Presentable;
import com.miremex.engine.presentation.LaunchConfiguration;
import com.miremex.engine.presentation.ViewArea;

import java.util.function.Consumer;

/**
 * The host that shows an {@link Experiment} to the user: navigation, controls, dialogs, snapshots
 * and the animation updates for the client.
 */
@MireMexInternalAPI
public interface IExperimentHost {

	/** Shows the given presentable (the experiment or an agent) */
	void setPresentable(Presentable presentable);

	/** @return the shown presentable */
	Presentable getPresentable();

	/** @return the hosted experiment */
	Experiment<?> getExperiment();

	/** Shows the whole window of the shown presentable */
	void navigateHome();

	void setZoomAndPanningEnabled(boolean enabled);

	boolean isZoomAndPanningEnabled();

	void setDeveloperPanelEnabled(boolean enabled);

	void setDeveloperPanelVisibleOnStart(boolean visible);

	void setRunControlEnabled(boolean enabled);

	boolean isRunControlEnabled();

	void setSpeedControlEnabled(boolean enabled);

	boolean isSpeedControlEnabled();

	/** Moves the view so that its center is at (x, y) */
	void setCenter(double x, double y);

	void zoomIn(double scale);

	void zoomOut(double scale);

	/** Shows the given view area of its owner */
	void navigateTo(ViewArea viewArea);

	void addInspect(double x, double y, Presentable source, String title);

	void removeInspect(Presentable source, String title);

	void showMessageDialog(String message);

	void showErrorDialog(String message, String errorTitle);

	void showErrorInModelDialog(String message, String errorTitle);

	void saveSnapshot(String path, Runnable onSuccess, Consumer<Throwable> onFailed);

	void loadSnapshot(String path, Runnable onSuccess, Consumer<Throwable> onFailed);

	/** Stops the experiment and releases the host */
	void close();

	void openWebSite(String url);

	void copyToClipboard(String text);

	/** Passes a user action on the element with the given SVG id to that element */
	void executeUserAction(long elementId, String action);

	/** Executes a command of the client, such as "run", "pause" or "setspeed" */
	void executeCommand(String command, String argument);

	Experiment.State getExperimentState();

	/** Sets the field at the given path ("experiment.root. ... .name") */
	void setValue(String path, IValue value);

	/** @return the value of the field at the given path */
	Object getValue(String path);

	/** Calls the function at the given path with the given arguments */
	Object callFunction(String path, IValue... arguments);

	void launch(boolean waitForClientToExit, boolean runImmediately);

	LaunchConfiguration getConfiguration();

	/** @return the next animation update for the client */
	AnimationPacket getUpdate(boolean ignoreOutOfDateFrames);

	long getNextFrameNumber();

	void setSendConsoleItems(boolean send);

	double getProgress();

	void setSpeed(double realTimeScale);

	void setMaxFPS(double maxFPS);

	/** Sends the experiment settings to the client */
	void postExperimentSettings();

	/** Called when an agent is destroyed */
	void onAgentDestroyed_xjal(Agent agent);
}
