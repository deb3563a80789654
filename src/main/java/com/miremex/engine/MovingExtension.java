package com.miremex.engine;

import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.NetworkPosition;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.IPath;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.LevelMarkup;

/**
 * A base class for moving agents.
 * 
 * @param <M> the corresponding route-based movement type.
 * @param <N> the network node type.
 * @param <P> the network path type.
 * @param <R> the route provider type.
 */
abstract class MovingExtension<M extends RoutedExtension<R, ?>, N extends INode<N, P>, P extends IPath<N>, R extends IRouteProvider<?>> 
		extends InteractiveExtension implements ExtAgentWithSpatialMetrics {
	
	private static final long serialVersionUID = -5652615532515742293L;
	
	/**
	 * The position of the agent on a network or route, if any.
	 */
	NetworkPosition<N, P, R> networkRoute;
	
	/**
	 * The currently used movement object, if any.
	 */
	AgentMovement movement;
	
	/**
	 * The parking level indicating that the agent is on this level
	 */
	Level level;
			
	/**
	 * Speed in m/s, matching getSpeed(SpeedUnits); zero is what isStopped tests for.
	 */
	double speed = 10;
	/**
	 * Indicates whether the route controls horizontal rotation or not.
	 * 
	 */
	boolean automaticHorizontalRotation = true; 
	boolean verticalRotationEnabled;
	
	MovingExtension(Agent agent) {
		super(agent);
		this.verticalRotationEnabled = false;
	}
	
	@Override
	public final boolean isMoving() {
		return movement != null && movement.isMoving();
	}
	
	@Override
	public final double timeToArrival() {
		// Zero when no movement has ever been created.
		return movement != null ? movement.getRemainingTime() : 0;
	}
	
	@Override
	public final double timeToArrival(TimeUnits timeUnits) {
		return getAgent().toTimeUnits(timeToArrival(), timeUnits);
	}
	
	@Override
	public final void stop() {
		if (movement != null) {
			movement.cancel();
		}
	}
	
	/**
	 * Indicates whether the route controls horizontal rotation or not.
	 * 
	 * @param enabled
	 */
	@Override
	public void setAutomaticHorizontalRotation(boolean enabled) {
		if (enabled == isAutomaticHorizontalRotation()) {
			return;
		}
		automaticHorizontalRotation = enabled;
	}

	@Override
	public boolean isAutomaticHorizontalRotation() {
		return automaticHorizontalRotation;
	}
	
	@Override
	public Level getLevel() {
		return level;
	}

	@Override
	public void setLevel(Level level) {
		if (this.level == level) {
			return;
		}
		// A null level stops the agent and drops the network, since a network node is not kept
		// without a level.
		if (level == null) {
			if (isMoving()) {
				stop();
			}
			// do not keep network node on a null level
			if (getNetwork() != null) {
				setNetwork(null);
			}
			this.level = null;
		} else {
			// do not change level when moving
			if (isMoving()) {
				// A level change is refused while moving.
				error(Messages.cannotChangeLevelWhileMoving);
			}
			// The space is changed first because setSpace itself clears level and network; the
			// level is assigned only afterwards.
			if (level.getSpace() != getSpace()) {
				setSpace(level.getSpace());
			}
			if (getNetwork() != null) {
				// be sure to reset node and network position
				setNetwork(null);
			}
			this.level = level;
		}
	}

	@Override
	public INetwork getNetwork() {
		// Only a route provider that is an INetwork counts; any other provider yields null.
		return networkRoute != null && networkRoute.getNetwork() instanceof INetwork ? (INetwork)networkRoute.getNetwork() : null;
	}

	@Override
	public void setNetwork(INetwork network) {
		if (network != null) {
			// Route movement is cancelled before it is converted to network movement.
			if (getNetwork() == null && movement instanceof RoutedExtension) {
				if (movement.isMoving()) {
					movement.cancel();
				}
				movement = convertToNetworkMovement(movement);
			}
			
			ensureNetworkRoute();
			// Space and level are set before binding, since changing the space clears any current
			// network binding.
			setSpace(network.getSpace());
			setLevel(network instanceof LevelMarkup ? ((LevelMarkup)network).getLevel() : null);
			
			N node = null;
			// The first node containing the agent's x/y is bound; if none contains it, the network
			// is bound with a null node.
			for (int i = 0; i < network.getNodeCount(); i++) {
				N candidate = (N)network.getNode(i);
				if (candidate.contains(agent.getX(), agent.getY())) {
					node = candidate;
					break;
				}
			}
			
			((NetworkPosition) networkRoute).bind(network, node, (IPath) null);
		} else {
			// will reset network only (network == null)
			setNetworkNode(null, null);
		}
	}
	
	@Override
	public void setNetworkInternal(INetwork network, INode node, Position position) {
		// Binds directly without changing space, level or movement type.
		ensureNetworkRoute();
		((NetworkPosition) networkRoute).bind(network, node, (IPath) null);
		networkRoute.setLocation(position);
	}

	void ensureNetworkRoute() {
		if (networkRoute == null) {
			networkRoute = new NetworkPosition<>();
		}
	}
	
	@Override
	public INode getNetworkNode() {
		return networkRoute != null ? networkRoute.getNode() : null;
	}
	
	@Override
	@Deprecated
	public void setNetworkNode(@SuppressWarnings("rawtypes") INode node, Point position) {
		// A null node drops the network binding and turns network movement back into route
		// movement.
		if (node == null) {
			if (networkRoute != null) {
				networkRoute.resetNetwork();
			}
			if (movement instanceof NetworkMovement) {
				if (movement.isMoving()) {
					movement.cancel();
				}
				movement = convertMovement(movement);
			}

		} else { 
			ensureNetworkRoute();
			INetwork network = node.getNetwork();
			
			if (network == null) {
				if (networkRoute != null) {
					networkRoute.resetNetwork();
				}
				if (movement instanceof NetworkMovement) {
					if (movement.isMoving()) {
						movement.cancel();
					}
					movement = convertMovement(movement);
				}

			} else if (getNetwork() == null && movement instanceof RoutedExtension) {
				if (movement.isMoving()) {
					movement.cancel();
				}
				movement = convertToNetworkMovement(movement);
			}
			setSpace(node.getSpace());
			setLevel(node instanceof LevelMarkup ? ((LevelMarkup)node).getLevel() : null);
			
			((NetworkPosition) networkRoute).bind(network, node, (IPath) null);
			
			if (position != null) {
				// A Position keeps its own rotations; a plain Point gets its rotations reset.
				if (position instanceof Position) {
					networkRoute.setLocation((Position)position);
				} else {
					networkRoute.setLocation(position);
					networkRoute.resetRotations();
				}
				networkRoute.checkInside(agent);
				// Without automatic rotation, route-supplied rotation is cleared before applying
				// the position.
				if (!isAutomaticHorizontalRotation()) {
					networkRoute.resetRotation();
				} 
				if (!isAutomaticVerticalRotation()) {
					networkRoute.resetVerticalRotation();
				}
				agent.setPosition(networkRoute);
				
			} else if (!node.contains(agent.getX(), agent.getY())) {
				// set random position if not on the node
				Point p = randomPositionOn(node);
				networkRoute.setLocation((Position)p);
				if (!isAutomaticHorizontalRotation()) {
					networkRoute.resetRotation();
				} 
				if (!isAutomaticVerticalRotation()) {
					networkRoute.resetVerticalRotation();
				}
				agent.setPosition(networkRoute);
			}
		} 
	}

	/**
	 * Indicates whether the route controls vertical rotation or not.
	 */
	abstract boolean isAutomaticVerticalRotation();

	@Override
	public void setNetworkNode(INode node) {
		setNetworkNode(node, null);
	}
	
	@Override
	public void moveTo(double x, double y) {
		// The current Z is kept.
		moveTo(new Point(x, y, agent.getZ()));
	}
	
	@Override
	public void moveToInTime(double x, double y, double time) {
		moveToInTime(new Point(x, y, agent.getZ()), time);
	}
	
	@Override
	public final void moveToInTime(double x, double y, double time, TimeUnits timeUnits) {
		moveToInTime(x, y, getAgent().toModelTime(time, timeUnits));
	}
	
	@Override
	public void moveTo(Point point) {
		// will use default speed
		moveToInTime(point, -1);
	}
	
	@Override
	public void moveToInTime(Point point, double time) {
		if (point instanceof Position) {
			moveToPositionInTime((Position)point, time);
		} else {
			// we have to set the point only, without rotations
			moveToPositionInTime(new Position(point, Double.NaN, Double.NaN), time);
		}
	}
	
	@Override
	public final void moveToInTime(Point point, double time, TimeUnits timeUnits) {
		moveToInTime(point, getAgent().toModelTime(time, timeUnits));
	}
	
	private void moveToPositionInTime(Position position, double time) {
		// Zero time means an immediate jump, not a movement.
		if (time == 0) {
			jumpTo(position);
			return;
		}
		
		ensureSpace();
		stop();
		
		// A negative time means moving at the current speed; with speed 0 there is nothing to do.
		// A positive time still moves.
		if (isStopped() && time < 0) {
			// nothing to do
			return;
		}

		ensureMovement().moveAlongPath(position, time);

		if (networkRoute != null) {
			// reset node info as we are moving off the node
			networkRoute.bind(networkRoute.getNetwork(), null, null);			
		}
	}
	
	@Override
	public void moveTo(INode node, Point point) {
		// -1 will use default speed, 0 will set position immediately
		moveToInTime(node, point, -1);
	}
	
	@Override
	public void moveToInTime(INode node, Point position, double time) {
		if (node == null) {
			error(Messages.argumentIsNull, "node");
		}
		
		// A node without a network is handled as a plain point move.
		if (node.getNetwork() == null) {
			if (position == null) {
				position = randomPositionOn(node);
			}
			moveToInTime(position, time);
			return;
		}
		
		if (time == 0) {
			jumpTo(node, position);
			return;
		}
		
		checkNodeCompatibility(node);
		setSpaceIfUnset(node.getSpace());
		stop();
		
		if (isStopped() && time < 0) {
			// nothing to do
			return;
		}

		ensureNetworkMovement().moveToNode(node, position, time);
		
		if (networkRoute != null) {
			// keep or reset node, then bind to it
			((NetworkPosition) networkRoute).bind((INetwork) networkRoute.getNetwork(), (INode) (networkRoute.getNode() == node ? node : null), (IPath) null);
		}
	}
	
	@Override
	public final void moveToInTime(INode node, Point position, double time, TimeUnits timeUnits) {
		moveToInTime(node, position, getAgent().toModelTime(time, timeUnits));
	}
	
	@Override
	public void jumpTo(INode node, Point point) {
		// The space is set first, even for a node without a network.
		setSpace(node.getSpace());
		
		if (node.getNetwork() == null) {
			if (point == null) {
				point = randomPositionOn(node);
			}
			jumpTo(point);
			return;
		}
		ensureNetworkRoute();
		stop();

		if (point == null) {
			point = randomPositionOn(node);
		}
		setNetworkNode(node, point);
	}
	
	Point randomPositionOn(INode node) {
		return node.getPosition(agent.uniform_discr(Integer.MAX_VALUE - 1), Integer.MAX_VALUE, null);
	}

	private void checkNodeCompatibility(INode node) {
		// With no space, the node's space is adopted; a different space is an error.
		if (getSpace() != node.getSpace()) {
			if (getSpace() == null) {
				setSpace(node.getSpace());
			} else {
				error(Messages.nodeInOtherSpace, getSpace(), node.getSpace());
			}
		}
		
		INetwork network = getNetwork();
		// With no network yet, the node's network is entered.
		if (network == null && node.getNetwork() != null) {
			enterNetwork(node.getNetwork());
			network = getNetwork();
		}
		if (network == null) {
			error(Messages.noNetwork);
		}
		
		INode currentNode = getNetworkNode();
		if (currentNode == null) {
			enterNetwork(network);
			currentNode = getNetworkNode();
		}
		
		if (network != node.getNetwork()) {
			error(Messages.nodeInOtherNetwork, currentNode == null ? null : currentNode.getName(), node.getName());
		}
	}
	
	void enterNetwork(INetwork net) {
		// add only if the network has a node near the agent's position
		if (net.getNearestNode(new Point(agent.getX(), agent.getY(), agent.getZ())) != null) {
			setLevel(net instanceof LevelElement ? ((LevelElement)net).getLevel() : null);
			ensureNetworkRoute();
			networkRoute.bind(net, null, null);
		}
	}
	
	NetworkMovement ensureNetworkMovement() {
		NetworkMovement mn;
		if (movement instanceof NetworkMovement) {
			mn = (NetworkMovement)movement;
		} else {
			//  create movement then
			if (movement == null) {
				mn = createNetworkMovement();
				movement = mn;
			} else {
				// switch from route movement
				mn = convertToNetworkMovement(movement);
				movement = mn;
			} 
		}
		return mn;
	}
	
	AgentMovement ensureMovement() {
		if (movement == null) {
			// The network binding decides whether network or route movement is created.
			if (getNetwork() != null) { 
				ensureNetworkMovement();
			} else {
				ensureRouteMovement();
			}
		}
		return movement;
	}
	
	@Override
	public void setArrivalCallback(ArrivalCallback callback) {
		ensureMovement().setArrivalCallback(callback);
	}
	
	@Override
	public void setSpace(Agent space) {
		// nothing to do
		if (space == getSpace()) {
			return;
		}
		
		// While moving, leaving all spaces stops the agent; moving to another space is an error.
		if (isMoving()) {
			if (space == null) {
				stop();
			} else {
				error(Messages.cannotChangeSpaceWhileMoving);
			}
		}
		// Network and level belong to the old space, so they are cleared before the base setSpace.
		if (getNetwork() != null) {
			setNetwork(null);
		}
		if (getLevel() != null) {
			setLevel(null);
		}
		super.setSpace(space);
	}
		
	@Override
	public final double getSpeed() {
		return getCurrentSpeed();
	}

	@Override
	public final void setSpeed(double speed) {
		if (speed < 0) {
			error(Messages.negativeSpeed);
		}
		
		applySpeed(speed);
	}
	
	@Override
	public final double getSpeed(SpeedUnits speedUnits) {
		return SpeedUnits.MPS.convertTo(getSpeed(), speedUnits);
	}
	
	@Override
	public final void setSpeed(double speed, SpeedUnits speedUnits) {
		setSpeed(speedUnits.convertTo(speed, SpeedUnits.MPS));
	}
	
	final boolean isStopped() {
		return speed == 0;
	}
	
	/**
	 * Returns the default speed for extensions subclasses see {@link #getSpeed() Speed} value for the agent.
	 * @return the default speed in m/s
	 */
	abstract double getDefaultSpeed();
	
	/**
	 * For extensions subclasses. @see {@link #setSpeed} value for the agent.
	 * @param speed default speed value in m/s
	 */
	abstract void setMovementSpeed(double speed);
	
	double getCurrentSpeed() {
		return speed;
	}
	
	final void applySpeed(double speed) {
		// Negated comparisons also reject NaN, since any comparison with NaN is false.
		if (!(speed > Double.NEGATIVE_INFINITY) || !(speed < Double.POSITIVE_INFINITY)) {
			error(Messages.nonFiniteValue, "speed", speed);
		}

		if (speed == this.speed) {
			// nothing to change
			return;
		}

		// With no movement, or a negative value, the field is written directly; otherwise the
		// movement applies the speed.
		if (movement == null || speed < 0) {
			this.speed = speed;
		} else {
			this.movement.setSpeed(speed);
		}
	}
	
	@MireMexInternalAPI
	@Override
	protected void transferConnectionsTo(ExtAgentInteractive newExt) {
		super.transferConnectionsTo(newExt);
		if (newExt instanceof MovingExtension) {	
		} else {
			return;
		}
		@SuppressWarnings("unchecked")
		MovingExtension<M, ?, ?, R> ext = (MovingExtension<M, ?, ?, R>)newExt;
		
		// keep custom speed or leave it default
		if (speed >= 0) {
			ext.speed = speed;
		}
		
		ext.automaticHorizontalRotation = automaticHorizontalRotation;
		ext.verticalRotationEnabled = verticalRotationEnabled;
	}
	
	
	/**
	 * Ensures that we have a route movement type.
	 */
	M ensureRouteMovement() {
		// Switching to route movement drops the network binding.
		if (getNetwork() != null) {
			networkRoute.resetNetwork();
		}
		M mr;
		if (movement instanceof RoutedExtension) {
			mr = (M)movement;
		} else {
			if (movement == null) {
				mr = createRouteMovement();
				movement = mr;
			} else {
				// switch from another movement
				mr = convertMovement(movement);
				movement = mr;
			}
		}
		return mr;
	}
	
	@Override
	public IRouteProvider getRouteProvider() {
		return networkRoute != null ? networkRoute.getRouteProvider() : null;
	}

	@Override
	public void setRouteProvider(IRouteProvider strategy) {
		ensureNetworkRoute();
		// The agent is stopped before its movement is replaced.
		agent.stop();
		// A network provider gets network movement; any other provider gets route movement.
		if (strategy instanceof INetwork) {
			networkRoute.bind((INetwork) strategy, null, null);
			movement = createNetworkMovement();
		} else {
			((NetworkPosition) networkRoute).setRouteProvider(strategy);
			movement = createRouteMovement();
		}
	}
	
	abstract M convertMovement(AgentMovement oldMovement);
	
	/**
	 * @return an empty movement of the extension's type
	 */
	abstract M createRouteMovement();
	
	
	/**
	 * @return the network movement, not initialized with an agent position
	 */
	abstract NetworkMovement createNetworkMovement();

	
	/**
	 * Creates network movement from an old existing movement.
	 * 
	 * @param oldMovement - the movement to convert to network movement.
	 */
	abstract NetworkMovement convertToNetworkMovement(AgentMovement oldMovement);
}
