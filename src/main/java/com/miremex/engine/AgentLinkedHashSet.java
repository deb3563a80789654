/*
 * Keeps agents in insertion order in a linked hash set and adds positional access on top of it.
 * get walks an iterator to the requested position and keeps that iterator, so ascending reads
 * continue from the last position; indexOfAgent scans by identity and caches its answer. _add and
 * _remove clear both caches and notify every live ModCheckedIterator, which rebuilds its
 * underlying iterator and finds its place again, so a loop can go on while the list changes.
 */
package com.miremex.engine;

import com.miremex.engine.internal.ChangeAwareIterator;
import com.miremex.engine.internal.EncodedText;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.ReadOnlyIterator;
import com.miremex.engine.internal.presentation.SharedUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Represents the agent list backed by LinkedHashSet.
 */
public class AgentLinkedHashSet<E extends Agent> extends AgentList<E> {
	private static final long serialVersionUID = 2842716364488022989L;
	
	private final Set<E> agents;

	/**
	 * Live ModCheckedIterator instances, created lazily; each is notified by _add and _remove
	 * until it calls release.
	 */
	private transient Set<ModCheckedIterator> iterators;

	/**
	 * Cache for get: the iterator left just after cachedAgent, which sits at cachedPos; a
	 * cachedPos of -1 means there is no cache.
	 */
	private transient Iterator<E> cachedIterator;
	private transient int cachedPos = -1;
	private transient E cachedAgent;
	/**
	 * Last indexOfAgent result, compared by identity. Add appends at the end and never shifts an
	 * existing index, so a removal clears cachedKey; an add clears it too, as it may hold a miss.
	 */
	private transient Object cachedKey = null;
	private transient int cachedIndex;

	private static final String messageFormat = new EncodedText(new long[]{
		-5362159816552458456L,
		6742985959419997346L,
		3073800010397631357L,
		2863774643726713315L,
		-456995097733749672L,
		6177086654563977480L,
		3067619971679870574L,
		1363491207712017846L,
		-767942772708431866L
	}).toString();
	
	public AgentLinkedHashSet(Agent owner) {
		super(owner);
		agents = new LinkedHashSet<E>();
	}

	@Override
	public boolean contains(Object o) {
		return agents.contains(o);
	}

	@Override
	public boolean isEmpty() {
		return agents.isEmpty();
	}

	@Override
	public Iterator<E> iterator() {
		return new ReadOnlyIterator<E>(agents.iterator());
	}
	
	@Override
	public Stream<E> stream() {
		return agents.stream();
	}
	
	@Override
	ChangeAwareIterator<E> createIterator() {
		return new ModCheckedIterator();
	}
	
	@Override
	public int size() {
		return agents.size();
	}

