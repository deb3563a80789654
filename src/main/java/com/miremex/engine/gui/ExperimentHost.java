/*
 * Connects an experiment to a browser animation client. The constructor registers this host with
 * the experiment, and client commands arrive as strings through executeCommand and
 * executeUserAction. Navigation state is the shown presentable, a view rectangle, a title and a
 * history deque, and refreshView pushes it to the frame producer. Frames are pulled through
 * getUpdate, where the anonymous frame collector builds each one under the experiment's read
 * mutex, plus the write mutex when events are sent. Snapshot save and load run as tasks on the
 * model execution command queue and pause a running experiment around the work. History is
 * recorded only after launch or a snapshot load creates the deque.
 */
package com.miremex.engine.gui;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.Experiment;
import com.miremex.engine.IValue;
import com.miremex.engine.ExperimentSimulation;
import com.miremex.engine.ModelPropertyName;
import com.miremex.engine.Presentable;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.analysis.Chart;
import com.miremex.engine.internal.AgentTypeRegistry;
import com.miremex.engine.internal.EncodedText;
import com.miremex.engine.internal.EngineSettings;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.SystemSettings;
import com.miremex.engine.internal.presentation.SharedUtils;
import com.miremex.engine.markup.MarkupShape;
import com.miremex.engine.presentation.LaunchConfiguration;
import com.miremex.engine.presentation.ProgressConsumer;
import com.miremex.engine.presentation.SVGElement;
import com.miremex.engine.presentation.SVGUtils;
import com.miremex.engine.presentation.Shape;
import com.miremex.engine.presentation.ShapeEmbeddedObjectIcon;
import com.miremex.engine.presentation.ShapeGISMap;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeInputControl;
import com.miremex.engine.presentation.ShapeInspect;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeModelPrimitives;
import com.miremex.engine.presentation.ViewArea;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Hosts an {@link Experiment} for a browser-based animation client: keeps track of the shown presentable
 * and view area, executes user actions and commands, and saves and loads snapshots.
 */
@MireMexInternalAPI
public class ExperimentHost implements IExperimentHost{
	
	/**
	 * Folders that cleanupTempDirectories deletes on close when they are empty; the child
	 * al_internal/al_temp comes before its parent al_internal, so an emptied child is removed
	 * first and the parent can then be empty too.
	 */
	private static final String[] tempDirectories = { "al_internal/al_temp", "al_uploads", "al_internal" };
	
	@MireMexInternalAPI
	public ExperimentHost(Experiment<?> experiment) {
		this.experiment = experiment;
		// Only simulation experiments get a snapshotter; for any other experiment it stays null,
		// and saveSnapshot and loadSnapshot throw before they reach it.
		this.snapshotter = experiment instanceof ExperimentSimulation ? new EngineSnapshotter((ExperimentSimulation<?>) experiment) : null;
		// The experiment sees this host before the view fields below are set, although the field
		// initializers (frame producer, collector, throttle) have already run.
		experiment.registerExperimentHost_xjal(this);
		
		// The initial view is the experiment window from the origin, the same rectangle
		// navigateHome restores.
		viewX = 0;
		viewY = 0;
		viewWidth = experiment.getWindowWidth();
		viewHeight = experiment.getWindowHeight();
		zoomAndPanningEnabled = true;
		runControlEnabled = true;
		speedControlEnabled = true;
	}
	
	@Deprecated 
	@MireMexInternalAPI
	public ExperimentHost(String className) {
		// The named class is instantiated reflectively through its no-argument constructor; a
		// missing class or a failing constructor becomes a runtime error that names the class.
		this(createExperiment(className));
	}

	@Override
	public void setPresentable(Presentable p) {
		// Selecting the presentable already shown changes nothing, so the view and history keep
		// their current state.
		if (p == presentable) {
			return;
		}
		// The view is reset only when changePresentable accepts p; an Agent in a non-simulation
		// experiment is refused and the old presentable stays.
		if (changePresentable(p)) {
			navigateHome();
		}
	}
	
	@Override
	public Presentable getPresentable() {
		return presentable;
	}
	
	@Override
	public Experiment<?> getExperiment() {
		return experiment;
	}

	@Override
	public void navigateHome() {
		// The title lookup and view update run while this thread holds the experiment's read
		// mutex.
		synchronized (experiment.getMutexRead_xjal()) {
			viewX = 0;
			viewY = 0;
			viewWidth = experiment.getWindowWidth();
			viewHeight = experiment.getWindowHeight();
			// Only Agent and Experiment presentables are handled; any other type fails the cast in
			// the last branch.
			if (presentable == null) {
				navigationTitle = null;
			} else if (presentable instanceof Agent) {
				navigationTitle = ((Agent) presentable).getName();
			} else {
				navigationTitle = ((Experiment) presentable).getName();
			}
			// true makes refreshView push a new history entry instead of replacing the top one.
			refreshView(true);
		}
	}

	@Override
	@MireMexInternalAPI
	public void navigateTo(ViewArea viewArea) {
		// A view area owned by a different presentable counts as absolute navigation and adds a
		// history entry; an area of the current presentable replaces the top entry.
		boolean absoluteNavigation = viewArea.getOwner() != presentable;
		if (!changePresentable(viewArea.getOwner())) {
			return;	// something not navigable
		}
		
		viewX = viewArea.getX();
		viewY = viewArea.getY();
		viewWidth = viewArea.getWidth();
		viewHeight = viewArea.getHeight();
		
		// An untitled view area takes the key under which its owner registers it; when no entry
		// matches by identity, the previous title is kept.
		if (viewArea.getTitle() == null) {
			HashMap<String, ViewArea> map = new HashMap<>();
			presentable.getViewAreas(map);
			for (Map.Entry<String, ViewArea> entry : map.entrySet()) {
				if (entry.getValue() == viewArea) {
					navigationTitle = entry.getKey();
					break;
				}
			}
		} else {
			navigationTitle = viewArea.getTitle();
		}
		
		synchronized (experiment.getMutexRead_xjal()) {
			refreshView(absoluteNavigation);
		}
	}
	
	@Override
	public void zoomIn(double scale) {
		// The centre stays fixed: with width 1000 and scale 2, the left edge moves right by
		// 1000*(1-0.5)/2 = 250 and the width becomes 500, so the centre stays at 500. Scales below
		// 1 widen the view, and a scale of 0 makes it infinite.
		viewX += viewWidth * (1 - 1 / scale) / 2;
		viewY += viewHeight * (1 - 1 / scale) / 2;
		viewWidth /= scale;
		viewHeight /= scale;
		// false means the zoomed view replaces the top history entry, so Back skips over zoom
		// steps.
		refreshView(false);
	}

	@Override
	public void zoomOut(double scale) {
		// This also keeps the centre: width 1000 and scale 2 move the left edge left by
		// 1000*(2-1)/2 = 500 and double the width to 2000, so the centre stays at -500+1000 = 500.
		viewX -= viewWidth * (scale - 1) / 2;
		viewY -= viewHeight * (scale - 1) / 2;
		viewWidth *= scale;
		viewHeight *= scale;
		refreshView(false);
	}

