/*
 * Exercises the GIS map of the engine: projection, zoom and pan, tile loading through a local HTTP
 * server and the tile cache, shapefile layers written byte by byte into a temporary folder, place
 * search and reverse lookup answered by a second local server, distance, area and route markup,
 * and agents moving in GIS space. The static block points the map database at a temporary folder
 * before any test runs. The after-each hook clears the server properties that some tests set. The
 * Server helper counts hits per path, so tests can show that a cached answer makes no second
 * request.
 */
package com.miremex.engine.gis;

import static org.junit.jupiter.api.Assertions.*;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentArrayList;
import com.miremex.engine.AgentList;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtEnvironmentGIS;
import com.miremex.engine.Point;
import com.miremex.engine.Utilities;
import com.miremex.engine.internal.GeoUtils;
import com.miremex.engine.markup.GISMarkupSegmentLine;
import com.miremex.engine.markup.GISNetwork;
import com.miremex.engine.markup.GISPoint;
import com.miremex.engine.markup.GISRegion;
import com.miremex.engine.markup.GISRoute;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.presentation.ShapeGISMap;
import com.bbn.openmap.layer.shape.areas.PoliticalArea;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 44-46, 48 and 20: the GIS map, shapefile layers, geographic search, GIS markup and GIS space. */
class GisTest {

    static {
        // Runs at class initialization, so the cache folder is set before any test builds a map.
        useTemporaryCache();
    }

    /** The map database (tile, search and route caches) goes to a temporary folder, once per JVM. */
    static void useTemporaryCache() {
        // A cache path set from outside is kept and only a missing one is replaced, so calls after
        // the first in the same JVM change nothing.
        if (System.getProperty(MireMexMapDB.CACHE_PATH) == null) {
            try {
                Path dir = Files.createTempDirectory("gis-cache");
                // The folder is removed at exit only if it is empty by then, as deleteOnExit
                // deletes a directory the way File.delete does.
                dir.toFile().deleteOnExit();
                System.setProperty(MireMexMapDB.CACHE_PATH, dir.toString());
            } catch (IOException e) {
                // Turns the checked failure into an unchecked one, which a static initializer may
                // throw.
                throw new IllegalStateException(e);
            }
        }
    }

    /** A local HTTP server answering every path with the body the handler gives, counting the requests. */
    static class Server implements AutoCloseable {
        final HttpServer http;
        /**
         * Request counts keyed by the URI path without its query string; the map is concurrent
         * because the server's thread updates it while the test thread reads it.
         */
        final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

