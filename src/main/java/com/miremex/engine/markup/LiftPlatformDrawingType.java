package com.miremex.engine.markup;

/**
 * Drawing of a lift platform in 3D animation.
 */
public enum LiftPlatformDrawingType {
	LIFT_PLATFORM_FLAT,
	LIFT_PLATFORM_WITH_ROLLERS
}
