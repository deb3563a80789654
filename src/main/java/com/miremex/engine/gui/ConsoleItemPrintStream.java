package com.miremex.engine.gui;

import com.miremex.engine.MireMexInternalAPI;

import java.awt.Color;
import java.io.PrintStream;
import java.nio.charset.Charset;

/**
 * Console stream installed while the host captures the console: everything printed goes to the
 * original stream and, as colored {@link ConsoleItem}s, to the client.
 */
@MireMexInternalAPI
public class ConsoleItemPrintStream extends TeePrintStream {

	private final ConsoleOutputStream console;

	ConsoleItemPrintStream(PrintStream original, ConsoleOutputStream console) {
		super(original, new PrintStream(console, true, Charset.defaultCharset()), original);
		this.console = console;
	}

	/**
	 * Sets the color of the text printed next to the given stream, if it is a console item stream.
	 * @param stream the stream, usually System.out
	 * @param color the color, null for the stream's default color
	 * @return the color set before, null if it was the default or the stream is not a console item stream
	 */
	public static Color getColorAndSet(PrintStream stream, Color color) {
		if (stream instanceof ConsoleItemPrintStream) {
			ConsoleOutputStream console = ((ConsoleItemPrintStream) stream).console;
			Color previous = console.getColor();
			stream.flush();
			console.setColor(color);
			return previous;
		}
		return null;
	}

	/**
	 * Sets the color of the text printed next to the given stream, if it is a console item stream.
	 * @param stream the stream, usually System.out
	 * @param color the color, null for the stream's default color
	 */
	public static void setColor(PrintStream stream, Color color) {
		getColorAndSet(stream, color);
	}

	ConsoleOutputStream getConsole() {
		return console;
	}
}
