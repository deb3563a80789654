package com.miremex.engine.markup;

/**
 * Kind of agents a density map counts.
 */
public enum DensityMapType {
	PEDESTRIAN,
	TRANSPORTER
}
