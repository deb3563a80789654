package com.miremex.engine.presentation;

/**
 * Whether the lights contained in a 3D object file are used.
 */
public enum Object3DInternalLighting
{
  OBJECT_3D_INTERNAL_LIGHTING_OFF,
  OBJECT_3D_INTERNAL_LIGHTING_ON
}
