package com.miremex.engine.internal;

import com.miremex.engine.MireMexInternalAPI;

import java.util.Arrays;

/**
 * A text kept in encoded form. It holds the longs it is given; {@link #toString()} decodes nothing
 * and returns the longs in hex form.
 */
@MireMexInternalAPI
public final class EncodedText implements java.io.Serializable
{
  private static final long serialVersionUID = 1L;

  private final long[] data;

  public EncodedText(long[] data)
  {
    this.data = data == null ? new long[0] : data.clone();
  }

  /**
   * Returns the held longs in hex form, no plain text.
   */
  @Override
  public String toString()
  {
    return toHex(data);
  }

  @Override
  public boolean equals(Object obj)
  {
    return obj instanceof EncodedText && Arrays.equals(data, ((EncodedText) obj).data);
  }

  @Override
  public int hashCode()
  {
    return Arrays.hashCode(data);
  }

  static String toHex(long[] data)
  {
    StringBuilder sb = new StringBuilder(data.length * 17);
    for (int i = 0; i < data.length; i++)
    {
      if (i > 0)
        sb.append(':');
      sb.append(String.format("%016x", data[i]));
    }
    return sb.toString();
  }
}
