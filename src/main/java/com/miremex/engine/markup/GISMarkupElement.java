package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Presentable;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.internal.presentation.SharedUtils;
import com.miremex.engine.presentation.LineStyle;
import com.miremex.engine.presentation.Shape;
import com.miremex.engine.presentation.ShapeGISMap;
import com.miremex.engine.presentation.Texture;
import com.miremex.engine.presentation.UtilitiesColor;
import com.bbn.openmap.omGraphics.OMGraphic;

import java.awt.Color;
import java.awt.Paint;
import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * Classes that represent an element of a set of elements for visualizing the map of a geographical area.
 *
 * <p>MireMex allows you to import a GIS map model visual and override its content, adding your own
 * nodes and paths. It is typically used to model traffic routing and use high-resolution maps for visually appealing
 * animation.
 *
 * <p><b>This is an extended documentation for advanced users.</b>
 * An element can belong to one of the following groups:
 *
 * <ul>
 *     <li> Element of {@link ShapeGISMap} - those are
 *          {@link GISNode} and {@link GISRoute}.
 *          <p>{@link GISNode}s and {@link GISRoute}s can be arranged explicitly into networks,
 *             see {@link GISNetwork}.
 *     <li> Element of {@link GISNetwork} - these are GISNodes and GISRoutes added to network markup elements.
 *          For the documentation on each markup element, check the corresponding pages.
 * </ul>
 *
 * <p>Serialization: possible to serialize when surrounding markup will be serializable as well
 * @see GISNetwork
 * @see GISNode
 * @see GISRoute
 */
@SuppressWarnings("WeakerAccess")
public abstract class GISMarkupElement extends AbstractMarkup implements INetworkMarkupElement, Serializable {
    private static final long serialVersionUID = -4711719600178314537L;

    /**
     * Default Java serialization skips this field, so after deserialization it holds whatever the
     * custom serialization restores. It is null until that happens.
     */
    @MireMexCustomSerialization
    transient ShapeGISMap owner;

    /**
     * True only when the element has an OMGraphic. Every graphic update below is guarded by this
     * flag because omGraphic is dereferenced without a null check. getOmGraphic(true) also raises
     * it.
     */
    boolean graphicCreated;

    @MireMexCustomSerialization
    private transient GISNetwork network;

    /**
     * Index of the element within the network.
     */
    int networkIndex;

    protected static final Paint defaultLineColor = UtilitiesColor.defaultGisLineColor;
    protected static final double defaultLineWidth = 2.0;
    protected static final LineStyle defaultLineStyle = Presentable.LINE_STYLE_DASHED;

    private Paint linePaint;

    private double lineWidth;

    /**
     * The graphic is not written with the element. It is only built through getOmGraphic(true).
     */
    transient OMGraphic omGraphic;
    private LineStyle lineStyle;

    private void setFields(ShapeGISMap owner, boolean graphicCreated, Paint linePaint, double lineWidth, LineStyle lineStyle) {
        this.owner = owner;
        this.graphicCreated = graphicCreated;
        // An element built without a graphic always starts hidden, whatever visible held before.
        if (!graphicCreated) visible = false; // a hidden object can't be visible
        this.linePaint = linePaint;
        this.lineWidth = lineWidth; // no need to validate - it's an internal call
        this.lineStyle = lineStyle;
    }

    /**
     * Falls back to the class defaults: GIS line colour, width 2.0 and the dashed style.
     */
    GISMarkupElement(ShapeGISMap owner, boolean graphicCreated) {
        setFields(owner, graphicCreated, defaultLineColor, defaultLineWidth, defaultLineStyle);
    }

    GISMarkupElement(ShapeGISMap owner, boolean graphicCreated, Paint linePaint, double lineWidth, LineStyle lineStyle) {
        setFields(owner, graphicCreated, linePaint, lineWidth, lineStyle);
    }

    /**
     * Returns {@code null} if this element is not yet attached to a network.
     */
    @Override
    public INetwork<GISNode, GISRoute> getNetwork() {
        return network;
    }

    /**
     * Called from {@link GISNetwork} when creating the network using this element.
     */
    void attachToNetwork(GISNetwork n, int index) {
        // An element can be attached to a network only once; a second attach, even to the same
        // network, is reported as an error.
        if (n == null) {
            error(SharedUtils.formatSafe(Messages.parameterIsNull, "network"));
        }

        if (network != null) {
            error(SharedUtils.formatSafe("This space markup element is already contained in some network: %s", network.getName()));
        }

        // GISNetwork reads this index back as the node or route index, so it must match the
        // element's slot in that network.
        this.network = n;
        this.networkIndex = index;
    }

