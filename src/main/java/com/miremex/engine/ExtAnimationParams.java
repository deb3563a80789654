package com.miremex.engine;

/**
 * Extension that tells where and how an agent is drawn in its space.
 */
@MireMexInternalAPI
public interface ExtAnimationParams extends AgentExtension {

	/** x at which the agent is drawn */
	double getAnimationX();

	/** y at which the agent is drawn */
	double getAnimationY();

	/** z at which the agent is drawn */
	double getAnimationZ();

	/**
	 * Position (with rotations) at which the agent is drawn, stored in {@code result} (a new
	 * position if {@code null}).
	 */
	Position getAnimationPosition(Position result);

	/**
	 * Whether the agent is drawn at all.
	 */
	boolean isAnimationVisible_xjal();

	/**
	 * Scale of the agent's presentation relative to the space it is drawn in.
	 */
	double getPresentationScaleOnOwnerSpace();
}
