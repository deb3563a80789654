package com.miremex.engine.internal;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.presentation.LaunchConfiguration;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Locale, time zone and launch configuration of the engine.
 */
@MireMexInternalAPI
public final class EngineSettings
{
  /**
   * The time zone of the engine's calendar dates: the JVM's default zone when the class loads.
   */
  public static final TimeZone TIME_ZONE = TimeZone.getDefault();

  /**
   * The time zone read by the date helpers of Utilities; the same zone as {@link #TIME_ZONE}.
   */
  public static TimeZone timeZone = TIME_ZONE;

  private EngineSettings()
  {
  }

  /**
   * @return the locale of the engine's texts and formats: the JVM's default locale
   */
  public static Locale getLocale()
  {
    return Locale.getDefault();
  }

  /**
   * @return a launch configuration filled from this environment (Java version, platform,
   *         architecture, language and engine version)
   */
  public static LaunchConfiguration getLaunchConfiguration()
  {
    LaunchConfiguration config = new LaunchConfiguration();
    config.javaVersion = System.getProperty("java.version");
    config.platform = System.getProperty("os.name");
    config.architecture = System.getProperty("os.arch");
    config.language = getLocale().toString();
    config.version = EngineUtilities.getVersion();
    return config;
  }
}
