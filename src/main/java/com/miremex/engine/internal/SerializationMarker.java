package com.miremex.engine.internal;

/**
 * Markers between the sections of a snapshot's custom data. Enum constants keep their identity
 * through serialization, so a reader compares them with {@code ==}.
 */
public enum SerializationMarker
{
  /** Starts a section of objects whose reference fields follow */
  SPECIFIC_DATA_START,
  /** Ends the fields of one object */
  CUSTOM_CHILD_END,
  /** Ends the objects of a section */
  CUSTOM_CHILDREN_END_OF_ALL,
  /** Ends the data of one presentable */
  CUSTOM_PRESENTABLE_END,
  /** Ends the presentables of a section */
  CUSTOM_PRESENTABLES_END_OF_ALL,
  /** Ends the custom data */
  SPECIFIC_DATA_END_OF_ALL
}
