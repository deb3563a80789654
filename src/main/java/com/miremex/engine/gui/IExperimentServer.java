package com.miremex.engine.gui;

import com.miremex.engine.MireMexInternalAPI;

import java.io.IOException;

/**
 * The server through which the client talks to an {@link ExperimentHost}.
 */
@MireMexInternalAPI
public interface IExperimentServer {

	/**
	 * Starts serving.
	 * @return the port the server listens on
	 */
	int start() throws IOException;

	/** Stops serving */
	void stop();
}
