package com.miremex.engine.internal;

import java.util.Arrays;

/**
 * A growing in-memory buffer of bytes.
 */
public final class ByteSink
{
  private byte[] data = new byte[256];
  private int size;

  public ByteSink()
  {
  }

  /**
   * Appends all of {@code bytes}.
   */
  public void write(byte[] bytes)
  {
    write(bytes, 0, bytes.length);
  }

  /**
   * Appends {@code length} bytes of {@code bytes} starting at {@code offset}.
   */
  public void write(byte[] bytes, int offset, int length)
  {
    if (offset < 0 || length < 0 || offset + length > bytes.length)
      throw new IndexOutOfBoundsException();
    ensureCapacity(size + length);
    System.arraycopy(bytes, offset, data, size, length);
    size += length;
  }

  /**
   * @return the number of bytes written so far
   */
  public int size()
  {
    return size;
  }

  /**
   * Copies all bytes written so far into {@code target}, starting at {@code targetOffset}.
   */
  public void copyInto(byte[] target, int targetOffset)
  {
    System.arraycopy(data, 0, target, targetOffset, size);
  }

  private void ensureCapacity(int capacity)
  {
    if (capacity < 0)
      throw new OutOfMemoryError();
    if (capacity > data.length)
      data = Arrays.copyOf(data, Math.max(capacity, data.length * 2));
  }
}
