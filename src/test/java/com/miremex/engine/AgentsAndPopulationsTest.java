/*
 * Exercises the engine's agent model with JUnit tests built on one small model: a Root agent that,
 * on creation, makes a boss Person outside any population and a People population of five Persons
 * with wealth 4, 8, 12, 16 and 20, then starts them all at startup. Each test starts a fresh
 * Engine with a new Root and checks one area: lifecycle and extensions, population aggregates and
 * iteration, filling a population from an HSQLDB table, or connections and messages. The static
 * block registers the Marker factory once per class load, which the duplicate-registration check
 * in lifecycleRefusesMistakes depends on.
 */
package com.miremex.engine;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.miremex.engine.database.TableInput;
import com.miremex.engine.internal.ChangeAwareIterator;

/** Jobs 13-15: agent lifecycle and extensions, populations, connections and messages. */
class AgentsAndPopulationsTest {

    /** A person with a public numeric field, as populations aggregate them. */
    public static class Person extends Agent {
        public double wealth;
        /**
         * Serves as the condition field in sum("wealth", "rich") and count("rich"); of the five
         * people only wealth 12, 16 and 20 are rich, giving a count of 3 and a sum of 48.
         */
        public boolean rich;
        final List<Object> inbox = new ArrayList<>();

        public Person(Engine e, Agent owner, AgentList<? extends Agent> population, double wealth) {
            super(e, owner, population);
            this.wealth = wealth;
            // Fixed at construction, so a later change to wealth, such as the table filler's,
            // leaves it as computed from the constructor argument.
            this.rich = wealth > 10;
        }

        @Override
        public void onReceive(Object message, Agent sender) {
            // Messages are kept in arrival order, so the tests compare whole inbox lists to check
            // when each send or deliver took effect.
            inbox.add(message);
        }
    }

    /** A population that creates its agents itself, as generated populations do. */
    public static class People extends AgentArrayList<Person> {
        People(Agent owner) {
            super(owner);
        }

        @Override
        public Person instantiateAgent(int ind) {
            // The agent is built with wealth 0 and added through _add, so it has an index before
            // the caller's code sets its fields.
            Person p = new Person(null, getOwner(), this, 0);
            _add(p);
            return p;
        }
    }

    public static class Root extends Agent {
        Person boss;
        People people;
        int created, started;

        Root(Engine e) {
            super(e, null, null);
            people = new People(this);
        }

        @Override
        protected void onCreate() {
            created++;
            // The boss has no population, so it is not counted by people's aggregates.
            boss = new Person(null, this, null, 100);
            boss.create();
            for (int i = 1; i <= 5; i++) {
                // With i from 1 to 5 the wealth values are 4, 8, 12, 16 and 20; _add runs before
                // create so each agent already has the index that names it, as in root.people[2].
                Person p = new Person(null, this, people, i * 4);
                people._add(p);
                p.create();
            }
        }

        @Override
        public void onStartup() {
            started++;
            boss.start();
            // Root's startup starts every agent it created, so the lifecycle test sees both the
            // boss and the last person started after engine.start.
            people.forEach(Agent::start);
        }
    }

    interface Marker extends AgentExtension {
    }

    interface Unregistered extends AgentExtension {
    }

    static {
        // a factory is registered once per extension interface, as the engine's own extensions do
        AgentExtensionFactory.register(Marker.class, new AgentExtensionFactory<Marker>() {
            @Override
            public Marker create(Agent agent) {
                return new MarkerImpl(agent);
            }
        });
    }

    static class MarkerImpl extends AgentExtensionImpl implements Marker {
        /**
         * Counts onDestroy calls; the lifecycle test expects exactly one, when engine.stop
         * destroys the boss.
         */
        int destroyed;

        MarkerImpl(Agent a) {
            super(a);
        }

        @Override
        public void onDestroy() {
            destroyed++;
        }

        @Override
        public int priority() {
            return 500;
        }
    }

