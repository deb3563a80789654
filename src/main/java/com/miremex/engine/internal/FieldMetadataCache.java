/*
 * Builds and memoizes, per class, the instance fields marked for reference-mode custom
 * serialization, plus whether the class or any superclass declares one of the two Presentable
 * input/output hook methods. getInfo handles a class and then, recursively, its superclass,
 * merging the superclass field map into the subclass's, so a single lookup also caches every
 * ancestor. Fields are made accessible as they are registered, and resetAccessible turns that off
 * again for every cached field. A reader therefore calls getInfo while reading and resetAccessible
 * when done. The cache is a plain HashMap with no synchronization, so each instance is meant for
 * one thread.
 */
package com.miremex.engine.internal;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexCustomSerializationMode;
import com.miremex.engine.Presentable;
import com.miremex.engine.internal.presentation.SharedUtils;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Facility class for serialization with MireMexCustom serialization method.
 * Accumulates registry of some fields of class
 */
class FieldMetadataCache {
    /**
     * Hook method names, decoded once when the class loads and matched by
     * requiresCustomSerialization against declared methods taking an ObjectOutputStream or
     * ObjectInputStream respectively.
     */
    private static final String outputHookName = new EncodedText(new long[]{-7133440330882413041L, -4927381586906310069L, -5330722028909765937L}).toString();
    private static final String inputHookName = new EncodedText(new long[]{-4964036750391236341L, 7895736177566202968L, 490073950391797536L}).toString();

    /**
     * Holds an entry for every class looked up, including the superclasses reached through the
     * recursion in getInfo.
     */
    private Map<Class<?>, ClassInfo> cache = new HashMap<>();

    /**
     * Returns the cached entry if there is one; otherwise it registers this class's qualifying
     * fields under keys of the form canonical class name, colon, field name, so same-named fields
     * of a subclass and a superclass never overwrite each other.
     */
    public ClassInfo getInfo(Class<?> clazz) {
        ClassInfo info = cache.get(clazz);
        if (info == null) {
            boolean hasCustomMethods = false;
            Map<String, Field> classFields = new LinkedHashMap<>();
            for (Field f : clazz.getDeclaredFields()) {
                MireMexCustomSerialization annotation = f.getAnnotation(MireMexCustomSerialization.class);
                if (annotation != null && annotation.value() == MireMexCustomSerializationMode.REFERENCE) {
                    int mod = f.getModifiers();
                    // Only transient, non-static fields are registered; an annotated field that
                    // fails this test is reported on standard error and left out.
                    if ((mod & Modifier.TRANSIENT) == Modifier.TRANSIENT && (mod & Modifier.STATIC) == 0) {
                        try {
                            // setAccessible can throw at runtime, for example a SecurityException;
                            // the field is then reported and skipped rather than failing the whole
                            // class.
                            f.setAccessible(true);
                            classFields.put(clazz.getCanonicalName() + ":" + f.getName(), f);
                        } catch (Exception e) {
                            System.err.println("Field is not accessible and will be skipped: " + clazz.getName() + " : " + f + " (" + e + ")");
                        }
                    } else {
                        System.err.println(SharedUtils.formatSafe(new EncodedText(new long[]{8481513284355131268L,
                                -3686094371019164307L, 1333318343986239741L, 1989883197607893420L, 1059445040450187414L,
                                2411083867422858446L, 5552057769008099455L, -883065683316508037L, 4792443918436230954L,
                                -9118414014014304464L, -3118738181439784687L, 3129769737814189341L,
                                7845127399864434450L, -1411115304326178700L}).toString(), clazz.getName() + " : " + f));
                    }
                }
            }
            // The recursion stops at a class with no superclass, such as Object, and each
            // ancestor's result is cached on the way.
            Class<?> superClass = clazz.getSuperclass();
            ClassInfo superInfo = superClass != null ? getInfo(superClass) : null;
            if (superInfo != null) {
                // Superclass entries are added after the class's own fields, so the LinkedHashMap
                // lists the subclass fields first and then the inherited ones.
                classFields.putAll(superInfo.fields);
                hasCustomMethods |= superInfo.hasCustomMethods;
            }

            // An empty result shares one immutable empty map instead of allocating a new one per
            // class.
            Map<String, Field> fields = classFields.isEmpty() ? emptyFields : Collections.unmodifiableMap(classFields);

            hasCustomMethods |= requiresCustomSerialization(clazz);

            // Classes with neither fields nor hooks all share the single emptyInfo instance.
            info = fields.isEmpty() && !hasCustomMethods ? emptyInfo : new ClassInfo(fields, hasCustomMethods);
            cache.put(clazz, info);
        }
        return info;
    }

    /**
     * True only for proper Presentable subtypes that declare a hook themselves with exactly that
     * parameter type; inherited hooks are picked up through the superclass entry in getInfo.
     */
    private static boolean requiresCustomSerialization(Class<?> clazz) {
        return Presentable.class.isAssignableFrom(clazz) && clazz != Presentable.class &&
                (hasDeclaredMethod(clazz, inputHookName, ObjectInputStream.class) ||
                        hasDeclaredMethod(clazz, outputHookName, ObjectOutputStream.class));
    }

    /**
     * getDeclaredMethod looks only at this class, not its ancestors; a SecurityException is
     * printed and, like a missing method, yields false.
     */
    private static boolean hasDeclaredMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
        try {
            clazz.getDeclaredMethod(name, parameterTypes);
            return true;
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException ignore) {
        }
        return false;
    }

    /**
     * Revokes accessibility on every cached field; individual failures are ignored so the
     * remaining fields are still processed.
     */
    public void resetAccessible() {
        for (ClassInfo classInfo : cache.values()) {
            for (Field field : classInfo.fields.values()) {
                try {
                    field.setAccessible(false);
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Immutable result per class: fields is either the shared empty map or an unmodifiable map.
     */
    static class ClassInfo {
        private ClassInfo(Map<String, Field> fields, boolean hasCustomMethods) {
            this.fields = fields;
            this.hasCustomMethods = hasCustomMethods;
        }

        final Map<String, Field> fields;
        final boolean hasCustomMethods;

        final boolean hasFields() {
            return !fields.isEmpty();
        }
    }

    private static final Map<String, Field> emptyFields = Collections.emptyMap();

    private static final ClassInfo emptyInfo = new ClassInfo(emptyFields, false);
}
