/*
 * Describes one model element (its kind, the name of the field its value is read from, a label
 * flag, packed static data, a public flag and an index) in an immutable, serializable form. It is
 * built directly or copied from a ModelElementDescriptor. appendUpdate lets the element kind
 * compute an update string and records it under the update key; findStaticData looks up keyed
 * entries in the static data; readValue and readValueType read the named field of an owner,
 * returning null on any exception.
 */
package com.miremex.engine.presentation;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Presentable;
import com.miremex.engine.internal.EngineUtilities;

import java.io.Serializable;
import java.util.List;
import java.util.function.BiConsumer;

@MireMexInternalAPI
public final class ModelElementDescriptorUtils implements Serializable {

    private static final long serialVersionUID = 7128887073576925196L;

    /**
     * Element type.
     */
    public final ModelElementTypeUtils type;

    /**
     * Name of the field from which the value is read.
     */
    public final String name;

    public final boolean showLabel;

    public final String staticData;

    public final boolean isPublic;

    public final int index;


    public ModelElementDescriptorUtils(ModelElementTypeUtils type,
                                       String name,
                                       boolean showLabel,
                                       String staticData,
                                       boolean isPublic,
                                       int index) {
        this.type = type;
        this.name = name;
        this.showLabel = showLabel;
        this.staticData = staticData;
        this.isPublic = isPublic;
        this.index = index;
    }

    public ModelElementDescriptorUtils(ModelElementDescriptor source) {
       // The type is mapped by constant name through valueOf, so ModelElementTypeUtils needs an
       // entry with the same name as the source's type.
       this(ModelElementTypeUtils.valueOf(source.type.name()),
            source.name,
            source.showLabel,
            source.staticData,
            source.isPublic,
            source.index);
    }


    final void appendUpdate(Presentable owner,
                            Object elementOwner,
                            List<String> animationKeys,
                            List<String> animationValues,
                            final BiConsumer<ModelElementDescriptorUtils, Object> change,
                            boolean animate) {
        // A null result means there is nothing to send, and no entry is added.
        String value = type.computeUpdate(owner, this, elementOwner, change, animate);
        if (value != null) {
            // The value is prefixed with the index and a space: index 3 and value abc give 3 abc.
            com.miremex.engine.internal.presentation.DefaultStyles.addAttribute(animationKeys, animationValues, "update", index + " " + value);
        }
    }

    /**
     * staticData is a |-separated list of key:value entries; mode:on|size:4 gives 4 for key size.
     * The first matching entry wins. An entry with no colon yields null, and one ending in a colon
     * yields an empty string, because the -1 limit keeps that trailing empty piece. Any text after
     * a second colon is dropped.
     */
    String findStaticData(String key) {
        for (String staticData : staticData.split("\\|")) {
            String[] entry = staticData.split(":", -1);
            if (entry[0].equals(key)) {
                return entry.length > 1 ? entry[1] : null;
            }
        }

        return null;
    }

    /**
     * Any exception is turned into null, so callers cannot tell a failed read from a field that
     * holds null.
     */
    Object readValue(Presentable owner) {
        try {
            return EngineUtilities.getFieldValue(owner, name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * As with readValue, a null result may mean the lookup failed.
     */
    Class<?> readValueType(Presentable owner) {
        try {
            return EngineUtilities.getFieldType(owner, name);
        } catch (Exception e) {
            return null;
        }
    }
}
