package com.miremex.engine;

/**
 * Told when an agent is destroyed.
 *
 * @see ExtRootModelAgent#addDestroyListener(AgentDestroyListener)
 */
@MireMexInternalAPI
public interface AgentDestroyListener {

    /**
     * Called when the agent {@code a} is destroyed.
     */
    void onDestroy(Agent a);
}
