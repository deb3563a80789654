package com.miremex.engine.presentation;

import com.miremex.engine.AgentList;
import com.miremex.engine.LinkToAgentCollection;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Presentable;
import com.miremex.engine.Utilities;

import java.util.function.BiConsumer;

/**
 * The kinds of model elements shown by {@link ShapeModelPrimitives}.
 */
@MireMexInternalAPI
public enum ModelElementTypeUtils
{
  EMBEDDED_AGENT_ICON,
  EMBEDDED_POPULATION_ICON,
  FLOW,
  TRAFFIC_LIGHT,
  PARAMETER_STATIC,
  VARIABLE,
  STOCK,
  LINK_TO_CONTAINER,
  LINK_TO_AGENTS;

  /**
   * Reads the current value of the element and returns its text for the client, or {@code null}
   * when it equals the text sent last and {@code forced} is {@code false}. A new text is handed to
   * {@code change} to be kept as the last one sent.
   * <p>
   * The text of a population or link collection is its size; of an embedded agent or a link to
   * the container, whether it is set; of a number, its formatted value; of anything else, its
   * {@code toString()}.
   * @param owner the presentable that holds the element
   * @param descriptor the descriptor of the element
   * @param lastSent the text sent last, or {@code null}
   * @param change receives the descriptor and the new text
   * @param forced whether the text is returned even when unchanged
   */
  String computeUpdate(Presentable owner, ModelElementDescriptorUtils descriptor, Object lastSent,
                       BiConsumer<ModelElementDescriptorUtils, Object> change, boolean forced)
  {
    Object value = descriptor.readValue(owner);
    String text;
    switch (this)
    {
      case EMBEDDED_POPULATION_ICON:
        text = value == null ? "0" : String.valueOf(((AgentList<?>) value).size());
        break;
      case LINK_TO_AGENTS:
        text = value == null ? "0" : String.valueOf(((LinkToAgentCollection<?, ?>) value).size());
        break;
      case EMBEDDED_AGENT_ICON:
      case LINK_TO_CONTAINER:
        text = String.valueOf(value != null);
        break;
      default:
        text = value instanceof Number ? Utilities.format(((Number) value).doubleValue()) : String.valueOf(value);
        break;
    }
    if (!forced && text.equals(lastSent))
    {
      return null;
    }
    change.accept(descriptor, text);
    return text;
  }
}
