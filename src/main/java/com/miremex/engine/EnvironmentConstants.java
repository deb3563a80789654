package com.miremex.engine;

/**
 * Constants of environments (spaces). The constants themselves are declared in
 * {@link AgentConstants}, which agents and environment extensions both see.
 */
public interface EnvironmentConstants {
}
