package com.miremex.engine.internal;

/**
 * Marks a shape that can show a presentable's presentation.
 */
public interface PresentableShape
{
}