	@Override
	public void setCenter(double x, double y) {
		// Width and height stay the same and the given point moves to the middle; for example, x
		// 300 with width 200 gives viewX 200.
		viewX = x - viewWidth / 2;
		viewY = y - viewHeight / 2;
		refreshView(false);
	}

	@Override
	public void setZoomAndPanningEnabled(boolean enabled) {
		// The refresh sends the flag in the next view state and replaces the top history entry,
		// which stores the flag too.
		zoomAndPanningEnabled = enabled;
		refreshView(false);
	}

	@Override
	public boolean isZoomAndPanningEnabled() {
		return zoomAndPanningEnabled;
	}
	
	@Override
	public void setDeveloperPanelEnabled(boolean enabled) {
		// Read only by getConfiguration, so the change shows in the next configuration that is
		// built.
		this.developerPanelEnabled = enabled;
	}

	@Override
	public void setDeveloperPanelVisibleOnStart(boolean visible) {
		this.developerPanelVisibleOnStart = visible;
	}

	@Override
	public void setRunControlEnabled(boolean enabled) {
		// When the value is unchanged, no settings are posted.
		if (enabled == runControlEnabled) {
			return;
		}
		runControlEnabled = enabled;
		postExperimentSettings();
	}

	@Override
	public boolean isRunControlEnabled() {
		return runControlEnabled;
	}

	@Override
	public void setSpeedControlEnabled(boolean enabled) {
		if (enabled == speedControlEnabled) {
			return;
		}
		speedControlEnabled = enabled;
		postExperimentSettings();
	}

	@Override
	public boolean isSpeedControlEnabled() {
		return speedControlEnabled;
	}

	@Override
	public void addInspect(double x, double y, Presentable source, String title) {
		synchronized (experiment.getMutexRead_xjal()) {
			ShapeModelElementsGroup shape = presentable.getModelElementsShape();
			// The current presentable must supply a model elements shape; if it is null, a
			// NullPointerException with this message is thrown.
			Objects.requireNonNull(shape, "Can't add inspect on basic Agent type").addInspect(x, y, source, title);
		}
	}

	@Override
	public void removeInspect(Presentable source, String title) {
		synchronized (experiment.getMutexRead_xjal()) {
			presentable.getModelElementsShape().removeInspect(title);
		}
	}

	@Override
	public void showMessageDialog(String message) {
		// Dialogs, URLs and clipboard text go to the frame producer; the first argument picks the
		// dialog kind, "message" or "error".
		frameProducer.showDialog("message", "", message);
	}
	
	@Override
	public void showErrorDialog(String message, String errorTitle) {
		frameProducer.showDialog("error", errorTitle, message);
	}
	
	@Override
	public void showErrorInModelDialog(String message, String errorTitle) {
		// Model errors use the same "error" dialog as showErrorDialog.
		frameProducer.showDialog("error", errorTitle, message);
	}
	
	@Override
	public void openWebSite(String url) {
		frameProducer.openUrl(url);
	}
	
	@Override
	public void copyToClipboard(String message) {
		frameProducer.copyToClipboard(message);
	}

	@Override
	public void saveSnapshot(String path, Runnable onSuccess, Consumer<Throwable> onFailed) {
		// The checks run on the calling thread and throw at once; the file work is queued on the
		// model execution command queue and reports its result only through the callbacks.
		if (!isSimulation()) {
			throw new UnsupportedOperationException("Snapshot operations are only available in simulation experiment");
		}
		// A registry status of 0 disables snapshots; the exception keeps only the last element of
		// its stack trace, the outermost caller.
		if (((AgentTypeRegistry) experiment.getEngine().getVMethods()).getStatus() == 0) {
			RuntimeException e = new RuntimeException(Messages.SNAPSHOTS_UNAVAILABLE);
			StackTraceElement[] stack = e.getStackTrace();
			e.setStackTrace(stack.length > 0 ? new StackTraceElement[]{stack[stack.length - 1]} : stack);
			throw e;
		}
		experiment.modelExecutionCommandQueue.post(new Runnable() {

			@Override
			public void run() {
				File file = new File(path);
				// The state is read inside the queued task, so a run that was already paused when
				// the task starts stays paused afterwards.
				Experiment.State stateBefore = getExperimentState();
				if (stateBefore == Experiment.RUNNING) {
					experiment.pause();
				}
				// FileOutputStream creates or overwrites the target file; try-with-resources
				// closes it before the finally block resumes the run.
				try (OutputStream outputStream = new FileOutputStream(file)) {
					snapshotter.save(outputStream, new ProgressReporter());
					if (onSuccess != null) {
						onSuccess.run();
					}
				} catch (Throwable e) {
					// Any Throwable, including one thrown by onSuccess, is printed and passed to
					// onFailed.
					e.printStackTrace();
					if (onFailed != null) {
						onFailed.accept(e);
					}
				} finally {
					// Only a run that this task paused is resumed.
					if (stateBefore == Experiment.RUNNING) {
						experiment.run();
					}
				}
			}
			
		});
	}

	@Override
	public void loadSnapshot(String path, Runnable onSuccess, Consumer<Throwable> onFailed) {
		if (!isSimulation()) {
			throw new UnsupportedOperationException("Snapshot operations are only available in simulation experiment");
		}
		if (((AgentTypeRegistry) experiment.getEngine().getVMethods()).getStatus() == 0) {
			RuntimeException e = new RuntimeException(Messages.SNAPSHOTS_UNAVAILABLE);
			StackTraceElement[] stack = e.getStackTrace();
			e.setStackTrace(stack.length > 0 ? new StackTraceElement[]{stack[stack.length - 1]} : stack);
			throw e;
		}
		experiment.modelExecutionCommandQueue.post(new Runnable() {

			@Override
			public void run() {
				// The experiment is shown before loading, and setPresentable also resets the view
				// to the experiment window.
				setPresentable(experiment);
				Experiment.State stateBefore = getExperimentState();
				try {
					if (stateBefore == Experiment.RUNNING) {
						experiment.pause();
					}
					// The path is opened through EngineUtilities.openResourceStream relative to
					// this host, and the stream's available() count is passed to the snapshotter
					// with it.
					try (InputStream inputStream = EngineUtilities.openResourceStream(ExperimentHost.this, path)) {
						snapshotter.load(inputStream, inputStream.available(), new ProgressReporter());
					}
					// After a load, history starts again with a fresh deque, and navigateHome
					// records the experiment view as its single entry.
					history = new LinkedList<>();
					navigateHome();
					if (onSuccess != null) {
						onSuccess.run();
					}
				} catch (Throwable e) {
					e.printStackTrace();
					System.err.println(SharedUtils.formatSafe(Messages.SNAPSHOT_LOAD_FAILED, EngineUtilities.getFullMessage(e)));
					if (onFailed != null) {
						onFailed.accept(e);
					}
				} finally {
					if (stateBefore == Experiment.RUNNING) {
						experiment.run();
					}
				}
			}
			
		});
	}
	
