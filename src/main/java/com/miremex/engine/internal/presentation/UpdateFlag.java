package com.miremex.engine.internal.presentation;

import com.miremex.engine.MireMexInternalAPI;

/**
 * Dirty flags of the arrow properties of lines.
 */
@MireMexInternalAPI
public final class UpdateFlag
{
  /** A changed arrow: all arrow attributes are sent again. */
  public static final int SET_SVG_COMMAND_ALL_CHANGED_DISCARDED = DefaultStyles.DIRTY_ARROW;

  private UpdateFlag()
  {
  }
}
