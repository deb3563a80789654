package com.miremex.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

/**
 * <p>
 * Application programming interface for operations with {@code Collection} and {@code Array} objects.
 * </p><p>
 * These utilities functions allow calculating common expressions such as max values in collection
 * or creating filtered collections.
 * </p><p>
 * The new code is more compact and readable
 * compared to the old approach that requires temporary collections to be declared.
 * <pre>
 * {@code
 * Agent bestAgent = null;
 * for (Agent a: population) {
 *    if (bestAgent == null || a.x &lt; bestAgent.x) {
 *        bestAgent = a;
 *    }
 * }
 * 
 * /// vs. 
 * 
 * Agent bestAgent = top(population, agent -> -agent.x);
 * }
 * </pre>
 * </p>
 * 
 */
public final class UtilitiesCollection extends UtilitiesStream {
    
    /**
     * Get a list of elements that match the predicate.
     * 
     * @param elements
     * @param predicate
     * @return a list of elements that match the predicate
     */
    public static <T> List<T> filter(final Iterable<T> elements, final Predicate<? super T> predicate) {
        // Both filter and findAll return a new list and leave the source unchanged. For an empty
        // source they return an empty list, never null.
        final List<T> list = createListFor(elements);
        for (final T elem: elements) {
            if (predicate.test(elem)) {
                list.add(elem);
            }
        }
        return list;
    }
    
    /**
     * Get a list of elements that match the predicate.
     * 
     * @param elements
     * @param predicate
     * @return a list of elements that match the predicate
     */
    public static <T> List<T> filter(final T[] elements, final Predicate<? super T> predicate) {
        final List<T> list = createList(elements.length);
        for (final T elem: elements) {
            if (predicate.test(elem)) {
                list.add(elem);
            }
        }
        return list;
    }
    
    /**
     * Get a list of elements that match the predicate.
     * 
     * @param elements
     * @param predicate
     * @return a list of elements that match the predicate
     */
    public static <T> List<T> findAll(final Iterable<T> elements, final Predicate<? super T> predicate) {
        final List<T> result = createListFor(elements);
        for (final T elem : elements) {
            if (predicate.test(elem)) {
                result.add(elem);
            }
        }
        return result;
    }
    
    /**
     * Get a list of elements that match the predicate.
     * 
     * @param elements
     * @param predicate
     * @return a list of elements that match the predicate
     */
    public static <T> List<T> findAll(final T[] elements, final Predicate<? super T> predicate) {
        final List<T> result = createList(elements.length);
        for (final T elem : elements) {
            if (predicate.test(elem)) {
                result.add(elem);
            }
        }
        return result;
    }
    
    /**
     * Get the first element that matches the predicate.
     * 
     * @param elements
     * @param predicate
     * @return The first element matching the predicate or {@code null}
     * if no such element is found.
     */
    public static <T> T findFirst(final Iterable<T> elements, final Predicate<? super T> predicate) {
        for (final T elem : elements) {
            if (predicate.test(elem)) {
                return elem;
            }
        }
        // A null result is also returned when the matching element itself is null.
        return null;
    }
    
    /**
     * Get the first element that matches the predicate.
     * 
     * @param elements
     * @param predicate
     * @return The first element matching the predicate or {@code null}
     * if no such element is found.
     */
    public static <T> T findFirst(final T[] elements, final Predicate<? super T> predicate) {
        for (final T elem : elements) {
            if (predicate.test(elem)) {
                return elem;
            }
        }
        return null;
    }
    
    /**
     * Get the index of the first element that matches the predicate.
     * 
     * @param elements
     * @param predicate
     * @return The index of the first element matching the predicate or -1
     * if no such element is found.
     */
    public static <T> int indexOfFirst(final Iterable<T> elements, final Predicate<? super T> predicate) {
        int idx = 0;
        for (final T elem: elements) {
            if (predicate.test(elem)) {
                return idx;
            }
            idx++;
        }
        // The index counts iteration order, so for unordered collections it is only as stable as
        // their iterator.
        return -1;
    }
    
