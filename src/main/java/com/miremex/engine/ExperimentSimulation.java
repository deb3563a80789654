/*
 * Drives a simulation through its Engine, mapping the engine's state to experiment states and
 * reporting progress and run time from it. Each of run, step, pause and stop first checks
 * engine.isBusy; if the engine is busy, the command re-queues itself on
 * modelExecutionCommandQueue, otherwise it checks that the command is enabled and acts while
 * holding the engine's monitor. The first run or step from IDLE calls initAndStart, which resets,
 * builds and parameterises the root, and starts the engine. Work that touches model state goes
 * through mutexModelActionQueue and takes the write mutex before the read mutex.
 */
package com.miremex.engine;

import com.miremex.engine.gui.IExperimentHost;
import com.miremex.engine.internal.EncodedString;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;

import java.lang.reflect.Constructor;
import java.util.Objects;

public abstract class ExperimentSimulation<ROOT extends Agent> extends Experiment<ROOT>
{
    private static final long serialVersionUID = 734693718657533833L;
    /**
     * Transient; it can be replaced through setNewEngine_xjal.
     */
    private transient Engine engine;
    public ExperimentSimulation()
    {
        this.engine = newEngine();
    }
    @Override
    public Engine getEngine()
    {
        return this.engine;
    }
    @Override
    public State getState()
    {
        // Converts each engine state to the matching experiment state; an unrecognised value
        // raises an error.
        switch (engine.getState())
        {
            case IDLE:
                return State.IDLE;
            case PAUSED:
                return State.PAUSED;
            case RUNNING:
                return State.RUNNING;
            case FINISHED:
                return State.FINISHED;
            case ERROR:
                return State.ERROR;
            case PLEASE_WAIT:
                return State.PLEASE_WAIT;
            default:
                throw this.error( Messages.UNKNOWN_ENGINE_STATE );
        }
    }
    @Override
    public double getProgress()
    {
        return engine.getProgress();
    }
    @Override
    public double getRunTimeSeconds()
    {
        // Converts the engine's milliseconds to seconds; for example, 1500 ms gives 1.5.
        return engine.getRunTimeMillis() / 1000.0;
    }
    @MireMexInternalAPI
    @Deprecated
    public void runAndShowRoot_xjal()
    {
        // Queued, so the root is shown only after run has returned on the command queue.
        modelExecutionCommandQueue
                .enqueue( () -> {
                    this.run();
                    this.getExperimentHost()
                        .setPresentable( getEngine().getRoot() );
                } );
    }
    @Override
    public void run()
    {
        // The enabled check comes after the busy check, so a queued retry re-evaluates whether RUN
        // is allowed when it finally executes.
        if (engine.isBusy())
        {
            modelExecutionCommandQueue.enqueue(new Runnable()
            {
                @Override
                public void run()
                {
                    ExperimentSimulation.this.run();
                }
            });
            return;
        }
        if ( !isCommandEnabled(RUN) ) return;
        // Queues the release of any model lock before running.
        releaseModelLock();
        synchronized (engine)
        {
            if (engine.getState() == Engine.IDLE)
               initAndStart();
            engine.prepareToRun();
            engine.run();
        }
    }
    @MireMexInternalAPI
    @Deprecated
    public void customRunPause_xjal(final boolean forward, final double timeout)
    {
        customRunPause_xjal(isCommandEnabled(RUN), forward, timeout);
    }
    @MireMexInternalAPI
    public void customRunPause_xjal(final boolean runEnabled, final boolean forward, final double timeout)
    {
        if (runEnabled && engine.isBusy()) return;
        if (runEnabled)
        {
            synchronized (engine)
            {
                if (engine.getState() == Engine.IDLE)
                   initAndStart();
                engine.prepareToRun();
            }
        }
        mutexModelActionQueue.enqueue(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (getMutexWrite_xjal())
                {
                    synchronized (getMutexRead_xjal())
                    {
                        // Rechecked under both mutexes, because the command state can change
                        // between queuing and execution.
                        if ( runEnabled ? !isCommandEnabled(RUN) : !isCommandEnabled(PAUSE) )
                            return;
                        UserRequestEvent event = new UserRequestEvent(getEngine());
                        if (forward)
                            event.scheduleAfter(timeout);
                        else
                            event.scheduleAt(timeout);
                    }
                }
                // The engine run is queued only after the event has been scheduled, so the event
                // is already in place when running resumes.
                if (runEnabled)
                {
                    modelExecutionCommandQueue.enqueue(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            synchronized (engine)
                            {
                                engine.run();
                            }
                        }
                    });
                }
            }   
        }); 
    }   
    private void releaseModelLock()
    {
        // A cheap check without locks; it is repeated under the mutexes because an earlier queued
        // action may already have released the lock.
        if (engine.modelLock == null) return;
        mutexModelActionQueue.enqueue(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (getMutexWrite_xjal())
                {
                    synchronized (getMutexRead_xjal())
                    {
                        if (engine.modelLock != null)
                        {
                            engine.modelLock.release();
                            engine.modelLock = null;
                        }
                    }
                }
            }   
        }); 
    }   
    @Override
    public void step()
    {
        if (engine.isBusy())
        {
            modelExecutionCommandQueue.enqueue(new Runnable()
            {
                @Override
                public void run()
                {
                    ExperimentSimulation.this.step();
                }
            });
            return;
        }
        synchronized (engine)
        {
            if ( !isCommandEnabled( STEP ) ) return;
            if ( engine.getState() == Engine.IDLE )
               initAndStart();
            else 
               engine.step();
        }
        // The model lock is released after the engine monitor is left.
        releaseModelLock();
    }
    @Override
    public void pause()
    {
        if (engine.isBusy())
        {
            modelExecutionCommandQueue.enqueue(new Runnable()
            {
                @Override
                public void run()
                {
                    ExperimentSimulation.this.pause();
                }
            });
            return;
        }
        synchronized (engine)
        {
            if ( !isCommandEnabled( PAUSE ) ) return;
            engine.pause();
        }
        releaseModelLock();
    }
    public void finish()
    {
        // Calls the engine directly, with no busy or enabled check.
        engine.finish();
    }
    @Override
    public void stop()
    {
        if (engine.isBusy())
        {
            modelExecutionCommandQueue.enqueue(new Runnable()
            {
                @Override
                public void run()
                {
                    ExperimentSimulation.this.stop();
                }
            });
            return;
        }
        synchronized (engine)
        {
            if ( !isCommandEnabled( STOP ) ) return;
            engine.stop();
        }
        // Requests garbage collection after the engine has stopped.
        System.gc();
    }
    @MireMexInternalCodegenAPI
    public abstract void setupRootParameters(final ROOT root, final boolean paramsRestored);
    void initAndStart()
    {
        reset();
        beforeRun();
        ROOT root = null;
        try
        {
            engine.resetBeforeStart();
            root = instantiateRoot(engine);
            // The second argument says whether the root was loaded from a snapshot.
            setupRootParameters( root, isLoadRootFromSnapshot() );
            initializeRoot(root);
            if (engine.getState() == Engine.IDLE) // start only if the engine is still idle after setup
               engine.start(root);
        }
        catch (Throwable root_initialization_error)
        {
            // ThreadDeath propagates; any other failure goes to both onError overloads and then to
            // the engine's error handling with the root-initialisation message.
            EngineUtilities.rethrowThreadDeath(root_initialization_error);
            onError(root_initialization_error);
            onError(root_initialization_error, root);
            engine.handleError(root_initialization_error, Messages.ROOT_INITIALIZATION_ERROR);
        }
    }
    @Override
    public void onDestroy_xjal()
    {
        this.getEngine().releaseResources();
        super.onDestroy_xjal();
    }   
    @MireMexInternalAPI
    public final com.miremex.engine.internal.SimulationHelper ep_xjal()
    {
        try
        {
            Class<?> clazz = Class.forName(new EncodedString(new long[]{3472330998374004816L,-8741286739026165425L,-8190904031089389168L,-7687538405826856543L}).toString());
            Constructor<?> ctor = clazz.getDeclaredConstructor(ExperimentSimulation.class);
            return (com.miremex.engine.internal.SimulationHelper) ctor.newInstance(this);
        }
        catch (Throwable t)
        {
            EngineUtilities.rethrowThreadDeath(t);
            return null;
        }
    }   
    @MireMexInternalAPI
    @Override
    public void registerExperimentHost_xjal(IExperimentHost experimentHost)
    {
        super.registerExperimentHost_xjal(experimentHost);
        engine.setExperimentHost(experimentHost);
    }   
    @MireMexInternalAPI
    public void setNewEngine_xjal(Engine engine)
    {
        // A null engine is rejected before any wiring; the new engine is then linked back to this
        // experiment and to the current host.
        this.engine = Objects.requireNonNull(engine);
        engine.setExperiment(this);
        engine.setExperimentHost(getExperimentHost());
    }   
}
