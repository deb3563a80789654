/*
 * Drives a 3D window, a camera, a point light and a 3D model object through ExperimentHost and
 * checks the SVG commands the browser client receives. start builds the simulation, steps it once
 * so the root agent exists, and shows that root. Each frame call takes one update, so a call made
 * right after another carries only what changed in between. attr finds a command attribute by
 * name, and camera turns the comma-separated camera attribute into numbers. The tests cover first
 * creation, partial resends after movement, a camera that follows a turning group, copies,
 * removals, a model file resolved as a jar entry, and the window's rules.
 */
package com.miremex.engine.presentation;

import static org.junit.jupiter.api.Assertions.*;

import com.miremex.engine.Agent;
import com.miremex.engine.Engine;
import com.miremex.engine.ExperimentSimulation;
import com.miremex.engine.gui.ExperimentHost;
import com.miremex.engine.gui.SVGCommand;
import java.awt.Color;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The 3D window, its camera, lights and 3D objects of a root agent, as the browser client receives them. */
class Presentation3DTest {

    static class Root extends Agent {
        Root(Engine engine) {
            super(engine, null, null);
        }
    }

    static class Sim extends ExperimentSimulation<Root> {
        @Override
        protected Root createRoot(Engine engine) {
            return new Root(engine);
        }

        @Override
        public void setupRootParameters(Root root, boolean paramsRestored) {
        }
    }

    Sim sim;
    ExperimentHost host;
    Root root;

    @BeforeEach
    void start() {
        sim = new Sim();
        host = new ExperimentHost(sim);
        host.executeCommand("step", null);
        root = (Root) sim.getEngine().getRoot();
        host.setPresentable(root);
    }

    @AfterEach
    void close() {
        host.close();
    }

    List<SVGCommand> frame() {
        return host.getUpdate(false).getFrame().getCommands();
    }

    static String attr(SVGCommand c, String name) {
        for (int i = 0; c.getNames() != null && i < c.getNames().length; i++) {
            if (c.getNames()[i].equals(name)) {
                return c.getValues()[i];
            }
        }
        return null;
    }

    /** The camera sent to the client: x, y, z, rotation about x, rotation about z */
    static double[] camera(SVGCommand c) {
        // Splits the attribute on commas and parses each part, so "100.0,200.0,300.0,0.5,1.0"
        // gives five doubles in the order named above.
        return Arrays.stream(attr(c, "3d-camera").split(",")).mapToDouble(Double::parseDouble).toArray();
    }

