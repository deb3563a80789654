package com.miremex.engine.markup;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.gui.SVGCommand;
import com.miremex.engine.presentation.SVGElement;
import com.miremex.engine.presentation.Shape;
import com.miremex.engine.presentation.ShapeDrawMode;

import java.util.List;

/**
 * An animated element that belongs to a markup aggregator (a level, a network, etc.) and follows its lifecycle.
 */
@MireMexInternalAPI
public interface AggregatableAnimationElement {

	/**
	 * Initializes this element. Elements without a lifecycle don't need it.
	 */
	@MireMexInternalAPI
	default void initializeInternal() {
	}

	/**
	 * Called by the aggregator when it is being initialized, after all its elements are initialized.
	 */
	@MireMexInternalAPI
	default void postInitialize() {
	}

	/**
	 * Called when the visibility of the aggregator changes.
	 */
	@MireMexInternalAPI
	default void onAggregatorVisibilityChanged() {
	}

	/**
	 * Returns the id of the SVG element of this element, 0 if there is none (yet).
	 */
	default long getSVGId() {
		return 0;
	}

	/**
	 * Creates or updates the SVG element of this element, see {@link SVGElement}.
	 * Elements without SVG presentation send nothing and return null.
	 */
	default SVGElement updateSVGProperties(List<SVGCommand> svgCommands, ShapeDrawMode parentDrawMode, boolean uiMode, SVGElement parentInherited, SVGElement parentExplicit) {
		return null;
	}

	/**
	 * Forgets the client-side SVG state, so that the next update creates the element again.
	 */
	default void resetSVGState() {
	}

	/**
	 * Returns the SVG element with the given id inside this element, or null.
	 */
	default SVGElement findSVGElement(long svgElementId) {
		return null;
	}

	/**
	 * Executes the user action with the given name (sent from the client).
	 */
	default void executeUserAction(String actionName) {
	}

	/**
	 * Removes the client-side SVG of this element from the given owner shape.
	 */
	default void removeSVGFromOwner(Shape shape) {
	}
}
