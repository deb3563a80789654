/*
 * Loads key-value settings once from a file whose path comes from EncodedText and serves lookups
 * from memory. getInstance returns the registered SettingsStore or creates, loads and registers
 * one under the AbstractSettings class lock, so concurrent callers share one instance. Loading
 * holds a shared file lock while reading, and it retries for a while before giving up with a
 * message on standard error.
 */
package com.miremex.engine.internal;

import com.miremex.engine.internal.presentation.SharedUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * Properties read from a settings file under a shared file lock.
 */
public class SettingsStore extends AbstractSettings 
{
  private Properties properties = new Properties();

  public static SettingsStore getInstance()
  {
    synchronized (AbstractSettings.class)
    {
      AbstractSettings settings = getRegistered();
      if (settings instanceof SettingsStore)
        return (SettingsStore) settings;
      else
      {
        SettingsStore newSettings = new SettingsStore();
        newSettings.load();
        register(newSettings);
        return newSettings;    
      }
    }
  }

  private String getFilePath()
  {
    return new EncodedText(
        new long[]{-9013840237406569528L,3824610323288379404L,-8708289068639157102L,-2072047832696128440L}
      ).toString();
  }
  
  private synchronized void load()
  {
    File configFile = new File(getFilePath());
    // A missing file is not an error, and the properties simply stay empty.
    if (!configFile.exists())
      return;
    // Makes up to 50 tries, 100 ms apart, about five seconds in all; an interrupt during the wait
    // ends the retries early and falls through to the error message.
    wait_for_lock: for (int i = 0; i < 50; i++)
    {
      try (FileInputStream f = new FileInputStream(configFile))
      {
        // Takes a shared lock over the whole file; closing the stream at the end of the try block
        // releases it.
        f.getChannel().lock(0, Long.MAX_VALUE, true); // no exception here means we acquired lock
        Properties localProperties = new Properties();
        localProperties.load(f); // should be as quick as possible
        // Merged only after a full load, so a failed attempt leaves the properties unchanged.
        properties.putAll(localProperties);
        return;
      }
      catch (Throwable ex1)
      {
        EngineUtilities.rethrowThreadDeath(ex1);
        try {Thread.sleep(100);} catch (InterruptedException ex2) {break wait_for_lock;}
        continue;
      }
    }
    System.err.println(
        SharedUtils.formatSafe(new EncodedText(
            new long[]{-8226825445226139367L,5355588979454382933L,-1319300986966876232L,-4937968118485621454L,4933046571988507830L,8729184039201523937L,-4913589584129729682L,5669339593211973747L,-7347849347086983223L,4016729597584811765L,-3014250222249548537L,1063520460144394714L}
          ).toString(),
          configFile.getAbsolutePath())
    );
  }
  
  public synchronized String getProperty(String key)
  {
    return properties.getProperty(key);
  }

  public static void init()
  {
      getInstance();
  }
}
