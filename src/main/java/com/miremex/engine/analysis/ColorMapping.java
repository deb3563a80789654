package com.miremex.engine.analysis;

import java.awt.Color;
import java.io.Serializable;

/**
 * A color mapping defines color of a heat map cell. It takes a comparison operator, a value and a color.
 * <ul>
 * 		<li>The comparison operator may be >, >=, <, <=, == or !=.</li>
 * 		<li>The value it compares with can be an arbitrary double.</li>
 *  	<li>IF the heat map's heat value is matching the predicate <code>heatValue COMPARISON_OPERATOR rightHandSide</code>
 *  		THEN the cell will be painted with this mapping's color.</li>
 *  </ul>
 */
public class ColorMapping implements Serializable {
	
	private static final long serialVersionUID = 3076709311866950026L;
	private final ColorMappingOperator comparisonOperator;
	private final double rightHandSide;
	/**
	 * All fields are final, so a mapping never changes after construction.
	 */
	private final Color color;
	
	public ColorMapping(ColorMappingOperator comparisonOperator, double rightHandSide, Color color) {
		this.comparisonOperator = comparisonOperator;
		this.rightHandSide = rightHandSide;
		this.color = color;
	}
	
	/**
	 * The heat value is the left operand. For example, LESS with right-hand side 5 matches 3 but
	 * not 5. A NaN heat value matches only NOT_EQUALS.
	 */
	boolean matches(double lhs) {
		return comparisonOperator.predicate.test(lhs, rightHandSide);
	}
	
	public ColorMappingOperator getComparisonOperator() {
		return comparisonOperator;
	}
	
	public double getRightHandSide() {
		return rightHandSide;
	}
	
	public Color getColor() {
		return color;
	}
}
