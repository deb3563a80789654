/*
 * Buffers bytes into fixed-size blocks, hands each full block to a subclass through processBlock,
 * and counts every byte fed. finish pads the data and passes the bit length to appendLength, then
 * calls transform; reset clears the count and the buffer for reuse.
 */
package com.miremex.engine.internal;

abstract class ByteWriter
{
  private byte[] buffer;
  private int bufferPos;
  private long totalLength;

  protected ByteWriter()
  {
    buffer = new byte[4];
  }

  protected ByteWriter(ByteWriter other)
  {
    buffer = new byte[other.buffer.length];
    System.arraycopy(other.buffer, 0, buffer, 0, other.buffer.length);
    bufferPos = other.bufferPos;
    totalLength = other.totalLength;
  }

  public void update(byte b)
  {
    buffer[bufferPos++] = b;
    if (bufferPos == buffer.length)
    {
      processBlock(buffer, 0);
      bufferPos = 0;
    }
    totalLength++;
  }

  public void update(byte[] b)
  {
    update(b, 0, b.length);
  }

  public void update(byte[] b, int pos, int len)
  {
    // Feeds bytes one at a time until the buffer is block-aligned, so that whole blocks can then
    // be passed straight from the caller's array.
    while (bufferPos != 0 && len > 0)
    {
      update(b[pos]);
      pos++;
      len--;
    }

    while (len > buffer.length)
    {
      processBlock(b, pos);
      pos += buffer.length;
      len -= buffer.length;
      totalLength += buffer.length;
    }

    while (len > 0)
    {
      update(b[pos]);
      pos++;
      len--;
    }
  }

  public void finish()
  {
    // Taken before padding so the padding bytes are not counted; for example, 3 bytes fed gives a
    // length of 24.
    final long bitLength = (totalLength << 3);
    update((byte)0x80);
    while (bufferPos != 0)
    {
      update((byte)0);
    }
    appendLength(bitLength);
    transform();
  }

  public void reset()
  {
    totalLength = 0;
    bufferPos = 0;
    for (int i = 0; i < buffer.length; i++)
      buffer[i] = 0;
  }

  protected abstract void processBlock(byte[] b, int pos);

  protected abstract void appendLength(long bitLength);

  protected abstract void transform();
}
