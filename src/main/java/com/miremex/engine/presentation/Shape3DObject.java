/*
 * Presents a 3D model resource as an SVG "image" element whose preview is either a generated
 * picture or a default placeholder. All constructors end in the full one, which fixes the file,
 * axis order, lighting, preview size and optional material colors, and takes its initial scale as
 * baseScale. Position, scale and hit testing then work with the current scale divided by
 * baseScale, so the preview is drawn relative to its starting size. Color mappings are the only
 * mutable resource state: setColor swaps in a changed copy of the array and marks the colors dirty
 * so the next SVG pass writes them again.
 */
package com.miremex.engine.presentation;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Pair;
import com.miremex.engine.Presentable;
import com.miremex.engine.Scale;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.ResourceShape;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.internal.presentation.SharedUtils;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.util.Arrays;
import java.util.List;

public class Shape3DObject extends Shape3D implements ResourceShape {
    private static final long serialVersionUID = 8151170622059600694L;

    @Deprecated
    public static final Object3DAxisOrder XYZ_AXIS_ORDER = Object3DAxisOrder.OBJECT_3D_XYZ_AXIS_ORDER;
    @Deprecated
    public static final Object3DAxisOrder YZX_AXIS_ORDER = Object3DAxisOrder.OBJECT_3D_YZX_AXIS_ORDER;
    @Deprecated
    public static final Object3DAxisOrder ZXY_AXIS_ORDER = Object3DAxisOrder.OBJECT_3D_ZXY_AXIS_ORDER;

    /**
     * Transient, so default serialization skips it; restoreOwner sets it again when given a
     * Presentable.
     */
    @MireMexCustomSerialization
    private transient Presentable presentable;

    private final String resourcePath;
    private final String filename;
    
    /**
     * Null whenever no custom size was given, which makes the SVG output point to the default
     * preview image.
     */
    private final String imageFileName;
    //The array is replaced with a new instance when a color mapping changes
    private /*not final!*/ Pair<String, Color>[] colorMappings;

    private final Object3DAxisOrder axisOrder;
    private final Object3DInternalLighting internalLighting;
    private final boolean ignoreSceneLights;
    /**
     * All four hold -1 unless both width and height passed to the constructor were positive.
     */
    private final double originX, originY, objectWidth, objectHeight;

    /**
     * The scale given at construction; the later scale factors are measured against it.
     */
    private final double baseScale;
    /**
     * Ratio of the agent's pixels per meter to the default scale's, or 1 when zoom scaling is off
     * or the presentable is not an Agent.
     */
    private final double agentScalingFactor;

    @Deprecated
    public Shape3DObject(Presentable presentable, boolean publicAccess, double x, double y, double z, double rotation, double scale,
                         String resourcePath, String filename, Object3DAxisOrder axisOrder, boolean autoScalingWithZoom,
                         double originX, double originY, double objectWidth, double objectHeight) {
        // Uses the 2D3D draw mode and no agent zoom scaling; autoScalingWithZoom is not passed on.
        this(presentable, DRAW_MODE_2D3D, publicAccess, x, y, z, rotation, scale, false, resourcePath, filename,
                axisOrder, autoScalingWithZoom, originX, originY, objectWidth, objectHeight, null, null);
    }

    @Deprecated
    public Shape3DObject(Presentable presentable, ShapeDrawMode drawMode, boolean publicAccess, double x, double y,
                         double z, double rotation, double scale, boolean agentScalingWithZoom,
                         String resourcePath, String filename, Object3DAxisOrder axisOrder, boolean autoScalingWithZoom,
                         double originX, double originY, double objectWidth, double objectHeight) {
        // autoScalingWithZoom is dropped here as well.
        this(presentable, drawMode, publicAccess, x, y, z, rotation, scale, agentScalingWithZoom,
                resourcePath, filename, axisOrder, originX, originY, objectWidth, objectHeight);
    }

