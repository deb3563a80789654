package com.miremex.engine;

import com.miremex.engine.database.LogEntryFactory;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.UtilitiesDatabase;
import com.miremex.engine.internal.Messages;

import java.io.Serializable;

/**
 * <p>
 * Base class for object movement. Represents the movement of an agent in a space at runtime.
 * </p>
 *
 * <p>
 * Each instance of {@link AgentMovement} is used to move a single agent.
 * </p>
 */
abstract class AgentMovement<R extends IRouteProvider<P>, P extends IPathData> implements Serializable, Comparable {

    /**
     * Serialization version ID of the movement state.
     */
    private static final long serialVersionUID = 7934282574765638524L;

    /**
     * The agent being moved.
     */
    final Agent agent;

    /**
     * Reference agent's movement parameters object.
     */
    final MovingExtension movementParams;

    /**
     * Path data, needed to make internal calculations for movement.
     */
    P pathData = createPathData();

    /**
     * Destination position of the current movement.
     */
    Position position = new Position();
    /**
     * Temporary object for keeping position along route.
     */
    Position targetPosition = new Position();

    /**
     * NaN means no movement is under way; isMoving relies on this.
     */
    private double arrivalTime = Double.NaN;

    /**
     * Transient, so the callback is not written by default serialization; the annotation marks its
     * custom handling.
     */
    @MireMexCustomSerialization
    private transient ArrivalCallback arrivalCallback;

    AgentMovement(MovingExtension movementParams) {
        this.movementParams = movementParams;
        this.agent = movementParams.getAgent();
        resetLogState();
    }

    /**
     * Method to create correct copy of movement
     */
    AgentMovement(AgentMovement original) {
        // Copying is refused during movement. The copy starts with fresh path data, a fresh
        // position and a NaN arrival time.
        if (original.isMoving()) {
            throw new IllegalStateException();
        }
        this.agent = original.agent;
        this.movementParams = original.movementParams;
        this.arrivalCallback = original.arrivalCallback;
        resetLogState();
    }

    /**
     * Returns agent being moved.
     *
     * @return agent
     */
    Agent getAgent() {
        return agent;
    }

    /**
     * The default gives null path data. updatePosition then places the agent straight at the
     * destination.
     */
    P createPathData() {
        return null;
    }

    /**
     * Calculates and sets current agent's position and rotation along the path.
     */
    final void updatePosition() {
        // Remaining time multiplied by speed gives the remaining distance: arrival 10, time 7,
        // speed 2 gives d = 6.
        double d = (getArrivalTime() - agent.time()) * movementParams.getDefaultSpeed();
        Position pos;
        if (pathData == null || instantMove) {
            pos = position;
        } else {
            R provider = getPathProvider();
            pos = provider.getPositionAtOffset(pathData, d, targetPosition);
        }
        agent.setXYZ(pos);
        if (movementParams.automaticHorizontalRotation) {
            agent.setRotation(pos.rotation);
        }
        if (movementParams.verticalRotationEnabled) {
            agent.setVerticalRotation(pos.verticalRotation);
        }
    }

    double getX() {
        return position.x;
    }

    double getY() {
        return position.y;
    }

    double getZ() {
        return position.z;
    }

    /**
     * Starts agent's movement over a path of the given length; a positive time sets the speed so
     * that the move takes that time, otherwise the current speed is kept.
     */
    final void startMoving(double length, double time) {
        // A zero-length move arrives at once; nothing is scheduled.
        if (length == 0) {
            arrive();
            return;
        }
        if (time > 0) {
            movementParams.setMovementSpeed(length / time);
        }
        logAndResetState(false);
        // Arrival is now plus length over speed: length 100 at speed 5 arrives 20 time units
        // later.
        scheduleArrivalAt(agent.time() + length / this.movementParams.getDefaultSpeed());
        this.instantMove = false;
    }

    private long logStartMillis;
    private double loggedSpeed;

    private void resetLogState() {
        try {
            loggedSpeed = movementParams.getSpeed();
            logStartMillis = agent.getEngine().dateInMillis();
        } catch (Exception e) {
            // Exceptions are printed and not rethrown, leaving the earlier logged values in place.
            System.err.println("AgentMovement.resetLogState(): " + e.toString());
        }
    }

    private void logAndResetState(boolean force) {
        long d = agent.getEngine().dateInMillis();
        // A segment is logged only when forced and only when the model date has moved since the
        // segment began.
        if (force && d != logStartMillis) {
            UtilitiesDatabase.logIfNeeded(agent, LoggingType.LOGGING_AGENT_MOVEMENT, () ->
                LogEntryFactory.agentMovementLogEntry(agent.getId(), loggedSpeed, logStartMillis, d));
        }
        resetLogState();
    }

    private boolean instantMove = false;

    /**
     * @return whether the agent is currently moving
     */
    final boolean isMoving() {
        return !Double.isNaN(arrivalTime);
    }

    /**
     * Returns time of arrival to destination for the currently planned movement.
     *
     * @return arrival time. Notice: returns valid result only for a moving agent, otherwise returns
     * {@code NaN}.
     **/
    final double getArrivalTime() {
        return arrivalTime;
    }

    /**
     * Returns remaining time to the destination point.
     *
     * @return returns time remaining to the destination point, or {@code 0.0} if the agent is not moving
     */
    final double getRemainingTime() {
        return isMoving() ? arrivalTime - agent.time() : 0.0;
    }

