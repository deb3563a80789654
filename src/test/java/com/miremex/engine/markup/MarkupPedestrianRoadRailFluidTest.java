/*
 * Tests pedestrian markup, density maps, railways, roads, fluids and the SVG commands that markup
 * sends to a client. Sim and start() run the model in an ExperimentHost: they step it once so the
 * root exists, then make that root presentable. frame() then pulls the next update, and sent()
 * finds the command whose id is a markup's SVG id, so the tests can read the same attributes the
 * client gets. Library behaviour again comes from MarkupMaterialHandlingTest.descriptor proxies,
 * and at() schedules changes at set model times. Any host is closed after each test.
 */
package com.miremex.engine.markup;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.miremex.engine.DynamicEvent;
import com.miremex.engine.Engine;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.ExperimentSimulation;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.gui.ExperimentHost;
import com.miremex.engine.gui.SVGCommand;
import com.miremex.engine.markup.MarkupPathsTest.World;
import com.miremex.engine.markup.pedestrian.IElevatorDescriptor;
import com.miremex.engine.presentation.ShapeDrawMode;

/** Jobs 56-61: pedestrian markup, density maps, roads, railways, fluids, markup as SVG. */
class MarkupPedestrianRoadRailFluidTest {

    /**
     * A model with a World root and a stop time of 100; it sets no root parameters.
     */
    static class Sim extends ExperimentSimulation<World> {
        Sim() {
            getEngine().setStopTime(100);
        }

        @Override
        protected World createRoot(Engine engine) {
            return new World(engine);
        }

        @Override
        public void setupRootParameters(World root, boolean paramsRestored) {
        }
    }

    /**
     * Set only by start(), so close() skips tests that never launch a host.
     */
    ExperimentHost host;

    @AfterEach
    void close() {
        if (host != null) {
            host.close();
        }
    }

    static String attr(SVGCommand c, String name) {
        // Names and values are parallel arrays; the value at the name's index is returned, or null
        // when the command lacks that name.
        List<String> names = List.of(c.getNames());
        return names.contains(name) ? c.getValues()[names.indexOf(name)] : null;
    }

    /** Starts the model and shows its root, as the client does. */
    World start() {
        Sim sim = new Sim();
        host = new ExperimentHost(sim);
        host.launch(false, false);
        host.executeCommand("step", null);
        // The root is only read after the first step, once the engine has created it.
        World root = (World) sim.getEngine().getRoot();
        host.setPresentable(root);
        return root;
    }

    List<SVGCommand> frame() {
        // false is passed to getUpdate for every frame; each call returns that update's commands.
        return host.getUpdate(false).getFrame().getCommands();
    }

    static SVGCommand sent(List<SVGCommand> frame, AbstractMarkup m) {
        // Optional.get throws NoSuchElementException when the frame holds no command for m.
        return frame.stream().filter(c -> c.getId().equals(String.valueOf(m.getSVGId()))).findFirst().get();
    }

    static void at(World w, double time, Runnable r) {
        // The DynamicEvent fires at the given model time in seconds and runs r after the event's
        // own execute.
        new DynamicEvent(w, time, TimeUnits.SECOND) {
            @Override
            public void execute() {
                super.execute();
                r.run();
            }
        };
    }

