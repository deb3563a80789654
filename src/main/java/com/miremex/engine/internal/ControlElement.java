package com.miremex.engine.internal;

/**
 * Marks a shape that is a control the user operates.
 */
public interface ControlElement
{
}
