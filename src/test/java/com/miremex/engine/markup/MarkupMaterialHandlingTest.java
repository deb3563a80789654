/*
 * Tests the material-handling markup: conveyor networks with a turntable and a station, overhead
 * and jib cranes, lifts, pallet racks and storage. All of it is built on the World root from
 * MarkupPathsTest. Whatever a material library would supply comes from descriptor(), a dynamic
 * proxy that answers chosen methods by name and logs every call. That lets routing, geometry,
 * programs and SVG output be checked with no library loaded. The tests hand their markup to a new
 * Level before asserting, and the storage case shows that some checks only throw at that point.
 */
package com.miremex.engine.markup;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.markup.MarkupPathsTest.World;
import com.miremex.engine.markup.material_handling.IConveyorPathDescriptor;
import com.miremex.engine.markup.material_handling.IConveyorSimpleStationDescriptor;
import com.miremex.engine.markup.material_handling.IConveyorTurntableDescriptor;
import com.miremex.engine.markup.material_handling.IJibCraneDescriptor;
import com.miremex.engine.markup.material_handling.ILiftDescriptor;
import com.miremex.engine.markup.material_handling.IOverheadCraneDescriptor;
import com.miremex.engine.markup.rack_system.IStorageDescriptor;
import com.miremex.engine.presentation.ShapeDrawMode;

/** Jobs 52-55: conveyors, cranes, lifts, pallet racks; the moving is done by handed-in descriptors. */
class MarkupMaterialHandlingTest {