    @Test
    void densityMapAccumulatesCellValuesAsAgentsPass() {
        World w = MarkupPathsTest.world();
        DensityMap map = new DensityMap(w, ShapeDrawMode.SHAPE_DRAW_2D, false, 0, 0, 100, 100, 0.5, 2,
                DensityMapDisplayedValue.DENSITY_VALUE_MEAN, false, 0, false, DensityMapType.PEDESTRIAN,
                DensityMapColorScheme.LINEAR);
        Level level = new Level(w, "floor", ShapeDrawMode.SHAPE_DRAW_2D, 0, true, true, map);
        // The cells are 10 by 10, 10 rows and 10 columns, so cell (2,3) covers x 20 to 30 and y 30
        // to 40, where (25,35) lies.
        map.prepareGridBasedMap(10, 10, 10, 10, 0);
        DensityMapGridDataStorage cells = (DensityMapGridDataStorage) map.getDataStorage();
        // the pedestrian library reports 2 agents in cell (2,3) from 10 s to 20 s
        at(w, 10, () -> cells.setDensity(2, 3, 2));
        at(w, 20, () -> cells.setDensity(2, 3, 0));
        // runFast runs to the stop time of 100, so both scheduled changes have happened by the
        // time of the checks.
        w.getEngine().runFast();

        assertSame(map, level.getDensityMap(DensityMapType.PEDESTRIAN));
        assertEquals(0, map.currentDensity(25, 35), 1e-9);
        assertEquals(2, map.maximumDensity(25, 35), 1e-9);
        assertEquals(0.2, map.meanDensity(25, 35), 1e-9); // 2 for 10 of 100 s
        assertEquals(0.2, cells.getValue(2, 3), 1e-9);
        // (75,75) lies in a cell that was never set, so its mean stays 0.
        assertEquals(0, map.meanDensity(75, 75), 1e-9);
        assertThrows(RuntimeException.class, () -> map.currentDensity(150, 50)); // outside the map

        // cells 10 wide and 5 high: y 27 lies in row 5, and the 20 rows end at y 100
        DensityMap flat = new DensityMap(w, ShapeDrawMode.SHAPE_DRAW_2D, false, 0, 0, 100, 100, 0.5, 2,
                DensityMapDisplayedValue.DENSITY_VALUE_MEAN, false, 0, false, DensityMapType.PEDESTRIAN,
                DensityMapColorScheme.LINEAR);
        flat.prepareGridBasedMap(10, 5, 20, 10, 0);
        ((DensityMapGridDataStorage) flat.getDataStorage()).setDensity(2, 5, 3);
        // x 25 falls in column 2 and y 27 in row 5, the cell that was just set.
        assertEquals(3, flat.currentDensity(25, 27), 1e-9);
        assertEquals(3, flat.meanDensity(25, 27), 1e-9); // set at the map's start time, no time has passed
        assertThrows(RuntimeException.class, () -> flat.currentDensity(25, 150));
    }

    @Test
    void densityCellsAreSentWhenTheyChange() {
        World root = start();
        DensityMap map = new DensityMap(root, ShapeDrawMode.SHAPE_DRAW_2D, true, 0, 0, 20, 20, 0.5, 2,
                DensityMapDisplayedValue.DENSITY_VALUE_MAX, true, 10, false, DensityMapType.PEDESTRIAN,
                DensityMapColorScheme.LINEAR);
        root.getPresentationShape().add(new Level(root, "floor", ShapeDrawMode.SHAPE_DRAW_2D, 0, true, true, map));
        // the pedestrian library prepares the shown sliding-window map, 2 x 2 cells, and fills it
        map.prepareGridBasedMap(10, 10, 2, 2, 0);
        DensityMapGridDataStorage cells = (DensityMapGridDataStorage) map.getDataStorage();
        // i % 2 gives the column and i / 2 the row, so all four cells start at 0.
        for (int i = 0; i < 4; i++) {
            cells.initializeDensity(i % 2, i / 2, 0);
        }
        SVGCommand created = sent(frame(), map);
        assertEquals("2", attr(created, "columns"));
        assertEquals("0 0 0 0 ", attr(created, "cells")); // row by row
        cells.setDensity(1, 0, 3);
        // Column 1 of row 0 is the second entry in row-major order.
        assertEquals("0 3 0 0 ", attr(sent(frame(), map), "cells"));
    }

    static RailwayTrack track(World w, double x1, double y1, double x2, double y2) {
        // Each track is one straight segment; every other argument is fixed.
        return new RailwayTrack(w, ShapeDrawMode.SHAPE_DRAW_2D, true, PathDrawingType.PATH_LINE, Color.GRAY, 2,
                new MarkupSegmentLine(x1, y1, 0, x2, y2, 0));
    }

