package com.miremex.engine;

import com.miremex.engine.database.TableInput;
import com.miremex.engine.internal.ChangeAwareIterator;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.OwnerRestorable;
import lombok.SneakyThrows;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Base class defining agent population.
 *
 * @param <E> the type of elements of the list
 * @miremex.engine.category Agents
 */
public abstract class AgentList<E extends Agent> implements OwnerRestorable, Serializable, Iterable<E> {

    private static final long serialVersionUID = 7760065713819349936L;

    /**
     * Custom transient serialization is used because: <li>
     * <ol>
     * 1) This list is a part of agent and agent list can point to owner. If
     * this list is built using transient references to owner self this class
     * may not have any values in deserialized state
     * <ol>
     * 2) This list may have options which use serialization external to agents.
     * Those references should be transient. If owner is made transient you may
     * experience unpredictable results and deserialized reference may be out of
     * sync with the clients
     */
    @MireMexCustomSerialization
    private final transient Agent owner;

    /**
     * Transient: reference to the special object used during population initialization, only used if miremex database used
     */
    private transient TableInput tableInput = null;

    /*
     * @imdocexclude Custom transient serialization is used for environment, as it introduces NonInteractiveInput dependency for deserialized replication 
     */
    @MireMexCustomSerialization
    private transient Agent environment;

    /**
     * Default constructor for properly instantiate population
     *
     * @param owner must not be null. If both list is defined inside agent and
     *              added as parameter when creating an agent owner is already
     *              constructed.
     */
    public AgentList(Agent owner) {
        if (owner == null) {
            throw EngineUtilities.formatRuntimeError(Messages.fed, "owner");
        }
        this.owner = owner;
    }

    /**
     * Owner of this population
     *
     * @miremex.engine.usercodeReferences
     */
    public Agent getOwner() {
        return owner;
    }

    @MireMexInternalCodegenAPI
    public abstract void _add(E element);

    /**
     * Remove agent from population.
     *
     * @param agent
     * @return {@code true} if the value in the target list changed as result. (false if there is not such element)
     */
    @MireMexInternalCodegenAPI
    public abstract boolean _remove(Agent agent);

    /**
     * Set environment to the agent List
     *
     * @param environment
     */
    @MireMexInternalCodegenAPI
    public void setEnvironment(Agent environment) {
        // The environment may be set only once. A second assignment is reported through the
        // owner's error.
        if (this.environment != null)
            getOwner().error(Messages.en);
        this.environment = environment;
        // A null environment is accepted and nothing is registered. Otherwise this list is
        // registered with the environment's interactive extension.
        if (environment != null) {
            environment.ext(AgentConstants.EXT_ENVIRONMENT_INTERACTIVE).register_xjal(this);
        }
    }

    public Agent getEnvironment() {
        return environment;
    }

    /**
     * @return number of elements in this population
     */
    public abstract int size();

    /**
     * @return {@code true} if there are no elements.
     */
    public abstract boolean isEmpty();

    /**
     * Returns {@code true} if this collection contains the specified element. More formally, returns {@code true} if
     * and only if this collection contains at least one element e such that
     * Objects.equals(o, e).
     *
     * @param o element whose presence in this collection is to be tested
     * @return {@code true} if this collection contains the specified element
     */
    public abstract boolean contains(Object o);

    /**
     * @return a fail-fast iterator which allows removal of the current element
     */
    abstract ChangeAwareIterator<E> createIterator();

    /**
     * @return uniformly selected random element or null if empty
     * @miremex.builder deprecated This method is not verified for concurrent calls from different threads. Use {@link #random(Random)} instead.
     */
    public final E random() {
        // Checks for emptiness first because first() throws on an empty list. The generator is the
        // first element's default one.
        return isEmpty() ? null : random(first().getDefaultRandomGenerator());
    }

    /**
     * @param rng random number generator used for random object generation
     * @return uniformly selected random element or null if empty
     */
    public E random(Random rng) {
        int size = size();
        if (size == 0) {
            return null;
        }
        // uniform_discr is given inclusive bounds 0 and size-1, so every position can be drawn.
        // The iterator then walks n steps from the first element; for example, size 5 and n = 3
        // returns the fourth element.
        int n = Utilities.uniform_discr(0, size - 1, rng);
        Iterator<E> iterator = iterator();
        E random = iterator.next();
        while (n > 0) {
            random = iterator.next();
            n--;
        }
        return random;
    }

