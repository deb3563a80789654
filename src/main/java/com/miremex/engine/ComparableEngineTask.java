/*
 * Base class for engine tasks that sort by their int order field, smallest first. The hook methods
 * prepare, finish and onInterrupt do nothing by default. isBlocking and canRun return false unless
 * a subclass overrides them.
 */
package com.miremex.engine;

import java.io.Serializable;

/**
 * Engine task ordered by its order value.
 */
@SuppressWarnings("rawtypes") 
abstract class ComparableEngineTask implements Serializable, Comparable
{
    private static final long serialVersionUID = 3471884133844121179L;
    /**
     * Order used for comparison
     */
    int order;
    Engine owningEngine;
    final boolean repeating;
    final boolean daemon;

    public ComparableEngineTask(boolean repeating, boolean daemon)
    {
        this.repeating = repeating;
        this.daemon = daemon;
    }

    void prepare()
    {
    }

    abstract void run();

    void finish()
    {
    }

    boolean isBlocking()
    {
        return false;
    }

    void onInterrupt()
    {
    }

    boolean canRun()
    {
        return false;
    }

    public final int compareOrder(ComparableEngineTask other)
    {
        // Comparing explicitly avoids the overflow that order - other.order would hit at extreme
        // values. For example, order 3 against 7 gives -1.
        return order < other.order ? -1 : (order > other.order ? 1 : 0);
    }

    @Override
    public int compareTo(Object o)
    {
        return compareOrder((ComparableEngineTask) o);
    }
}