    @Test
    void railwaySwitchStatesAndToggling() {
        World w = MarkupPathsTest.world();
        // main ends at x 100, where both straight and branch begin.
        RailwayTrack main = track(w, 0, 0, 100, 0), straight = track(w, 100, 0, 200, 0);
        RailwayTrack branch = track(w, 100, 0, 200, 50);
        RailwaySwitch sw = new RailwaySwitch(w, ShapeDrawMode.SHAPE_DRAW_2D, true, 5, Color.RED, Color.BLACK, main,
                straight, branch);
        RailwayNetwork net = new RailwayNetwork(w, "rails", ShapeDrawMode.SHAPE_DRAW_2D, 0, main, straight, branch,
                sw);
        new Level(w, "floor", ShapeDrawMode.SHAPE_DRAW_2D, 0, true, true, net);

        // The switch sits at the shared end, x 100.
        assertEquals(100, sw.getX(), 1e-9);
        assertTrue(sw.stateExists(main, straight));
        assertTrue(sw.stateExists(main, branch));
        // The next track is saved before toggling so the state after the toggle can be compared
        // with it.
        RailwayTrack before = sw.currentStateNextTrack(main);
        assertEquals(0, sw.getToggleCount());
        // the switch turns, then reports that no rail library is loaded to hear of it
        assertThrows(IllegalStateException.class, sw::toggle);
        assertEquals(1, sw.getToggleCount());
        assertNotSame(before, sw.currentStateNextTrack(main));

        // a switch given its tracks but no type works as an all-to-all switch
        RailwayTrack in = track(w, 0, 100, 100, 100), out = track(w, 100, 100, 200, 100);
        RailwayTrack side = track(w, 100, 100, 200, 150);
        // This constructor takes no tracks and no type; setTracks supplies the tracks afterwards.
        RailwaySwitch untyped = new RailwaySwitch(w, ShapeDrawMode.SHAPE_DRAW_2D, true);
        untyped.setTracks(in, out, side);
        new Level(w, "yard", ShapeDrawMode.SHAPE_DRAW_2D, 0, true, true,
                new RailwayNetwork(w, "siding", ShapeDrawMode.SHAPE_DRAW_2D, 0, in, out, side, untyped));
        assertTrue(untyped.stateExists(in, side));
    }

    @Test
    void pipesTanksAndBeltsGeometry() {
        World w = MarkupPathsTest.world();
        // The legs are 30 and 40 long. Offset 50 is the whole first leg plus 20 up the second, at
        // (30,20).
        Pipe pipe = new Pipe(w, ShapeDrawMode.SHAPE_DRAW_2D, true, 4, Color.BLUE,
                new MarkupSegmentLine(0, 0, 0, 30, 0, 0), new MarkupSegmentLine(30, 0, 0, 30, 40, 0));
        // Centred at (100,100) with a diameter of 20: (105,105) is about 7.1 from the centre, and
        // (110,110) about 14.1.
        StorageTank tank = new StorageTank(w, ShapeDrawMode.SHAPE_DRAW_2D, true, 100, 100, 0, 20, 50, Color.GRAY);
        BulkConveyorBelt belt = new BulkConveyorBelt(w, ShapeDrawMode.SHAPE_DRAW_2D, true, 5, Color.BLACK,
                new MarkupSegmentLine(0, 200, 0, 80, 200, 0));
        Level level = new Level(w, "plant", ShapeDrawMode.SHAPE_DRAW_2D, 0, true, true, pipe, tank, belt);

        assertEquals(70, pipe.length(), 1e-9);
        assertEquals(30, pipe.getPointAtOffset(50, null).x, 1e-9);
        assertEquals(20, pipe.getPointAtOffset(50, null).y, 1e-9);
        assertTrue(pipe.contains(30, 10));
        assertTrue(tank.contains(105, 105));
        assertFalse(tank.contains(110, 110)); // beyond the drawn radius, half the diameter
        assertFalse(tank.contains(130, 100));
        assertEquals(80, belt.length(), 1e-9);
        // the library has moved the belt by 0.35 of its length: 28 px, a phase of 12 - 28 % 12
        belt.setDataSource(MarkupMaterialHandlingTest.descriptor(BulkConveyorDataSource.class, new ArrayList<>(),
                Map.of("calculateMarkupShift", args -> 0.35)));
        belt.updateDynamicProperties();
        List<String> names = new ArrayList<>(), values = new ArrayList<>();
        belt.collectSvgAttributes(names, values);
        // 28 % 12 is 4, so the phase is 12 - 4 = 8.
        assertEquals(8, Double.parseDouble(values.get(names.indexOf("phase"))), 1e-9);
        assertEquals(List.of(pipe), level.getPipes());
        assertEquals(List.of(tank), level.getStorageTanks());
        assertEquals(List.of(belt), level.getBulkConveyorBelts());
    }

