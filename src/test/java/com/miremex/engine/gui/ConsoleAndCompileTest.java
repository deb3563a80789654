/*
 * Checks console capture and run-time compilation. An ExperimentHost launched on a small
 * simulation replaces System.out and captures standard error. It turns what the model prints into
 * colored console items that the client takes with the next update, and it restores the streams
 * when closed. Separate tests drive a CircularByteBuffer through a wrap and a growth, a
 * TeePrintStream whose second target throws, and expressions and actions given as Java text to a
 * CodeModel.
 */
package com.miremex.engine.gui;

import com.miremex.engine.Agent;
import com.miremex.engine.Engine;
import com.miremex.engine.ExperimentSimulation;
import com.miremex.engine.ModelException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Console output captured for the client (job 42) and Java code given at run time compiled and called (job 43).
 */
public class ConsoleAndCompileTest {

    /** A model that prints at startup and evaluates code given as text. */
    public static class Root extends Agent {
        Root(Engine engine) {
            super(engine, null, null);
        }

        @Override
        public void onStartup() {
            System.out.println("started");
            ConsoleItemPrintStream.setColor(System.out, Color.BLUE);
            System.out.print("blue\r\nline");
            ConsoleItemPrintStream.setColor(System.out, null);
            System.out.print("!\n");
            // Standard error is captured too, in a color of its own.
            System.err.println("warning");
        }
    }

    static class Sim extends ExperimentSimulation<Root> {
        Sim() {
            getEngine().setStopTime(10);
        }

        @Override
        protected Root createRoot(Engine engine) {
            return new Root(engine);
        }

        @Override
        public void setupRootParameters(Root root, boolean paramsRestored) {
        }
    }

    ExperimentHost host;

    @AfterEach
    void close() {
        // Closes a host left open by a failed test, so System.out returns to the original stream
        // before the next test.
        if (host != null) {
            host.close();
        }
    }

    @Test
    void consoleLinesReachTheClient() {
        // Keeps the original stream to check that launching replaces it and closing puts it back.
        PrintStream out = System.out;
        host = new ExperimentHost(new Sim());
        host.launch(false, false);
        assertNotSame(out, System.out);
        // One step runs the startup, which does all the printing.
        host.executeCommand("step", null);
        List<ConsoleItem> items = host.getUpdate(false).getFrame().getConsoleUpdate();
        // "blue\r\nline" gives two items, so \r\n counts as one break; "line" is cut off when the
        // color resets, so "!" arrives as an item of its own.
        assertEquals(List.of("started", "blue", "line", "!", "warning"),
                items.stream().map(ConsoleItem::getText).collect(Collectors.toList()));
        assertEquals(com.miremex.engine.internal.presentation.SharedUtils.svgColor(Color.BLUE), items.get(1).getColor());
        // the unfinished line goes out in its own color when the color changes
        assertEquals(items.get(1).getColor(), items.get(2).getColor());
        assertEquals(items.get(0).getColor(), items.get(3).getColor());
        assertNotEquals(items.get(0).getColor(), items.get(4).getColor());
        // taken once
        assertNull(host.getUpdate(false).getFrame().getConsoleUpdate());
        host.close();
        host = null;
        assertSame(out, System.out);
    }

    @Test
    void bufferWrapsAndGrows() {
        CircularByteBuffer buffer = new CircularByteBuffer();
        byte[] first = new byte[30];
        buffer.appendBytes(first);
        // With the 32-byte array, 2 bytes remain at indexes 28 and 29; of the 7 bytes appended
        // next, 2 fill indexes 30 and 31 and 5 wrap to 0 to 4, giving size 9, with the newline at
        // offset 5 after the two zeros.
        buffer.removeBytes(28);
        // wraps around the end of the 32-byte array
        buffer.appendBytes("abc\ndef".getBytes(StandardCharsets.UTF_8));
        assertEquals(9, buffer.size());
        assertEquals(5, buffer.indexOfDelimiter());
        buffer.removeBytes(2);
        // readString leaves the data in place: after the next append the size is 7 + 40 = 47, and
        // offset 4 still holds d.
        assertEquals("abc", buffer.readString(3));
        // growing unwraps the data
        buffer.appendBytes(new byte[40]);
        assertEquals(47, buffer.size());
        assertEquals('d', buffer.byteAt(4));
        assertThrows(IndexOutOfBoundsException.class, () -> buffer.readString(48));
        buffer.removeBytes(47);
        assertTrue(buffer.isEmpty());
        assertThrows(IndexOutOfBoundsException.class, () -> buffer.removeBytes(1));
    }

    @Test
    void teeSurvivesAFailingTarget() {
        ByteArrayOutputStream a = new ByteArrayOutputStream(), errors = new ByteArrayOutputStream();
        PrintStream failing = new PrintStream(new ByteArrayOutputStream()) {
            @Override
            public void write(byte[] buf, int off, int len) {
                throw new IllegalStateException();
            }
        };
        // The first target gets the output, and the failing target's exception goes to the third
        // stream instead of reaching the caller.
        TeePrintStream tee = new TeePrintStream(new PrintStream(a, true), failing, new PrintStream(errors, true));
        tee.print("x");
        tee.flush();
        assertEquals("x", a.toString());
        assertTrue(errors.toString().contains(IllegalStateException.class.getName()));
    }

    @Test
    void codeGivenAsTextIsCompiledAndCalled() {
        Engine engine = new Engine();
        CodeModel root = new CodeModel(engine);
        // With n = 5 and base 7: 5 * 2 + 7 = 17.
        Integer result = root.executeExpression(Integer.class, "n * 2 + base", "n", 5);
        assertEquals(17, result);
        // base = "four".length() sets the field to 4, so the next expression gives 7 * 2 + 4 = 18.
        root.executeAction("base = k.length()", "k", "four");
        assertEquals(4, root.base);
        // the same code again comes from the cache
        assertEquals(18, root.executeExpression(Integer.class, "n * 2 + base", "n", 7));
        // code that does not compile fails with the compiler's message
        ModelException error = assertThrows(ModelException.class, () -> root.executeAction("undefinedName()"));
        assertTrue(error.getMessage().contains("undefinedName()"), error.getMessage());
        // A null argument value fails with NullPointerException.
        assertThrows(NullPointerException.class, () -> root.executeAction("base = 1", "k", null));
    }
}