    public Shape3DObject(Presentable presentable, ShapeDrawMode drawMode, boolean publicAccess, double x, double y,
                         double z, double rotation, double scale, boolean agentScalingWithZoom,
                         String resourcePath, String filename, Object3DAxisOrder axisOrder,
                         double originX, double originY, double objectWidth, double objectHeight) {
        // Internal lighting off, scene lights respected, and no preview colors or material
        // mappings.
        this(presentable, drawMode, publicAccess, x, y, z, rotation, scale, agentScalingWithZoom,
                resourcePath, filename, axisOrder, Object3DInternalLighting.OBJECT_3D_INTERNAL_LIGHTING_OFF, false,
                originX, originY, objectWidth, objectHeight, null, null);
    }
    
    @SafeVarargs
    @Deprecated
    public Shape3DObject(Presentable presentable, ShapeDrawMode drawMode, boolean publicAccess, double x, double y,
                         double z, double rotation, double scale, boolean agentScalingWithZoom,
                         String resourcePath, String filename, Object3DAxisOrder axisOrder, boolean autoScalingWithZoom,
                         double originX, double originY, double objectWidth, double objectHeight, 
                         Long colors, Pair<String,Color>... colorMappings) {

        // Keeps the colors and mappings but again drops autoScalingWithZoom.
        this(presentable, drawMode, publicAccess, x, y, z, rotation, scale, agentScalingWithZoom,
                resourcePath, filename, axisOrder, Object3DInternalLighting.OBJECT_3D_INTERNAL_LIGHTING_OFF, false, 
                originX, originY, objectWidth, objectHeight,
                colors, colorMappings);
    }

    @SafeVarargs
    public Shape3DObject(Presentable presentable, ShapeDrawMode drawMode, boolean publicAccess, double x, double y,
                         double z, double rotation, double scale, boolean agentScalingWithZoom,
                         String resourcePath, String filename, Object3DAxisOrder axisOrder,  
                         Object3DInternalLighting internalLighting, boolean ignoreSceneLighting,
                         double originX, double originY, double objectWidth, double objectHeight,
                         Long colors, Pair<String,Color>... colorMappings) {
        this.presentable = presentable;
        // Setting the mode on a fresh object cannot conflict, but a null drawMode throws here.
        setDrawMode(drawMode);
        this.publicAccess = publicAccess;
        this.x = x;
        this.y = y;
        this.z = z;
        this.rotation = rotation;
        // For example, an agent scale of 20 pixels per meter against a default of 10 gives a
        // factor of 2.
        this.agentScalingFactor = agentScalingWithZoom && (presentable instanceof Agent) ? ((Agent) presentable).getScale().pixelsPerUnit(LengthUnits.METER) /
                Scale.DEFAULT_SCALE.pixelsPerUnit(LengthUnits.METER) : 1;

        this.baseScale = scale;

        // All three scales start at baseScale, so the relative factors used for SVG output start
        // at 1.
        this.scaleX = this.baseScale;
        this.scaleY = this.baseScale;
        this.scaleZ = this.baseScale;

        this.resourcePath = resourcePath;
        this.filename = filename;
        // A null axis order fails only after the fields above have been assigned.
        if (null == axisOrder) {
            throw new IllegalArgumentException(Messages.AXIS_ORDER_NULL);
        }
        this.axisOrder = axisOrder;
        this.internalLighting = internalLighting;
        this.ignoreSceneLights = ignoreSceneLighting;
        
        // For example, width 50 and height 0 give no custom size: the origin and size become -1
        // and imageFileName stays null.
        boolean customSize = objectWidth > 0 && objectHeight > 0;
        this.originX = customSize ? originX : -1;
        this.originY = customSize ? originY : -1;
        this.objectWidth = customSize ? objectWidth : -1;
        this.objectHeight = customSize ? objectHeight : -1;
        if(customSize)
            this.imageFileName = SharedUtils.get3DObjectImageFileName(this.filename, this.axisOrder, originX, originY, objectWidth, objectHeight, colors);
        else
            this.imageFileName = null;
        
        // An empty varargs array is stored as null, so setColor then always throws and no
        // custom-colors attribute is written.
        this.colorMappings = colorMappings==null || colorMappings.length<=0 ? null : colorMappings;
    }