    @Test
    void markupIsSentAsSvgCommands() {
        World root = start();
        StorageTank tank = new StorageTank(root, ShapeDrawMode.SHAPE_DRAW_2D, true, 100, 60, 0, 20, 50, Color.GRAY);
        new Level(root, "plant", ShapeDrawMode.SHAPE_DRAW_2D, 0, true, true, tank);

        List<SVGCommand> first = new ArrayList<>();
        // The first update creates the tank: a single C command whose values include its class
        // name.
        tank.updateSVGProperties(first, ShapeDrawMode.SHAPE_DRAW_2D, false, null, null);
        assertEquals(1, first.size());
        assertEquals("C", first.get(0).getType());
        assertTrue(List.of(first.get(0).getValues()).contains("MarkupStorageTank"));
        assertEquals(10, Double.parseDouble(attr(first.get(0), "radius")), 1e-9); // half the diameter
        List<SVGCommand> unchanged = new ArrayList<>();
        tank.updateSVGProperties(unchanged, ShapeDrawMode.SHAPE_DRAW_2D, false, null, null);
        assertTrue(unchanged.isEmpty()); // nothing changed, nothing sent
        // Changing the colour marks just that attribute for the next update.
        tank.setColor(Color.RED);
        List<SVGCommand> update = new ArrayList<>();
        tank.updateSVGProperties(update, ShapeDrawMode.SHAPE_DRAW_2D, false, null, null);
        assertEquals("U", update.get(0).getType());
        assertEquals(first.get(0).getId(), update.get(0).getId());
        assertNotNull(attr(update.get(0), "color"));
        assertNull(attr(update.get(0), "radius")); // only what changed is resent
    }

    @Test
    void hiddenLevelAndRemovedMarkupReachTheClient() {
        World root = start();
        StorageTank tank = new StorageTank(root, ShapeDrawMode.SHAPE_DRAW_2D, true, 100, 60, 0, 20, 50, Color.GRAY);
        RailwayTrack rail = track(root, 0, 0, 100, 0);
        Road road = new Road(root, ShapeDrawMode.SHAPE_DRAW_2D, true, 1, 1, 0, Color.GREEN,
                new MarkupSegmentLine(0, 20, 0, 100, 20, 0));
        RoadNetwork roads = new RoadNetwork(root, "roads");
        roads.add(road);
        ConveyorPointNode a = new ConveyorPointNode(root, ShapeDrawMode.SHAPE_DRAW_2D, true, 0, 50, 0);
        ConveyorPointNode b = new ConveyorPointNode(root, ShapeDrawMode.SHAPE_DRAW_2D, true, 100, 50, 0);
        ConveyorPath<?> belt = MarkupMaterialHandlingTest.conveyor(root, a, b, new ArrayList<>(), a.getXYZ(), b.getXYZ());
        Level level = new Level(root, "plant", ShapeDrawMode.SHAPE_DRAW_2D, 0, true, true, tank, roads,
                new RailwayNetwork(root, "rails", ShapeDrawMode.SHAPE_DRAW_2D, 0, rail),
                new ConveyorNetwork(root, "belts", a, b, belt));
        root.getPresentationShape().add(level);
        // This first frame sends the creations, so the later frames carry only changes.
        frame();
        // Hiding the level reaches markup nested inside networks: the rail, road and belt each get
        // a hidden visibility.
        level.setVisible(false);
        List<SVGCommand> hidden = frame();
        for (AbstractMarkup m : List.of(rail, road, belt)) {
            assertEquals("hidden", attr(sent(hidden, m), "visibility"));
        }
        // The id is read before removal so the delete command can be matched to it.
        String id = String.valueOf(tank.getSVGId());
        tank.remove();
        List<SVGCommand> removal = frame(); // deleted, not created again
        assertEquals(1, removal.size());
        assertEquals("D", removal.get(0).getType());
        assertEquals(id, removal.get(0).getId());
    }

