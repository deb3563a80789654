package com.miremex.engine.presentation;

import java.awt.Color;

/**
 * Ambient light: lights the whole scene evenly, from no position or direction.
 */
public class Light3DAmbient extends Light3D {
	private static final long serialVersionUID = -3526270183410318290L;

	public Light3DAmbient(boolean at3DScene, Color diffuseColor, Color specularColor, Color ambientColor, boolean global) {
		super(at3DScene, diffuseColor, specularColor, ambientColor, global);
	}

	@Override
	public Light3DAmbient clone() {
		return (Light3DAmbient) super.clone();
	}
}
