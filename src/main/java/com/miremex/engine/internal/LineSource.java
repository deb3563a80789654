package com.miremex.engine.internal;

import java.io.IOException;

/**
 * Implemented by PushbackLineReader, which can return earlier lines again.
 */
public interface LineSource {
  public String readLine() throws IOException;
  /**
   * @return the line number of the last line returned by any of {@link #readLine()}.
   */
  public int getLineNumber();
}
