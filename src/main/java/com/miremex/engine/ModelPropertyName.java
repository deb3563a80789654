package com.miremex.engine;

/**
 * Names of the known model properties (see {@link ModelProperties}). In the model properties file
 * a property is written under the name of its constant.
 */
@MireMexInternalAPI
public enum ModelPropertyName {
    /** Class name of the reinforcement learning experiment of the model */
    RL_EXPERIMENT,
    /** Whether the model logs into its database */
    LOGGING,
    /** Class name of the model database descriptor */
    DB_DESCRIPTOR_CLASS,
    /** How the model database is connected */
    DATABASE_CONNECTION_MODE,
    /** Alias of the model database */
    DATABASE_ALIAS,
    /** Host of the model database server */
    DATABASE_SERVER_HOST,
    /** Port of the model database server */
    DATABASE_SERVER_PORT,
    /** Name of the model */
    MODEL_NAME,
    /** Imports of the model for code evaluated at run time */
    IMPORTS_MODEL,
    /** Prefix of the imports of one agent type (followed by the type's simple name) */
    IMPORTS_AGENT_;

    /**
     * Returns the constant written under the given key in the properties file, or null
     */
    public static ModelPropertyName fromKey(Object key) {
        if (key instanceof ModelPropertyName) {
            return (ModelPropertyName) key;
        }
        String s = String.valueOf(key);
        for (ModelPropertyName n : values()) {
            if (n.name().equals(s)) {
                return n;
            }
        }
        return null;
    }
}