    /**
     * Sets new speed in {@link MovingExtension#speed}.
     *
     * @param speed (m/s) in the range from 0 ... +Infinity (the upper bound is not included)
     */
    final void setSpeed(double speed) {
        // Written as a negation, so NaN fails the check along with negative and infinite values.
        if (!(speed >= 0 && speed < Double.POSITIVE_INFINITY)) {
            agent.error(Messages.INVALID_SPEED);
        }
        if (speed == movementParams.speed) {
            return;
        }
        if (isMoving()) {
            double currTime = agent.time();
            // The remaining distance is taken at the old speed, and arrival is recomputed from it
            // at the new speed. Example: arrival 10, time 6, speed 2 leaves 8; at speed 4 the new
            // arrival is 8.
            double remDistance = (arrivalTime - currTime) * movementParams.getDefaultSpeed();
            ExtSpace space = requireSpace().ext(ExtSpace.class);
            // The agent is removed and re-added around the change, since the space orders moving
            // agents by arrival time. One that was not registered stays out.
            boolean removed = space.removeMovingAgent(this);
            movementParams.speed = speed;
            arrivalTime = currTime + remDistance / movementParams.getDefaultSpeed();
            logAndResetState(true);
            if (removed) {
                space.addMovingAgent(this);
            }
        } else {
            movementParams.speed = speed;
            logAndResetState(false);
        }
    }

    abstract void moveToPoint(Point point, double time);

    /**
     * Sets callback that will be invoked upon completion of movement.
     */
    void setArrivalCallback(ArrivalCallback cb) {
        if (isMoving()) {
            agent.error(Messages.CALLBACK_SET_WHILE_MOVING);
        }
        if (this.arrivalCallback != null) {
            agent.error(Messages.CALLBACK_ALREADY_SET, this.arrivalCallback);
        }
        this.arrivalCallback = cb;
    }

    ArrivalCallback getArrivalCallback() {
        return arrivalCallback;
    }

    /**
     * Compares arrival times; the soonest arrival comes first.
     *
     * @param obj2 Object to compare with
     * @return compare result
     */
    public final int compareArrivalTime(AgentMovement obj2) {
        return Double.compare(arrivalTime, obj2.arrivalTime);
    }

    /**
     * Cancels the ongoing movement, if any, notifying the callback about destruction.
     */
    void destroy() {
        stopMovement(true);
    }

    /**
     * Cancels the ongoing movement, if any.
     */
    final void cancel() {
        stopMovement(false);
    }

    private void stopMovement(boolean forDeletion) {
        if (!isMoving()) {
            return;
        }
        // The callback is told only if the space actually held this movement. The state is reset
        // either way.
        if (requireSpace().ext(ExtSpace.class).removeMovingAgent(this)) {
            if (arrivalCallback != null) {
                if (forDeletion) {
                    arrivalCallback.onDestroy(agent);
                } else {
                    arrivalCallback.onCancel(agent);
                }
                arrivalCallback = null;
            }
            onStop();
        }
        arrivalTime = Double.NaN;
        logAndResetState(true);
    }

    /**
     * Hook that will be invoked for an interrupted movement.
     *
     * As part of default implementation, stores current position as agent's actual position.
     */
    void onStop() {
        updatePosition();
    }

    /**
     * Called for arriving agent.
     */
    void arrive() {
        // Arrival time is set to now so updatePosition computes zero remaining distance and places
        // the agent at the final point. It is then cleared so callbacks see the agent stopped and
        // may start a new move.
        arrivalTime = agent.time();
        onStop();
        arrivalTime = Double.NaN;
        logAndResetState(true);
        agent.onArrival();
        if (arrivalCallback != null) {
            arrivalCallback.onArrival(agent);
            arrivalCallback = null;
        }
    }

    /**
     * Schedules agent's arrival to a destination point to perform all the necessary arrival actions.
     *
     * @param arrivalTime soon or later arrival time.
     */
    final void scheduleArrivalAt(double arrivalTime) {
        // NaN and both infinities are rejected.
        if (!(arrivalTime > Double.NEGATIVE_INFINITY && arrivalTime < Double.POSITIVE_INFINITY)) {
            agent.error(Messages.INVALID_PARAMETER_VALUE, "arrivalTime", arrivalTime);
        }
        this.arrivalTime = arrivalTime;
        requireSpace().ext(ExtSpace.class).addMovingAgent(this);
    }

    abstract R getPathProvider();
    abstract void setPathProvider(R pathProvider);

    final void moveAlongPath(Position posDestination, double time) {
        moveAlongPath(posDestination, time, getPathProvider());
    }

    final void moveAlongPath(Position posDestination, double time, R pathProvider) {
        position.setLocation(posDestination);
        if (agent.getPosition().equals(posDestination, 0)) {
            // Set before startMoving(0, ...), so the immediate arrive() places the agent at the
            // destination without asking the path provider.
            instantMove = true;
            startMoving(0, time);
            instantMove = false;
        } else {
            pathData = pathProvider.getPathData(agent.getPosition(), posDestination, pathData);
            double length = pathProvider.getLength(pathData);
            startMoving(length, time);
            instantMove = false;
        }
    }

    private Agent requireSpace() {
        Agent a = agent.getSpace();
        if (a == null) {
            // The root agent gets its own message for a missing space.
            agent.error(agent == agent.getRootAgent() ? Messages.ROOT_AGENT_HAS_NO_SPACE : Messages.AGENT_HAS_NO_SPACE);
        }
        return a;
    }

    @Override
    public int compareTo(Object obj) {
        return compareArrivalTime((AgentMovement) obj);
    }

}
