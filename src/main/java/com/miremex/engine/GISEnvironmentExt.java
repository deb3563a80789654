/*
 * Supplies the GIS space for an agent. The factory registered in the static block creates it on
 * request, and calls agent.error first if an interactive environment extension already exists.
 * Each registered agent is bound to this space and placed at a random latitude in [-70, 70] and
 * longitude in [-180, 180]. The map is held by the agent's space extension. The all-in-range
 * network links agent pairs closer than the stored range.
 */
package com.miremex.engine;

import com.miremex.engine.internal.presentation.SharedUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * GIS spatial environment extension
 */
class GISEnvironmentExt extends NetworkEnvironment implements ExtEnvironmentGIS {
	private static final long serialVersionUID = 7412564300602941029L;
	
	/**
	 * Default range, used until setNetworkAllInRange replaces it.
	 */
	private double connectionRange = 50;

	private static final Set<Class<?>> supportedInterfaces;
	static {
		AgentExtensionFactory.register(ExtEnvironmentGIS.class, new AgentExtensionFactory() {
			public ExtEnvironmentGIS createEnvironment(Agent agent) {
				ExtEnvironmentInteractive env = agent.tryExt(EXT_ENVIRONMENT_INTERACTIVE);
				if (env != null) {	// environment of another class already exists
					agent.error(com.miremex.engine.internal.Messages.ENVIRONMENT_ALREADY_EXISTS, 
							env.getSpaceType().formatName(), SPACE_GIS.formatName());
				}
				return new GISEnvironmentExt(agent);
			}
			@Override
			public AgentExtension create(Agent agent) {
				return createEnvironment(agent);
			}
		});
		
		// Computed once for the class, so supportsInterface_xjal is a set lookup.
		supportedInterfaces = getSupportedInterfaces_xjal(GISEnvironmentExt.class);
	}
	@MireMexInternalAPI
	@Override
	public boolean supportsInterface_xjal(Class<?> intf) {
		return supportedInterfaces.contains(intf);
	}
	
	public GISEnvironmentExt(Agent agent) {
		super(agent);
	}
	
	/**
	 * Registers the agent in this GIS space
	 * @param agent
	 */
	@MireMexInternalAPI
	@Override
	public void register_xjal(Agent agent) {
		super.register_xjal(agent);

		ExtAgentGIS extAgent = agent.ext(EXT_AGENT_GIS);
		extAgent.setSpace(this.agent);
		// place the agent at a random location
		agent.setLatLon(this.agent.uniform(-70.0, 70.0), this.agent.uniform(-180.0, 180.0));
	}

	@Override
	public SpaceType getSpaceType() {
		return SPACE_GIS;
	}

	@Override
	public void setupSpace(AbstractShapeGISMap mapShape) {
		if (mapShape == null) {
			throw error(com.miremex.engine.internal.Messages.GIS_MAP_IS_NULL);
		}
		verifyNoAgents();
		ExtSpace extSpace = agent.ext(EXT_SPACE);
		extSpace.setupSpace(mapShape);
	}

	@Override
	@Deprecated
	public AbstractShapeGISMap getGISMap() {
		ExtSpace extSpace = agent.ext(EXT_SPACE);
		return extSpace.getGISMap();
	}

	@Override
	public void setNetworkAllInRange(double connectionRange) {
		// Zero is accepted, but because connectAllInRange_xjal uses a strict comparison, a range
		// of 0 links no agents.
		if(connectionRange < 0) 
			throw new RuntimeException(com.miremex.engine.internal.Messages.NEGATIVE_CONNECTION_RANGE);
		setNetworkType_xjal(NETWORK_ALL_IN_RANGE);
		this.connectionRange = connectionRange;
	}

	@Override
	public double getNetworkConnectionRange() {
		return connectionRange;
	}

	@Override
	public void connectAllInRange_xjal() {
		double range = getNetworkConnectionRange();
		int agentInd = 0;
		Collection<? extends Agent> all = agents();
		for (Agent current : all) {
			Iterator<?> iter = all.iterator();
			// Skips the first agentInd + 1 elements so that each unordered pair is tested once.
			// With agents A, B, C: A is tested against B and C, B against C, and C against none.
			// This relies on agents() returning the same order on every iteration.
			for (int i = 0; i <= agentInd; i++)
				iter.next();
			while(iter.hasNext()) {
				Agent other = (Agent)iter.next();
				if (current.distanceTo(other) < range)
					current.connectTo(other);
			}
			agentInd++;
		}
	}
	
	@MireMexInternalAPI
	@Override
	public String toStringNetwork_xjal() {
		// Only the all-in-range type shows the range; other network types use the parent's
		// description.
		if (getNetworkType() == NETWORK_ALL_IN_RANGE)
			return SharedUtils.formatSafe(com.miremex.engine.internal.Messages.NETWORK_ALL_IN_RANGE_DESCRIPTION, Utilities.format(connectionRange) + com.miremex.engine.internal.Messages.RANGE_SUFFIX);
		else 
			return super.toStringNetwork_xjal();
	}

	@MireMexInternalAPI
	@Override 
	public String toStringSpace_xjal() {
		return com.miremex.engine.internal.Messages.GIS_SPACE_DESCRIPTION;
	}
}
