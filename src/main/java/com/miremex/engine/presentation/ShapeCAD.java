/*
 * Represents a CAD drawing as a rectangular shape on a presentation surface and turns it into SVG
 * attributes for display. Layer names index two parallel arrays, per-layer visibility and
 * per-layer custom color, through a name-to-index map built once in the constructor. Setters
 * compare against the current value and only then set dirty flags. collectSVGAttributes checks
 * those flags: content-dirty reloads the drawing through CadReader and renders every layer via
 * buildLayerSvg and appendSvgPath, while appearance-dirty emits the background color and a compact
 * layer-settings string. printCAD reuses the same loading and rendering to print a standalone HTML
 * page.
 */
package com.miremex.engine.presentation;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Point;
import com.miremex.engine.Presentable;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.SizedShape;
import com.miremex.engine.internal.presentation.CadDrawing;
import com.miremex.engine.internal.presentation.CadReader;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.internal.presentation.SharedUtils;

import java.awt.Color;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

/**
 * A shape class to represent autocad files in GUI.
 */
public class ShapeCAD extends Shape implements SizedShape {
    private static final long serialVersionUID = 7524622851694713382L;

    private double width = 50d;
    private double height = 50d;

    /**
     * Together with presentable, these two fields locate the CAD resource, which is read again
     * each time content is dirty during SVG collection.
     */
    private final String resourcePath;
    private final String imageFileName;
    private final int priority;
    private Color backgroundColor;
    /**
     * The order of layerNames defines the index used in layerVisible and customLayerColors; the
     * constructor guarantees both color and name arrays have equal length.
     */
    private final String[] layerNames;
    /**
     * Maps a layer name to its array index; with duplicate names the later index overwrites the
     * earlier one, so the earlier slot becomes unreachable by name.
     */
    private final Map<String, Integer> layerIndexByName;
    /**
     * Starts all true; copyWithGroup gives each copy its own array so toggling a copy's layer
     * doesn't affect the source.
     */
    private boolean[] layerVisible;
    private Color[] customLayerColors;
    /**
     * Bit 0 set means layer stroke colors are converted to grayscale in buildLayerSvg.
     */
    private final int colorMode;

    /**
     * Not serialized; restoreOwner puts it back after deserialization.
     */
    @MireMexCustomSerialization
    private transient Presentable presentable;

    /**
     * Flag that indicates at least one layer setting or the background color is changed.
     */
    private boolean layersChanged;


    /**
     * The layer arrays passed in are stored by reference, not copied, so later changes by the
     * caller to them show through here.
     */
    public ShapeCAD(Presentable presentable, boolean publicAccess, double x, double y, double width, double height,
                    String resourcePath, String imageFileName, int priority,
                    Color backgroundColor, String[] layerNames,
                    Color[] customLayerColors, int colorMode
    ) {
        this.publicAccess = publicAccess;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.presentable = presentable;
        this.resourcePath = resourcePath;
        this.imageFileName = imageFileName;
        this.priority = priority;
        this.backgroundColor = backgroundColor;

        // Rejects null or length-mismatched arrays, since every index from layerIndexByName is
        // used on both arrays.
        if (layerNames == null || customLayerColors == null || layerNames.length != customLayerColors.length) {
            throw new IllegalArgumentException(Messages.invalidLayerArrays);
        }

        this.layerNames = layerNames;
        this.layerIndexByName = new HashMap<>();
        for (int i = 0; i < layerNames.length; ++i) {
            this.layerIndexByName.put(layerNames[i], i);
        }

        layerVisible = new boolean[layerNames.length];
        Arrays.fill(layerVisible, true);

        this.customLayerColors = customLayerColors;
        this.colorMode = colorMode;
    }

    public void setWidth(double width) {
        // Exact equality skips a redundant dirty mark; NaN never equals itself, so setting NaN
        // always marks the size dirty.
        if (width == this.width) {
            return;
        }
        this.width = width;
        markDirty(DefaultStyles.DIRTY_SIZE);
    }

    public double getWidth() {
        return width;
    }

    public void setHeight(double height) {
        if (height == this.height) {
            return;
        }
        this.height = height;
        markDirty(DefaultStyles.DIRTY_SIZE);
    }

    public double getHeight() {
        return height;
    }

    @Override
    public Point randomPointInside(Random generator) {
        // Picks a point within the unrotated width by height rectangle through the shared helper.
        return DefaultStyles.randomPointInRect(this, generator, width, height);
    }