    /**
     * Returns exception that should be thrown.
     *
     * @param messageWithoutNetPrefix message text without the element name prefix
     */
    @Override
    public RuntimeException error(String messageWithoutNetPrefix) {
        // Produces a message such as "node1 (GISNode) : text", always naming the top-level class.
        String message = getName() + " (" + EngineUtilities.getTopLevelClass(getClass()).getSimpleName() + ") : " + messageWithoutNetPrefix;
        // getSpace() dereferences owner, so the owner check must come first. Without an owner or
        // space agent the engine-level runtime error is used; otherwise the error goes through the
        // space agent.
        if (owner == null || getSpace() == null) {
            return EngineUtilities.throwRuntimeError(message);
        }
        else {
            return getSpace().error(message);
        }
    }

    void resetFields() {}

    @Override
    @MireMexInternalAPI
    public void discardOwner() {
        setOwner(null);
    }

    /**
     * Assigning the current owner is a no-op, so changeOwner never sees equal previous and new
     * owners. discardOwner passes null here.
     */
    public void setOwner(ShapeGISMap owner) {
        if (owner == this.owner) return;
        ShapeGISMap previous = this.owner;
        this.owner = owner;
        changeOwner(previous, owner);
    }

    /**
     * Add the object to the Space Markup (in the {@link ShapeGISMap}). Only elements added
     * to the presentation (using this method) will be drawn during the visual experiment.
     */
    public void initialize() {
        initializeInternal();
    }

    @Override
    void doInitialize() {
        // Initializing requires an owner even for elements without a graphic.
        if (owner == null) {
            throw error(Messages.ownerIsNull);
        }
        // Only elements with a graphic are added to the map; the others are initialized but never
        // drawn.
        if (graphicCreated) owner.add(this);
    }

    @Override
    public void setVisible(boolean v) {
        // The early return avoids a costly map refresh when nothing changes.
        if (v == visible) return;
        super.setVisible(v);
        // may need to raise the flag and hide/show the graphic
        if (graphicCreated) {
            // The graphic follows effective visibility rather than v alone.
            omGraphic.setVisible(isEffectivelyVisible());
            owner.onMarkupChanged(); // this could have changed the bbox, and it can be expensive to compute
        }
    }

    @Override
    @MireMexInternalAPI
    public void onAggregatorVisibilityChanged() {
        // Called when the network's visibility changes; this element's own flag stays as it is and
        // only the graphic is refreshed.
        if (graphicCreated) {
            omGraphic.setVisible(isEffectivelyVisible());
            owner.onMarkupChanged(); // this could have changed the bbox, and it can be expensive to compute
        }
    }

    @Override
    protected AbstractMarkupAggregator<?> getAggregator() {
        // The network acts as the visibility aggregator; this is null until attachToNetwork runs.
        return network;
    }

    @Override
    public Agent getSpace() {
        return (Agent) owner.getPresentable();
    }

    /**
     * Remove this object from the space markup presentation
     */
    @Override
    public void remove() {
        Shape owner = getOwnerShape();
        if (owner != null) ((ShapeGISMap) owner).remove(this);
    }

    /**
     * Sets the color to be used in drawing this markup element.
     * Setting the color to {@code null} will make the element transparent (invisible).
     *
     * @param linePaint color to be used (or {@code null} for invisible)
     */
    public void setLineColor(Paint linePaint) {
        // Objects.equals makes repeated null a no-op too. A null paint leaves the element drawn
        // transparent.
        if (Objects.equals(linePaint, this.linePaint)) return; // save some virtual function calls and dependencies

        this.linePaint = linePaint;
        // The SVG export writes "stroke" only once this flag has been set.
        addSvgFlags(DefaultStyles.SVG_STROKE_COLOR);

        // update the graphic, if it exists
        if (graphicCreated) {
            omGraphic.setLinePaint(linePaint);
            // The map is refreshed only when the graphic is shown.
            if (omGraphic.isVisible()) owner.onMarkupChanged(); // out of excessive care
        }
    }

    /**
     * Returns the color of this element.
     *
     * @return color
     */
    public Color getLineColor() {
        // A Texture paint yields null here; use getLineTexture for it.
        return linePaint instanceof Color ? (Color) linePaint : null;
    }

    /**
     * Returns the texture of this element or {@code null} if it has a color.
     *
     * @return texture
     */
    public Texture getLineTexture() {
        return linePaint instanceof Texture ? (Texture) linePaint : null;
    }

