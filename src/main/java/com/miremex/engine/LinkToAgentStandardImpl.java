package com.miremex.engine;

import java.util.List;

/**
 * Default implementation for the collection of links to/from {@link Agent}.
 * Delegates to the connections of the owner agent.
 *
 * @see LinkToAgentCollection
 */
public class LinkToAgentStandardImpl<T extends Agent, A extends Agent> extends LinkToAgentWithAnimationSettings<T, A> implements LinkToAgentCollection<T, A> {

    private static final long serialVersionUID = -8118407452016796909L;

    /**
     * Every query and change below forwards to this agent's own connections, so this collection
     * keeps no list of its own.
     */
    private final A owner;

    public LinkToAgentStandardImpl(A owner, LinkToAgentAnimationSettings settings) {
        super(settings);
        this.owner = owner;
    }

    //========================== facade methods delegating to the owner agent ===============================

	/**
	 * Convenience method. Equivalent to {@link #size()}.
	 */
    @Override
    public int getConnectionsNumber() {
        return owner.getConnectionsNumber();
    }

    /**
     * Returns the connections.
     */
    @Override
    public List<T> getConnections() {
        return owner.getConnections();
    }

    /**
     * Convenience method. Equivalent to {@link #getConnectionsNumber()}.
     */
    @Override
    public int size() {
        // Goes through getConnectionsNumber, so an override of that method changes size() as well.
        return getConnectionsNumber();
    }

    /**
     * Returns a connected agent by index (0 to size-1).
     * Returns <code>null</code> is there is no such agent (e.g. if <code>index</code> is out of range).
     */
    @Override
    public T getConnectedAgent(int index) {
        // The cast is unchecked, so a connection that is not a T is not caught here; it fails with
        // ClassCastException where the caller uses the result.
        return (T) owner.getConnectedAgent(index);
    }

    /**
     * Returns a random connected agent.
     * Returns null if there are no connections.
     */
    @Override
    public T getRandomConnectedAgent() {
        return (T) owner.getRandomConnectedAgent();
    }

    /**
     * Connects to another agent
     * (by creating a one-directional connection).
     *
     * @param a The other agent.
     * @return Returns true if this operation created a new connection,
     * i.e., it returns false if such a connection already exists.
     * Returns false if <code>a == null</code>.
     */
    @Override
    public boolean connectTo(T a) {
        return owner.connectTo(a);
    }

    /**
     * Checks whether a connection to another agent exists.
     *
     * @param a The other agent.
     * @return Returns true if there is a connection from this agent to the specified one,
     * false otherwise. Returns false if <code>a == null</code>.
     */
    @Override
    public boolean isConnectedTo(Agent a) {
        return owner.isConnectedTo(a);
    }

    /**
     * Destroys the connection between this agent and another agent.
     *
     * @param a The other agent.
     * @return Returns true if the connection was destroyed successfully.
     * Returns false if <code>a == null</code> or if there is no such connection.
     */
    @Override
    public boolean disconnectFrom(Agent a) {
        return owner.disconnectFrom(a);
    }

    /**
     * Destroys all connections of this agent.
     */
    @Override
    public void disconnectFromAll() {
        owner.disconnectFromAll();
    }

    /**
     * Sends specified object to specified connected agent.
     *
     * @param msg to send.
     * @param dst The receiving agent.
     */
    @Override
    public void send(Object msg, T dst) {
    	owner.send(msg, dst);
    }

    /**
     * Sends the specified message to all connected agents.
     *
     * @param msg to send.
     */
    @Override
    public void sendToAllConnected(Object msg) {
        owner.sendToAllConnected(msg);
    }

    /**
     * Sends the specified message to a randomly chosen connected agent.
     * Does nothing if there are no connected agents.
     */
    @Override
    public void sendToRandomConnected(Object msg) {
    	owner.sendToRandomConnected(msg);
    }

    /**
     * Delivers message immediately to specified agent, bypassing connections.
     *
     * @param msg object to deliver.
     * @param dst destination.
     */
    @Override
    public void deliver(Object msg, T dst) {
    	owner.deliver(msg, dst);
    }

    /**
     * Delivers the specified message to all connected agents.
     *
     * @param msg to send
     */
    @Override
    public void deliverToAllConnected(Object msg) {
        owner.deliverToAllConnected(msg);
    }

    /**
     * Delivers the specified message to a randomly chosen connected agent.
     */
    @Override
    public void deliverToRandomConnected(Object msg) {
    	owner.deliverToRandomConnected(msg);
    }

    /**
     * Connection state lives in the owner agent, so there is nothing to record here.
     */
    @Override
    @MireMexInternalAPI
    public void doConnect_xjal(T a) {
        // empty
    }

    @Override
    @MireMexInternalAPI
    public void doDisconnect_xjal(T a) {
        // empty
    }

    /**
     * This collection has no bidirectional peer, so callers always get null.
     */
    @Override
    @MireMexInternalCodegenAPI
    public AbstractLinkToAgent<A, T> getBidirectionalPeer_xjal(T agent) {
        return null;
    }

    @Override
    @MireMexInternalCodegenAPI
    public void onReceive(Object msg, Agent sender) {
        // empty
    }

    /**
     * Returns the owner of this collection.
     */
    @Override
    public A getOwner() {
        return owner;
    }

    /**
     * When this called on {@code LinkToAgentStandardImpl} changing the settings is reflected on all connections of this agent.
     */
    @Override
    void onSettingsChanged() {
        // Copies these settings into the standard link collection of each connected agent, so
        // every connection of this agent is drawn alike.
        for (Object connection : owner.getConnections()) {
            LinkToAgentCollection collection = ((Agent) connection).getLinkToAgentStandard_xjal();
            // Connected agents without a standard link collection are skipped.
            if (collection != null) {
                collection.getLinkToAgentMyAnimationSettings().copyFrom_xjal(settings);
            }
        }
    }

    @Override
    @MireMexInternalCodegenAPI
    public void onDestroy() {
        // Destroying this collection removes all of the owner's connections.
        disconnectFromAll();
    }
}
