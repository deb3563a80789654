/*
 * Checks continuous, discrete and network spaces, and movement along a markup network. Each test
 * calls start, which builds an Engine with a stop time and starts a World as the root agent. In
 * onCreate the World sets up a grid or a continuous space and creates its Walkers in the walkers
 * population, and it starts them when the engine starts it. The test then lays out, links or moves
 * the walkers before runFast, and the Walker counters record what happened.
 */
package com.miremex.engine;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.util.Random;

import org.junit.jupiter.api.Test;

import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.MarkupSegmentLine;
import com.miremex.engine.markup.Network;
import com.miremex.engine.markup.Path;
import com.miremex.engine.markup.PathDrawingType;
import com.miremex.engine.markup.PointNode;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.presentation.ShapePolyLine;

/** Jobs 16-19: continuous, discrete and network space, moving along markup networks. */
class SpacesTest {

    /**
     * Records the time of its latest arrival and counts its steps and received messages; a point
     * left in next turns the next arrival into a further 4-time-unit move, so one move can chain
     * another.
     */
    public static class Walker extends Agent {
        /**
         * Stays -1 until the first arrival, so a test can tell that no move has ended.
         */
        double arrivedAt = -1;
        int steps, received;
        Point next;

        Walker(Agent owner, AgentList<? extends Agent> population) {
            super(null, owner, population);
        }

        @Override
        public void onArrival() {
            arrivedAt = getEngine().time();
            if (next != null) {
                // next is cleared before the chained move starts, so that move's own arrival finds
                // null and ends the chain.
                Point p = next;
                next = null;
                moveToInTime(p, 4);
            }
        }

        @Override
        public void onReceive(Object message, Agent sender) {
            received++;
        }

        @Override
        public void onStep() {
            steps++;
        }
    }

    public static class World extends Agent {
        final AgentArrayList<Walker> walkers = new AgentArrayList<>(this);
        /**
         * Chooses the space: only ExtEnvironmentDiscrete gets a grid, and any other class gets the
         * continuous space.
         */
        final Class<? extends ExtEnvironmentInteractive> space;
        final int count;

        World(Engine e, Class<? extends ExtEnvironmentInteractive> space, int count) {
            super(e, null, null);
            this.space = space;
            this.count = count;
        }

        @Override
        protected void onCreate() {
            setScale(1, LengthUnits.METER);
            // The 50 by 50 grid of 5 by 5 cells gives 10-unit-wide cells, which the discrete test
            // relies on when it checks x coordinates.
            if (space == ExtEnvironmentDiscrete.class) {
                ext(ExtEnvironmentDiscrete.class).setupSpace(50, 50, 5, 5, NeighborhoodType.NEIGHBORHOOD_MOORE);
            } else {
                ext(ExtEnvironmentContinuous.class).setupSpace(100, 100);
            }
            // Ties the population to this agent's space, so layouts, networks and neighbour
            // queries see the walkers.
            walkers.setEnvironment(this);
            for (int i = 0; i < count; i++) {
                Walker w = new Walker(this, walkers);
                walkers._add(w);
                w.create();
            }
        }

        @Override
        public void onStartup() {
            walkers.forEach(Agent::start);
        }
    }

    /**
     * The World is given the engine in its constructor and then started by the engine, which runs
     * its onCreate; stopTime is where runFast later stops.
     */
    static World start(Class<? extends ExtEnvironmentInteractive> space, int count, double stopTime) {
        Engine engine = new Engine();
        engine.setStopTime(stopTime);
        World world = new World(engine, space, count);
        engine.start(world);
        return world;
    }

