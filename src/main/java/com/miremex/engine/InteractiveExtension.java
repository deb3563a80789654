/*
 * Gives an agent a two-way set of connections to other agents, a current space and an environment,
 * and routes messages between agents. connectTo and disconnectFrom change this agent's set and
 * then call the partner's addConnection_xjal or removeConnection_xjal, which change only the
 * partner's own set, so both sides stay in step. send only creates a DeliveryEvent; its execute
 * later calls deliver on the sender's extension, which passes the message to one receiver or to a
 * group chosen by MessageDeliveryType. setSpace keeps the space's agent list and the agent's
 * position in line with the space field, and onDestroy undoes space membership, connections and
 * environment registration in turn.
 */
package com.miremex.engine;

import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.IndexedLinkedSet;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.SharedUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Implements basic functionality for interactive agents.
 */
abstract class InteractiveExtension extends AgentExtensionImpl 
		implements AgentConstants, EnvironmentConstants, ExtAgentInteractive {
	
	private static final long serialVersionUID = -3286545079411821095L;
	
	/**
	 * Position built by the no-argument constructor, given to the agent when it leaves every space
	 * or enters one where its current position is not kept.
	 */
	private static final Position defaultPosition = new Position();
	
	/**
	 * The agent representing the space the owner agent is currently located in, or {@code null} if not located in any space.
	 */
	@MireMexCustomSerialization
	private transient Agent space;
	
	/**
	 * The set of currently connected agents.
	 */
	@MireMexCustomSerialization
	transient IndexedLinkedSet connections;
	
	/**
	 * The environment agent of this agent.
	 */
	@MireMexCustomSerialization
	transient Agent environment;
	
	/*
	 * ----------------------------
	 * ExtAgent implementation
	 * ---------------------------- 
	 */
	InteractiveExtension(Agent agent) {
		super(agent);
	}
	
	@Override
	public void onDestroy() {
		// The agent leaves its space first, then each partner drops its reference to this agent,
		// then the environment unregisters it, and only then does the base cleanup run.
		if (space != null) {
			space.ext(ExtSpace.class).removeAgent(agent);
		}
		disconnectFromAll();
		
		if (environment != null) {
			environment.ext(EXT_ENVIRONMENT_INTERACTIVE).unregister_xjal(agent);
		}
		
		super.onDestroy();
	}
	
	@Override
	public Agent getEnvironment() {
		return environment;
	}
	
	@MireMexInternalAPI
	@Override
	public void setEnvironment_xjal(Agent environment) {
		// The environment also becomes the space: setSpace moves the agent into the environment's
		// agent list, or out of any space when null, before the field is updated.
		setSpace(environment);
		this.environment = environment;
	}
	
	@Override
	@MireMexInternalAPI
	@Deprecated
	public void restoreConnections_xjal(List<?> c) {
		// Replaces the whole set without notifying any partner; the cast throws ClassCastException
		// unless the list is an IndexedLinkedSet.
		connections = (IndexedLinkedSet)c;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T extends Agent> List<T> getConnections() {
		// Returns the field itself, so callers see later changes; before any connection exists an
		// empty immutable list is returned instead.
		return connections != null ? connections : Collections.<T>emptyList();
	}
	
	@Override
	public int getConnectionsNumber() {
		if (connections == null) {
			return 0;
		}
		return connections.size();
	}
	
	@Override
	public Agent getConnectedAgent(int index) {
		// Requires at least one earlier connection, since connections is read without a null
		// check, and an index from 0 to getConnectionsNumber() - 1.
		return (Agent) connections.get(index);
	}
	
	@Override
	public Agent getRandomConnectedAgent() {
		if (connections == null || connections.size() == 0) {
			return null;
		}
		// must be Agent
		int r = agent.uniform_discr(0, connections.size() - 1);
		// The draw runs from 0 to size - 1, so with 3 connections r is 0, 1 or 2, each a valid
		// index.
		return (Agent)connections.get(r);
	}

	@Override
	public boolean connectTo(Agent a) {
		// Connecting to itself throws instead of returning false.
		if (a == agent) {
			throw error(Messages.cannotConnectToSelf);
		}
		if (connections == null) {
			connections = new IndexedLinkedSet();
		}
		// A duplicate add returns false before the partner is told, so calling connectTo twice
		// notifies the partner only once.
		if (!connections.add(a)) {
			return false;
		}
		
		// we must have valid a
		a.ext(EXT_AGENT_INTERACTIVE).addConnection_xjal(agent);
		return true;
	}
	
	@MireMexInternalAPI
	@Override
	public void addConnection_xjal(Agent a) {
		// This is the partner half of connectTo, so only the local set changes and a is not called
		// back.
		if (connections == null) {
			connections = new IndexedLinkedSet();
		}
		connections.add(a);
	}
	
	@MireMexInternalAPI
	@Override
	public void removeConnection_xjal(Agent a) {
		if (connections != null) {
			connections.remove(a);
		}
	}	

	@Override
	public boolean isConnectedTo(Agent a) {
		if (connections == null) {
			return false;
		}
		return connections.contains(a);
	}
	
	@Override
	public boolean disconnectFrom(Agent a) {
		if (connections == null) {
			return false;
		}
		// False from remove means a was not connected, and then the partner is left alone.
		if (!connections.remove(a)) {
			return false;
		}
		
		// we must have valid a
		a.ext(EXT_AGENT_INTERACTIVE).removeConnection_xjal(agent);
		return true;
	}
	
	@Override
	public void disconnectFromAll() {
		if (connections == null) {
			return;
		}
		
		// removeConnection_xjal edits only the partner's set, never this one, so iterating here is
		// not disturbed; the local set is cleared once every partner is updated.
		for (Iterator iter = connections.iterator(); iter.hasNext(); ) {
			Agent con = (Agent) iter.next();
			con.ext(EXT_AGENT_INTERACTIVE).removeConnection_xjal(agent);
		}
		connections.clear();
	}
	
	@Override
	public void send(Object message, Agent receiver) {
		if (receiver == null) {
			error(Messages.receiverIsNull);
		}
		// The event carries the receiver and a null type, which makes its execute use the
		// single-receiver deliver.
		new DeliveryEvent(agent, null, message, receiver);
	}

	@Override
	public void send(Object message, MessageDeliveryType type) {
		if (type == null) {
			throw error(SharedUtils.formatSafe(Messages.invalidDeliveryType, type));
		}
		// A non-null type with a null receiver makes the event's execute use the type-based
		// deliver.
		new DeliveryEvent(agent, type, message, null);
	}
	
	@Override
	public void deliver(Object message, Agent receiver) {
		// The receiver handles the message at once, with this agent as the sender.
		receiver.handleMessage(message, agent);
	}
	
	@Override
	public void deliver(Object message, MessageDeliveryType type) {
		// A null type would throw NullPointerException at the switch; send rejects a null type
		// before any event is made.
		switch (type) {
		case ALL:
			// ALL walks every agent of the environment without skipping the sender, whereas RANDOM
			// asks for an agent other than the sender.
			for (Agent con : environmentInteractive().agents()) {
				con.handleMessage(message, agent);
			}
			break;
			
		case ALL_CONNECTED:
			if (connections == null) {
				return;
			}

			for (Iterator iter = connections.iterator(); iter.hasNext(); ) {
				Agent con = (Agent) iter.next();
				con.handleMessage(message, agent);
			}
			break;
			
		case RANDOM:
			Agent con = environmentInteractive().randomAgentExcept(agent);
			// may be null if there are no other agents
			if (con != null) {
				con.handleMessage(message, agent);
			}
			break;
			
		case RANDOM_CONNECTED:
			if (connections == null || connections.size() == 0) {
				return;
			}
			// must be Agent
			int r = agent.uniform_discr(0, connections.size() - 1);
			int i = 0;
			// The set is walked in order to reach the r-th element: with 4 connections and r = 2,
			// two agents are skipped and the third receives the message.
			for (Agent connectedAgent : (IndexedLinkedSet<Agent>)connections) {
				if (i == r) {
					connectedAgent.handleMessage(message, agent);
					break;
				}
				i++;
			}
			break;
			
		default:
			error(SharedUtils.formatSafe(Messages.invalidDeliveryType, type));
		}
	}
	
	/**
	 * Throws when the agent has no environment or the environment lacks this extension; the lookup
	 * inside the condition runs only when environment is not null.
	 */
	ExtEnvironmentInteractive environmentInteractive() {
		ExtEnvironmentInteractive extEnv = null;
		if (environment == null 
				|| (extEnv = environment.tryExt(ExtEnvironmentInteractive.class)) == null) {
			throw error(Messages.noInteractiveEnvironment);
		}
		return extEnv;
	}
	
	@Override
	public void receive(Object message) {
		// The agent handles the message itself with a null sender, without scheduling an event.
		agent.handleMessage(message, null);
	}

	@Override
	public String agentInfo() {
		StringBuilder sb = new StringBuilder(Messages.agentInfoPrefix);
		// Adds the environment marker, then subclass details from appendInfo, then the connection
		// count, which getConnectionsNumber reports as 0 when connections is null.
		sb.append(environment == null ? "null" : Messages.environmentInfo).append(EngineUtilities.infoSeparator); //$NON-NLS-1$
		appendInfo(sb);
		
		sb.append(Messages.connectionsInfo)
		.append(getConnectionsNumber());
		return sb.toString();
	}
	
	/**
	 * May be overridden. Used by {@link #agentInfo()}.
	 * @param sb
	 */
	void appendInfo(StringBuilder sb) {
	}
	
	/*
	 * ----------------------------
	 * ExtAgentWithSpaceMember implementation.
	 * ---------------------------- 
	 */
	
	final void ensureSpace() {
		// With no space set, the owner agent becomes the space.
		if (space == null) {
			setSpace(agent.getOwner());
		}
	}

	final void setSpaceIfUnset(Agent space1) {
		if (space == null) {
			setSpace(space1);
		}
	}
	
	public void setSpace(Agent newSpace) {
		// nothing to change
		if (newSpace == this.space) {
			return;
		}
		// remove from current list, if any
		if (this.space != null) {
			// The old space drops the agent before the field changes, so the agent is not left in
			// both lists.
			this.space.ext(ExtSpace.class).removeAgent(agent);
		}
		
		// store for later checks
		Agent oldSpace = this.space;
		this.space = newSpace;

		// add to new list, if any
		if (this.space != null) {
			// The position is kept only on a first entry into the owner's space when a position
			// was already set; moving from one space to another, or entering a space other than
			// the owner, resets it to defaultPosition.
			if (oldSpace != null || space != agent.getOwner() || !agent.isSpacePositionSet_xjal()) {
				agent.setPosition(defaultPosition);
			}
			
			space.ext(ExtSpace.class).addAgent(agent);
		} else {
			agent.setPosition(defaultPosition);
		}
	}

	public final Agent getSpace() {
		return space;
	}
	
	protected Agent requireSpace() {
		if (space == null) {
			error(Messages.spaceNotSet);
		}
		return space;
	}
	
	public boolean isAnimationVisible_xjal() {
		// && binds tighter than ||, so any agent with a space is visible, as is one with no
		// environment whose population is not a NoEnvironmentAgentSet.
		if (environment == null && !(agent.getPopulation() instanceof NoEnvironmentAgentSet) || space != null) {
			return true;
		}
		return false;
	}
	
	@MireMexInternalCodegenAPI
	public double getPresentationScaleOnOwnerSpace() {
		Agent spc = space;
		if (spc == null) {
			// the agent may be just created outside the environment and without owner space
			spc = agent.getOwner();
		}
		return EngineUtilities.scaleRatio(agent, spc);
	}
	
	/*
	 * ----------------------------
	 * MOVING reflection
	 * ----------------------------
	 */
	@Override
	public final void copyToAndDestroyOnSpaceTypeChange_xjal(ExtAgentInteractive newExt) {
		// keep connections
		transferConnectionsTo(newExt);

		// completely remove from old area
		this.onDestroy();
	}
	
	/**
	 * Copies all transferable data to a new agent type on transformation.
	 * 
	 * @param newExt
	 */
	protected void transferConnectionsTo(ExtAgentInteractive newExt) {
		// Only another InteractiveExtension can take the set; any other extension receives
		// nothing.
		if (newExt instanceof InteractiveExtension) {
		} else {
			return;
		}
		InteractiveExtension ext = (InteractiveExtension)newExt;
		// The set is handed over, not copied, and the field is nulled, so the onDestroy that
		// follows in copyToAndDestroyOnSpaceTypeChange_xjal finds no connections and partners keep
		// their links to the agent.
		ext.connections = connections;
		connections = null;
	}
	
	
	@MireMexInternalAPI
	@Override
	public final int priority() {
		return 100;
	}
	
	/**
	 * Event carrying a message from its sender; it holds either a recipient with a null
	 * deliveryType or a deliveryType with a null recipient.
	 */
	private static class DeliveryEvent extends DynamicEvent {
		private static final long serialVersionUID = 5689540646762116888L;
		
		private MessageDeliveryType deliveryType;
		private Object payload;
		@MireMexCustomSerialization
		private transient Agent recipient;
		
		DeliveryEvent(Agent sender, MessageDeliveryType deliveryType, Object payload, Agent recipient) {
			super(sender, 0);
			this.deliveryType = deliveryType;
			this.payload = payload;
			this.recipient = recipient;
		}

		@MireMexInternalAPI
		@Override
		public void execute() {
			super.execute();
			// The sender's extension is fetched when the event runs, so any subclass override of
			// deliver is used.
			ExtAgentInteractive ext = getAgent().ext(ExtAgentInteractive.class);
			if (deliveryType == null) {
				ext.deliver(payload, recipient);	
			} else {
				ext.deliver(payload, deliveryType);	
			}
		}
		
		@Override
		public boolean isLoggingToDB() {
			return false;
		}
	}

}
