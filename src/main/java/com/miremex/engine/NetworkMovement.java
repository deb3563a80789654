package com.miremex.engine;

import com.miremex.engine.internal.NetworkPosition;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.IPath;
import com.miremex.engine.markup.ShortestPathData;

/**
 * Moves an agent over a network. pathData must be a ShortestPathData, since every method casts it.
 */
abstract class NetworkMovement<N extends INode<N, P>, P extends IPath<N>> extends AgentMovement {
    private static final long serialVersionUID = 1557998168724242556L;

    NetworkMovement(MovingExtension wrapper) {
        super(wrapper);
    }

    NetworkMovement(AgentMovement other) {
        super(other);
    }

    INetwork<N, P> getNetwork() {
        return this.agent.getNetwork();
    }

    void setNetwork(INetwork<N, P> network) {
        this.agent.setNetwork(network);
    }

    @Override
    void setPathProvider(IRouteProvider pathProvider) {
        // Unchecked cast: the provider must be an INetwork.
        setNetwork((INetwork<N, P>)pathProvider);
    }

    @Override
    IRouteProvider getPathProvider() {
        return getNetwork();
    }

    //<editor-fold defaultstate="collapsed" desc="-- moveTo(node) --">

    /**
     * Moves this agent to the given node in the given time.
     *
     * @param node the node to move to
     * @param position the point inside the node to move to; if {@code null}, a point of the node is chosen
     * @param time the time the movement takes, or a negative value to move at the current speed
     */
    void moveToNode(N node, Point position, double time) {
        INetwork network = getNetwork();
        Position from = this.agent.getPosition(null);
        if (position == null) {
            // With no point given, one is picked using the agent's own random stream.
            position = node.getPosition(this.agent.uniform_discr(Integer.MAX_VALUE - 1), Integer.MAX_VALUE, null);
        }

        double distance = network.getDistance(from, position, getAgent().getNetworkNode(), node, (ShortestPathData) this.pathData);
        startMoving(distance, time);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="-- moveTo(point) --">

    /**
     * Moves this agent to the given point in the given time along
     * the space network straight to the target.
     *
     * @param target the location to move to
     * @param time the time the movement takes, or a negative value to move at the current speed
     */
    @Override
    void moveToPoint(Point target, double time) {
        INetwork<N, P> network = getNetwork();
        if(network == null){
            agent.error("Internal error: agent has no network");
        }
        ((ShortestPathData) this.pathData).reset();
        ((ShortestPathData) this.pathData).network = network;
        ((ShortestPathData) this.pathData).source = this.agent.getPosition(null);
        ((ShortestPathData) this.pathData).target = new Point(target);
        // Straight movement: the whole cost is stored as targetSegmentDistance.
        double cost = network.getPlainDistance(((ShortestPathData) pathData).source, ((ShortestPathData) this.pathData).target);
        ((ShortestPathData) this.pathData).targetSegmentDistance = cost;
        ((ShortestPathData) this.pathData).setFromTargetDirection(((ShortestPathData) this.pathData).source);
        startMoving(cost, time);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="-- other moveTo --">

    @Override
    void onStop() {
        super.onStop();
        if(((ShortestPathData) this.pathData).isPlainMovement()) {
            return;
        }

        INode node = null;
        // Distance still to travel at the current speed before arrival. Example: arrival 5 time
        // units away at speed 2 gives 10.
        double dist = (getArrivalTime() - agent.time()) * this.movementParams.getDefaultSpeed();
        // Inside the final segment, only the path's target node can hold the agent.
        if(dist <= ((ShortestPathData) this.pathData).targetSegmentDistance) {
            if(((ShortestPathData) this.pathData).toNode != null && ((ShortestPathData) this.pathData).toNode.contains(agent.getX(), agent.getY())) {
                node = ((ShortestPathData) this.pathData).toNode;
            }
        } else if(dist <= ((ShortestPathData) this.pathData).targetSegmentDistance + ((ShortestPathData) this.pathData).distance) {
            NetworkPosition pp = new NetworkPosition<>();
            ((ShortestPathData) this.pathData).getNetwork().getPosition((ShortestPathData) this.pathData, dist, pp);
            node = pp.getNode();
        }
        // Fallback: a linear scan finds the first node containing the agent's x and y. If no node
        // does, the network node stays as it was.
        if(node == null) {
            INetwork network = ((ShortestPathData) this.pathData).getNetwork();
            for(int i = 0; i < network.getNodeCount(); ++i) {
                INode ni = network.getNode(i);
                if(ni.contains(agent.getX(), agent.getY())) {
                    node = ni;
                    break;
                }
            }
        }
        if(node != null){
            this.agent.setNetworkNode(node, null);
        }
    }

    @Override
    double getX(){
        // The coordinates are those of the movement target, not the current position.
        return ((ShortestPathData) this.pathData).target.x;
    }

    @Override
    double getY(){
        return ((ShortestPathData) this.pathData).target.y;
    }

    @Override
    double getZ(){
        return ((ShortestPathData) this.pathData).target.z;
    }
    //</editor-fold>
}
