/*
 * Defines the root shape group of a presentable object's presentation. Markup shapes are appended
 * directly, and markup aggregators other than GIS networks are flattened into their elements. The
 * group rejects every change to its visibility, position, rotation and scale, and it cannot be
 * placed inside another group. For agent presentables it also holds a 3D configuration and records
 * the embedded-object presentation that owns it, keeping the first non-placeholder owner as the
 * original owner.
 */
package com.miremex.engine.presentation;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Point;
import com.miremex.engine.Presentable;
import com.miremex.engine.UtilitiesError;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.presentation.SharedUtils;
import com.miremex.engine.markup.AbstractMarkupAggregator;
import com.miremex.engine.markup.GISNetwork;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.MarkupShape;

import java.util.List;

public class ShapeTopLevelPresentationGroup extends ShapeGroup {

    /**
     * <p>Constructs the group of the shapes of the presentable object.</p>
     *
     * @param presentable the presentable object
     * @param visible default visibility
     * @param x          the x coordinate of the top-left corner of the bounding rectangle
     * @param y          the y coordinate of the top-left corner of the bounding rectangle
     * @param width      width of the bounding rectangle
     * @param height     height of the bounding rectangle
     * @param shapes     list of shapes
     */
    public ShapeTopLevelPresentationGroup(
            Presentable presentable,
            final boolean visible,
            final double x, final double y, final double width, final double height, Object... shapes) {
        // Agents get combined 2D/3D drawing; any other presentable is drawn in 2D only.
        super(
                presentable,
                presentable instanceof Agent ? ShapeDrawMode.SHAPE_DRAW_2D3D : ShapeDrawMode.SHAPE_DRAW_2D,
                visible,
                x, y, width, height,
                shapes);

        // The 3D configuration exists only for agents, so callers of getConfiguration3D must
        // handle null for other presentables.
        if (presentable instanceof Agent) {
            this.configuration3D = new Configuration3D(this);
        } else {
            this.configuration3D = null;
        }
    }


    private static final long serialVersionUID = -5725917056554505864L;

    /**
     * Appends straight to the element list without the dispatch done in addElement.
     */
    public void add(MarkupShape obj) {
        elements.add(obj);
    }

    /**
     * A level is not kept as a nested element; its elements are copied into this group one by one.
     */
    public void add(Level obj) {
        addAggregator(obj);
    }

    private void addAggregator(AbstractMarkupAggregator<?> obj) {
        // Each element passes through addElement, so aggregators nested inside the aggregator are
        // flattened recursively.
        obj.elementsInternal().forEach(this::addElement);
    }

    @Override
    protected void addElement(Object obj) {
        // Shapes go to the flat list, GIS networks and other non-shape objects fall through to the
        // base group's handling, and every remaining aggregator is flattened.
        if (obj instanceof MarkupShape) {
            add((MarkupShape) obj);
            return;
        } else
            if (obj instanceof AbstractMarkupAggregator && !(obj instanceof GISNetwork)) {
                addAggregator((AbstractMarkupAggregator<?>) obj);
            } else
                super.addElement(obj);
    }

    public void insert(int position, MarkupShape obj) {
        elements.add(position, obj);
    }

    /**
     * The shape's owner is discarded only when the shape was actually in the list, so removing an
     * absent shape leaves it untouched and returns false.
     */
    public boolean remove(MarkupShape obj) {
        boolean res = elements.remove(obj);
        if (res)
            obj.discardOwner();
        return res;
    }

    @Override
    public List<Object> getShapes() {
        return super.getShapes();
    }

    @Override
    void setGroup(ShapeGroup v) {
        // A top-level group is always the root of its hierarchy; the message names the
        // embedded-object presentation type.
        throw new UnsupportedOperationException(SharedUtils.formatSafe(Messages.topLevelGroupSetGroupUnsupported, ShapeEmbeddedObjectPresentation.class.getSimpleName()));
    }

    /**
     * presentation 3D configuration,
     * only for agents 3D-presentation
     */
    private final Configuration3D configuration3D;

    public ShapeEmbeddedObjectPresentation getOwner() {
        return owner;
    }

    /**
     * @return the first owner assigned that is not a placeholder
     */
    @MireMexInternalAPI public ShapeEmbeddedObjectPresentation getOriginalOwner() {
        return originalOwner;
    }

    public Configuration3D getConfiguration3D() {
        return configuration3D;
    }

