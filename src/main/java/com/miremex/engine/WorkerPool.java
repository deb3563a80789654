/*
 * Runs submitted engine tasks on a fixed array of daemon worker threads, each holding its own
 * engine. submit stamps each task with a sequence number and appends it to a shared queue guarded
 * by its own monitor; workers take tasks from the front, run them, then report completion. Busy
 * flags are changed and read under the workers array monitor, which the await methods wait on. In
 * ordered mode, finished tasks are parked in a TreeSet and their onInterrupt is called in sequence
 * order. Workers exit after an idle timeout, and submit replaces exited ones.
 */
package com.miremex.engine;

import com.miremex.engine.internal.EngineThread;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.SortedSet;
import java.util.TreeSet;

class WorkerPool {
    private final boolean ordered;
    private int nextSequence = 0;
    private final LinkedList<ComparableEngineTask> queue = new LinkedList<>();
    private final SortedSet<ComparableEngineTask> orderedQueue;
    private int completedCount = 0;
    final Worker[] workers;
    private final ExperimentMultipleRuns<?> experiment;

    class Worker extends EngineThread {
        /**
         * Milliseconds a worker waits on an empty queue before exiting; 20000 is 20 seconds.
         */
        private static final long IDLE_TIMEOUT_MILLIS = 20000;
        private final int index;
        private final Engine engine;
        private boolean busy = false;
        /**
         * Volatile so getCurrentJob can read it from other threads without taking a lock.
         */
        private volatile ComparableEngineTask currentJob;
        /**
         * Written under the queue lock and read by submit under the same lock.
         */
        private boolean exited = false;

        /**
         * A finished thread cannot be started again, so submit builds a new Worker with the same
         * index and engine.
         */
        Worker(Worker clone) {
            this(clone.index, clone.engine);
        }

        Worker(int index) {
            this(index, experiment.createWorkerEngine());
        }

        private Worker(int index, Engine engine) {
            this.index = index;
            this.engine = engine;
            setName(Messages.workerThreadName + " " + index);
            setDaemon(true);
            setPriority(Thread.MIN_PRIORITY);
        }