    /**
     * Return random element excluding 'except' or null if no such element exists
     *
     * @param except element to be excluded
     * @return a uniformly selected elements except the specified one
     * @miremex.builder deprecated This method is not verified for concurrent calls from different threads. Use {@link #randomExcept(Set)} instead.
     */
    public E randomExcept(Agent except) {
        E e = random();
        if (e == except) {
            // The first draw hit the excluded agent, compared by identity. With at most one
            // element nothing else can be drawn, so null is returned instead of retrying forever.
            if (size() <= 1) {
                return null;
            }
            // Retries until a different element is drawn. If except is not in the list, the first
            // draw is returned unchanged.
            do {
                e = random();
            } while (e == except);
        }
        return e;
    }

    /**
     * Return random element excluding 'except' or null if no such element exists
     *
     * @param except element to be excluded
     * @return a uniformly selected elements except the specified one
     */
    public E randomExcept(Set<? extends Agent> except) {
        // try some random elements
        for (int i = 0; i < 10; i++) {
            // Ten cheap random draws are tried first. When the excluded set is small, one of them
            // almost always succeeds without scanning the whole list.
            E e = random();
            if (!except.contains(e)) {
                return e;
            }
        }
        // After ten misses, the remaining elements are counted in one pass without the excluded
        // ones. An empty list, or one where every element is excluded, yields null.
        int count = 0;
        for (E e : this) {
            if (except.contains(e)) {
                continue;
            }
            count++;
        }
        if (count == 0) {
            return null;
        }
        // Second pass of the fallback. It draws a uniform position among the eligible elements
        // only. For example, with 5 elements and 3 excluded, count is 2 and the position is 0 or
        // 1. first() cannot throw here because count > 0 implies the list is non-empty.
        int expectedPosition = first().uniform_discr(0, count - 1);
        int position = 0;
        for (E e : this) {
            if (except.contains(e)) {
                continue;
            }
            if (position == expectedPosition) {
                return e;
            }
            position++;
        }
        return null;
    }

    /**
     * Find and return all agents belonging to the list, that satisfy the specified predicate
     *
     * @param predicate
     * @return List of compatible elements
     */
    public List<E> findAll(Predicate<E> predicate) {
        return UtilitiesCollection.findAll(this, predicate);
    }

    /**
     * Find first element satisfying the specified predicate or null if no element satisfies
     *
     * @param predicate
     * @return first agent that satisfies provided criteria or null
     */
    public E findFirst(Predicate<E> predicate) {
        return UtilitiesCollection.findFirst(this, predicate);
    }

    /**
     * Calls onChange(), on each element of the list in some unspecified order
     */
    public void onChange() {
        // release runs in finally, so the iterator is released even when some agent's onChange
        // throws.
        ChangeAwareIterator<E> it = createIterator();
        try {
            while (it.hasNext()) {
                it.next().onChange();
            }
        } finally {
            it.release();
        }
    }

    // stat

    /**
     * Returns sum of field values for all agents in the list. Only double elements are added, other elements are
     * skipped
     *
     * @param fieldName name of the field in the agent population
     * @param tableName name of the table in the database
     * @return the total sum of specified field in given table
     */
    @MireMexLegacyAPI
    public double sum(String fieldName, String tableName) {
        return Utilities.sumField(this, fieldName, tableName);
    }

    /**
     * Returns sum of field values for all agents in the list. Only double elements are added, other elements are
     * skipped
     *
     * @param fieldName name of the field in the agent population
     */
    public double sum(String fieldName) {
        return Utilities.sumField(this, fieldName);
    }

    /**
     * Returns average of field values for all agents in the list. Only double elements are averaged, other elements are
     * skipped
     *
     * @param fieldName name of the field in the agent population
     * @param tableName name of the table in the database
     * @return the average value of specified field in given table
     */
    @MireMexLegacyAPI
    public double average(String fieldName, String tableName) {
        return Utilities.averageField(this, fieldName, tableName);
    }

