/*
 * Experiment host with no user interface, built around an Engine. getPresentable and getExperiment
 * forward to the engine. Every setter, action and callback does nothing. The remaining queries
 * return false, null or 0.
 */
package com.miremex.engine;

import com.miremex.engine.gui.AnimationPacket;
import com.miremex.engine.gui.IExperimentHost;
import com.miremex.engine.presentation.LaunchConfiguration;
import com.miremex.engine.presentation.ViewArea;

import java.util.Objects;
import java.util.function.Consumer;

class StubExperimentHost implements IExperimentHost
{
	private final Engine engine;

	/**
	 * A null engine fails here with a NullPointerException rather than on a later call.
	 */
	StubExperimentHost(Engine engine) {
		Objects.requireNonNull(engine);
		this.engine = engine;
	}

	/**
	 * The argument is ignored, so getPresentable keeps returning the engine's root.
	 */
	@Override public void setPresentable(Presentable presentable) {

	}

	/**
	 * Reads engine.getRoot on every call, so it follows any change of root.
	 */
	@Override public Presentable getPresentable() {
		return engine.getRoot();
	}

	@Override public Experiment<?> getExperiment() {
		return engine.getExperiment();
	}

	@Override public void navigateHome() {

	}

	@Override public void setZoomAndPanningEnabled(boolean enabled) {

	}

	@Override public boolean isZoomAndPanningEnabled() {
		return false;
	}

	@Override public void setDeveloperPanelEnabled(boolean enabled) {

	}

	@Override public void setDeveloperPanelVisibleOnStart(boolean visible) {

	}

	@Override public void setRunControlEnabled(boolean enabled) {

	}

	@Override public boolean isRunControlEnabled() {
		return false;
	}

	@Override public void setSpeedControlEnabled(boolean enabled) {

	}

	@Override public boolean isSpeedControlEnabled() {
		return false;
	}

	@Override public void setCenter(double x, double y) {

	}

	@Override public void zoomIn(double delta) {

	}

	@Override public void zoomOut(double delta) {

	}

	@Override public void navigateTo(ViewArea to) {

	}

	@Override public void addInspect(double clientX, double clientY, Presentable reference, String text) {

	}

	@Override public void removeInspect(Presentable reference, String responder) {

	}

	@Override public void showMessageDialog(String text) {

	}

	@Override public void showErrorDialog(String message, String details) {

	}

	@Override public void showErrorInModelDialog(String message, String details) {

	}

	/**
	 * Neither onDone nor onError is ever called, so code that waits on these callbacks does not
	 * resume.
	 */
	@Override public void saveSnapshot(String id, Runnable onDone, Consumer<Throwable> onError) {

	}

	/**
	 * Same as saveSnapshot: neither callback runs.
	 */
	@Override public void loadSnapshot(String id, Runnable onDone, Consumer<Throwable> onError) {

	}

	@Override public void close() {

	}

	@Override public void openWebSite(String link) {

	}

	@Override public void copyToClipboard(String text) {

	}

	@Override public void executeUserAction(long id, String data) {

	}

	@Override public void executeCommand(String name, String comment) {

	}

	/**
	 * Callers must handle a null state, because no experiment state is tracked here.
	 */
	@Override public Experiment.State getExperimentState() {
		return null;
	}

	@Override public void setValue(String name, IValue value) {

	}

	@Override public Object getValue(String name) {
		return null;
	}

	@Override public Object callFunction(String name, IValue... args) {
		return null;
	}

	/**
	 * Ignores both flags, and nothing is launched.
	 */
	@Override public void launch(boolean restart, boolean wait) {

	}

	@Override public LaunchConfiguration getConfiguration() {
		return null;
	}

	/**
	 * No animation packets are produced, and getNextFrameNumber stays at 0.
	 */
	@Override public AnimationPacket getUpdate(boolean includedModelProperties) {
		return null;
	}

	@Override public long getNextFrameNumber() {
		return 0;
	}

	@Override public void setSendConsoleItems(boolean send) {

	}

	@Override public double getProgress() {
		return 0;
	}

	@Override public void setSpeed(double speed) {

	}

	@Override public void setMaxFPS(double maxFPS) {

	}

	@Override public void postExperimentSettings() {

	}

	/**
	 * Agent destruction is not reported anywhere from this host.
	 */
	@Override public void onAgentDestroyed_xjal(Agent agent) {
	}
}
