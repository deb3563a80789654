/*
 * Represents a named material with ambient, diffuse and specular colors. As a java.awt Paint it
 * draws as one solid color: the diffuse color, else the ambient color, else the specular color,
 * else a transparent color. That paint is cached lazily and is not serialized. Deserialized
 * textures whose name is registered in UtilitiesColor resolve to the registered instance, and
 * equality compares all four fields.
 */
package com.miremex.engine.presentation;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.io.ObjectStreamException;
import java.io.Serializable;

public class Texture implements Paint, Serializable {

    private static final long serialVersionUID = -590137493246379374L;

    private final String name;

    private final Color ambientColor;

    private final Color diffuseColor;

    private final Color specularColor;

    /**
     * Not serialized; rebuilt by getPaint_xjal on first use after reading.
     */
    private transient Paint paint;

    /**
     * Package-private, so instances are created inside this package; any of the arguments may be
     * null.
     */
    Texture(String name, Color ambientColor, Color diffuseColor, Color specularColor) {
        this.name = name;
        this.ambientColor = ambientColor;
        this.diffuseColor = diffuseColor;
        this.specularColor = specularColor;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // Unnamed textures fall back to Object's default text.
        return name != null ? name : super.toString();
    }

    @Deprecated
    public Color getAmbientColor() {
        return ambientColor;
    }

    @Deprecated
    public Color getDiffuseColor() {
        return diffuseColor;
    }

    @Deprecated
    public Color getSpecularColor() {
        return specularColor;
    }

    @Deprecated
    public Paint getPaint_xjal() {
        if (paint == null) {
            // Fallback order is diffuse, ambient, specular, then transparent. For example, a
            // texture with only an ambient color paints as that color.
            paint = (diffuseColor != null ? diffuseColor : ambientColor != null ? ambientColor : specularColor != null ? specularColor : UtilitiesColor.transparent);
        }
        return paint;
    }

    @Override
    @Deprecated
    public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints) {
        // Drawing is delegated to the chosen solid paint, so a texture renders as a flat color.
        return getPaint_xjal().createContext(cm, deviceBounds, userBounds, xform, hints);
    }

    @Override
    @Deprecated
    public int getTransparency() {
        return getPaint_xjal().getTransparency();
    }

    protected Object readResolve() throws ObjectStreamException {
        // A name registered in UtilitiesColor.texturesByName yields the shared instance, so named
        // built-in textures keep their identity across serialization. Unnamed or unregistered
        // textures stay as the copy that was read.
        if (name != null) {
            Texture texture = UtilitiesColor.texturesByName.get(name);
            if (texture != null)
                return texture;
        }
        return this;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Combines the four fields with the usual multiplier of 31, with null counted as 0,
        // matching the fields compared in equals.
        result = prime * result + ((ambientColor == null) ? 0 : ambientColor.hashCode());
        result = prime * result + ((diffuseColor == null) ? 0 : diffuseColor.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((specularColor == null) ? 0 : specularColor.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison, so a subclass instance never equals a plain Texture even with
        // the same fields.
        if (getClass() != obj.getClass())
            return false;
        Texture other = (Texture) obj;
        if (ambientColor == null) {
            if (other.ambientColor != null)
                return false;
        } else if (!ambientColor.equals(other.ambientColor))
            return false;
        if (diffuseColor == null) {
            if (other.diffuseColor != null)
                return false;
        } else if (!diffuseColor.equals(other.diffuseColor))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (specularColor == null) {
            if (other.specularColor != null)
                return false;
        } else if (!specularColor.equals(other.specularColor))
            return false;
        return true;
    }
}
