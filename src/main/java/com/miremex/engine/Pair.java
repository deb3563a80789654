/*
 * Holds two values, either of which may be null, as an immutable serializable pair. Equality and
 * hash code depend on both values, so pairs can serve as map keys.
 */
package com.miremex.engine;

import java.io.Serializable;

/**
 * Utility class to store arbitrary two objects in, well, one Object
 */
public final class Pair<FIRST,SECOND>
    implements Serializable, Cloneable
{

    private static final long serialVersionUID = 3839968729638806881L;

    /**
     * Same as the constructor, but lets the type arguments be inferred from the call.
     */
    public static <F,S> Pair<F,S> of(F first, S second) {
        return new Pair<F,S>(first,second);
    }

    private final FIRST first;
    private final SECOND second;

    public Pair(FIRST first, SECOND second) {
        super();
        this.first = first;
        this.second = second;
    }

    public FIRST getFirst() {
        return first;
    }

    public SECOND getSecond() {
        return second;
    }

    @Override public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null field adds 0, so for two null fields the hash is 31 * (31 * 1 + 0) + 0 = 961.
        result = prime * result + ((first == null) ? 0 : first.hashCode());
        result = prime * result + ((second == null) ? 0 : second.hashCode());
        return result;
    }

    @Override public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match, so a Pair never equals an object of another type.
        if (getClass() != obj.getClass())
            return false;
        Pair<?,?> other = (Pair<?,?>) obj;
        // Two null firsts count as equal; otherwise the first value's own equals decides.
        if (first == null) {
            if (other.first != null)
                return false;
        } else if (!first.equals(other.first))
            return false;
        if (second == null) {
            if (other.second != null)
                return false;
        } else if (!second.equals(other.second))
            return false;
        return true;
    }

    @Override public Object clone()
        throws CloneNotSupportedException
    {
        // Shallow copy: the clone shares the same first and second objects.
        return super.clone();
    }

    /**
     * Prints as (first,second) with null shown as "null"; for example, Pair.of(1, "a") gives
     * (1,a).
     */
    @Override public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        builder.append(first);
        builder.append(",");
        builder.append(second);
        builder.append(")");
        return builder.toString();
    }

}
