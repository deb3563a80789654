package com.miremex.engine.gui;

import com.miremex.engine.Agent;
import com.miremex.engine.Engine;

/**
 * A top-level model agent, as generated models have, for code given as text (ConsoleAndCompileTest).
 */
public class CodeModel extends Agent {
    public int base = 7;

    public CodeModel() {
    }

    public CodeModel(Engine engine) {
        super(engine, null, null);
    }
}
