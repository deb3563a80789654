/*
 * Runs an experiment's execute method either on a daemon worker thread (run) or directly on the
 * caller (step), tracking its own State and wall-clock run time instead of the engine's. run
 * starts or resumes a worker and blocks until that worker has started. pause and stop raise
 * abortRequested, which isAbortRequested exposes, and then join the worker. State changes that the
 * caller and the worker can race on go through the static STATE_LOCK. pause or stop called while
 * holding a model mutex is re-queued, so the join never happens under that mutex.
 */
package com.miremex.engine;

import com.miremex.engine.gui.IExperimentHost;
import com.miremex.engine.internal.SnapshotInputStream;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;

import java.io.IOException;
import java.io.ObjectInputStream;

public abstract class ExperimentRunFast<ROOT extends Agent> extends Experiment<ROOT>
{
    private static final long serialVersionUID = -4736019522965827625L;
    /**
     * Transient; readObject restores it from the snapshot stream.
     */
    private transient Engine engine;
    private volatile State state = IDLE;
    /**
     * Static, so it is shared by every instance of this class.
     */
    private static final Object STATE_LOCK = new Object();
    private volatile boolean abortRequested = false;
    private transient Thread worker;
    /**
     * Start of the current running stretch; accumulatedTimeMillis holds the total of completed
     * stretches.
     */
    private long startTimeMillis;
    private long accumulatedTimeMillis;
    public ExperimentRunFast(boolean isFast)
    {
       engine = newEngine();
    }
    @Override
    public Engine getEngine()
    {
        return this.engine;
    }
    @Override
    public final State getState()
    {
        return this.state;
    }
    @Override
    public double getProgress()
    {
        return state == IDLE          ? 0 :
               state == FINISHED 
            || state == ERROR
                                      ? 1 : 0.1;
    }
    @Override
    public final double getRunTimeSeconds()
    {
        return (state == RUNNING 
             ? accumulatedTimeMillis + (System.currentTimeMillis() - startTimeMillis) 
             : accumulatedTimeMillis) / 1000.0;
    }
    @Override
    public final void run()
    {
        if ( !isCommandEnabled(RUN) ) return;
        boolean resume = false;
        // From IDLE, this is a fresh start with a reset; from any other state, the worker resumes
        // and calls execute(false).
        if (state == IDLE)
        {
            state = PLEASE_WAIT;
            resetForRun();
        }
        else
           resume = true;
        beforeRun();
        abortRequested = false;
        startTimeMillis = System.currentTimeMillis();
        state = RUNNING;
        
        WorkerThread wt = new WorkerThread(resume, getThreadName());
        wt.start();
        // Blocks until the worker has published itself in the worker field, so a pause or stop
        // issued right afterwards can find and join it.
        wt.awaitStart();
    }
    final boolean isAbortRequested()
    {
        return this.abortRequested;
    }
    abstract String getThreadName();
    @Override
    public final void step()
    {
        if ( !isCommandEnabled(STEP) ) return;
        boolean init = (state == IDLE);
        state = PLEASE_WAIT;
        if (init)
            resetForRun();
        abortRequested = true;
        startTimeMillis = System.currentTimeMillis();
        Throwable err = null;
        try
        {
            state = execute(init);
        }
        catch (Throwable t)
        {
            // ThreadDeath propagates; any other failure sets ERROR and is shown in a dialog only
            // after the elapsed time has been recorded.
            EngineUtilities.rethrowThreadDeath(t);
            state = ERROR;
            err = t;
        }
        accumulatedTimeMillis += System.currentTimeMillis() - startTimeMillis;
        if (err != null)
          getExperiment().getExperimentHost().showErrorDialog(
                EngineUtilities.getFullMessage(err), Messages.STEP_ERROR_TITLE);
    }
    @Override
    public final void pause()
    {
        if ( !isCommandEnabled(PAUSE) ) return;
        // Called while holding a model mutex, the pause is re-queued on the command queue instead
        // of joining the worker here.
        if (Thread.holdsLock(getMutexRead_xjal()) || Thread.holdsLock(getMutexWrite_xjal()))
        {
           modelExecutionCommandQueue.enqueue(new Runnable()
            {
                @Override
                public void run()
                {
                    pause();
                }
            });
            return;
        }
        synchronized (STATE_LOCK)
        {
            if (state != RUNNING) return;
            // Time is added under the lock, and only when the state is still RUNNING, so the
            // worker does not add the same stretch again.
            accumulatedTimeMillis += System.currentTimeMillis() - startTimeMillis;
            state = PLEASE_WAIT;
        }
        abortRequested = true;
        waitForWorker();
        synchronized (STATE_LOCK)
        {
            // After the join, the worker's FINISHED or ERROR result is kept; any other result
            // becomes PAUSED.
            if (state != FINISHED && state != ERROR)
                state = PAUSED;
        }
    }
    @Override
    public final void stop()
    {
        // Stop still proceeds while RUNNING even when the STOP command is disabled.
        if ( !isCommandEnabled(STOP) &&
             getState() != Experiment.RUNNING ) return;
        if (Thread.holdsLock(getMutexRead_xjal()) || Thread.holdsLock(getMutexWrite_xjal()))
        {
           modelExecutionCommandQueue.enqueue(new Runnable()
            {
                @Override
                public void run()
                {
                    stop();
                }
            });
            return;
        }
        synchronized (STATE_LOCK)
        {
            if (state == RUNNING)
                accumulatedTimeMillis += System.currentTimeMillis() - startTimeMillis;
            state = PLEASE_WAIT;
        }
        abortRequested = true;
        waitForWorker();
        // IDLE is set after the join and overrides whatever result the worker stored.
        state = IDLE;
        System.gc();
    }
    abstract State execute(boolean init) throws Throwable;
    /**
     * Skips the join when called on the worker itself, which would otherwise wait forever; an
     * interrupt while waiting becomes a RuntimeException.
     */
    private void waitForWorker()
    {
        Thread w = worker;
        if (w != null && Thread.currentThread() != w)
        {
            try
            {
                w.join();
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        }
    }
    private class WorkerThread extends Thread
    {
        private boolean started = false;
        private final Object startLock = new Object();
        private final boolean resume;
        public WorkerThread(boolean resume, String name)
        {
            this.resume = resume;
            setName(name);
            // Being a daemon thread, the worker does not keep the JVM alive.
            setDaemon(true);
            setPriority(Thread.MIN_PRIORITY);
        }   
        @Override
        public void run()
        {
            worker = Thread.currentThread();
            synchronized (startLock)
            {
                started = true;
                startLock.notify();
            }
            // beforeRun was already called by run() before this thread started.
            Throwable err = null;
            // Stays ERROR if execute does not complete normally.
            Experiment.State result = ERROR;
            try
            {
                result = execute(!resume);
            }
            catch (Throwable t)
            {
                EngineUtilities.rethrowThreadDeath(t);
                err = t;
                result = ERROR;
            }
            // Time is added even after an error, unless a pause or stop already added it. worker is
            // cleared before error handling.
            synchronized (STATE_LOCK)
            {
                if (state == RUNNING)
                    accumulatedTimeMillis += System.currentTimeMillis() - startTimeMillis;
                state = result;
            }
            // Cleared so that later pause or stop calls do not try to join a thread that has
            // finished.
            worker = null;
            if (err != null && getEngine() != null) 
            {
               getEngine().handleError(err, null);
            }
        }    
        public synchronized void awaitStart()
        {
            // The loop guards against spurious wakeups; an interrupt is printed and the wait
            // continues until started is true.
            synchronized(startLock)
            {
                while (!started)
                {
                    try
                    {   
                        startLock.wait();
                    }
                    catch (InterruptedException ie)
                    {
                        ie.printStackTrace();
                    }
                }
            }
        }   
    }  
    void resetForRun()
    {
        reset();
        // Run time restarts from zero only on a fresh start, not on a resume.
        accumulatedTimeMillis = 0;
    }   
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
    {
        ois.defaultReadObject();
        // engine is transient, so it is restored from the same stream by SnapshotInputStream.
        engine = SnapshotInputStream.getEngine(ois);
    }   
    @MireMexInternalAPI
    @Override
    public void registerExperimentHost_xjal(IExperimentHost experimentHost)
    {
        super.registerExperimentHost_xjal(experimentHost);
        engine.setExperimentHost(experimentHost);
    }   
}
