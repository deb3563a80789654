package com.miremex.engine.internal;

import com.miremex.engine.Agent;
import com.miremex.engine.IRouteProvider;
import com.miremex.engine.Position;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.INetworkMarkupElement;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.IPath;

/**
 * Position bound to a network, a node and a path of that network.
 */
public class NetworkPosition<N extends INode<N, P> & INetworkMarkupElement
                           , P extends IPath<N> & INetworkMarkupElement
                           , R extends IRouteProvider>
    extends Position {


    /**
     * Clears the network, node and path this position is bound to.
     */
    public void resetNetwork(){
        this.network = null;
        this.node = null;
        this.path = null;
    }

    public void bind(INetwork<N, P> network, N node, P path) {
        this.network = network;
        this.node = node;
        this.path = path;
    }


    private static final long serialVersionUID = -272500975065214721L;

    private INetwork<N, P> network;
    private N node;
    private P path;

    private R routeProvider;


    /**
     * Route provider of this position, {@code null} if none was set. <p/>
     */
    public R getRouteProvider() {
        return routeProvider;
    }

    public void setRouteProvider(R routeProvider) {
        this.routeProvider = routeProvider;
    }

    /**
     * Node inside which this location lies
     *
     * @return node containing parent
     */
    public N getNode() {
        return node;
    }

    public void checkInside(Agent ctx) {
        if (!node.contains(x, y)) {
            ctx.error(Messages.POSITION_OUTSIDE_NETWORK, this.x, this.y, node.getName());
        }
    }

    /**
     * Reset values of rotation and vertical rotation set for this location to NaN.
     */
    public void resetRotations(){
        this.rotation = Double.NaN;
        this.verticalRotation = Double.NaN;
    }
    /**
     * Reset value of rotation set for this location to NaN.
     */
    public void resetRotation(){
        this.rotation = Double.NaN;
    }
    /**
     * Reset value of vertical rotation set for this location to NaN.
     */
    public void resetVerticalRotation(){
        this.verticalRotation = Double.NaN;
    }

    /**
     * Network this location is bound to
     *
     * @return bound network
     */
    public INetwork<N, P> getNetwork() {
        return network;
    }

    /**
     * Path this location is bound to
     *
     * @return bound path
     */
    public P getPath() {
        return path;
    }
}
