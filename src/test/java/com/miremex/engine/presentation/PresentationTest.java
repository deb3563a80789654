/*
 * Drives a small root agent's presentation through ExperimentHost as the browser client does.
 * Shapes go out as SVG create, update and delete commands, clicks and typed values come in through
 * executeUserAction, and navigation goes through executeCommand. start builds and shows the model
 * and must run before frame or any host call. Each frame call takes one update and so uses up the
 * changes found so far. Tests also cover hit testing, canvas drawing, a CAD file read from a
 * temporary class path, replicated shapes and populations, and colour helpers.
 */
package com.miremex.engine.presentation;

import static org.junit.jupiter.api.Assertions.*;

import com.miremex.engine.Agent;
import com.miremex.engine.Engine;
import com.miremex.engine.ExperimentSimulation;
import com.miremex.engine.gui.ExperimentHost;
import com.miremex.engine.gui.SVGCommand;
import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Shapes of a root agent sent to the browser client through ExperimentHost.getUpdate, user actions and commands
 * through executeUserAction and executeCommand, as the client calls them.
 */
class PresentationTest {

    static class Sim extends ExperimentSimulation<PresentationModel> {
        Sim() {
            // The simulation is given a stop time of 100 when it is built.
            getEngine().setStopTime(100);
        }

        @Override
        protected PresentationModel createRoot(Engine engine) {
            return new PresentationModel(engine);
        }

        @Override
        public void setupRootParameters(PresentationModel root, boolean paramsRestored) {
        }
    }

    Sim sim;
    ExperimentHost host;

    /** Starts the model (a step from IDLE creates and starts the root) and shows the root. */
    PresentationModel start() {
        sim = new Sim();
        host = new ExperimentHost(sim);
        // The host is launched before the step command, so the step runs on a launched host.
        host.launch(false, false);
        host.executeCommand("step", null);
        PresentationModel root = (PresentationModel) sim.getEngine().getRoot();
        host.setPresentable(root);
        return root;
    }

    List<SVGCommand> frame() {
        return host.getUpdate(false).getFrame().getCommands();
    }

    /**
     * Scans the command's name array in step with its value array and returns null when the
     * command has no names or lacks the one asked for.
     */
    static String attr(SVGCommand c, String name) {
        String[] n = c.getNames();
        for (int i = 0; n != null && i < n.length; i++) {
            if (n[i].equals(name)) {
                return c.getValues()[i];
            }
        }
        return null;
    }

    @AfterEach
    void close() {
        // The field stays null in a test that never called start, which is why it is checked
        // before closing.
        if (host != null) {
            host.close();
        }
    }

    @Test
    void shapesAreSentAsSvgCommandsAndOnlyChangesAreResent() {
        PresentationModel root = start();
        ShapeRectangle r = new ShapeRectangle(true, 10, 20, 0, Color.BLACK, Color.RED, 30, 40, 1, LineStyle.LINE_STYLE_SOLID);
        ShapeOval o = new ShapeOval(true, 100, 100, 0, Color.BLUE, null, 5, 5, 1, LineStyle.LINE_STYLE_SOLID);
        root.getPresentationShape().add(r);
        root.getPresentationShape().add(o);
        List<SVGCommand> first = frame();
        // The first frame holds the root group, the rectangle and the oval, in the order they were
        // added.
        assertEquals(3, first.size());
        SVGCommand group = first.get(0), rect = first.get(1), oval = first.get(2);
        assertEquals("C", group.getType());
        assertEquals("g", attr(group, "tag"));
        assertEquals("C", rect.getType());
        assertEquals("rect", attr(rect, "tag"));
        assertEquals(group.getId(), attr(rect, "parent"));
        assertEquals("translate(10,20)", attr(rect, "transform"));
        assertEquals("30", attr(rect, "width"));
        assertEquals("#ff0000", attr(rect, "fill"));
        // "after" tells the client where to place the oval among its siblings: right after the
        // rectangle.
        assertEquals(rect.getId(), attr(oval, "after"));
        // nothing changed: nothing sent
        assertTrue(frame().isEmpty());
        r.setWidth(60);
        com.miremex.engine.gui.AnimationPacket packet = host.getUpdate(false);
        // Only the width was changed, so the update carries width alone; fill and transform are
        // absent.
        List<SVGCommand> update = packet.getFrame().getCommands();
        // as the client reads it
        assertTrue(packet.toJSON().contains("\"commands\":[{\"t\":\"U\",\"id\":\"" + rect.getId() + "\",\"a\":{"), packet.toJSON());
        assertTrue(packet.toJSON().contains("\"width\":\"60\""), packet.toJSON());
        assertEquals(1, update.size());
        assertEquals("U", update.get(0).getType());
        assertEquals(rect.getId(), update.get(0).getId());
        assertEquals("60", attr(update.get(0), "width"));
        assertNull(attr(update.get(0), "fill"));
        assertNull(attr(update.get(0), "transform"));
        root.getPresentationShape().remove(r);
        List<SVGCommand> removal = frame();
        assertEquals(1, removal.size());
        assertEquals("D", removal.get(0).getType());
        assertEquals(rect.getId(), removal.get(0).getId());
    }

