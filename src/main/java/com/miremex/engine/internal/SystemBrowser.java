package com.miremex.engine.internal;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.util.Locale;

/**
 * Opens addresses in the system's default web browser.
 */
public final class SystemBrowser
{
  private SystemBrowser()
  {
  }

  /**
   * Opens {@code url} in the system's default browser: through the desktop integration where the
   * platform offers it, otherwise through the platform's own open command.
   *
   * @throws IOException if no browser can be started
   */
  public static void open(String url) throws IOException
  {
    try
    {
      if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
      {
        Desktop.getDesktop().browse(URI.create(url));
        return;
      }
    }
    catch (UnsupportedOperationException | IllegalArgumentException | SecurityException e)
    {
      // fall back to the platform command below
    }
    String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    String[] command;
    if (os.startsWith("windows"))
      command = new String[] { "rundll32", "url.dll,FileProtocolHandler", url };
    else if (os.startsWith("mac"))
      command = new String[] { "open", url };
    else
      command = new String[] { "xdg-open", url };
    new ProcessBuilder(command).start();
  }
}
