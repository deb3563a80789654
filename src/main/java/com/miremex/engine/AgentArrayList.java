/*
 * Keeps agents in a tracked array list and speeds up index look-ups with a one-entry cache.
 * indexOfAgent remembers the last object asked for and its index, so a look-up that moves one slot
 * forward or back costs a single identity comparison instead of a scan. _add and _remove keep that
 * cache in line with the list, while reads, iteration and streams go straight to the list.
 */
package com.miremex.engine;

import com.miremex.engine.internal.ChangeAwareIterator;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.TrackedList;

import java.util.Iterator;
import java.util.Random;
import java.util.stream.Stream;

/**
 * Agent list backed by an array-based list.
 * 
 * @param <E> the class of contained agents
 */
public class AgentArrayList<E extends Agent> extends AgentList<E> {
	private static final long serialVersionUID = -2133625258338586328L;

	private final TrackedList<E> items;
	/**
	 * Last object passed to indexOfAgent and the index found for it; a cachedIndex of -1 records a
	 * miss.
	 */
	private transient Object cachedAgent = null;
	private transient int cachedIndex;
	
	public AgentArrayList(Agent owner) {
		super(owner);
		items = new TrackedList<E>();
	}

	@MireMexInternalCodegenAPI
	@Override
	public void _add(E agent) {
    	if (agent == null) 
    		throw new IllegalArgumentException(Messages.NULL_AGENT);

    	items.add(agent);
		// If this agent was looked up and not found, it now sits at the end, e.g. adding it to a
		// list of 4 agents places it at index 4.
		if (cachedAgent == agent && cachedIndex == -1) cachedIndex = items.size() - 1;
	}
	
	@MireMexInternalCodegenAPI
	@Override
	public boolean _remove(Agent agent) {
		int idx = indexOfAgent(agent);
		
		if(idx < 0) return false;
		
		// indexOfAgent has just cached this agent at idx, so the cache is dropped here before the
		// removal shifts later indices down.
		if (idx <= cachedIndex) cachedAgent = null;
		items.remove(idx);
		
		return true;
	}
	
	@Override
	Agent[] toAgentArray() {
		return items.toArray(new Agent[items.size()]);
	}

    @Override
	public E get(int index) {
		return items.get(index);
	}

	@Override
	public boolean contains(Object o) {
		return items.contains(o);
	}

	@Override
	public boolean isEmpty() {
		return items.isEmpty();
	}

	@Override
	public Iterator<E> iterator() {
		return items.iterator();
	}
	
	@Override
	public Stream<E> stream() {
		return items.stream();
	}

	@Override
	ChangeAwareIterator<E> createIterator() {
		return items.trackedIterator();
	}

	@Override
	public int size() {
		return items.size();
	}
	
	/**
	 * Looks up the index of the given object, checking the neighbours of the last found position first.
	 */
	@Override
	int indexOfAgent(Object o) {
		if (cachedAgent == null) {
			cachedAgent = o;
			cachedIndex = items.indexOf(o);
		} else if (cachedAgent != o) {
			// Neighbour checks compare by identity; e.g. with the cache at index 2, a look-up of
			// the agent at index 3 returns without scanning.
			if ((cachedIndex + 1 < items.size()) && items.get(cachedIndex + 1) == o) {
				cachedIndex++;
			} else if (cachedIndex > 0 && items.get(cachedIndex - 1) == o) {
				cachedIndex--;
			} else {
				cachedIndex = items.indexOf(o);
			}
			cachedAgent = o;
		}
		return cachedIndex;
	}

	@Override
	public E random(Random source) {
		int size = items.size();
		if (size == 0) return null;
		else {
			int randomIndex = Utilities.uniform_discr(0, size - 1, source);
			return items.get(randomIndex);
		}
	}

	@Override
	public String toString() {
		return items.toString();
	}
}
