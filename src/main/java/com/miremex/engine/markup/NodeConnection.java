/*
 * Holds a serializable link between two nodes of type N, with numeric measures (all starting at
 * -1.0), per-node directions and a node type.
 */
package com.miremex.engine.markup;

import java.io.Serializable;
import java.util.Map;

class NodeConnection<N extends INode<N, ?>> implements Serializable {

	private static final long serialVersionUID = -885043268579015190L;

	N from;
	N to;
	double capacity = -1.0;
	double length = -1.0;
	double travelTime = -1.0;
	double delay = -1.0;
	Map<N, SimpleDirection> directions;
	NodeType type;

}
