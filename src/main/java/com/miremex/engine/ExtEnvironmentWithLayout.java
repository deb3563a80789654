package com.miremex.engine;

/**
 * Extension of an environment that places its agents by a layout.
 */
@MireMexInternalAPI
public interface ExtEnvironmentWithLayout extends AgentExtension {

	void setLayoutType(LayoutType layoutType);

	LayoutType getLayoutType();

	/** Places the agents by the layout type set */
	void applyLayout();
}
