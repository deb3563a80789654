package com.miremex.engine.presentation;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Marks a network connection as active from its creation by
 * {@link NetworkActivityMonitorService#createNetworkConnectionStatusMonitor()} until it is closed.
 */
public final class NetworkConnectionHandler implements AutoCloseable
{
  private final AtomicBoolean open = new AtomicBoolean(true);

  NetworkConnectionHandler()
  {
  }

  /**
   * Ends the connection; closing again does nothing.
   */
  @Override
  public void close()
  {
    if (open.compareAndSet(true, false))
    {
      NetworkActivityMonitorService.connectionClosed();
    }
  }
}
