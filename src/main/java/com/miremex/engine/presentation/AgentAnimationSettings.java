/*
 * Immutable, serializable pair of long scale values that are fixed in the constructor and exposed
 * only through getters, so an instance can be shared or serialized without changing.
 */
package com.miremex.engine.presentation;

import com.miremex.engine.MireMexInternalAPI;

import java.io.Serializable;

@MireMexInternalAPI
public class AgentAnimationSettings implements Serializable {

	private static final long serialVersionUID = -8940853296201927126L;
	
	private final long realSizeScaleValue;
	private final long fixedSizeScaleValue;
	
	public AgentAnimationSettings(long realSizeScaleValue, long fixedSizeScaleValue) {
		this.realSizeScaleValue = realSizeScaleValue;
		this.fixedSizeScaleValue = fixedSizeScaleValue;
	}

	public long getRealSizeScaleValue() {
		return realSizeScaleValue;
	}

	public long getFixedSizeScaleValue() {
		return fixedSizeScaleValue;
	}
	
}