        Server(String contentType, java.util.function.Function<String, byte[]> body) throws IOException {
            // Port 0 lets the system pick a free port, which address() reads back; a backlog of 0
            // takes the system default.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", ex -> {
                // The body function gets the full URI, query included, while the hit is counted
                // under the bare path.
                String path = ex.getRequestURI().toString();
                hits.computeIfAbsent(ex.getRequestURI().getPath(), k -> new AtomicInteger()).incrementAndGet();
                byte[] b = body.apply(path);
                // Headers must be set before sendResponseHeaders; a null body becomes a 404 with
                // length -1, which means no body follows.
                ex.getResponseHeaders().set("Content-Type", contentType);
                ex.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
                if (b != null) {
                    ex.getResponseBody().write(b);
                }
                // Closing the exchange ends the response; without it the client would keep waiting
                // for more bytes.
                ex.close();
            });
            http.start();
        }

        String address() {
            return "http://127.0.0.1:" + http.getAddress().getPort();
        }

        int hits(String path) {
            AtomicInteger n = hits.get(path);
            return n == null ? 0 : n.get();
        }

        @Override
        public void close() {
            // Stops with no delay, so the port is released as soon as the try-with-resources block
            // ends.
            http.stop(0);
        }
    }

    /**
     * A bare top-level agent with an engine and no owner or population, used as the owner of maps.
     */
    static class Root extends Agent {
        Root(Engine e) {
            super(e, null, null);
        }
    }

    @AfterEach
    void clearServers() {
        System.clearProperty(GisConstants.TILE_SERVER_PROPERTY);
        System.clearProperty(GisConstants.SEARCH_SERVER_PROPERTY);
    }

    /**
     * Builds a 400 x 300 map centred at latitude 50, longitude 10 at scale 1e-6, with one tile URL
     * template whose [zoom], [x] and [y] are filled in for each tile.
     */
    static ShapeGISMap map(Agent root, String basePath, ShapeGISMap.Layer[] layers) {
        return new ShapeGISMap(root, ShapeDrawMode.SHAPE_DRAW_2D, true, 0, 0, 400, 300, basePath, layers,
                50, 10, 1e-6, null, null, false, new String[] {"http://tiles.example/[zoom]/[x]/[y].png"},
                ShapeGISMap.STRAIGHT, 0, false);
    }

    @Test
    void mapProjectsZoomsPansAndFetchesCachedTiles() throws Exception {
        ShapeGISMap m = map(new Root(new Engine()), "", null);
        // convertForward takes latitude, then longitude, and returns pixel coordinates.
        Point c = m.convertForward(50, 10);
        assertEquals(200, c.x, 1e-6); // the center lies in the middle of the 400 x 300 map
        assertEquals(150, c.y, 1e-6);
        // dx is the width in pixels of 0.01 degrees of longitude at this scale.
        double dx = m.convertForward(50, 10.01).x - c.x;
        assertTrue(dx > 0 && m.convertForward(50.01, 10).y < 150); // east is right, north is up
        Point back = m.convertInverse(c.x + dx, c.y);
        assertEquals(10.01, back.y, 1e-9);
        m.zoomIn();
        // zoomIn doubles the scale from 1e-6 to 2e-6, and with it the pixels per degree, as the
        // next line checks.
        assertEquals(2e-6, m.getMapScale(), 1e-15);
        assertEquals(2 * dx, m.convertForward(50, 10.01).x - 200, 1e-6);
        // After the zoom, the 200 pixels of half the map width span 200 / (2 dx) * 0.01 degrees;
        // panning a quarter view east moves the centre by half of that.
        double halfWidthDegrees = 200 / (2 * dx) * 0.01;
        m.pan(1, 0); // a quarter of the view to the east
        assertEquals(10 + halfWidthDegrees / 2, m.getCenterLongitude(), 1e-3);
        assertEquals(50, m.getCenterLatitude(), 1e-9);

        BufferedImage red = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = red.getGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 256, 256);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(red, "png", png);
        try (Server server = new Server("image/png", path -> png.toByteArray())) {
            System.setProperty(GisConstants.TILE_SERVER_PROPERTY, server.address());
            // The time in the path makes the source new on each run, so the tile asserted from the
            // cache below must come from this run's load.
            String source = "http://tiles.example/t" + System.nanoTime() + "/[zoom]/[x]/[y].png";
            TileImageProvider tiles = new TileImageProvider(new TileURLProvider(source));
            CountDownLatch loaded = new CountDownLatch(1);
            tiles.addImageLoadedListener(loaded::countDown);
            // getImage returns at once and starts the load in the background; the listener fires
            // when the tile arrives.
            assertNotEquals(Color.RED.getRGB(), tiles.getImage(17, 10, 5).getRGB(0, 0)); // blank until loaded
            assertTrue(loaded.await(10, TimeUnit.SECONDS));
            assertEquals(Color.RED.getRGB(), tiles.getImage(17, 10, 5).getRGB(100, 100));
            assertArrayEquals(png.toByteArray(), tiles.getFromCache(17, 10, 5)); // stored in the tile cache

            // A second provider for the same source finds the tile in the cache, so the server
            // counts only one request in all.
            TileImageProvider again = new TileImageProvider(new TileURLProvider(source));
            CountDownLatch loadedAgain = new CountDownLatch(1);
            again.addImageLoadedListener(loadedAgain::countDown);
            again.getImage(17, 10, 5);
            assertTrue(loadedAgain.await(10, TimeUnit.SECONDS));
            assertEquals(Color.RED.getRGB(), again.getImage(17, 10, 5).getRGB(5, 5));
            assertEquals(1, server.hits.values().stream().mapToInt(AtomicInteger::get).sum()); // read from the cache, not the server
            tiles.destroy();
            again.destroy();

            // Built like map(), but with the flag before the tile templates set to true; with it,
            // drawing shows the tiles fetched from the server.
            ShapeGISMap shown = new ShapeGISMap(new Root(new Engine()), ShapeDrawMode.SHAPE_DRAW_2D, true, 0, 0, 400, 300, "", null,
                    50, 10, 1e-6, null, null, true, new String[] {"http://tiles.example/[zoom]/[x]/[y].png"},
                    ShapeGISMap.STRAIGHT, 0, false);
            BufferedImage out = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
            // Each pass waits 50 ms and redraws, for up to 200 passes or about 10 seconds, while
            // the tiles arrive in the background.
            for (int i = 0; i < 200 && !allRed(out); i++) { // until all the tiles of the view have arrived
                Thread.sleep(50);
                shown.draw(out.createGraphics(), new java.awt.geom.AffineTransform(), false);
            }
            assertTrue(allRed(out)); // the map shows the served tiles
            assertEquals(Color.BLACK.getRGB(), out.getRGB(385, 290)); // the scale ruler's line, 10 pixels above the bottom
            // At zoom 9 the tile column is floor((10 + 180) / 360 * 512) = floor(270.2) = 270; a
            // single hit means the repeated draws requested the tile only once.
            assertEquals(1, server.hits("/9/270/173.png")); // the zoom 9 tile under lat 50, lon 10
            ShapeGISMap twice = new ShapeGISMap(new Root(new Engine()), ShapeDrawMode.SHAPE_DRAW_2D, true, 0, 0, 400, 300, "", null,
                    50, 10, 1e-6, null, null, true, new String[] {"http://tiles.example/[zoom]/[x]/[y].png"}, ShapeGISMap.STRAIGHT, 0, false);
            // At zoom 10 the column doubles to floor(540.4) = 540, which is the path the loop
            // below waits for.
            java.awt.Graphics2D device = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB).createGraphics();
            device.scale(2, 2); // a device of twice the resolution gets the tiles of the next zoom
            // Redraws until the zoom 10 tile has been requested, at most 100 times with 50 ms
            // between draws.
            for (int i = 0; i < 100 && server.hits("/10/540/347.png") == 0; i++) {
                twice.draw(device, new java.awt.geom.AffineTransform(), false);
                Thread.sleep(50);
            }
            assertEquals(1, server.hits("/10/540/347.png")); // not disposed: its loads may still run
            shown.dispose(); // no load is running now: the dispose interrupts none in the middle of the tile cache
        }
        m.setMapScale(1e9); // clamped to the largest scale the projection allows
        assertEquals(m.getMaxMapScale(), m.getMapScale(), 1e-12);

        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Java serialization of the map, to check that its settings survive and that the restored
        // copy can still draw.
        try (ObjectOutputStream out = new ObjectOutputStream(saved)) {
            out.writeObject(m);
        }
        ShapeGISMap restored;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(saved.toByteArray()))) {
            restored = (ShapeGISMap) in.readObject(); // read while its owner is not restored yet
        }
        // The owner must be set again before the restored map is used; the draw below runs only
        // after that.
        restored.restoreOwner(new Root(new Engine()));
        assertEquals(m.getCenterLongitude(), restored.getCenterLongitude(), 1e-12);
        restored.draw(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB).createGraphics(), new java.awt.geom.AffineTransform(), false);
    }

    /**
     * Samples every tenth pixel in both directions and leaves out the bottom seventh; one pixel
     * that is not red fails the check.
     */
    static boolean allRed(BufferedImage image) {
        for (int x = 0; x < image.getWidth(); x += 10) {
            for (int y = 0; y < image.getHeight() * 6 / 7; y += 10) { // the scale ruler lies lower
                if (image.getRGB(x, y) != Color.RED.getRGB()) {
                    return false;
                }
            }
        }
        return true;
    }

    // ---- a tiny shapefile: two squares, "West" (lon 0..1) and "East" (lon 2..3), lat 0..1

    static final double[][] SQUARES = {{0, 0, 0, 1, 1, 1, 1, 0, 0, 0}, {2, 0, 2, 1, 3, 1, 3, 0, 2, 0}};

    /**
     * Writes .shp, .shx and .dbf files by hand for the two SQUARES, each row a closed ring of five
     * x, y pairs with its first pair repeated last. Shapefile lengths and offsets count 16-bit
     * words. A record body is (4 + 32 + 8 + 4 + 80) / 2 = 64 words, each record adds a 4-word
     * header, and the whole file is 50 + 2 * 68 = 186 words, or 372 bytes.
     */
    static void writeShapefile(File dir, String name) throws IOException {
        int recordWords = (4 + 32 + 8 + 4 + 16 * 5) / 2; // type, box, counts, one part, five points
        int fileWords = 50 + 2 * (4 + recordWords);
        ByteBuffer shp = header(fileWords * 2, fileWords);
        // The index holds the 100-byte header and one 8-byte entry per record: 116 bytes, or 58
        // words.
        ByteBuffer shx = header(100 + 16, 50 + 8);
        // Records start after the 50-word header: the first at word 50, the second at 50 + 68 =
        // 118.
        int offset = 50;
        for (int r = 0; r < 2; r++) {
            double[] xy = SQUARES[r];
            // Record headers and index entries are big-endian and record bodies little-endian, as
            // the shapefile format lays them out.
            shp.order(ByteOrder.BIG_ENDIAN).putInt(r + 1).putInt(recordWords);
            shx.order(ByteOrder.BIG_ENDIAN).putInt(offset).putInt(recordWords);
            offset += 4 + recordWords;
            // Shape type 5 is a polygon; its box runs from (xy[0], 0) to (xy[0] + 1, 1), since
            // each square is one degree wide and tall.
            shp.order(ByteOrder.LITTLE_ENDIAN).putInt(5).putDouble(xy[0]).putDouble(0).putDouble(xy[0] + 1).putDouble(1);
            // One part of five points, the part starting at point 0.
            shp.putInt(1).putInt(5).putInt(0);
            for (double v : xy) {
                shp.putDouble(v);
            }
        }
        Files.write(new File(dir, name + ".shp").toPath(), shp.array());
        Files.write(new File(dir, name + ".shx").toPath(), shx.array());
        // A dBase file of 88 bytes: a 32-byte header, one 32-byte field descriptor, the 0x0D
        // terminator, two 11-byte records and the 0x1A end marker.
        ByteBuffer dbf = ByteBuffer.allocate(32 + 32 + 1 + 2 * 11 + 1).order(ByteOrder.LITTLE_ENDIAN);
        // Two records, a 65-byte header (32 + 32 + 1) and 11-byte records: the deletion flag plus
        // the 10-character NAME field.
        dbf.put((byte) 3).put(new byte[] {126, 1, 1}).putInt(2).putShort((short) 65).putShort((short) 11).put(new byte[20]);
        dbf.put(Arrays11("NAME")).put((byte) 'C').putInt(0).put((byte) 10).put((byte) 0).put(new byte[14]);
        dbf.put((byte) 0x0D);
        // Each record starts with a space, the not-deleted flag, and pads its name to 10
        // characters.
        dbf.put((" " + "West      " + " " + "East      ").getBytes(StandardCharsets.US_ASCII)).put((byte) 0x1A);
        Files.write(new File(dir, name + ".dbf").toPath(), dbf.array());
    }

    /**
     * Pads a field name with zero bytes to the 11 bytes of a dBase field name; a name longer than
     * 11 characters makes arraycopy throw.
     */
    static byte[] Arrays11(String s) {
        byte[] b = new byte[11];
        System.arraycopy(s.getBytes(StandardCharsets.US_ASCII), 0, b, 0, s.length());
        return b;
    }

    /**
     * Fills the 100-byte header that .shp and .shx share. The file code and the length in words
     * are big-endian; version 1000, shape type 5 and a box from 0,0 to 3,1 that covers both
     * squares are little-endian. The caller writes the records after it.
     */
    static ByteBuffer header(int bytes, int words) {
        ByteBuffer b = ByteBuffer.allocate(bytes).order(ByteOrder.BIG_ENDIAN);
        b.putInt(9994).put(new byte[20]).putInt(words);
        b.order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(5).putDouble(0).putDouble(0).putDouble(3).putDouble(1)
                .put(new byte[32]);
        return b;
    }

    @Test
    void shapefileLayerFindsPoliticalAreasAndConvertsToSvg(@TempDir File dir) throws Exception {
        writeShapefile(dir, "areas");
        ShapeGISMap.Layer layer = new ShapeGISMap.Layer(new File(dir, "areas.shp").getPath(), new File(dir, "areas.dbf").getPath(), Color.BLACK, Color.GRAY, 0, true);
        ShapeGISMap m = map(new Root(new Engine()), "", new ShapeGISMap.Layer[] {layer});
        // The layer files are read on this call; the non-shapefile layer below also throws only
        // from getLayers.
        m.getLayers();
        assertEquals(2, layer.getPoliticalAreas().size());
        PoliticalArea east = layer.findPoliticalArea("East");
        assertEquals("East", east.getName());
        assertEquals("East", layer.findPoliticalArea(0.5, 2.5).getName()); // latitude, longitude
        assertEquals("West", layer.findPoliticalArea(0.5, 0.5).getName());
        // Longitude 1.5 lies in the gap between the squares, so no area contains it.
        assertNull(layer.findPoliticalArea(0.5, 1.5));
        assertTrue(m.isLayerVisible(new File(dir, "areas.shp").getPath()));
        // A layer is found by the shapefile path it was built with.
        m.setLayerVisibility(new File(dir, "areas.shp").getPath(), false);
        assertFalse(layer.isVisible());

        File svg = new File(dir, "out/areas.svg");
        GeoUtils.convertShapefileToSvg(new File(dir, "areas.shp"), svg);
        String text = Files.readString(svg.toPath());
        // Splitting with limit -1 keeps trailing empty pieces, so the number of pieces less one is
        // the number of polygons.
        assertEquals(2, text.split("<polygon", -1).length - 1);
        assertTrue(text.contains("lonlatpoints=\"2,0 2,1 3,1 3,0 2,0"), text);
        // a file that is no shapefile is refused, not written as an empty map
        assertThrows(RuntimeException.class, () -> GeoUtils.convertShapefileToSvg(new File(dir, "areas.dbf"), new File(dir, "out/dbf.svg")));

        // A layer whose shape path names the .dbf file is refused when the map reads its layers.
        ShapeGISMap.Layer notShp = new ShapeGISMap.Layer(new File(dir, "areas.dbf").getPath(), null, Color.BLACK, Color.GRAY, 0, true);
        assertThrows(IllegalArgumentException.class, () -> map(new Root(new Engine()), "", new ShapeGISMap.Layer[] {notShp}).getLayers());
    }

    @Test
    void searchByNameAndReverseLookUp() throws Exception {
        String searchJson = "[{\"osm_id\":42,\"class\":\"place\",\"type\":\"city\",\"display_name\":\"Testtown\","
                + "\"lat\":\"50.5\",\"lon\":\"10.25\"}]";
        String regionJson = "[{\"osm_id\":43,\"class\":\"boundary\",\"type\":\"administrative\",\"display_name\":\"Testland\","
                + "\"lat\":\"50\",\"lon\":\"10\",\"geojson\":{\"type\":\"Polygon\",\"coordinates\":[[[10,50],[11,50],[11,51],[10,51],[10,50]]]}}]";
        String reverseJson = "{\"osm_id\":44,\"class\":\"highway\",\"type\":\"road\",\"display_name\":\"Main Street\"}";
        try (Server server = new Server("application/json", path -> {
            // The test server takes its query from the URL-safe Base64 text after hash= and picks
            // its answer by what that text contains.
            String query = new String(java.util.Base64.getUrlDecoder().decode(path.substring(path.indexOf("hash=") + 5)),
                    StandardCharsets.UTF_8);
            // Reverse lookups, the bounded and the unbounded search for Lost, region searches
            // asking for polygons and Testtown each get their own answer; anything else gets an
            // empty list.
            String json = path.startsWith("/reverse") ? reverseJson
                    : query.startsWith("q=Lost") ? (query.contains("bounded=1") ? "[]" : null) // no answer to the unbounded retry
                    : query.contains("polygon_geojson") ? regionJson : query.startsWith("q=Testtown") ? searchJson : "[]";
            return json == null ? null : json.getBytes(StandardCharsets.UTF_8);
        })) {
            System.setProperty(GisConstants.SEARCH_SERVER_PROPERTY, server.address());
            ShapeGISMap m = map(new Root(new Engine()), "", null);
            GISPoint town = m.searchFirst("Testtown");
            assertEquals(50.5, town.getLatitude(), 1e-9);
            assertEquals(10.25, town.getLongitude(), 1e-9);
            assertEquals(1, m.search("Testtown").size());
            // The time makes the name new on each run; the server answers [] and searchFirst gives
            // null.
            assertNull(m.searchFirst("Nowhere" + System.nanoTime()));
            int searches = server.hits("/search.php");
            m.search("Testtown");
            assertEquals(searches, server.hits("/search.php")); // answered from the search cache

            GISRegion land = m.searchFirstRegion("Testland");
            // The Testland polygon spans latitudes 50 to 51 and longitudes 10 to 11; contains
            // takes latitude, then longitude.
            assertTrue(land.contains(50.5, 10.5));
            assertFalse(land.contains(49.5, 10.5));
            GISMultiRegion multi = m.searchFirstMultiRegion("Testland");
            assertEquals(1, multi.getRegions().size());

            // nothing in the bounds and no answer to the search anywhere: nothing found, no failure
            assertNull(m.searchFirst("Lost"));
            assertNull(m.searchFirstRegion("Lost"));
            assertNull(m.searchFirstMultiRegion("Lost"));

            // Text that parses as latitude, longitude goes to a reverse lookup, counted once on
            // /reverse.php, and the result keeps the given position.
            List<GISPoint> reverse = m.search("50.1, 10.2");
            assertEquals(1, reverse.size());
            assertEquals(50.1, reverse.get(0).getLatitude(), 1e-9);
            assertEquals(1, server.hits("/reverse.php"));
            // decimal degrees may carry a degree sign
            GISCoordinates signed = GISCoordinates.parse("50.1\u00b0, 10.2\u00b0").get();
            assertEquals(50.1, signed.getLatitude(), 1e-9);
            assertEquals(10.2, signed.getLongitude(), 1e-9);
        }
    }

    @Test
    void markupDistancesAreasRoutesAndNetworks() {
        ShapeGISMap m = map(new Root(new Engine()), "", null);
        GISPoint a = new GISPoint(m, true, 0, 0);
        GISPoint b = new GISPoint(m, true, 0, 1);
        // About 6371000 * pi / 180 = 111195 metres, checked within 200 metres.
        double degree = Utilities.getDistanceGIS(0, 0, 0, 1);
        assertEquals(6371000 * Math.PI / 180, degree, 200); // one degree of a great circle
        assertEquals(degree, a.distance(b), 1e-6);
        assertEquals(degree, m.getDistance(a, b), 1e-6);
        // In kilometres the same distance is degree / 1000.
        assertEquals(degree / 1000, a.distance(b, com.miremex.engine.LengthUnits.KILOMETER), 1e-9);

        // Region coordinates are latitude, longitude pairs; this one-degree square at the equator
        // has an area near degree squared, about 1.24e10 square metres, checked within 1 percent.
        GISRegion square = new GISRegion(m, new double[] {0, 0, 0, 1, 1, 1, 1, 0});
        assertEquals(degree * degree, square.area(), degree * degree * 0.01);
        assertTrue(square.contains(0.5, 0.5));
        GISRegion box = new GISRegion(m, new double[] {48, 1.5, 48, 3.5, 50, 3.5, 50, 1.5});
        Point near = new Point();
        // Of the box spanning latitudes 48 to 50 and longitudes 1.5 to 3.5, the point nearest (49,
        // 4) is (49, 3.5); the call returns the distance and writes the point into near, with its
        // longitude in y.
        assertEquals(Utilities.getDistanceGIS(49, 3.5, 49, 4), box.getNearestPoint(49, 4, near), 200); // on the east edge, in metres
        assertEquals(3.5, near.y, 1e-6);
        // The second region is the same square two degrees further east, of almost equal area, so
        // the total is about twice the area of square.
        GISMultiRegion two = new GISMultiRegion("two", square, new GISRegion(m, new double[] {2, 0, 2, 1, 3, 1, 3, 0}));
        assertEquals(square.area() * 2, two.area(), square.area() * 0.01);

        GISPoint c = new GISPoint(m, true, 1, 1);
        GISRoute ab = new GISRoute(m, true, Color.BLUE, 2, com.miremex.engine.presentation.LineStyle.LINE_STYLE_SOLID, true, a, b,
                new GISMarkupSegmentLine(0, 0, 0, 1));
        GISRoute bc = new GISRoute(m, true, Color.BLUE, 2, com.miremex.engine.presentation.LineStyle.LINE_STYLE_SOLID, true, b, c,
                new GISMarkupSegmentLine(0, 1, 1, 1));
        assertEquals(degree, ab.length(), 1e-6);
        // The network holds nodes a, b and c and the routes a-b and b-c; initialize links them,
        // after which a reports its network.
        GISNetwork net = new GISNetwork(m, "roads", false, a, b, c, ab, bc);
        net.initialize();
        // (0.9, 1.1) lies nearest to c at (1, 1).
        assertSame(c, net.getNearestNode(0.9, 1.1));
        assertSame(b, ab.getOtherNode(a));
        assertSame(net, a.getNetwork());
        assertThrows(com.miremex.engine.ModelException.class, () -> ab.setSource(c)); // a route's ends are fixed once built

        // a straight Mercator segment given half its real length: half that length lies halfway, and it faces north
        GISRoute north = new GISRoute(m, new GISMarkupSegmentLine(0, 2, 1, 2, degree / 2, false));
        com.miremex.engine.Position half = north.getPositionAtOffset(degree / 4, null);
        assertEquals(0.5, half.getLatitude(), 1e-3);
        assertEquals(-Math.PI / 2, half.rotation, 1e-9); // in radians, as on the great-circle segments
    }

    // ---- job 20: agents on a map

    public static class Traveller extends Agent {
        /**
         * Simulation time of arrival; it stays -1 until onArrival runs.
         */
        double arrivedAt = -1;

        Traveller(Agent owner, AgentList<? extends Agent> population) {
            super(null, owner, population);
        }

        @Override
        public void onArrival() {
            // Records when the move ends; the test expects 100 seconds.
            arrivedAt = getEngine().time();
        }
    }

    public static class World extends Agent {
        final AgentArrayList<Traveller> travellers = new AgentArrayList<>(this);
        ShapeGISMap map;

        World(Engine e) {
            super(e, null, null);
        }

        @Override
        protected void onCreate() {
            // The map is made in onCreate, owned by the world, and set up as the GIS space before
            // any traveller is created in it.
            map = GisTest.map(this, "", null);
            ext(ExtEnvironmentGIS.class).setupSpace(map);
            // The population gets the world as its environment before any traveller is added.
            travellers.setEnvironment(this);
            for (int i = 0; i < 2; i++) {
                Traveller t = new Traveller(this, travellers);
                // Each traveller is added to the population and then created; starting it is left
                // to onStartup.
                travellers._add(t);
                t.create();
            }
        }

        @Override
        public void onStartup() {
            // Travellers start only once the world itself has started.
            travellers.forEach(Agent::start);
        }
    }

    @Test
    void agentsArePlacedAndMovedOnTheMap() {
        Engine engine = new Engine();
        // The stop time of 1000 leaves room for the 100-second move below.
        engine.setStopTime(1000);
        World world = new World(engine);
        // start runs onCreate, so both travellers exist and are placed when it returns.
        engine.start(world);
        Traveller t = world.travellers.get(0), u = world.travellers.get(1);
        assertTrue(Math.abs(t.getLatitude()) <= 70 && Math.abs(t.getLongitude()) <= 180); // placed at random
        t.jumpTo(50, 10);
        u.jumpTo(50, 11);
        // d is one degree of longitude at latitude 50, about 111195 * cos 50 = 71.5 km.
        double d = Utilities.getDistanceGIS(50, 10, 50, 11);
        assertEquals(d, t.distanceTo(u), 1e-6);
        t.setSpeed(d / 100); // 100 seconds to u
        t.moveTo(50, 11);
        assertTrue(t.isMoving());
        // u, given no speed, stays where it is
        u.setSpeed(0);
        u.moveTo(50, 12);
        assertFalse(u.isMoving());
        // Runs the model to its stop time; t arrives at time 100 and its onArrival fires.
        engine.runFast();
        assertEquals(100, t.arrivedAt, 1e-6);
        assertEquals(50, t.getLatitude(), 1e-9);
        assertEquals(11, t.getLongitude(), 1e-9);
        // t now stands at u's position, since u never moved.
        assertEquals(0, t.distanceTo(u), 1e-6);
        // Setting up a GIS space without a map fails.
        assertThrows(RuntimeException.class, () -> world.ext(ExtEnvironmentGIS.class).setupSpace(null));

        // an agent on a network node that moves to a point leaves the node
        GISPoint home = new GISPoint(world.map, true, 50, 11), next = new GISPoint(world.map, true, 50, 12);
        new GISNetwork(world.map, "roads", false, home, next, new GISRoute(world.map, true, Color.BLUE, 2,
                com.miremex.engine.presentation.LineStyle.LINE_STYLE_SOLID, true, home, next, new GISMarkupSegmentLine(50, 11, 50, 12))).initialize();
        // t is placed on the home node at that node's position; moving to a point off the network
        // then clears its node.
        t.setNetworkNode(home, new Point(50, 11, 0));
        t.moveTo(49, 11);
        assertNull(t.getNetworkNode());
    }
}