    @Test
    void windowCameraLightsAndObjectsAreSentToTheClient() {
        // Navigation is full here and the far clipping distance is 5000; both come back as
        // attributes of the window's command.
        ShapeWindow3D window = new ShapeWindow3D(root, true, 0, 0, 400, 300, ShapeWindow3D.NAVIGATION_FULL, 5000);
        Camera3D camera = new Camera3D(100, 200, 300, 0.5, 1.0);
        root.getPresentationShape().add(camera);
        root.getPresentationShape().add(window);
        Light3DPoint lamp = new Light3DPoint(true, 10, 20, 30, 1, 0, 0, Color.WHITE, Color.WHITE, Color.DARK_GRAY, true);
        root.getPresentationShape().add(lamp);
        Shape3DObject truck = new Shape3DObject(root, ShapeDrawMode.SHAPE_DRAW_2D3D, true, 50, 60, 0, 0, 1, false, "/models/", "truck.dae",
                Object3DAxisOrder.OBJECT_3D_XYZ_AXIS_ORDER, 0, 0, 40, 20);
        root.getPresentationShape().add(truck);
        window.setCamera(camera);
        // The camera is added before the window, yet it has no command of its own: index 0 is the
        // root group, then the window, the light and the object. Its pose rides on the window's
        // 3d-camera attribute.
        List<SVGCommand> first = frame();
        SVGCommand w = first.get(1), light = first.get(2), object = first.get(3);
        assertEquals("Window3D", attr(w, "tag"));
        assertEquals("WINDOW_3D_NAVIGATION_FULL", attr(w, "3d-navigation-mode"));
        assertEquals("5000", attr(w, "3d-far-clipping-distance"));
        assertArrayEquals(new double[] {100, 200, 300, 0.5, 1.0}, camera(w), 1e-9);
        assertEquals("Light3D", attr(light, "tag"));
        assertEquals("Light3DPoint", attr(light, "3d-type"));
        assertEquals("3D", attr(light, "draw-mode"));
        // The light's x and y go into the 2D transform, and z is sent on its own as 3d-z.
        assertEquals("translate(10,20)", attr(light, "transform"));
        assertEquals("30", attr(light, "3d-z"));
        // Color.DARK_GRAY is 64,64,64, which is #404040.
        assertEquals("#404040", attr(light, "3d-ambient"));
        assertEquals("truck.dae", attr(object, "3d-file-name"));
        assertEquals("50:60", attr(object, "3d-pos"));
        assertEquals("OBJECT_3D_XYZ_AXIS_ORDER", attr(object, "3d-axis-order"));
        // Nothing has changed since the first frame, so the next update is empty.
        assertTrue(frame().isEmpty());

        // moved light and object: only their positions are resent
        lamp.setPos(1, 2, 3);
        truck.setX(70);
        List<SVGCommand> moved = frame();
        assertEquals(2, moved.size());
        // Only the light's transform and 3d-z are resent, in that order, and only 3d-pos for the
        // object.
        assertEquals(List.of("transform", "3d-z"), List.of(moved.get(0).getNames()));
        assertEquals("70:60", attr(moved.get(1), "3d-pos"));

        // a followed camera on a turned crane: its pose is taken through the crane's transform, the user may no longer navigate
        ShapeGroup crane = new ShapeGroup(root, ShapeDrawMode.SHAPE_DRAW_2D3D, true, 100, 0, 0, Math.PI / 2);
        Camera3D cabin = new Camera3D(10, 0, 50, 0.5, 1.0);
        crane.add(cabin);
        crane.add(new ShapeRectangle(true, 0, 0, 0, Color.BLACK, null, 5, 5, 1, LineStyle.LINE_STYLE_SOLID));
        root.getPresentationShape().add(crane);
        window.setCamera(cabin, true);
        SVGCommand follow = frame().get(0);
        // The crane sits at (100,0) and is turned by PI/2, so the cabin's local (10,0) becomes
        // (0,10) and then (100,10). Its rotation about z grows from 1.0 to 1.0 + PI/2, while z and
        // the rotation about x stay as set.
        assertArrayEquals(new double[] {100, 10, 50, 0.5, 1.0 + Math.PI / 2}, camera(follow), 1e-9);
        assertEquals("WINDOW_3D_NAVIGATION_NONE", attr(follow, "3d-navigation-mode"));
        assertEquals("true", attr(follow, "3d-camera-smooth"));
        // the crane turns back: the followed camera's new pose is sent without any call on the window
        crane.setRotation(0);
        // With the crane's rotation back at 0, the cabin is at 100+10 = 110 and its z rotation is
        // 1.0 again. The pose is found on the window's command, looked up by the window's id.
        assertArrayEquals(new double[] {110, 0, 50, 0.5, 1.0}, camera(frame().stream().filter(c -> c.getId().equals(w.getId())).findFirst().get()), 1e-9);
        // a copy of the shown light is created as a light of its own
        root.getPresentationShape().add(lamp.clone());
        SVGCommand copy = frame().get(0);
        assertEquals("C", copy.getType());
        // The clone gets a fresh SVG id and is sent as a create, not as an update of the shown
        // light.
        assertNotEquals(light.getId(), copy.getId());
        // a removed light is deleted
        root.getPresentationShape().remove(lamp);
        // Only the first command is checked: it must be the delete of the light's original id.
        assertEquals("D " + light.getId(), frame().stream().map(c -> c.getType() + " " + c.getId()).findFirst().get());
    }

    @Test
    void objectInAJarIsSentWithItsJarFileName() {
        root.getPresentationShape().add(new Shape3DObject(root, ShapeDrawMode.SHAPE_DRAW_2D3D, true, 0, 0, 0, 0, 1, false, "/org/hsqldb/",
                "truck.dae", Object3DAxisOrder.OBJECT_3D_XYZ_AXIS_ORDER, 0, 0, 40, 20));
        // With the folder "/org/hsqldb/", the file name is sent with a "jar:file:" prefix in front
        // of folder and name. Index 1 is the object, right after the root group.
        assertEquals("jar:file:/org/hsqldb/truck.dae", attr(frame().get(1), "3d-file-name"));
    }

    @Test
    void windowRules() {
        // a window kept above ground mirrors a camera set below it
        ShapeWindow3D window = new ShapeWindow3D(root, true, 0, 0, 400, 300, ShapeWindow3D.NAVIGATION_LIMITED_TO_Z_ABOVE_ZERO, 5000);
        root.getPresentationShape().add(window);
        window.setCamera(new Camera3D(0, 0, -50, -0.3, Math.PI / 2));
        // A z of -50 becomes 50 and a rotation about x of -0.3 becomes 0.3. The rotation about z
        // is left as it was.
        assertArrayEquals(new double[] {0, 0, 50, 0.3, Math.PI / 2}, camera(frame().get(1)), 1e-9);
        assertThrows(IllegalArgumentException.class, () -> window.setNavigationMode(null));
        // a camera's copy keeps its pose; the scene's background may not be null
        Camera3D copy = new Camera3D(1, 2, 3, 0.1, 0.2).clone();
        assertEquals(3, copy.getZ());
        assertEquals(0.2, copy.getRotationZ());
        assertThrows(IllegalArgumentException.class, () -> root.getPresentationShape().getConfiguration3D().setBackgroundColor(null));
    }
}
