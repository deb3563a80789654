package com.miremex.engine.presentation;

/**
 * The skybox of the 3D scene (see {@link Configuration3D#setSkybox(SkyboxType)}); {@code null} is no skybox.
 */
public enum SkyboxType
{
}
