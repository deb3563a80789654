package com.miremex.engine;

/**
 * Extension of an environment whose space has distances, so agents can be connected by range.
 */
@MireMexInternalAPI
public interface ExtEnvironmentWithMetrics extends AgentExtension {

	/** Sets the network type to "all in range" with the given range */
	void setNetworkAllInRange(double range);

	/** The range of the "all in range" network */
	double getNetworkConnectionRange();

	/** Connects every pair of agents closer than the range */
	@MireMexInternalAPI
	void connectAllInRange_xjal();

	/** Text describing the network */
	@MireMexInternalAPI
	String toStringNetwork_xjal();
}
