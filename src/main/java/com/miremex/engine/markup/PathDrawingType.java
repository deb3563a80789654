package com.miremex.engine.markup;

/**
 * How a path is drawn.
 */
public enum PathDrawingType {
	PATH_DASHEDLINE, PATH_LINE, PATH_ROAD, PATH_RAILROAD, PATH_CONVEYOR
}
