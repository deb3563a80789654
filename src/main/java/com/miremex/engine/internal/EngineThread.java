package com.miremex.engine.internal;

import com.miremex.engine.Engine;

/**
 * A thread that runs an engine.
 */
public abstract class EngineThread extends Thread {
    /**
     * Returns the engine that is run by this thread.
     */
    public abstract Engine getEngine();
}
