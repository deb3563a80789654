package com.miremex.engine;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a transient field that the snapshot serializer writes in its own way
 * (see {@link MireMexCustomSerializationMode}).
 */
@MireMexInternalAPI
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface MireMexCustomSerialization {
    /**
     * @return the way the field is serialized
     */
    MireMexCustomSerializationMode value() default MireMexCustomSerializationMode.REFERENCE;
}