	@Override
	public E get(int index) {
		if (index < 0 || index >= agents.size()) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + agents.size());
		}

		E result;
		Iterator<E> iterator;
		int pos = cachedPos;
		// The cached iterator is reused only for positions at or after the cached one, e.g. with
		// the cache at 3, get(5) costs two next calls, while get(2) falls through to a walk from
		// the start.
		if (pos != -1 && index >= pos && (iterator = cachedIterator) != null && (result = cachedAgent) != null) {
			for (int i = pos; i < index; i++) {
				result = iterator.next();
			}
			// The walked result is stored only if cachedPos still holds the value read before the
			// walk.
			if (pos == cachedPos) {
				cachedPos = index;
				cachedAgent = result;

				return result;
			}
		}

		// The cache is switched off before the fresh walk so a failing next leaves no half-filled
		// entry; cachedPos is set last.
		cachedPos = -1;
		iterator = agents.iterator();
		for (int i = 0; i < index; i++) {
			iterator.next();
		}
		result = iterator.next();

		cachedAgent = result;
		cachedIterator = iterator;

		cachedPos = index;

		return result;
	}

	@Override
	int indexOfAgent(Object o) {
		if (o == cachedKey) return cachedIndex;

		if (o != cachedAgent) {
			cachedIndex = -1;

			int i = 0;

			// Linear scan by identity; a miss leaves -1, e.g. looking up C in A, B, C gives 2
			// after three steps.
			for (E agent : agents) {
				if (agent == o) {
					cachedIndex = i;

					break;
				}

				i++;
			}
		} else {
			cachedIndex = cachedPos;
		}

		cachedKey = o;

		return cachedIndex;
	}

	@MireMexInternalCodegenAPI
	@Override
	public void _add(E agent) {
    	if (agent == null) 
    		throw new IllegalArgumentException(Messages.NULL_AGENT);

		cachedPos = -1;
		cachedAgent = null;
		cachedIterator = null;

		// A duplicate leaves the set unchanged, so cachedKey and live iterators are left as they
		// are; only a real insertion invalidates them.
		if (agents.add(agent)) {
			// a cached "not found" for the added agent is out of date now
			cachedKey = null;
			iterateIterators: if ((iterators != null)) {
				Iterator<ModCheckedIterator> it = iterators.iterator();
				
				while (true) {
					if (!it.hasNext()) break iterateIterators;
					
					it.next().invalidate();
				}
			}
		}

		cachedPos = -1;
	}

	@MireMexInternalCodegenAPI
	@Override
	public boolean _remove(Agent agent) {
		cachedPos = -1;
		cachedAgent = null;
		cachedIterator = null;

		boolean rc = agents.remove(agent);

		if (rc) {
			cachedKey = null;

			iterateIterators: if (iterators != null) {
				Iterator<ModCheckedIterator> it = iterators.iterator();
				
				while (true) {
					if (!it.hasNext()) break iterateIterators;
					
					// Each live iterator is told which agent left so it can anchor on a neighbour
					// before its cursor is lost.
					it.next().onAgentRemoved(agent);
				}
			}
		}

		cachedPos = -1;

		return rc;
	}
	
	@Override
	Agent[] toAgentArray() {
		return agents.toArray(new Agent[agents.size()]);
	}

	@Override
	public String toString() {
		return agents.toString();
	}

	private class ModCheckedIterator implements ChangeAwareIterator<E> {
		private Iterator<E> delegate = null;
		/**
		 * cursorNext is the last returned agent and cursorPrev the one before; the iterator itself
		 * marks a cursor with nothing yet, and null marks a removed agent.
		 */
		Object cursorNext = this;
		Object cursorPrev = this;

		public ModCheckedIterator() {
			if (iterators == null) iterators = new HashSet<ModCheckedIterator>();

			// Each iterator stays referenced by the set until release() is called.
			iterators.add(this);
		}

		@Override
		public void release() {
			iterators.remove(this);
		}

		@Override
		public boolean hasNext() {
			resync();

			return delegate.hasNext();
		}

		@Override
		public E next() { return advance(); }

		public E advance() {
			resync();

			E next = delegate.next();

			cursorPrev = cursorNext;
			cursorNext = next;

			return next;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException(Messages.ITERATOR_REMOVE_NOT_SUPPORTED);
		}

		public void invalidate() {
			delegate = null;
		}

		public void onAgentRemoved(Agent agent) {
			// If the removed agent was one of the two cursors, that cursor is cleared and resync
			// runs now, while the other cursor can still serve as anchor; otherwise resync waits
			// until next use.
			delegate = null;

			if (agent == cursorNext) {
				cursorNext = null;

				resync();
			} else if (agent == cursorPrev) {
				cursorPrev = null;

				resync();
			}
		}

		/**
		 * Recreates the delegate iterator after a modification and moves it back to the last returned agent.
		 */
		private void resync() {
			if (delegate != null) return;

			delegate = agents.iterator();

			if (cursorNext == this) return;

			if (cursorPrev == this) {
				// The only returned element was removed, so the fresh iterator at the start is
				// already positioned correctly.
				if (cursorNext == null) {
					cursorNext = this;

					return;
				}

				// Exactly one agent was returned: the fresh iterator must meet it first, otherwise
				// the order changed and an exception is thrown.
				if (delegate.hasNext() && delegate.next() == cursorNext) return;

				throw new ConcurrentModificationException(SharedUtils.formatSafe(messageFormat, new EncodedText(new long[]{
					-4561652237195167289L,
					-7538982730335140154L,
					6028465769436823777L,
					7652877093007475813L,
					-7501382995243382563L,
					-5758686200014723286L
				}).toString()));
			} else {
				// Walks from the start to the anchor, rebuilding both cursors; e.g. A, B, C, D
				// with A and B returned and B removed: anchor A is found at the first step, so the
				// next call returns C.
				Object anchor = this.cursorNext != null? this.cursorNext : this.cursorPrev;

				if (anchor != null) {
					cursorNext = cursorPrev = this;

					E next;

					do {
						if (!delegate.hasNext()) throw new ConcurrentModificationException(SharedUtils.formatSafe(messageFormat, new EncodedText(new long[]{
							-2393270047557898860L,
							461756254138224006L,
							1752798840255805976L,
							8806906067707322525L
						}).toString()));

						next = delegate.next();

						cursorPrev = cursorNext;
						cursorNext = next;
					} while (next != anchor);

					return;
				}

				throw new ConcurrentModificationException(SharedUtils.formatSafe(messageFormat, new EncodedText(new long[]{
					5728045479056939680L,
					-4469294360417118281L,
					3137645258101502041L,
					1762061312597867729L,
					-1240472313019340912L,
					-3817567865975507702L
				}).toString()));
			}
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();

		// Deserialization does not run field initializers, so cachedPos would read 0; -1 disables
		// the get cache, and iterators stays null until an iterator is created.
		cachedPos = -1;
	}
}
