/*
 * Stand-in for the OptQuest optimizer (package com.opttek.optquest), which Maven Central does not
 * serve: only the members the engine calls, written from its callers in OptQuestOptimization and
 * optimization/optquest.
 */
package com.opttek.optquest;

import java.util.Map;

/**
 * A constraint written as an expression over the variables' names: numbers, names, + - * / ^,
 * parentheses, and the functions abs, sqrt, exp, log, sin, cos, pow, min and max.
 */
public class COptQuestStringConstraint extends COptQuestConstraint {
    private final String expression;
    private Map<COptQuestVariable, Double> values;
    private int pos;

    public COptQuestStringConstraint(String expression) {
        this.expression = expression;
    }

    @Override
    double evaluate(Map<COptQuestVariable, Double> values) throws COptQuestException {
        this.values = values;
        pos = 0;
        double v = sum();
        skip();
        if (pos < expression.length()) {
            throw error();
        }
        return v;
    }

    private double sum() throws COptQuestException {
        double v = product();
        for (skip(); pos < expression.length(); skip()) {
            char c = expression.charAt(pos);
            if (c == '+') {
                pos++;
                v += product();
            } else if (c == '-') {
                pos++;
                v -= product();
            } else {
                break;
            }
        }
        return v;
    }

    private double product() throws COptQuestException {
        double v = power();
        for (skip(); pos < expression.length(); skip()) {
            char c = expression.charAt(pos);
            if (c == '*') {
                pos++;
                v *= power();
            } else if (c == '/') {
                pos++;
                v /= power();
            } else {
                break;
            }
        }
        return v;
    }

    private double power() throws COptQuestException {
        double v = unary();
        skip();
        if (pos < expression.length() && expression.charAt(pos) == '^') {
            pos++;
            return Math.pow(v, power());
        }
        return v;
    }

    private double unary() throws COptQuestException {
        skip();
        if (pos >= expression.length()) {
            throw error();
        }
        char c = expression.charAt(pos);
        if (c == '-' || c == '+') {
            pos++;
            return c == '-' ? -unary() : unary();
        }
        if (c == '(') {
            pos++;
            double v = sum();
            expect(')');
            return v;
        }
        int start = pos;
        if (Character.isDigit(c) || c == '.') {
            while (pos < expression.length() && (Character.isDigit(expression.charAt(pos)) || expression.charAt(pos) == '.'
                    || expression.charAt(pos) == 'e' || expression.charAt(pos) == 'E'
                    || ((expression.charAt(pos) == '-' || expression.charAt(pos) == '+') && "eE".indexOf(expression.charAt(pos - 1)) >= 0))) {
                pos++;
            }
            return Double.parseDouble(expression.substring(start, pos));
        }
        if (!Character.isJavaIdentifierStart(c)) {
            throw error();
        }
        while (pos < expression.length() && (Character.isJavaIdentifierPart(expression.charAt(pos)) || expression.charAt(pos) == '.')) {
            pos++;
        }
        String name = expression.substring(start, pos);
        skip();
        if (pos < expression.length() && expression.charAt(pos) == '(') {
            pos++;
            double a = sum();
            skip();
            double b = Double.NaN;
            if (pos < expression.length() && expression.charAt(pos) == ',') {
                pos++;
                b = sum();
            }
            expect(')');
            return function(name.substring(name.lastIndexOf('.') + 1), a, b);
        }
        for (Map.Entry<COptQuestVariable, Double> e : values.entrySet()) {
            if (name.equals(e.getKey().GetName())) {
                return e.getValue();
            }
        }
        throw new COptQuestException("Unknown variable in constraint: " + name);
    }

    private double function(String name, double a, double b) throws COptQuestException {
        switch (name) {
            case "abs": return Math.abs(a);
            case "sqrt": return Math.sqrt(a);
            case "exp": return Math.exp(a);
            case "log": return Math.log(a);
            case "sin": return Math.sin(a);
            case "cos": return Math.cos(a);
            case "pow": return Math.pow(a, b);
            case "min": return Math.min(a, b);
            case "max": return Math.max(a, b);
            default: throw new COptQuestException("Unknown function in constraint: " + name);
        }
    }

    private void expect(char c) throws COptQuestException {
        skip();
        if (pos >= expression.length() || expression.charAt(pos) != c) {
            throw error();
        }
        pos++;
    }

    private void skip() {
        while (pos < expression.length() && Character.isWhitespace(expression.charAt(pos))) {
            pos++;
        }
    }

    private COptQuestException error() {
        return new COptQuestException("Cannot parse constraint at " + pos + ": " + expression);
    }
}