    /**
     * Setting the same owner again is a no-op; otherwise the presentable must be an agent. The
     * first owner that is not a placeholder becomes the original owner and is never replaced. The
     * previous owner is still stored when onOwnerChanged runs, so its SVG mark can be cleared
     * before the field is overwritten.
     */
    @MireMexInternalAPI public void setOwner_xjal(ShapeEmbeddedObjectPresentation owner) {
        if (this.owner == owner)
            return;

        if (!(presentable instanceof Agent))
            throw new RuntimeException(Messages.ownerRequiresAgentPresentable);

        if (originalOwner == null) {
            if (!(owner instanceof PlaceholderEmbeddedObjectPresentation))
                originalOwner = owner;
        }
        onOwnerChanged(this.owner, owner);
        this.owner = owner;
    }

    @Override
    void onOwnerChanged(Shape previousOwner, Shape newOwner) {
        if (newOwner != previousOwner)
            removeSVGFromOwner(previousOwner);
    }

    @Override @MireMexInternalAPI
    public void removeSVGFromOwner(Shape previousOwner) {
        // Nothing is done when there is no previous owner or when either side has an svgId of
        // zero.
        if (previousOwner == null || svgId == 0 || previousOwner.svgId == 0)
            return;
        // An svgId of -1 marks a group whose SVG ownership is held by its nested elements. Each
        // SVG child clears its own mark before the group resets to 0. Any other nonzero id raises
        // an internal error.
        if (svgId == -1) {
            // Remove svg owner mark from all nested elements
            for (Object e: elements) {
                if (e instanceof SVGElement)
                    ((SVGElement)e).removeSVGFromOwner(previousOwner);
            }
            svgId = 0;
        } else {
            throw EngineUtilities.presentableError(presentable, "INTERNAL ERROR! Top Level Presentation Shape should not have SVG owner");
        }
    }

    /**
     * Every locked setter below goes through this helper, so they all throw the same exception
     * with the same message.
     */
    private static void throwUnsupported() {
        UnsupportedOperationException ex = new UnsupportedOperationException(Messages.topLevelGroupModificationUnsupported);
        throw UtilitiesError.dropLastFromStack(ex);
    }

    // visibility, rotation, position and scale of the top level group cannot be changed

    @Override @MireMexInternalAPI
    public void setVisible(boolean visible) {
        throwUnsupported();
    }

    @Override @MireMexInternalAPI
    public void setRotation(double angle) {
        throwUnsupported();
    }

    @Override @MireMexInternalAPI
    public void setRotationZ(double angle) {
        throwUnsupported();
    }

    @Override @MireMexInternalAPI
    public void setRotationY(double angle) {
        throwUnsupported();
    }

    @Override @MireMexInternalAPI
    public void setRotationX(double angle) {
        throwUnsupported();
    }

    @Override @MireMexInternalAPI
    public void setZ(double z) {
        throwUnsupported();
    }

    @Override @MireMexInternalAPI
    public void setPos(double x, double y) {
        throwUnsupported();
    }

    @Override @MireMexInternalAPI
    public void setPos(double x, double y, double z) {
        throwUnsupported();
    }

    @Override @MireMexInternalAPI
    public void setPos(Point pos) {
        throwUnsupported();
    }

    @Override @MireMexInternalAPI
    public void setScaleZ(double scaleZ) {
        throwUnsupported();
    }

    @Override @MireMexInternalAPI
    public void setScale(double scaleX, double scaleY, double scaleZ) {
        throwUnsupported();
    }

    @Override @MireMexInternalAPI
    public void setScale(double scale) {
        throwUnsupported();
    }

    @Override @MireMexInternalAPI
    public void setX(double x) {
        throwUnsupported();
    }

    @Override @MireMexInternalAPI
    public void setY(double y) {
        throwUnsupported();
    }

    @Override @MireMexInternalAPI
    public void setScaleX(double scaleX) {
        throwUnsupported();
    }

    @Override @MireMexInternalAPI
    public void setScaleY(double scaleY) {
        throwUnsupported();
    }

    @Override @MireMexInternalAPI
    public void setScale(double scaleX, double scaleY) {
        throwUnsupported();
    }

    // placeholder owners are never recorded as the original owner
    private ShapeEmbeddedObjectPresentation owner;
    /**
     * Stays null until an owner that is not a placeholder is set.
     */
    private ShapeEmbeddedObjectPresentation originalOwner;
}