    /**
     * Returns average of field values for all agents in the list. Only double elements are averaged, other elements are
     * skipped
     *
     * @param fieldName name of the field in the agent population
     * @return the average value of specified field in given table
     */
    public double average(String fieldName) {
        return Utilities.averageField(this, fieldName);
    }

    /**
     * Returns minimum of field values for all agents in the list. Only double elements are compared, other elements are
     * skipped
     *
     * @param collection ignored
     * @param fieldName  name of the field in the agent population
     * @param tableName  name of the table in the database
     * @return the minimum value of specified field in given table, returns 0 if table is empty.
     * @deprecated Use {@link #min(String, String)} instead
     */
    @Deprecated
    public double min(Collection<? extends Agent> collection, String fieldName, String tableName) {
        return min(fieldName, tableName);
    }

    /**
     * Returns minimum of field values for all agents in the list. Only double elements are compared, other elements are
     * skipped
     *
     * @param fieldName name of the field in the agent population
     * @param tableName name of the table in the database
     * @return the minimum value of specified field in given table, returns 0 if table is empty.
     */
    @MireMexLegacyAPI
    public double min(String fieldName, String tableName) {
        return Utilities.minField(this, fieldName, tableName);
    }

    /**
     * Returns minimum of field values for all agents in the list. Only double elements are compared, other elements are
     * skipped
     *
     * @param fieldName name of the field in the agent population
     * @return the minimum value of specified field in given population, returns 0 if table is empty.
     */
    public double min(String fieldName) {
        return Utilities.minField(this, fieldName);
    }

    /**
     * Returns maximum of field values for all agents in the list. Only double elements are compared, other elements are
     * skipped
     *
     * @param fieldName name of the field in the agent population
     * @param tableName name of the table in the database
     * @return the maximum value of specified field in given table, returns 0 if table is empty. 
     */
    @MireMexLegacyAPI
    public double max(String fieldName, String tableName) {
        return Utilities.maxField(this, fieldName, tableName);
    }

    /**
     * Returns maximum of field values for all agents in the list. Only double elements are compared, other elements are
     * skipped
     *
     * @param fieldName name of the field in the agent population
     * @return the maximum value of specified field in given table, returns 0 if table is empty. 
     */
    public double max(String fieldName) {
        return Utilities.maxField(this, fieldName);
    }

    /**
     * Counts agents in this population by the field 'fieldName'
     *
     * @param fieldName name of the agent field
     * @return the number of counted agents
     */
    public int count(String fieldName) {
        return Utilities.countField(this, fieldName);
    }

    // Serialization

    /**
     * @deprecated internal API, do not use
     */
    @Override
    @Deprecated
    @MireMexInternalCodegenAPI
    public final void restoreOwner(Object newOwner) {
        // Each agent receives the new owner. The list's own owner field is final and is not
        // changed here.
        for (E e : this) {
            e.restoreOwner(newOwner);
        }
    }
    // do not add writeObject/readObject, serialization methods declared in OwnerRestorable interface

    @Override
    protected final Object clone() throws CloneNotSupportedException {
        // prevent using of internal clone method
        throw new CloneNotSupportedException();
    }

    @Override
    public abstract Iterator<E> iterator();

    /**
     * Return a stream of elements from this population.
     *
     * @return sequential stream of elements of this population
     */
    public Stream<E> stream() {
        // Elements are read by index through get, in index order. The range length is the size at
        // the moment stream() is called.
        return IntStream.range(0, size()).mapToObj(this::get);
    }

    /**
     * Returns the element at the specified position in this population.
     */
    public abstract E get(int index);

    /**
     * Returns the index of the specified object or -1. This implementation always fails.
     */
    int indexOfAgent(Object object) {
        // Always throws. Subclasses must override it for index lookup to work.
        throw new RuntimeException(Messages.mh);
    }

    /**
     * Returns the first element or throws exception
     *
     * @return first element (if any)
     */
    E first() {
        // Callers that need a value on an empty list must check isEmpty first, as random() and
        // getPresentationScaleOnOwnerSpace do.
        if (isEmpty()) {
            throw new RuntimeException(Messages.he);
        }
        return get(0);
    }

