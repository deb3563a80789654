package com.miremex.engine.internal;

/**
 * Marks a shape group that holds the shapes of agents.
 */
public interface AgentShapeContainer
{
}