    @Test
    @SuppressWarnings("unchecked")
    void pedestrianServicesFlowStatisticsAndEscalators() {
        World w = MarkupPathsTest.world();
        List<String> calls = new ArrayList<>();
        QueuePath q1 = new QueuePath(new Point(0, 0, 0), new Point(0, 50, 0));
        QueuePath q2 = new QueuePath(new Point(20, 0, 0), new Point(20, 50, 0));
        ServicePoint<QueuePath> s1 = new ServicePoint<>(0, -10, 0), s2 = new ServicePoint<>(20, -10, 0);
        ServiceWLine<ServicePoint<QueuePath>> service = new ServiceWLine<>(w, ShapeDrawMode.SHAPE_DRAW_2D, true,
                ServiceWLineType.SERVICE_TYPE_POINT, false, new ServicePoint[] { s1, s2 }, new QueuePath[] { q1, q2 },
                new QueuePath[0], ServiceQueueChoicePolicy.SERVICE_QUEUE_NEAREST, false, Color.BLUE, Color.GRAY,
                Color.GRAY);
        Map<String, Function<Object[], Object>> answers = new HashMap<>();
        // The service, the flow statistics, one escalator and the elevator share the empty answers
        // map. Every call they make gets the proxy defaults and is logged into calls.
        service.setDataSource(MarkupMaterialHandlingTest.descriptor(ServiceDataSource.class, calls, answers));
        PedFlowStatistics flow = new PedFlowStatistics(w, ShapeDrawMode.SHAPE_DRAW_2D, true, 0, 100, 40, 100,
                FlowStatisticsDirection.FLOW_STATISTICS_BOTH, Color.GREEN);
        flow.setDataSource(MarkupMaterialHandlingTest.descriptor(PedFlowStatisticsDataSource.class, calls, answers));
        Level upper = new Level(w, "upper", ShapeDrawMode.SHAPE_DRAW_2D, 400, true, true);
        Escalator up = new Escalator(EscalatorMovementDirection.UP), down = new Escalator(EscalatorMovementDirection.UP);
        EscalatorGroup escalators = new EscalatorGroup(w, ShapeDrawMode.SHAPE_DRAW_2D, true, upper, 200, 0, 0, 20, 60,
                0.5, 1, 0.5, 0, 5, 5, 1, 1, 1, Color.GRAY, true, EscalatorPedestrianBehavior.ESCALATOR_STAY_ALL,
                EscalatorPedestrianBehavior.ESCALATOR_WALK_ALL, up, down);
        down.setDataSource(MarkupMaterialHandlingTest.descriptor(EscalatorDataSource.class, calls, answers));
        Elevator<?> elevator = new Elevator<>(w, ShapeDrawMode.SHAPE_DRAW_2D, true, 300, 0, 20, 10, 3, 1, 0, Color.BLACK,
                Color.GRAY, true, ElevatorDoorsConfiguration.FRONT,
                MarkupMaterialHandlingTest.descriptor(IElevatorDescriptor.class, calls, answers));
        Level level = new Level(w, "ground", ShapeDrawMode.SHAPE_DRAW_2D, 0, true, true, service, flow, escalators,
                elevator);

        assertEquals(List.of(service), level.getServices());
        // Once the Level is built, the second queue reports the service it belongs to.
        assertSame(service, q2.getService());
        assertTrue(flow.contains(20, 100));
        assertSame(upper, escalators.getUpperLevel());
        assertSame(level, escalators.getLowerLevel());
        assertEquals(0.5, escalators.getSpeed(1), 1e-9); // the group's speed is given to each escalator
        // Index 1 is the second escalator. Its direction and running state are changed and then
        // read back.
        escalators.setMovementDirection(1, EscalatorMovementDirection.DOWN);
        escalators.turnOff(1);
        assertFalse(escalators.isRunning(1));
        assertEquals(EscalatorMovementDirection.DOWN, escalators.getMovementDirection(1));
        // a group given no speed of its own leaves each escalator at its own speed
        Escalator own = new Escalator(EscalatorMovementDirection.UP);
        own.setSpeed(0.75);
        // The no-argument group is given an owner and an escalator by hand before its Level takes
        // it.
        EscalatorGroup plain = new EscalatorGroup();
        plain.setOwner(w);
        plain.getEscalators().add(own);
        new Level(w, "hall", ShapeDrawMode.SHAPE_DRAW_2D, 0, true, true, plain);
        assertEquals(0.75, plain.getSpeed(0), 1e-9);
        assertTrue(elevator.contains(309, 4)); // a 20 x 10 cabin centred at (300, 0)
        assertFalse(elevator.contains(311, 0));
        // a queue line needs two points
        assertThrows(RuntimeException.class, () -> new Level(w, "bad", ShapeDrawMode.SHAPE_DRAW_2D, 0, true, true,
                new ServiceWLine<>(w, ShapeDrawMode.SHAPE_DRAW_2D, true, ServiceWLineType.SERVICE_TYPE_POINT, false,
                        new ServicePoint[] { new ServicePoint<>(0, 0, 0) }, new QueuePath[] { new QueuePath(new Point()) },
                        new QueuePath[0], ServiceQueueChoicePolicy.SERVICE_QUEUE_NEAREST, false, Color.BLUE,
                        Color.GRAY, Color.GRAY)));
    }