    @Test
    void lifecycleCreatesStartsAndDestroysWithListenersAndExtensions() {
        Engine engine = new Engine();
        Root root = new Root(engine);
        // After start the engine has run creation and startup and waits in the PAUSED state.
        engine.start(root);
        assertEquals(Engine.PAUSED, engine.getState());
        assertEquals(1, root.created);
        assertEquals(1, root.started);
        assertTrue(root.boss.isStarted() && root.people.get(4).isStarted());
        assertEquals("root.people[2]", root.people.get(2).getFullName());
        assertEquals(root, root.people.get(2).getRootAgent());

        // The first ext call builds the extension through the registered factory and later ext and
        // tryExt calls return that instance; tryExt gives null on an agent where ext was never
        // called.
        MarkerImpl marker = (MarkerImpl) root.boss.ext(Marker.class);
        assertSame(marker, root.boss.ext(Marker.class));
        assertSame(marker, root.boss.tryExt(Marker.class));
        assertNull(root.people.get(0).tryExt(Marker.class));

        // an agent created at run time without an environment joins the default population;
        // destroyed at time 2, its event of time 5 never occurs
        Person stray = new Person(null, root, root.getDefaultPopulation(), 1);
        root.getDefaultPopulation()._add(stray);
        stray.start();
        List<String> occurred = new ArrayList<>();
        // Scheduled at time 5 on the stray agent; the time-2 event below destroys stray first, so
        // this body never runs and occurred stays empty while runFast still advances to stop time
        // 10.
        new DynamicEvent(stray, 5) {
            @Override
            public void execute() {
                super.execute();
                occurred.add("stray's event");
            }
        };
        new DynamicEvent(root, 2) {
            @Override
            public void execute() {
                super.execute();
                stray.onDestroy();
            }
        };
        engine.setStopTime(10);
        engine.runFast();
        assertTrue(stray.isDestroyed());
        assertEquals(List.of(), occurred);
        assertEquals(10, engine.time(), 1e-9);

        Person late = new Person(null, root, root.getDefaultPopulation(), 2);
        root.getDefaultPopulation()._add(late);
        late.start();
        List<Agent> told = new ArrayList<>();
        // Added after the run; engine.stop then reports only root to it and destroys root, its
        // children and the late default-population agent.
        root.ext(ExtRootModelAgent.class).addDestroyListener(told::add);
        engine.stop();
        assertEquals(Engine.IDLE, engine.getState());
        assertEquals(List.of(root), told);
        assertTrue(root.isDestroyed() && root.boss.isDestroyed() && root.people.get(3).isDestroyed());
        assertTrue(late.isDestroyed()); // with the default population
        assertEquals(1, marker.destroyed);
    }

    @Test
    void lifecycleRefusesMistakes() {
        Engine engine = new Engine();
        Root root = new Root(engine);
        engine.start(root);
        // Creating an agent that has already been created and started is refused.
        assertThrows(ModelException.class, root::create);
        // only the top-level agent gets the root extension
        assertThrows(ModelException.class, () -> root.boss.ext(ExtRootModelAgent.class));
        // an extension interface without a registered factory
        assertThrows(ModelException.class, () -> root.boss.ext(Unregistered.class));
        // a second factory for one interface is reported
        assertThrows(RuntimeException.class, () -> AgentExtensionFactory.register(Marker.class,
                new AgentExtensionFactory<Marker>() {
                    @Override
                    public Marker create(Agent agent) {
                        return new MarkerImpl(agent);
                    }
                }));
        assertThrows(IllegalStateException.class, () -> engine.start(root));
        assertThrows(IllegalArgumentException.class, () -> root.people._add(null));
    }

    @Test
    void populationsAggregatePickFindAndStream() {
        Engine engine = new Engine();
        Root root = new Root(engine);
        engine.start(root);
        People people = root.people; // wealth 4, 8, 12, 16, 20
        // Sum 4+8+12+16+20 = 60, average 60/5 = 12, and the rich sum 12+16+20 = 48.
        assertEquals(60, people.sum("wealth"), 1e-9);
        assertEquals(12, people.average("wealth"), 1e-9);
        assertEquals(4, people.min("wealth"), 1e-9);
        assertEquals(20, people.max("wealth"), 1e-9);
        assertEquals(48, people.sum("wealth", "rich"), 1e-9);
        assertEquals(3, people.count("rich"));
        assertEquals(12, UtilitiesCollection.average(people, p -> p.wealth), 1e-9);
        assertEquals(people.get(4), UtilitiesCollection.top(people, p -> p.wealth));

        assertEquals(16, people.findFirst(p -> p.wealth > 13).wealth);
        assertEquals(2, people.findAll(p -> p.wealth < 10).size());
        assertEquals(List.of(4.0, 8.0), people.stream().map(p -> p.wealth).limit(2).collect(Collectors.toList()));
        assertEquals(3, people.get(3).getIndex());

        // With 1000 seeded draws each of the five indices expects about 200 hits; the assertion
        // allows 150 to 250.
        int[] hits = new int[5];
        Random rng = new Random(7);
        for (int i = 0; i < 1000; i++) {
            hits[people.random(rng).getIndex()]++;
        }
        for (int h : hits) {
            assertTrue(h > 150 && h < 250, "uniform pick " + h);
        }
        Person third = people.get(2);
        // Removing the agent at index 2 (wealth 12) shifts the later ones down, so index 3 then
        // holds wealth 20, the removed agent reports -1 and a second removal returns false.
        assertTrue(people._remove(third));
        assertFalse(people._remove(third));
        assertEquals(4, people.size());
        assertEquals(-1, third.getIndex());
        assertEquals(20, people.get(3).wealth);

        AgentLinkedHashSet<Person> set = new AgentLinkedHashSet<>(root);
        Person newcomer = new Person(null, root, set, 30);
        assertEquals(-1, newcomer.getIndex());
        // Index is -1 until the agent is in a collection; in the linked set it takes its insertion
        // position, here 0.
        set._add(newcomer);
        assertEquals(0, newcomer.getIndex());
        set._remove(newcomer);
        people.forEach(set::_add);
        // Re-adding an agent already in the set leaves it unchanged, so the four people (4, 8, 16,
        // 20) give size 4 and sum 48.
        set._add(people.get(0));
        assertEquals(4, set.size());
        assertEquals(people.get(3), set.get(3));
        assertEquals(48, set.sum("wealth"), 1e-9);
        assertTrue(set._remove(people.get(0)));
        assertEquals(8, set.min("wealth"), 1e-9);
        // the first agent of a change-aware walk leaves the set; the walk goes on with the next one
        ChangeAwareIterator<Person> walk = set.createIterator();
        Person firstWalked = walk.next();
        assertTrue(set._remove(firstWalked));
        assertEquals(16, walk.next().wealth, 1e-9);
        walk.release();
        // Picking at random from an empty set returns null instead of throwing.
        assertNull(new AgentLinkedHashSet<Person>(root).random(rng));

        assertThrows(RuntimeException.class, () -> people.sum("noSuchField"));
    }

