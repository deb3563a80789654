/*
 * Models a continuous space of a given width, height and optional z-height that holds agents,
 * builds an "all in range" network among them and positions them by one of several layouts. A
 * static initializer registers one factory under four extension keys, so a request for any of them
 * creates this environment. The factory reports a space-type conflict if the owner already has an
 * interactive environment. Space size can only be set while no agents are registered. Registering
 * an agent places it at random only when the layout is random; otherwise agents keep their
 * position until applyLayout repositions all of them.
 */
package com.miremex.engine;

import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.SharedUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * Implementation of Environment for continuous model
 */
class ContinuousEnvironment extends NetworkEnvironment implements ExtEnvironmentContinuous {
	
	private static final long serialVersionUID = 7934630660900105402L;

	static {
		// One factory instance serves all four registrations below; it reports an error naming
		// both space types when an interactive environment already exists on the owner.
		AgentExtensionFactory f = new AgentExtensionFactory() {
			public ExtEnvironmentContinuous createEnvironment(Agent owner) {
				ExtEnvironmentInteractive e = owner.tryExt(EXT_ENVIRONMENT_INTERACTIVE);
				if (e != null) {
					owner.error(Messages.SPACE_TYPE_CONFLICT, e.getSpaceType().formatName(),
									          SPACE_CONTINUOUS.formatName());				
				}				
				return new ContinuousEnvironment(owner);
			}
			@Override
			public AgentExtension create(Agent owner) {
				return createEnvironment(owner);
			}
		};
		AgentExtensionFactory.register(EXT_ENVIRONMENT_CONTINUOUS, f); 
		AgentExtensionFactory.register(ExtEnvironmentWithLayout.class, f); 
		AgentExtensionFactory.register(ExtEnvironmentWithMetrics.class, f); 
		AgentExtensionFactory.register(EXT_ENVIRONMENT_INTERACTIVE, f);
	}
	
	/**
	 * Computed once when the class loads, so supportsInterface_xjal is a plain set lookup.
	 */
	private static final Set<Class<?>> supportedInterfaces  = getSupportedInterfaces_xjal(ContinuousEnvironment.class);
	
	@Override
	@MireMexInternalAPI
	public boolean supportsInterface_xjal(Class<?> type) {
		return supportedInterfaces.contains(type);
	}

	/**
	 * Default range used by connectAllInRange_xjal until setNetworkAllInRange changes it.
	 */
	private double networkRange = 50;
	
	private double width = 500;
	private double height = 500;
	private double zHeight = 0;
	
	LayoutType layoutType = DEFAULT_LAYOUT_TYPE;
	
	public ContinuousEnvironment(Agent owner) {
		super(owner);
	}
	
	@Override
	public void setNetworkAllInRange(double range) {
		// Zero is accepted; because connectAllInRange_xjal uses a strict comparison, a zero range
		// links no agents.
		if (range < 0) throw new RuntimeException(Messages.NEGATIVE_CONNECTION_RANGE);
 		setNetworkType_xjal(NETWORK_ALL_IN_RANGE);
 		this.networkRange = range;
	}

	@Override
	public double getNetworkConnectionRange() {
		return networkRange;
	}
	
	/**
	 * Tests each unordered pair once: for the i-th agent a fresh iterator skips the first i+1
	 * agents, so only later agents are checked, relying on agents() iterating in the same order
	 * each time. Squared distances avoid square roots, and the test is strict: with range 50 the
	 * limit is 2500, so a pair exactly 50 apart is not connected.
	 */
	@Override
	public void connectAllInRange_xjal() {		
		int i = 0;
		double radiusSquare = networkRange*networkRange;
		Collection<Agent> agents = agents();
		for (Agent a : agents) {			
			Iterator<Agent> it = agents.iterator();
			for (int j=0; j<=i; j++) it.next();
			while (it.hasNext()) {		       
		        Agent b = it.next();
		        if (a.ext(EXT_AGENT_CONTINUOUS).distanceToSq(b)<radiusSquare)
		        	a.connectTo(b);				
			}
			i++;			
		}		
	}
	
