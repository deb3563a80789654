package com.miremex.engine.markup;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.gui.SVGCommand;
import com.miremex.engine.presentation.SVGElement;
import com.miremex.engine.presentation.ShapeDrawMode;

import java.util.List;
import java.util.stream.Stream;

/**
 * A markup aggregator placed on a level as one of its markups (a network of some kind). It has no
 * drawing of its own: it is drawn by its elements and is initialized by the level.
 */
@MireMexInternalAPI
public interface LevelMarkupAggregator extends LevelMarkup {

	/**
	 * Returns the elements of this aggregator.
	 */
	@MireMexInternalAPI
	Stream<? extends AbstractMarkup> elementsInternal();

	/**
	 * Initializes this aggregator when the level initializes its markups.
	 */
	@Override
	@MireMexInternalAPI
	default void postInitialize() {
		initializeInternal();
	}

	@Override
	default SVGElement updateSVGProperties(List<SVGCommand> svgCommands, ShapeDrawMode parentDrawMode, boolean uiMode, SVGElement parentInherited, SVGElement parentExplicit) {
		elementsInternal().forEach(e -> e.updateSVGProperties(svgCommands, parentDrawMode, uiMode, parentInherited, parentExplicit));
		return parentInherited;
	}

	@Override
	default void resetSVGState() {
		elementsInternal().forEach(AbstractMarkup::resetSVGState);
	}

	@Override
	default SVGElement findSVGElement(long svgElementId) {
		return elementsInternal().map(e -> e.findSVGElement(svgElementId)).filter(e -> e != null).findFirst().orElse(null);
	}
}