        @Override
        public void run() {
            try {
                while(true) {
                    ComparableEngineTask currentJob;

                    synchronized(queue) {
                        // ms0 is taken once before the wait loop, so wakeups from notifyAll by
                        // submit or other workers do not restart the timeout.
                        long ms0 = System.currentTimeMillis();
                        while(queue.isEmpty()){
                            if(System.currentTimeMillis() - ms0 >= IDLE_TIMEOUT_MILLIS) {
                                exited = true;
                                return;
                            }
                            queue.wait(IDLE_TIMEOUT_MILLIS);
                        }
                        // busy is set before the task leaves the queue, with the queue lock still
                        // held. A caller of awaitIdle that sees an empty queue therefore also sees
                        // this worker as busy.
                        synchronized(workers) {
                            busy = true;
                        }
                        this.currentJob = currentJob = queue.removeFirst();
                        // Wakes awaitQueueEmpty callers, since this removal may have emptied the
                        // queue.
                        queue.notifyAll();
                    }

                    currentJob.owningEngine = this.engine;

                    try {
                        // prepare and finish run under the experiment's write mutex and then its
                        // read mutex, always in that order. The task reruns while isBlocking is
                        // true.
                        do {
                            if(currentJob.repeating) {
                                synchronized(experiment.getMutexWrite_xjal()) {
                                    synchronized(experiment.getMutexRead_xjal()) {
                                        currentJob.prepare();
                                    }
                                }
                            }
                            currentJob.run();

                            if(currentJob.daemon) {
                                synchronized(experiment.getMutexWrite_xjal()) {
                                    synchronized(experiment.getMutexRead_xjal()) {
                                        currentJob.finish();
                                    }
                                }
                            }
                        } while(currentJob.isBlocking());
                    }
                    catch(RuntimeException ex) {
                        ex.printStackTrace();
                    }
                    finally{
                        currentJob.owningEngine = null;
                    }
                    this.currentJob = null;

                    // Tasks are delivered when their order equals completedCount. Example: with
                    // tasks 0, 1 and 2, if 2 finishes first it waits in the set. When 0 finishes,
                    // 0 is delivered and the loop stops at 2, because 1 is missing. When 1
                    // finishes, both 1 and 2 are delivered, and completedCount becomes 3.
                    if(ordered) {
                        synchronized(orderedQueue){
                            orderedQueue.add(currentJob);
                            Iterator<ComparableEngineTask> iter = orderedQueue.iterator();
                            while(iter.hasNext()) {
                                ComparableEngineTask next = iter.next();
                                if(next.order == completedCount) {
                                    next.onInterrupt();
                                    iter.remove();
                                    ++completedCount;
                                } else {
                                    // An order below completedCount belongs to a sequence number
                                    // that was already delivered.
                                    if(next.order < completedCount) {
                                        throw new IllegalStateException();
                                    }
                                    break;
                                }
                            }
                        }
                    }else{
                        currentJob.onInterrupt();
                    }

                    // busy is cleared only after delivery, then awaitIdle and awaitAvailable are
                    // woken.
                    synchronized(workers){
                        busy = false;
                        workers.notifyAll();
                    }
                }
            }
            catch(InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        ComparableEngineTask getCurrentJob() {
            return currentJob;
        }

        @Override
        public Engine getEngine(){
            return engine;
        }
    }

    WorkerPool(ExperimentMultipleRuns<?> experiment, boolean ordered){
        this.experiment = experiment;
        this.ordered = ordered;
        this.orderedQueue = (this.ordered? new TreeSet<ComparableEngineTask>(): null);
        // Threads are created here but started only by startAll or submit.
        this.workers = new Worker[EngineUtilities.getParallelWorkersCount()];

        for(int i = 0; i < workers.length; ++i) {
            this.workers[i] = new Worker(i);
        }
    }

    void submit(ComparableEngineTask newTask){
        synchronized(queue) {
            // Exited workers are replaced and started before the task is queued, so the task has
            // threads to take it.
            for(int i = 0; i < workers.length; ++i) {
                if(workers[i].exited) {
                    workers[i] = new Worker(workers[i]);
                    workers[i].start();
                }
            }
            // Numbers come from nextSequence under the queue lock, so they are unique and follow
            // submission order from 0, matching completedCount's start.
            newTask.order = nextSequence++;
            queue.add(newTask);
            queue.notifyAll();
        }
    }

    public Worker[] getWorkers(){
        return workers;
    }

    public void startAll(){
        Worker[] workers = this.workers;
        int i = 0;
        for(int n = workers.length; i < n; ++i) {
            // Only threads still in state NEW are started, because calling start twice throws
            // IllegalThreadStateException.
            if(workers[i].getState() == Thread.State.NEW) {
                workers[i].start();
            }
        }
    }

    public void awaitQueueEmpty() {
        try{
            synchronized(queue){
                while(!queue.isEmpty()) {
                    queue.wait();
                }
            }
        }
        catch(InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Waits for an empty queue, then for no busy worker. On interrupt it restores the thread's
     * flag and returns early.
     */
    public void awaitIdle() {
        awaitQueueEmpty();
        try {
            synchronized(workers){
                while(true) {
                    if(!anyBusy()) {
                        return;
                    }
                    workers.wait();
                }
            }
        }
        catch(InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns once the queue is empty and at least one worker is not busy.
     */
    public void awaitAvailable() {
        awaitQueueEmpty();
        try {
            synchronized(workers){
                while(true){
                    if(!allBusy()) {
                        return;
                    }
                    workers.wait();
                }
            }
        }
        catch(InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The workers lock is reentrant here when called from awaitIdle, and taken fresh when called
     * from isIdle.
     */
    private boolean anyBusy() {
        synchronized(workers){
            Worker[] workers = this.workers;
            int i = 0;
            for(int n = workers.length; i < n; ++i) {
                if(workers[i].busy) {
                    return true;
                }
            }
            return false;
        }
    }

    private boolean allBusy() {
        synchronized(workers){
            Worker[] workers = this.workers;
            int i = 0;
            for(int n = workers.length; i < n; ++i) {
                if(!workers[i].busy) {
                    return false;
                }
            }
            return true;
        }
    }

    public boolean isIdle() {
        return !anyBusy();
    }
}
