package com.miremex.engine.internal;

/**
 * String settings of the engine. A setting is read from the system property of its name, then from
 * the settings file ({@link SettingsStore}); when neither has it, the caller's default is returned.
 */
public final class SystemSettings
{
  private SystemSettings()
  {
  }

  /**
   * @return the value of the setting {@code key}, or {@code defaultValue} if it is not set
   */
  public static String get(String key, String defaultValue)
  {
    String value = null;
    try
    {
      value = System.getProperty(key);
    }
    catch (SecurityException e)
    {
      // not readable: the other sources decide
    }
    if (value == null)
      value = SettingsStore.getInstance().getProperty(key);
    return value != null ? value : defaultValue;
  }

  /**
   * Same as {@link #get(String, String)}.
   */
  public static String getString(String key, String defaultValue)
  {
    return get(key, defaultValue);
  }
}
