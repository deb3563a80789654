package com.miremex.engine;

import com.miremex.engine.gui.IExperimentHost;
import com.miremex.engine.internal.SnapshotInputStream;
import com.miremex.engine.presentation.LineStyle;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.TextAlignment;
import com.miremex.engine.presentation.ViewArea;

import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Something that can be shown by the experiment host: an agent or an experiment. It owns its
 * presentation (the top-level group of shapes), the group of its model elements (icons of events,
 * statecharts, ...) and its named view areas.
 */
public abstract class Presentable implements Serializable {

    private static final long serialVersionUID = -3305212522932117342L;

    /** Solid line style */
    public static final LineStyle LINE_STYLE_SOLID = LineStyle.LINE_STYLE_SOLID;
    /** Dashed line style */
    public static final LineStyle LINE_STYLE_DASHED = LineStyle.LINE_STYLE_DASHED;
    /** Left text alignment */
    public static final TextAlignment ALIGNMENT_LEFT = TextAlignment.ALIGNMENT_LEFT;

    /**
     * Pixels per metre of a presentable that has no space scale of its own
     */
    @MireMexInternalAPI
    public static final double DEFAULT_PIXELS_PER_METER = 10;

    private ShapeTopLevelPresentationGroup presentationShape;
    private ShapeModelElementsGroup modelElementsShape;
    private final Map<String, ViewArea> viewAreas = new LinkedHashMap<>();

    /**
     * Returns the engine this presentable belongs to
     */
    public abstract Engine getEngine();

    /**
     * Returns the host of the experiment this presentable is shown in
     */
    public IExperimentHost getExperimentHost() {
        return getEngine().getExperimentHost();
    }

    /**
     * Returns the experiment this presentable belongs to
     */
    public Experiment<?> getExperiment() {
        return getEngine().getExperiment();
    }

    /**
     * Returns the top-level group of the shapes of this presentable; an empty group until the
     * generated code sets one
     */
    public ShapeTopLevelPresentationGroup getPresentationShape() {
        if (presentationShape == null) {
            presentationShape = new ShapeTopLevelPresentationGroup(this, true, 0, 0, 0, 0);
        }
        return presentationShape;
    }

    /**
     * Sets the top-level group of the shapes; called by the generated code
     */
    @MireMexInternalCodegenAPI
    public void setPresentationShape_xjal(ShapeTopLevelPresentationGroup presentationShape) {
        this.presentationShape = presentationShape;
    }

    /**
     * Returns the group of the model elements of this presentable, or null
     */
    public ShapeModelElementsGroup getModelElementsShape() {
        return modelElementsShape;
    }

    /**
     * Sets the group of the model elements; called by the generated code
     */
    @MireMexInternalCodegenAPI
    public void setModelElementsShape_xjal(ShapeModelElementsGroup modelElementsShape) {
        this.modelElementsShape = modelElementsShape;
    }

    /**
     * Registers a named view area of this presentable; called by the generated code
     */
    @MireMexInternalCodegenAPI
    public void addViewArea_xjal(String name, ViewArea viewArea) {
        viewAreas.put(name, viewArea);
    }

    /**
     * Puts the named view areas of this presentable into the given map
     */
    public void getViewAreas(Map<String, ViewArea> map) {
        map.putAll(viewAreas);
    }

    /**
     * Returns the number of pixels per metre of this presentable's space
     */
    @MireMexInternalAPI
    public double getPixelsPerMeter_xjal() {
        return DEFAULT_PIXELS_PER_METER;
    }

    /**
     * Converts a length in pixels of this presentable's space into the given units
     */
    public double toLengthUnits(double pixels, LengthUnits units) {
        return LengthUnits.METER.convertTo(pixels / getPixelsPerMeter_xjal(), units);
    }

    /**
     * Converts a length given in the given units into pixels of this presentable's space
     */
    public double toPixels(double length, LengthUnits units) {
        return units.convertTo(length, LengthUnits.METER) * getPixelsPerMeter_xjal();
    }

    /**
     * Returns the current model time in the given units
     */
    public double time(TimeUnits units) {
        return getEngine().time(units);
    }

    /**
     * Reads the data this presentable wrote into a snapshot in its own way. Presentables without
     * such data read nothing.
     */
    @MireMexInternalAPI
    public void readCustomData(SnapshotInputStream in) throws IOException, ClassNotFoundException {
    }
}
