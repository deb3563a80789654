/*
 * Writes the experiment's engine to a stream, or replaces it with an engine read from a stream,
 * optionally reporting progress to a ProgressConsumer. Both methods refuse to run on a thread that
 * already holds either experiment mutex. save pauses the experiment and writes while holding the
 * write mutex and then the read mutex. load reads a new engine without taking those mutexes,
 * copies the host and one value over from the current engine, stops the experiment if stopping is
 * enabled, and installs the new engine.
 */
package com.miremex.engine.gui;

import com.miremex.engine.Engine;
import com.miremex.engine.Experiment;
import com.miremex.engine.ExperimentSimulation;
import com.miremex.engine.internal.AgentTypeRegistry;
import com.miremex.engine.internal.EncodedText;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.SnapshotUtils;
import com.miremex.engine.presentation.ProgressConsumer;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saves and loads engine snapshots while holding the experiment's mutexes
 */
class EngineSnapshotter {

    private final ExperimentSimulation<?> experiment;

    EngineSnapshotter( ExperimentSimulation<?> experiment ) {
        this.experiment = experiment;
    }
    
    void save( OutputStream out, ProgressConsumer progressConsumer ) throws Exception {
    	// A caller already inside either monitor gets an IllegalStateException before anything is
    	// paused or written.
    	if( Thread.holdsLock( experiment.getMutexWrite_xjal() ) || Thread.holdsLock( experiment.getMutexRead_xjal())) {
			throw new IllegalStateException( Messages.recursiveLockError );
		}

        try {
            experiment.pause();
            synchronized( experiment.getMutexWrite_xjal() ) {
                synchronized( experiment.getMutexRead_xjal() ) {
                    // try-with-resources closes this stream after saving; without a progress
                    // consumer that is the caller's out itself.
                    try( OutputStream sizeOut = progressConsumer != null ? SnapshotUtils.createSizeReportingStream( out, progressConsumer ) : out ) {
                        SnapshotUtils.saveSnapshot( sizeOut, experiment.getEngine() );
                    }
                }
            }
        }
    	finally {
    		// Runs on failure too, so the consumer always receives the finished message.
    		if (progressConsumer != null) {
    			progressConsumer.setMessage(Messages.saveFinished);
    		}
    	}
    }

    void load( InputStream in, long fileSize, ProgressConsumer progressConsumer ) throws Exception {
    	if( Thread.holdsLock( experiment.getMutexWrite_xjal() ) || Thread.holdsLock( experiment.getMutexRead_xjal())) {
			throw new IllegalStateException( Messages.recursiveLockError );
		}
    	try {
            Engine engine;
            try {
                try {
                    try( InputStream in1 = progressConsumer != null && fileSize > 0 ? SnapshotUtils.createProgressStream( in, fileSize, progressConsumer ) : in ) {
                	    // An empty method registry aborts the load before the snapshot is parsed;
                	    // the thrown exception's stack trace is cut down to its last frame.
                	    if (((AgentTypeRegistry)experiment.getEngine().getVMethods()).getMethodCount() == 0) {
                		    RuntimeException exception = new RuntimeException(Messages.noVMethodsError);
                		    StackTraceElement[] stackTrace = exception.getStackTrace();
						    if (stackTrace.length > 0) {
                			    stackTrace = new StackTraceElement[] {stackTrace[stackTrace.length - 1]};
						    }
						    exception.setStackTrace(stackTrace);
						    throw exception;
					    }
                        engine = SnapshotUtils.loadSnapshot( in1, null );
                    }
                } finally {
            	    if( progressConsumer != null ) {
            		    // Progress -1 is sent whether or not loading succeeded.
            		    progressConsumer.setProgress( -1 );
            	    }
                }
                engine.setExperimentHost( this.experiment.getExperimentHost() );

                // pass a value read from the current engine to the loaded one
                Engine curEngine = experiment.getEngine();
                EncodedText encodedText = new EncodedText(new long[]{2292244512790925153L,-6102115038364116383L,3734103208442034844L});
                String methodName = encodedText.toString();
                // Both method names are built from EncodedText at run time; a missing method
                // throws NoSuchMethodException, which the catch below prints and rethrows, so the
                // new engine is then never installed.
                Engine.class.getMethod(methodName, Number.class)
                        .invoke(engine, Engine.class.getMethod(new EncodedText(new long[]{-19667281633669163L,-8885179027450918922L, 7175402691475403813L}).toString())
                                .invoke(curEngine));
            } catch( Throwable e ) {
                EngineUtilities.rethrowThreadDeath( e );
                e.printStackTrace();
                throw e;
            }
            // The running experiment is stopped only when stopping is currently enabled, and this
            // happens before the new engine takes its place.
            if (experiment.isCommandEnabled(Experiment.STOP)) {
            	experiment.stop();
			}
		    experiment.setNewEngine_xjal(engine);
		}
		finally {
            // A collection is requested after every load attempt, successful or not.
            System.gc();
        }
    }
}
