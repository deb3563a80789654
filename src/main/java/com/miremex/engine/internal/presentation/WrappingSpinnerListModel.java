package com.miremex.engine.internal.presentation;

import java.util.List;

import javax.swing.SpinnerListModel;

/**
 * <p>
 * A model for a <code>JSpinner</code> which represents a sequence of values and wraps around at both
 * ends of the sequence.
 */
public final class WrappingSpinnerListModel extends SpinnerListModel
{
    private static final long serialVersionUID = 4564759725207817309L;

    /**
     * Constructs a model with the default list of values.
     */
    public WrappingSpinnerListModel()
    {
        super();
    }

    /**
     * Constructs a wrapping model backed by the given values.
     */
    public WrappingSpinnerListModel(Object[] values)
    {
        super(values);
    }

    /**
     * Constructs a wrapping model backed by the given values.
     */
    public WrappingSpinnerListModel(List<?> values)
    {
        super(values);
    }

    /**
     * This method gets element that follows the current position.
     * <p>
     * if the current value is the last element of underlying list, then the first element will be
     * returned.
     * 
     * @return returns an element that follows the current position
     */
    @Override
    public Object getNextValue()
    {
        List values = getList();
        // The last element is found by identity (!=), not equals, so an equal but distinct value
        // does not wrap. An empty list defers to the superclass. With one element, the next value
        // is that same element.
        return (values.isEmpty() || getValue() != values.get(values.size() - 1)
                ? super.getNextValue() : values.get(0));
    }

    /**
     * This method gets element that precedes the current position.
     * <p>
     * if the current value is the first element of underlying list, then the last element will be
     * returned.
     * 
     * @return returns an element that precedes the current position
     */
    @Override
    public Object getPreviousValue()
    {
        List values = getList();
        // The first element is found by identity, as in getNextValue. With one element, the
        // previous value is that same element.
        return (values.isEmpty() || getValue() != values.get(0)
                ? super.getPreviousValue() : values.get(values.size() - 1));
    }
}
