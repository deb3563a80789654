/*
 * Gives an agent movement and distance queries in continuous space. A static block registers one
 * factory under four extension keys. Before that factory builds the extension, it reports a
 * space-type conflict if the agent already has an interactive extension. Jumps stop any movement
 * and set coordinates at once. Most move overloads convert time units, pass -1 for no given
 * duration, and end in moveAlongPathWithRotation or moveToStraightInTime, which get a movement
 * object through ensureRouteMovement or ensureMovement. Distance queries read the agent's own
 * coordinates in pixels; the unit variants require a space and convert through its scale.
 */
package com.miremex.engine;

import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.SharedUtils;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.LevelMarkup;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

class ContinuousAgentExtension extends MovingExtension implements ExtAgentContinuous {
    private static final long serialVersionUID = -6777260159304037025L;

    /**
     * Computed once from this class in the static block, after the factory registrations, and read
     * only by supportsInterface_xjal.
     */
    private static final Set<Class<?>> supportedInterfaces;

    static {
        AgentExtensionFactory factory = new AgentExtensionFactory() {
            public ContinuousAgentExtension createExtension(Agent agent) {
                // A non-null result means the agent already has an interactive extension, and its
                // space type is named in the conflict report next to the continuous type.
                ExtAgentInteractive gridExt = agent.tryExt(EXT_AGENT_INTERACTIVE);
                if (gridExt != null) {
                    agent.error(Messages.SPACE_TYPE_CONFLICT, gridExt.getSpaceType().formatName(), SPACE_CONTINUOUS.formatName());
                }

                return new ContinuousAgentExtension(agent);
            }

            @Override
            public AgentExtension create(Agent agent) {
                // The generic hook delegates to the typed method, so both entry points share the
                // conflict check.
                return createExtension(agent);
            }
        };
        // One factory instance serves all four keys, so a request for any of them, including the
        // interactive key, passes through the same conflict check.
        AgentExtensionFactory.register(EXT_AGENT_CONTINUOUS, factory);
        AgentExtensionFactory.register(ExtAnimationParams.class, factory);
        AgentExtensionFactory.register(ExtAgentWithSpatialMetrics.class, factory);
        AgentExtensionFactory.register(EXT_AGENT_INTERACTIVE, factory);

        supportedInterfaces = getSupportedInterfaces_xjal(ContinuousAgentExtension.class);
    }

    @MireMexInternalAPI
    @Override
    public boolean supportsInterface_xjal(Class interfaceClass) {
        // Answers only from the set computed in the static block.
        return supportedInterfaces.contains(interfaceClass);
    }

    public ContinuousAgentExtension(Agent agent) {
        super(agent);
        initialize();
    }

    private void initialize() {
    }

    @Override
    public SpaceType getSpaceType() {
        return SPACE_CONTINUOUS;
    }

    @Override
    public void setNetworkNode(Attractor node) {
        // The attractor's owner is cast to INode, so this only works for attractors owned by a
        // node, and the agent is placed at the attractor's own position on it.
        Position position = node.getPosition(null);

        setNetworkNode((INode) node.getOwner(), position);
    }

    @Override
    public void updatePosition() {
        // With no movement object, or one that is no longer moving, there is nothing to advance.
        if (movement == null || !movement.isMoving()) {
            return;
        }
        movement.updatePosition();
    }

    @Override
    public void jumpTo(double x, double y) {
        // The 2D overload keeps the agent's current z.
        jumpTo(x, y, agent.getZ());
    }

    @Override
    public void jumpTo(Point destination) {
        // A Position also carries rotations, which go through jumpToWithRotation; a plain Point
        // changes only the coordinates.
        if (destination instanceof Position) {
            Position pos = (Position) destination;
            jumpToWithRotation(pos.x, pos.y, pos.z, pos.rotation, pos.verticalRotation);
        } else {
            jumpTo(destination.x, destination.y, destination.z);
        }
    }

    @Override
    public void jumpTo(double x, double y, double z) {
        // Any running movement is stopped before the coordinates are set.
        stop();
        agent.setXYZ(x, y, z);
    }


