package com.miremex.engine;

import com.miremex.engine.internal.Messages;

/**
 * Defines a network structure.
 */
public enum NetworkType {

    /**
     * Network structure that can be set up by user.
     */
    NETWORK_USER_DEFINED(Messages.networkTypeUserDefined),

    /**
     * Random graph.
     */
    NETWORK_RANDOM(Messages.networkTypeRandom),

    /**
     * Is applied for spatial models.
     * All agents within a specified distance are connected to each other.
     */
    NETWORK_ALL_IN_RANGE(Messages.networkTypeAllInRange),

    /**
     * Is applied to generate a ring lattice structure with k connections per node.
     */
    NETWORK_RING_LATTICE(Messages.networkTypeRingLattice),

    /**
     * Random graph with Small World property.
     */
    NETWORK_SMALL_WORLD(Messages.networkTypeSmallWorld),

    /**
     * Random graph with Scale Free property.
     */
    NETWORK_SCALE_FREE(Messages.networkTypeScaleFree);

    /**
     * The display text from Messages that formatName returns.
     */
    private final String displayName;

    NetworkType(String displayName) {
        this.displayName = displayName;
    }

    public String formatName() {
        return this.displayName;
    }
}