	@Override
	@MireMexInternalAPI
	public void register_xjal(Agent a) {
		super.register_xjal(a);
		a.setSpace(agent);
		// Only the random layout places an agent on registration; other layouts leave it where it
		// is until applyLayout runs.
		switch (layoutType) {
			case LAYOUT_RANDOM :
				placeRandomly(a);
				break;
		}
	}

	
	@Override
	public SpaceType getSpaceType() {
		return SPACE_CONTINUOUS;
	}
	
	@Override
	public void setupSpace(double newWidth, double newHeight) {
		setupSpace(newWidth, newHeight, 0);
	}
	
	@Override
	public void setupSpace(double newWidth, double newHeight, double newZHeight) {
		verifyNoAgents();
		// Written as a negated ">= 0" test so that NaN sizes are rejected along with negative
		// ones.
		if (!(newWidth >= 0 && newHeight >= 0 && newZHeight >= 0)) throw new RuntimeException(Messages.NEGATIVE_SPACE_SIZE);
		width = newWidth;
		height = newHeight;
		zHeight = newZHeight;
	}

	@Override
	public double spaceWidth() {
		return width;
	}

	@Override
	public double spaceHeight() {
		return height;
	}

	@Override
	public double spaceZHeight() {
		return zHeight;
	}
	
	@Override
	public Point randomPointOfSpace() {
		return new Point(agent.uniform(width), agent.uniform(height), agent.uniform(zHeight));
	}

	@Override
	public void setLayoutType(LayoutType type) {
		if (type == null) error(Messages.NULL_ARGUMENT, "type");
		layoutType = type;
	}

	@Override
	public LayoutType getLayoutType() {
		return layoutType;
	}
	