    @Test
    void continuousSpaceLayoutNeighboursAndMovement() {
        World world = start(ExtEnvironmentContinuous.class, 4, 20);
        ExtEnvironmentContinuous env = world.ext(ExtEnvironmentContinuous.class);
        assertEquals(4, env.size());
        // Four agents on a ring in a 100 by 100 space lie on the circle of radius 50 around (50,
        // 50); w0 sits at (100, 50) and w1 at (50, 100), so they are sqrt(50² + 50²), about 70.7,
        // apart.
        env.setLayoutType(LayoutType.LAYOUT_RING);
        env.applyLayout();
        Walker w0 = world.walkers.get(0), w1 = world.walkers.get(1), w2 = world.walkers.get(2);
        assertEquals(100, w0.getX(), 1e-9);
        assertEquals(50, w0.getY(), 1e-9);
        assertEquals(100, w1.getY(), 1e-9);
        assertEquals(Math.sqrt(5000), w0.distanceTo(w1), 1e-9);
        // A range of 71 holds w1 and w3 at about 70.7 but not w2, which is 100 away on the
        // opposite side.
        assertEquals(2, w0.agentsInRange(world.walkers, 71).size());
        assertFalse(w0.agentsInRange(world.walkers, 71).contains(w2));
        // At 5 from w0, w2 becomes nearer than w1 or w3.
        w2.jumpTo(95, 50);
        assertSame(w2, w0.getNearestAgent(world.walkers));

        // Range 75 links w0 to all three others, but w1 at (50, 100) and w3 at (50, 0) are 100
        // apart and stay unlinked.
        env.setNetworkAllInRange(75);
        env.applyNetwork(new Random(1));
        assertTrue(w0.isConnectedTo(w1) && w0.isConnectedTo(w2) && !w1.isConnectedTo(world.walkers.get(3)));
        w0.deliver("to all", MessageDeliveryType.ALL); // the environment's agents, the sender too
        w0.deliver("to one", MessageDeliveryType.RANDOM); // another agent
        assertEquals(1, w0.received);
        // ALL reaches 4 agents, w0 included, and RANDOM adds 1 more; w0 holding 1 shows the random
        // message went to another agent.
        assertEquals(5, totalReceived(world));

        w0.jumpTo(0, 0);
        w0.setSpeed(10);
        // The move from (0, 0) to (30, 40) is a 3-4-5 triangle: 50 m at 10 m/s takes 5 time units,
        // well before stop time 20.
        w0.moveTo(30, 40); // 50 m at 10 m/s
        assertTrue(w0.isMoving());
        assertEquals(5, w0.timeToArrival(), 1e-9);
        world.getEngine().runFast();
        assertEquals(5, w0.arrivedAt, 1e-9);
        assertEquals(30, w0.getX(), 1e-9);
        assertEquals(40, w0.getY(), 1e-9);
        assertFalse(w0.isMoving());

        assertThrows(ModelException.class, () -> w1.setSpeed(-1));
        assertThrows(RuntimeException.class, () -> env.setNetworkAllInRange(-1));
    }

    @Test
    void continuousMoveInTimeIsHalfwayAtHalfTime() {
        World world = start(ExtEnvironmentContinuous.class, 1, 2);
        Walker w = world.walkers.get(0);
        w.jumpTo(10, 10);
        // 80 m in 4 time units gives speed 20, so at the stop time 2 the walker is at y = 10 + 40
        // = 50 with 2 left.
        w.moveToInTime(10, 90, 4);
        world.getEngine().runFast(); // stops at time 2
        assertEquals(50, w.getY(), 1e-6);
        assertEquals(2, w.timeToArrival(), 1e-9);
        assertEquals(20, w.getSpeed(), 1e-9);

        // a move to the spot the agent stands on arrives at once, and its arrival starts the next move
        World again = start(ExtEnvironmentContinuous.class, 1, 2);
        Walker v = again.walkers.get(0);
        v.jumpTo(10, 10);
        // The chained 4-unit move to (10, 90) starts at time 0 from the immediate arrival, so it
        // reaches the same halfway point at time 2.
        v.next = new Point(10, 90);
        v.moveTo(10, 10);
        again.getEngine().runFast();
        assertEquals(50, v.getY(), 1e-6);
    }

