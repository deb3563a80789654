/*
 * Base agent check whose check returns null and whose reset and copyFrom do nothing, leaving real
 * behavior to subclasses.
 */
package com.miremex.engine.internal;

import com.miremex.engine.Agent;

import java.io.Serializable;

public class AgentCheck implements Serializable {
  private static final long serialVersionUID = 5722032448937610499L;
  
  public String check(Agent agent) { return null; }
  
  public void reset() {}

  public void copyFrom(AgentCheck check) {}
}
