package com.miremex.engine.internal;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Base of the message classes: fills their public static String fields from a resource bundle.
 */
public abstract class MessageBundle
{
  protected MessageBundle()
  {
  }

  /**
   * Fills every public static non-final String field of {@code cls} from the resource bundle
   * {@code bundleName}, matched by field name. A field whose key the bundle lacks, or every field
   * when no such bundle is on the class path, gets a marker made from its own name.
   */
  public static void initializeMessages(String bundleName, Class<?> cls)
  {
    ResourceBundle bundle = null;
    try
    {
      ClassLoader loader = cls.getClassLoader();
      bundle = loader != null
          ? ResourceBundle.getBundle(bundleName, java.util.Locale.getDefault(), loader)
          : ResourceBundle.getBundle(bundleName);
    }
    catch (MissingResourceException e)
    {
      // no bundle: markers below
    }
    for (Field field : cls.getDeclaredFields())
    {
      int mod = field.getModifiers();
      if (!Modifier.isStatic(mod) || !Modifier.isPublic(mod) || Modifier.isFinal(mod) || field.getType() != String.class)
        continue;
      String name = field.getName();
      String value = null;
      if (bundle != null && bundle.containsKey(name))
      {
        try
        {
          value = bundle.getString(name);
        }
        catch (MissingResourceException | ClassCastException e)
        {
          value = null;
        }
      }
      if (value == null)
        value = missingMessage(name);
      try
      {
        field.setAccessible(true);
        field.set(null, value);
      }
      catch (IllegalAccessException | RuntimeException e)
      {
        // a field that cannot be set keeps its value
      }
    }
  }

  /**
   * The marker a field gets when no bundle text is found for it.
   */
  private static String missingMessage(String name)
  {
    return "!" + name + "!";
  }
}