    public String getImageFileName() {
        return imageFileName;
    }

    /**
     * Returns the internal array; changing its entries alters names used in SVG output but not
     * layerIndexByName.
     */
    public String[] getLayerNames() {
        return layerNames;
    }

    /**
     * Unknown names read as hidden instead of throwing, unlike setLayerVisible.
     */
    public boolean isLayerVisible(String layerName) {
        Integer idx = layerIndexByName.get(layerName);
        if (idx == null) {
            return false;
        }

        return layerVisible[idx];
    }

    /**
     * Throws for unknown names; dirty flag and layersChanged are set only when the value actually
     * flips.
     */
    public void setLayerVisible(String layerName, boolean val) {
        Integer idx = layerIndexByName.get(layerName);
        if (idx == null) {
            throw new RuntimeException(SharedUtils.formatSafe(Messages.unknownLayer, layerName));
        }

        if (layerVisible[idx] != val) {
            layerVisible[idx] = val;
            markDirty(DefaultStyles.DIRTY_APPEARANCE);
            layersChanged = true;
        }
    }

    /**
     * Hides every layer first, then shows each listed one. An unknown name throws partway, leaving
     * all layers hidden except those listed before it.
     */
    public void setVisibleLayers(String... layerNameArray) {
        Arrays.fill(layerVisible, false);
        for (String layerName : layerNameArray) {
            setLayerVisible(layerName, true);
        }
        // Marked unconditionally because Arrays.fill bypasses setLayerVisible; for example an
        // empty argument hides all layers without any setter call noticing the change.
        markDirty(DefaultStyles.DIRTY_APPEARANCE);
        layersChanged = true;
    }

    /**
     * Returns null both for unknown names and for layers whose custom color is null, so callers
     * can't tell these apart.
     */
    public Color getCustomLayerColor(String layerName) {
        Integer idx = layerIndexByName.get(layerName);
        if (idx == null) {
            return null;
        }

        return customLayerColors[idx];
    }

    public void setCustomLayerColor(String layerName, Color color) {
        Integer idx = layerIndexByName.get(layerName);
        if (idx == null) {
            throw new RuntimeException(SharedUtils.formatSafe(Messages.unknownLayer, layerName));
        }

        // Null-aware inequality: a change is a new non-null color differing by equals, or null
        // replacing a non-null color.
        if (color != null ?  !color.equals(customLayerColors[idx]) : customLayerColors[idx] != null) {
            customLayerColors[idx] = color;
            markDirty(DefaultStyles.DIRTY_APPEARANCE);

            // A color change on a hidden layer still marks appearance dirty but doesn't set
            // layersChanged.
            if (layerVisible[idx]) {
                layersChanged = true;
            }
        }
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Color color) {
        // Null-aware equality check; returns early when the color is unchanged, including null to
        // null.
        if (color != null ? color.equals(backgroundColor) : backgroundColor == null) {
            return;
        }

        backgroundColor = color;
        markDirty(DefaultStyles.DIRTY_APPEARANCE);
        layersChanged = true;
    }

    @Override
    public boolean contains(double x, double y) {
        // Converts the query point into shape-local coordinates using position, rotation and
        // per-axis scale, then tests against the local rectangle.
        double shapeX = DefaultStyles.toLocalX(x, y, this.x, this.y, rotation, scaleX);
        double shapeY = DefaultStyles.toLocalY(x, y, this.x, this.y, rotation, scaleY);

        return DefaultStyles.isInsideRectangle(shapeX, shapeY, width, height);
    }

    @Override
    public Presentable getPresentable() {
        return presentable;
    }

    @MireMexInternalCodegenAPI
    @Deprecated
    @Override
    public void restoreOwner(Object owner) {
        // Presentable owners fill the transient field; any other owner is handled by the
        // superclass.
        if (owner instanceof Presentable) {
            presentable = (Presentable) owner;
        } else {
            super.restoreOwner(owner);
        }
    }

    @Override
    public final ShapeCAD clone() {
        return (ShapeCAD) super.clone();
    }

    @Override
    protected Shape copyWithGroup(ShapeGroup group) {
        // Deep-copies the two mutable per-layer arrays; layerNames and layerIndexByName stay
        // shared because this class never modifies them.
        ShapeCAD result = (ShapeCAD) super.copyWithGroup(group);

        result.layerVisible = new boolean[layerVisible.length];
        System.arraycopy(layerVisible, 0, result.layerVisible, 0, layerVisible.length);

        result.customLayerColors = new Color[customLayerColors.length];
        System.arraycopy(customLayerColors, 0, result.customLayerColors, 0, customLayerColors.length);

        return result;
    }

