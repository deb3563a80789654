/*
 * Functional interface testing a condition on two primitive double values.
 */
package com.miremex.engine.analysis;

@FunctionalInterface
interface DoubleBiPredicate {

  boolean test(double lhs, double rhs);

}
