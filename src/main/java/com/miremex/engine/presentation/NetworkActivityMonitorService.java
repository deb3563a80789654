package com.miremex.engine.presentation;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the network connections of the engine that are in progress.
 */
public final class NetworkActivityMonitorService
{
  private static final AtomicInteger activeConnections = new AtomicInteger();

  private NetworkActivityMonitorService()
  {
  }

  /**
   * Registers a connection that starts now; close the handler when it ends.
   * @return the handler of the connection
   */
  public static NetworkConnectionHandler createNetworkConnectionStatusMonitor()
  {
    activeConnections.incrementAndGet();
    return new NetworkConnectionHandler();
  }

  /**
   * @return the number of connections in progress
   */
  public static int getActiveConnectionCount()
  {
    return activeConnections.get();
  }

  static void connectionClosed()
  {
    activeConnections.decrementAndGet();
  }
}
