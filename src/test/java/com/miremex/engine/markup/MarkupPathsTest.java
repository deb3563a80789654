/*
 * Tests plain path networks, shortest routes and level markup on a World root whose onCreate sets
 * a scale of 1 per meter, so pixel and meter lengths agree. world() starts the engine before
 * handing back the root, and line() builds the straight paths. Both helpers are reused by the
 * other test classes. Each test passes its markup to a Level before asserting.
 */
package com.miremex.engine.markup;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;

import org.junit.jupiter.api.Test;

import com.miremex.engine.Agent;
import com.miremex.engine.Engine;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.presentation.LineStyle;
import com.miremex.engine.presentation.ShapeDrawMode;

/** Jobs 49-51: paths and nodes, shortest paths, levels and their pedestrian markup. */
class MarkupPathsTest {

    /** A root agent in a space of 1 pixel per meter. */
    static class World extends Agent {
        World(Engine e) {
            // No owner and no further settings are passed in; the root only sets its scale.
            super(e, null, null);
        }

        @Override
        protected void onCreate() {
            // At this scale a 90 px path also measures 90 m, as the first test checks.
            setScale(1, LengthUnits.METER);
        }
    }

    /**
     * The engine gets a stop time of 100 and is started with the root before markup is added to
     * that root.
     */
    static World world() {
        Engine engine = new Engine();
        engine.setStopTime(100);
        World w = new World(engine);
        engine.start(w);
        return w;
    }

    /**
     * The path is one straight segment from p to q, which may differ from the node positions.
     * Every other argument is fixed for all callers.
     */
    static Path line(Agent w, Node from, Point p, Point q, Node to) {
        return new Path(w, ShapeDrawMode.SHAPE_DRAW_2D, true, true, false, 10, false, 10, PathDrawingType.PATH_LINE,
                Color.BLACK, 1, from, to, new MarkupSegmentLine(p.x, p.y, 0, q.x, q.y, 0));
    }

    @Test
    void pathNetworkLengthsOffsetsNearestPointsAndContainment() {
        World w = world();
        PointNode a = new PointNode(w, 0, 0, 0), b = new PointNode(w, 100, 0, 0);
        // r is 40 by 20 at (80,100): the test finds (95,105) inside it and (50,100) outside.
        RectangularNode<?> r = new RectangularNode<>(w, ShapeDrawMode.SHAPE_DRAW_2D, false, 80, 100, 0, 40, 20, 0,
                Color.GRAY, null, 0, LineStyle.LINE_STYLE_SOLID, PositionChoiceMode.POSITION_CHOICE_RANDOM);
        Path ab = line(w, a, new Point(0, 0, 0), new Point(100, 0, 0), b);
        Path br = line(w, b, new Point(100, 0, 0), new Point(100, 90, 0), r);
        Network net = new Network(w, "net", a, b, r, ab, br);
        new Level(w, "level", ShapeDrawMode.SHAPE_DRAW_2D, 0, true, true, a, b, r, ab, br, net);

        assertEquals(100, ab.length(), 1e-9);
        assertEquals(90, br.length(LengthUnits.METER), 1e-9);
        // 30 along a-b, which runs on the x axis from the origin, is (30,0).
        Point p = ab.getPointAtOffset(30, new Point());
        assertEquals(30, p.x, 1e-9);
        assertEquals(0, p.y, 1e-9);
        Point near = new Point();
        assertEquals(25, ab.getNearestPoint(40, 5, near), 1e-9); // squared distance from (40,5)
        assertEquals(40, near.x, 1e-9);
        // With a tolerance of 1 the point 0.4 off the line counts as on it; the two-argument form
        // does not accept it.
        assertTrue(ab.contains(50, 0.4, 1)); // within 1 of the line
        assertFalse(ab.contains(50, 0.4));
        assertFalse(ab.contains(50, 20));
        assertTrue(r.contains(95, 105));
        assertFalse(r.contains(50, 100));
        // b ends ab and starts br, giving it two connections.
        assertEquals(2, b.getConnectionsCount());
        assertSame(a, ab.getOtherNode(b));
        // Of a, b and r, b at (100,0) is closest to (98,3).
        assertSame(b, net.getNearestNode(new Point(98, 3, 0)));
        assertEquals(2, net.getPathCount());
        // The static helper works on a bare segment and gives the same offset result as the path.
        Point mid = MarkupSegmentOps.pointAtOffset(ab.getSegment(0), 25);
        assertEquals(25, mid.x, 1e-9);
    }