    /**
     * Get the index of the first element that matches the predicate.
     * 
     * @param elements
     * @param predicate
     * @return The index of the first element matching the predicate or -1
     * if no such element is found.
     */
    public static <T> int indexOfFirst(final T[] elements, final Predicate<? super T> predicate) {
        for (int i = 0; i < elements.length; i++) {
            if (predicate.test(elements[i])) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Count values matching the predicate.
     * 
     * @param elements
     * @param predicate
     * @return The number of elements in the collection that correspond to the 
     * specified predicate.
     */
    public static <T> int count(final Iterable<T> elements, final Predicate<? super T> predicate) {
        int count = 0;
        for (final T elem : elements) {
            if (predicate.test(elem)) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Get the maximum value in the collection, based on the result of mapping 
     * each element to a double value. If the collection is empty, this method
     * returns {@link Double#NEGATIVE_INFINITY}.
     * 
     * @param elements
     * @param mapFun
     * 
     * @return the maximum value in the collection
     * @see #maxWhere(Iterable, ToDoubleFunction, Predicate)
     */
    public static <T> double max(
            final Iterable<T> elements, 
            final ToDoubleFunction<? super T> mapFun
            ) {
        // A NaN from mapFun makes Math.max return NaN, and the result stays NaN for the rest of
        // the loop.
        double result = Double.NEGATIVE_INFINITY;
        for (final T item : elements) {
            result = Math.max(result, mapFun.applyAsDouble(item));
        }
        return result;
    }
        
    /**
     * Get the maximum value in the collection, based on the result of mapping 
     * each element to a double value. If condition is {@code false} the element is ignored. If the collection is empty, this method
     * returns {@link Double#NEGATIVE_INFINITY}.
     * 
     * @param elements
     * @param mapFun
     * @param predicate
     * 
     * @return the maximum value in the collection
     */
    public static <T> double maxWhere(
            final Iterable<T> elements, 
            final ToDoubleFunction<? super T> mapFun,
            final Predicate<? super T> predicate
            ) {
        double result = Double.NEGATIVE_INFINITY;
        for (final T item : elements) {
            if (predicate.test(item)) {
                result = Math.max(result, mapFun.applyAsDouble(item));
            }
        }
        return result;
    }
    
    /**
     * Get the minimum value in the collection, based on the result of mapping 
     * each element to a double value. If the collection is empty, this method
     * returns {@link Double#POSITIVE_INFINITY}.
     * 
     * @param elements
     * @param mapFun
     * 
     * @return the minimum value in the collection
     * @see #minWhere(Iterable, ToDoubleFunction, Predicate)
     */
    public static <T> double min(
            final Iterable<T> elements, 
            final ToDoubleFunction<? super T> mapFun
            ) {
        // A NaN from mapFun makes Math.min return NaN, and the result stays NaN for the rest of
        // the loop.
        double result = Double.POSITIVE_INFINITY;
        for (final T item : elements) {
            result = Math.min(result, mapFun.applyAsDouble(item));
        }
        return result;
    }
        
    /**
     * Get the minimum value in the collection, based on the result of mapping 
     * each element to a double value. If condition is {@code false} the element is ignored. If the collection is empty, this method
     * returns {@link Double#POSITIVE_INFINITY}.
     * 
     * @param elements
     * @param mapFun
     * @param predicate
     * 
     * @return the minimum value in the collection
     */
    public static <T> double minWhere(
            final Iterable<T> elements, 
            final ToDoubleFunction<? super T> mapFun,
            final Predicate<? super T> predicate
            ) {
        double result = Double.POSITIVE_INFINITY;
        for (final T item : elements) {
            if (predicate.test(item)) {
                result = Math.min(result, mapFun.applyAsDouble(item));
            }
        }
        return result;
    }
    
    /**
     * Get the sum of values in the collection, based on the result of mapping 
     * each element to a double value. If the collection is empty, this method
     * returns {@code 0.0}.
     * 
     * @param elements
     * @param mapFun
     * 
     * @return the sum of values in the collection
     */
    public static <T> double sum(
            final Iterable<T> elements, 
            final ToDoubleFunction<? super T> mapFun
            ) {
        double result = 0.0;
        for (final T item : elements) {
            result += mapFun.applyAsDouble(item);
        }
        return result;
    }
    
    /**
     * Get the sum of values in the collection, based on the result of mapping 
     * each element to a double value. If condition is {@code false} the element is ignored.
     * If the collection is empty, this method returns {@code 0.0}.
     * 
     * @param elements
     * @param mapFun
     * @param predicate
     * 
     * @return the sum of values in the collection
     */
    public static <T> double sumWhere(
            final Iterable<T> elements, 
            final ToDoubleFunction<? super T> mapFun,
            final Predicate<? super T> predicate
            ) {
        double result = 0.0;
        for (final T item : elements) {
            if (predicate.test(item)) {
                result += mapFun.applyAsDouble(item);
            }
        }
        return result;
    }
    
    /**
     * Calculate the average of values in the collection, based on the result 
     * of mapping each element to a double value.
     * 
     * @param elements
     * @param mapFun
     * 
     * @return the average of values in the collection
     * @see #averageWhere(Iterable, ToDoubleFunction, Predicate) 
     */
    public static <T> double average(
            final Iterable<T> elements, 
            final ToDoubleFunction<? super T> mapFun
            ) {
        double result = 0.0;
        int count = 0;
        for (final T item : elements) {
            result += mapFun.applyAsDouble(item);
            count++;
        }
        // An empty collection gives 0.0 / 0, which is NaN, not an exception. Example: values 2, 4
        // and 9 give 15 / 3 = 5.0.
        return result / count;
    }
    
    /**
     * Calculate the average of values in the collection, based on the result 
     * of mapping each element to a double value. 

     * <p>
     * If condition is {@code false} the element is ignored for the average and 
     * the total count in the denominator.
     * </p>
     * 
     * @param elements
     * @param mapFun
     * @param predicate
     * 
     * @return the average of values in the collection
     */
    public static <T> double averageWhere(
            final Iterable<T> elements, 
            final ToDoubleFunction<? super T> mapFun,
            final Predicate<? super T> predicate
            ) {
        double result = 0.0;
        int count = 0;
        for (final T item : elements) {
            if (predicate.test(item)) {
                result += mapFun.applyAsDouble(item);
                count++;
            }
        }
        // If no element passes the predicate the count is 0 and the result is NaN.
        return result / count;
    }
    
    /**
     * Get an element from collection with maximum evaluated metric.
     * 
     * @param elements
     * @param metric
     * 
     * @return element from collection with maximum evaluated metric, or {@code null} if 
     * empty collection is specified
     */
    public static <T> T top(
            final Iterable<T> elements, 
            final ToDoubleFunction<? super T> metric
            ) {
        // The strict comparison keeps the first element among equal maxima. Elements whose metric
        // is NaN or negative infinity are never chosen, so a collection of only those returns
        // null.
        double best = Double.NEGATIVE_INFINITY;
        T bestElem = null;
        for (final T item : elements) {
            double value = metric.applyAsDouble(item);
            if (best < value) {
                best = value;
                bestElem = item;
            }
        }
        return bestElem;
    }
    
    /**
     * Sorts the list in place in ascending natural order.
     * 
     * @param collection
     */
    public static <T extends Comparable<? super T>> void sortAscending(final List<T> collection) {
        // A null comparator sorts by natural ordering.
        collection.sort(null);
    }
    
    /**
     * Sorts the list in place in descending natural order.
     * 
     * @param collection
     */
    public static <T extends Comparable<? super T>> void sortDescending(final List<T> collection) {
        collection.sort(Comparator.reverseOrder());
    }
    
    /**
     * Get a sorted list copy of the collection, which can be stored in variables of the
     * {@code List} or {@code ArrayList} type.
     * 
     * <p>
     * If more than one element has the same metric value, the elements with equal metric have the same order, as 
     * they were in the original collection.
     * </p><p>
     * The list is sorted with a stable algorithm (guaranteed by the
     * {@link java.util.List#sort(java.util.Comparator)} method of the
     * Java collections framework).
     * </p>
     * 
     * @param collection
     * @param metric
     * @return a list with the elements of <code>collection</code> sorted in ascending order of the metric
     */
    public static <T> List<T> sortAscending(final Iterable<T> collection, final ToDoubleFunction<? super T> metric) {
    	// The source is copied into a new list, so it is never reordered.
    	final List<T> list = UtilitiesCollection.createListFor(collection); 
    	for (T t : collection)
			list.add(t);
    	final Comparator<T> comparator = Comparator.<T>comparingDouble(metric);
        list.sort(comparator);
        return list;
    }
    
    /**
     * Get a sorted list copy of the collection, which can be stored in variables of the
     * {@code List} or {@code ArrayList} type.
     * 
     * <p>
     * If more than one element has the same metric value, the elements with equal metric have the same order, as 
     * they were in the original collection.
     * </p><p>
     * The list is sorted with a stable algorithm (guaranteed by the
     * {@link java.util.List#sort(java.util.Comparator)} method of the
     * Java collections framework).
     * </p>
     * 
     * @param collection
     * @param metric
     * @return a list with the elements of <code>collection</code> sorted in descending order of the metric
     */
    public static <T> List<T> sortDescending(final Iterable<T> collection, final ToDoubleFunction<? super T> metric) {
    	final List<T> list = UtilitiesCollection.createListFor(collection); 
    	for (T t : collection)
			list.add(t);
    	// Reversing the comparator keeps the sort stable, so elements with equal metrics stay in
    	// source order.
    	final Comparator<T> comparator = Comparator.<T>comparingDouble(metric).reversed();
        list.sort(comparator);
        return list;
    }
    
    /**
     * Add all elements to the collection.
     * 
     * @param collection
     * @param elements
     * @return <tt>true</tt> if the collection changed as the result of the call
     * @see Collections#addAll(Collection, Object[]) 
     */
    @SafeVarargs
    public static <T> boolean addAll(
            final Collection<? super T> collection,
            final T... elements
            ) {
        return Collections.addAll(collection, elements);
    }
    
    /**
     * Add all elements to the collection.
     * 
     * @param collection
     * @param elements
     * @return <tt>true</tt> if the collection changed as the result of the call
     * @see Collection#addAll(Collection) 
     */
    public static <T> boolean addAll(
            final Collection<? super T> collection,
            final Collection<T> elements
            ) {
        return  collection.addAll(elements);
    }

	/**
	 * Also fails when reached through reflection, so no instance is ever created.
	 */
	private UtilitiesCollection() {
		throw new UnsupportedOperationException();
	}
	
	private static <T> List<T> createListFor(Iterable<T> elements) {
		final int initialCapacity;
		// Presizing applies only where size() is available. Other iterables start at capacity 10
		// and grow as needed.
		if (elements instanceof Collection<?>) {
			// size in case of regular collections is O(1)
			initialCapacity = ((Collection<?>) elements).size();
		} else if (elements instanceof AgentList<?>) {
			// size in case of fast agent lists is O(1)
			initialCapacity = ((AgentList<?>) elements).size(); 
		} else {
			initialCapacity = 10; // default initial capacity
		}
		return createList(initialCapacity);
	}
	
	private static <T> List<T> createList(int initialCapacity) {
		return new ArrayList<T>(initialCapacity);
	}
    
	/**
     * Get the number of elements in the collection.
     * 
     * @param elements
     * @return the number of elements in the collection
     */
    static int sizeOf(Iterable<?> elements) {
        if (elements instanceof Collection<?>) {
            return ((Collection<?>) elements).size();
        }
        if (elements instanceof AgentList<?>) {
            return ((AgentList<?>) elements).size();
        }
        // Other iterables are counted by iterating them once, which costs time proportional to
        // their length.
        int size = 0;
        for (Object elem : elements) {
            size++;
        }
        return size;
    }

    static boolean isEmptyIterable(Iterable<?> elements) {
        if (elements instanceof Collection<?>) {
            return ((Collection<?>) elements).isEmpty();
        }
        if (elements instanceof AgentList<?>) {
            return ((AgentList<?>) elements).isEmpty();
        }
        
        // other iterables are reported as non-empty without iterating them
        return false;
    }
    
}