    @Override
    protected String getSVGTag() {
        return "ShapeCAD";
    }

    @Override
    public void postSVGShapeSpecificAttributes(List<String> paramNames, List<String> paramValues, boolean isRun) {
        // Adds the shape's own width and height after the superclass attributes.
        super.postSVGShapeSpecificAttributes(paramNames, paramValues, isRun);
        DefaultStyles.addAttribute(paramNames, paramValues, "width", getWidth());
        DefaultStyles.addAttribute(paramNames, paramValues, "height", getHeight());
    }

    @Override
    protected void collectSVGAttributes(List<String> names, List<String> values, boolean isRun) {
        super.collectSVGAttributes(names, values, isRun);

        // The CAD file is read from the resource on every content-dirty pass, not cached.
        if (isDirty(DefaultStyles.DIRTY_CONTENT)) {
            CadDrawing cadDrawing = null;

            URL url = EngineUtilities.findResourceUrl(presentable, resourcePath, SharedUtils.getInternalCADFileName(imageFileName));
            if (url != null) {
                try {
                    cadDrawing = CadReader.read(url.openStream());
                } catch (IOException e) {
                    // A read failure is only printed; cadDrawing stays null and the empty-svg
                    // branch below runs.
                    e.printStackTrace();
                }
            }

            if (cadDrawing != null) {
                DefaultStyles.addAttribute(names, values, "svg", buildLayerSvg(cadDrawing));
                // Written as "x y width height" of the drawing bounds, the same four numbers
                // printCAD uses as the viewBox.
                DefaultStyles.addAttribute(names, values, "svg-dimensions",
                        SVGUtils.svgNumberFormat(cadDrawing.x) + " " + SVGUtils.svgNumberFormat(cadDrawing.y)
                                + " " + SVGUtils.svgNumberFormat(cadDrawing.width) + " " + SVGUtils.svgNumberFormat(cadDrawing.height));
            } else {
                // When loading fails, svg is emitted empty and svg-dimensions is not emitted at
                // all.
                DefaultStyles.addAttribute(names, values, "svg", "");
            }
        }

        if (isDirty(DefaultStyles.DIRTY_APPEARANCE)) {
            DefaultStyles.addAttribute(names, values, "background-color", backgroundColor);

            // Each layer becomes "id:visibility:color|", e.g. hidden layer "Wall A" gives
            // "dxflayer_Wall_A:hidden:" then its color text and "|"; every entry, including the
            // last, ends with "|".
            StringBuilder sb = new StringBuilder("");
            for (String layerName : layerNames) {
                sb.append(toDxfLayerId(layerName) + ":");
                sb.append((isLayerVisible(layerName) ? "inherit" : "hidden") + ":");
                sb.append(SVGUtils.svgColor(getCustomLayerColor(layerName)) + "|");
            }
            DefaultStyles.addAttribute(names, values, "layer-settings", sb.toString());
        }
    }