    @Test
    void rayCrossingAPathAnswersInTheUnitsAskedFor() {
        Engine engine = new Engine();
        // This root uses 10 px per meter, so pixel and meter answers differ by a factor of 10.
        Agent w = new Agent(engine, null, null) {
            @Override
            protected void onCreate() {
                setScale(10, LengthUnits.METER);
            }
        };
        engine.start(w);
        PointNode a = new PointNode(w, 0, 0, 0), b = new PointNode(w, 100, 0, 0);
        Path ab = line(w, a, new Point(0, 0, 0), new Point(100, 0, 0), b);
        new Level(w, "level", ShapeDrawMode.SHAPE_DRAW_2D, 0, true, true, a, b, ab, new Network(w, "net", a, b, ab));
        // The ray from (40,-30) to (40,30) crosses a-b at (40,0), 40 px along from a. That is 4 m
        // at 10 px per meter.
        assertEquals(40, ab.getNearestPointOnRay(40, -30, 40, 30, new Point()), 1e-9);
        assertEquals(4, ab.getNearestPointOnRay(40, -30, 40, 30, LengthUnits.METER, new Point()), 1e-9);
    }

    @Test
    void shortestRouteBetweenNodes() {
        World w = world();
        // a(0,0), b(100,0), c(100,100) and d(0,150) form two routes from a to c.
        PointNode a = new PointNode(w, 0, 0, 0), b = new PointNode(w, 100, 0, 0);
        PointNode c = new PointNode(w, 100, 100, 0), d = new PointNode(w, 0, 150, 0);
        Path ab = line(w, a, a.getXYZ(), b.getXYZ(), b), bc = line(w, b, b.getXYZ(), c.getXYZ(), c);
        Path ad = line(w, a, a.getXYZ(), d.getXYZ(), d), dc = line(w, d, d.getXYZ(), c.getXYZ(), c);
        Network net = new Network(w, "net", a, b, c, d, ab, bc, ad, dc);
        new Level(w, "level", ShapeDrawMode.SHAPE_DRAW_2D, 0, true, true, a, b, c, d, ab, bc, ad, dc, net);

        // Via b the route is 100 + 100 = 200; via d it is 150 plus about 111.8. So the expected
        // route runs a-b-c.
        ShortestPathData<Node, Path> route = net.getPathData(new Point(0, 0, 0), new Point(100, 100, 0), null);
        assertSame(a, route.fromNode);
        assertSame(c, route.toNode);
        assertSame(ab, route.fromPath);
        assertSame(bc, route.toPath);
        assertEquals(SimpleDirection.DIRECTION1, route.fromDirection);
        assertEquals(200, net.getLength(route), 1e-9);
        // backwards: c to a, entering b-c against its direction
        ShortestPathData<Node, Path> back = net.getPathData(new Point(100, 100, 0), new Point(0, 0, 0), null);
        assertSame(bc, back.fromPath);
        assertEquals(SimpleDirection.DIRECTION0, back.fromDirection);
        assertEquals(200, net.getLength(back), 1e-9);
        // b joins exactly two paths, ab and bc, and its connection type is built from that count.
        assertEquals(NodeType.of(2), net.getConnection(b).type);
        // 50 before the end: 150 along, half way up b-c
        assertEquals(100, net.getPositionAtOffset(route, 50, null).x, 1e-9);
        assertEquals(50, net.getPositionAtOffset(route, 50, null).y, 1e-9);
    }

