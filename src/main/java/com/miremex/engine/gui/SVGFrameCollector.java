package com.miremex.engine.gui;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.Experiment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Collects the frames of an {@link ExperimentHost} for the client and keeps the newest one. The host
 * says how a frame is collected (under which locks); the collector limits how often that happens.
 */
@MireMexInternalAPI
public abstract class SVGFrameCollector {

	private final ExperimentHost host;

	private volatile SVGFrame newestFrame;

	private volatile long minIntervalNanos;

	private long lastCollectNanos;

	private volatile boolean disposed;

	public SVGFrameCollector(ExperimentHost host) {
		this.host = host;
	}

	/**
	 * Collects a frame under the experiment's locks.
	 * @param updater run before the frame is produced, or null
	 * @param updateFinalizer given the frame when it is produced, or null
	 */
	abstract SVGFrame collectFrame(boolean ignoreOutOfDateFrames, Runnable updater, Consumer<SVGFrame> updateFinalizer);

	/**
	 * Collects a frame that needs no lock on the experiment.
	 */
	abstract SVGFrame collectFrameWithoutLock(Runnable updater, Consumer<SVGFrame> updateFinalizer);

	/**
	 * @return the next update for the client, or null if the collector is disposed or asked again
	 *   sooner than the maximal frame rate allows
	 */
	public AnimationPacket getUpdate(boolean ignoreOutOfDateFrames) {
		if (disposed) {
			return null;
		}
		synchronized (this) {
			long now = System.nanoTime();
			if (newestFrame != null && now - lastCollectNanos < minIntervalNanos) {
				return null;
			}
			lastCollectNanos = now;
		}
		SVGFrame frame = host.getExperiment().getEngine() != null
				? collectFrame(ignoreOutOfDateFrames, null, null)
				: collectFrameWithoutLock(null, null);
		newestFrame = frame;
		return new AnimationPacket(frame);
	}

	/** @return the newest frame collected, or null */
	public SVGFrame getNewestFrame() {
		return newestFrame;
	}

	/**
	 * Limits how often frames are collected
	 * @param maxFPS frames per second; 0 or less, or infinity, means no limit
	 */
	public void setMaxFPS(double maxFPS) {
		minIntervalNanos = maxFPS > 0 && maxFPS < Double.POSITIVE_INFINITY ? (long) (1e9 / maxFPS) : 0;
	}

	/**
	 * Adds the state of the model's event queue (time, step, events executed, next event time) to the
	 * frame.
	 */
	public void appendEvents(SVGFrame frame, boolean ignoreOutOfDateFrames) {
		Experiment<?> experiment = host.getExperiment();
		Engine engine = experiment.getEngine();
		if (engine == null) {
			return;
		}
		Map<String, Object> events = new LinkedHashMap<>();
		events.put("time", engine.time());
		events.put("step", engine.getStep());
		events.put("eventCount", engine.getEventCount());
		events.put("nextEventTime", engine.getNextEventTime());
		frame.setEvents(events);
	}

	/** Stops collecting and releases the newest frame */
	public void dispose() {
		disposed = true;
		newestFrame = null;
	}
}
