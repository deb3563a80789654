package com.miremex.engine.analysis;

/**
 * ColorMapping comparison operator.
 * Contains {@link DoubleBiPredicate} for evaluating the actual comparison.
 */
public enum ColorMappingOperator {
	GREATER(				(lhs, rhs) -> lhs > rhs),
	GREATER_OR_EQUALS(	(lhs, rhs) -> lhs >= rhs),
	LESS(						(lhs, rhs) -> lhs < rhs),
	LESS_OR_EQUALS(		(lhs, rhs) -> lhs <= rhs),
	/**
	 * This is an exact double comparison. NaN is unequal to every value, itself included.
	 */
	EQUALS(					(lhs, rhs) -> lhs == rhs),
	NOT_EQUALS(				(lhs, rhs) -> lhs != rhs);
	
	final DoubleBiPredicate predicate;
	
	ColorMappingOperator(DoubleBiPredicate predicate) {
		this.predicate = predicate;
	}
}
