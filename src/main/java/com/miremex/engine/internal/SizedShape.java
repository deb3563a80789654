package com.miremex.engine.internal;

/**
 * Marks a shape drawn at a size given by its width and height.
 */
public interface SizedShape
{
}
