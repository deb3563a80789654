package com.miremex.engine.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A list that holds references to its iterators and automatically updates them when elements are added or removed.
 */
public class TrackedList<E> extends ArrayList<E> {

	private static final long serialVersionUID = 5829465835793600985L;

	private final boolean readOnly;

	/**
	 * Created on the first tracked iterator; while null, mutators skip notification. Transient, so
	 * a deserialized list starts with no iterators.
	 */
	private transient Set<TrackedIterator> iterators;

	public TrackedList() {
		this(false);
	}

	public TrackedList(Collection<? extends E> collection) {
		this(collection, false);
	}

	public TrackedList(int initialCapacity) {
		this(initialCapacity, false);
	}

	public TrackedList(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public TrackedList(Collection<? extends E> collection, boolean readOnly) {
		super(collection);
		this.readOnly = readOnly;
	}

	public TrackedList(int initialCapacity, boolean readOnly) {
		super(initialCapacity);
		this.readOnly = readOnly;
	}

	/**
	 * Returns a tracked iterator.
	 * These iterators are aware of all changes made to the underlying list.
	 * To free the iterator, call ChangeAwareIterator.release as soon as it is no longer needed.
	 *
	 * @return a tracked iterator
	 */
	public ChangeAwareIterator<E> trackedIterator() {
		return new TrackedIterator();
	}

	/**
	 * Returns a tracked list iterator starting at the beginning of the list.
	 * These iterators are aware of all changes made to the underlying list.
	 * To free the iterator, call ChangeAwareIterator.release as soon as it is no longer needed.
	 *
	 * @return a tracked list iterator starting at the beginning of the list.
	 */
	public ExtendedListIterator<E> trackedListIterator() {
		return trackedListIterator(0);
	}

	/**
	 * Returns a tracked list iterator starting at the given index of the list.
	 * These iterators are aware of all changes made to the underlying list.
	 * To free the iterator, call ChangeAwareIterator.release as soon as it is no longer needed.
	 *
	 * @param index Index of the first element to be iterated
	 * @return a tracked list iterator starting at the given index
	 */
	public ExtendedListIterator<E> trackedListIterator(int index) {
		if (index < 0 || index > size())
			throw new IndexOutOfBoundsException("Index: " + index);
		return new TrackedListIterator(index);
	}

	private void checkWritable() {
		if (readOnly) {
			throw new UnsupportedOperationException(Messages.READ_ONLY_ERROR);
		}
	}

	@Override
	public Iterator<E> iterator() {
		Iterator<E> iter = super.iterator();
		if (readOnly) {
			iter = new ReadOnlyIterator<E>(iter);
		}
		return iter;
	}

	@Override
	public ListIterator<E> listIterator() {
		return listIterator(0);
	}

	@Override
	public ListIterator<E> listIterator(int index) {
		ListIterator<E> iter = super.listIterator(index);
		if (readOnly) {
			iter = new UnmodifiableListIterator<E>(iter);
		}
		return iter;
	}

	@Override
	public boolean add(E element) {
		// The appended element lands at the old size, so the index must be read before super.add.
		int index = size();
		boolean result = super.add(element);
		if (iterators != null) {
			// Read after the change so each iterator resyncs to the new count and its next call
			// does not throw ConcurrentModificationException.
			int modCount = this.modCount;
			for (TrackedIterator iter : iterators) {
				iter.onInsert(index, modCount);
			}
		}
		return result;
	}

	@Override
	public void add(int index, E element) {
		super.add(index, element);
		if (iterators != null) {
			int modCount = this.modCount;
			for (TrackedIterator iter : iterators) {
				iter.onInsert(index, modCount);
			}
		}
	}

	@Override
	public boolean addAll(Collection<? extends E> collection) {
		int index = size();
		boolean result = super.addAll(collection);
		if (iterators != null) {
			int modCount = this.modCount;
			for (TrackedIterator iter : iterators) {
				iter.onInsertAll(index, collection.size(), modCount);
			}
		}
		return result;
	}

	@Override
	public boolean addAll(int index, Collection<? extends E> collection) {
		boolean result = super.addAll(index, collection);
		if (iterators != null) {
			int modCount = this.modCount;
			for (TrackedIterator iter : iterators) {
				iter.onInsertAll(index, collection.size(), modCount);
			}
		}
		return result;
	}

	@Override
	public void clear() {
		// onRemoveRange takes an inclusive last index, hence size-1; an empty list gives -1, which
		// leaves a cursor at 0 untouched.
		int size = size() - 1;
		super.clear();
		if (iterators != null) {
			int modCount = this.modCount;
			for (TrackedIterator iter : iterators) {
				iter.onRemoveRange(0, size, modCount);
			}
		}
	}

	@Override
	public Object clone() {
		TrackedList<E> clone = (TrackedList<E>) super.clone();
		// super.clone copies fields shallowly; without this the clone would share the original's
		// iterator set and notify iterators of the other list.
		clone.iterators = null;
		return clone;
	}

	@Override
	public E remove(int index) {
		E removed = super.remove(index);
		if (iterators != null) {
			int modCount = this.modCount;
			for (TrackedIterator iter : iterators) {
				iter.onRemove(index, modCount);
			}
		}
		return removed;
	}

	@Override
	public boolean remove(Object o) {
		int index = indexOf(o);
		if (index < 0) {
			return false;
		} else {
			// Goes through remove(int) so registered iterators are notified.
			remove(index);
			return true;
		}
	}

	@Override
	protected void removeRange(int from, int to) {
		super.removeRange(from, to);
		if (iterators != null) {
			int modCount = this.modCount;
			for (TrackedIterator iter : iterators) {
				iter.onRemoveRange(from, to - 1, modCount);
			}
		}
	}

	@Override
	public E set(int index, E element) {
		E removed = super.set(index, element);
		if (iterators != null) {
			int modCount = this.modCount;
			for (TrackedIterator iter : iterators) {
				iter.onSet(index, modCount);
			}
		}
		return removed;
	}

	/**
	 * Iterator over the live list. Each change made through this list's mutators shifts cursor and
	 * lastReturned and resyncs expectedModCount. It stays in the set, and keeps receiving updates,
	 * until release is called.
	 */
	private class TrackedIterator implements ChangeAwareIterator<E> {

		int cursor = 0;

		int lastReturned = -1;

		int expectedModCount;

		public TrackedIterator() {
			this.expectedModCount = modCount;
			if (iterators == null) {
				iterators = new HashSet<TrackedIterator>();
			}
			iterators.add(this);
		}

		public boolean hasNext() {
			return cursor != size();
		}

		public E next() {
			checkModCount();
			try {
				E next = get(cursor);
				lastReturned = cursor;
				cursor++;
				return next;
			} catch (IndexOutOfBoundsException e) {
				checkModCount();
				throw new NoSuchElementException();
			}
		}

		public void remove() {
			checkWritable();
			if (lastReturned == -1) {
				throw new IllegalStateException();
			}
			checkModCount();
			try {
				// The onRemove callback this triggers on this same iterator moves cursor back and
				// clears lastReturned, so a second remove() without another next() throws
				// IllegalStateException.
				TrackedList.this.remove(lastReturned);
			} catch (IndexOutOfBoundsException e) {
				throw new ConcurrentModificationException();
			}
		}

		final void checkModCount() {
			if (modCount != expectedModCount) {
				throw new ConcurrentModificationException();
			}
		}

		public void onRemove(int index, int modCount) {
			if (index < cursor) {
				cursor--;
				if (index == lastReturned) {
					lastReturned = -1;
				} else if (lastReturned != -1) {
					lastReturned--;
				}
			}
			expectedModCount = modCount;
		}

		public void onRemoveRange(int from, int to, int modCount) {
			if (cursor > from) {
				// The upper bound is inclusive. Example: from=2, to=4 with cursor=6 gives delta 3
				// and cursor 3; with cursor=3 it gives delta 1 and cursor 2.
				int delta = Math.min(cursor, to + 1) - from;
				cursor -= delta;
				if (lastReturned > to) {
					lastReturned -= delta;
				} else {
					lastReturned = -1;
				}
			}
			expectedModCount = modCount;
		}

		public void onInsert(int index, int modCount) {
			// An insert at the cursor position lands before the cursor, so next() does not return
			// the new element. A lastReturned at or before the insert index is cleared, and remove
			// or set then throws IllegalStateException.
			if (cursor >= index) {
				cursor++;
				if (lastReturned > index) {
					lastReturned++;
				} else {
					lastReturned = -1;
				}
			}
			expectedModCount = modCount;
		}

		public void onInsertAll(int index, int delta, int modCount) {
			if (cursor >= index) {
				cursor += delta;
				if (lastReturned > index) {
					lastReturned += delta;
				} else {
					lastReturned = -1;
				}
			}
			expectedModCount = modCount;
		}

		public void onSet(int index, int modCount) {
			expectedModCount = modCount;
		}

		@Override
		public final void release() {
			iterators.remove(this);
		}

	}

	private class TrackedListIterator extends TrackedIterator implements ExtendedListIterator<E> {

		TrackedListIterator(int index) {
			super();
			// Set after super() has registered the iterator with cursor 0.
			this.cursor = index;
		}

		public boolean hasPrevious() {
			return cursor != 0;
		}

		public E previous() {
			checkModCount();
			try {
				int i = cursor - 1;
				E previous = get(i);
				// After previous(), lastReturned equals cursor, a case the base onRemove (index <
				// cursor only) does not cover; the overrides below clear it for that case.
				cursor = lastReturned = i;
				return previous;
			} catch (IndexOutOfBoundsException e) {
				checkModCount();
				throw new NoSuchElementException();
			}
		}

		public int nextIndex() {
			return cursor;
		}

		public int previousIndex() {
			return cursor - 1;
		}

		public void set(E e) {
			checkWritable();
			if (lastReturned == -1) {
				throw new IllegalStateException();
			}
			checkModCount();
			try {
				TrackedList.this.set(lastReturned, e);
			} catch (IndexOutOfBoundsException ex) {
				throw new ConcurrentModificationException();
			}
		}

		public void add(E e) {
			checkWritable();
			checkModCount();
			try {
				// onInsert with index == cursor moves the cursor past the new element, so next()
				// returns the element that followed it.
				TrackedList.this.add(cursor, e);
			} catch (IndexOutOfBoundsException ex) {
				throw new ConcurrentModificationException();
			}
		}

		public void onRemove(int index, int modCount) {
			// Covers removing the element at lastReturned == cursor, reached through previous().
			if (lastReturned == index) {
				lastReturned = -1;
			}
			super.onRemove(index, modCount);
		}

		public void onRemoveRange(int from, int to, int modCount) {
			if (lastReturned >= from && lastReturned <= to) {
				lastReturned = -1;
			}
			super.onRemoveRange(from, to, modCount);
		}

	}

}