	@Override 
	public void close() {
		try {
			// The experiment is shown first, so any agent presentation is removed from the frame
			// producer before shutdown.
			if (presentable != experiment) {
				setPresentable(experiment);
			}
			// Stop is tried both before and after shutting down the two queues, each time only if
			// the experiment still enables the STOP command.
			if (experiment.isCommandEnabled(Experiment.STOP)) {
				experiment.stop();
			}
			experiment.modelExecutionCommandQueue.shutdown(true);
			experiment.mutexModelActionQueue.shutdown(true);
			if (experiment.isCommandEnabled(Experiment.STOP)) {
				experiment.stop();
			}
			try {
				experiment.destroy_xjal();
			} catch (Throwable x) {
				x.printStackTrace();
			}
		} finally {
			// The finally block releases frame collection, the console throttle, the empty temp
			// folders and the server even when stopping or destroying throws.
			frameCollector.dispose();
			consoleThrottle.stop();
			cleanupTempDirectories();
			if (server != null) {
				server.stop();
			}
		}
	}
	
	@Override
	@MireMexInternalAPI
	public void launch(boolean waitForClientToExit, boolean runImmediately) {
		// Creating the deque turns on history recording in refreshView.
		history = new LinkedList<>();
		this.updateConsoleSending();
		// When canLaunch refuses, nothing runs or is shown and no server starts.
		if (!canLaunch()) {
			return;
		}
		// runExperiment may switch to the root agent on a first run; otherwise the experiment is
		// shown, unless a presentable was already set.
		if (runImmediately) {
			runExperiment();
		} else if (presentable == null) {
			setPresentable(experiment);
		}		
		// When waiting for the client, a static method of a class found by encoded name is called
		// with this host, then the server is created and started. Its port is appended to an
		// encoded prefix to form the URL for the browser, and each failing step is wrapped into a
		// runtime error.
		if (waitForClientToExit) {
			try {
				Class<?> lock = Class.forName(new EncodedText(new long[]{-5000578254879456294L, -3167900666315314108L, 473779430453534775L, 4064733791818945307L, 4466596800345572521L}).toString());
				lock.getMethod(new EncodedText(new long[]{8211775463029821959L, 1146567412597190000L}).toString(), Object.class).invoke(lock, this);
				server = ExperimentServerSupport.newServer(this);
			} catch (Throwable e) {
				throw EngineUtilities.wrapRuntimeError(e, new EncodedText(new long[]{730904674029423430L, -1917389521078376667L, -6876218842131691243L, -3348517241424694454L, -3583333573840574880L}).toString());
			}
			int port;
			try {
				port = server.start();
			} catch (Throwable e) {
				throw EngineUtilities.wrapRuntimeError(e, new EncodedText(new long[]{2288517945945488717L, -3876279223593353216L, 919044621420495466L, 8024138896529286042L}).toString());
			}
			
			String url = new StringBuilder(new EncodedText(new long[]{-3607568652783599486L, -3859097454594905530L, -8513646534901850882L, 9021369654582518447L}).toString()).append(port).toString();
			try {
				ExperimentHost.openBrowser(url);
			} catch (IOException e) {
				// The URL is printed to standard error before the error is thrown.
				System.err.println(url);
				throw EngineUtilities.wrapRuntimeError(e, new EncodedText(new long[]{-8354724180711025851L, -511819230810883724L, 7075055893234400357L, -8417037954070229551L, -7032215014696171770L}).toString());
			}
		}
	}
	
	@Override
	@MireMexInternalAPI
	public LaunchConfiguration getConfiguration() {
		// The host's own settings are filled first and the experiment fills the same object
		// afterwards, so any of these fields that it also sets ends up with its value.
		LaunchConfiguration config = new LaunchConfiguration();
		config.language = EngineSettings.getLocale().toString();
		config.debug = EngineUtilities.checkSystemFlag();
		config.developerPanelEnabled = developerPanelEnabled;
		config.developerPanelVisibleOnStart = developerPanelVisibleOnStart;
		experiment.internalFillConfig(config);
		return config;
	}
	
	@Override
	@MireMexInternalAPI
	public AnimationPacket getUpdate(boolean ignoreOutOfDateFrames) {
		return frameCollector.getUpdate(ignoreOutOfDateFrames);
	}
	
	@Override
	@MireMexInternalAPI
	public long getNextFrameNumber() {
		return 0L; // not implemented
	}
	
	@Override
	@MireMexInternalAPI
	public void executeUserAction(long elementId, String action) {
		try {
			// The write mutex is taken before the read mutex, the same nesting order used by
			// setValue, getValue, callFunction and the frame collector.
			synchronized (experiment.getMutexWrite_xjal()) {
				synchronized (experiment.getMutexRead_xjal()) {
					// The element is searched for first in the presentation shape, then in the
					// model elements shape, which may be absent.
					SVGElement e = presentable.getPresentationShape().findSVGElement(elementId);
					if (e == null) {
						ShapeModelElementsGroup g = presentable.getModelElementsShape();
						if (g != null) {
							e = g.findSVGElement(elementId);
						}
					}
					// An id that isn't found is logged and ignored, because the element may
					// already have been deleted.
					if (e == null) {
						System.out.println("Unable to execute user action: SVG element with id " + elementId + " not found, possibly has been deleted already");
						return;
					}
					// The element type selects the handler: input controls react only while
					// enabled, and GIS maps and other clickable elements have their action text
					// parsed as coordinates.
					if (e instanceof ShapeInputControl) {
						ShapeInputControl inputControl = (ShapeInputControl) e;
						if (!inputControl.isEnabled()) {
							return; //no event processing
						}
						inputControl.executeUserAction(action);
					} else if (e instanceof Chart) {
						((Chart) e).executeUserAction(action);
					} else if (e instanceof ShapeModelPrimitives) {
						((ShapeModelPrimitives) e).executeUserAction(action);
					} else if (e instanceof ShapeInspect) {
						((ShapeInspect) e).executeUserAction(action);
					} else if (e instanceof ShapeGISMap) {
						handleMapClick((ShapeGISMap) e, action);
					} else {
						handleElementClick(e, action);
					}
				}
			}
		} catch (Throwable t) {
			// Thread death is rethrown; any other failure is shown in an error dialog and printed
			// instead of reaching the caller.
			EngineUtilities.rethrowThreadDeath(t);
			showErrorDialog(t.toString(), "Error while executing user action");
			t.printStackTrace();
		}
	}
	