    static Road road(World w, double x1, double x2) {
        // Each road is a straight stretch along y 0 from x1 to x2.
        return new Road(w, ShapeDrawMode.SHAPE_DRAW_2D, false, 1, 1, 0, Color.GREEN,
                new MarkupSegmentLine(x1, 0, 0, x2, 0, 0));
    }

    @Test
    void roadsIntersectionGuidelinesStopLinesAndTrafficLight() {
        World w = MarkupPathsTest.world();
        // At 10 px per meter, a 60 px parking space reads as 6 m.
        w.setScale(10, LengthUnits.METER);
        List<String> calls = new ArrayList<>();
        Road west = road(w, 0, 100), east = road(w, 120, 200);
        // The intersection joins the end of west to the start of east. Linking lane 0 to lane 0
        // then yields a single guideline that bridges the gap from x 100 to x 120.
        Intersection cross = new Intersection(w, ShapeDrawMode.SHAPE_DRAW_2D, true, false, west, PathEndType.END, east,
                PathEndType.BEGIN);
        cross.addConnection(west, 0, east, 0);
        StopLine<?> stop = new StopLine<>(west, ShapeDrawMode.SHAPE_DRAW_2D, true, true, 90, 0, 0);
        ParkingLot lot = new ParkingLot(east, ShapeDrawMode.SHAPE_DRAW_2D, true, true, 0,
                ParkingLotType.PARKING_LOT_PARALLEL, 1, 25, 60);
        RoadNetwork net = new RoadNetwork(w, "roads", ShapeDrawMode.SHAPE_DRAW_2D,
                RoadDrivingDirection.ROAD_RIGHT_HAND, 4, Color.DARK_GRAY, Color.WHITE, RoadLineStyle.ROAD_LINE_SINGLE,
                Color.WHITE, RoadLineStyle.ROAD_LINE_DASHED, west, east, cross, stop);
        // A single stop line with three phases lasting 30, 5 and 25 s, showing green, yellow and
        // red.
        TrafficLight<StopLine<?>> light = new TrafficLight<>(new StopLine<?>[] { stop }, new double[] { 30, 5, 25 },
                new TrafficLightSignal[][] { { TrafficLightSignal.SIGNAL_GREEN, TrafficLightSignal.SIGNAL_YELLOW,
                        TrafficLightSignal.SIGNAL_RED } });
        net.add(light);
        new Level(w, "streets", ShapeDrawMode.SHAPE_DRAW_2D, 0, true, true, net);

        assertEquals(8, west.getWidth(), 1e-9); // two 4 wide lanes
        assertEquals(6, lot.getParkingSpaceLength(LengthUnits.METER), 1e-9); // 60 px at 10 px/m
        assertEquals(List.of(stop), west.getStopLines());
        assertEquals(1, cross.getGuidelines().size());
        List<MarkupSegment> guideline = cross.getGuidelines().values().iterator().next();
        assertEquals(100, guideline.get(0).getStart(new Point()).x, 1e-9); // from the end of the west road
        assertEquals(120, guideline.get(guideline.size() - 1).getEnd(new Point()).x, 1e-9); // to the east road

        assertFalse(light.isOn()); // no road library has taken the light yet
        assertThrows(RuntimeException.class, light::turnOn);
        Map<String, Function<Object[], Object>> answers = new HashMap<>();
        // The delegate reports phase -1 until calls holds turnOn, then phase 2; the elapsed time
        // is always 5 s.
        answers.put("getCurrentPhaseIndex", args -> calls.contains("turnOn") ? 2 : -1);
        answers.put("getCurrentPhaseElapsedTime", args -> 5.0);
        light.setDelegate(MarkupMaterialHandlingTest.descriptor(TrafficLightDelegate.class, calls, answers));
        light.turnOn();
        // Phase 2 is the red one, lasting 25 s, so 25 - 5 = 20 s remain.
        assertEquals(TrafficLightSignal.SIGNAL_RED, light.getCurrentSignal(stop));
        assertEquals(25, light.getCurrentPhaseDuration(TimeUnits.SECOND), 1e-9);
        assertEquals(20, light.getCurrentPhaseRemainingTime(TimeUnits.SECOND), 1e-9);
        assertEquals(3, light.getPhasesNumber());
    }
}
