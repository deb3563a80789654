/*
 * Contract for components that can be started, stopped, queried and reset.
 */
package com.miremex.engine.internal;

public interface Lifecycle {

  public abstract void start();

  public abstract void stop();

  public abstract boolean isActive();

  public abstract void reset();

}
