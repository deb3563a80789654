package com.miremex.engine;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Stream helpers, inherited by {@link UtilitiesCollection}.
 */
public class UtilitiesStream {

    protected UtilitiesStream() {
    }

    /**
     * Returns a stream of the elements of all the given collections, in turn (null collections are
     * skipped)
     */
    @SafeVarargs
    public static <T> Stream<T> streamOfElements(Collection<? extends T>... collections) {
        return Arrays.stream(collections).filter(Objects::nonNull).flatMap(Collection::stream);
    }
}