    /**
     * Instantiate <b>empty</b> agent at the specified position. This argument is needed for code generation purposes
     * only, e.g. to properly initialize agent links.<br/> Callers must immediately set agent attributes, followed by
     * calling {@link #callSetupParameters} and then {@link #callCreate}. Calling {@link #_add} here may result in
     * undefined behavior.
     *
     * @param ind index of the element
     * @return new element
     * @throws UnsupportedOperationException if population doesn't support dynamic agent creation
     * @miremex.internal
     */
    @MireMexInternalCodegenAPI
    public E instantiateAgent(int ind) {
        throw new UnsupportedOperationException(
                "This population doesn't support dynamic agent creation. More likely that it was generated in MireMex version < 7.2, in this case try rebuilding your model in the latest version of MireMex.");
    }

    /**
     * Invoke override user code to init agent's parameters
     */
    @MireMexInternalCodegenAPI
    public void callSetupParameters(E self, int index) {
        callSetupParameters(self, index, null);
    }

    /**
     * Invoke override user code to init agent's create
     */
    @MireMexInternalCodegenAPI
    public void callCreate(E self, int index) {
        callCreate(self, index, null);
    }

    /**
     * Invoke override user code to init agent's parameters
     */
    @MireMexInternalCodegenAPI
    public void callSetupParameters(E self, int index, TableInput tableInput) {
        // The base version ignores index and tableInput and only resets the parameters to
        // defaults. The two-argument form passes a null table.
        self.setParametersToDefaultValues();
    }

    /**
     * Invoke override user code to init agent's create
     */
    @MireMexInternalCodegenAPI
    public void callCreate(E self, int index, TableInput tableInput) {
        self.create();
    }

    /*
     * NOTE: unlike in other places in generated code we are using lambdas here because all these options depends on type of population,
     * which is unknown during model generation
     * This leads to a bit more reflection during model initialization (~2-5ms)
     * From the other side all lambda will be captured, since all of them be used this is insignificant
     */

    /**
     * Instantiates default constructor and auto creates matching agents from the database table. Function signature is
     * chosen for model generation purposes only.
     * 
     * @param tableInput TableInput for getting values
     * @miremex.internal
     */
    @MireMexInternalAPI
    public void fillFromTable(TableInput tableInput) {
        fillFromTable(tableInput, null, defaultCount, true, true);
    }

    /**
     * Instantiates default constructor and auto creates matching agents from the database table. Function signature is
     * chosen for model generation purposes only.
     *
     * @param tableInput TableInput for getting values
     * @param populate   see {@link #fillFromTable(TableInput, BiConsumer, Function, boolean, boolean)}
     * @param create     see {@link #fillFromTable(TableInput, BiConsumer, Function, boolean, boolean)}
     * @param start      see {@link #fillFromTable(TableInput, BiConsumer, Function, boolean, boolean)}
     * @miremex.internal
     */
    @MireMexInternalAPI
    public void fillFromTable(TableInput tableInput, BiConsumer<TableInput, E> populate, boolean create, boolean start) {
        fillFromTable(tableInput, populate, defaultCount, create, start);
    }

    /**
     * Default row multiplier for fillFromTable: exactly one agent per table row.
     */
    private static final Function<TableInput, Integer> defaultCount = input -> 1;