    /**
     * Returns width of the line.
     * In case of {@link GISNode}, it is also the width of point.
     * Value is in pixels.
     *
     * @return line/point width
     */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.PIXEL)
    public double getLineWidth() {
        return lineWidth;
    }

    /**
     * Sets the width of the line of this element.
     * In case of {@link GISNode}, it affects the width of the point symbol it is drawn with.
     * Value is in pixels.
     *
     * @param lineWidth new line/point width
     */
    public void setLineWidth(double lineWidth) {
        // The width is not validated; any value that differs exactly is applied.
        if (this.lineWidth == lineWidth) return; // save some virtual function calls and dependencies

        this.lineWidth = lineWidth;
        addSvgFlags(DefaultStyles.SVG_STROKE_STYLE);

        // update the graphic, if it exists
        if (graphicCreated) {
            // The stroke is rebuilt from both width and style, so changing one keeps the other.
            omGraphic.setStroke(DefaultStyles.createStroke((float) this.lineWidth, lineStyle, false)); // OK to set it to non-visible object
            if (omGraphic.isVisible()) owner.onMarkupChanged(); // out of excessive care
        }
    }

    /**
     * Sets the line style of this markup element.
     *
     * @param lineStyle line style
     */
    public void setLineStyle(LineStyle lineStyle) {
        if (this.lineStyle == lineStyle) return;

        this.lineStyle = lineStyle;
        addSvgFlags(DefaultStyles.SVG_STROKE_STYLE);

        // update the graphic, if it exists
        if (graphicCreated) {
            omGraphic.setStroke(DefaultStyles.createStroke((float) lineWidth, lineStyle, false));
            if (omGraphic.isVisible()) owner.onMarkupChanged();
        }
    }

    /**
     * Returns line style of the markup element.
     */
    public LineStyle getLineStyle() {
        return lineStyle;
    }

    @Deprecated
    void applyStyle(OMGraphic omGraphic) {
        // Initial (default) settings:
        omGraphic.setLineType(3); // great-circle line type
        omGraphic.setLinePaint(linePaint);
        omGraphic.setStroke(DefaultStyles.createStroke((float) lineWidth, lineStyle, false));
    }

    /**
     * Gets the omGraphic object associated with this element (internal use).
     *
     * @param create if {@code true} and omGraphic didn't exist, it will be created and connected
     *
     * @return omGraphic object or {@code null} (if hidden markup object had the graphic not created previously)
     */
    @Deprecated
    @MireMexInternalAPI
    public OMGraphic getOmGraphic(boolean create) {
        // The graphic is created at most once. With create false nothing is built, so an element
        // hidden from the start returns null.
        if (omGraphic == null) {
            if (create) {
                graphicCreated = true;
                omGraphic = createOMGraphicObject();
                // AppObject links the graphic back to its element for getFromOMGraphic, so a fresh
                // graphic must not already be linked.
                if (omGraphic.getAppObject() != null) error("Created Graphic should have null 'AppObject'");
                omGraphic.setAppObject(this); // aha, circular reference
                // The new graphic takes the current effective visibility immediately.
                omGraphic.setVisible(isEffectivelyVisible());
            }
        }

        return omGraphic;
    }

    /**
     * Creates a relevant OMGraphic.
     *
     * @return newly created OMGraphic
     */
    @MireMexInternalAPI
    public abstract OMGraphic createOMGraphicObject();

    /**
     * Returns the markup object from this {@link OMGraphic} (reversal to {@link #getOmGraphic(boolean)}).
     * Returns {@code null}, if not linked.
     * @param g OMGraphic
     * @return the markup element linked to the graphic
     */
    @MireMexInternalAPI
    public static GISMarkupElement getFromOMGraphic(OMGraphic g) {
        // Graphics not linked to a markup element yield null.
        Object ao = g.getAppObject();
        return ao instanceof GISMarkupElement ? (GISMarkupElement) ao : null;
    }

    @Override
    protected Shape getOwnerShape() {
        return owner;
    }

    @Override
    protected void collectSvgAttributes(List<String> keys, List<String> values) {
        super.collectSvgAttributes(keys, values);
        // Width and dash array share one flag because the dash array is computed from the width.
        if (hasSvgFlags(DefaultStyles.SVG_STROKE_STYLE)) {
            DefaultStyles.addAttribute(keys, values, "stroke-width", lineWidth);
            DefaultStyles.addAttribute(
                    keys, values, "stroke-dasharray", SharedUtils.svgStrokeDashArray((float) lineWidth, lineStyle)
            );
        }

        if (hasSvgFlags(DefaultStyles.SVG_STROKE_COLOR)) {
            DefaultStyles.addAttribute(keys, values, "stroke", linePaint);
        }
    }
}
