/*
 * A markup curve that reports its errors as plain RuntimeExceptions and enforces a two-phase life:
 * it can be changed only before initialize, and it can be used only after.
 */
package com.miremex.engine.markup;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.SharedUtils;

@MireMexInternalAPI
public class Curve<T extends AbstractMarkupSegment> extends AbstractCurve<T> {
  private static final long serialVersionUID = -5906910948330977244L;

  @Override
  RuntimeException newError(String message) {
    return new RuntimeException(message);
  }

  @Override
  RuntimeException newFormattedError(String messageFormat, Object... args) {
    return new RuntimeException(SharedUtils.formatSafe(messageFormat, args));
  }

  @Override
  void ensureInitialized() {
    if (!isInitialized()) {
      throw newError(Messages.CURVE_NOT_INITIALIZED);
    }
  }

  @Override
  void checkModifiable() {
    if (isInitialized()) {
      throw newError(Messages.CURVE_ALREADY_INITIALIZED);
    }
  }

  @Override
  public void initialize() {
    super.initialize();
  }
}