    /**
     * Each name in layerNames must have an entry in cadDrawing.layers, because the lookup result
     * is dereferenced directly. Layers with no paths produce no group at all. Visibility and
     * custom colors aren't applied here; they travel separately in layer-settings.
     */
    private String buildLayerSvg(CadDrawing cadDrawing) {
        StringBuilder sb = new StringBuilder("");
        List<PathSegment> path = new ArrayList<>();

        for (String layerName : layerNames) {
            CadDrawing.CadLayer cadLayer = cadDrawing.layers.get(layerName);
            if (cadLayer.paths.length == 0) {
                continue;
            }

            // Computed inside the loop but the same for every layer.
            boolean blackAndWhite = (colorMode & 1) == 1;

            // If any path in the layer is filled, the group gets the layer color as its default
            // fill, and unfilled paths must then override it with fill="none".
            boolean fillEnabled = false;
            for (int i = 0; i < cadLayer.paths.length; ++i) {
                if (cadLayer.filled[i]) {
                    fillEnabled = true;
                    break;
                }
            }

            Color svgColor = blackAndWhite ? CadDrawing.toGrayscale(cadLayer.color) : cadLayer.color;
            String strokeColorString = SVGUtils.svgColor(svgColor);

            // The group carries the default stroke and fill so child elements only repeat
            // attributes that differ from it.
            sb.append("<g id=\"" + toDxfLayerId(layerName) + "\" stroke=\"" +  strokeColorString + "\" ");
            sb.append("fill=\"" + (fillEnabled ? strokeColorString : "none") + "\">\n");
            for (int i = 0; i < cadLayer.paths.length; ++i) {
                GeneralPath pi = cadLayer.paths[i];
                Color ci = cadLayer.colors[i];
                boolean filledPath = cadLayer.filled[i];
                boolean layerColorEquals = Objects.equals(ci, cadLayer.color);

                String colorStringStroke;
                String colorStringFill;
                // Filled paths drop the stroke and set their own fill only when their color
                // differs from the layer color; unfilled paths set their own stroke when it
                // differs and fill="none" only when the group has a fill.
                if (filledPath) {
                    colorStringStroke = "stroke=\"none\" ";
                    colorStringFill = layerColorEquals ? "" : ("fill=\"" + SVGUtils.svgColor(ci) + "\" ");
                } else {
                    colorStringStroke = layerColorEquals ? "" : ("stroke=\"" + SVGUtils.svgColor(ci) + "\" ");
                    colorStringFill = fillEnabled ? "fill=\"none\" " : "";
                }

                // One buffer is reused across paths and subpaths; it is cleared after each flush.
                path.clear();
                PathIterator pit = pi.getPathIterator(null);
                while (!pit.isDone()) {
                    // Multiple continuous paths in one pathIterator must be drawn with separate path element of svg
                    float[] coords = new float[6];
                    int type = pit.currentSegment(coords);
                    // A MOVETO after earlier segments starts a new subpath, so the collected
                    // segments are flushed first.
                    if (type == PathIterator.SEG_MOVETO && path.size() > 0) {
                        appendSvgPath(sb, path, colorStringStroke, colorStringFill);
                        path.clear();
                    }

                    path.add(new PathSegment(type, coords));
                    pit.next();
                }

                // Flushes the final subpath, which has no following MOVETO to trigger it.
                appendSvgPath(sb, path, colorStringStroke, colorStringFill);
                path.clear();
            }
            sb.append("</g>\n\n");
        }

        return sb.toString();
    }