	@Override
	@MireMexInternalAPI
	public void executeCommand(String command, String argument) {
		// Unknown commands are ignored. Numbers are read with Double.parseDouble, so a malformed
		// number throws NumberFormatException to the caller.
		switch (command) {
		case "home":
			navigateHome();
			break;
		case "navigateto":
			navigateByTitle(argument);
			break;
		case "back":
			navigateBack();
			break;
		case "setpresentable":
			navigateByPath(argument);
			break;
		case "run":
			runExperiment();
			break;
		case "stop":
			experiment.stop();
			break;
		case "step":
			experiment.step();
			break;
		case "setspeed":
			double realTimeScale = Double.parseDouble(argument);
			setSpeed(realTimeScale);
			break;
		case "pauseattime":
		case "rununtiltime":
			double time = Double.parseDouble(argument);
			// The two commands share one call, and only the first flag differs: true for
			// rununtiltime.
			getSimulation().customRunPause_xjal(command.equals("rununtiltime"), false, time);
			break;
		case "runfor":
			// The argument format is value|unit, and the text after '|' must name a TimeUnits
			// constant. Without a '|', indexOf returns -1 and substring throws. The value is
			// converted by toSimulationTime before the run.
			int indexOfDelimiter = argument.indexOf("|");
			double value = Double.parseDouble(argument.substring(0, indexOfDelimiter));
			TimeUnits units = TimeUnits.valueOf(argument.substring(indexOfDelimiter + 1));
			getSimulation().customRunPause_xjal(true, true, toSimulationTime(units, value));
			break;
		case "pause":
			experiment.pause();
			break;
		case "close":
			close();
			break;
		case "savesnapshot":
			String target;
			// With no argument, the snapshot goes to al_internal/al_temp under a generated name;
			// an existing directory also gets a generated name inside it; any other argument is
			// used as the file path as given.
			if (argument == null || argument.isEmpty()) {
				new File("al_internal/al_temp").mkdirs();
				target = buildSnapshotPath("al_internal/al_temp/");
			} else {
				File file = new File(argument);
				if (file.exists() && file.isDirectory()) {
					target = buildSnapshotPath(argument.endsWith("/") ? argument : argument + "/");
				} else {
					target = argument;
				}
			}
			// On success the client gets the final file name; on failure it gets the full error
			// message.
			saveSnapshot(
				target, 
				() -> postInformation("snapshot-ready", new String[]{"file-name"}, new String[]{target}), 
				e -> postInformation("snapshot-error", new String[]{"text"}, new String[]{EngineUtilities.getFullMessage(e)})
			);
			break;
		case "loadsnapshot":
			// The snapshot file named by the argument is deleted after the load, on success and on
			// failure alike.
			loadSnapshot(
				argument,
				() -> {
					postSimpleCommand("snapshot-ready");
					deleteFile(argument);
				},
				e -> {
					postInformation("snapshot-error", new String[]{"text"}, new String[]{EngineUtilities.getFullMessage(e)});
					deleteFile(argument);
				}
			);
			break;
		case "sendevents":
			// Only the exact string "true" turns events on; any other value turns them off, and a
			// null argument throws.
			sendEvents = argument.equals("true") ? true : false;
			break;
		}
	}
	
	@Override
	@MireMexInternalAPI
	public Experiment.State getExperimentState() {
		// For simulations the state is read while holding the engine's monitor.
		if (isSimulation()) {
			synchronized (experiment.getEngine()) {
				return experiment.getState();
			}
		}
		return experiment.getState();
	}
	
	@Override
	@MireMexInternalAPI
	public void setValue(String path, IValue value) {
		// The last path segment names the field and the rest resolves its owner; for example,
		// experiment.root.store.capacity targets field capacity on the embedded agent store. The
		// value is converted to the wrapper class of the field type, and for an agent,
		// setParameter is tried first.
		synchronized (experiment.getMutexWrite_xjal()) {
			synchronized (experiment.getMutexRead_xjal()) {
				Presentable ownerAgent = resolvePresentable(path);
				
				String name = path.substring(path.lastIndexOf('.') + 1);
	
				Class<?> fieldType;
				try {
					fieldType = EngineUtilities.getFieldType(ownerAgent, name);
				} catch (Exception e) {
					throw new RuntimeException("No such field or field unaccessible: '" + name + "'", e);
				}
				Object v;
				try {
					v = value.get(EngineUtilities.toWrapperClass(fieldType));
				} catch (Exception e) {
					throw new RuntimeException("The value '" + value + "' is not of type '" + fieldType + "'", e);
				}
	
				if (ownerAgent instanceof Agent) {
					Agent agent = (Agent) ownerAgent;
					// The field is written reflectively only when setParameter returns false, or
					// when the owner is the experiment.
					if (agent.setParameter(name, v, true)) {
						return;
					}			
				}
				try {
					EngineUtilities.setFieldValue(ownerAgent, name, v);
				} catch (Exception e) {
					throw new RuntimeException("Could not set the vlaue of '" + name + "' to '" + value + "'", e);
				}
			}
		}
	}

	@Override
	@MireMexInternalAPI
	public Object getValue(String path) {
		// The path splits the same way as in setValue; a missing field or an inaccessible one
		// becomes a runtime error that names it.
		synchronized (experiment.getMutexWrite_xjal()) {
			synchronized (experiment.getMutexRead_xjal()) {
				Presentable ownerAgent = resolvePresentable(path);
				
				String name = path.substring(path.lastIndexOf('.') + 1);
				try {
					return EngineUtilities.getFieldValue(ownerAgent, name);
				} catch (Exception e) {
					throw new RuntimeException("No such field or field unaccessible: '" + name + "'", e);
				}
			}
		}
	}

	@Override
	public Object callFunction(String path, IValue... arguments) {
		synchronized (experiment.getMutexWrite_xjal()) {
			synchronized (experiment.getMutexRead_xjal()) {
				Presentable ownerAgent = resolvePresentable(path);
				
				String name = path.substring(path.lastIndexOf('.') + 1);
	
				Method method;
				try {
					// The method is looked up by name only, and its parameter count is checked
					// afterwards against the supplied arguments.
					method = EngineUtilities.findMethodByName(ownerAgent, name);
				} catch (Exception e) {
					throw new RuntimeException("The function '" + name + "' not found (MireMex classes were not searched)");
				}
				
				boolean isPublicAccess = Modifier.isPublic(method.getModifiers());
				if (!isPublicAccess) {
					// A non-public method is made accessible for this call only and reset in the
					// finally block.
					method.setAccessible(true); //make private methods accessible
				}
				
				Class<?>[] parameterTypes = method.getParameterTypes();
				if (parameterTypes.length != arguments.length) {
					throw new RuntimeException("Incorrect number of arguments for function '" + name + "': " + arguments.length + ", required: " + parameterTypes.length);				
				}
				Object[] objectArgs = new Object[arguments.length];
				try {
					for (int i = 0; i < arguments.length; ++i) {
						// Each argument is converted to the wrapper class of its parameter type,
						// in order; the first failed conversion aborts the call.
						objectArgs[i] = arguments[i].get(EngineUtilities.toWrapperClass(parameterTypes[i]));
					}
				} catch (Exception e) {
					throw new RuntimeException("Wrong argument(s) type for function '" + name + "'", e);
				}
	
				try {
					return method.invoke(ownerAgent, objectArgs);
				} catch (Exception e) {
					throw new RuntimeException("Could not invoke the function '" + name + "'", e);
				} finally {
					if (!isPublicAccess) {
						method.setAccessible(false);
					}
				}
			}
		}
	}

	@Override
	@MireMexInternalAPI
	public double getProgress() {
		return experiment.getProgress();
	}