    @Test
    void hiddenShapeIsDeletedAndResentWhole() {
        PresentationModel root = start();
        ShapeRectangle r = new ShapeRectangle(true, 0, 0, 0, Color.BLACK, null, 10, 10, 1, LineStyle.LINE_STYLE_SOLID);
        ShapeRectangle r2 = new ShapeRectangle(true, 0, 0, 0, Color.BLACK, null, 10, 10, 1, LineStyle.LINE_STYLE_SOLID);
        root.getPresentationShape().add(r);
        root.getPresentationShape().add(r2);
        frame();
        String id = String.valueOf(r.getSVGId());
        // Hidden and then moved in the same frame, the rectangle is only deleted; the move is not
        // sent.
        r.setVisible(false);
        r.setX(5);
        List<SVGCommand> hidden = frame();
        assertEquals(1, hidden.size());
        assertEquals("D", hidden.get(0).getType());
        assertEquals(id, hidden.get(0).getId());
        r.setVisible(true);
        List<SVGCommand> shown = frame();
        assertEquals(1, shown.size());
        assertEquals("C", shown.get(0).getType());
        // Shown again, it is created anew under a new id with all its attributes. The transform
        // carries x = 5, the value it took while hidden.
        assertNotEquals(id, shown.get(0).getId());
        assertEquals("translate(5,0)", attr(shown.get(0), "transform"));
        assertEquals("10", attr(shown.get(0), "width"));
    }

