/*
 * Checks road routing on GIS maps with two providers. The offline test builds a routing graph from
 * a small OSM road, compares routed distances with LEGS, and moves a Traveller along the route. It
 * then deletes the graph to show that an earlier distance is answered from the persistent cache.
 * The online tests point the route server property at a local GisTest.Server and check parsing,
 * scaling and caching of its answers, plus the fallback to straight-line distance; clearServer
 * removes the property after each test.
 */
package com.miremex.engine.gis;

import static org.junit.jupiter.api.Assertions.*;

import com.graphhopper.GraphHopper;
import com.graphhopper.routing.util.EncodingManager;
import com.miremex.engine.Agent;
import com.miremex.engine.AgentArrayList;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtEnvironmentGIS;
import com.miremex.engine.Point;
import com.miremex.engine.Utilities;
import com.miremex.engine.markup.GISRoute;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.presentation.ShapeGISMap;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 47: road routes and distances by the offline router (over a graph built here) and an online router, with caches. */
class GisRoutesTest {

    static {
        // Called once when the class loads, before any provider is created.
        GisTest.useTemporaryCache();
    }

    /** An L-shaped road through nodes 1, 2, 3: east along latitude 50, then north; 0 and 4 widen the bounds. */
    static final String OSM = "<?xml version='1.0' encoding='UTF-8'?>\n<osm version='0.6'>\n"
            + "<node id='0' lat='49.99' lon='9.99'/>\n<node id='1' lat='50.0' lon='10.0'/>\n"
            + "<node id='2' lat='50.0' lon='10.01'/>\n<node id='3' lat='50.01' lon='10.01'/>\n<node id='4' lat='50.02' lon='10.02'/>\n"
            + "<way id='10'><nd ref='0'/><nd ref='1'/><nd ref='2'/><nd ref='3'/><nd ref='4'/><tag k='highway' v='residential'/></way>\n"
            + "</osm>\n";

    /**
     * The length along the road from node 1 to node 3: about 715 m east at latitude 50 plus about
     * 1112 m north, roughly 1827 m.
     */
    static final double LEGS = Utilities.getDistanceGIS(50, 10, 50, 10.01) + Utilities.getDistanceGIS(50, 10.01, 50.01, 10.01);
    /** GraphHopper measures on a slightly smaller sphere than the engine: 0.3 % shorter */
    static final double EPS = LEGS * 0.005;

    /** Builds the routing graph from the OSM file as the engine's graph reader expects it. */
    static File buildGraph(File dir) throws Exception {
        File osm = new File(dir, "roads.osm");
        Files.writeString(osm.toPath(), OSM);
        File graph = new File(dir, "graph");
        GraphHopper hopper = GraphHopperRouteProvider.createGraphhopperInstance();
        hopper.setDataReaderFile(osm.getPath());
        hopper.setGraphHopperLocation(graph.getPath());
        hopper.setEncodingManager(EncodingManager.create("car"));
        // Minimum network sizes of zero keep this five-node road from being dropped as a small
        // subnetwork.
        hopper.setMinNetworkSize(0, 0);
        // Writes the graph files into the graph folder; the instance is closed before returning,
        // and the providers open the folder themselves.
        hopper.importOrLoad();
        hopper.close();
        return graph;
    }

    @AfterEach
    void clearServer() {
        System.clearProperty(GisConstants.ROUTE_SERVER_PROPERTY);
    }

    static ShapeGISMap map(Agent root, IGISRouteProvider router) {
        // A 2D map that routes through the given provider; every test uses the same remaining
        // arguments.
        return new ShapeGISMap(root, ShapeDrawMode.SHAPE_DRAW_2D, true, 0, 0, 400, 300, "", null,
                50, 10, 1e-5, null, null, false, new String[] {"http://tiles.example/[zoom]/[x]/[y].png"},
                router, 0, false);
    }

    public static class World extends Agent {
        final AgentArrayList<GisTest.Traveller> travellers = new AgentArrayList<>(this);
        final IGISRouteProvider router;
        ShapeGISMap map;

        World(Engine e, IGISRouteProvider router) {
            super(e, null, null);
            this.router = router;
        }

        @Override
        protected void onCreate() {
            map = GisRoutesTest.map(this, router);
            // The GIS space is set up on the map before the traveller population gets this agent
            // as its environment and its single traveller is created.
            ext(ExtEnvironmentGIS.class).setupSpace(map);
            travellers.setEnvironment(this);
            GisTest.Traveller t = new GisTest.Traveller(this, travellers);
            travellers._add(t);
            t.create();
        }
    }

