package com.miremex.engine.gui;

import com.miremex.engine.MireMexInternalAPI;

import java.awt.Color;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Captures the console for the client. While active, System.out and System.err are replaced by
 * {@link ConsoleItemPrintStream}s that also cut the output into lines ({@link ConsoleItem}s); the
 * newest lines, up to the given number, wait until {@link #takeConsoleUpdate()} takes them. Also
 * tells which bytes break lines.
 */
@MireMexInternalAPI
public class LineBreaks {

	/**
	 * @return whether the byte is a line break ('\n' or '\r')
	 */
	public static boolean isLineBreak(int b) {
		return b == '\n' || b == '\r';
	}

	private final int maxItems;

	private final Object lock = new Object();

	private final ArrayDeque<ConsoleItem> items = new ArrayDeque<>();

	private PrintStream originalOut, originalErr;

	private ConsoleItemPrintStream out, err;

	/**
	 * @param maxItems how many lines are kept between two updates; older lines are dropped
	 */
	public LineBreaks(int maxItems) {
		this.maxItems = Math.max(1, maxItems);
	}

	/** Starts capturing System.out (in black) and System.err (in red) */
	public synchronized void start() {
		if (isActive()) {
			return;
		}
		originalOut = System.out;
		originalErr = System.err;
		out = new ConsoleItemPrintStream(originalOut, new ConsoleOutputStream(Color.BLACK, lock, this::add));
		err = new ConsoleItemPrintStream(originalErr, new ConsoleOutputStream(Color.RED, lock, this::add));
		System.setOut(out);
		System.setErr(err);
	}

	/** Stops capturing and restores the streams replaced by {@link #start()} */
	public synchronized void stop() {
		if (!isActive()) {
			return;
		}
		for (ConsoleItemPrintStream s : new ConsoleItemPrintStream[] { out, err }) {
			s.flush();
			try {
				// emits the last, unfinished line
				s.getConsole().close();
			} catch (IOException e) {
				// nothing is lost but that line
			}
		}
		// A stream that someone replaced in the meantime stays.
		if (System.out == out) {
			System.setOut(originalOut);
		}
		if (System.err == err) {
			System.setErr(originalErr);
		}
		out = err = null;
		originalOut = originalErr = null;
	}

	/** @return whether the console is being captured */
	public synchronized boolean isActive() {
		return out != null;
	}

	/**
	 * @return the lines captured since the last call, oldest first, or null if there are none
	 */
	public List<ConsoleItem> takeConsoleUpdate() {
		synchronized (lock) {
			if (items.isEmpty()) {
				return null;
			}
			List<ConsoleItem> update = new ArrayList<>(items);
			items.clear();
			return update;
		}
	}

	// called under lock by the console streams
	private void add(ConsoleItem item) {
		if (items.size() >= maxItems) {
			items.removeFirst();
		}
		items.addLast(item);
	}
}
