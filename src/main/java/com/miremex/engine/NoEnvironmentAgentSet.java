/*
 * Agent set whose owner cannot be given an environment: setEnvironment always throws the owner's
 * error, and presentation is always reported as enabled.
 */
package com.miremex.engine;

import com.miremex.engine.internal.Messages;

class NoEnvironmentAgentSet extends AgentLinkedHashSet<Agent> {

    private static final long serialVersionUID = 7239299256946877951L;

    @Override
    @MireMexInternalCodegenAPI
    public void setEnvironment(Agent newEnv) {
        throw getOwner().error(Messages.ENVIRONMENT_NOT_SUPPORTED);
    }

    @MireMexInternalCodegenAPI
    @Override
    public boolean isPresentationEnabled() {
        return true;
    }

    NoEnvironmentAgentSet(Agent owner) {
        super(owner);
    }

}