	@Override
	public void applyLayout() {
		int agentsNum = size();
		// Radius of the ring and of the spring-mass start circle, centred at (lenScale, lenScale);
		// for a 500 by 300 space it is 150.
		double lenScale = Math.min(width, height) / 2;
		int i;

		Collection<Agent> agents = agents();

		switch (layoutType) {
	      case LAYOUT_RANDOM : // it means - now we have a random layout, so we need to redistribute agents
	    	agent.prepareRandomLayout();
	        for (Agent a : agents) {
	        	a.ext(EXT_AGENT_CONTINUOUS).stop();
	          	placeRandomly(a);
	        }
	        break;

	      case LAYOUT_USER_DEFINED :
	          break;

	      case LAYOUT_RING :
	    	  	i = 0;
	    	  	for (Agent a : agents) {
	    	  		a.ext(EXT_AGENT_CONTINUOUS).stop();
	    	  		// Agent i sits at angle 2πi/n, so agents are evenly spaced starting from the
	    	  		// rightmost point; with 4 agents and lenScale 250 they land at (500,250),
	    	  		// (250,500), (0,250), (250,0).
	    	  		a.setXY(lenScale + lenScale * Math.cos(i * 2*Math.PI / agentsNum),
	    	  			     lenScale + lenScale * Math.sin(i * 2*Math.PI / agentsNum));
	    	  		i++;
	    	  	}
	    	  	break;
	      case LAYOUT_ARRANGED :

	        // grid dimensions follow the aspect ratio of the space
	        int columns = (int) Math.sqrt(agentsNum * (height/width));
	        int rows = (int) Math.sqrt(agentsNum * (width/height));

	        // Grows the grid by the smallest step that fits all agents. Example in a 500 by 500
	        // space with 10 agents: both start at 3, 9 < 10; adding one to either gives 12 ≥ 10
	        // and the two products are equal, so the last branch makes rows 4.
	        if (columns*rows < agentsNum)
	        {
	          if ((columns+1)*rows<agentsNum && columns*(rows+1)<agentsNum)
	          {
	            // we don't have place for all agents in current configuration
	            columns++;
	            rows++;
	          }
	          else if ((columns+1)*rows>=agentsNum && columns*(rows+1)<agentsNum)
	          {
	            columns++;
	          }
	          else if ((columns+1)*rows<agentsNum && columns*(rows+1)>=agentsNum)
	          {
	            rows++;
	          }
	          else if ((columns+1)*rows<columns*(rows+1))
	          {
	            // choose the smaller grid
	            columns++;
	          }
	          else
	          {
	            rows++;
	          }
	        }
	        // distance between pairs of neighbour agents
	        double dx = (rows==1) ? 0 : width/(rows-1);
	        double dy = (columns==1) ? 0 : height/(columns-1);

	        i = 0;
	        for (Agent a : agents) {
	        	a.ext(EXT_AGENT_CONTINUOUS).stop();
	        	// i % rows picks the column position along x and i / rows the line along y,
	        	// filling the grid line by line.
	        	a.setXY( (i % rows)*dx, (i / rows)*dy );
	        	i++;
	        }
	        break;
	      case LAYOUT_SPRING_MASS:
	    	    i = 0;

	    	    // parameters for algorithm
	    	    int k = 10; // iterations number
	    	    double[] dxd = new double[agentsNum];
	    	    double[] dyd = new double[agentsNum]; // nodes moves
	    	    double[] vxd = new double[agentsNum];
	    	    double[] vyd = new double[agentsNum]; // nodes velocities
	    	    double x1d ,y1d; // point for current iteration
	    	    double s, segLen, repulsion;
	    	    // Spring rest length and repulsion cut-off both scale with the space; with
	    	    // lenScale 250 they are 31.25 and 15.625.
	    	    double r0 = lenScale / 8; // normal range of spring
	    	    double rLimit = lenScale / 16; // range of repulsion force
	    	    double c = 0.03; // spring stiffness
	    	    double cr = 0.08; // modulus for repulsion force
	    	    double sigma = 0.5; // 0 - system has no inertia, 1 - system has no damping (for damping fraction)
	    	    double maxX = Double.NEGATIVE_INFINITY;
	    	    double minX = Double.POSITIVE_INFINITY;
	    	    double maxY = Double.NEGATIVE_INFINITY;
	    	    double minY = Double.POSITIVE_INFINITY;

	    	    // place agents on a circle
	    	    for (Agent a1 : agents) {
	    	    	x1d = lenScale + lenScale * Math.cos(i * 2*Math.PI / agentsNum);
	    	    	y1d = lenScale + lenScale * Math.sin(i * 2*Math.PI / agentsNum);
	    	    	a1.ext(EXT_AGENT_CONTINUOUS).stop();
		    		a1.setXY(x1d,y1d);
	    	    	i++;
	    	    }


	    	    for (; k>0; k--) {
	    	    // find displacement for every node
	    	      // first step - find displacement based on spring force (stiffness)
	    	      i = 0;
	    	      for (Agent a1 : agents) {
	    	    	  ExtAgentInteractive ag1Int = a1.ext(EXT_AGENT_INTERACTIVE);
	    	    	  ExtAgentContinuous ag1Cont = a1.ext(EXT_AGENT_CONTINUOUS);

	    	    	  dxd[i] = 0;
	    	    	  dyd[i] = 0;
	    	    	  // Spring term: s = c·(r0 − d) along the unit vector from the neighbour to
	    	    	  // a1, so too-close neighbours push apart and far ones pull together. With r0
	    	    	  // 31.25 and d 100, s is about −2.06, moving a1 toward the neighbour.
	    	    	  // Neighbours without a continuous extension are ignored.
	    	    	  if (ag1Int.getConnectionsNumber()>0) {
	    	    		  for (Agent ag2 : ag1Int.getConnections()) {
	    	    			  if (ag2.tryExt(EXT_AGENT_CONTINUOUS) != null) {
	    	    				  x1d = a1.getX() - ag2.getX();
	    	    				  y1d = a1.getY() - ag2.getY();
	    	        			  segLen = ag1Cont.distanceTo(ag2);

	    	        			  s = c * (r0-segLen);
	    	        			  dxd[i] += s*x1d/segLen;
	    	        			  dyd[i] += s*y1d/segLen;
	    	        		  }
	    	        	  }
	    	          }
	    	         i++;
	    	      }

	    	      // second step - find displacement based on repulsion force
	    	      i = 0;
	    	      for (Agent a1 : agents) {
	    	    	  ExtAgentContinuous ag1Cont = a1.ext(EXT_AGENT_CONTINUOUS);
	    	    	  for (Agent ag2 : agents) {
	    	    		  if (a1 == ag2) continue;
	    	    		  x1d = a1.getX() - ag2.getX();
	    	    		  y1d = a1.getY() - ag2.getY();
	    	        	  segLen = ag1Cont.distanceTo(ag2);
	    	        	  // Repulsion acts only within rLimit and has magnitude cr / max(1, d²),
	    	        	  // which caps it at cr for distances under 1. Every pair is checked, so
	    	        	  // each iteration costs O(n²).
	    	        	  if (segLen > rLimit) continue;
	    	        	  repulsion = cr / Math.max(1, segLen * segLen);
	    	        	  dxd[i] += repulsion*x1d/segLen;
	    	    	      dyd[i] += repulsion*y1d/segLen;
	    	          }

	    	          i++;
	    	      }

	    	      // final step - find agent's speed and set new coordinate
	    	      i = 0;
	    	      maxX = Double.NEGATIVE_INFINITY;
	    	      minX = Double.POSITIVE_INFINITY;
	    	      maxY = Double.NEGATIVE_INFINITY;
	    	      minY = Double.POSITIVE_INFINITY;
	    	      for (Agent a1 : agents) {
	    	          // Damped velocity update, equivalent to v = (1 − sigma)·v + displacement;
	    	          // the bounds were reset above, so after the last iteration they cover the
	    	          // final positions only.
	    	          vxd[i] += dxd[i] - sigma*vxd[i];
	    	          vyd[i] += dyd[i] - sigma*vyd[i];

	    	          x1d = a1.getX() + vxd[i];
	    	          y1d = a1.getY() + vyd[i];
	    	          a1.setXY(x1d, y1d);
	    	          if (x1d < minX) minX = x1d;
	    	          if (x1d > maxX) maxX = x1d;
	    	          if (y1d < minY) minY = y1d;
	    	          if (y1d > maxY) maxY = y1d;
	    	          i++;
	    	      }
	    	    }
	    	    // Resize space
	    	    double xNormScale = (maxX > minX) ? width/(maxX-minX) : 0;
	    	    double yNormScale = (maxY > minY) ? height/(maxY-minY) : 0;

	    	    i = 0;
	    	    for (Agent a : agents) {
	    	    	a.setXY((a.getX()-minX)*xNormScale, (a.getY()-minY)*yNormScale);
	    	    	i++;
	    	    }
				break;

	      default:
	    	  error(Messages.UNSUPPORTED_LAYOUT_TYPE);
		}
	}


