package com.miremex.engine.internal;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Object stream of snapshots. While objects are written it notes those with transient reference
 * fields marked for custom serialization; {@link #writeAll()} then writes those fields in the
 * sections that {@link SnapshotInputStream#readCustomData2()} reads.
 */
public class PresentationObjectOutputStream extends ObjectOutputStream
{
  private final FieldMetadataCache fieldCache = new FieldMetadataCache();

  /** objects seen with custom reference fields, in the order first written */
  private final Map<Object, Boolean> seen = new IdentityHashMap<>();
  private List<Object> pending = new ArrayList<>();

  public PresentationObjectOutputStream(OutputStream out) throws IOException
  {
    super(out);
    enableReplaceObject(true);
  }

  @Override
  protected Object replaceObject(Object obj) throws IOException
  {
    if (obj != null && !(obj instanceof SerializationMarker) && !seen.containsKey(obj)
        && fieldCache.getInfo(obj.getClass()).hasFields())
    {
      seen.put(obj, Boolean.TRUE);
      pending.add(obj);
    }
    return obj;
  }

  /**
   * Writes the custom reference fields of every object noted so far, section by section until
   * writing them notes no further objects, and then the end marker.
   */
  public void writeAll() throws IOException
  {
    try
    {
      while (!pending.isEmpty())
      {
        List<Object> objects = pending;
        pending = new ArrayList<>();
        writeObject(SerializationMarker.SPECIFIC_DATA_START);
        for (Object o : objects)
        {
          writeObject(o);
          for (Map.Entry<String, Field> e : fieldCache.getInfo(o.getClass()).fields.entrySet())
          {
            Object value;
            try
            {
              value = e.getValue().get(o);
            }
            catch (IllegalAccessException ex)
            {
              throw EngineUtilities.wrapRuntimeError(ex, e.getKey());
            }
            writeObject(e.getKey());
            writeObject(value);
          }
          writeObject(SerializationMarker.CUSTOM_CHILD_END);
        }
        writeObject(SerializationMarker.CUSTOM_CHILDREN_END_OF_ALL);
        // presentables write no data of their own
        writeObject(SerializationMarker.CUSTOM_PRESENTABLES_END_OF_ALL);
      }
      writeObject(SerializationMarker.SPECIFIC_DATA_END_OF_ALL);
      flush();
    }
    finally
    {
      fieldCache.resetAccessible();
    }
  }
}
