package com.miremex.engine.internal;

/**
 * Marks a shape drawn from a resource file, such as a 3D object.
 */
public interface ResourceShape
{
}
