package com.miremex.engine;

import java.io.Serializable;

/**
 * An experiment whose whole scenario is written by the user in {@link #run()}: it creates engines
 * and models itself (see {@link #createEngine()}).
 */
public abstract class ExperimentCustom implements Serializable {

    private static final long serialVersionUID = -5104546719232437946L;

    /**
     * The object that created this experiment (an agent or another experiment), may be null
     */
    @MireMexCustomSerialization
    private final transient Object owner;

    protected ExperimentCustom(Object owner) {
        this.owner = owner;
    }

    /**
     * Returns the object that created this experiment, or null
     */
    public Object getOwner() {
        return owner;
    }

    /**
     * Creates a new engine attached to this experiment
     */
    protected Engine createEngine() {
        Engine engine = new Engine();
        attachEngine(engine);
        return engine;
    }

    /**
     * Attaches the engine to this experiment
     */
    void attachEngine(Engine engine) {
        engine.setExperimentCustom(this);
    }

    /**
     * The scenario of the experiment
     */
    public abstract void run();
}
