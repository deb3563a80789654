package com.miremex.engine;

import com.miremex.engine.database.LogEntryFactory;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.UtilitiesDatabase;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.SharedUtils;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.Level;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.LineArrowStyle;
import com.miremex.engine.presentation.LineStyle;
import com.miremex.engine.presentation.LinkToAgentAnimator;
import com.miremex.engine.presentation.ShapeEmbeddedObjectPresentation;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;

import java.awt.Color;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The base class of agents: the building blocks of a model. An agent belongs to an engine, has an
 * owner (the agent it is embedded in, null for the top-level agent) and possibly a population of
 * the owner; it is created, started and destroyed, owns events and statecharts, receives messages
 * and carries a chain of extensions (space, network, root model, ...) that add behaviour on demand.
 */
public class Agent extends Utilities {

    private static final long serialVersionUID = -4541612106853785390L;

    private Engine engine;

    @MireMexCustomSerialization
    private transient Agent owner;

    @MireMexCustomSerialization
    private transient AgentList<? extends Agent> population;

    private int id;
    private String name;
    private boolean created;
    private boolean started;
    private boolean destroyed;
    private Color color = Color.GRAY;

    /**
     * The first extension of the chain, ordered by descending priority
     */
    private AgentExtension firstExtension;

    /**
     * Statecharts of this agent, in creation order
     */
    private final List<Statechart<?>> statecharts = new ArrayList<>(0);

    /**
     * Timeout events of this agent, destroyed with it
     */
    private final Set<EventOriginator> events = new LinkedHashSet<>(0);

    /**
     * Creates an agent that is not bound to an engine yet (see {@link #setEngine_xjal(Engine)})
     */
    public Agent() {
    }

    /**
     * Creates an agent
     * @param engine the engine of the model
     * @param owner the agent this one is embedded in, null for the top-level agent
     * @param population the population of the owner this agent belongs to, or null
     */
    public Agent(Engine engine, Agent owner, AgentList<? extends Agent> population) {
        this.owner = owner;
        this.population = population;
        setEngine_xjal(engine != null ? engine : owner != null ? owner.getEngine() : null);
    }

    /**
     * Binds the agent to its engine and gives it an id
     */
    @MireMexInternalAPI
    public void setEngine_xjal(Engine engine) {
        this.engine = engine;
        if (engine != null && id == 0) {
            id = engine.nextAgentId_xjal();
        }
    }

    /**
     * Sets the owner and population; called when an agent is added to a population after its
     * construction
     */
    @MireMexInternalAPI
    public void setOwner_xjal(Agent owner, AgentList<? extends Agent> population) {
        this.owner = owner;
        this.population = population;
        if (engine == null && owner != null) {
            setEngine_xjal(owner.getEngine());
        }
    }

    // ---------------------------------------------------------------- identity

    @Override
    public Engine getEngine() {
        return engine;
    }

    /**
     * Returns the id of the agent, unique within its engine
     */
    public int getId() {
        return id;
    }

    /**
     * Returns the agent this one is embedded in, or null for the top-level agent
     */
    public Agent getOwner() {
        return owner;
    }

    /**
     * Returns the population this agent belongs to, or null
     */
    public AgentList<? extends Agent> getPopulation() {
        return population;
    }

    /**
     * Returns true if the agent belongs to a population
     */
    public boolean isReplicated() {
        return population != null;
    }

    /**
     * Returns the index of the agent in its population, or -1
     */
    public int getIndex() {
        return population == null ? -1 : population.indexOfAgent(this);
    }

    /**
     * Returns the top-level agent of the model
     */
    public Agent getRootAgent() {
        Agent a = this;
        while (a.owner != null) {
            a = a.owner;
        }
        return a;
    }

    /**
     * Returns the population of agents that are not embedded in any other agent
     */
    public AgentList<Agent> getDefaultPopulation() {
        return getRootAgent().ext(ExtRootModelAgent.class).getDefaultPopulation();
    }

