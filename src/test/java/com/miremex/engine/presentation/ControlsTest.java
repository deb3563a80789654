package com.miremex.engine.presentation;

import static org.junit.jupiter.api.Assertions.*;

import com.miremex.engine.Agent;
import com.miremex.engine.Engine;
import com.miremex.engine.ExperimentSimulation;
import com.miremex.engine.gui.ExperimentHost;
import com.miremex.engine.gui.SVGCommand;
import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Controls on a root agent's presentation, driven as the browser client drives them: by user actions through the host. */
class ControlsTest {

    /** The root agent: counts the changes its controls report. */
    static class Root extends Agent {
        int changes;

        Root(Engine engine) {
            super(engine, null, null);
        }

        @Override
        public void onChange() {
            changes++;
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

    static final Font FONT = new Font("Dialog", Font.PLAIN, 11);

    Sim sim;
    ExperimentHost host;
    Root root;
    /** What the controls' actions did, in order */
    final List<String> actions = new ArrayList<>();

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

    /** Adds the control to the root's presentation and sends the first frame, so the control has its SVG id. */
    <T extends Shape> T show(T control) {
        root.getPresentationShape().add(control);
        host.getUpdate(false);
        return control;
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

    @Test
    void userActionsRunTheControlsActions() {
        ShapeButton button = show(new ShapeButton(root, true, 0, 0, 80, 20, Color.BLACK, true, FONT, "Go") {
            @Override
            public void action() {
                actions.add("go");
            }
        });
        ShapeSlider slider = show(new ShapeSlider(root, true, 0, 30, 100, 20, true, false, 0, 10, 0.5, ShapeControl.TYPE_DOUBLE) {
            @Override
            public void action() {
                actions.add("slider " + getValue());
            }
        });
        ShapeCheckBox check = show(new ShapeCheckBox(root, true, 0, 60, 80, 20, Color.BLACK, true, FONT, "On") {
            @Override
            public void action() {
                actions.add("check " + isSelected());
            }
        });
        ShapeTextField field = show(new ShapeTextField(root, true, 0, 90, 80, 20, Color.BLACK, Color.WHITE, true, FONT, ShapeControl.TYPE_INT, 0, 100) {
            @Override
            public void action() {
                actions.add("field " + getText());
            }
        });
        ShapeComboBox combo = show(new ShapeComboBox(root, true, 0, 120, 80, 20, Color.BLACK, Color.WHITE, true, FONT, new String[] {"red", "green", "blue"}, false, ShapeControl.TYPE_STRING) {
            @Override
            public void action() {
                actions.add("combo " + getValue());
            }
        });
        ShapeRadioButtonGroup radio = show(new ShapeRadioButtonGroup(root, true, 0, 150, 80, 60, Color.BLACK, true, FONT, true, new String[] {"slow", "fast", "faster"}) {
            @Override
            public void action() {
                actions.add("radio " + getValue());
            }
        });

        host.executeUserAction(button.getSVGId(), "");
        // the slider snaps the user's value to its step
        host.executeUserAction(slider.getSVGId(), "7.3");
        host.executeUserAction(check.getSVGId(), "true");
        host.executeUserAction(field.getSVGId(), "42");
        // text that is no number keeps the field's value (the action still runs)
        host.executeUserAction(field.getSVGId(), "many");
        host.executeUserAction(combo.getSVGId(), "blue");
        host.executeUserAction(radio.getSVGId(), "2");
        assertEquals(List.of("go", "slider 7.5", "check true", "field 42", "field 42", "combo blue", "radio 2"), actions);
        assertEquals(7, root.changes);
        assertEquals(2, combo.getValueIndex());
        // a combo box given no items holds none
        assertEquals(-1, new ShapeComboBox(root, true, 0, 0, 80, 20, Color.BLACK, Color.WHITE, true, FONT, null, false, ShapeControl.TYPE_STRING).getValueIndex());
        // the value corrected by the slider is sent back to the client
        List<SVGCommand> sent = frame();
        SVGCommand sliderUpdate = sent.stream().filter(c -> c.getId().equals(String.valueOf(slider.getSVGId()))).findFirst().get();
        assertEquals("U", sliderUpdate.getType());
        assertEquals("7.5", attr(sliderUpdate, "value"));

        // a disabled control ignores the user; its state change is sent
        button.setEnabled(false);
        host.executeUserAction(button.getSVGId(), "");
        assertEquals(7, actions.size());
        SVGCommand disabled = frame().get(0);
        assertEquals("false", attr(disabled, "enabled"));
        // the slider keeps to its range
        host.executeUserAction(slider.getSVGId(), "20");
        assertEquals(10, slider.getValue());
        // a value set by the model runs no action
        radio.setValue(0);
        assertEquals(8, actions.size());
    }

    @Test
    void inputControlsSendTheirTextAndBackgroundColours() {
        root.getPresentationShape().add(new ShapeTextField(root, true, 0, 0, 80, 20, Color.BLACK, Color.YELLOW, true, FONT, ShapeControl.TYPE_STRING, 0, 0));
        SVGCommand field = frame().get(1);
        assertEquals("#000000", attr(field, "text-color"));
        assertEquals("#ffff00", attr(field, "background-color"));
    }

    @Test
    void controlsThatCheckTheEditionTokenRefuse() {
        // the engine's token carries no flags: these controls refuse to be created (conventions §4)
        RuntimeException list = assertThrows(RuntimeException.class,
                () -> new ShapeListBox(root, true, 0, 0, 80, 60, Color.BLACK, Color.WHITE, true, FONT, new String[] {"a", "b"}, true));
        assertTrue(list.getMessage().contains("!CONTROL_USED_TOO_EARLY!"), list.getMessage());
        assertThrows(RuntimeException.class, () -> new ShapeProgressBar(root, true, 0, 0, 80, 10, false, 0, 100));
        assertThrows(RuntimeException.class, () -> new ShapeFileChooser(root, true, 0, 0, 80, 20, Color.BLACK, Color.WHITE, true, FONT,
                "Open", ShapeFileChooser.TYPE_UPLOAD, ".csv", null));
    }
}
