/*
 * Keeps the agents that live in an environment, can run a repeating step over them, and builds
 * standard network topologies among them. Agents are registered one by one or as whole populations
 * into an AgentCollection, which shows them as one flat indexed collection. Random picks, message
 * delivery, stepping and network building all go through that view. enableSteps creates or resets
 * a StepTimeout that calls step() and reschedules itself after stepInterval, and disableSteps
 * destroys it. The network setters only record a type and its parameters; links appear only when
 * applyNetwork runs, which first disconnects every agent.
 */
package com.miremex.engine;

import com.miremex.engine.internal.ChangeAwareIterator;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.TrackedList;
import com.miremex.engine.internal.presentation.SharedUtils;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Random;

abstract class NetworkEnvironment extends AgentExtensionImpl implements AgentConstants,
		EnvironmentConstants, ExtEnvironmentInteractive {

	private static final long serialVersionUID = 8871041695582971671L;

	static final StepMode defaultStepMode = StepMode.CONTINUOUS;
	static final double defaultStepInterval = 1;
	static final NetworkType defaultNetworkType = NETWORK_USER_DEFINED;
	static final double defaultConnectionsPerAgent = 2;
	static final int defaultScaleFreeM = 10;
	static final double defaultNeighborLinkProbability = .95;
	static final LayoutType defaultLayoutType = LAYOUT_USER_DEFINED;
	
	/**
	 * Holds both single agents and whole populations; every count, index and iteration in this
	 * class goes through this flattened view.
	 */
	final AgentCollection<Agent> agents = new AgentCollection<>();
	
	StepMode stepMode = defaultStepMode;
	/**
	 * Created on the first enableSteps call and reused after that, so it stays null while steps
	 * have never been enabled.
	 */
	private StepTimeout stepTimeout;
	
	private double stepInterval = defaultStepInterval;
	
	NetworkType networkType = defaultNetworkType;
	private double connectionsPerAgent = defaultConnectionsPerAgent;
	private int scaleFreeM = defaultScaleFreeM;
	private double neighborLinkProbability = defaultNeighborLinkProbability;
	
	private enum StepMode { CONTINUOUS, DISCRETE }
	
	NetworkEnvironment(Agent agent) {
		super(agent);
	}
	
	@MireMexInternalAPI
	@Override
	public void onDestroy() {
		// The timeout may be null because steps might never have been enabled.
		if (stepTimeout != null) {
			stepTimeout.onDestroy();
		}
		super.onDestroy();
	}

	@MireMexInternalAPI
	@Override
	public void register_xjal(AgentList<?> population) {
		agents.addItem(population);
	}

	@MireMexInternalAPI
	@Override
	public void register_xjal(Agent agent) {
		// A replicated agent comes in with its population, which is registered whole through the
		// other overload, so adding it here would count it twice; for it, the code only checks
		// that its population's environment is this extension's agent.
		if (!agent.isReplicated()) {
			agents.addItem(agent);
		} else {
			// it's designated population and it does not match environment
			if (agent.getPopulation().getEnvironment() != this.agent) {
				error(Messages.populationEnvironmentMismatch);
			}
		}
	}

	@MireMexInternalAPI
	@Override
	public void unregister_xjal(Agent agent) {
		// Replicated agents were never added one by one (see register_xjal), so only
		// non-replicated ones are removed.
		if (!agent.isReplicated()) {
			agents.removeItem(agent);			
		}
	}

	@Override
	public Collection<Agent> agents() {
		return agents;
	}

	@Override
	public int size() {
		return agents.size();
	}

	@Override
	public Agent randomAgentInside(Random rnd) {
		// Returns null when there are no agents; otherwise the index is drawn over the flattened
		// size and resolved through AgentCollection.get.
		if (agents.isEmpty()) return null;
		else {
			int idx = Utilities.uniform_discr(0, agents.size() - 1, rnd);
			return agents.get(idx);
		}
	}
	
	@Override
	public Agent randomAgentExcept(Random rnd, Agent except) {
		// With one agent, it is returned unless it is the excluded one; with more, indexes are
		// drawn again until a draw is not the excluded agent.
		if (agents.isEmpty()) return null;
		else if (agents.size() == 1) {
			Agent a = agents.get(0);
			return a != except ? a : null;
		} else {
			for (;;) {
				int idx = Utilities.uniform_discr(0, agents.size() - 1, rnd);
				Agent a = agents.get(idx);
				if (a != except) return a;
			}
		}
	}

	private static class StepTimeout extends EventTimeout {

		private static final long serialVersionUID = 6527659793915075829L;

		StepTimeout(Agent agent) {
			super(agent);
		}

		@Override
		public String getName() {
			return Messages.stepEventName;
		}

		@MireMexInternalAPI
		@Override
		public void execute() {
			super.execute();
			// Looks up the extension through the owning agent on each firing rather than keeping a
			// reference to it.
			NetworkEnvironment thisExt = getAgent().ext(NetworkEnvironment.class);
			try {
				thisExt.step();	
			} finally {
				// Rescheduling sits in finally so an exception thrown by step() does not end the
				// periodic event.
				scheduleAfter(thisExt.stepInterval);				
			}
		}

		@Override
		public boolean isLoggingToDB() {
			return false;
		}

	}

	@Override
	public void disableSteps() {
		// The timeout object is kept after being destroyed, so a later enableSteps resets and
		// reuses it.
		stepMode = StepMode.CONTINUOUS;
		if (stepTimeout != null) {
			stepTimeout.onDestroy();
		}
	}

	@Override
	public void enableSteps(double stepInterval) {
		stepMode = StepMode.DISCRETE;
		this.stepInterval = stepInterval;
		if (stepTimeout == null) {
			stepTimeout = new StepTimeout(agent);
		} else {
			stepTimeout.reset();
		}
		// A delay of 0 makes the first step fire right away; later steps come from the reschedule
		// in StepTimeout.execute.
		stepTimeout.restart(0);
	}

	@Override
	public boolean areStepsEnabled() {
		return stepMode == StepMode.DISCRETE;
	}

	@Override
	public void deliverToAllAgentsInside(Object deliveredObject) {
		for (Agent a : agents) {
			a.receiveMessage(deliveredObject, null);
		}
	}

	@Override
	public void deliverToRandomAgentInside(Object deliveredObject) {
		Agent a = randomAgentInside();
		// Guards against a null pick, so nothing is delivered when no agent is chosen.
		if (a != null) {
			a.receiveMessage(deliveredObject, null);
		}
	}

	
	@MireMexInternalAPI
	@Override
	public void setNetworkType_xjal(NetworkType networkType) {
		if (networkType == null) {
			error(Messages.nullArgument, "networkType"); //$NON-NLS-1$
		}
		this.networkType = networkType;
	}

	@Override
	public void setNetworkUserDefined() {
		networkType = NETWORK_USER_DEFINED;
	}
	
	@Override
	public void setNetworkRandom(double connectionsPerAgent) {
		// Only negative values are rejected; zero is accepted.
		if (connectionsPerAgent < 0) throw error(Messages.negativeConnectionsPerAgent);
		networkType = NETWORK_RANDOM;
		this.connectionsPerAgent = connectionsPerAgent;
	}

	@Override
	public void setNetworkRingLattice(int connectionsPerAgent) {
		if (connectionsPerAgent < 0) throw error(Messages.negativeConnectionsPerAgent);
		setNetworkRingLatticeParameters(connectionsPerAgent);
	}
	
	/**
	 * Shared with setNetworkSmallWorld, which calls it first and then overwrites networkType with
	 * NETWORK_SMALL_WORLD, so the order of those two calls matters.
	 */
	private void setNetworkRingLatticeParameters(int connectionsPerAgent) {
		networkType = NETWORK_RING_LATTICE;
		this.connectionsPerAgent = connectionsPerAgent;
	}

	@Override
	public void setNetworkSmallWorld(int connectionsPerAgent, 
			double neighborLinkProbability) {
		if (connectionsPerAgent < 0) throw error(Messages.negativeConnectionsPerAgent);
		if (neighborLinkProbability < 0) throw error(Messages.negativeNeighborLinkProbability);
		setNetworkRingLatticeParameters(connectionsPerAgent);
		setSmallWorldParameters(neighborLinkProbability);
	}
	
	private void setSmallWorldParameters(double neighborLinkProbability) {
		networkType = NETWORK_SMALL_WORLD;
		this.neighborLinkProbability = neighborLinkProbability;
	}

	@Override
	public void setNetworkScaleFree(int m) {
		if (m < 0) throw error(Messages.negativeScaleFreeM);
		networkType = NETWORK_SCALE_FREE;
		scaleFreeM = m;
	}

	@Override
	public NetworkType getNetworkType() {
		return networkType;
	}

	@Override
	public double getNetworkConnectionsPerAgent() {
		return connectionsPerAgent;
	}

	@Override
	public double getNetworkNeighborLinkProbability() {
		return neighborLinkProbability;
	}

	@Override
	public int getNetworkScaleFreeM() {
		return scaleFreeM;
	}
	
	/**
	 * Connect agents using connections of types from {@link AgentConstants}
	 */
	@Override
	public void applyNetwork(Random rnd) {
		// Returns before the disconnect loop, so user-defined links stay in place.
		if (networkType == NETWORK_USER_DEFINED) return;
		for (Agent a : agents) {
			a.disconnectFromAll();
		}
		final int count = size();
		// Called after all links are removed but before the size check, so it fires even with zero
		// or one agent.
		agent.onNetworkReset();
		if (count <= 1) return;
		
		switch (networkType) {
		case NETWORK_RANDOM: {
			// Each of the other count-1 agents is linked with this probability, so the expected
			// degree equals connectionsPerAgent; for example 2 connections among 11 agents gives
			// 2/10 = 0.2.
			double neededProbability = connectionsPerAgent / (count - 1);
			connectWithProbability(neededProbability, rnd);
			break;
		}
		
		case NETWORK_ALL_IN_RANGE: {
			ExtEnvironmentWithMetrics extEnv = agent.tryExt(ExtEnvironmentWithMetrics.class);
			extEnv.connectAllInRange_xjal();
			break;
		}
		
		case NETWORK_RING_LATTICE: {
			// The degree is capped at count-1. Each agent links forward to the next hc agents in a
			// cycle; with 5 agents and 4 connections, hc is 2 and agent 3 links to agent 0
			// (through wrapEnd 0) and to agent 4.
			int connectionsPerAgent = Math.min((int)this.connectionsPerAgent, count - 1);
			int hc = connectionsPerAgent / 2; // half of connections per agent
			int i = 0;
			for (Agent from : agents) {
				int toLeft = hc; // how many connectTo to left
				int i2 = i + toLeft;
				// wrapEnd is -1 when the forward window does not pass the last index, so the j <=
				// wrapEnd test can never hold.
				int wrapEnd = i2 >= count ? i2 % count : -1;
				int j = 0;
				for (Agent to : agents) {
					if (i < j && j <= i2 || j <= wrapEnd) {
						from.connectTo(to);
						if (--toLeft == 0) break;
					}
					j++;
				}
				i++;
			}
			// An odd degree leaves one link per agent: each agent k is paired with agent k+hc+1,
			// wrapping to the start, and linked only while both ends are still below the target
			// degree.
			if (connectionsPerAgent != 2 * hc) { // remaining connections 
				i = 0;
				Iterator<Agent> from = agents.iterator();
				Iterator<Agent> to = agents.iterator();
				// skipping agent 0 .. hc 
				for (int j = 0; j <= hc; j++) to.next();
				for(; from.hasNext(); i++) {
					// When the target iterator runs out it starts again from the first agent,
					// which gives the cyclic wrap.
					if (!to.hasNext()) {
						to = agents.iterator();
					}
					Agent fromA = from.next();
					Agent toA = to.next();
					if (fromA.getConnectionsNumber() < connectionsPerAgent &&
							toA.getConnectionsNumber() < connectionsPerAgent) {
						fromA.connectTo(toA);
					}
				}
			}
			break;
		}
		
		case NETWORK_SMALL_WORLD: {
			// Builds the same ring as above, but each neighbor link is kept only with probability
			// neighborLinkProbability, and toLeft still counts down, so a skipped neighbor is not
			// replaced by a farther one.
			int effectiveConnectionsPerAgent = Math.min((int)connectionsPerAgent, count - 1);
			int hc = effectiveConnectionsPerAgent / 2; // half of connections per agent
			
			// follow RING_LATTICE pattern firstly
			int i = 0;
			for (Agent from : agents) {
				int toLeft = hc; // how many connectTo to left
				int i2 = i + toLeft;
				int wrapEnd = i2 >= count ? i2 % count : -1;
				int j = 0;
				for (Agent to : agents) {
					if (i < j && j <= i2 || j <= wrapEnd) {
						// with small world probability, might NOT create a connection
						if (Utilities.randomTrue(neighborLinkProbability, rnd)) {
							from.connectTo(to);
						}
						if (--toLeft == 0) break;
					}
					j++;
				}
				i++;
			}
			if (effectiveConnectionsPerAgent != 2 * hc) { // remaining connections 
				i = 0;
				Iterator<Agent> from = agents.iterator();
				Iterator<Agent> to = agents.iterator();
				// skipping agent 0 .. hc 
				for (int j = 0; j <= hc; j++) to.next();
				// small-world probability links neighbors
				for(; from.hasNext(); i++) {
					if (!to.hasNext()) {
						to = agents.iterator();
					}
					Agent fromA = from.next();
					Agent toA = to.next();
					if (fromA.getConnectionsNumber() < effectiveConnectionsPerAgent &&
							toA.getConnectionsNumber() < effectiveConnectionsPerAgent &&
							Utilities.randomTrue(neighborLinkProbability, rnd)) {
						fromA.connectTo(toA);
					}
				}
			}
			
			// uniform random links far away
			double nonLocalProbability = (1 - neighborLinkProbability) 
					* connectionsPerAgent / (count - connectionsPerAgent - 1);
			connectWithProbability(nonLocalProbability, rnd);
			
			break;
		}
		
		case NETWORK_SCALE_FREE: {
			// The first scaleFreeM agents get no links here. Each later agent makes up to
			// scaleFreeM links to earlier agents, picked by walking a running sum of their
			// connection counts. connectionsCount holds twice the number of links made so far.
			int connectionsCount = 0;
			int i = 0;
			for (Agent a : agents) {
				if (i < scaleFreeM) {
					i++;
					continue;
				}
				int added = 0;
				// m connections per agent
				int currentMaxIndex = 0;
				for (int m = 0; m < scaleFreeM; m++) {
					// index of connection, proportional to edges count
					double divided = Utilities.uniform(0, connectionsCount - currentMaxIndex, rnd);
					int sumIdx = 0;
					int j = 0;
					for (Agent aj : agents) {
						// Only agents that come before the current one in the flat order can be
						// targets.
						if (j >= i) break;
						if (!a.isConnectedTo(aj)) {
							sumIdx += aj.getConnectionsNumber();
							if (divided <= sumIdx) { // connect to this agent
								a.connectTo(aj);
								added++;
								currentMaxIndex += aj.getConnectionsNumber();
								break;
							}
						}
						j++;
					}
				}
				// Each new link adds one connection to each of its two ends.
				connectionsCount += added * 2;
				i++;
			}
			break;
		}
		default: error(Messages.unsupportedNetworkType);
		}
	}

	/**
	 * The inner loop stops at a, so each unordered pair is tried once; with agents [x, y, z] the
	 * pairs tried are y-x, z-x and z-y.
	 */
	private void connectWithProbability(double probability, Random rnd) {
		for (Agent a : agents) {
			for (Agent c : agents) {
				if (c == a) {
					break;
				} else {
					if (Utilities.randomTrue(probability, rnd)) {
						a.connectTo(c);
					}
				}
			}
		}
	}
	
	@SuppressWarnings("boxing")
	@Override
	public String toString() {
		// Builds a multi-line summary; the layout line is added only when a layout extension is
		// present.
		StringBuilder buff = new StringBuilder(Messages.environmentTitle).append(EngineUtilities.LINE_SEPARATOR);
		buff.append(Messages.stepModeLabel).append(stepMode == StepMode.CONTINUOUS
				? Messages.stepModeContinuous
				: Messages.stepModeDiscrete).append(EngineUtilities.LINE_SEPARATOR);
		buff.append(Messages.spaceLabel).append(toStringSpace_xjal()).append(EngineUtilities.LINE_SEPARATOR);
		buff.append(Messages.networkLabel).append(toStringNetwork_xjal()).append(EngineUtilities.LINE_SEPARATOR);
		
		ExtEnvironmentWithLayout layout = agent.tryExt(ExtEnvironmentWithLayout.class);
		if (layout != null) {
			buff.append(Messages.layoutLabel).append(layout.getLayoutType().formatName()).append(EngineUtilities.LINE_SEPARATOR); 
		}
		buff.append(SharedUtils.formatSafe(Messages.agentCountFormat, agents.size()));
		return buff.toString();
	}

	/**
	 * Every agent finishes onBeforeStep before any agent's onStep runs. The environment hooks
	 * bracket both passes, and each safe iterator is released in finally even if a callback
	 * throws.
	 */
	private void step() {
		agent.onBeforeStepEnvironment();
		ChangeAwareIterator<Agent> i = agents.safeIterator();
		try {
			while (i.hasNext()) {
				i.next().onBeforeStep();
			}
		} finally {
			i.release();
		}
		i = agents.safeIterator();
		try {
			while (i.hasNext()) {
				i.next().onStep();
			}
		} finally {
			i.release();
		}
		agent.onAfterStepEnvironment();
	}
	
	@MireMexInternalAPI
	@Override
	public String toStringNetwork_xjal() {
		switch (this.networkType) {
		case NETWORK_USER_DEFINED:
			return Messages.networkUserDefined;
		case NETWORK_RANDOM:
			return SharedUtils.formatSafe(
					Messages.networkRandomFormat, Utilities.format(connectionsPerAgent));
		case NETWORK_ALL_IN_RANGE: {
			try {
				// A missing metrics extension shows up as a NullPointerException, which is
				// reported as an unknown network.
				return agent.tryExt(ExtEnvironmentWithMetrics.class).toStringNetwork_xjal();
			} catch (NullPointerException e) {
				return Messages.networkUnknown;
			}
		}
		case NETWORK_RING_LATTICE:
			return SharedUtils.formatSafe(Messages.networkRingLatticeFormat,
					Utilities.format(connectionsPerAgent));
		case NETWORK_SMALL_WORLD:
			return SharedUtils.formatSafe(Messages.networkSmallWorldFormat, 
					Utilities.format(connectionsPerAgent), 
					Utilities.format(neighborLinkProbability));
		case NETWORK_SCALE_FREE:
			return SharedUtils.formatSafe(
					Messages.networkScaleFreeFormat, Utilities.format(scaleFreeM));
		default:
			return Messages.networkUnknown;
		}
	}

	/**
	 * Flat view over a list mixing single agents and whole populations; sizes and indexes count
	 * through the populations. With items [a, list of 3, b], get(0) is a, 1 to 3 fall in the
	 * list, 4 is b.
	 */
	static class AgentCollection<T extends Agent> extends AbstractCollection<T>
			implements Serializable {
		
		private static final long serialVersionUID = 1779211459350415826L;
		
		/**
		 * Each element is either a single Agent or an AgentList; size, isEmpty, get and both
		 * iterators branch on exactly these two cases.
		 */
		private TrackedList<Object> items = new TrackedList<>(1);
		
		@Override
		public int size() {
			// Population sizes are read live on each call, so the result follows later changes to
			// those populations.
			int result = 0;
			for (Object o : items) {
				if (o instanceof Agent) {
					++result;
				} else {
					result += ((AgentList<?>) o).size();
				}
			}
			return result;
		}
		
		@SuppressWarnings("rawtypes")
		@Override
		public boolean isEmpty() {
			for (int i = 0; i < items.size(); i++) {
				Object o = items.get(i);
				if (o instanceof Agent) {
					return false;
				} else {
					if (!((AgentList) o).isEmpty()) return false;
				}
			}
			return true;
		}
		
		@Override
		public Iterator<T> iterator() {
			return new NestedAgentIterator();
		}
		
		private ChangeAwareIterator<T> safeIterator() {
			return new AgentCollectionIterator();
		}
		
		@SuppressWarnings("unchecked")
		public T get(int index) {
			int a = 0;
			for (Object o : items) {
				if (o instanceof Agent) {
					if (a == index) return (T) o; 
					++a;
				} else {
					int nextA = a + ((AgentList<?>)o).size();
					if (nextA > index) return ((AgentList<T>) o).get(index - a);
					a = nextA;
				}
			}
			return null;
		}
		
		void addItem(Object o) {
			items.add(o);
		}
		
		boolean removeItem(Object o) {
			return items.remove(o);
		}
		
		boolean containsItem(Object o) {
			return items.contains(o);
		}
		
		@SuppressWarnings("rawtypes")
		private class NestedAgentIterator implements Iterator<T> {
			
			/**
			 * i walks the items and j walks the current population; j is null while no population
			 * is being walked.
			 */
			ListIterator<?> i;
			Iterator<? extends T> j;

			NestedAgentIterator() {
				init();
				advance();
			}
			
			@Override
			public boolean hasNext() {
				prepare();
				if (j != null) return true;
				else return i.hasNext();
			}

			@SuppressWarnings("unchecked")
			public T nextAgent() {
				prepare();
				Agent result;
				if (j != null) {
					result = j.next();
				} else {
					result = (Agent) i.next(); // should be an agent
				}
				advance();
				return (T) result;
			}

			@Override
			public void remove() {
				throw EngineUtilities.throwRuntimeError(Messages.removeNotSupported);
			}
			
			/**
			 * Advances through agent collection structure to find next agent
			 */
			protected final void advance() {
				if (j != null) {
					if (j.hasNext()) return;
					clearCurrentList();
				}
				while (i.hasNext()) {
					Object o = i.next();
					if (o instanceof Agent) {
						i.previous();
						break;
					} else {
						setCurrentList((AgentList<? extends T>) o);
						if (j.hasNext()) break;
						clearCurrentList();
					}
				}
			}

			/**
			 * A hook that does nothing for plain iteration; the tracked subclass uses it to move
			 * past a population that ran out between calls.
			 */
			protected void prepare() { }

			protected void init() {
				i = items.listIterator();
			}

			protected void setCurrentList(AgentList<? extends T> list) {
				j = list.iterator();
			}

			protected void clearCurrentList() {
				j = null;
			}

			@Override
			public T next() {
				return nextAgent();
			}
			
		}
		
		/**
		 * Uses the tracked list and population iterators from trackedListIterator and
		 * createIterator, so it holds resources that release() must free, as step() does in
		 * finally.
		 */
		private class AgentCollectionIterator extends NestedAgentIterator
				implements ChangeAwareIterator<T> {

			@Override
			protected void prepare() {
				// Re-runs advance when the current population iterator has no more agents since
				// the last call.
				if (j != null && !j.hasNext()) {
					advance();
				}
			}

			@Override
			protected void init() {
				i = items.trackedListIterator();
			}

			@Override
			public void release() {
				if (j != null) {
					clearCurrentList();
				}
				((ChangeAwareIterator<Object>) i).release();
			}

			@Override
			protected void setCurrentList(AgentList<? extends T> list) {
				j = list.createIterator();
			}

			@Override
			protected void clearCurrentList() {
				((ChangeAwareIterator<? extends T>) j).release();
				j = null;
			}
		}
	}
	
	void verifyNoAgents() {
		// Reports an error when any agent or any non-empty population is still registered.
		if (!agents.isEmpty()) {
			agent.error(Messages.environmentHasAgents);
		}
	}
	
	@MireMexInternalAPI
	@Override
	public final int priority() {
		return 200;
	}
}
