/*
 * Wraps an input stream and keeps a running count of bytes read or skipped, calling the
 * overridable onCount hook with the new total whenever it changes. mark records the current count
 * so that reset can restore it along with the source's position.
 */
package com.miremex.engine.internal;

import java.io.IOException;
import java.io.InputStream;

/**
 * Utility class for wrapping input streams for progress tracking
 */
public class ProgressInputStream extends InputStream
{
  private final InputStream source;
  
  private long count = 0;
  private long markCount = 0;
  
  public ProgressInputStream(InputStream source) {
    this.source = source;
  }

  public int available() throws IOException {
    return source.available();
  }

  public void close() throws IOException {
    source.close();
  }

  public void mark(int readlimit)
  {
    source.mark(readlimit);
    markCount = count;
  }
  
  public boolean markSupported() {
    return source.markSupported();
  }
  
  public int read() throws IOException
  {
    int res = source.read();
    // End of stream (-1) leaves the count and the hook untouched.
    if (res >= 0)
    {
      count++;
      onCount(count);
    }
    return res;
  }

  public int read(byte b[], int off, int len) throws IOException
  {
    int read = source.read(b, off, len);
    if (read > 0)
    {
      count += read;
      onCount(count);
    }
    return read;
  }
  
  public int read(byte b[]) throws IOException
  {
    int read = source.read(b);
    if (read > 0)
    {
      count += read;
      onCount(count);
    }
    return read;
  }

  public void reset() throws IOException // possible inconsistency here if failed
  {
    source.reset();
    // The source reset runs first, so if it throws, the count stays unchanged.
    if (count != markCount)
    {
      count = markCount;
      onCount(count);
    }
  }
  
  public long skip(long n) throws IOException
  {
    long skipped = source.skip(n);
    if (skipped > 0)
    {
      count += skipped;
      onCount(count);
    }
    return skipped;
  }
  
  public String toString()
  {
    return source.toString();
  }
  
  /**
   * No-op hook for subclasses that receives the total after each change; for example, reads of 100
   * and then 50 bytes report 100 and then 150.
   */
  public void onCount(long count) {
    ;
  }

  public long getCount()
  {
    return count;
  }
}
