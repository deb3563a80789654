/*
 * An AreaShapeLayer that swaps in a PoliticalAreaHandler and its own drawing attributes.
 * setProperties lets the superclass load its settings first. It then copies the loaded attributes
 * into a subclass whose setTo recurses into graphic lists and fills only polygons. Finally it
 * builds the handler with those attributes and the same properties.
 */
package com.miremex.engine.internal.presentation;

import com.bbn.openmap.dataAccess.shape.EsriPolygon;
import com.bbn.openmap.layer.shape.areas.AreaHandler;
import com.bbn.openmap.layer.shape.areas.AreaShapeLayer;
import com.bbn.openmap.omGraphics.DrawingAttributes;
import com.bbn.openmap.omGraphics.OMGraphic;
import com.bbn.openmap.omGraphics.OMGraphicList;
import com.bbn.openmap.omGraphics.OMPoint;
import com.bbn.openmap.omGraphics.OMPoly;
import com.bbn.openmap.omGraphics.geom.NonRegional;

import java.util.Iterator;
import java.util.Properties;

public class PoliticalAreaLayer extends AreaShapeLayer
{
    private static final long serialVersionUID = -1807449527919960084L;

    @Override
    public void setProperties(String prefix, Properties props)
    {
        super.setProperties(prefix, props);
        // Anonymous subclass that overrides only how attributes are applied to a graphic.
        DrawingAttributes attr = new DrawingAttributes()
        {
            @Override
            public void setTo(OMGraphic omg, boolean guiUpdate)
            {
                if (omg == null)
                {
                    return;
                }

                // A list gets no attributes itself; each member is handled on its own, including
                // nested lists.
                if (omg instanceof OMGraphicList)
                {
                    for (Iterator it = ((OMGraphicList) omg).iterator(); it.hasNext();)
                    {
                        OMGraphic graphic = (OMGraphic) it.next();
                        setTo(graphic, guiUpdate);
                    }
                    return;
                }

                setOMGraphicEdgeAttributes(omg);

                // Fill is applied only to Esri polygons and closed OMPolys, so lines and points
                // keep their current fill.
                if (omg instanceof EsriPolygon
                    || (omg instanceof OMPoly && ((OMPoly) omg).isPolygon()))
                {
                    // The pattern alone is used when there is no fill paint or it is clear;
                    // otherwise the paint is applied with the pattern as a texture mask.
                    if (fillPattern != null &&
                        (fillPaint == null || isClear(fillPaint)))
                    {
                        omg.setFillPaint(fillPattern);
                    }
                    else
                    {
                        omg.setFillPaint(fillPaint);
                        omg.setTextureMask(fillPattern);
                    }
                }

                omg.setMatted(matted);
                omg.setMattingPaint(mattingPaint);

                if (omg instanceof OMPoint)
                {
                    ((OMPoint) omg).setRadius(pointRadius);
                    ((OMPoint) omg).setOval(pointOval);
                }

                if (guiUpdate)
                {
                    // The fill-paint choice is offered in the GUI only for graphics that are not
                    // NonRegional.
                    enableFillPaintChoice = !(omg instanceof NonRegional);
                    resetGUI();
                }
            }
        };
        // Copies the values that super.setProperties loaded into the new instance before replacing
        // the old one, so those settings are kept.
        drawingAttributes.setTo(attr);
        drawingAttributes = attr;
        // Built after the swap so the handler gets the custom attributes, and it replaces whatever
        // handler the superclass had set.
        areas = new PoliticalAreaHandler(spatialIndex, drawingAttributes);
        areas.setProperties(prefix, props);
    }

    public PoliticalAreaHandler getPoliticalAreaHandler()
    {
        // The cast holds once setProperties has installed a PoliticalAreaHandler.
        return (PoliticalAreaHandler) super.getAreas();
    }

    @Override
    public AreaHandler getAreas()
    {
        return getPoliticalAreaHandler();
    }
}