	/**
	 * The parameter shadows the owner field, so this.agent supplies the random numbers; z is drawn
	 * only for spaces with non-zero z-height.
	 */
	private void placeRandomly(Agent agent) {
		double x = this.agent.uniform(width);
		double y = this.agent.uniform(height);
		if (zHeight != 0) {
			double z = this.agent.uniform(zHeight);
			agent.setXYZ(x, y, z);	
		} else {
			agent.setXY(x, y);
		}
	}
	
	@Override
	@MireMexInternalAPI
	public String toStringNetwork_xjal() {
		if (getNetworkType() == NETWORK_ALL_IN_RANGE) {
			return SharedUtils.formatSafe(Messages.NETWORK_ALL_IN_RANGE_FORMAT, Utilities.format(networkRange));
		} else {
			return super.toStringNetwork_xjal();
		}
	}
	
	@Override
	@MireMexInternalAPI
	public String toStringSpace_xjal() {
		StringBuilder sb = new StringBuilder(Messages.CONTINUOUS_SPACE_HEADER).append(EngineUtilities.LINE_SEPARATOR);
		sb.append(Messages.WIDTH_LABEL).append(Utilities.format(width)).append(EngineUtilities.LINE_SEPARATOR);;
		sb.append(Messages.HEIGHT_LABEL).append(Utilities.format(height)).append(EngineUtilities.LINE_SEPARATOR);;
		// The z-height line is omitted for planar spaces.
		if (zHeight != 0) sb.append(Messages.Z_HEIGHT_LABEL).append(Utilities.format(zHeight)).append(EngineUtilities.LINE_SEPARATOR);;
		return sb.toString();
	}
}
