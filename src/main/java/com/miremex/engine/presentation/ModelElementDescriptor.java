package com.miremex.engine.presentation;

import com.miremex.engine.MireMexInternalAPI;

/**
 * Description of a model element of a presentable, as the generated code gives it; see
 * {@link ModelElementDescriptorUtils}.
 */
@MireMexInternalAPI
public final class ModelElementDescriptor
{
  public final ModelElementTypeUtils type;
  /** Name of the field holding the element. */
  public final String name;
  public final boolean showLabel;
  /** '|'-separated key:value entries. */
  public final String staticData;
  public final boolean isPublic;
  public final int index;

  public ModelElementDescriptor(ModelElementTypeUtils type, String name, boolean showLabel, String staticData, boolean isPublic, int index)
  {
    this.type = type;
    this.name = name;
    this.showLabel = showLabel;
    this.staticData = staticData;
    this.isPublic = isPublic;
    this.index = index;
  }
}