    /** A descriptor as a material library would hand it in: answers given by name, every call recorded. */
    @SuppressWarnings("unchecked")
    static <D> D descriptor(Class<D> type, List<String> calls, Map<String, Function<Object[], Object>> answers) {
        // The handler logs the method name before answering, so calls holds every call in order,
        // answered or not. That includes Object methods such as hashCode, which a proxy also
        // routes through this handler.
        return (D) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, m, args) -> {
            calls.add(m.getName());
            Function<Object[], Object> f = answers.get(m.getName());
            if (f != null) {
                return f.apply(args);
            }
            // With no answer for the name, the result falls back on the return type: false for
            // boolean, 0 for int, 0.0 for double, and null for anything else, void included.
            Class<?> r = m.getReturnType();
            if (r == boolean.class) {
                return false;
            }
            if (r == int.class) {
                return 0;
            }
            return r == double.class ? 0.0 : null;
        });
    }

    /**
     * Builds one straight conveyor segment from p to q between the two nodes. The points need not
     * sit on the nodes; the turntable tests stop them 5 short of its centre. The descriptor
     * answers getType with a belt and logs into the given calls list.
     */
    static ConveyorPath<?> conveyor(World w, ConveyorNode<?> from, ConveyorNode<?> to, List<String> calls, Point p,
            Point q) {
        return new ConveyorPath<>(w, ShapeDrawMode.SHAPE_DRAW_2D, true, false, 4, Color.GRAY, false, 0,
                descriptor(IConveyorPathDescriptor.class, calls, new HashMap<>(Map.of("getType", args -> ConveyorType.CONVEYOR_TYPE_BELT))), from, to,
                new MarkupSegmentLine(p.x, p.y, 0, q.x, q.y, 0));
    }

    @Test
    void conveyorNetworkJoinsPathsWithPositionsAndTurntable() {
        // Two separate lines are built: a-b-c forms an L of two 100 long paths, and e-t-d runs
        // along y -100 through the turntable at x 200.
        World w = MarkupPathsTest.world();
        List<String> calls = new ArrayList<>();
        ConveyorPointNode a = new ConveyorPointNode(w, ShapeDrawMode.SHAPE_DRAW_2D, true, 0, 0, 0);
        ConveyorPointNode b = new ConveyorPointNode(w, ShapeDrawMode.SHAPE_DRAW_2D, true, 100, 0, 0);
        ConveyorPointNode c = new ConveyorPointNode(w, ShapeDrawMode.SHAPE_DRAW_2D, true, 100, 100, 0);
        // a separate line e - turntable - d below
        ConveyorPointNode e = new ConveyorPointNode(w, ShapeDrawMode.SHAPE_DRAW_2D, true, 100, -100, 0);
        ConveyorPointNode d = new ConveyorPointNode(w, ShapeDrawMode.SHAPE_DRAW_2D, true, 300, -100, 0);
        // The turntable's descriptor has no answers, so every call to it gets the proxy defaults.
        ConveyorTurntable<?> t = new ConveyorTurntable<>(w, ShapeDrawMode.SHAPE_DRAW_2D, false, false, 200, -100, 0, null,
                Color.GRAY, descriptor(IConveyorTurntableDescriptor.class, calls, new HashMap<>()));
        ConveyorPath<?> ab = conveyor(w, a, b, calls, new Point(0, 0, 0), new Point(100, 0, 0));
        ConveyorPath<?> bc = conveyor(w, b, c, calls, new Point(100, 0, 0), new Point(100, 100, 0));
        // bt ends 5 left of the turntable centre and td starts 5 right of it, so the turntable
        // joins both and counts 2 connections.
        ConveyorPath<?> bt = conveyor(w, e, t, calls, new Point(100, -100, 0), new Point(195, -100, 0));
        ConveyorPath<?> td = conveyor(w, t, d, calls, new Point(205, -100, 0), new Point(300, -100, 0));
        PositionOnConveyor<?> pos = new PositionOnConveyor<>(ab, ShapeDrawMode.SHAPE_DRAW_2D, true, 30);
        ConveyorSimpleStation<?> station = new ConveyorSimpleStation<>(bc, ShapeDrawMode.SHAPE_DRAW_2D, true, 60, 20,
                Color.WHITE, Color.BLACK, descriptor(IConveyorSimpleStationDescriptor.class, calls, new HashMap<>()));
        // Every node, path, position and station goes into one network, which then reports the
        // four paths and one station.
        ConveyorNetwork net = new ConveyorNetwork(w, "conveyors", a, b, c, d, e, t, ab, bc, bt, td, pos, station);
        new Level(w, "floor", ShapeDrawMode.SHAPE_DRAW_2D, 0, true, true, net);

        assertEquals(4, net.getPathCount());
        assertSame(t, bt.getTarget());
        assertEquals(2, t.getConnectionsCount());
        assertEquals(30, pos.getPosition().x, 1e-9);
        assertSame(pos, ab.getPositionsOnConveyor().get(0));
        assertEquals(List.of(station), net.getStations());
        assertEquals(List.of(station), bc.getStations());
        assertTrue(ab.getStations().isEmpty());
        // From (0,0) to (100,100) the only way runs a-b-c: 100 along ab plus 100 up bc gives 200.
        ShortestPathData<ConveyorNode<?>, ConveyorPath<?>> route = net.getPathData(new Point(0, 0, 0),
                new Point(100, 100, 0), null);
        assertSame(ab, route.fromPath);
        assertSame(bc, route.toPath);
        assertEquals(200, net.getLength(route), 1e-9); // the point node transfers instantly
        // a route across the turntable needs its transfer paths from the material library, not loaded here
        assertThrows(IllegalStateException.class, () -> net.getPathData(new Point(100, -100, 0), new Point(300, -100, 0), null));

        // a station given a new length is drawn anew
        station.setLength(5, LengthUnits.METER);
        // In the expected outlines the edge at y 60 stays put while the other moves from y 10 to y
        // 40: 50 long for 5 m, 20 long for 2 m.
        List<String> names = new ArrayList<>(), values = new ArrayList<>();
        station.collectSvgAttributes(names, values);
        assertEquals("M96.8 10 L96.8 60 L103.2 60 L103.2 10 L96.8 10 ", values.get(names.indexOf("d")));
        station.setLength(2, LengthUnits.METER);
        // Both lists are cleared so that indexOf finds the d from this collection, not the earlier
        // one.
        names.clear();
        values.clear();
        station.collectSvgAttributes(names, values);
        assertEquals("M96.8 40 L96.8 60 L103.2 60 L103.2 40 L96.8 40 ", values.get(names.indexOf("d")));
    }

    @Test
    void transferAcrossATurntableRunsThroughItsCentre() {
        World w = MarkupPathsTest.world();
        List<String> calls = new ArrayList<>();
        ConveyorPointNode a = new ConveyorPointNode(w, ShapeDrawMode.SHAPE_DRAW_2D, true, 300, -100, 0);
        ConveyorPointNode b = new ConveyorPointNode(w, ShapeDrawMode.SHAPE_DRAW_2D, true, 400, 0, 0);
        ConveyorTurntable<?> t = new ConveyorTurntable<>(w, ShapeDrawMode.SHAPE_DRAW_2D, false, false, 400, -100, 0, null,
                Color.GRAY, descriptor(IConveyorTurntableDescriptor.class, calls, new HashMap<>()));
        // in ends at (395,-100), 5 left of the centre (400,-100), and out starts 5 above it at
        // (400,-95), so the transfer runs 10 through the centre. 0.75 of that is 7.5, which is 2.5
        // past the centre in out's direction, at y -97.5.
        ConveyorPath<?> in = conveyor(w, a, t, calls, new Point(300, -100, 0), new Point(395, -100, 0));
        ConveyorPath<?> out = conveyor(w, t, b, calls, new Point(400, -95, 0), new Point(400, 0, 0));
        new Level(w, "floor", ShapeDrawMode.SHAPE_DRAW_2D, 0, true, true, new ConveyorNetwork(w, "conveyors", a, b, t, in, out));

        Position p = t.getTransferPositionByPercent(in, out, 0.75, null); // 2.5 past the centre
        assertEquals(400, p.x, 1e-9);
        assertEquals(-97.5, p.y, 1e-9);
    }

    @Test
    void overheadCraneHandsItsProgramToTheDescriptor() {
        World w = MarkupPathsTest.world();
        // At 10 px per meter every pixel size below divides by 10 to give meters.
        w.setScale(10, LengthUnits.METER);
        List<String> calls = new ArrayList<>();
        Map<String, Function<Object[], Object>> answers = new HashMap<>();
        OverheadCraneBridge bridge = new OverheadCraneBridge(0, 0, 0, Color.YELLOW);
        OverheadCrane<?> crane = new OverheadCrane<>(w, ShapeDrawMode.SHAPE_DRAW_2D, true, false,
                descriptor(IOverheadCraneDescriptor.class, calls, answers), 100, 50, 0, 0, 20, 10, 8, 2, 1,
                Color.BLUE, Color.RED, null, null, bridge);
        new Level(w, "floor", ShapeDrawMode.SHAPE_DRAW_2D, 0, true, true, crane);

        assertTrue(crane.contains(120, 60)); // far corner of the 20 x 10 runway
        assertFalse(crane.contains(120.1, 60));
        assertEquals(2, crane.getRunwayLength(LengthUnits.METER), 1e-9); // the 20 px runway is 2 m at 10 px/m
        // 3 m becomes 30 px, so the crane now reaches from y 50 to y 80 and (120,75) falls inside.
        crane.setCraneWidth(3, LengthUnits.METER);
        assertTrue(crane.contains(120, 75)); // 30 px wide now
        // Each builder call appends one command; 500 cm goes in as a bridge move.
        CraneProgram program = new CraneProgram().moveBridge(500, LengthUnits.CENTIMETER)
                .moveTrolley(2, LengthUnits.METER).delay(3, TimeUnits.SECOND);
        // appendProgram adds the other program's command after the existing three, so the point
        // move becomes index 3 of 4.
        program.appendProgram(new CraneProgram().moveToPoint(new Point(110, 55, 0), 4, LengthUnits.METER));
        crane.moveBridgeByProgram(bridge, program);
        assertEquals(4, program.getCommandsInternal().size());
        CraneProgram.CommandMoveAtomic first = (CraneProgram.CommandMoveAtomic) program.getCommandInternal(0);
        assertEquals(CraneProgram.CommandType.MOVE_BRIDGE, first.getType());
        assertEquals(5, first.getBridgeOffset(), 1e-9); // stored in meters
        // A bridge-only move leaves the trolley offset NaN, which the test expects for an axis
        // that is not moved.
        assertTrue(Double.isNaN(first.getTrolleyOffset()));
        assertEquals(CraneProgram.CommandType.MOVE_TO_POINT, program.getCommandInternal(3).getType());
    }

    @Test
    void jibCraneResendsItsHookWhenTheLibraryMovesIt() {
        // Unlike the other tests, this one runs under an ExperimentHost that has launched and
        // stepped once. The host is closed before the assertion.
        MarkupPedestrianRoadRailFluidTest.Sim sim = new MarkupPedestrianRoadRailFluidTest.Sim();
        com.miremex.engine.gui.ExperimentHost host = new com.miremex.engine.gui.ExperimentHost(sim);
        host.launch(false, false);
        host.executeCommand("step", null);
        World w = (World) sim.getEngine().getRoot();
        JibCrane<?> jib = new JibCrane<>(w, ShapeDrawMode.SHAPE_DRAW_2D, true, false, descriptor(IJibCraneDescriptor.class,
                new ArrayList<>(), new HashMap<>()), 0, 0, 0, 30, 20, 0, 10, false, 0, 0, Color.BLUE, Color.RED, null);
        new Level(w, "floor", ShapeDrawMode.SHAPE_DRAW_2D, 0, true, true, jib);
        jib.updateSVGProperties(new ArrayList<>(), ShapeDrawMode.SHAPE_DRAW_2D, false, null, null); // the first frame
        List<String> names = new ArrayList<>();
        jib.updateDynamicProperties(); // as the library does after moving the hook
        // After the first frame, collecting gives just the three dynamic attributes, in this
        // order.
        jib.collectSvgAttributes(names, new ArrayList<>());
        host.close();
        assertEquals(List.of("jib-angle", "caret-distance", "hook-z"), names);
    }

    @Test
    void liftLandingsShareTheMainLandingAndStackByElevation() {
        World w = MarkupPathsTest.world();
        List<String> calls = new ArrayList<>();
        // The one-slot array lets the upper descriptor's answer return ground, which is only built
        // after that answer is written.
        Lift<?>[] main = new Lift<?>[1];
        Map<String, Function<Object[], Object>> mainAnswers = new HashMap<>(), upperAnswers = new HashMap<>();
        // The main landing answers as the main landing with elevation 0 and a failed state. The
        // upper one names ground as its main landing and gives 4 m converted into whatever unit it
        // is asked for.
        mainAnswers.put("isMainLanding", args -> true);
        mainAnswers.put("getFloorElevation", args -> 0.0);
        mainAnswers.put("isFailed", args -> true);
        upperAnswers.put("getMainLanding", args -> main[0]);
        upperAnswers.put("getFloorElevation", args -> LengthUnits.METER.convertTo(4, (LengthUnits) args[0]));
        Lift<?> ground = new Lift<>(w, ShapeDrawMode.SHAPE_DRAW_2D, true, false, 10, 10, 0, 20, 30, 0, Color.GRAY,
                Color.BLACK, null, descriptor(ILiftDescriptor.class, calls, mainAnswers));
        main[0] = ground;
        Lift<?> upper = new Lift<>(w, ShapeDrawMode.SHAPE_DRAW_2D, true, false, 10, 10, 0, 20, 30, 0, Color.GRAY,
                Color.BLACK, null, descriptor(ILiftDescriptor.class, calls, upperAnswers));
        // The two Levels sit at elevations 0 and 400, one lift on each.
        new Level(w, "ground", ShapeDrawMode.SHAPE_DRAW_2D, 0, true, true, ground);
        new Level(w, "first", ShapeDrawMode.SHAPE_DRAW_2D, 400, true, true, upper);

        // upper lists the landings of its main one in elevation order, ground first.
        assertEquals(List.of(ground, upper), upper.getLiftLandings());
        assertEquals(4, ground.getZHeight(LengthUnits.METER), 1e-9); // gap up to the next landing
        // The top landing has no landing above it, so its height is 0.
        assertEquals(0, upper.getZHeight(LengthUnits.METER), 1e-9);
        assertTrue(upper.isFailed()); // answered by the main landing
        assertTrue(ground.contains(25, 30));
        assertTrue(ground.contains(35, 30)); // 20 m wide is drawn 200 px wide, at the default scale
        assertFalse(ground.contains(215, 30));
    }

    /**
     * Only the rack count varies; every other argument stays fixed, so odd and even counts can be
     * compared.
     */
    static Storage storage(World w, int racks) {
        return new Storage(w, ShapeDrawMode.SHAPE_DRAW_2D, false, false,
                descriptor(IStorageDescriptor.class, new ArrayList<>(), new HashMap<>()), 100, 100, 0,
                RackType.RACK_TYPE_SELECTIVE, false, RackPlacement.RACK_PLACEMENT_BACK_TO_BACK, racks, 5, 1, 0, 3, 26, 5,
                3, 5, 1, 0, 0, true, Color.GRAY, Color.BLACK, false, 1, false);
    }

    @Test
    void palletRackAndStorageCellPositions() {
        World w = MarkupPathsTest.world();
        PalletRack rack = new PalletRack(w, ShapeDrawMode.SHAPE_DRAW_2D, true, false, 100, 200, 0, 100, 10, 10, 15, 0,
                PalletRackType.PALLET_RACK_TWO_PALLET_RACKS, PalletRackDirection.PALLET_RACK_NO_DIRECTION, 30, 30,
                20, 5, 3, 1, Color.GRAY, Color.BLACK, 1);
        Storage storage = storage(w, 4);
        // The aisle runs along y 225 from x 40 to x 240, and the network joins it with the rack so
        // the rack can find its aisle.
        PointNode s = new PointNode(w, 40, 225, 0), e = new PointNode(w, 240, 225, 0);
        Path aisle = MarkupPathsTest.line(w, s, new Point(40, 225, 0), new Point(240, 225, 0), e);
        Network net = new Network(w, "aisle", s, e, aisle, rack);
        new Level(w, "floor", ShapeDrawMode.SHAPE_DRAW_2D, 0, true, true, rack, storage, s, e, aisle, net);

        assertEquals(2, rack.numberOfRows());
        assertEquals(30, rack.capacity()); // 2 rows x 5 cells x 3 levels
        // The test expects cell (1, 3, 2) to land at (165, 244, 30) for these arguments.
        Position p = rack.getPositionAtCell(1, 3, 2, 0, 5, 4, true, null);
        assertEquals(165, p.x, 1e-9);
        assertEquals(244, p.y, 1e-9); // past the 10 deep row and the 30 wide aisle
        assertEquals(30, p.z, 1e-9);
        assertEquals(0, rack.size()); // no storage system yet
        assertSame(net, rack.getNetwork());
        assertEquals(130, rack.getPositionInAisle(0, 1, true, null).x, 1e-9); // 90 along the aisle path
        // 4 back-to-back racks of 5 share one aisle of 3; access zone 3 in front
        assertEquals(26, storage.getFullWidth(), 1e-9);
        assertEquals(5, storage.getFullHeight(), 1e-9); // 5 bays of 1
        // The first corner lies at x 97, 3 left of the given x of 100.
        assertEquals(97, storage.getCorners()[0].x, 1e-9);
        assertTrue(storage.contains(98, 104)); // in the access zone
        assertFalse(storage.contains(125, 104)); // past the right edge at 97 + 26
        assertFalse(storage.contains(127, 104));
        // back-to-back racks pair up, so an odd count is refused at initialization
        assertThrows(RuntimeException.class,
                () -> new Level(w, "bad", ShapeDrawMode.SHAPE_DRAW_2D, 0, true, true, storage(w, 3)));
    }
}