    /**
     * Returns the name of the agent: the given one, else the name of its population (or field) in
     * the owner with its index, else "root" for the top-level agent
     */
    public String getName() {
        if (name != null) {
            return name;
        }
        if (owner == null) {
            return "root";
        }
        if (population != null) {
            return owner.getNameOf(population) + "[" + getIndex() + "]";
        }
        return owner.getNameOf(this);
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the names of the owners and of this agent, joined with dots
     */
    public String getFullName() {
        return owner == null ? getName() : owner.getFullName() + "." + getName();
    }

    /**
     * Returns the name of an element of this agent (an embedded agent, population, event,
     * statechart, transition, ...): the name of the field holding it, else its class name
     */
    public String getNameOf(Object element) {
        if (element == null) {
            return "null";
        }
        for (Class<?> c = getClass(); c != null && c != Agent.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) {
                    continue;
                }
                try {
                    f.setAccessible(true);
                    if (f.get(this) == element) {
                        return f.getName();
                    }
                } catch (Exception ignore) {
                    // inaccessible fields are skipped
                }
            }
        }
        if (element instanceof Statechart) {
            return "statechart" + statecharts.indexOf(element);
        }
        return element.getClass().getSimpleName();
    }

    /**
     * Returns the agents and populations embedded in this agent (those it owns)
     */
    public List<Object> getEmbeddedObjects() {
        List<Object> result = new ArrayList<>();
        for (Class<?> c = getClass(); c != null && c != Agent.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || !(Agent.class.isAssignableFrom(f.getType())
                        || AgentList.class.isAssignableFrom(f.getType()))) {
                    continue;
                }
                try {
                    f.setAccessible(true);
                    Object v = f.get(this);
                    if (v instanceof Agent && ((Agent) v).owner == this
                            || v instanceof AgentList && ((AgentList<?>) v).getOwner() == this) {
                        result.add(v);
                    }
                } catch (Exception ignore) {
                    // inaccessible fields are skipped
                }
            }
        }
        return result;
    }

    /**
     * Returns the id of the agent type in the model database
     */
    public int getAgentTypeId() {
        return getEngine().getModelDatabase().getAgentTypeId(this);
    }

    /**
     * Returns the names of the parameters of the agent; agent types with parameters override this
     */
    public String[] getParameterNames() {
        return new String[0];
    }

    /**
     * Returns the value of the given parameter (the field of that name)
     */
    public Object getParameter(String name) {
        for (Class<?> c = getClass(); c != null && c != Agent.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(this);
            } catch (NoSuchFieldException e) {
                // look in the super class
            } catch (IllegalAccessException e) {
                throw error(e, e.getMessage());
            }
        }
        throw error(SharedUtils.formatSafe(Messages.INVALID_PARAMETER_MESSAGE, name));
    }

    /**
     * Sets a parameter of the agent; returns false if the agent has no parameter of that name.
     * Agent types with parameters override this.
     */
    public boolean setParameter(String name, Object value, boolean callOnChange) {
        return false;
    }

    /**
     * Sets the parameters to their default values; agent types with parameters override this
     */
    @MireMexInternalCodegenAPI
    public void setParametersToDefaultValues() {
    }

    /**
     * Returns the index of the given statechart among the statecharts of this agent
     */
    public int getIdOf(Statechart<?> statechart) {
        return statecharts.indexOf(statechart);
    }

    // ---------------------------------------------------------------- lifecycle

    /**
     * Creates the agent's contents and calls {@link #onCreate()}; the agent is then ready to start
     */
    @MireMexInternalCodegenAPI
    public void create() {
        if (created) {
            throw error(SharedUtils.formatSafe(Messages.AGENT_ALREADY_CREATED, getFullName()));
        }
        if (engine == null) {
            throw error(SharedUtils.formatSafe(Messages.AGENT_HAS_NO_ENGINE, getClass().getName()));
        }
        created = true;
        // an agent of a population with an environment enters that environment
        if (population != null && population.getEnvironment() != null) {
            setEnvironment(population.getEnvironment());
        }
        onCreate();
        UtilitiesDatabase.logIfNeeded(this, LoggingType.LOGGING, () -> LogEntryFactory.agentLogEntry(this));
        UtilitiesDatabase.logIfNeeded(this, LoggingType.LOGGING_AGENT_PARAMETERS, () -> LogEntryFactory.agentParametersLogEntry(this));
    }

    /**
     * Starts the agent (its statecharts and events) and calls {@link #onStartup()}
     */
    @MireMexInternalCodegenAPI
    public void start() {
        if (started) {
            return;
        }
        if (!created) {
            create();
        }
        started = true;
        onStartup();
    }

    /**
     * Called when the agent is created; agent types put their construction code here
     */
    @MireMexInternalCodegenAPI
    protected void onCreate() {
    }

    /**
     * Called when the agent is started; agent types put their start-up code here
     */
    @MireMexInternalCodegenAPI
    public void onStartup() {
    }

    /**
     * Returns true once the agent is started
     */
    public boolean isStarted() {
        return started;
    }

    /**
     * Returns true once the agent is destroyed
     */
    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Destroys the agent: its events and statecharts stop, its embedded agents are destroyed, its
     * extensions are told, and the host forgets it. Agent types that override this call super.
     */
    @MireMexInternalCodegenAPI
    public void onDestroy() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        for (EventOriginator e : new ArrayList<>(events)) {
            e.onDestroy();
        }
        events.clear();
        for (Statechart<?> s : new ArrayList<>(statecharts)) {
            s.onDestroy();
        }
        for (Object o : getEmbeddedObjects()) {
            if (o instanceof Agent) {
                ((Agent) o).onDestroy();
            } else {
                for (Agent a : ((AgentList<?>) o).toAgentArray()) {
                    a.onDestroy();
                }
            }
        }
        for (AgentExtension e = firstExtension; e != null; e = e.next_xjal()) {
            e.onDestroy();
        }
        if (engine != null) {
            UtilitiesDatabase.logIfNeeded(this, LoggingType.LOGGING, () -> LogEntryFactory.agentDied(this));
            engine.getExperimentHost().onAgentDestroyed_xjal(this);
        }
    }

    /**
     * Registers an event of this agent so that it is destroyed with the agent
     */
    @MireMexInternalAPI
    public void addEvent_xjal(EventOriginator event) {
        events.add(event);
    }

    /**
     * Forgets an event of this agent (e.g. a dynamic event that has occurred)
     */
    @MireMexInternalAPI
    public void removeEvent_xjal(EventOriginator event) {
        events.remove(event);
    }

    /**
     * Registers a statechart of this agent
     */
    @MireMexInternalAPI
    void addStatechart_xjal(Statechart<?> statechart) {
        statecharts.add(statechart);
    }

    /**
     * Returns the statecharts of this agent
     */
    public List<Statechart<?>> getStatecharts() {
        return Collections.unmodifiableList(statecharts);
    }

    /**
     * Restores the owner after deserialization
     */
    @MireMexInternalAPI
    public void restoreOwner(Object owner) {
        if (owner instanceof Agent) {
            this.owner = (Agent) owner;
        }
    }

    // ---------------------------------------------------------------- change notification

    /**
     * Tells the engine that the agent has changed, so the conditions of the model are re-checked
     */
    public void onChange() {
        if (engine != null) {
            engine.onChange_xjal();
        }
    }

    /**
     * Tells the engine that the current event changed nothing
     */
    @MireMexInternalAPI
    public void nothingChanged() {
        if (engine != null) {
            engine.nothingChanged_xjal();
        }
    }

    // ---------------------------------------------------------------- statechart hooks

    /**
     * Returns the statechart the given transition belongs to; the default is the only (first)
     * statechart of the agent. Agent types with several statecharts override this.
     */
    @MireMexInternalCodegenAPI
    public Statechart<?> getStatechartOf(Transition transition) {
        for (Statechart<?> s : statecharts) {
            if (s.isTransitionActive(transition)) {
                return s;
            }
        }
        if (statecharts.isEmpty()) {
            throw error(SharedUtils.formatSafe(Messages.AGENT_HAS_NO_STATECHART, getFullName()));
        }
        return statecharts.get(0);
    }

    /**
     * Tests the condition of a condition transition
     */
    @MireMexInternalCodegenAPI
    public boolean testConditionOf(TransitionCondition transition) {
        return false;
    }

    /**
     * Tests the guard of a transition; true by default
     */
    @MireMexInternalCodegenAPI
    public boolean testGuardOf(Transition transition) {
        return true;
    }

    /**
     * Tests whether the message triggers the transition; true by default
     */
    @MireMexInternalCodegenAPI
    public boolean testMessageOf(TransitionMessage transition, Object message) {
        return true;
    }

    /**
     * Executes the action of a transition (exits and enters the states)
     */
    @MireMexInternalCodegenAPI
    public void executeActionOf(Transition transition) {
    }

    /**
     * Executes the action of a message transition with the message that triggered it
     */
    @MireMexInternalCodegenAPI
    public void executeActionOf(TransitionMessage transition, Object message) {
        executeActionOf(transition);
    }

    /**
     * Returns the rate of a rate transition, per model time unit
     */
    @MireMexInternalCodegenAPI
    public double evaluateRateOf(TransitionRate transition) {
        return 0;
    }

    /**
     * Returns the timeout of a timeout transition, in model time units
     */
    @MireMexInternalCodegenAPI
    public double evaluateTimeoutOf(TransitionTimeout transition) {
        return Double.POSITIVE_INFINITY;
    }

    // ---------------------------------------------------------------- messages

    /**
     * Receives a message from outside the model (no sender)
     */
    public void receive(Object message) {
        handleMessage(message, null);
    }

    /**
     * Handles a message arriving at this agent: calls {@link #onReceive(Object, Agent)}, then
     * hands the message to the first statechart transition that accepts it
     */
    @MireMexInternalAPI
    public void handleMessage(Object message, Agent sender) {
        UtilitiesDatabase.logIfNeeded(this, LoggingType.LOGGING_AGENT_MESSAGES, () -> LogEntryFactory.messageReceived(this, sender, message));
        onReceive(message, sender);
        receiveByStatecharts_xjal(message);
    }

    /**
     * Handles a message delivered by a cell of a discrete space
     */
    @MireMexInternalAPI
    public void acceptMessage(Object message, Agent sender) {
        handleMessage(message, sender);
    }

    /**
     * Handles a message delivered by the environment
     */
    @MireMexInternalAPI
    public void receiveMessage(Object message, Agent sender) {
        handleMessage(message, sender);
    }

    /**
     * Handles a message arriving through a link to agents
     */
    @MireMexInternalAPI
    public void receiveFromLink(Object message, Agent sender) {
        handleMessage(message, sender);
    }

    /**
     * Called when a message arrives at this agent (sender is null for messages from outside)
     */
    @MireMexInternalCodegenAPI
    public void onReceive(Object message, Agent sender) {
    }

    /**
     * Hands the message to the active message transitions of the statecharts; returns true if one
     * accepted it
     */
    @MireMexInternalAPI
    public boolean receiveByStatecharts_xjal(Object message) {
        for (Statechart<?> s : statecharts) {
            if (s.receiveMessage(message)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- extensions

    /**
     * Returns the extension of the given interface, creating it with its registered factory if
     * the agent has none yet
     */
    public <T extends AgentExtension> T ext(Class<T> extensionInterface) {
        T e = tryExt(extensionInterface);
        if (e != null) {
            return e;
        }
        AgentExtensionFactory<? extends T> factory = AgentExtensionFactory.get(extensionInterface);
        if (factory == null) {
            throw error(SharedUtils.formatSafe(Messages.NO_AGENT_EXTENSION, getFullName(), extensionInterface.getSimpleName()));
        }
        T created = factory.create(this);
        addExtension_xjal(created);
        return created;
    }

    /**
     * Returns the extension of the given interface, or null if the agent has none
     */
    public <T extends AgentExtension> T tryExt(Class<T> extensionInterface) {
        for (AgentExtension e = firstExtension; e != null; e = e.next_xjal()) {
            if (e.supportsInterface_xjal(extensionInterface)) {
                return extensionInterface.cast(e);
            }
        }
        return null;
    }

    /**
     * Inserts the extension into the chain by descending priority
     */
    @MireMexInternalAPI
    public void addExtension_xjal(AgentExtension extension) {
        if (firstExtension == null || firstExtension.priority() < extension.priority()) {
            extension.setNext_xjal(firstExtension);
            firstExtension = extension;
            return;
        }
        AgentExtension prev = firstExtension;
        while (prev.next_xjal() != null && prev.next_xjal().priority() >= extension.priority()) {
            prev = prev.next_xjal();
        }
        extension.setNext_xjal(prev.next_xjal());
        prev.setNext_xjal(extension);
    }

    /**
     * Removes the extension from the chain and tells the other extensions
     */
    @MireMexInternalAPI
    public void removeExtension_xjal(AgentExtension extension) {
        if (firstExtension == extension) {
            firstExtension = extension.next_xjal();
        } else {
            for (AgentExtension e = firstExtension; e != null; e = e.next_xjal()) {
                if (e.next_xjal() == extension) {
                    e.setNext_xjal(extension.next_xjal());
                    break;
                }
            }
        }
        extension.setNext_xjal(null);
        for (AgentExtension e = firstExtension; e != null; e = e.next_xjal()) {
            e.onExtensionRemoved(extension);
        }
    }

    // ---------------------------------------------------------------- errors

    /**
     * Throws an error of this agent, with the agent's full name added to the message. Declared
     * as returning the error so that callers may write {@code throw error(...)}.
     */
    @Override
    public RuntimeException error(Throwable cause, String message) {
        String text = SharedUtils.formatSafe("%s: %s", getFullName(), message);
        ModelException e = cause == null ? new ModelException(text) : new ModelException(text, cause);
        throw UtilitiesError.dropLastFromStack(e);
    }

    /**
     * Reports an error of the model that does not stop it, and returns it
     */
    @Override
    public RuntimeException errorInModel(Throwable cause, String message) {
        ModelException e = cause == null ? new ModelException(message) : new ModelException(message, cause);
        if (engine != null) {
            engine.errorInModel(e, message);
        }
        return e;
    }

    /**
     * Prints a warning of this agent
     */
    @Override
    public void warning(String message) {
        System.err.println(SharedUtils.formatSafe("%s: %s", getFullName(), message));
    }

    @Override
    public void warning(String format, Object... args) {
        warning(SharedUtils.formatSafe(format, args));
    }

    // ---------------------------------------------------------------- color

    /**
     * Returns the color of the agent, used where markup shows the agents it holds (gray unless
     * set)
     */
    public Color getColor() {
        return color;
    }

    /**
     * Sets the color of the agent
     */
    public void setColor(Color color) {
        this.color = java.util.Objects.requireNonNull(color);
    }

    // ---------------------------------------------------------------------------------------
    // Space, movement and connections: the position is kept here, the rest is delegated to the
    // agent's extensions (see AgentExtension, ExtAgentInteractive, ExtAgentWithSpatialMetrics).
    // ---------------------------------------------------------------------------------------

    /**
     * Position of the agent in its space.
     */
    @MireMexInternalAPI
    final AgentSpacePosition spacePosition = new AgentSpacePosition();

    /**
     * Whether a position was ever set for this agent.
     */
    private boolean spacePositionSet;

    /**
     * Scale of the space this agent represents: pixels per length unit.
     */
    private Scale scale = Scale.DEFAULT_SCALE;

    /**
     * Brings the stored position up to date while the agent moves.
     */
    private void updatePosition_xjal() {
        ExtAgentWithSpatialMetrics e = tryExt(ExtAgentWithSpatialMetrics.class);
        if (e != null && e.isMoving()) {
            e.updatePosition();
        }
    }

    /** x coordinate of the agent (the latitude in a GIS space) */
    public double getX() {
        updatePosition_xjal();
        return spacePosition.x;
    }

    /** y coordinate of the agent (the longitude in a GIS space) */
    public double getY() {
        updatePosition_xjal();
        return spacePosition.y;
    }

    /** z coordinate of the agent */
    public double getZ() {
        updatePosition_xjal();
        return spacePosition.z;
    }

    /** Sets x and y of the agent; does not stop a movement */
    public void setXY(double x, double y) {
        setXYZ(x, y, spacePosition.z);
    }

    /** Sets x, y and z of the agent; does not stop a movement */
    public void setXYZ(double x, double y, double z) {
        spacePosition.x = x;
        spacePosition.y = y;
        spacePosition.z = z;
        spacePositionSet = true;
    }

    /** Sets the coordinates of the agent to those of the point */
    public void setXYZ(Point p) {
        setXYZ(p.x, p.y, p.z);
    }

    /**
     * Sets coordinates, and rotations if the point is a {@link Position}; a rotation of
     * {@code NaN} (not set) leaves the agent's rotation as it is.
     */
    public void setPosition(Point p) {
        setXYZ(p);
        if (p instanceof Position) {
            setRotation(((Position) p).rotation);
            setVerticalRotation(((Position) p).verticalRotation);
        }
    }

    /** The agent's coordinates as a new point */
    public Point getXYZ() {
        updatePosition_xjal();
        return spacePosition.getXYZ(null);
    }

    /** The agent's position with rotations as a new position */
    public Position getPosition() {
        return getPosition(null);
    }

    /** The agent's position with rotations, stored in {@code result} (new if {@code null}) */
    public Position getPosition(Position result) {
        updatePosition_xjal();
        return spacePosition.getPosition(result);
    }

    @MireMexInternalAPI
    public boolean isSpacePositionSet_xjal() {
        return spacePositionSet;
    }

    /** Rotation of the agent in the (x, y) plane, radians */
    public double getRotation() {
        updatePosition_xjal();
        return spacePosition.rotation;
    }

    /** Sets the rotation; {@code NaN} (not set) leaves it as it is */
    public void setRotation(double rotation) {
        if (!Double.isNaN(rotation)) {
            spacePosition.rotation = rotation;
        }
    }

    /** Vertical rotation of the agent, radians */
    public double getVerticalRotation() {
        updatePosition_xjal();
        return spacePosition.tilt;
    }

    /** Sets the vertical rotation; {@code NaN} (not set) leaves it as it is */
    public void setVerticalRotation(double verticalRotation) {
        if (!Double.isNaN(verticalRotation)) {
            spacePosition.tilt = verticalRotation;
        }
    }

    /** Latitude of the agent in a GIS space (its x) */
    public double getLatitude() {
        return getX();
    }

    /** Longitude of the agent in a GIS space (its y) */
    public double getLongitude() {
        return getY();
    }

    /** Sets latitude and longitude (x and y) */
    public void setLatLon(double latitude, double longitude) {
        setXY(latitude, longitude);
    }

    /** The environment of this agent, or {@code null} */
    public Agent getEnvironment() {
        ExtAgentInteractive e = tryExt(ExtAgentInteractive.class);
        return e != null ? e.getEnvironment() : null;
    }

    /**
     * Puts this agent into the environment: the agent gets the extension of the environment's
     * space type, enters the space and is registered (placed) by the environment.
     */
    public void setEnvironment(Agent environment) {
        ExtEnvironmentInteractive env = environment.ext(EXT_ENVIRONMENT_INTERACTIVE);
        Class<? extends ExtAgentInteractive> type;
        switch (env.getSpaceType()) {
        case SPACE_DISCRETE:
            type = EXT_AGENT_DISCRETE;
            break;
        case SPACE_GIS:
            type = EXT_AGENT_GIS;
            break;
        default:
            type = EXT_AGENT_CONTINUOUS;
        }
        ext(type).setEnvironment_xjal(environment);
        env.register_xjal(this);
    }

    /** The agent representing the space this agent is in, or {@code null} */
    public Agent getSpace() {
        ExtAgentInteractive e = tryExt(ExtAgentInteractive.class);
        return e != null ? e.getSpace() : null;
    }

    /** Puts this agent into the space of the given agent ({@code null} for none) */
    public void setSpace(Agent space) {
        ext(ExtAgentInteractive.class).setSpace(space);
    }

    /** Scale of the space this agent represents */
    public Scale getScale() {
        return scale;
    }

    /** Sets the scale of the space this agent represents: {@code pixels} per one {@code units} */
    public void setScale(double pixels, LengthUnits units) {
        scale = new Scale(pixels, units);
    }

    public boolean isAutomaticHorizontalRotation() {
        ExtAgentWithSpatialMetrics e = tryExt(ExtAgentWithSpatialMetrics.class);
        return e == null || e.isAutomaticHorizontalRotation();
    }

    public boolean isAutomaticVerticalRotation() {
        ExtAgentContinuous e = tryExt(ExtAgentContinuous.class);
        return e != null && e.isAutomaticVerticalRotation();
    }

    /** The network the agent is bound to, or {@code null} */
    public INetwork getNetwork() {
        ExtAgentWithSpatialMetrics e = tryExt(ExtAgentWithSpatialMetrics.class);
        return e != null ? e.getNetwork() : null;
    }

    public void setNetwork(INetwork network) {
        ext(ExtAgentWithSpatialMetrics.class).setNetwork(network);
    }

    /** The network node the agent is in, or {@code null} */
    public INode getNetworkNode() {
        ExtAgentWithSpatialMetrics e = tryExt(ExtAgentWithSpatialMetrics.class);
        return e != null ? e.getNetworkNode() : null;
    }

    public void setNetworkNode(INode node, Point position) {
        ext(ExtAgentWithSpatialMetrics.class).setNetworkNode(node, position);
    }

    /** The level the agent is on, or {@code null} */
    public Level getLevel() {
        ExtAgentWithSpatialMetrics e = tryExt(ExtAgentWithSpatialMetrics.class);
        return e != null ? e.getLevel() : null;
    }

    /** The GIS map of the space this agent represents, or {@code null} */
    public AbstractShapeGISMap getGISMap() {
        ExtSpace e = tryExt(ExtSpace.class);
        return e != null ? e.getGISMap() : null;
    }

    /** Jumps to (x, y), keeping z */
    public void jumpTo(double x, double y) {
        ext(ExtAgentWithSpatialMetrics.class).jumpTo(x, y);
    }

    /** Jumps to (x, y, z) */
    public void jumpTo(double x, double y, double z) {
        ext(ExtAgentContinuous.class).jumpTo(x, y, z);
    }

    /** Jumps to the point */
    public void jumpTo(Point destination) {
        ext(ExtAgentWithSpatialMetrics.class).jumpTo(destination);
    }

    /** Moves to (x, y) at the agent's speed */
    public void moveTo(double x, double y) {
        ext(ExtAgentWithSpatialMetrics.class).moveTo(x, y);
    }

    /** Moves to (x, y, z) at the agent's speed */
    public void moveTo(double x, double y, double z) {
        ext(ExtAgentContinuous.class).moveTo(x, y, z);
    }

    /** Moves to the point at the agent's speed */
    public void moveTo(Point destination) {
        ext(ExtAgentWithSpatialMetrics.class).moveTo(destination);
    }

    /** Moves to (x, y) arriving after the given model time */
    public void moveToInTime(double x, double y, double time) {
        ext(ExtAgentWithSpatialMetrics.class).moveToInTime(x, y, time);
    }

    /** Moves to the point arriving after the given model time */
    public void moveToInTime(Point destination, double time) {
        ext(ExtAgentWithSpatialMetrics.class).moveToInTime(destination, time);
    }

    /** Returns {@code true} while the agent moves */
    public boolean isMoving() {
        ExtAgentWithSpatialMetrics e = tryExt(ExtAgentWithSpatialMetrics.class);
        return e != null && e.isMoving();
    }

    /** Stops the agent where it is */
    public void stop() {
        ExtAgentWithSpatialMetrics e = tryExt(ExtAgentWithSpatialMetrics.class);
        if (e != null) {
            e.stop();
        }
    }

    /** Model time left until the agent arrives, 0 if it does not move */
    public double timeToArrival() {
        ExtAgentWithSpatialMetrics e = tryExt(ExtAgentWithSpatialMetrics.class);
        return e != null ? e.timeToArrival() : 0;
    }

    /** Speed of the agent */
    public double getSpeed() {
        return ext(ExtAgentWithSpatialMetrics.class).getSpeed();
    }

    public void setSpeed(double speed) {
        ext(ExtAgentWithSpatialMetrics.class).setSpeed(speed);
    }

    public double getSpeed(SpeedUnits units) {
        return ext(ExtAgentWithSpatialMetrics.class).getSpeed(units);
    }

    public void setSpeed(double speed, SpeedUnits units) {
        ext(ExtAgentWithSpatialMetrics.class).setSpeed(speed, units);
    }

    /** Distance to the other agent */
    public double distanceTo(Agent other) {
        return ext(ExtAgentWithSpatialMetrics.class).distanceTo(other);
    }

    /** Distance to (x, y) */
    public double distanceTo(double x, double y) {
        return ext(ExtAgentWithSpatialMetrics.class).distanceTo(x, y);
    }

    /** Distance to the point */
    public double distanceTo(Point p) {
        return ext(ExtAgentWithSpatialMetrics.class).distanceTo(p);
    }

    /** The agent of the collection nearest to this one, or {@code null} */
    public Agent getNearestAgent(Iterable<? extends Agent> agents) {
        return ext(ExtAgentWithSpatialMetrics.class).getNearestAgent(agents);
    }

    /** Scale of this agent's presentation relative to the space it is drawn in */
    public double getPresentationScaleOnOwnerSpace() {
        ExtAnimationParams e = tryExt(ExtAnimationParams.class);
        return e != null ? e.getPresentationScaleOnOwnerSpace() : 1;
    }

    /** Position at which the agent is drawn, stored in {@code result} (new if {@code null}) */
    public Position getPresentationPosition(Position result) {
        ExtAnimationParams e = tryExt(ExtAnimationParams.class);
        return e != null ? e.getAnimationPosition(result) : getPosition(result);
    }

    /** Connects this agent with the other one (both ways); {@code true} if the link is new */
    public boolean connectTo(Agent other) {
        return ext(ExtAgentInteractive.class).connectTo(other);
    }

    /** Disconnects this agent from the other one; {@code true} if they were connected */
    public boolean disconnectFrom(Agent other) {
        ExtAgentInteractive e = tryExt(ExtAgentInteractive.class);
        return e != null && e.disconnectFrom(other);
    }

    public boolean isConnectedTo(Agent other) {
        ExtAgentInteractive e = tryExt(ExtAgentInteractive.class);
        return e != null && e.isConnectedTo(other);
    }

    public void disconnectFromAll() {
        ExtAgentInteractive e = tryExt(ExtAgentInteractive.class);
        if (e != null) {
            e.disconnectFromAll();
        }
    }

    public int getConnectionsNumber() {
        ExtAgentInteractive e = tryExt(ExtAgentInteractive.class);
        return e != null ? e.getConnectionsNumber() : 0;
    }

    /** The agents this one is connected to */
    public <T extends Agent> List<T> getConnections() {
        ExtAgentInteractive e = tryExt(ExtAgentInteractive.class);
        return e != null ? e.<T>getConnections() : Collections.<T>emptyList();
    }

    public Agent getConnectedAgent(int index) {
        return ext(ExtAgentInteractive.class).getConnectedAgent(index);
    }

    public Agent getRandomConnectedAgent() {
        ExtAgentInteractive e = tryExt(ExtAgentInteractive.class);
        return e != null ? e.getRandomConnectedAgent() : null;
    }

    /** Sends the message to the agent; it is received after the current event */
    public void send(Object message, Agent receiver) {
        ext(ExtAgentInteractive.class).send(message, receiver);
    }

    /** Sends the message to the agents the delivery type names */
    public void send(Object message, MessageDeliveryType type) {
        ext(ExtAgentInteractive.class).send(message, type);
    }

    public void sendToAllConnected(Object message) {
        send(message, MessageDeliveryType.ALL_CONNECTED);
    }

    public void sendToRandomConnected(Object message) {
        send(message, MessageDeliveryType.RANDOM_CONNECTED);
    }

    /** Delivers the message to the agent at once */
    public void deliver(Object message, Agent receiver) {
        ext(ExtAgentInteractive.class).deliver(message, receiver);
    }

    /** Delivers the message at once to the agents the delivery type names */
    public void deliver(Object message, MessageDeliveryType type) {
        ext(ExtAgentInteractive.class).deliver(message, type);
    }

    public void deliverToAllConnected(Object message) {
        deliver(message, MessageDeliveryType.ALL_CONNECTED);
    }

    public void deliverToRandomConnected(Object message) {
        deliver(message, MessageDeliveryType.RANDOM_CONNECTED);
    }

    /** The agent of the collection nearest to this one by distance, moving to it at the agent's speed */
    public void moveToNearestAgent(Iterable<? extends Agent> agents) {
        ext(ExtAgentWithSpatialMetrics.class).moveToNearestAgent(agents);
    }

    /** The agents of the collection within the distance of this one */
    @SuppressWarnings("unchecked")
    public <T extends Agent> List<T> agentsInRange(Iterable<T> agents, double distance) {
        return ext(ExtAgentWithSpatialMetrics.class).agentsInRange(agents, distance);
    }

    /**
     * Links of the agent that point at it from other agents (one-way links), recorded by the
     * links themselves.
     */
    @MireMexCustomSerialization
    private transient List<AgentLinkBase<?, ?>> incomingLinks;

    @MireMexInternalAPI
    void addIncomingLink(AgentLinkBase<?, ?> link) {
        if (incomingLinks == null) {
            incomingLinks = new ArrayList<>(2);
        }
        incomingLinks.add(link);
    }

    @MireMexInternalAPI
    void removeIncomingLink(AgentLinkBase<?, ?> link) {
        if (incomingLinks != null) {
            incomingLinks.remove(link);
        }
    }

    /**
     * Common drawing settings of the standard connections of agents.
     */
    private static final LinkToAgentAnimationSettings standardLinkSettings = new LinkToAgentAnimationSettingsImpl(
            true, Color.DARK_GRAY, 1, LineStyle.LINE_STYLE_SOLID, LineArrowStyle.ARROW_NONE, 0);

    private LinkToAgentStandardImpl<Agent, Agent> standardLink;

    /**
     * The standard (bidirectional) connections of this agent, as a link collection.
     */
    @MireMexInternalAPI
    public LinkToAgentCollection<Agent, Agent> getLinkToAgentStandard_xjal() {
        if (standardLink == null) {
            standardLink = new LinkToAgentStandardImpl<>(this, standardLinkSettings);
        }
        return standardLink;
    }

    // ------------------------------------------------------------ hooks of space and environment

    /** Called when the agent arrives at the destination of a movement; does nothing by default */
    public void onArrival() {
    }

    /** Called on an environment agent before its network is rebuilt; does nothing by default */
    public void onNetworkReset() {
    }

    /**
     * Called on an environment agent before its agents are placed at random; does nothing by
     * default.
     */
    public void prepareRandomLayout() {
    }

    /** Called on an environment agent before each step of its agents; does nothing by default */
    public void onBeforeStepEnvironment() {
    }

    /** Called on each agent of a stepping environment before the step; does nothing by default */
    public void onBeforeStep() {
    }

    /** Called on each agent of a stepping environment at the step; does nothing by default */
    public void onStep() {
    }

    /** Called on an environment agent after each step of its agents; does nothing by default */
    public void onAfterStepEnvironment() {
    }

    // ------------------------------------------------------------ presentation in a space

    /** Pixels per metre of the space this agent represents, from its scale */
    @Override
    @MireMexInternalAPI
    public double getPixelsPerMeter_xjal() {
        return getScale().pixelsPerUnit(LengthUnits.METER);
    }

    /** Returns {@code true} if the agent has a presentation that can be shown in a space */
    @MireMexInternalAPI
    public boolean isPublicPresentationDefined() {
        return getPresentationShape() != null;
    }

    /** The shape of the owner's presentation that currently shows this agent, or {@code null} */
    @MireMexInternalAPI
    public ShapeEmbeddedObjectPresentation getOwnerShape() {
        ShapeTopLevelPresentationGroup g = getPresentationShape();
        return g != null ? g.getOwner() : null;
    }

    /** The shape of the owner's presentation defined for this agent, or {@code null} */
    @MireMexInternalAPI
    public ShapeEmbeddedObjectPresentation getEmbeddedPresentation() {
        ShapeTopLevelPresentationGroup g = getPresentationShape();
        return g != null ? g.getOriginalOwner() : null;
    }

    /**
     * Returns {@code true} if the embedded agent is shown by a visible shape of this agent's
     * presentation.
     */
    @MireMexInternalAPI
    public boolean isEmbeddedAgentPresentationVisible(Agent embedded) {
        ShapeEmbeddedObjectPresentation s = embedded.getOwnerShape();
        return s != null && s.getPresentable() == this && s.isVisible();
    }

    /**
     * Animation settings of an embedded agent or population of this agent, or {@code null} if
     * none were defined (agent types with embedded objects override this).
     */
    @MireMexInternalCodegenAPI
    public AgentAnimationSettings getAnimationSettingsOf(Object embeddedObject) {
        return null;
    }

    /** Returns {@code true} if the agent's presentation contains the point (agent coordinates) */
    @MireMexInternalAPI
    public boolean presentationContains(double x, double y) {
        ShapeTopLevelPresentationGroup g = getPresentationShape();
        return g != null && g.contains(x, y);
    }

    /** Returns {@code true} if the agent's icon contains the point (icon coordinates) */
    @MireMexInternalAPI
    public boolean iconContains(double x, double y) {
        ShapeModelElementsGroup g = getModelElementsShape();
        return g != null && g.contains(x, y);
    }

    /** Updates the dynamic properties of the agent's presentation */
    @MireMexInternalAPI
    public void updateShapeDynamicProperties(boolean affectRedraw) {
        ShapeTopLevelPresentationGroup g = getPresentationShape();
        if (g != null) {
            g.updateDynamicProperties();
        }
    }

    /**
     * Draws the links of this agent with the animator of its space: the standard connections
     * are internal links of the space.
     */
    @MireMexInternalCodegenAPI
    public void drawLinksToAgents(boolean drawInternalLinks, LinkToAgentAnimator animator) {
        if (drawInternalLinks && getConnectionsNumber() > 0) {
            animator.drawLink(this, getLinkToAgentStandard_xjal(), false, true);
        }
    }


    @Override
    public String toString() {
        return getFullName();
    }
}
