package com.miremex.engine;

/**
 * How a field marked with {@link MireMexCustomSerialization} is written to a snapshot.
 */
@MireMexInternalAPI
public enum MireMexCustomSerializationMode {
    /**
     * The field is written as a reference to an object that is serialized elsewhere
     */
    REFERENCE,
    /**
     * The field is skipped
     */
    SKIP
}