    @Test
    void basicShapesHitTestsAndRandomPointsInside() {
        PresentationModel root = start();
        ShapeRectangle rect = new ShapeRectangle(true, 10, 10, 0.3, Color.BLACK, Color.RED, 40, 20, 1, LineStyle.LINE_STYLE_SOLID);
        ShapeRoundedRectangle rounded = new ShapeRoundedRectangle(true, 10, 10, 0, Color.BLACK, Color.RED, 40, 20, 8, 1, LineStyle.LINE_STYLE_SOLID);
        ShapeOval oval = new ShapeOval(true, 50, 50, 0, Color.BLACK, Color.RED, 30, 10, 1, LineStyle.LINE_STYLE_SOLID);
        ShapeArc arc = new ShapeArc(true, 0, 0, 0, Color.BLACK, Color.RED, 20, 20, 0, Math.PI / 2, 1, LineStyle.LINE_STYLE_SOLID);
        ShapePolyLine triangle = new ShapePolyLine(true, 0, 0, Color.BLACK, Color.RED, 3, new double[] {0, 40, 0}, new double[] {0, 0, 30}, true, 1, LineStyle.LINE_STYLE_SOLID);
        ShapeImage image = new ShapeImage(root, true, 5, 5, 0, 20, 10, "", new String[] {"a.png"});
        // A fixed seed keeps the random points the same from run to run.
        java.util.Random random = new java.util.Random(1);
        for (Shape s : new Shape[] {rect, rounded, oval, arc, triangle, image}) {
            root.getPresentationShape().add(s);
            // Each shape is added to the root group before sampling, and each of 200 random points
            // must pass the shape's own contains test.
            for (int i = 0; i < 200; i++) {
                com.miremex.engine.Point p = s.randomPointInside(random);
                assertTrue(s.contains(p.x, p.y), s.getClass().getSimpleName() + " " + p);
            }
            assertFalse(s.contains(500, 500), s.getClass().getSimpleName());
        }
        // the corner of a rounded rectangle lies outside it, the rectangle's corner inside
        assertFalse(rounded.contains(10.5, 10.5));
        assertTrue(new ShapeRectangle(true, 10, 10, 0, Color.BLACK, null, 40, 20, 1, LineStyle.LINE_STYLE_SOLID).contains(10.5, 10.5));
        // the arc covers the first quarter only
        assertTrue(arc.contains(5, 5));
        assertFalse(arc.contains(-5, -5));
        ShapeLine line = new ShapeLine(true, 0, 0, Color.BLACK, 100, 0, 2, LineStyle.LINE_STYLE_SOLID);
        // The line runs along y = 0 with width 2, so a point 1 away from it is inside and one 20
        // away is not.
        assertTrue(line.contains(50, 1));
        assertFalse(line.contains(50, 20));
        ShapeArrowLine arrow = new ShapeArrowLine(ShapeDrawMode.SHAPE_DRAW_2D, true, 0, 0, 0, Color.BLACK, 0, 100, 0, 2, 0, LineStyle.LINE_STYLE_SOLID,
                LineArrowStyle.ARROW_NONE, 0, 0, 0, LineArrowStyle.ARROW_FILLED, 1, 10, 6);
        // The two test points lie halfway along the arrow line, one 0.5 to the side and one 20 to
        // the side.
        assertTrue(arrow.contains(0.5, 50));
        assertFalse(arrow.contains(20, 50));
        // SVG pictures and scales take no clicks
        assertFalse(new ShapeSVG(true, 0, 0, 0, "<circle r='5'/>").contains(0, 0));
        assertFalse(new ShapeScale(root, true, 0, 0, 0, 100, com.miremex.engine.LengthUnits.METER).contains(1, 0));
        ShapeCurve curve = new ShapeCurve(true, 0, 0, (java.awt.Paint) null, Color.BLACK, 1, false, new double[] {0, 50, 100}, new double[] {0, 0, 0}, false, 1, LineStyle.LINE_STYLE_SOLID);
        assertTrue(curve.contains(50, 0.5));
        assertFalse(curve.contains(50, 30));
        // An open curve can be hit near its stroke but gives no random point inside it.
        assertThrows(UnsupportedOperationException.class, () -> curve.randomPointInside(random));
        ShapeText text = new ShapeText(true, 0, 0, 0, Color.BLACK, "Meadow", new java.awt.Font("Dialog", java.awt.Font.PLAIN, 10), TextAlignment.ALIGNMENT_LEFT);
        root.getPresentationShape().add(text);
        // y is the baseline: the glyphs stand above it
        assertTrue(text.contains(3, -3));
        assertFalse(text.contains(-50, -3));
        // a shape outside a group has no presentable and no random generator
        assertThrows(RuntimeException.class, () -> new ShapeOval().randomPointInside());
    }

    @Test
    void packetCarriesTextAsTheModelGaveIt() throws Exception {
        PresentationModel root = start();
        String text = "Tank \"A\"\nfull";
        root.getPresentationShape().add(new ShapeText(true, 0, 0, 0, Color.BLACK, text, new java.awt.Font("Dialog", 0, 10), TextAlignment.ALIGNMENT_LEFT));
        // The whole packet is parsed back as JSON, and command 1, after the root group, is the
        // text.
        java.util.Map<?, ?> json = (java.util.Map<?, ?>) new org.json.simple.parser.JSONParser().parse(host.getUpdate(false).toJSON());
        java.util.Map<?, ?> created = (java.util.Map<?, ?>) ((List<?>) json.get("commands")).get(1);
        // Quotes and the line break survive the JSON round trip unchanged.
        assertEquals(text, ((java.util.Map<?, ?>) created.get("a")).get("text-content"));
    }

    /** A member of the population shown by the root: its own presentation is one small circle. */
    public static class Bug extends Agent {
        Bug(PresentationModel root, com.miremex.engine.AgentArrayList<Bug> population) {
            // No engine is passed; the root and the population are given as the agent's owners.
            super(null, root, population);
        }
    }

