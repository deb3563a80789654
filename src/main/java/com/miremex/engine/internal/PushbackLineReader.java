package com.miremex.engine.internal;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Line reader that can remember lines with {@link #remember()} and rewind to them
 * with {@link #forget(boolean)}.</p>
 */
final class PushbackLineReader implements LineSource 
{
  /**
   * Entries before i have been returned; the rest are still to be replayed.
   */
  private List<String> pushed = new ArrayList<String>();
  private final LineNumberReader reader;
  private int i = 0;

  public PushbackLineReader(Reader reader) {
    this.reader = new LineNumberReader(reader);
  }

  boolean remembering = false;
  @Override
  public String readLine() throws IOException
  {
    // While remembering, recorded lines replay first, and every line read from the source is
    // recorded, including a null at end of input.
    if (remembering)
    {
      if (i < pushed.size())
        return pushed.get(i++);
      else
      {
        String line = reader.readLine();
        pushed.add(line);
        i = pushed.size();
        return line;
      }
    }
    else
    {
      // Replayed lines are nulled out as they are returned so they can be collected.
      if (i < pushed.size())
        return pushed.set(i++, null);
      else
        return reader.readLine();
    }
  }
  
  public void remember()
  {
    if (remembering)
      throw new IllegalStateException("Already has remembered line");
    remembering = true;
    // Lines already returned are dropped, and unread ones become the start of the new recording.
    if (i >= pushed.size()) // optimization
      pushed.clear();
    else if (i > 0)
      pushed = new ArrayList<String>(pushed.subList(i, pushed.size()));
    i = 0;
  }
  
  public void forget(boolean rewind)
  {
    if (!remembering)
      throw new IllegalStateException("Has no remembered line");
    remembering = false;
    // With rewind, the next reads replay every recorded line from the start; without it the
    // recorded lines already returned are discarded.
    if (!rewind) // optimization
      pushed.subList(0, i).clear();
    i = 0;
  }
  
  public void close() throws IOException
  {
    remembering = false;
    pushed.clear();
    i = 0;
    reader.close(); // idempotent
  }

  @Override
  public int getLineNumber() 
  {
    return reader.getLineNumber() - (pushed.size() - i);
  }
}
