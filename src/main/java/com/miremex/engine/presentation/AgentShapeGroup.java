/*
 * Keeps one shape per agent in an insertion-ordered map and presents those shapes as one shape
 * group. Hit testing, SVG command preparation, SVG state reset and SVG element lookup all walk the
 * map's values in insertion order. The inherited element list is replaced by an empty one, and the
 * list-style add, insert, remove, get-by-index, indexOf, clear and copy operations overridden in
 * this class all throw UnsupportedOperationException, so the map holds the group's content.
 */
package com.miremex.engine.presentation;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Presentable;
import com.miremex.engine.gui.SVGCommand;
import com.miremex.engine.internal.AgentShapeContainer;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class of {@link ShapeGroup}s which hold one shape per {@link Agent}.
 * 
 * @param <S> type of the shapes held in this group
 */
@MireMexInternalAPI
abstract class AgentShapeGroup<S extends Shape> extends ShapeGroup implements AgentShapeContainer {

    private static final long serialVersionUID = -7823786006829427094L;

    /**
     * Insertion-ordered map from each agent to its shape. Its iteration order sets the order of
     * hit tests, SVG commands and element lookup, and its size is what size() reports instead of
     * an element count.
     */
    final Map<Agent, S> shapesByAgent = new LinkedHashMap<>();

    public AgentShapeGroup(Presentable owner) {
        super(owner);
    }

    @Override
    public int size() {
        return shapesByAgent.size();
    }

    /**
     * Returns null when the agent has no shape in this group.
     */
    public S get(Agent agent) {
        return shapesByAgent.get(agent);
    }

    /**
     * Returns the map's live key view, so agents later added to or removed from the map show up in
     * it without a new call.
     */
    @MireMexInternalAPI
    public Collection<Agent> getAgents_xjal() {
        return shapesByAgent.keySet();
    }

    /**
     * A point hits the group as soon as any agent's shape contains it, and an empty group contains
     * no point.
     */
    @Override
    boolean containsPoint(double x, double y) {
        for (S s : shapesByAgent.values()) {
            if (s.contains(x, y)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean isDisplayed() {
        return isVisible();
    }

    @Override
    protected boolean prepareSVGCommands(List<SVGCommand> commands, ShapeDrawMode drawMode, boolean isRun) {
        boolean result = false;
        // The requested draw mode is intersected with the group's own draw mode before it is
        // passed to every shape.
        drawMode = getDrawMode().intersection(drawMode);
        for (Shape shape : shapesByAgent.values()) {
            // The non-short-circuit |= makes each shape update its SVG properties even after an
            // earlier shape has already reported a change. The result is true if at least one
            // shape returned a non-null value.
            result |= shape.updateSVGProperties(commands, drawMode, isRun, this, null) != null;
        }
        return result;
    }

    @MireMexInternalAPI
    @Override
    public void resetSVGState() {
        super.resetSVGState();
        for (S shape : shapesByAgent.values()) {
            shape.resetSVGState();
        }
    }

    /**
     * The group's own element is checked before the agent shapes, which are searched in map order.
     * The first match wins, and null means that no element has that id.
     */
    @MireMexInternalAPI
    @Override
    public SVGElement findSVGElement(long svgId) {
        SVGElement e = super.findSVGElement(svgId);
        if (e != null) {
            return e;
        }
        for (S shape : shapesByAgent.values()) {
            e = shape.findSVGElement(svgId);
            if (e != null) {
                return e;
            }
        }
        return null;
    }

    /**
     * The inherited element list is always empty and immutable, because the shapes live in the map
     * instead.
     */
    @MireMexInternalAPI
    @Override
    protected List<Object> createElementList(int requiredCapacity) {
        return Collections.emptyList();
    }

    //
    // The list-modifying operations below are not supported by this group.
    //

    @Override
    @Deprecated
    public void clear() {
        // The list-style operations from here down throw, because content is held per agent in the
        // map and not in the inherited element list.
        throw new UnsupportedOperationException();
    }

    @Deprecated
    public void initialize_xjal(Object... params) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public Object get(int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public int indexOf(Object o) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public void add(Shape shape) {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    public void add(int callId) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public void add(ReplicatedShape<?> shape) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public void insert(int index, Shape shape) {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    public void insert(int index, int callId) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public void insert(int index, ReplicatedShape<?> shape) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public boolean remove(Shape shape) {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    public boolean remove(int callId) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public boolean remove(ReplicatedShape<?> shape) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    protected Shape copyWithGroup(ShapeGroup p) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public void add(Light3D light) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public boolean remove(Light3D light) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public void add(Camera3D camera) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public boolean remove(Camera3D camera) {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    void addAt(int callId) {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    boolean removeAt(int callId) {
        throw new UnsupportedOperationException();
    }

}