	@Override
	@MireMexInternalAPI
	public void setSpeed(double realTimeScale) {
		// Called only for its check, which throws for non-simulation experiments.
		getSimulation();
		
		// Positive infinity turns real-time mode off and leaves the scale unchanged; any finite
		// value turns real-time mode on with that scale.
		boolean isRealTimeMode = realTimeScale < Double.POSITIVE_INFINITY;
		experiment.getEngine().setRealTimeMode(isRealTimeMode);
		if (isRealTimeMode) {
			experiment.getEngine().setRealTimeScale(realTimeScale);
		}
	}

	@Override
	@MireMexInternalAPI
	public void setMaxFPS(double maxFPS) {
		frameCollector.setMaxFPS(maxFPS);
	}
	
	@Override
	@MireMexInternalAPI
	public void setSendConsoleItems(boolean send) {
		sendConsoleItems = send;
		updateConsoleSending();
	}

	@Override
	@MireMexInternalAPI
	public void postExperimentSettings() {
		frameProducer.postSettings();
	}

	@Override
	@MireMexInternalAPI
	public void onAgentDestroyed_xjal(Agent agent) {
		// Only the destroyed agent that is currently shown matters. If it is the root, history is
		// cleared and the experiment is shown; otherwise the top entry, which holds its view, is
		// dropped and the root agent is shown.
		if (agent == getPresentable()) {
			Agent rootAgent = agent.getRootAgent();
			if (history != null) {
				if (agent == rootAgent) {
					history.clear();
				} else if (!history.isEmpty()) {
					history.removeFirst();
				}
			}
			setPresentable(agent != rootAgent ? rootAgent : experiment);
		}
	}

	public SVGFrameProducer getFrameProducer() {
		return frameProducer;
	}
	
	private ExperimentSimulation<?> getSimulation() {
		if (experiment instanceof ExperimentSimulation) {
			return (ExperimentSimulation<?>) experiment;
		} else {
			throw new UnsupportedOperationException("This command requires Simulation experiment");
		}
	}
	
	private boolean isSimulation() {
		return experiment instanceof ExperimentSimulation;
	}
	
	/**
	 * Walks a dotted path from the experiment: "experiment" alone gives the experiment and
	 * "experiment.root" the engine root. Each later segment is either an embedded agent by name
	 * or, with [i], element i of a named population; the name <population> indexes the current
	 * agent's default population. For example, experiment.root.people[3] gives element 3 of
	 * people. With forField, an invalid path returns null; otherwise the deepest agent reached is
	 * returned.
	 */
	private Presentable resolvePath(String path, boolean forField) {
		// split drops trailing empty strings, so a path made only of dots gives length 0, while an
		// empty path gives one empty segment and fails the experiment check instead.
		String[] frags = path.split("\\.");
		if (frags.length == 0) {
			throw new RuntimeException("Invalid path: " + path);
		}
		
		if (!frags[0].equals("experiment")) {
			throw new RuntimeException("Path must start with \"experiment\": " + path);
		}

		boolean validPath = true;
		Presentable ownerAgent = experiment;
		if (frags.length > 1) {
			if (!frags[1].equals("root")) {
				throw new RuntimeException("The 2nd item in the path must be \"root\": " + path);
			}
			Agent root = experiment.getEngine().getRoot();
			if (root != null) {			
				for (int i = 2; i < frags.length; ++i) {
					int openBracketIndex = frags[i].indexOf("[");
					String name = openBracketIndex < 0 ? frags[i] : frags[i].substring(0, openBracketIndex);
					// The index text between [ and ] goes through Integer.parseInt; a missing ] or
					// a non-number throws.
					int index = openBracketIndex < 0 ? 0 : Integer.parseInt(frags[i].substring(openBracketIndex + 1, frags[i].indexOf("]")));
					if (index < 0) {
						validPath = false;
					}
					// A negative index marks the path invalid and continues with element 0; for
					// example, people[-1] reaches element 0.
					index = Math.max(0, index);

					if (name.equals("<population>")) {
						AgentList<?> population = root.getDefaultPopulation();
						if (population != null && population.size() > 0) {
							// An index past the end is clamped: with size 3 and index 5, the path
							// is marked invalid and element 2 is used.
							if (index > population.size() - 1) {
								validPath = false;								
							}
							root = population.get(Math.min(index, population.size() - 1));
						} else {
							validPath = false;
						}
					} else {
						boolean nameResolved = false;
						List<?> aObjects = root.getEmbeddedObjects();
						if (aObjects != null) {
							for (Object object : aObjects) {
								// Without brackets only an embedded Agent matches, and with
								// brackets only an AgentList matches, so a single agent can't be
								// selected as name[0].
								if (openBracketIndex < 0 && object instanceof Agent && root.getNameOf((Agent)object).equals(name)) {
									root = (Agent) object;
									nameResolved = true;
									break;
								}
								
								if (openBracketIndex >= 0 && object instanceof AgentList && root.getNameOf((AgentList<?>)object).equals(name)) {
									AgentList<?> population = (AgentList<?>) object;
									if (population.size() > 0) {
										if (index > population.size() - 1) {
											validPath = false;								
										}
										root = population.get(Math.min(index, population.size() - 1));
									} else {
										validPath = false;
									}
									nameResolved = true;
									break;								
								}
							}
							// A segment that matches nothing leaves the current agent in place and
							// makes the path invalid.
							validPath = validPath && nameResolved;
						} else {
							// owner agent has no children
							validPath = false;
						}
					}
				}
				ownerAgent = root;
			} else {
				// With no root agent, the owner stays the experiment and the path is invalid.
				validPath = false;
			}
		}
		
		if (forField && !validPath) {
			return null;
		}
		return ownerAgent;		
	}
		
	private Presentable resolvePresentable(String path) {
		// The last segment names the member and the rest is resolved strictly, so "experiment.x"
		// targets the experiment itself.
		int dotIndex = path.lastIndexOf('.');
		if (dotIndex < 0) {
			throw new RuntimeException("Incorrect path of a field: " + path);							
		}
		String subpath = path.substring(0, dotIndex);
		Presentable ownerAgent = resolvePath(subpath, true);
		if (ownerAgent == null) {
			throw new RuntimeException("Agent (or experiment) could not be resolved: " + subpath);
		}
		return ownerAgent;
	}
	
	private void navigateByPath(String path) {
		// Lenient resolution: an invalid path still navigates to the deepest agent reached.
		Presentable p = resolvePath(path, false);
		
		// consider only simulations as something worth navigating to, otherwise, stay at experiment
		if (!isSimulation()) {
			p = experiment;
		}
		
		// Choosing the presentable already shown only refreshes the view, which replaces the top
		// history entry.
		if (p == presentable) {
			refreshView(false);
		} else {
			setPresentable(p);
		}
	}
	
	private void navigateByTitle(String title) {
		synchronized (experiment.getMutexRead_xjal()) {
			if (presentable == null) {
				return;
			}
			Map<String, ViewArea> viewAreas = new HashMap<>();
			presentable.getViewAreas(viewAreas);
			for (Map.Entry<String, ViewArea> entry : viewAreas.entrySet()) {
				ViewArea viewArea = entry.getValue();
				// Either the area's title or its registry key may match; when several areas match,
				// the HashMap's iteration order decides which is chosen.
				if (viewArea.getTitle() != null && viewArea.getTitle().equals(title) || entry.getKey().equals(title)) {
					navigateTo(viewArea);
					return;
				}
			}
		}
	}
	
