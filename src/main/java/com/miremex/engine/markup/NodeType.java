package com.miremex.engine.markup;

/**
 * Kind of a network node, by the number of paths connected to it.
 */
enum NodeType {
	/** no paths */
	ISOLATED,
	/** one path: a dead end */
	END,
	/** two paths: a node in the middle of a chain */
	SIMPLE,
	/** three or more paths */
	HUB;

	static NodeType of(int connectionCount) {
		switch (connectionCount) {
			case 0: return ISOLATED;
			case 1: return END;
			case 2: return SIMPLE;
			default: return HUB;
		}
	}
}
