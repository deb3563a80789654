package com.miremex.engine.optimization.optquest;

import com.miremex.engine.optimization.IVariable;
import com.opttek.optquest.COptQuestVariable;

/**
 * A parameter of the optimization over an OptQuest variable. Values go to OptQuest as doubles and
 * come back converted to the parameter's type.
 */
public abstract class OptQuestVariable implements IVariable {
    private final COptQuestVariable oqVariable;

    OptQuestVariable(COptQuestVariable oqVariable) {
        this.oqVariable = oqVariable;
    }

    public COptQuestVariable getOQVariable() {
        return oqVariable;
    }

    public String getName() {
        return oqVariable.GetName();
    }

    @Override
    public void setName(String name) {
        oqVariable.SetName(name);
    }

    /**
     * Converts a value of the parameter (a number, or a boolean as 1/0) to the double OptQuest uses.
     */
    public double convertToDouble(Object value) {
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).doubleValue();
    }

    /**
     * Converts OptQuest's double to a value of the parameter.
     */
    public Object convertToObject(double value) {
        return value;
    }
}
