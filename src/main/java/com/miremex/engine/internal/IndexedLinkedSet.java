/*
 * Combines LinkedHashSet's uniqueness and insertion order with read-only List-style index access.
 * get and remove(int) go through one cached Cursor that remembers its last index and iterator, so
 * a walk to a higher index continues from there, while a lower index restarts from the head. The
 * removal paths remove, removeAll, retainAll, clear and iterator remove reset the cursor.
 * Additions do not, so the cursor relies on its iterator's ConcurrentModificationException to
 * notice and start over. Index-based insertion and replacement, list iterators and subList throw
 * UnsupportedOperationException.
 */
package com.miremex.engine.internal;

import com.miremex.engine.internal.presentation.SharedUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;

// insertion-ordered set with index-based access through a cached cursor
public class IndexedLinkedSet<E> extends LinkedHashSet<E> implements List<E> {
    private static final long serialVersionUID = 2658519390528212908L;

    /**
     * Transient and bound to this instance, so readObject and clone must build a fresh one before
     * any index access.
     */
    private transient IndexedLinkedSet<E>.Cursor cursor;

    private void resetCursor() {
        cursor = new Cursor();
    }

    public IndexedLinkedSet() {
        resetCursor();
    }

    public IndexedLinkedSet(Collection<? extends E> c) {
        super(c);
        resetCursor();
    }

    public IndexedLinkedSet(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
        resetCursor();
    }

    public IndexedLinkedSet(int initialCapacity) {
        super(initialCapacity);
        resetCursor();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object clone() {
        // super.clone is shallow and would share the original's cursor, which walks the original
        // set; resetting gives the clone its own.
        IndexedLinkedSet<E> clone = (IndexedLinkedSet<E>) super.clone();
        clone.resetCursor();
        return clone;
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
        throw new UnsupportedOperationException("Unsupported operation. Please use addAll( collection ) instead");
    }

    @Override
    public E get(int index) {
        // Example: get(2) followed by get(5) takes three steps from the cached position, while a
        // later get(1) restarts from the head. An index outside 0 to size minus one throws
        // IndexOutOfBoundsException.
        Cursor cursor = this.cursor;
        cursor.seek(index);
        return cursor.current;
    }

    @Override
    public E set(int index, E element) {
        throw new UnsupportedOperationException("The only supported index-based operations are get(index), remove(index) and indexOf()");
    }

    @Override
    public void add(int index, E element) {
        throw new UnsupportedOperationException("The only supported index-based operations are get(index), remove(index) and indexOf()");
    }

    @Override
    public E remove(int index) {
        Cursor cursor = this.cursor;
        cursor.seek(index);
        // Removes through the cursor's iterator, and the cursor then moves to the successor under
        // the same index. Example: for a set of size 4, remove(1) leaves the former third element
        // as current at index 1, so get(1) needs no new walk.
        return cursor.removeAndReturnCurrent();
    }

    @Override
    public int indexOf(Object o) {
        // The index is not incremented on break, so it stops at the match; with no match it ends
        // equal to size, which maps to -1.
        int index = 0;
        if (o != null) {
            for (Iterator<E> it = iterator(); it.hasNext(); index++)
                if (o.equals(it.next()))
                    break;
        } else {
            for (Iterator<E> it = iterator(); it.hasNext(); index++)
                if (it.next() == null)
                    break;
        }
        return index < size() ? index : -1;
    }

    @Override
    public int lastIndexOf(Object o) {
        // A set holds each element at most once, so this gives the same answer as indexOf, but
        // only after scanning the whole set.
        int lastIndex = -1;
        int index = 0;
        if (o != null) {
            for (E e : this) {
                if (o.equals(e)) {
                    lastIndex = index;
                }
                index++;
            }
        } else {
            for (E e : this) {
                if (e == null) {
                    lastIndex = index;
                }
                index++;
            }
        }
        return lastIndex;
    }

    @Override
    public ListIterator<E> listIterator() {
        throw new UnsupportedOperationException("ListIterator isn't supported. Please use iterator() instead.");
    }

    @Override
    public ListIterator<E> listIterator(int index) {
        throw new UnsupportedOperationException("ListIterator isn't supported. Please use iterator() instead.");
    }

    @Override
    public List<E> subList(int fromIndex, int toIndex) {
        throw new UnsupportedOperationException("ListIterator isn't supported. Please use iterator() instead.");
    }

    @Override
    public Iterator<E> iterator() {
        // Wrapped so that removal through the iterator also resets the cursor.
        return new SetIterator(super.iterator());
    }

    @Override
    public boolean remove(Object o) {
        // The cursor is reset only if the set actually changed, so an unsuccessful remove keeps
        // the cached position.
        boolean removed = super.remove(o);
        if (removed) {
            cursor.reset();
        }
        return removed;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        boolean removed = super.removeAll(c);
        if (removed) {
            cursor.reset();
        }
        return removed;
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        boolean removed = super.retainAll(c);
        if (removed) {
            cursor.reset();
        }
        return removed;
    }

    @Override
    public void clear() {
        super.clear();
        // Reset unconditionally because no cached position survives clearing.
        cursor.reset();
    }

    private class Cursor {
        /**
         * An index of -1 means there is no live iterator; otherwise current is the element at
         * index.
         */
        int index = -1;
        E current;

        private Iterator<E> iterator;

        void seek(int index) {
            if(index < 0 || index >= size()){
                throw new IndexOutOfBoundsException(SharedUtils.formatSafe("Index %d is out of bounds (collection size is %d)", index, size()));
            }

            // Restarts from the head when no iterator exists or the target lies behind the cached
            // position, since the iterator only moves forward.
            if (this.index == -1 || this.index > index) {
                iterator = IndexedLinkedSet.super.iterator();
                current = iterator.next();
                this.index = 0;
            }

            try {
                // A ConcurrentModificationException here means the set changed through a path that
                // did not reset the cursor; the retry then starts from the head.
                while (this.index < index) {
                    current = iterator.next();
                    this.index++;
                }
            } catch (ConcurrentModificationException ignore) {
                // the cursor is out of sync with the set: restart from the beginning
                reset();
                seek( index );
            }
        }

        /**
         * Requires a seek just before the call so that current and the iterator point at the
         * element to remove.
         */
        public E removeAndReturnCurrent() {
            E removed = current;
            try {
                iterator.remove();
            } catch (ConcurrentModificationException ignore) {
                // the cursor is out of sync with the set: restart from the beginning
                int index = this.index;
                // The retry re-seeks the same index on the current contents, so the element
                // removed is whatever now sits there.
                reset();
                seek( index );
                removed = current;
                iterator.remove();
            }
            // Advancing keeps index naming current; if the removed element was the last one, no
            // element exists at that index and the cursor is reset.
            if(iterator.hasNext()) {
                current = iterator.next();
            } else {
                reset();
            }
            return removed;
        }

        public void reset() {
            index = -1;
            current = null;
            iterator = null;
        }
    }

    /**
     * Delegates every call unchanged; only remove adds the cursor reset.
     */
    private class SetIterator implements Iterator<E>{
        private final Iterator<E> delegate;

        private SetIterator(Iterator<E> iterator) {
            this.delegate = iterator;
        }

        @Override
        public boolean hasNext() {
            return delegate.hasNext();
        }

        @Override
        public E next() {
            return delegate.next();
        }

        @Override
        public void remove() {
            delegate.remove();
            cursor.reset();
        }
    }

    /**
     * The cursor is transient and therefore null after default deserialization, so it is rebuilt
     * before any index access can run.
     */
    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        resetCursor();
    }
}
