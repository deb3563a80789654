/*
 * Serializable holder whose registry of DoubleBufferedImage objects is never written out.
 */
package com.miremex.engine.internal;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

@Deprecated
public final class SerializableRegistryHolder implements Serializable {
    private static final long serialVersionUID = 1914434678193499827L;

    private transient ObjectRegistry<DoubleBufferedImage> registry = new ObjectRegistry<>();

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // The transient field's initializer does not run during deserialization, so readObject
        // recreates an empty registry.
        registry = new ObjectRegistry<>();
    }

    public final ObjectRegistry<DoubleBufferedImage> getRegistry() {
        return registry;
    }
}
