package com.miremex.engine.internal;

import com.miremex.engine.MireMexInternalAPI;

/**
 * Base of the optional helper of a simulation experiment, which
 * {@code ExperimentSimulation.ep_xjal()} loads by name when it is on the class path.
 */
@MireMexInternalAPI
public abstract class SimulationHelper
{
  protected SimulationHelper()
  {
  }
}
