package com.miremex.engine;

import java.util.Collection;
import java.util.Random;

/**
 * Extension of an agent that is the environment of other agents: it keeps them, steps them, and
 * builds networks of connections between them.
 */
@MireMexInternalAPI
public interface ExtEnvironmentInteractive extends AgentExtension {

	/** The kind of space of this environment */
	SpaceType getSpaceType();

	/** Adds the population to the environment */
	@MireMexInternalAPI
	void register_xjal(AgentList<?> population);

	/** Adds the agent to the environment */
	@MireMexInternalAPI
	void register_xjal(Agent agent);

	/** Removes the agent from the environment */
	@MireMexInternalAPI
	void unregister_xjal(Agent agent);

	/** The agents of the environment */
	Collection<Agent> agents();

	/** Number of agents of the environment */
	int size();

	/** A random agent of the environment, or {@code null} if there is none */
	Agent randomAgentInside(Random rnd);

	/** A random agent of the environment other than {@code except}, or {@code null} */
	Agent randomAgentExcept(Random rnd, Agent except);

	/**
	 * A random agent of the environment drawn with the environment agent's default random
	 * generator, or {@code null} if there is none.
	 */
	default Agent randomAgentInside() {
		return randomAgentInside(getAgent().getDefaultRandomGenerator());
	}

	/**
	 * A random agent of the environment other than {@code except}, drawn with the environment
	 * agent's default random generator, or {@code null} if there is none.
	 */
	default Agent randomAgentExcept(Agent except) {
		return randomAgentExcept(getAgent().getDefaultRandomGenerator(), except);
	}

	/** Turns discrete steps off */
	void disableSteps();

	/** Turns discrete steps on, one every {@code stepInterval} model time units */
	void enableSteps(double stepInterval);

	boolean areStepsEnabled();

	/** Delivers the message at once to every agent of the environment */
	void deliverToAllAgentsInside(Object message);

	/** Delivers the message at once to one random agent of the environment */
	void deliverToRandomAgentInside(Object message);

	@MireMexInternalAPI
	void setNetworkType_xjal(NetworkType networkType);

	void setNetworkUserDefined();

	void setNetworkRandom(double connectionsPerAgent);

	void setNetworkRingLattice(int connectionsPerAgent);

	void setNetworkSmallWorld(int connectionsPerAgent, double neighborLinkProbability);

	void setNetworkScaleFree(int m);

	NetworkType getNetworkType();

	double getNetworkConnectionsPerAgent();

	double getNetworkNeighborLinkProbability();

	int getNetworkScaleFreeM();

	/** Connects the agents by the network type set */
	void applyNetwork(Random rnd);

	/** Text describing the network */
	@MireMexInternalAPI
	String toStringNetwork_xjal();

	/** Text describing the space */
	@MireMexInternalAPI
	String toStringSpace_xjal();
}