    /**
     * Rotations are applied only when the matching automatic-rotation flag is on. For example,
     * with only horizontal automatic rotation enabled, a Position with rotation 1.5 and vertical
     * rotation 0.3 sets rotation to 1.5 and leaves vertical rotation unchanged.
     */
    private void jumpToWithRotation(double x, double y, double z, double rotation, double verticalRotation) {
        stop();
        agent.setXYZ(x, y, z);
        if (agent.isAutomaticHorizontalRotation()) {
            agent.setRotation(rotation);
        }
        if (agent.isAutomaticVerticalRotation()) {
            agent.setVerticalRotation(verticalRotation);
        }
    }

    @Override
    public void jumpTo(INode destination, Point destinationPoint) {
        // A node outside any network is reached by a plain jump, while a node on a network is
        // entered through the network route and setNetworkNode.
        if (destination.getNetwork() == null) {
            if (destinationPoint == null) {
                // With no point given, a random position on the node is chosen.
                destinationPoint = randomPositionOn(destination);
            }
            jumpTo(destinationPoint);

            // Level markup also moves the agent to that markup's level after the jump.
            if (destination instanceof LevelMarkup) {
                setLevel(((LevelMarkup)destination).getLevel());
            }
        } else {
            // The network route is ensured before stopping, and setNetworkNode then places the
            // agent on the destination node at the chosen point.
            ensureNetworkRoute();
            stop();

            if (destinationPoint == null) {
                destinationPoint = randomPositionOn(destination);
            }
            setNetworkNode(destination, destinationPoint);
        }
    }

    @Override
    public void moveTo(double x, double y, double z, Path3D p) {
        // The duration -1 means none is given.
        moveToInTimeOnPath(x, y, z, p, -1);
    }

    @Override
    public void moveToInTime(double x, double y, double z, Path3D p, double time) {
        moveToInTimeOnPath(x, y, z, p, time);
    }

    @Override
    public void moveToInTime(double x, double y, double z, Path3D p, double time, TimeUnits timeUnits) {
        // Converts the duration from the given units to model time, then delegates; every
        // TimeUnits overload here follows this pattern.
        moveToInTime(x, y, z, p, getAgent().toModelTime(time, timeUnits));
    }


    @Override
    public void moveTo(Point destination, Path3D p) {
        moveToInTime(destination, p, -1.0);
    }

    @Override
    public void moveToInTime(Point destination, Path3D p, double time) {
        if (destination instanceof Position) {
            Position pos = (Position) destination;
            moveAlongPathWithRotation(pos.x, pos.y, pos.z, pos.rotation, pos.verticalRotation, p, time);
        } else {
            // A plain Point has no rotation, so NaN is passed for both rotations.
            moveAlongPathWithRotation(destination.x, destination.y, destination.z, Double.NaN, Double.NaN, p, time);
        }
    }

    @Override
    public void moveToInTime(Point destination, Path3D p, double time, TimeUnits timeUnits) {
        moveToInTime(destination, p, getAgent().toModelTime(time, timeUnits));
    }

    @Override
    public void moveTo(double x, double y, double z) {
       moveToInTime(x, y, z, -1);
    }

    @Override
    public void moveTo(double x, double y, Path2D p) {
        moveToInTimeOnPath(x, y, agent.getZ(), p, -1);
    }

    @Override
    public void moveTo(Attractor attractor) {
        moveToInTime(attractor, -1);
    }

    void moveToInTimeOnPath(double x, double y, double z, Path2D p, double time) {
        moveAlongPathWithRotation(x, y, z, Double.NaN, Double.NaN, p, time);
    }

    /**
     * Shared end point of the path moves. A zero duration becomes an immediate jump:
     * moveToInTime(10, 20, 0, p, 0) just places the agent at (10, 20, 0), and the path and
     * rotation arguments are ignored.
     */
    void moveAlongPathWithRotation(double x, double y, double z, double rotation, double verticalRotation, Path2D p, double time) {
        if (time == 0) {
            jumpTo(x, y, z);
            return;
        }
        // ensureSpace and stop run before the route is set up, so a new path replaces any movement
        // still running.
        ensureSpace();

        stop();

        // When no duration is given and isStopped() is still true after stop(), no movement is
        // started.
        if (isStopped() && time < 0) {
            return;
        }

        // The route movement is cast to MarkupCurveRoute, the type the create and convert hooks at
        // the end of this class return. placeCurve then lays out the curve to the target with the
        // optional path, rotations and duration.
        MarkupCurveRoute mover = (MarkupCurveRoute) ensureRouteMovement();
        mover.placeCurve(x, y, z, rotation, verticalRotation, p, time);
    }

