/*
 * Sink for integers, characters and text, with variants that end the line after writing.
 */
package com.miremex.engine.internal;

public interface TextWriter {

  public abstract void write(int value);

  public abstract void write(char c);

  public abstract void write(String text);

  public abstract void newLine();

  public abstract void writeLine(int value);

  public abstract void writeLine(String text);

}