    @Test
    void groupsReplicatedShapesAndPopulations() {
        PresentationModel root = start();
        ShapeGroup group = new ShapeGroup(root, true, 100, 0, 0);
        ReplicatedShape<ShapeRectangle> bars = new ReplicatedShape<ShapeRectangle>() {
            @Override
            public int getReplication() {
                // Reads the test's count field, so changing count between frames changes the
                // number of rectangles.
                return count[0];
            }

            @Override
            public Class<ShapeRectangle> getShapeClass() {
                return ShapeRectangle.class;
            }

            @Override
            public ShapeRectangle createShapeWithStaticProperties_xjal(int index) {
                // Rectangle i sits at x = 20·i, so index 2 is at x = 40.
                return new ShapeRectangle(true, index * 20, 0, 0, Color.BLACK, Color.GREEN, 10, 10, 1, LineStyle.LINE_STYLE_SOLID);
            }
        };
        group.add(bars);
        root.getPresentationShape().add(group);
        // The count is set after the group is added but before the frame, so the first frame
        // already holds three rectangles.
        count[0] = 3;
        List<SVGCommand> created = frame();
        // the root group, the group, the replicated shape's group and its three rectangles, each after the previous
        assertEquals(6, created.size());
        SVGCommand r0 = created.get(3), r1 = created.get(4), r2 = created.get(5);
        assertEquals(created.get(1).getId(), attr(created.get(2), "parent"));
        assertEquals("translate(100,0)", attr(created.get(1), "transform"));
        assertEquals(created.get(2).getId(), attr(r1, "parent"));
        assertEquals(r0.getId(), attr(r1, "after"));
        assertEquals("translate(40,0)", attr(r2, "transform"));
        assertEquals(3, bars.size());
        // fewer replications: the extra rectangles are deleted
        count[0] = 1;
        List<SVGCommand> fewer = frame();
        // With count at 1, rectangles 2 and 1 are deleted, the later one first.
        assertEquals(List.of("D " + r2.getId(), "D " + r1.getId()), fewer.stream().map(c -> c.getType() + " " + c.getId()).toList());
        // a copy of the shown replicated shape is created as an element of its own, holding its own rectangle
        root.getPresentationShape().add(bars.clone());
        List<SVGCommand> copied = frame();
        assertEquals(List.of("C", "C"), copied.stream().map(SVGCommand::getType).toList());
        assertNotEquals(created.get(2).getId(), copied.get(0).getId());
        assertEquals(copied.get(0).getId(), attr(copied.get(1), "parent"));
        // the group's contains tests its children in the group's frame
        assertTrue(group.contains(105, 5));
        assertFalse(group.contains(125, 5));

        // a population shown by the root: one embedded presentation per agent, at the agent's place
        root.ext(com.miremex.engine.ExtEnvironmentContinuous.class).setupSpace(100, 100);
        com.miremex.engine.AgentArrayList<Bug> bugs = new com.miremex.engine.AgentArrayList<>(root);
        bugs.setEnvironment(root);
        for (int i = 0; i < 2; i++) {
            Bug b = new Bug(root, bugs);
            bugs._add(b);
            b.create();
            // Bug i is placed at x = 10 + 10·i and y = 5, so the bugs stand at 10 and 20.
            b.setXY(10 + 10 * i, 5);
            b.getPresentationShape().add(new ShapeOval(true, 0, 0, 0, Color.BLACK, Color.BLUE, 2, 2, 1, LineStyle.LINE_STYLE_SOLID));
        }
        ShapeAgentPopulationGroup popGroup = new ShapeAgentPopulationGroup(root, ShapeDrawMode.SHAPE_DRAW_2D3D, true, bugs);
        root.getPresentationShape().add(popGroup);
        List<SVGCommand> pop = frame();
        // Five commands: the population group, then each bug's embedded presentation followed by
        // its oval, sent as an ellipse.
        assertEquals(5, pop.size());
        SVGCommand bug0 = pop.get(1), bug1 = pop.get(3);
        assertEquals(pop.get(0).getId(), attr(bug0, "parent"));
        assertEquals("translate(10,5)", attr(bug0, "transform"));
        assertEquals("translate(20,5)", attr(bug1, "transform"));
        assertEquals("ellipse", attr(pop.get(4), "tag"));
        assertEquals(bug1.getId(), attr(pop.get(4), "parent"));
        // a bug moves: only its transform is resent
        bugs.get(1).setXY(50, 50);
        List<SVGCommand> moved = frame();
        assertEquals(1, moved.size());
        assertEquals(bug1.getId(), moved.get(0).getId());
        // A bug that only moved resends just its transform.
        assertArrayEquals(new String[] {"transform"}, moved.get(0).getNames());
        assertEquals("translate(50,50)", attr(moved.get(0), "transform"));
        // a bug leaves the population: its presentation is deleted
        bugs._remove(bugs.get(0));
        assertEquals(List.of("D " + bug0.getId()), frame().stream().map(c -> c.getType() + " " + c.getId()).toList());
    }

