package com.miremex.engine.internal;

import java.util.ListIterator;

/**
 * List iterator that is also a {@link ChangeAwareIterator}.
 *
 * @param <E> type of elements in iterator.
 */
public interface ExtendedListIterator<E> extends ChangeAwareIterator<E>, ListIterator<E> {
}
