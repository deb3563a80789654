package com.miremex.engine.internal;

/**
 * Base of the engine's settings sources. One instance at a time is registered for the process;
 * callers synchronize on {@code AbstractSettings.class} to check and register in one step.
 */
public abstract class AbstractSettings
{
  private static AbstractSettings registered;

  /**
   * @return the registered settings, or null if none is registered
   */
  protected static AbstractSettings getRegistered()
  {
    synchronized (AbstractSettings.class)
    {
      return registered;
    }
  }

  /**
   * Makes the given settings the registered ones, replacing any earlier.
   */
  protected static void register(AbstractSettings settings)
  {
    synchronized (AbstractSettings.class)
    {
      registered = settings;
    }
  }
}
