package com.miremex.engine.internal;

import com.miremex.engine.MireMexInternalAPI;

import java.util.Arrays;

/**
 * A name kept in encoded form. It holds the longs it is given; {@link #toString()} decodes nothing
 * and returns the longs in hex form, so a look-up by this name finds nothing.
 */
@MireMexInternalAPI
public final class EncodedString implements java.io.Serializable
{
  private static final long serialVersionUID = 1L;

  private final long[] data;

  public EncodedString(long[] data)
  {
    this.data = data == null ? new long[0] : data.clone();
  }

  /**
   * Returns the held longs in hex form, no plain text.
   */
  @Override
  public String toString()
  {
    return EncodedText.toHex(data);
  }

  @Override
  public boolean equals(Object obj)
  {
    return obj instanceof EncodedString && Arrays.equals(data, ((EncodedString) obj).data);
  }

  @Override
  public int hashCode()
  {
    return Arrays.hashCode(data);
  }
}