    @Test
    void levelWithWallsTargetLinesPathwaysGatesAttractorsAndSlope() {
        World w = world();
        Attractor att = new Attractor(10, 5, 0);
        // a 40 x 20 area rising 4 over 40 along x
        RectangularNode<?> area = new RectangularNode<>(w, ShapeDrawMode.SHAPE_DRAW_2D, false, 100, 100, 0, 40, 20, 0,
                new Slope(0, 0, 40, 0, 4), Color.GRAY, null, 0, LineStyle.LINE_STYLE_SOLID,
                PositionChoiceMode.POSITION_CHOICE_RANDOM, att);
        // Its two legs, 30 along x and then 40 up at x 30, give a length of 70, and (30,20) lies
        // on the second leg.
        Wall wall = new Wall(w, ShapeDrawMode.SHAPE_DRAW_2D, false, WallFillingType.WALL_FILL_SOLID, Color.DARK_GRAY, 0,
                3, new MarkupSegmentLine(0, 0, 0, 30, 0, 0), new MarkupSegmentLine(30, 0, 0, 30, 40, 0));
        RectangularWall box = new RectangularWall(w, ShapeDrawMode.SHAPE_DRAW_2D, false, 200, 0, 0, 10, 10, 0, 1, 3,
                WallFillingType.WALL_FILL_SOLID, Color.DARK_GRAY);
        // The point arrays are offsets from (0,100). Legs of 6 and 8 give the length of 14.
        TargetLine target = new TargetLine(w, ShapeDrawMode.SHAPE_DRAW_2D, true, 0, 100, new double[] { 0, 6, 6 },
                new double[] { 0, 0, 8 }, Color.RED);
        Pathway way = new Pathway(w, ShapeDrawMode.SHAPE_DRAW_2D, true, Color.BLUE,
                new MarkupSegmentLine(0, 50, 0, 60, 50, 0));
        // The test expects this gate of size 20 at (300,0) to have its centroid at y 10, and to
        // contain (300,10).
        LevelGate gate = new LevelGate(w, ShapeDrawMode.SHAPE_DRAW_2D, true, 300, 0, 0, 20);
        Level level = new Level(w, "floor", ShapeDrawMode.SHAPE_DRAW_2D, 0, true, true, area, wall, box, target, way,
                gate);

        assertEquals(2, level.getWalls().size());
        assertEquals(1, level.getTargetLines().size());
        assertEquals(1, level.getPathways().size());
        assertSame(gate, level.getGates().get(0));
        assertEquals(70, wall.length(), 1e-9);
        assertTrue(wall.contains(30, 20));
        assertTrue(box.contains(205, 5));
        assertEquals(14, target.length(), 1e-9);
        Point p = target.getPointAtOffset(10, null); // 4 up the second leg
        assertEquals(6, p.x, 1e-9);
        assertEquals(104, p.y, 1e-9);
        assertFalse(way.contains(30, 50)); // a pathway is never hit
        assertTrue(gate.contains(300, 10));
        assertEquals(10, gate.getCentroid().y, 1e-9);
        // The attractor's (10,5) is taken relative to the area's origin at (100,100).
        assertEquals(110, att.getX(), 1e-9);
        assertEquals(105, att.getY(), 1e-9);
        assertEquals(1, att.getZ(), 1e-9); // 10 along a rise of 0.1 per unit
        // 20 along x at a rise of 0.1 per unit gives 2.
        assertEquals(2, area.getZAt(20, 0), 1e-9);
        // a target line needs equally long, non-empty point arrays
        assertThrows(RuntimeException.class, () -> new TargetLine(w, ShapeDrawMode.SHAPE_DRAW_2D, true, 0, 0,
                new double[] { 0, 1 }, new double[] { 0 }, Color.RED));
    }
}