	private void navigateBack() {
		// With fewer than two entries there is no earlier view, so the current view is only sent
		// again.
		if (history == null || history.size() < 2) {
			refreshView(false);
			return;
		}
		
		// first element contains the current view state
		history.removeFirst();
		
		// Entries whose owner reference returns null, or whose agent has no root agent, are
		// discarded until a usable one is found. refreshView(true) then pushes the restored state
		// again.
		while (!history.isEmpty()) {
			ViewState state = history.removeFirst();
			Presentable p = state.owner.get();
			if (p != null && isNavigable(p)) {
				changePresentable(p);
				
				viewX = state.x;
				viewY = state.y;
				viewWidth = state.width;
				viewHeight = state.height;
				zoomAndPanningEnabled = state.zoomAndPanningEnabled;
				navigationTitle = state.title;
				
				synchronized (experiment.getMutexRead_xjal()) {
					refreshView(true);				
				}
				return;
			}
		}
		
		// Every stored entry was unusable, so history is now empty and the current view becomes
		// its only entry.
		refreshView(false);
	}
	
	/**
	 * 
	 * @return false if the presentable cannot be shown, true otherwise
	 */
	private boolean changePresentable(Presentable p) {
		// Reselecting the same presentable counts as success, so callers still reset or restore
		// the view.
		if (p == presentable) {
			return true;
		}

		if (p instanceof Agent && !isSimulation()) {
			// cannot show agent if we don't have a simulation
			return false;
		}
		
		// The previous presentable is removed from the frame producer under the read mutex before
		// the field changes.
		if (presentable != null) {
			Presentable previousPresentable = presentable;
			
			synchronized (experiment.getMutexRead_xjal()) {
				frameProducer.removePresentable(previousPresentable);			
			}
		}
		
		// Only the field changes here; callers refresh the view afterwards.
		presentable = p;
		
		return true;
	}
	
	private static boolean isNavigable(Presentable presentable) {
		if (presentable instanceof Agent) {
			// An agent is navigable while it still has a root agent; other presentables always
			// are.
			return ((Agent) presentable).getRootAgent() != null;
		}
		return true;		
	}

	@Deprecated
	private static Experiment<?> createExperiment(String experimentClass) {
		try {
			return (Experiment<?>)Class.forName(experimentClass).newInstance();
		} catch (Exception e) {
			throw EngineUtilities.wrapRuntimeErrorFormatted(e, "Couldn't find experiment class %s", experimentClass);		}
	}
	
	/**
	 * A fresh configuration is filled to read startOrigin, and any origin other than one encoded
	 * value allows launch at once. Otherwise a registry is fetched reflectively from the engine,
	 * with a default registry as fallback on failure. In the remaining case a default registry is
	 * passed to another engine method found reflectively, a message goes to standard error, and
	 * launch is refused.
	 */
	private final boolean canLaunch(){
		LaunchConfiguration config = new LaunchConfiguration();
		experiment.internalFillConfig(config);
		if (!config.startOrigin.equals(new EncodedText(new long[]{4287048298107482002L, -7894206425680325020L, 903073952580448796L}).toString())) {
			return true;
		}
		
		// check whether the model may be run
		Engine engine = experiment.getEngine();
		AgentTypeRegistry ar;
		try{
			Class<?> modelClass = Class.forName(new EncodedText(new long[]{-2212823354938965488L, -4240664950433524694L, -3482051246480362014L, -8541473467894356777L, 7416661422702929012L}).toString());
			Method methodModifier = modelClass.getMethod(new EncodedText(new long[]{3137261513399000438L, -1755638775614317720L, -7156027288404118230L}).toString());
			ar = (AgentTypeRegistry)methodModifier.invoke(engine);
			
		}catch(Exception e){
			ar = new AgentTypeRegistry(AgentTypeRegistry.defaultValue());
		}
		
		// For example, status 2 with flags 0 allows launch, while flags with bit 0x1 set, or
		// status 0, fall through to the refusal.
		if(ar.getStatus() != 0 && (ar.getFlags()&0x1) != 0x1){
			return true;
		}
		
		try{
			Class<?> runtimeclass = Class.forName(new EncodedText(new long[]{-8001831727916587804L, 5792998333733152515L, 2063857941528788438L, 4863830052918424883L, -326163112542149475L}).toString());
			Method methodEngine = runtimeclass.getMethod(new EncodedText(new long[]{7288768629105645498L, 4866461618655679068L, 6739937593829785142L}).toString(), Class.forName(new EncodedText(new long[]{-5591646693507938405L, 2090504699285806697L, 7103264352572056730L}).toString()));
			methodEngine.invoke(engine, new AgentTypeRegistry(AgentTypeRegistry.defaultValue()));
		}catch(Exception e){
			
		}
		
		System.err.println(new EncodedText(new long[]{-5607968357551559306L, 6877744188862529511L, 858026191328026704L, 9127770355153465406L, -4897600965231830400L, 5946001490082114376L, -2692975307067560596L}).toString());
		return false;
	}
	
	private void updateConsoleSending() {
		// The throttle is started or stopped only when its state has to change, so repeated calls
		// have no effect.
		if (sendConsoleItems && !consoleThrottle.isActive()) {
			consoleThrottle.start();
		} else if (!sendConsoleItems && consoleThrottle.isActive()) {
			consoleThrottle.stop();
		}
	}
	
	private static void cleanupTempDirectories() {
		for (String folderName : tempDirectories) {
			File directory = new File(folderName);						
			try {
				// Only empty directories are deleted; any error, including list() returning null,
				// is ignored.
				if (directory.exists() && directory.isDirectory() && directory.list().length == 0) {
					directory.delete();
				}
			} catch (Exception e) {
			}
		}
	}
	
	private void runExperiment() {
		// The state must be read before run() changes it: the root agent is shown only on a first
		// run from IDLE, and only while history holds at most one entry.
		boolean isFirstRun = getExperimentState() == Experiment.State.IDLE;
		experiment.run();							
		if (isSimulation() && isFirstRun && (history == null || history.size() <= 1)) {
			setPresentable(experiment.getEngine().getRoot());
		}
	}

	private void handleMapClick(ShapeGISMap map, String action) {
		// The action text is "y x", optionally followed by a zoom and "setposition". For example,
		// "52.5 13.4 10 setposition" moves the map view to y 52.5, x 13.4, zoom 10. "52.5 13.4"
		// alone is a click, passed to onClick as x 13.4 and then y 52.5.
		String[] frags = action.split(" ");
		double worldY = Double.parseDouble(frags[0]);
		double worldX = Double.parseDouble(frags[1]);
		boolean isSetPosition = frags.length > 3 && frags[3].equals("setposition");
		if (isSetPosition) {
			double zoom = Double.parseDouble(frags[2]);
			map.changeViewPosition(worldY, worldX, zoom);
		} else {
			map.onClick(worldX, worldY);
		}
	}
	