    @Override
    public void moveToInTime(double x, double y, double z, double time) {
       // NaN rotations mark a target that carries no rotation.
       moveToInTime(new Position(x, y, z, Double.NaN, Double.NaN), time);
    }

    @Override
    public void moveToInTime(double x, double y, double z, double time, TimeUnits timeUnits) {
        moveToInTime(x, y, z, getAgent().toModelTime(time, timeUnits));
    }

    @Override
    public void moveToInTime(double x, double y, Path2D p, double time) {
        moveToInTimeOnPath(x, y, agent.getZ(), p, time);
    }

    @Override
    public void moveToInTime(double x, double y, Path2D p, double time, TimeUnits timeUnits) {
        moveToInTime(x, y, p, getAgent().toModelTime(time, timeUnits));
    }

    @Override
    public void moveToInTime(Attractor attractor, double time) {
        // A null attractor is reported before its owner is read.
        if(attractor == null){
            error(Messages.NULL_ARGUMENT, "attractor");
        }

        // Moves toward the attractor's owner, cast to INode, at the attractor's own position.
        moveToInTime((INode) attractor.getOwner(), attractor.getPosition(null), time);
    }

    @Override
    public void moveToInTime(Attractor attractor, double time, TimeUnits timeUnits) {
        moveToInTime(attractor, getAgent().toModelTime(time, timeUnits));
    }

    @Override
    public Agent getNearestAgent(Iterable collection) {
        // Linear scan by squared distance, which ranks agents the same way as true distance but
        // avoids square roots. The extension's own agent is skipped, and the strict comparison
        // keeps the first agent met on a tie. An empty collection, or one holding only this agent,
        // gives null, and every element must be an Agent for the cast in the loop.
        Agent nearest = null;
        double nearestDistance = Double.POSITIVE_INFINITY;

        //noinspection unchecked
        for (Agent a : ((Iterable<Agent>)collection)) {
            double d = distanceToSq(a);
            if (d < nearestDistance && a != agent) {
                nearestDistance = d;
                nearest = a;
            }
        }

        return nearest;
    }

    @Override
    public List agentsInRange(Iterable collection, double distance) {
        List retval = new ArrayList();

        // The limit is squared once so each check compares squared distances. For distance 5, an
        // agent at squared distance 25 is included because the test is inclusive, and one at 25.01
        // is not.
        double distanceSq = Utilities.sqr(distance);

        //noinspection unchecked
        for (Agent a : ((Iterable<Agent>)collection)) {
            double d = distanceToSq(a);
            if (d <= distanceSq && a != agent) {
                retval.add(a);
            }
        }

        return retval;
    }

    @Override
    public List agentsInRange(Iterable collection, double distance, LengthUnits distanceUnits) {
        requireSpace();

        // The distance is turned into pixels with the space's scale before the pixel overload
        // runs.
        return agentsInRange(collection, getSpace().getScale().toPixels(distance, distanceUnits));
    }

    @Override
    public void moveToStraight(double x, double y, double z) {
        moveToStraightInTime(x, y, z, -1.0);
    }

    @Override
    public void moveToStraightInTime(double x, double y, double z, double time, TimeUnits timeUnits) {
        moveToStraightInTime(x, y, z, getAgent().toModelTime(time, timeUnits));
    }

    @Override
    public void moveToStraightInTime(double x, double y, double z, double time) {
        Point destination = new Point(x, y, z);
        moveToStraightInTime(destination, time);
    }

    @Override
    public void moveToStraight(Point destination) {
        moveToStraightInTime(destination, -1.0);
    }

    @Override
    public void moveToStraightInTime(Point destination, double time, TimeUnits timeUnits){
        moveToStraightInTime(destination, getAgent().toModelTime(time, timeUnits));
    }

    @Override
    public void moveToStraightInTime(Point destination, double time) {
        // A zero duration jumps straight to the point, keeping any rotations a Position carries.
        if (time == 0) {
            jumpTo(destination);
            return;
        }

        ensureSpace();
        stop();

        // Same early exit as in moveAlongPathWithRotation when no duration is given.
        if (isStopped() && time < 0) {
            return;
        }

        // Straight moves use the general movement from ensureMovement, not the curve route used
        // for path moves.
        AgentMovement move = ensureMovement();
        move.moveToPoint(destination, time);

        // An existing network route is rebound to its network with no node or path.
        if (networkRoute != null) {
            networkRoute.bind(networkRoute.getNetwork(), null, null);
        }
    }

