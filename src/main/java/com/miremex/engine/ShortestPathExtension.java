/*
 * Network movement that supplies GIS shortest-path data: createPathData returns a new
 * GISShortestPathData from resetLogState on every call, and both constructors defer to the parent.
 */
package com.miremex.engine;

import com.miremex.engine.markup.GISNode;
import com.miremex.engine.markup.GISRoute;
import com.miremex.engine.markup.GISShortestPathData;
import com.miremex.engine.markup.ShortestPathData;

class ShortestPathExtension extends NetworkMovement {
    private static final long serialVersionUID = 6226981800188199527L;

    ShortestPathExtension(AgentMovement copy) {
        super(copy);
    }

    ShortestPathExtension(MovingExtension ext) {
        super(ext);
    }

    ShortestPathData<GISNode, GISRoute> resetLogState() {
        return new GISShortestPathData();
    }

    @Override
    IPathData createPathData() {
        return resetLogState();
    }
}
