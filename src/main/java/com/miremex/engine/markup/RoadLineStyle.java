package com.miremex.engine.markup;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Style of a line delimiting road lanes or directions.
 */
public enum RoadLineStyle {
	ROAD_LINE_SINGLE,
	ROAD_LINE_DASHED,
	ROAD_LINE_DOUBLE,
	ROAD_LINE_DOUBLE_DASHED;

	/** Styles drawn as two parallel lines. */
	public static final Set<RoadLineStyle> DOUBLE_STYLES = Collections.unmodifiableSet(EnumSet.of(ROAD_LINE_DOUBLE, ROAD_LINE_DOUBLE_DASHED));
	/** Styles drawn as dashed lines. */
	public static final Set<RoadLineStyle> DASHED_STYLES = Collections.unmodifiableSet(EnumSet.of(ROAD_LINE_DASHED, ROAD_LINE_DOUBLE_DASHED));
}
