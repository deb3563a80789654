/*
 * ObjectInputStream for snapshots that carries the format version, an optional engine fixed at
 * construction, and a FieldMetadataCache for restoring reference-mode fields. After the main
 * object graph, readCustomData2 consumes a marker-delimited tail: per-object field name/value
 * pairs, then Presentable custom data, repeated until a final end marker. Objects being
 * deserialized reach the engine through the static getEngine(in), which works only after setEngine
 * has been called. close revokes the field accessibility granted while reading and then closes the
 * stream.
 */
package com.miremex.engine.internal;

import com.miremex.engine.Engine;
import com.miremex.engine.Presentable;
import com.miremex.engine.internal.presentation.SharedUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Objects;

public class SnapshotInputStream extends ObjectInputStream {
    /**
     * Set only through setEngine and read by the static getEngine.
     */
    private Engine resolvedEngine = null;
    private final Version header;
    /**
     * One cache per stream, so close can revoke exactly the accessibility this stream granted.
     */
    FieldMetadataCache fieldCache = new FieldMetadataCache();
    private final Engine engine;

    public SnapshotInputStream(InputStream in, Version version, Engine engine) throws IOException {
        super(in);
        header = version;
        this.engine = engine;
    }

    public Engine getEngine() {
        return engine;
    }

    /**
     * An engine given to the constructor always wins: with one set, any argument is ignored; with
     * none, the argument becomes the resolved engine.
     */
    public void setEngine(Engine newResolvedEngine) {
        this.resolvedEngine = engine != null ? engine : newResolvedEngine;
    }

    /**
     * Throws unless the stream is a SnapshotInputStream whose engine has already been resolved.
     */
    public static Engine getEngine(ObjectInputStream in) {
        if(in instanceof SnapshotInputStream){
            Engine resolvedEngine = ((SnapshotInputStream) in).resolvedEngine;
            if(resolvedEngine != null) {
                return resolvedEngine;
            }
        }
        throw new RuntimeException(Messages.ENGINE_NOT_SET);
    }

    public Version getHeader() {
        return header;
    }

    /**
     * Expected layout, repeated: SPECIFIC_DATA_START, then objects, each followed by name/value
     * pairs and CUSTOM_CHILD_END, then CUSTOM_CHILDREN_END_OF_ALL, then presentables, each
     * followed by its own data and CUSTOM_PRESENTABLE_END, then CUSTOM_PRESENTABLES_END_OF_ALL.
     * SPECIFIC_DATA_END_OF_ALL ends it all. Markers are compared with ==, so reading must return
     * the very marker instances.
     */
    public void readCustomData2() throws IOException, ClassNotFoundException {
        while (true) {

            /* reading custom fields */

            Object o = readObject();

            if (o == SerializationMarker.SPECIFIC_DATA_START) {
                while ((o = readObject()) != SerializationMarker.CUSTOM_CHILDREN_END_OF_ALL) {
                    // The lookup uses the object's runtime class, whose map also includes fields
                    // inherited from superclasses.
                    FieldMetadataCache.ClassInfo classInfo = fieldCache.getInfo(o.getClass());
                    Map<String, Field> fields = classInfo.fields;
                    //Field#setAccessible() is already called inside FieldMetadataCache#getInfo()

                    for (; ; ) {
                        Object marker = readObject();
                        if (marker == SerializationMarker.CUSTOM_CHILD_END) {
                            break; // next custom object
                        }

                        String key = (String) marker;
                        Object value = readObject();
                        // A field name followed directly by the end marker has no value and aborts
                        // the load.
                        if(value == SerializationMarker.CUSTOM_CHILD_END){
                            throw EngineUtilities.formatRuntimeError(Messages.FIELD_NOT_FOUND, o.getClass());
                        }
                        try {
                            // A name missing from the map raises an exception carrying "Field not
                            // found", handled the same way as a failed set.
                            Objects.requireNonNull(fields.get(key), "Field not found").set(o, value);
                        } catch (Exception ex) {
                            System.err.println(SharedUtils.formatSafe(
                                    new EncodedText(new long[]{3808567948664032895L,
                                            -4864391651832821756L, -8520135460421119067L, 5370199942270424271L,
                                            1729809489099933727L, 3852398523859219829L, 1921759230431196802L, 3819089904344722911L,
                                            -1584255543476644713L, 7422659159567881833L}).toString(),
                                    key,
                                    EngineUtilities.toStringSafe(value),
                                    EngineUtilities.getClassSafe(o),
                                    EngineUtilities.toStringSafe(o)
                            ));
                            // After reporting, the rest of this object's pairs are discarded up to
                            // its end marker, so one bad field does not desynchronize the stream.
                            ex.printStackTrace();
                            while((o = readObject()) != SerializationMarker.CUSTOM_CHILD_END); // skip all values of the object
                            break; // next custom object
                        }
                    }
                }
            } else if (o == SerializationMarker.SPECIFIC_DATA_END_OF_ALL) {
                // The only normal exit from the loop.
                break;
            } else {
                throw EngineUtilities.formatRuntimeError(Messages.UNEXPECTED_MARKER, o);
            }

            /* reading custom presentables */

            while ((o = readObject()) != SerializationMarker.CUSTOM_PRESENTABLES_END_OF_ALL) {
                // The presentable reads its own data from this stream and must leave exactly one
                // CUSTOM_PRESENTABLE_END next.
                if (o instanceof Presentable) {
                    ((Presentable) o).readCustomData(this);

                    if (readObject() != SerializationMarker.CUSTOM_PRESENTABLE_END) {
                        throw EngineUtilities.formatRuntimeError(Messages.UNEXPECTED_PRESENTABLE, o.getClass());
                    }
                } else {
                    throw EngineUtilities.formatRuntimeError(Messages.UNEXPECTED_PRESENTABLE, o.getClass());
                }
            }
        }
    }

    @Override
    public void close() throws IOException {
        try {
            // The finally block ensures the underlying stream is closed even if revoking
            // accessibility throws.
            fieldCache.resetAccessible();
        } finally {
            super.close();
        }

    }
}
