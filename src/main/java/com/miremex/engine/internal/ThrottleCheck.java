/*
 * Counts checked agents whose top-level class package is outside the reserved names, and returns a
 * limit message once the count passes MAX_COUNT.
 */
package com.miremex.engine.internal;

import com.miremex.engine.Agent;
import com.miremex.engine.Utilities;
import com.miremex.engine.internal.presentation.SharedUtils;

/**
 * Throttling after about 50K agents whose classes are outside the reserved packages
 */
public class ThrottleCheck extends AgentCheck
{
  private static final long serialVersionUID = -8319105248678481369L;
  
  private static final int MAX_COUNT = 50027;
  
  private int count = 0;
  
  @Override
  public String check(Agent agent) 
  {
    if (!EngineUtilities.RESERVED_NAMES.contains(EngineUtilities.getTopLevelClassOf(agent).getPackage().getName()))
      count++;
    // Null means the agent is allowed; the count only falls through reset or copyFrom, so once
    // past the limit every later check returns the message.
    return count <= MAX_COUNT ? null : SharedUtils.formatSafe(Messages.AGENT_LIMIT_EXCEEDED, 5 * (int) Utilities.sqr(100.0));
  }
  
  public void copyFrom(AgentCheck check) {
    // Copies the count only from another ThrottleCheck; any other check starts the count from
    // zero.
    if (check instanceof ThrottleCheck)
      count = ((ThrottleCheck)check).count;
    else
      count = 0;
  }
  
  public void reset() {
    count = 0;
  }
}