	private void handleElementClick(SVGElement svgElement, String action) {
		// The action text is "x y", optionally followed by "dblclick".
		String[] frags = action.split(" ");
		double worldX = Double.parseDouble(frags[0]);
		double worldY = Double.parseDouble(frags[1]);
		boolean isDoubleClick = frags.length > 2 && frags[2].equals("dblclick");
		
		if (svgElement instanceof Shape) {
			Shape s = (Shape) svgElement;
			// Only a handled click climbs the group chain to the nearest model elements group,
			// whose embedded object icon decides what follows.
			boolean handled = s.onClick(worldX, worldY);
			if (handled) {
				ShapeGroup g = s.getGroup();
				while (g != null) {
					if (g instanceof ShapeModelElementsGroup) {
						ShapeEmbeddedObjectIcon eoi = ((ShapeModelElementsGroup)g).getOwner();
						if (eoi != null) {
							// A double-click opens the embedded agent, or the first member when
							// the icon stands for a population; an empty population opens nothing.
							// A single click adds an inspect for the icon.
							if (isDoubleClick) {								
								Agent a = null;
								AgentList<?> p = eoi.getPopulation();
								if (p == null) {
									a = eoi.getEmbeddedObject();
								} else if (p.size() > 0) {
									a = p.get(0);
								}
								if (a != null) {
									setPresentable(a);
								}
							} else {
								ShapeModelElementsGroup.addInspect(eoi);
							}
						}
						// The climb stops at the first model elements group, even when it has no
						// owner icon.
						break;
					}
					g = g.getGroup();
				}				
			}
		} else if (svgElement instanceof MarkupShape){
			((MarkupShape) svgElement).onClick(worldX, worldY);
		} else {
			throw new RuntimeException("The element " + svgElement.getClass().getName() + " has no click handler");
		}
	}
	
	private String buildSnapshotPath(String directory) {
		// The name is "<model> - <date and time>.als" in the given folder. The time is precise to
		// the minute and uses hyphens, so two saves in the same minute are told apart only by
		// uniqueFileName.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH-mm");
		String modelName = getExperiment().getName();
		// When the experiment has no name, the model name property is used, and "Snapshot" when
		// that is blank too.
		if (modelName == null) {
			modelName = experiment.getEngine().getModelProperties().getStringProperty(ModelPropertyName.MODEL_NAME);
			if (modelName == null || modelName.trim().isEmpty()) {
				modelName = "Snapshot";
			}
		}
		return uniqueFileName(directory + EngineUtilities.sanitizeFileName(modelName) + " - " + formatter.format(new Date()), ".als");
	}
	
	private static void deleteFile(String path) {
		File file = new File(path);
		if (file.exists()) {
            file.delete();
        }
	}
	
	private static String uniqueFileName(String name, String extension) {
		// " (1)", " (2)" and so on are added before the extension until no file with that name
		// exists; if "a.als" and "a (1).als" exist, the result is "a (2).als".
		int attempt = 0;
		String current = name + extension;

		while (new File(current).exists()) {
			current = name + " (" + ++attempt + ")" + extension;
		}

		return current;
	}

	/**
	 * Sends the current view to the frame producer and keeps history with the newest state first:
	 * absolute navigation pushes a new entry, other changes replace the top one. Back is enabled
	 * only with two or more entries, such as a home view followed by a view area. Nothing happens
	 * until a presentable is set.
	 */
	private void refreshView(boolean absoluteNavigation) {
		if (presentable == null) {
			return;
		}
		ViewState state = new ViewState(presentable, viewX, viewY, viewWidth, viewHeight, zoomAndPanningEnabled, navigationTitle);
		
		if (history != null) {
			if (history.size() > 0 && !absoluteNavigation) {
				history.removeFirst();
			}
			history.addFirst(state);
		}
		frameProducer.setBackEnabled(history != null && history.size() >= 2);
		frameProducer.setViewState(state);
	}
	
	private static void openBrowser(String url) throws IOException {
		// Detect whether to use custom browser path & arguments
		// or use bundled into MireMex Chromium.
		// If custom values - detect as per user.
		// Else - use bundled.
		
		String browserPath, browserArguments;
		// A configured standaloneBrowserPath takes precedence, with its own argument template;
		// otherwise the packaged Chromium path and arguments are used.
		String customBrowserPath = SystemSettings.getString("standaloneBrowserPath", null);
		
		if(customBrowserPath != null){
			browserPath = customBrowserPath;
			browserArguments = SystemSettings.getString("standaloneBrowserCommandArguments", new EncodedText(new long[]{1777654948716940128L, -1036272016530744306L}).toString());
		}
		else {
			// Use packaged Chromium.
			
			browserPath = SharedUtils.getChromiumExecutablePath(SharedUtils.getChromiumPackFolderName());
			browserArguments = SharedUtils.getChromiumExecutableArguments();
		}
		
		// An empty browserUserDataPath setting means the user data folder is set from the working
		// directory, but only when the packaged Chromium folder exists there. Chromium cache files
		// are deleted when run.path is new or holds a different path.
		String userDataFlag = SystemSettings.getString("browserUserDataPath", "");
		
		if(userDataFlag.equals("")){ // if no custom path is used user data should be set for packaged Chromium.
			String workDir = System.getProperty("user.dir");
			File packDir = new File(workDir, SharedUtils.getChromiumPackFolderName());
			if(packDir.exists()){ // Use folder only for packaged Chromium.
				userDataFlag = SharedUtils.getChromiumUserDataArgument(workDir);
				
				if(!checkRunPathFile(packDir)){
					SharedUtils.deleteChromiumCacheFiles(workDir);
				}
			}
		}
		
		File browserFile = new File(browserPath);
		
		if (browserFile.exists()) {
			// A directory whose name ends in .app is started through /usr/bin/open -a; the
			// template arguments follow the app path, and only the user data flag comes after
			// --args.
			boolean isAppMacInstallation = browserFile.isDirectory() && browserFile.getName().toLowerCase().endsWith(".app");
			List<String> args = new ArrayList<>();
			if (isAppMacInstallation) {
				args.add("/usr/bin/open");
				args.add("-a");
			}
			args.add(browserPath);
			
			// "$1" in the template is replaced by the URL and the result is split on whitespace,
			// so text containing spaces becomes several arguments.
			for (String arg : browserArguments.replace("$1", url).split("\\s+")) {
				args.add(arg);
			}

			if (isAppMacInstallation) {
				args.add("--args");
			}

			args.add(userDataFlag);
			Process browserProcess = new ProcessBuilder(args).start();
			// The browser process is destroyed when the JVM shuts down.
			Runtime.getRuntime().addShutdownHook(new Thread(browserProcess::destroy));
		} else {
			System.err.println(SharedUtils.formatSafe("Couldn't find browser: %s. Attempting to open system-default browser for url: %s", browserPath, url));
			// Couldn't find neither packaged nor custom browser.
			// Try to open url with system-default browser if available.
			com.miremex.engine.internal.SystemBrowser.open(url);
		}
	}
	