    @Test
    void offlineRouterGivesRoadDistanceAndMovesAgentsAlongTheRoad(@TempDir File dir) throws Exception {
        File graph = buildGraph(dir);
        // Shortest routes by bidirectional Dijkstra over the graph built above.
        GraphHopperRouteProvider router = new GraphHopperRouteProvider(graph.getPath(), "dijkstrabi", RoutingMethod.SHORTEST);
        double road = router.getDistance(50, 10, 50.01, 10.01);
        assertEquals(LEGS, road, EPS); // along the road, not straight
        // The L route of about 1827 m is over 1.3 times the straight diagonal of about 1322 m, so
        // matching LEGS shows the route follows the road.
        assertTrue(LEGS > Utilities.getDistanceGIS(50, 10, 50.01, 10.01) * 1.3);

        Engine engine = new Engine();
        engine.setStopTime(1000);
        World world = new World(engine, router);
        engine.start(world);
        GISRoute route = world.map.getRoute(50, 10, 50.01, 10.01);
        assertEquals(LEGS, route.length(), EPS);
        Point corner = new Point();
        // A distance of 0 from the corner node shows the route passes through it.
        assertEquals(0, route.getNearestPoint(50, 10.01, corner), 1e-3); // the route turns at the corner

        GisTest.Traveller t = world.travellers.get(0);
        t.jumpTo(50, 10);
        // A speed of the road distance per 100 time units, so arrival is expected at time 100, at
        // the destination's coordinates.
        t.setSpeed(road / 100);
        t.moveTo(50.01, 10.01);
        engine.runFast();
        assertEquals(100, t.arrivedAt, 1e-6);
        assertEquals(50.01, t.getLatitude(), 1e-6);
        assertEquals(10.01, t.getLongitude(), 1e-6);
        router.close();

        // the distance is cached: another provider over the same folder answers without the graph
        for (File f : graph.listFiles()) {
            Files.delete(f.toPath());
        }
        GraphHopperRouteProvider cached = new GraphHopperRouteProvider(graph.getPath(), "dijkstrabi", RoutingMethod.SHORTEST);
        assertEquals(LEGS, cached.getDistance(50, 10, 50.01, 10.01), EPS);
        // This pair was never asked before, so with no cache entry and no graph the call throws.
        assertThrows(RuntimeException.class, () -> cached.getDistance(50, 10, 50.005, 10.01)); // no graph to route on
    }

    @Test
    void onlineRouterParsesRoutesAndCachesDistances() throws Exception {
        String json = "{\"paths\":[{\"distance\":2500.0,\"points\":{\"coordinates\":[[10.0,50.0],[10.01,50.0],[10.01,50.01]]}}]}";
        try (GisTest.Server server = new GisTest.Server("application/json", path -> {
            // The request's hash parameter is URL-safe Base64 of the query; only a query from
            // 50.0,10.0 gets the route, and any other gets a no-route message.
            String query = new String(Base64.getUrlDecoder().decode(path.substring(path.indexOf("hash=") + 5)), StandardCharsets.UTF_8);
            return (query.contains("point=50.0,10.0&") ? json : "{\"message\":\"no route\"}").getBytes(StandardCharsets.UTF_8);
        })) {
            System.setProperty(GisConstants.ROUTE_SERVER_PROPERTY, server.address());
            // a fresh transport and method pair per run keeps the persistent caches apart
            MireMexOnlineRouteProvider router = new MireMexOnlineRouteProvider(RoutingMethod.FASTEST, RouteProviderTransportType.FOOT);
            ShapeGISMap m = map(new GisTest.Root(new Engine()), router);
            GISRoute route = m.getRoute(50, 10, 50.01, 10.01);
            // Three points give two segments; the geometric length equals LEGS, while the path
            // data is rescaled to the server's 2500.
            assertEquals(2, route.getSegmentCount()); // through the corner the router gave
            assertEquals(LEGS, route.length(), 1e-6);
            assertEquals(2500, router.getPathData(50, 10, 50.01, 10.01).length(), 1e-6); // scaled to the router's distance
            // The request count so far; the distance call below must not raise it.
            int requests = server.hits("/");
            assertEquals(2500, m.getDistanceByRoute(50, 10, 50.01, 10.01), 1e-9);
            assertEquals(requests, server.hits("/")); // taken from the distance cache

            // No route exists from 40,10, so the default behavior returns the straight-line
            // distance.
            assertEquals(Utilities.getDistanceGIS(40, 10, 41, 10), m.getDistanceByRoute(40, 10, 41, 10), 1e-6); // straight when not found
            router.setRouteNotFoundBehavior(GISRouteNotFoundBehavior.THROW_ERROR);
            // A different pair (to latitude 42), so no earlier straight answer applies; with
            // THROW_ERROR the call raises.
            assertThrows(RuntimeException.class, () -> m.getDistanceByRoute(40, 10, 42, 10));
        }
    }

    @Test
    void onlineRouterAsksAgainWhenTheServerWasDown() throws Exception {
        // Closed before any request, so the first request finds no server.
        GisTest.Server down = new GisTest.Server("application/json", path -> null);
        System.setProperty(GisConstants.ROUTE_SERVER_PROPERTY, down.address());
        down.close();
        MireMexOnlineRouteProvider router = new MireMexOnlineRouteProvider(RoutingMethod.SHORTEST, RouteProviderTransportType.BIKE);
        // The failed request falls back to the straight-line distance for this pair.
        assertEquals(Utilities.getDistanceGIS(50, 10, 50.01, 10), router.getDistance(50, 10, 50.01, 10), 1e-6); // no answer: straight
        try (GisTest.Server up = new GisTest.Server("application/json", path -> "{\"paths\":[{\"distance\":1234.0}]}".getBytes(StandardCharsets.UTF_8))) {
            System.setProperty(GisConstants.ROUTE_SERVER_PROPERTY, up.address());
            // The same pair goes to the live server this time, so the earlier fallback was not
            // cached.
            assertEquals(1234, router.getDistance(50, 10, 50.01, 10), 1e-9); // asked again, no failure was remembered
        }
    }
}