    @Test
    void populationFilledFromTable(@TempDir Path dir) throws Exception {
        // A file database under the temporary directory; shutdown=true closes it when the last
        // connection ends.
        String url = "jdbc:hsqldb:file:" + dir.resolve("db").toString() + ";shutdown=true";
        try (Connection c = DriverManager.getConnection(url, "SA", "")) {
            try (Statement s = c.createStatement()) {
                s.execute("CREATE TABLE people (wealth DOUBLE)");
                s.execute("INSERT INTO people VALUES (1.5), (2.5), (6)");
            }
            Engine engine = new Engine();
            Root root = new Root(engine);
            engine.start(root);
            People fromTable = new People(root);
            TableInput input = new TableInput(root, () -> {
                try {
                    return engine.getModelDatabase().wrapResultSet(
                            c.createStatement().executeQuery("SELECT wealth FROM people ORDER BY wealth"));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            // Rows come in ascending wealth order, 1.5, 2.5 and 6, so the population sums to 10
            // and its third agent is the last one filled.
            fromTable.fillFromTable(input, (row, p) -> p.wealth = row.getValue("wealth", Double.class), true, true);
            assertEquals(3, fromTable.size());
            assertEquals(10, fromTable.sum("wealth"), 1e-9);
            assertTrue(fromTable.get(2).isStarted());
            // outside filling, the table cannot be read
            assertThrows(RuntimeException.class, () -> fromTable.getValueFromTable("wealth", Double.class));
        }
    }

    @Test
    void connectionsCarryMessagesSentAndDelivered() {
        Engine engine = new Engine();
        engine.setStopTime(5);
        // FIFO selection runs events due at the same time in the order they were scheduled, which
        // fixes c's inbox as "hello" then "direct".
        engine.setEventSelectionMode(Engine.EVENT_SELECTION_FIFO);
        Root root = new Root(engine);
        engine.start(root);
        Person a = root.people.get(0), b = root.people.get(1), c = root.people.get(2);
        // Connections are two-way and unique: repeating a connection returns false, and a ends
        // with two links, to b and to c.
        assertTrue(a.connectTo(b));
        assertFalse(a.connectTo(b));
        assertTrue(c.getLinkToAgentStandard_xjal().connectTo(a));
        assertTrue(b.isConnectedTo(a));
        assertEquals(2, a.getConnectionsNumber());
        assertEquals(2, a.getLinkToAgentStandard_xjal().size());

        a.sendToAllConnected("hello");
        a.send("direct", c);
        assertTrue(b.inbox.isEmpty()); // sent messages arrive after the current event
        // deliver hands the message over at once, while send and sendToAllConnected only arrive
        // once runFast processes the events.
        a.deliver("now", b);
        assertEquals(List.of("now"), b.inbox);
        engine.runFast();
        assertEquals(Engine.FINISHED, engine.getState());
        assertEquals(List.of("now", "hello"), b.inbox);
        assertEquals(List.of("hello", "direct"), c.inbox);

        // c is connected only to a, so the random connected recipient can only be a, and the
        // message arrives immediately.
        c.getLinkToAgentStandard_xjal().deliverToRandomConnected("only a");
        assertEquals(List.of("only a"), a.inbox);
        assertTrue(a.disconnectFrom(b));
        assertFalse(b.isConnectedTo(a));
        // After disconnecting from b and losing c on destroy, a has no connections left.
        c.onDestroy(); // a destroyed agent leaves its connections
        assertFalse(a.isConnectedTo(c));
        assertEquals(0, a.getConnectionsNumber());

        // Connecting an agent to itself and sending with a null delivery type both raise
        // ModelException.
        assertThrows(ModelException.class, () -> a.connectTo(a));
        assertThrows(ModelException.class, () -> a.send("x", (MessageDeliveryType) null));
    }
}
