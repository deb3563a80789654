package com.miremex.engine;

import com.opttek.optquest.COptQuestException;
import com.opttek.optquest.COptQuestOptimization;
import com.opttek.optquest.COptQuestSolution;

final class OptimizationBridge extends COptQuestOptimization {

	private final OptimizationCallback callback;
	private final Engine engine;
	
    public OptimizationBridge(Engine engine, OptimizationCallback callback) {
    	this.engine = engine;
        this.callback=callback;
    }
    
    /**
     * Constructs a bridge from some callback to OptQuest with the specified OptQuest verbosity level
     * @param engine
     * @param callback
     * @param verbosityLevel - verbosity level passed to OptQuest
     */
    public OptimizationBridge(Engine engine, OptimizationCallback callback, int verbosityLevel) {
    	super(verbosityLevel);
    	this.engine = engine;
        this.callback=callback;
    }

	/**
	 * Each solution OptQuest hands over for evaluation is forwarded to the callback together with
	 * this bridge and the engine.
	 */
	public void Evaluate(COptQuestSolution thisSol) throws COptQuestException {
		callback.evaluate(this, thisSol, engine);
	}

	public void MonitorStatus(COptQuestSolution thisSol)
			throws COptQuestException {
		// Status reports are forwarded the same way as evaluations.
		callback.monitorStatus(this, thisSol, engine);
	}
}