    /**
     * Instantiates default constructor and auto populates parameters using the table.
     * Agent instantiation protocol is the following:
     * <li> instantiate agent via default constructor
     * <li> call special callback method, which sets default values of parameters
     * <li> set common parameters (by mutator methods defined by initializeOverrideParameters or Agent.initOverrideParameters_xjal(). Add agent to the population
     * <li> call {@code populate} callback
     * <li> call agent's {@code create} method if {@code callCreate} flag is {@code true}
     * <li> call {@code agent.start()} method if {@code callStart} flag is {@code true}</li> 
     *  
     * If this flags are set to {@code false} caller must guarantee that method callCreate (and, if {@code callCreate} == {@code true}, callStart) will be calles later, 
     * otherwise behavior is undefined (and in some cases model may not work). Most common use for this flags is to masks method called from the {@code populate} callback, 
     * so that this method is callled later. Example:  
     * <pre>
     * try (TableInput tableData = ExternalJDBCDataConnector.getDatabaseInstance().createFromTable("Resource",null)) {
     *                     population.fillFromTable(tableData, (data, agent) -> {
     *                         agent.readParameters(data);
     *                     }, false, false);
     *                 }
     * </pre>   
     *      
     * @miremex.internal
     * 
     * @param tableInput TableInput for getting values
     * @param populate   callback method that receives {@link TableInput} and parameter agent, can setup any agent parameters on the context of given table. If null - ignored. Common use of this callback is explicit parameters setup
     * @param count      callable that indicates number of data rows to be instantiated based on data row
     * @param create     if {@code true} call agent's {@code create} method
     * @param start      if {@code true} call agent's {@code start} method
     */
    
    @SneakyThrows
    @MireMexInternalAPI
    public void fillFromTable(
            TableInput tableInput, BiConsumer<TableInput, E> populate,
            Function<TableInput, Integer> count,
            boolean create, boolean start) {
        // start implies create, because an agent is started only after its create step has run.
        boolean callCreate = create || start;
        //we are remembering tableInput in case we are populating in createOnce or int create() callbac
        this.tableInput = tableInput;
        // Try-with-resources closes the given tableInput when the rows run out or a callback
        // throws. The caller's input is no longer usable afterwards.
        try (TableInput it = tableInput) {
            while (it.next()) {
                // count decides how many agents come from the current row. The default returns 1;
                // a result of 3 creates three agents from the same row.
                int n = count.apply(it);
                for (int counter = 0; counter < n; counter++) {
                    // The index is the current size, so each new agent takes the next position,
                    // provided the previous agent has joined the list by this point.
                    int index = size();
                    E element = instantiateAgent(index);
                    // Parameters are reset to defaults before populate runs, so values the
                    // callback sets from the row override the defaults.
                    callSetupParameters(element, index, tableInput);
                    // user defined method for parameters initialization
                    if (populate != null) {
                        populate.accept(it, element);
                    }
                    //call agent's onCreate method. It shouldn't invoke calling Open Random generator.
                    //this code will not seed existing agents
                    if (callCreate) {
                        callCreate(element, index, tableInput);
                    }
                    if (start) {
                        element.start();
                    }
                }
            }
        } finally {
            //restoring tableInput
            this.tableInput = null;
        }
    }

	/**
	 * Can be used to access table column values during population initialization
	 * @param columnName
	 * @param clazz
	 * @return value of table column as specified type, see {@link TableDataSource#getValue(String, Class)}
	 * @throws RuntimeException if this call is performed outside population initialization
	 */

	@MireMexInternalCodegenAPI
	public <T> T getValueFromTable(String columnName, Class<T> clazz) {
		// tableInput is non-null only while fillFromTable is running, including inside populate
		// and create callbacks invoked from it.
		if (tableInput == null) {
			throw EngineUtilities.formatRuntimeError("%s: this function may be called only when population is being initialized (see fillFromTable function)", owner.getNameOf(this));
		}
		return tableInput.getValue(columnName, clazz);
	}

    /**
     * 
     * @miremex.internal
     */
    abstract Agent[] toAgentArray();

    /*
     * These methods provide possibility to access standard population properties in 'AgentList' presentation context,
     * using unified 'ICompoundShape' ancestor rather than specific ancestor ('Population' or 'ArrayOfAgents'). Most shape
     * properties are taken from the 'first' element. Population property should become live in successive change
     */

    /**
     * Returns population scale based on {@code first()} element.
     *
     * @miremex.internal
     */
    @MireMexInternalCodegenAPI
    public double getPresentationScaleOnOwnerSpace() {
        // Returns 1 for an empty population, avoiding the exception from first().
        return isEmpty() ? 1 : first().getPresentationScaleOnOwnerSpace();
    }

    /**
     * @return {@code true}
     * @miremex.internal
     */
    @MireMexInternalCodegenAPI
    public boolean isPresentationEnabled() {
        return true;
    }

}