    @Test
    void clicksModelElementIconsInspectsAndNavigation() {
        PresentationModel root = start();
        Bug bug = new Bug(root, root.bugs);
        root.bugs._add(bug);
        bug.create();
        // The bug is given an empty model element group, so showing it needs no descriptors.
        bug.setModelElementsShape_xjal(new ShapeModelElementsGroup(bug, new ModelElementDescriptorUtils[0]));
        // The root's model elements: the variable rate at index 0 and the bugs population icon at
        // index 1. The index is what a user action sends to pick an element.
        root.setModelElementsShape_xjal(new ShapeModelElementsGroup(root, new ModelElementDescriptorUtils[] {
                new ModelElementDescriptorUtils(ModelElementTypeUtils.VARIABLE, "rate", true, "x:10|y:20", true, 0),
                new ModelElementDescriptorUtils(ModelElementTypeUtils.EMBEDDED_POPULATION_ICON, "bugs", true, "x:50|y:60", true, 1)}));
        List<String> clicks = new ArrayList<>();
        ShapeRectangle button = new ShapeRectangle(true, 0, 0, 0, Color.BLACK, Color.RED, 10, 10, 1, LineStyle.LINE_STYLE_SOLID) {
            @Override
            public boolean onClick(double x, double y) {
                clicks.add(x + "," + y);
                return true;
            }
        };
        root.getPresentationShape().add(button);
        root.addViewArea_xjal("detail", new ViewArea(root, "Detail", 100, 50, 200, 100));
        List<SVGCommand> first = frame();
        // the model elements: one primitives element with the static info and the current values
        SVGCommand primitives = first.stream().filter(c -> "ShapeModelPrimitives".equals(attr(c, "tag")) && attr(c, "update") != null).findFirst().get();
        assertTrue(attr(primitives, "static-info").contains("index:0|type:VARIABLE|name:rate|x:10|y:20"));
        // The update lists each element index with its current value: rate is 2.5 at the start.
        assertEquals("0 2.5", attr(primitives, "update"));
        // a click on a shape runs its click code with the world coordinates
        host.executeUserAction(button.getSVGId(), "4 5");
        assertEquals(List.of("4.0,5.0"), clicks);
        // a click on the variable's icon opens its inspect window at the icon
        host.executeUserAction(Long.parseLong(primitives.getId()), "0");
        List<SVGCommand> opened = frame();
        SVGCommand inspect = opened.get(opened.size() - 1);
        assertEquals("ShapeInspect", attr(inspect, "tag"));
        assertEquals("translate(10,20)", attr(inspect, "transform"));
        assertEquals("number", attr(inspect, "editable-as"));
        assertEquals("2.5", attr(inspect, "info"));
        // the value typed into the inspect window is set, and the icon's new value sent
        host.executeUserAction(Long.parseLong(inspect.getId()), "setvalue 7.5");
        // The typed value is written into the root's rate field, and the icon's next update
        // carries "0 7.5".
        assertEquals(7.5, root.rate);
        List<SVGCommand> changed = frame();
        assertTrue(changed.stream().anyMatch(c -> c.getId().equals(primitives.getId()) && "0 7.5".equals(attr(c, "update"))));
        host.executeUserAction(Long.parseLong(inspect.getId()), "close");
        assertTrue(frame().stream().anyMatch(c -> c.getType().equals("D") && c.getId().equals(inspect.getId())));
        // an unknown element index is an error shown to the user (the action reports, not throws)
        host.executeUserAction(Long.parseLong(primitives.getId()), "9");
        // The error goes out as information with id "dialog", not as a drawing command.
        SVGCommand dialog = host.getUpdate(false).getFrame().getInformation().get(0);
        assertEquals("dialog", dialog.getId());
        assertEquals("error", attr(dialog, "type"));

        // a double click on the population's icon shows its first agent; back shows the root again
        host.executeUserAction(Long.parseLong(primitives.getId()), "1 dblclick");
        // "1 dblclick" on index 1, the population icon, makes the population's first agent the
        // presentable.
        assertSame(bug, host.getPresentable());
        host.executeCommand("back", null);
        assertSame(root, host.getPresentable());
        // navigation to a view area by its title
        host.executeCommand("navigateto", "Detail");
        com.miremex.engine.gui.SVGFrame detail = host.getUpdate(false).getFrame();
        // The view state takes x and width from the view area, which was built as 100, 50, 200,
        // 100.
        assertEquals(100, detail.getViewState().x);
        assertEquals(200, detail.getViewState().width);
        assertEquals("Detail", detail.getViewState().title);
        assertTrue(detail.isBackEnabled());
        // back leaves the root (the view area replaced its view) for the experiment shown first
        host.executeCommand("back", null);
        assertSame(sim, host.getPresentable());
    }