    /**
     * Emits the simplest SVG element that fits: line, then polyline or polygon, otherwise a
     * general path. An empty list writes nothing.
     */
    private void appendSvgPath(StringBuilder sb, List<PathSegment> path, String colorStringStroke, String colorStringFill) {
        int n = path.size();
        if (n == 0) {
            return;
        }

        // For example, MOVETO(0,0) then LINETO(10,5) becomes a line from 0,0 to 10,5; only the
        // stroke string is used, since a line has no fill.
        if (n == 2 && path.get(0).type == PathIterator.SEG_MOVETO && path.get(1).type == PathIterator.SEG_LINETO) {
            // Line
            float x1 = path.get(0).coords[0], y1 = path.get(0).coords[1], x2 = path.get(1).coords[0], y2 = path.get(1).coords[1];
            sb.append("\t<line " + colorStringStroke);
            sb.append("x1=\"" + SVGUtils.svgNumberFormat(x1) + "\" y1=\"" + SVGUtils.svgNumberFormat(y1) + "\" "
                    + "x2=\"" + SVGUtils.svgNumberFormat(x2) + "\" y2=\"" + SVGUtils.svgNumberFormat(y2) + "\">");
            sb.append("</line>\n");
            return;
        }

        // A polyline needs LINETO for every interior segment, MOVETO or LINETO first, and CLOSE or
        // LINETO last. A lone MOVETO fails the last check and falls through to a general path.
        boolean isPolyline = true;
        for (int i = 1; i < n - 1; ++i) {
            if (path.get(i).type != PathIterator.SEG_LINETO) {
                isPolyline = false;
                break;
            }
        }
        isPolyline &= (path.get(0).type == PathIterator.SEG_MOVETO || path.get(0).type == PathIterator.SEG_LINETO);
        isPolyline &= (path.get(n - 1).type == PathIterator.SEG_CLOSE || path.get(n - 1).type == PathIterator.SEG_LINETO);

        if (isPolyline) {
            // Polyline or polygon
            boolean isPolygon = (path.get(n - 1).type == PathIterator.SEG_CLOSE);
            sb.append("\t<" + (isPolygon ? "polygon " : "polyline ") + colorStringStroke + colorStringFill);
            sb.append("points=\"");
            // A path starting with LINETO has no explicit start point, so the origin is prepended
            // before the LINETO's own point.
            if (path.get(0).type == PathIterator.SEG_LINETO) {
                // Start is defined relative (0,0)
                sb.append("0,0 ");
            }
            for (int i = 0, cnt = isPolygon ? n - 1 : n; i < cnt; ++i) {
                float xi = path.get(i).coords[0];
                float yi = path.get(i).coords[1];
                sb.append(SVGUtils.svgNumberFormat(xi) + "," + SVGUtils.svgNumberFormat(yi) + " ");
            }
            sb.append("\">");
            sb.append(isPolygon ? "</polygon>\n" : "</polyline>\n");
            return;
        }

        // General svg path
        sb.append("\t<path " + colorStringStroke + colorStringFill);

        // Each segment maps to an absolute SVG command; QUADTO uses four coordinates, CUBICTO six,
        // and CLOSE none.
        sb.append("d=\"");
        for (int i = 0; i < n; ++i) {
            float[] coordinatesI = path.get(i).coords;
            switch (path.get(i).type) {
                case PathIterator.SEG_MOVETO:
                    sb.append("M " + SVGUtils.svgNumberFormat(coordinatesI[0]) + " " + SVGUtils.svgNumberFormat(coordinatesI[1]) + " ");
                    break;
                case PathIterator.SEG_LINETO:
                    sb.append("L " + SVGUtils.svgNumberFormat(coordinatesI[0]) + " " + SVGUtils.svgNumberFormat(coordinatesI[1]) + " ");
                    break;
                case PathIterator.SEG_QUADTO:
                    sb.append("Q " + SVGUtils.svgNumberFormat(coordinatesI[0]) + " " + SVGUtils.svgNumberFormat(coordinatesI[1]) + " "
                            + SVGUtils.svgNumberFormat(coordinatesI[2]) + " " + SVGUtils.svgNumberFormat(coordinatesI[3]) + " ");
                    break;
                case PathIterator.SEG_CUBICTO:
                    sb.append("C " + SVGUtils.svgNumberFormat(coordinatesI[0]) + " " + SVGUtils.svgNumberFormat(coordinatesI[1]) + " "
                            + SVGUtils.svgNumberFormat(coordinatesI[2]) + " " + SVGUtils.svgNumberFormat(coordinatesI[3]) + " "
                            + SVGUtils.svgNumberFormat(coordinatesI[4]) + " " + SVGUtils.svgNumberFormat(coordinatesI[5]) + " ");
                    break;
                case PathIterator.SEG_CLOSE:
                    sb.append("Z ");
                    break;
            }
        }
        sb.append("\"></path>\n");
    }

    // -------------------------------------------------------
    // Debug
    // -------------------------------------------------------

    public void printCAD() {
        // Loads the drawing the same way as collectSVGAttributes and prints a complete HTML page,
        // with the drawing bounds as the SVG viewBox. Layer visibility and custom colors aren't
        // reflected in it.
        CadDrawing cadDrawing = null;

        URL url = EngineUtilities.findResourceUrl(presentable, resourcePath, SharedUtils.getInternalCADFileName(imageFileName));
        if (url != null) {
            try {
                cadDrawing = CadReader.read(url.openStream());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (cadDrawing != null) {
            System.out.println("<!DOCTYPE html>\n"
                    + "<html>\n"
                    + "<body>\n"
                    + "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\""
                    + SVGUtils.svgNumberFormat(cadDrawing.x) + " " + SVGUtils.svgNumberFormat(cadDrawing.y)
                    + " " + SVGUtils.svgNumberFormat(cadDrawing.width) + " " + SVGUtils.svgNumberFormat(cadDrawing.height)
                    + "\">\n");
            System.out.println(buildLayerSvg(cadDrawing));
            System.out.println("</svg>\n"
                    + "</body>\n"
                    + "</html>\n");
        } else {
            System.out.println("Failed to load CAD");
        }
    }

    // -------------------------------------------------------
    // Utils
    // -------------------------------------------------------

    private static String toDxfLayerId(String layerName) {
        // Only spaces are replaced, e.g. "Wall A" becomes "dxflayer_Wall_A"; names differing only
        // by space versus underscore map to the same id. Both the group id and the layer-settings
        // entries use this, so they match.
        return "dxflayer_" + layerName.replace(" ", "_");
    }

    /**
     * Holds one PathIterator segment type with its coordinate array by reference.
     */
    private static class PathSegment {
        int type;
        float[] coords;

        PathSegment(int type, float[] coords) {
            this.type = type;
            this.coords = coords;
        }
    }
}
