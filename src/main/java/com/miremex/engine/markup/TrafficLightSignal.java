/*
 * Lists the four signal states a phase can give an element, each tied to a fixed display color
 * that getColor returns.
 */
package com.miremex.engine.markup;

import com.miremex.engine.presentation.ColorConstants;

import java.awt.Color;

public enum TrafficLightSignal {
    SIGNAL_RED(ColorConstants.red),
    SIGNAL_YELLOW(ColorConstants.yellow),
    SIGNAL_GREEN(ColorConstants.green),
    SIGNAL_NONE(ColorConstants.lightGrey);

    private final Color color;

    TrafficLightSignal(Color color) {
        this.color = color;
    }

    public Color getColor() {
        return color;
    }

}