    @Test
    void continuousMoveAlongGivenPathFollowsIt() {
        World world = start(ExtEnvironmentContinuous.class, 1, 20);
        Walker w = world.walkers.get(0);
        w.jumpTo(0, 0);
        w.setSpeed(20);
        // A polyline from (0, 0) to (100, 0) to (100, 100): 200 m at speed 20 gives arrival at 10.
        Path2D l = new ShapePolyLine(true, 0, 0, null, null, 3, new double[]{0, 100, 100}, new double[]{0, 0, 100}, false, 1, null);
        w.ext(ExtAgentContinuous.class).moveTo(100, 100, l); // 200 m along the path, not 141 m straight
        world.getEngine().runFast();
        assertEquals(10, w.arrivedAt, 1e-9);
    }

    @Test
    void discreteSpaceCellsNeighboursAndMoves() {
        World world = start(ExtEnvironmentDiscrete.class, 3, 1);
        ExtEnvironmentDiscrete env = world.ext(ExtEnvironmentDiscrete.class);
        // The arranged layout puts the three walkers in row 0, columns 0, 1 and 2, as the
        // following asserts show.
        env.setLayoutType(LayoutType.LAYOUT_ARRANGED);
        env.applyLayout();
        Walker a = world.walkers.get(0), b = world.walkers.get(1), c = world.walkers.get(2);
        ExtAgentDiscrete da = a.ext(ExtAgentDiscrete.class);
        assertEquals(0, da.getR());
        assertEquals(2, c.ext(ExtAgentDiscrete.class).getC());
        assertSame(b, da.getAgentNextToMe(CellDirection.EAST));
        assertNull(da.getAgentNextToMe(CellDirection.NORTH));
        // With the Moore neighbourhood, a in the corner cell (0, 0) has only b beside it.
        assertEquals(1, da.getNeighbors().length);

        da.moveToNextCell(CellDirection.SOUTH);
        assertEquals(1, da.getR());
        assertSame(a, env.getAgentAtCell(1, 0));
        assertNull(env.getAgentAtCell(0, 0));
        assertEquals(1, da.getNeighbors().length); // b diagonally
        da.moveToNextCell(CellDirection.EAST);
        // At (1, 1), a touches b at (0, 1) directly and c at (0, 2) diagonally.
        assertEquals(2, da.getNeighbors().length);
        assertEquals(10, a.getX(), 1e-9); // left edge of column 1 of 10 wide cells

        assertThrows(ModelException.class, () -> b.ext(ExtAgentDiscrete.class).jumpToCell(-1, 0));
        // Both cells are refused: -1 lies outside the grid, and (0, 2) is held by c.
        assertThrows(ModelException.class, () -> b.ext(ExtAgentDiscrete.class).jumpToCell(0, 2));
    }

    @Test
    void networkSpaceBuildsTheNetworksAndSteps() {
        // Stop time 3.5 lets the steps enabled below run at 0, 1, 2 and 3.
        World world = start(ExtEnvironmentContinuous.class, 10, 3.5);
        ExtEnvironmentInteractive env = world.ext(ExtEnvironmentInteractive.class);
        Random rng = new Random(3);

        // Degree 4 on a ring of 10 links each walker to two on each side, so w0 reaches walkers 1,
        // 2, 8 and 9.
        env.setNetworkRingLattice(4);
        env.applyNetwork(rng);
        Walker w0 = world.walkers.get(0);
        for (Walker w : world.walkers) {
            assertEquals(4, w.getConnectionsNumber());
        }
        assertTrue(w0.isConnectedTo(world.walkers.get(2)) && w0.isConnectedTo(world.walkers.get(8)));

        env.setNetworkSmallWorld(4, 1); // all links local: the ring lattice again
        env.applyNetwork(rng);
        // Connections are counted at both ends of a link, so 20 links give 40.
        assertEquals(40, totalConnections(world));
        assertTrue(w0.isConnectedTo(world.walkers.get(9)));

        env.setNetworkScaleFree(2);
        env.applyNetwork(rng);
        // 8 agents adding 2 links each make 16 links, which count 32 ends.
        assertEquals(32, totalConnections(world)); // 8 agents each add 2 links

        env.setNetworkRandom(3);
        int sum = 0;
        for (int i = 0; i < 50; i++) {
            env.applyNetwork(rng);
            sum += totalConnections(world);
        }
        // Three connections per agent over 10 agents average to 30 over 50 random builds; a
        // tolerance of 3 absorbs the spread.
        assertEquals(30, sum / 50.0, 3);

        env.enableSteps(1);
        world.getEngine().runFast();
        assertEquals(4, w0.steps); // steps at 0, 1, 2, 3
        assertThrows(ModelException.class, () -> env.setNetworkRingLattice(-1));
    }