    @Override
    public void moveToNearestAgent(Iterable collection) {
        moveToNearestAgent(collection, -1.0);
    }

    @Override
    public void moveToNearestAgent(Iterable collection, double time) {
        // stop() runs before the search, so when the collection yields no other agent, the agent
        // ends up stopped with no new target.
        stop();

        Agent nearestAgent = getNearestAgent(collection);
        if (nearestAgent != null) {
            moveToInTime(nearestAgent.getPosition(), time);
        }
    }

    @Override
    @Deprecated
    public double getVelocity() {
        return getDefaultSpeed();
    }

    @Override
    @Deprecated
    public void setVelocity(double velocity) {
        // A negative value is reported as an error before the speed is set.
        if (velocity < 0) {
            error(Messages.NEGATIVE_VELOCITY);
        }
        setMovementSpeed(velocity);
    }

    @Override
    double getDefaultSpeed() {
        // A negative stored speed is a raw pixel speed kept while no space existed, and it is
        // returned with its sign flipped; otherwise the stored model speed is converted to pixels.
        // For example, setMovementSpeed(10) with no space passes -10 to applySpeed, and when that
        // is the stored speed this returns 10.
        if (speed < 0) {
            return -speed;
        }
        return EngineUtilities.toPixelsPerSpeed(getAgent(), speed);
    }

    @Override
    void setMovementSpeed(double newSpeed) {
        double modelSpeed;

        // without a space the speed is stored negated and converted later
        if (getAgent().getSpace() != null) {
            modelSpeed = EngineUtilities.toModelSpeed(getAgent(), newSpeed);
        } else {
            modelSpeed = -newSpeed;
        }

        applySpeed(modelSpeed);
    }

    @Override
    double getCurrentSpeed() {
        if (speed < 0) {
            // The raw pixel value is converted on read, so both branches answer in model speed
            // units.
            return EngineUtilities.toModelSpeed(getAgent(), -speed);
        }

        return speed;
    }

    @Override
    public void setAutomaticVerticalRotation(boolean autoVerticalRotation) {
        // The write is skipped when the flag is unchanged.
        if(autoVerticalRotation == isAutomaticVerticalRotation())
            return;

        verticalRotationEnabled = autoVerticalRotation;
    }

    @Override
    public boolean isAutomaticVerticalRotation() {
        return verticalRotationEnabled;
    }

    @Override
    public double getTargetX() {
        // While moving, this is the movement's target coordinate; otherwise it is the agent's
        // current position.
        return isMoving() ? movement.getX() : agent.getX();
    }

    @Override
    public double getTargetY() {
        return isMoving() ? movement.getY() : agent.getY();
    }

    @Override
    public double getTargetZ() {
        return isMoving() ? movement.getZ() : agent.getZ();
    }

    @Override
    public double distanceTo(Agent other) {
        // The call serves only to check the other agent, and the returned extension is not used.
        other.ext(ExtAgentContinuous.EXT_AGENT_CONTINUOUS);

        return Utilities.getDistance(agent.getX(), agent.getY(), agent.getZ(), other.getX(), other.getY(), other.getZ());
    }

    @Override
    public double distanceTo(Agent other, LengthUnits distanceUnits) {
        requireSpace();

        double distance = distanceTo(other);
        return getSpace().getScale().toLengthUnits(distance, distanceUnits);
    }

    @Override
    public double distanceToSq(Agent other) {
        other.ext(ExtAgentContinuous.EXT_AGENT_CONTINUOUS);

        return Utilities.getDistanceSq(agent.getX(), agent.getY(), agent.getZ(), other.getX(), other.getY(), other.getZ());
    }

    @Override
    public double distanceTo(Point p) {
        // Distance to a point includes z.
        return Utilities.getDistance(agent.getX(), agent.getY(), agent.getZ(), p.x, p.y, p.z);
    }


    @Override
    public double distanceTo(Point p, LengthUnits distanceUnits) {
        requireSpace();

        // The pixel distance comes first and is then scaled to the requested units.
        double distancePx = distanceTo(p.x, p.y, p.z);
        return getSpace().getScale().toLengthUnits(distancePx, distanceUnits);
    }