    static java.awt.image.BufferedImage decode(String dataUrl) throws java.io.IOException {
        // Cuts off the PNG data-URL prefix, decodes the Base64 rest and reads the bytes as an
        // image.
        String b64 = dataUrl.substring("data:image/png;base64,".length());
        return javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(b64)));
    }

    @Test
    void canvasDrawingIsSentAsImageThenAsCommands() throws Exception {
        PresentationModel root = start();
        ShapeCanvas canvas = new ShapeCanvas(true, 0, 0, 0, 20, 10);
        root.getPresentationShape().add(canvas);
        canvas.fillRectangle(0, 0, 5, 5, Color.RED);
        List<SVGCommand> created = frame();
        SVGCommand c = created.get(1);
        assertEquals("ShapeCanvas", attr(c, "tag"));
        java.awt.image.BufferedImage image = decode(attr(c, "image"));
        assertEquals(20, image.getWidth());
        assertEquals(Color.RED.getRGB(), image.getRGB(2, 2));
        // The unpainted pixel at (15,8) has alpha 0, so the canvas starts transparent.
        assertEquals(0, image.getRGB(15, 8) >>> 24);
        // later drawing goes as commands, ended by "update"
        canvas.fillCircle(10, 5, 2, UtilitiesColor.waterTexture);
        List<SVGCommand> drawn = frame();
        assertEquals(1, drawn.size());
        // A texture is sent by its name as url(#...), after the centre 10,5 and the radius 2.
        assertEquals("10 5 2 url(#waterTexture)", attr(drawn.get(0), "fill-circle"));
        assertEquals(List.of("fill-circle", "update"), List.of(drawn.get(0).getNames()));
        assertTrue(frame().isEmpty());
        canvas.clear();
        // Clearing goes out as a "clear" command, not as a new image.
        assertEquals("clear", frame().get(0).getNames()[0]);
        // the canvas keeps its pixels: a full resend after hiding shows the circle in the texture's colour, not the rectangle
        canvas.setVisible(false);
        frame();
        canvas.setVisible(true);
        // (the emptied root group went with it: the canvas comes last)
        List<SVGCommand> again = frame();
        assertEquals("ShapeCanvas", attr(again.get(again.size() - 1), "tag"));
        // After the clear there are no pixels to send, so the recreated canvas carries no image.
        assertNull(attr(again.get(again.size() - 1), "image"));
        canvas.fillCircle(10, 5, 2, UtilitiesColor.waterTexture);
        canvas.setVisible(false);
        frame();
        canvas.setVisible(true);
        List<SVGCommand> f = frame();
        image = decode(attr(f.get(f.size() - 1), "image"));
        // The circle drawn after the clear is stored in the texture's own colour, teal. The red
        // square from before the clear is gone, so (2,2) is transparent.
        assertEquals(UtilitiesColor.teal.getRGB(), image.getRGB(10, 5));
        assertEquals(0, image.getRGB(2, 2) >>> 24);
        // a canvas narrowed to no width still takes drawing and clearing
        canvas.setWidth(0);
        assertDoesNotThrow(() -> canvas.fillRectangle(0, 0, 5, 5, Color.RED));
        assertDoesNotThrow(canvas::clear);
    }

    /** Writes a CAD drawing in the engine's internal format: a layer of walls (a line and a filled square) and an empty one. */
    static void writeCad(java.io.File file) throws java.io.IOException {
        // Creates the plans folder under the temporary directory so the stream can be opened.
        file.getParentFile().mkdirs();
        try (java.io.DataOutputStream out = new java.io.DataOutputStream(new java.io.FileOutputStream(file))) {
            // The header string and the int after it are the format the reader checks. The test
            // below shows that a different string and int are refused.
            out.writeUTF("MireMex Internal CAD Format ver. 1");
            out.writeInt(1);
            for (double d : new double[] {0, 0, 100, 50}) {
                out.writeDouble(d);
            }
            out.writeByte('A');
            out.writeUTF("Outer Walls");
            out.writeByte('B');
            // The test below reads this value back as the layer colour #0000ff.
            out.writeInt(0xff0000ff);
            out.writeInt(2);
            out.writeByte('B');
            out.writeInt(0xff0000ff);
            out.writeByte('D');
            out.writeInt(2);
            out.writeByte('F');
            out.writeFloat(0);
            out.writeFloat(0);
            out.writeByte('G');
            out.writeFloat(100);
            out.writeFloat(0);
            out.writeByte('E');
            out.writeInt(4);
            out.writeByte('F');
            out.writeFloat(10);
            out.writeFloat(10);
            out.writeByte('G');
            out.writeFloat(20);
            out.writeFloat(10);
            out.writeByte('G');
            out.writeFloat(20);
            out.writeFloat(20);
            out.writeByte('J');
            out.writeByte('A');
            out.writeUTF("Doors");
            out.writeByte('L');
            out.writeInt(0);
            out.writeByte('K');
        }
    }

    @Test
    void cadDrawingWithLayers(@org.junit.jupiter.api.io.TempDir java.nio.file.Path dir) throws Exception {
        PresentationModel root = start();
        // The file is written under a "plans" folder in the temporary directory, which is put on a
        // class loader below.
        writeCad(dir.resolve("plans/hall.dxf_xjal").toFile());
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        // The temporary directory becomes a class path root through the context class loader,
        // which ShapeCAD is given no other way to reach.
        try (java.net.URLClassLoader loader = new java.net.URLClassLoader(new java.net.URL[] {dir.toUri().toURL()}, previous)) {
            Thread.currentThread().setContextClassLoader(loader);
            ShapeCAD cad = new ShapeCAD(root, true, 0, 0, 200, 100, "/plans/", "hall.dxf", 0, Color.WHITE,
                    new String[] {"Outer Walls", "Doors"}, new Color[2], 0);
            root.getPresentationShape().add(cad);
            SVGCommand c = frame().get(1);
            assertEquals("ShapeCAD", attr(c, "tag"));
            // These are the four doubles written at the top of the file.
            assertEquals("0 0 100 50", attr(c, "svg-dimensions"));
            String svg = attr(c, "svg");
            assertTrue(svg.startsWith("<g id=\"dxflayer_Outer_Walls\" stroke=\"#0000ff\" fill=\"#0000ff\">"), svg);
            assertTrue(svg.contains("<line x1=\"0\" y1=\"0\" x2=\"100\" y2=\"0\">"), svg);
            assertTrue(svg.contains("<polygon stroke=\"none\" points=\"10,10 20,10 20,20 \">"), svg);
            // The Doors layer has no elements, so it adds nothing to the SVG, though it still
            // appears in the layer settings.
            assertFalse(svg.contains("dxflayer_Doors"), svg);
            assertTrue(attr(c, "layer-settings").startsWith("dxflayer_Outer_Walls:inherit:"));
            // hiding a layer resends the layer settings only
            cad.setLayerVisible("Doors", false);
            SVGCommand u = frame().get(0);
            assertNull(attr(u, "svg"));
            assertTrue(attr(u, "layer-settings").contains("|dxflayer_Doors:hidden:"));
            assertFalse(cad.isLayerVisible("Doors"));
            // no visible layers named: the remaining visible layer is hidden and the settings resent
            cad.setVisibleLayers();
            List<SVGCommand> none = frame();
            assertEquals(1, none.size());
            assertTrue(attr(none.get(0), "layer-settings").startsWith("dxflayer_Outer_Walls:hidden:"));
            assertThrows(RuntimeException.class, () -> cad.setLayerVisible("Roof", true));
        } finally {
            // Restores the thread's class loader so later tests run with the loader they started
            // with.
            Thread.currentThread().setContextClassLoader(previous);
        }
        // a file of another format or version is refused
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.io.DataOutputStream out = new java.io.DataOutputStream(bytes)) {
            out.writeUTF("MireMex Internal CAD Format ver. 2");
            out.writeInt(2);
        }
        // Read straight from bytes: this header and version are refused with a RuntimeException.
        assertThrows(RuntimeException.class, () -> com.miremex.engine.internal.presentation.CadReader.read(new java.io.ByteArrayInputStream(bytes.toByteArray())));
    }

    @Test
    void coloursAndTextures() {
        // Halfway from black to white gives 127 on each channel, and a fraction of 2 gives plain
        // white.
        assertEquals(new Color(127, 127, 127, 255), UtilitiesColor.lerpColor(0.5, Color.BLACK, Color.WHITE));
        assertEquals(Color.WHITE, UtilitiesColor.lerpColor(2, Color.BLACK, Color.WHITE));
        assertEquals(128, UtilitiesColor.semiTransparent(Color.RED).getAlpha());
        // A quarter of 255 is 63.75; the alpha is asserted as 64.
        assertEquals(new Color(255, 0, 0, 64), UtilitiesColor.transparent(Color.RED, 0.25));
        // A factor of 0.5 halves each channel: 200,100,0 becomes 100,50,0.
        assertEquals(new Color(100, 50, 0), UtilitiesColor.darker(new Color(200, 100, 0), 0.5));
        assertEquals(Color.RED, UtilitiesColor.spectrumColor(0, 6));
        // Of 6 spectrum colours, index -1 gives the same colour as index 5.
        assertEquals(UtilitiesColor.spectrumColor(5, 6), UtilitiesColor.spectrumColor(-1, 6));
        assertEquals(Color.BLACK, UtilitiesColor.getStandardColor(0));
        assertNull(UtilitiesColor.getStandardColor(-1));
        assertNull(UtilitiesColor.indexToIntColorConstant(1000));
        // a texture is sent by name and painted (in 2D drawing) in its own colour
        ShapeRectangle lawn = new ShapeRectangle(true, 0, 0, 0, null, UtilitiesColor.grassTexture, 10, 10, 1, LineStyle.LINE_STYLE_SOLID);
        assertSame(UtilitiesColor.grassTexture, lawn.getFillTexture());
        assertNull(lawn.getFillColor());
        assertEquals("url(#grassTexture)", com.miremex.engine.internal.presentation.SharedUtils.svgColor(lawn.getFillTexture()));
        assertEquals(UtilitiesColor.darkGreen, UtilitiesColor.grassTexture.getPaint_xjal());
        assertEquals(UtilitiesColor.teal, UtilitiesColor.waterTexture.getPaint_xjal());
    }

    /**
     * Read by the replicated shape's getReplication each time a frame is built; the test changes
     * it between frames.
     */
    final int[] count = {0};
}

/**
 * The root agent of the small model: its shapes are added by the test, as generated code does. A top-level class,
 * as a model's agent types are: the engine reads model element fields from the top-level class.
 */
class PresentationModel extends Agent {
    /**
     * The value shown by the rate icon, and the field the inspect window's setvalue writes.
     */
    double rate = 2.5;
    /**
     * The population behind the bugs icon, whose first agent a double click shows.
     */
    final com.miremex.engine.AgentArrayList<PresentationTest.Bug> bugs = new com.miremex.engine.AgentArrayList<>(this);

    PresentationModel(Engine engine) {
        super(engine, null, null);
    }
}
