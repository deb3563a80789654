package com.miremex.engine;

/**
 * How an agent is turned when it is moved by a station.
 */
public enum AgentOrientation {
    /** The agent keeps its orientation */
    KEEP,
    /** The agent's front faces the movement */
    FRONT_FORWARD,
    /** The agent's back faces the movement */
    BACK_FORWARD
}