    @Override
    public double distanceTo(double x, double y) {
        // The 2D form ignores z on both sides.
        return Utilities.getDistance(agent.getX(), agent.getY(), x, y);
    }


    @Override
    public double distanceTo(double x, double y, LengthUnits distanceUnits) {
        requireSpace();

        double distance = distanceTo(x, y);
        return getSpace().getScale().toLengthUnits(distance, distanceUnits);
    }

    @Override
    public double distanceToSq(double x, double y) {
        return Utilities.getDistanceSq(agent.getX(), agent.getY(), x, y);
    }


    @Override
    public double distanceTo(double x, double y, double z) {
        return Utilities.getDistance(agent.getX(), agent.getY(), agent.getZ(), x, y, z);
    }

    @Override
    public double distanceTo(double x, double y, double z, LengthUnits distanceUnits) {
        requireSpace();

        double distance = distanceTo(x, y, z);
        return getSpace().getScale().toLengthUnits(distance, distanceUnits);
    }

    @Override
    public double distanceToSq(double x, double y, double z) {
        return Utilities.getDistanceSq(agent.getX(), agent.getY(), agent.getZ(), x, y, z);
    }

    @Override
    void appendInfo(StringBuilder info) {
        // Writes one labelled line each for x, y, z, rotation, vertical rotation and speed. It
        // then writes a target line that shows the movement's target point only while a movement
        // is active, and the no-target text otherwise.
        info.append(Messages.X_LABEL).append(Utilities.format(agent.getX())).append(EngineUtilities.LINE_SEPARATOR);
        info.append(Messages.Y_LABEL).append(Utilities.format(agent.getY())).append(EngineUtilities.LINE_SEPARATOR);
        info.append(Messages.Z_LABEL).append(Utilities.format(agent.getZ())).append(EngineUtilities.LINE_SEPARATOR);
        info.append(Messages.ROTATION_LABEL).append(Utilities.format(agent.getRotation())).append(EngineUtilities.LINE_SEPARATOR);
        info.append(Messages.VERTICAL_ROTATION_LABEL).append(Utilities.format(agent.getVerticalRotation())).append(EngineUtilities.LINE_SEPARATOR);
        info.append(Messages.SPEED_LABEL).append(getSpeed()).append(" ").append(SpeedUnits.MPS.getName());
        info.append(EngineUtilities.LINE_SEPARATOR);
        info.append(Messages.TARGET_LABEL);
        if (movement != null && movement.isMoving()) {
            info.append(SharedUtils.formatSafe(Messages.TARGET_POINT_FORMAT, Utilities.format(getTargetX()), Utilities.format(getTargetY()), Utilities.format(getTargetZ())));
        } else {
            info.append(Messages.NO_TARGET);
        }
        info.append(EngineUtilities.LINE_SEPARATOR);
    }

    @Override
    public double getAnimationX() {
        return agent.getX();
    }

    @Override
    public double getAnimationY() {
        return agent.getY();
    }

    @Override
    public double getAnimationZ() {
        return agent.getZ();
    }

    @Override
    public Position getAnimationPosition(Position result) {
        return agent.getPosition(result);
    }

    @Override
    @MireMexInternalAPI
    public void onDestroy() {
        // The movement object is destroyed before the parent's cleanup runs.
        if (movement != null) {
            movement.destroy();
        }
        super.onDestroy();
    }

    MarkupCurveRoute createDefaultMover() {
        // Default route movement built with the line curve builder; createMoverFor below builds
        // the same kind from an existing movement.
        return new MarkupCurveRoute(this, LineCurveBuilder.instance);
    }

    MarkupCurveRoute createMoverFor(AgentMovement movement) {
        return new MarkupCurveRoute(movement, LineCurveBuilder.instance);
    }

    @Override
    NetworkMovement createNetworkMovement() {
        // Network movement for this space is a ContinuousRouteExtension, built either new from
        // this extension or from a copied movement.
        return new ContinuousRouteExtension(this);
    }

    @Override
    NetworkMovement convertToNetworkMovement(AgentMovement copy) {
        return new ContinuousRouteExtension(copy);
    }

    @Override
    RoutedExtension convertMovement(AgentMovement copy) {
        return createMoverFor(copy);
    }

    @Override
    RoutedExtension createRouteMovement() {
        return createDefaultMover();
    }
}
