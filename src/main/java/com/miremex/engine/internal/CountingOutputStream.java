package com.miremex.engine.internal;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes bytes on to another stream and counts them; {@link #onBytesWritten(long)} is told the new
 * total after each write.
 */
public class CountingOutputStream extends FilterOutputStream
{
  private long count;

  public CountingOutputStream(OutputStream out)
  {
    super(out);
  }

  @Override
  public void write(int b) throws IOException
  {
    out.write(b);
    count++;
    onBytesWritten(count);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException
  {
    out.write(b, off, len);
    if (len > 0)
    {
      count += len;
      onBytesWritten(count);
    }
  }

  /**
   * @return the number of bytes written so far
   */
  public long getCount()
  {
    return count;
  }

  /**
   * Hook for subclasses, called with the new total after each write; does nothing here.
   */
  public void onBytesWritten(long totalBytesWritten)
  {
  }
}
