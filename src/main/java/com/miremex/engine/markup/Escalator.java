package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;

import java.util.Collections;
import java.util.List;

/**
 * A logical subunit of an escalator group. It represents one physical escalator of the group.
 * Escalators of the group can be controlled independently.
 *
 * <p>{@link Escalator} can configured through the {@link EscalatorGroup#getEscalators()} method.
 *
 */
public class Escalator extends AbstractMarkupSubunit<EscalatorGroup> {

    private static final long serialVersionUID = -8071790097653858794L;

    private EscalatorMovementDirection movementDirection = EscalatorMovementDirection.UP;

    private double speed = .5;

    private boolean running = true;

    private boolean blocked = false;

    private EscalatorDataSource dataSource;

    /**
     * Creates default escalator.
     */
    public Escalator() {
    }

    /**
     * Creates escalator with the specified movement direction.
     */
    public Escalator(EscalatorMovementDirection movementDirection) {
        this.movementDirection = movementDirection;
    }

    @MireMexInternalAPI
    public EscalatorDataSource getDataSource() {
        return dataSource;
    }

    /**
     * A data source can be attached only once. Passing the current source again returns quietly. A
     * null argument, or a different source when one is already set, is passed to
     * formatRuntimeError.
     */
    @MireMexInternalAPI
    public void setDataSource(EscalatorDataSource dataSource) {
        if (dataSource == null) {
            EngineUtilities.formatRuntimeError(Messages.NULL_ARGUMENT, new Object[]{"dataSource"});
        }
        if (dataSource == this.dataSource) {
            return;
        }
        if (this.dataSource != null) {
            EngineUtilities.formatRuntimeError(Messages.DATA_SOURCE_ALREADY_SET, new Object[]{dataSource});
        }
        this.dataSource = dataSource;
    }

    /**
     * Turns escalator on.
     */
    public void turnOn() {
        // The local flag is always updated first and then forwarded if a data source is attached.
        // Without a data source the state is only stored. The other setters below follow the same
        // rule.
        running = true;
        if (dataSource != null) {
            dataSource.turnOn();
        }
    }

    /**
     * Turns escalator off.
     */
    public void turnOff() {
        running = false;
        if (dataSource != null) {
            dataSource.turnOff();
        }
    }

    /**
     * Turns escalator on or off depending on the specified flag.
     * Is equivalent to the call {@code running ? escalator.turnOn() : escalator.turnOff();}
     */
    public void setRunning(boolean running) {
        if (running) {
            turnOn();
        } else {
            turnOff();
        }
    }

    /**
     * Returns the locally stored flag. The data source is never queried.
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Blocks escalator. After the call {@link #isBlocked()} should return {@code true}.
     */
    public void block() {
        blocked = true;
        if (dataSource != null) {
            dataSource.block();
        }
    }

    /**
     * Unblocks escalator. After the call {@link #isBlocked()} should return {@code false}.
     */
    public void unblock() {
        blocked = false;
        if (dataSource != null) {
            dataSource.unblock();
        }
    }

    /**
     * Blocks or unblocks escalator depending on the specified flag.
     * Is equivalent to the call {@code blocked ? escalator.block() : escalator.unblock();}
     */
    public void setBlocked(boolean blocked) {
        if (blocked) {
            block();
        } else {
            unblock();
        }
    }

    public boolean isBlocked() {
        return blocked;
    }

    public EscalatorMovementDirection getMovementDirection() {
        return movementDirection;
    }

    public void setMovementDirection(EscalatorMovementDirection movementDirection) {
        this.movementDirection = movementDirection;
        if (dataSource != null) {
            dataSource.setMovementDirection(movementDirection);
        }
    }

    /**
     * Speed is stored in meters per second. The default is 0.5 m/s.
     */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS)
    public double getSpeed() {
        return speed;
    }

    /**
     * Converts the stored m/s value into the requested units.
     */
    public double getSpeed(SpeedUnits units) {
        return SpeedUnits.MPS.convertTo(speed, units);
    }

    public void setSpeed(double speed) {
        this.speed = speed;
        if (dataSource != null) {
            dataSource.setSpeed(speed);
        }
    }

    /**
     * Converts to m/s first and goes through setSpeed(double), so the data source also receives
     * the value in m/s.
     */
    public void setSpeed(double speed, SpeedUnits units) {
        setSpeed(units.convertTo(speed, SpeedUnits.MPS));
    }

    /**
     * Before a data source is attached this returns an empty list instead of null.
     */
    public List<? extends Agent> getPeds() {
        if (dataSource == null) {
            return Collections.emptyList();
        }
        return dataSource.getPeds();
    }
}
