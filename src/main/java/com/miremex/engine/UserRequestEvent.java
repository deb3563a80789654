/*
 * Engine event for a user request. Scheduling it records it as the engine's single pending
 * request. Executing it clears that record if it still points here, lets the engine handle the
 * request, and then pauses the engine.
 */
package com.miremex.engine;

import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.SharedUtils;

import java.util.Date;

class UserRequestEvent extends EventOriginator {
    private static final long serialVersionUID = 5351176749872092601L;
    private final Engine engine;

    UserRequestEvent(Engine engine) {
        super(null);
        this.engine = engine;
    }

    @MireMexInternalAPI
    @Override
    void execute() {
        super.execute();
        if (engine.pendingUserRequest == this) {
            engine.pendingUserRequest = null;
        }
        engine.handleUserRequest();
        engine.pause();
    }

    @Override
    public boolean isLoggingToDB() {
        return false;
    }

    @Override
    Engine getEngine() {
        return engine;
    }

    @Override
    public String getName() {
        return SharedUtils.formatSafe("User's %s request", Messages.USER_REQUEST_KIND);
    }

    @Override
    public String getFullName() {
        return getName();
    }

    @Override
    protected void scheduleAt(double t) {
        // The negated comparison also catches NaN, so a NaN or past time is clamped to the current
        // engine time.
        if (!(t >= engine.time())) {
            t = engine.time();
        }

        // only one user request may be pending at a time
        if (engine.pendingUserRequest != null) {
            engine.pendingUserRequest.discard();
        }
        engine.pendingUserRequest = this;
        super.scheduleAt(t);
    }

    @Override
    protected void scheduleAt(Date t) {
        // The Date is converted to engine time, then clamped and recorded like any other schedule
        // call.
        scheduleAt(engine.dateToTime(t));
    }
}