    /**
     * Builds a straight path between the two nodes, with its segment taken from their coordinates.
     */
    static Path line(World w, PointNode from, PointNode to) {
        return new Path(w, ShapeDrawMode.SHAPE_DRAW_2D, true, true, false, 10, false, 10, PathDrawingType.PATH_LINE,
                Color.BLACK, 1, from, to, new MarkupSegmentLine(from.getX(), from.getY(), 0, to.getX(), to.getY(), 0));
    }

    /** A level holding the nodes, the paths a-b, b-c, a-d, d-c and their network, initialized as a model does. */
    static Network network(World w, PointNode a, PointNode b, PointNode c, PointNode d) {
        // The array order fixes which paths are a-b, b-c, a-d and d-c.
        Path[] paths = { line(w, a, b), line(w, b, c), line(w, a, d), line(w, d, c) };
        Network net = new Network(w, "net", a, b, c, d, paths[0], paths[1], paths[2], paths[3]);
        new Level(w, "level", ShapeDrawMode.SHAPE_DRAW_2D, 0, true, true, a, b, c, d, paths[0], paths[1], paths[2],
                paths[3], net);
        return net;
    }

    @Test
    void movesAlongMarkupNetworkByShortestPath() {
        World world = start(ExtEnvironmentContinuous.class, 1, 100);
        PointNode a = new PointNode(world, 0, 0, 0), b = new PointNode(world, 100, 0, 0);
        PointNode c = new PointNode(world, 100, 100, 0), d = new PointNode(world, 0, 150, 0);
        // a-b and b-c are 100 each; a-d is 150 and d-c is sqrt(100² + 50²), about 111.8.
        Network net = network(world, a, b, c, d); // a-b-c is 200 long, a-d-c about 262

        Walker w = world.walkers.get(0);
        // Places the walker on node a, which also makes that node's network its network.
        w.setNetworkNode(a, new Point(0, 0, 0));
        assertSame(net, w.getNetwork());
        assertSame(a, w.getNetworkNode());
        w.setSpeed(10);
        w.ext(ExtAgentWithSpatialMetrics.class).moveTo(c, new Point(100, 100, 0));
        // The 200-long route at speed 10 takes 20.
        assertEquals(20, w.timeToArrival(), 1e-6);
        Point[] at15 = new Point[1];
        // A one-off event at time 15 records the walker's position while it is still on the route.
        new DynamicEvent(world, 15) {
            @Override
            public void execute() {
                super.execute();
                at15[0] = w.getXYZ();
            }
        };
        world.getEngine().runFast();
        assertEquals(100, at15[0].x, 1e-6); // 150 travelled: 50 up the b-c path
        assertEquals(50, at15[0].y, 1e-6);
        assertEquals(20, w.arrivedAt, 1e-6);
        assertEquals(100, w.getX(), 1e-6);
        assertEquals(100, w.getY(), 1e-6);
        assertSame(c, w.getNetworkNode());
        // Moving to a null node is refused with ModelException.
        assertThrows(ModelException.class, () -> w.ext(ExtAgentWithSpatialMetrics.class).moveTo((PointNode) null, null));
    }

    static int totalReceived(World world) {
        int n = 0;
        for (Walker w : world.walkers) {
            n += w.received;
        }
        return n;
    }

    /**
     * Each link appears in both of its agents' counts, so this sum is twice the number of links.
     */
    static int totalConnections(World world) {
        int n = 0;
        for (Walker w : world.walkers) {
            n += w.getConnectionsNumber();
        }
        return n;
    }
}