	/**
	 * Checks whether the run.path file in the given folder holds its own current path and writes it there if not.
	 * @param packDir packaged Chromium folder
	 * @return true if the stored path was current
	 */
	private static boolean checkRunPathFile(File packDir){
		String storedPath = "";
		File runPathFile = new File(packDir, "run.path");
		// A newly created file holds no stored path, so the method writes the path and returns
		// false.
		if(!runPathFile.exists()){
			try {
				runPathFile.createNewFile();
			} catch (IOException e) {
				EngineUtilities.wrapRuntimeError(e, new EncodedText(new long[]{1737234229252099817L, 5952943362406576546L, 3248636337416199741L, -2048218123062664707L, 8117445951707946646L}).toString());
				return false;
			}
		}
		else {
			
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(runPathFile), "UTF8"))) {
				String line = reader.readLine();
				// Only the first line is read; an empty file leaves storedPath empty.
				if(line != null){
					storedPath = line;
				}
			}
			catch (Exception e) {
				EngineUtilities.wrapRuntimeError(e, new EncodedText(new long[]{-1759715014115609854L, -5155530251199661351L, 1082346968132058620L, -4757185354677367871L}).toString());
			}
		}
		
		try {
			if(storedPath.equals(runPathFile.getCanonicalPath())) return true;
			
			try (Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(runPathFile), "UTF8"))) {
				writer.write(runPathFile.getCanonicalPath());
			}
			catch (Exception e) {
				EngineUtilities.wrapRuntimeError(e, new EncodedText(new long[]{8337578733009488357L, 2945372596466035762L, 2071734059425215937L, -1017721574800749963L, -3077979069079576034L}).toString());
			}
		} catch (IOException e) {
			EngineUtilities.wrapRuntimeError(e, new StringBuilder(String.valueOf(new EncodedText(new long[]{-1797098285770705837L, -2489453769087595165L, 3792984949114208015L, -6693129718729177943L, -1010154573098273000L}).toString())).append(storedPath).toString());
		}
		return false;
	}
	
	private double toSimulationTime(TimeUnits units, double time) {
		// With calendar dates the experiment converts the timeout against the calendar; otherwise
		// it is a plain conversion into the engine's time unit.
		if (experiment.getEngine().isCalendarDateUsed()) {
			return experiment.toTimeoutInCalendar(units, time);
		} else {
			return units.convertTo(time, experiment.getEngine().getTimeUnit());
		}
	}
	
	private void postSnapshotProgress(double progress, String message) {
		postInformation(
			"snapshot-progress", 
			new String[]{"fraction", "text"}, 
			new String[]{SVGUtils.svgNumberFormat(progress), String.valueOf(message)}
		);
	}
	
	private void postSimpleCommand(String command) {
		postInformation(command, new String[0], new String[0]);
	}
	
	private void postInformation(String command, String[] attributes, String[] values) {
		frameProducer.postInformationCommand(command, attributes, values);
	}
	
	private class ProgressReporter implements ProgressConsumer {
		
		/**
		 * -1 until a percentage is reported.
		 */
		private double progress = -1;
		private String message = null;
			
		@Override
		public void setProgress(int progressPercent) {
			// Percent becomes a fraction capped at 1: 40 gives 0.4 and 150 gives 1.0, while any
			// negative value is sent as -1.
			progress = progressPercent < 0 ? -1 : Math.min(progressPercent, 100) / 100.;
			// Every change posts both the current progress and the current message.
			notifyHost();
		}
		
		@Override
		public void setMessage(String message) {
			this.message = message;
			notifyHost();
		}
		
		private void notifyHost() {
			postSnapshotProgress(progress, message);
		}
		
	}
	
	/**
	 * The shown presentable. Only Agents and Experiment are supported!
	 */
	private volatile Presentable presentable;
	
	private final Experiment<?> experiment;

	private final SVGFrameProducer frameProducer = new SVGFrameProducer();

	/**
	 * Builds the frames returned by getUpdate. The read mutex always guards the updater, the frame
	 * production and the finalizer, and the write mutex is taken first only when simulation events
	 * are sent.
	 */
	private final SVGFrameCollector frameCollector = new SVGFrameCollector(this) {
		@Override
		SVGFrame collectFrame(boolean ignoreOutOfDateFrames, Runnable updater, Consumer<SVGFrame> updateFinalizer) {
			if (isSimulation() && sendEvents) {
				synchronized (experiment.getMutexWrite_xjal()) {
					return collectFrameLocked(ignoreOutOfDateFrames, updater, updateFinalizer);
				}
			} else {
				return collectFrameLocked(ignoreOutOfDateFrames, updater, updateFinalizer);
			}
		}
		
		private SVGFrame collectFrameLocked(boolean ignoreOutOfDateFrames, Runnable updater, Consumer<SVGFrame> updateFinalizer) {
			synchronized (experiment.getMutexRead_xjal()) {
				if (updater != null) {
					updater.run();
				}
				SVGFrame frame = buildFrame(ignoreOutOfDateFrames);
				if (updateFinalizer != null) {
					updateFinalizer.accept(frame);
				}
				return frame;
			}
		}
		
		private SVGFrame buildFrame(boolean ignoreOutOfDateFrames) {
			SVGFrame f = frameProducer.produceFrame(experiment, presentable, ignoreOutOfDateFrames);
			// Each frame carries the console update taken from the throttle at this moment.
			f.setConsoleUpdate(consoleThrottle.takeConsoleUpdate());
			if (isSimulation() && sendEvents) {
				frameCollector.appendEvents(f, ignoreOutOfDateFrames);
			}
			return f;
		}
		
		@Override
		SVGFrame collectFrameWithoutLock(Runnable updater, Consumer<SVGFrame> updateFinalizer) {
			if (updater != null) {
				updater.run();
			}
			SVGFrame svgFrame = frameProducer.produceExperimentFrame(experiment);
			svgFrame.setConsoleUpdate(consoleThrottle.takeConsoleUpdate());
			if (updateFinalizer != null) {
				updateFinalizer.accept(svgFrame);
			}
			return svgFrame;
		}
	};
	
	/**
	 * Collects console output for the frames; updateConsoleSending starts and stops it.
	 */
	private final LineBreaks consoleThrottle = new LineBreaks(500);
	
	/**
	 * True by default, but the throttle starts only once launch or setSendConsoleItems calls
	 * updateConsoleSending.
	 */
	private boolean sendConsoleItems = true;
	
	/**
	 * Set by the "sendevents" command; it also decides whether frame building takes the write
	 * mutex.
	 */
	private boolean sendEvents = false;
	
	private final EngineSnapshotter snapshotter;
		
	/**
	 * The current view rectangle, in the same units as ViewArea; each ViewState gets a copy of it.
	 */
	private double viewX, viewY, viewWidth, viewHeight;
	
	private boolean zoomAndPanningEnabled;
	
	private boolean developerPanelEnabled, developerPanelVisibleOnStart;
	
	private boolean runControlEnabled, speedControlEnabled;
	
	/**
	 * Stores last navigated view area title
	 */
	private String navigationTitle;
	
	/**
	 * A history of user navigation from presentable to presentable, if null - disabled
	 */
	private Deque<ViewState> history;
	
	/**
	 * Set only by launch when waiting for the client; close stops it when it is present.
	 */
	private volatile IExperimentServer server;	// created on demand only
	
}
