/*
 * Extends OpenMap's AreaHandler so political areas are built lazily. Every lookup first calls
 * ensureInitialized, which reruns initialize with the stored prefix and properties, loads the
 * graphics once, attaches their attribute records, and groups the graphics into PoliticalArea
 * entries keyed by the upper-cased information line. Calling initialize from outside clears the
 * flag, so the next lookup rebuilds the areas. Point lookups fetch graphics in a small longitude
 * strip at the point. They map each graphic's shape index to a key through the info file or DBF
 * model, then resolve the keys with findPoliticalArea.
 */
package com.miremex.engine.internal.presentation;

import com.bbn.openmap.layer.shape.SpatialIndex;
import com.bbn.openmap.layer.shape.areas.AreaHandler;
import com.bbn.openmap.layer.shape.areas.PoliticalArea;
import com.bbn.openmap.omGraphics.DrawingAttributes;
import com.bbn.openmap.omGraphics.OMGraphic;
import com.bbn.openmap.omGraphics.OMGraphicList;
import com.bbn.openmap.proj.Projection;
import com.bbn.openmap.util.Debug;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class PoliticalAreaHandler extends AreaHandler
{
    /**
     * Set only at the end of ensureInitialized and cleared by every initialize call.
     */
    private boolean initialized = false;

    public PoliticalAreaHandler(SpatialIndex spatialIndex, DrawingAttributes defaultAttributes)
    {
        super(spatialIndex, defaultAttributes);
    }

    @Override
    public void initialize(String prefix, Properties props)
    {
        // Clearing the flag before delegating means the next lookup rebuilds the area table.
        initialized = false;
        super.initialize(prefix, props);
    }

    @Override
    public PoliticalArea findPoliticalArea(String informationLine)
    {
        ensureInitialized();
        if (politicalAreas != null)
        {
            if (informationLine == null)
            {
                return null;
            }
            // Upper-casing and interning matches how determinePoliticalAreas stores keys, so
            // "France" and "FRANCE" both find the entry stored under "FRANCE".
            String simple = informationLine.toUpperCase().intern();
            return (PoliticalArea) politicalAreas.get(simple);
        }

        // Reached when politicalAreas is still null even after initialization has run.
        Debug.error("AreaHandler: initialization failed for " + originalPrefix + "\n\tNo data will be displayed");
        return null;
    }

    @Override
    public Hashtable determinePoliticalAreas(OMGraphicList omgList, Hashtable ph)
    {
        // key keeps its original case and becomes the area's identifier, while side is the
        // upper-cased map key.
        String side = null;
        String key = null;
        Map appMap;
        Object appObj;

        if (omgList != null)
        {
            for (int i = 0, max = omgList.size(); i < max; i++)
            {
                OMGraphic omg = omgList.getOMGraphicAt(i);
                appObj = omg.getAttributes();
                if (appObj == null)
                {
                    if (Debug.debugging("verbose"))
                    {
                        Debug.error("AreaHandler: Caught a null app object for graphic #" + i);
                    }
                    continue;
                }
                else if (appObj instanceof Map)
                {
                    appMap = (Map) appObj;
                    Object value = appMap.get("Information Line");
                    // String.valueOf turns a missing attribute into "null", so graphics without an
                    // information line are grouped under the key "NULL".
                    key = String.valueOf(value);

                    side = String.valueOf(value);
                    side = side.toUpperCase().intern();

                    if (Debug.debugging("areas"))
                    {
                        Debug.output("AreaHandler: looking at " + key + ", " + side);
                    }
                }
                else if (appObj instanceof String)
                {
                    key = (String) appObj;
                    side = key.toUpperCase().intern();

                    if (Debug.debugging("areas"))
                    {
                        Debug.output("AreaHandler: String app object, looking at " + side);
                    }
                }
                else
                {
                    System.err.println("AreaHandler: Unidentified app object type " + appObj);
                    if (Debug.debugging("verbose"))
                    {
                        Debug.output("AreaHandler: Unidentified app object type " + appObj);
                    }
                    continue;
                }

                // The first graphic for a key creates the area and later ones are added to it; ph
                // is changed in place and also returned.
                PoliticalArea currPa = (PoliticalArea) ph.get(side);
                if (currPa == null)
                {
                    currPa = new PoliticalArea(key, side);
                    ph.put(side, currPa);
                }
                currPa.addGraphic(omg);
            }

            if (Debug.debugging("areas"))
            {
                Debug.output("AreaHandler: Finished determinePoliticalAreas: " + ph.size() + " areas defined.");
            }
        }

        return ph;
    }

    public PoliticalArea[] getAreasAt(double lat, double lon, Projection proj)
    {
        ensureInitialized();

        // The set removes keys that several graphics share, so each area appears once in the
        // result.
        Set<String> uniqueKeys = new HashSet<String>(1);

        // The query covers a single latitude and a longitude strip from 0.0005 below to 0.0051
        // above the given point.
        OMGraphicList omgs = getGraphics((float) lat, (float) lon - 0.0005F, (float) lat, (float) lon + 0.0051F, proj);

        for (int i = 0; i < omgs.size(); i++)
        {
            OMGraphic omg = omgs.getOMGraphicAt(i);
            Integer index = (Integer) omg.getAttribute("SHAPE_INDEX_ATTRIBUTE");
            String someKey = (index == null ? null : getKeyForIndex(index));
            if (someKey != null)
            {
                uniqueKeys.add(someKey.toUpperCase().intern());
            }
        }

        // Sized for every key, then trimmed to the keys that resolve; with 3 keys of which 2
        // resolve, the result is a new array of 2. Its order follows HashSet iteration, not map
        // order.
        PoliticalArea[] areas = new PoliticalArea[uniqueKeys.size()];
        int validCount = 0;
        for (String someKey : uniqueKeys)
        {
            PoliticalArea someArea = findPoliticalArea(someKey);
            if (someArea != null)
            {
                areas[validCount++] = someArea;
            }
        }

        if (validCount < areas.length)
        {
            PoliticalArea[] oldAreas = areas;
            areas = new PoliticalArea[validCount];
            System.arraycopy(oldAreas, 0, areas, 0, validCount);
        }

        return areas;
    }

    public PoliticalArea getAreaAt(double lat, double lon, Projection proj)
    {
        ensureInitialized();

        // Returns the area of the first graphic in list order whose index and key resolve, or null
        // if none does.
        PoliticalArea area = null;

        OMGraphicList omgs = getGraphics((float) lat, (float) lon - 0.0005F, (float) lat, (float) lon + 0.0051F, proj);

        for (int i = 0; i < omgs.size(); i++)
        {
            try
            {
                OMGraphic omg = omgs.getOMGraphicAt(i);
                Integer index = (Integer) omg.getAttribute("SHAPE_INDEX_ATTRIBUTE");

                if (index == null)
                {
                    continue;
                }
                String someKey = getKeyForIndex(index);
                if (someKey == null)
                {
                    continue;
                }
                area = findPoliticalArea(someKey);
                if (area == null)
                {
                    continue;
                }
                break;
            }
            catch (NullPointerException e) {}
        }

        return area;
    }

    private void ensureInitialized()
    {
        // Rebuilds when the table is missing or when initialize has cleared the flag.
        if ((politicalAreas == null ) || !initialized)
        {
            Debug.message("areas", "AreaHandler: initializing graphic attributes");
            initialize(originalPrefix, originalProperties);

            // Graphics are loaded and given their records only while omgraphics is null.
            if (omgraphics == null)
            {
                omgraphics = getGraphics();
                // The DBF model is used when present; otherwise records come from the info file.
                if (dbfModel != null)
                {
                    loadDbfModelIntoGraphics(omgraphics);
                }
                else
                {
                    infoFile.loadIntoGraphics(omgraphics);
                }
            }

            // Fills politicalAreas in place; the returned table is the same object, so the result
            // is not needed.
            determinePoliticalAreas(omgraphics, politicalAreas);

            initialized = true;

            Debug.message("areas", "AreaHandler: completed initialization");
        }
    }

    public void loadDbfModelIntoGraphics(OMGraphicList graphics)
    {
        // Shape indices are 1-based, hence idx - 1; a graphic without an index throws
        // NullPointerException and is skipped without a message.
        if (graphics != null && dbfModel.getRowCount() > 0)
        {
            // Make attribute lists from the model.
            for (int i = 0, n = graphics.size(); i < n; i++)
            {
                try
                {
                    OMGraphic g = graphics.getOMGraphicAt(i);
                    Integer idx = (Integer) g.getAttribute("SHAPE_INDEX_ATTRIBUTE");
                    g.putAttribute("SHAPE_DBF_INFO_ATTRIBUTE", dbfModel.getRecord(idx - 1));
                }
                catch (ClassCastException e)
                {
                    // Cast failures are printed only while "shape" debugging is on.
                    if (Debug.debugging("shape"))
                    {
                        e.printStackTrace();
                    }
                }
                catch (NullPointerException e) {}
            }
        }
    }

    public Collection<PoliticalArea> getAllAreas()
    {
        ensureInitialized();
        // A read-only view backed by the map, so a later rebuild shows through it.
        return Collections.unmodifiableCollection(politicalAreas.values());
    }

    /**
     * Looks in the info file first and falls back to the DBF model, reading column keyIndex of
     * record index - 1. Non-string DBF values are turned into strings, and a non-string info-file
     * value yields null through the caught cast.
     */
    public String getKeyForIndex(Integer index)
    {
        try
        {
            if (infoFile != null)
            {
                List rec = infoFile.getRecord(index - 1);

                if (rec != null)
                {
                    return (String) rec.get(keyIndex);
                }
            }
            else if (dbfModel != null)
            {
                Object val = dbfModel.getValueAt(index - 1, keyIndex);
                if (val == null)
                {
                    return null;
                }

                if (val instanceof String)
                {
                    return (String) val;
                }
                return val.toString();
            }
        }
        catch (ClassCastException e) {}

        return null;
    }
}