    public String getFilename() {
        return filename;
    }

    /**
     * Only the first entry with that material name is replaced, and only in a copy. The field
     * switches to the copy on a match, so an array obtained earlier stays unchanged. A null name,
     * no mappings, or no match all lead to the error below.
     */
    public void setColor(String materialName, Color rgb) {        
        if(materialName != null && colorMappings!=null) {
            Pair<String,Color>[] updatedMappings = Arrays.copyOf(colorMappings, colorMappings.length);
            boolean found = false;
            for(int i=0; i<updatedMappings.length; i++) {
                if( materialName.equals(updatedMappings[i].getFirst()) ) {
                    updatedMappings[i] = new Pair<String, Color>(materialName, rgb);
                    colorMappings = updatedMappings;
                    found = true;
                    break;
                }
            }
            if(found) {
                markDirty(DefaultStyles.PROPERTY_COLORS);
                return;
            }
        }
        throw EngineUtilities.presentableFormattedError(presentable, "Error setting color mapping for 3D object %s: no material with name %s", getName(), materialName);
    }

    @MireMexInternalAPI
    public String getFilePath_xjal() {
        return EngineUtilities.resolveResourcePath(presentable, resourcePath, filename);
    }

    public double getAgentScalingFactor() {
        return agentScalingFactor;
    }

    @Override
    public boolean contains(double xc, double yc) {
        // Checking only the width is enough because the constructor sets width and height to
        // positive values together or to -1 together.
        if (!hasSize()) {
            return false;
        }

        // rotation and scaling are applied to image's origin around image's origin
        double myRotationFactor = scaleX / baseScale;
        double myScalingFactor = scaleY / baseScale;

        double xOrigin = x + originX * myRotationFactor;
        double yOrigin = y + originY * myScalingFactor;

        // Maps the point into the image's rotated and scaled local frame around the scaled origin,
        // then tests it against the scaled rectangle.
        double localX = DefaultStyles.toLocalX(xc, yc, xOrigin, yOrigin, rotation, myRotationFactor);
        double localY = DefaultStyles.toLocalY(xc, yc, xOrigin, yOrigin, rotation, myScalingFactor);
        return DefaultStyles.isInsideRectangle(localX, localY, objectWidth * myRotationFactor, objectHeight * myScalingFactor);
    }

    private boolean hasSize() {
        return objectWidth > 0;
    }

    @Override
    public Presentable getPresentable() {
        return presentable;
    }

    @Deprecated
    @MireMexInternalCodegenAPI
    @Override
    public void restoreOwner(Object owner) {
        // Owners that are not Presentable are passed to the superclass.
        if (owner instanceof Presentable) {
            this.presentable = (Presentable) owner;
        } else {
            super.restoreOwner(owner);
        }
    }

    @Override
    public final Shape3DObject clone() {
        return (Shape3DObject) super.clone();
    }

    @Override
    protected String getSVGTag() {
        return "image";
    }

