package com.miremex.engine.internal;

/**
 * Image registered in the deprecated image registry of {@link SerializableRegistryHolder}. The
 * registry is never filled, so the type only names what it would hold.
 */
@Deprecated
public final class DoubleBufferedImage
{
  private DoubleBufferedImage()
  {
  }
}
