package com.miremex.engine.presentation;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.gui.SVGCommand;

import java.util.List;

/**
 * An element that the animation client draws: it writes itself as SVG commands
 * ("C" create, "U" update, "D" delete) under its non-zero id.
 */
@MireMexInternalAPI
public interface SVGElement
{
  /**
   * Returns the id of the element at the client, 0 while it has none.
   */
  long getSVGId();

  /**
   * Adds to {@code commands} the commands that create or update this element.
   * @param commands the commands of the frame
   * @param drawMode the draw mode of the parent
   * @param isRun whether only public elements are drawn
   * @param parent the parent element
   * @param nextSibling the sibling drawn just before this element, or {@code null} if it comes first
   * @return {@code parent} when this element was drawn directly under it (so that it is the sibling
   *         of the next element), another element or {@code null} otherwise ({@code null}: nothing drawn)
   */
  SVGElement updateSVGProperties(List<SVGCommand> commands, ShapeDrawMode drawMode, boolean isRun, SVGElement parent, SVGElement nextSibling);

  /**
   * Forgets the client-side state, so that the next update creates the element in full.
   */
  void resetSVGState();

  /**
   * Returns the element with the given id among this element and its children, or {@code null}.
   */
  SVGElement findSVGElement(long id);

  /**
   * Handles an action the user took on this element at the client.
   */
  void executeUserAction(String userEventId);

  /**
   * Removes this element from the client image of the given former owner.
   */
  void removeSVGFromOwner(Shape oldOwner);

  /**
   * Called when the visibility of the aggregator (level, group) of this element changes.
   */
  void onAggregatorVisibilityChanged();
}
