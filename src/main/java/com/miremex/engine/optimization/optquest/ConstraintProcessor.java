/*
 * Builds OptQuest constraints from a pre-constraint's condition text, its comparison type and its
 * right-hand side. parseLinearConstraint tries to read the condition as a weighted sum of
 * parameters. If it succeeds, prepareLinearConstraint turns the result into a coefficient
 * constraint; if it returns null, prepareNonLinearConstraint passes the text itself to OptQuest.
 * Both paths set the bound the same way in setBounds.
 */
package com.miremex.engine.optimization.optquest;

import com.miremex.engine.optimization.ConstraintTypeEnum;
import com.opttek.optquest.COptQuestConstraint;
import com.opttek.optquest.COptQuestStringConstraint;

import java.util.Collection;
import java.util.Map;

/**
 * Turns the condition of a pre-constraint into an OptQuest constraint.
 */
public class ConstraintProcessor {
    /**
     * The class holds only static helpers.
     */
    private ConstraintProcessor() {
    }

    /**
     * Parses a condition made of terms such as {@code 2 * x}, {@code x / 4}, {@code -y} or
     * {@code 3}, joined by + and -, over the names of the given parameters. Returns null when the
     * condition is not of that form (a product of parameters, a function, parentheses, ...).
     * Constant terms move to the right-hand side.
     */
    public static LinearConstraint parseLinearConstraint(Collection<OptQuestVariable> variables, String condition,
            ConstraintTypeEnum type, double rightHandSide) {
        // Example: "2*x - y/4 + 3" with rightHandSide 10 yields 2 for x, -0.25 for y and a
        // right-hand side of 7.
        LinearConstraint result = new LinearConstraint(type, rightHandSide);
        // Removing spaces first lets the scanners below treat every character as part of a term or
        // an operator.
        String text = condition.replace(" ", "");
        int i = 0;
        while (i < text.length()) {
            double sign = 1;
            while (i < text.length() && (text.charAt(i) == '+' || text.charAt(i) == '-')) {
                // Each '-' flips the sign, so "--x" ends with sign +1.
                sign = text.charAt(i++) == '-' ? -sign : sign;
            }
            int end = i;
            // A '+' or '-' right after 'e' or 'E' stays inside the term when the term starts with
            // a digit, so "1e-3*x" is one term. In "rate-x" the term starts with a letter, so the
            // '-' still splits it.
            while (end < text.length() && (text.charAt(end) != '+' && text.charAt(end) != '-'
                    || (end > i && "eE".indexOf(text.charAt(end - 1)) >= 0 && Character.isDigit(text.charAt(i))))) {
                end++;
            }
            // An empty term, as after a trailing operator in "x+", makes the whole condition
            // unparseable.
            if (end == i) {
                return null;
            }
            double coefficient = sign;
            OptQuestVariable variable = null;
            // The lookahead split keeps each operator at the front of its factor: "2*x/4" becomes
            // "2", "*x", "/4".
            String[] factors = text.substring(i, end).split("(?=[*/])");
            for (String factor : factors) {
                boolean divide = factor.startsWith("/");
                String f = factor.startsWith("*") || divide ? factor.substring(1) : factor;
                OptQuestVariable v = find(variables, f);
                if (v != null) {
                    // A second parameter in one term (a product) or a division by a parameter is
                    // not linear.
                    if (variable != null || divide) {
                        return null;
                    }
                    variable = v;
                } else {
                    try {
                        // A factor that is neither a parameter name nor a number, such as
                        // "sqrt(x)", ends up here and rejects the condition.
                        double number = Double.parseDouble(f);
                        coefficient = divide ? coefficient / number : coefficient * number;
                    } catch (NumberFormatException e) {
                        return null;
                    }
                }
            }
            if (variable == null) {
                // A constant term moves to the other side with its sign reversed, so "+3" against
                // 10 leaves 7.
                result.rightHandSide -= coefficient;
            } else {
                // Repeated parameters add up: "x + 2*x" gives x the coefficient 3.
                result.coefficients.merge(variable, coefficient, Double::sum);
            }
            i = end;
        }
        // A condition with no parameter at all, such as "3", yields null.
        return result.coefficients.isEmpty() ? null : result;
    }

    /**
     * The match is exact, and the first parameter with that name wins.
     */
    private static OptQuestVariable find(Collection<OptQuestVariable> variables, String name) {
        for (OptQuestVariable v : variables) {
            if (name.equals(v.getName())) {
                return v;
            }
        }
        return null;
    }

    public static COptQuestConstraint prepareLinearConstraint(LinearConstraint linearConstraint) {
        COptQuestConstraint constraint = new COptQuestConstraint();
        for (Map.Entry<OptQuestVariable, Double> e : linearConstraint.coefficients.entrySet()) {
            constraint.AddVariable(e.getKey().getOQVariable(), e.getValue());
        }
        // The bound is set after all coefficients are added.
        setBounds(constraint, linearConstraint.type, linearConstraint.rightHandSide);
        return constraint;
    }

    /**
     * A constraint OptQuest evaluates from the condition's text; the parameters are known to it by
     * the given names.
     */
    public static COptQuestStringConstraint prepareNonLinearConstraint(Map<OptQuestVariable, String> variableNames,
            String condition, ConstraintTypeEnum type, double rightHandSide) {
        // This renames the OptQuest variables themselves, so getName on these parameters returns
        // the new names afterwards.
        variableNames.forEach((variable, name) -> variable.getOQVariable().SetName(name));
        COptQuestStringConstraint constraint = new COptQuestStringConstraint(condition);
        setBounds(constraint, type, rightHandSide);
        return constraint;
    }

    /**
     * LESS_OR_EQUAL sets an upper bound; any other type sets a lower bound.
     */
    private static void setBounds(COptQuestConstraint constraint, ConstraintTypeEnum type, double rightHandSide) {
        if (type == ConstraintTypeEnum.LESS_OR_EQUAL) {
            constraint.SetUpperBound(rightHandSide);
        } else {
            constraint.SetLowerBound(rightHandSide);
        }
    }
}