    @Override
    public void postSVGShapeSpecificAttributes(List<String> keys, List<String> values, boolean isRun) {
        super.postSVGShapeSpecificAttributes(keys, values, isRun);
        // Chooses between the jar-URL and the plain file-name form of "3d-file-name" below.
        boolean isJar = presentable.getEngine().isPackage3DResourcesLocatedinJar(resourcePath);
        String imgPath;
        // Without a generated preview, the default image goes in "href"; otherwise "href-path"
        // joins the resource path without its first character to the image name, so "/res/"
        // becomes "res/" + name.
        if (null == this.imageFileName) {
            imgPath = "assets/svg/images/default3dobject.png";
            DefaultStyles.addAttribute(keys, values, "href", imgPath);
        } else {
            imgPath = resourcePath.substring(1);
            DefaultStyles.addAttribute(keys, values, "href-path", imgPath + imageFileName);
        }
        // With no custom size the placeholder is drawn at 40 by 30.
        if (objectWidth < 0 || objectHeight < 0) {
            DefaultStyles.addAttribute(keys, values, "width", 40);
            DefaultStyles.addAttribute(keys, values, "height", 30);
        } else {
            DefaultStyles.addAttribute(keys, values, "width", objectWidth);
            DefaultStyles.addAttribute(keys, values, "height", objectHeight);
        }
        DefaultStyles.addAttribute(keys, values, "3d-axis-order", axisOrder);
        if (isJar) {
            // For a resource path "/models/" the value is "jar:file:/models/" followed by the file
            // name.
            DefaultStyles.addAttribute(keys, values, "3d-file-name", "jar:file:/" + resourcePath.substring(1) + filename);
        } else {
            DefaultStyles.addAttribute(keys, values, "3d-file-name", filename);
        }
        DefaultStyles.addAttribute(keys, values, "3d-scaling-factor", SVGUtils.svgNumberFormat(agentScalingFactor));
        DefaultStyles.addAttribute(keys, values, "3d-base-scale-2d", SVGUtils.svgNumberFormat(baseScale));
        DefaultStyles.addAttribute(keys, values, "3d-internal-lighting", internalLighting);
        DefaultStyles.addAttribute(keys, values, "3d-ignore-scene-lights", ignoreSceneLights);
        
        // Builds a JSON object such as {"name":"color"}, with each name escaped. The mapping array
        // is never empty here, so there is always a trailing comma for setLength to remove.
        if(colorMappings!=null) {
            StringBuilder colors = new StringBuilder();
            colors.append("{");
            for(Pair<String,Color> m : colorMappings) {
                colors.append("\"");
                colors.append(SharedUtils.svgEscapeForJSON(m.getFirst()));
                colors.append("\":\"");
                colors.append(SVGUtils.svgColor(m.getSecond()));
                colors.append("\",");
            }
            colors.setLength(colors.length()-1);
            colors.append("}");
            DefaultStyles.addAttribute(keys, values, "3d-custom-colors", colors.toString());
        }
    }

    @Override
    protected void addPositionAttributes(List<String> keys, List<String> values) {
        // Uses the same relative factors as contains, so drawing and hit testing agree.
        double myRotationFactor = getScaleX() / baseScale;
        double myScalingFactor = getScaleY() / baseScale;

        double xOrigin = getX() + originX * myRotationFactor;
        double yOrigin = getY() + originY * myScalingFactor;
        AffineTransform af = new AffineTransform();
        // Translate to the scaled origin, then rotate about the scaled origin offset. The
        // resulting translation is where the image's local (0,0) lands; with zero rotation it is
        // just (xOrigin, yOrigin).
        af.translate(xOrigin, yOrigin);
        af.rotate(getRotation(), -originX * myRotationFactor, -originY * myScalingFactor);

        double svgX = af.getTranslateX();
        double svgY = af.getTranslateY();
        DefaultStyles.addTransformAttributes(keys, values, svgX, svgY, getRotation());
        // The unscaled x and y are written separately from the transform, which points at the
        // image's local corner.
        DefaultStyles.addAttribute(keys, values, "3d-pos", SVGUtils.svgNumberFormat(getX()) + ":" + SVGUtils.svgNumberFormat(getY()));
    }

    @Override
    protected void addScaleAttributes(List<String> keys, List<String> values) {
        // Relative to baseScale, so an object not rescaled since construction writes factors of 1
        // and 1.
        double myRotationFactor = getScaleX() / baseScale;
        double myScalingFactor = getScaleY() / baseScale;
        DefaultStyles.addScaleAttributes(keys, values, myRotationFactor, myScalingFactor);
    }

    @MireMexInternalCodegenAPI
    public void dispose() {

    }

}
