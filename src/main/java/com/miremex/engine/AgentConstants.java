/*
 * Collects short aliases for engine types in one interface. Each field is implicitly public,
 * static and final, and holds either a class literal of an extension interface or a constant of an
 * engine or markup enum. Any class that implements the interface can then use the bare name. No
 * field adds a value of its own; each refers to an existing object.
 */
package com.miremex.engine;

import com.miremex.engine.markup.ConveyorDirection;
import com.miremex.engine.markup.LiftPlatformDrawingType;
import com.miremex.engine.markup.OverheadCraneDrawingType;
import com.miremex.engine.markup.OverheadCraneGirderDrawingType;
import com.miremex.engine.markup.PathDrawingType;

/**
 * Constants available to agents by their simple names: extension interfaces, space, layout,
 * network and neighborhood types, message delivery types, common units and markup types.
 */
public interface AgentConstants {

    // extension interfaces
    Class<ExtAgentContinuous> EXT_AGENT_CONTINUOUS = ExtAgentContinuous.class;
    /**
     * Each class literal is typed Class<T> rather than Class<?>, so a generic method taking a
     * Class<T> argument can infer T from it without a cast.
     */
    Class<ExtAgentInteractive> EXT_AGENT_INTERACTIVE = ExtAgentInteractive.class;
    Class<ExtAgentDiscrete> EXT_AGENT_DISCRETE = ExtAgentDiscrete.class;
    Class<ExtAgentGIS> EXT_AGENT_GIS = ExtAgentGIS.class;
    Class<ExtEnvironmentInteractive> EXT_ENVIRONMENT_INTERACTIVE = ExtEnvironmentInteractive.class;
    Class<ExtEnvironmentContinuous> EXT_ENVIRONMENT_CONTINUOUS = ExtEnvironmentContinuous.class;
    Class<ExtEnvironmentDiscrete> EXT_ENVIRONMENT_DISCRETE = ExtEnvironmentDiscrete.class;
    Class<ExtEnvironmentGIS> EXT_ENVIRONMENT_GIS = ExtEnvironmentGIS.class;
    Class<ExtSpace> EXT_SPACE = ExtSpace.class;

    // space types
    SpaceType SPACE_CONTINUOUS = SpaceType.SPACE_CONTINUOUS;
    /**
     * These aliases are the enum instances themselves, so comparing with == against
     * SpaceType.SPACE_DISCRETE or its alias gives the same result.
     */
    SpaceType SPACE_DISCRETE = SpaceType.SPACE_DISCRETE;
    SpaceType SPACE_GIS = SpaceType.SPACE_GIS;

    // layout types
    LayoutType LAYOUT_RANDOM = LayoutType.LAYOUT_RANDOM;
    LayoutType LAYOUT_USER_DEFINED = LayoutType.LAYOUT_USER_DEFINED;
    LayoutType LAYOUT_RING = LayoutType.LAYOUT_RING;
    LayoutType LAYOUT_ARRANGED = LayoutType.LAYOUT_ARRANGED;
    LayoutType LAYOUT_SPRING_MASS = LayoutType.LAYOUT_SPRING_MASS;
    /**
     * The default is a second name for LAYOUT_USER_DEFINED, so DEFAULT_LAYOUT_TYPE ==
     * LAYOUT_USER_DEFINED holds; pointing it at another layout changes the default without
     * touching the other constants.
     */
    LayoutType DEFAULT_LAYOUT_TYPE = LAYOUT_USER_DEFINED;

    // network types
    NetworkType NETWORK_USER_DEFINED = NetworkType.NETWORK_USER_DEFINED;
    NetworkType NETWORK_RANDOM = NetworkType.NETWORK_RANDOM;
    NetworkType NETWORK_ALL_IN_RANGE = NetworkType.NETWORK_ALL_IN_RANGE;
    NetworkType NETWORK_RING_LATTICE = NetworkType.NETWORK_RING_LATTICE;
    NetworkType NETWORK_SMALL_WORLD = NetworkType.NETWORK_SMALL_WORLD;
    NetworkType NETWORK_SCALE_FREE = NetworkType.NETWORK_SCALE_FREE;

    // neighborhood types
    NeighborhoodType NEIGHBORHOOD_MOORE = NeighborhoodType.NEIGHBORHOOD_MOORE;
    NeighborhoodType NEIGHBORHOOD_EUCLIDEAN = NeighborhoodType.NEIGHBORHOOD_EUCLIDEAN;

    // message delivery types
    MessageDeliveryType ALL = MessageDeliveryType.ALL;
    /**
     * These names carry no type prefix. A class that also inherits a field named ALL or RANDOM
     * from another interface gets an ambiguous-reference compile error on the bare name.
     */
    MessageDeliveryType ALL_CONNECTED = MessageDeliveryType.ALL_CONNECTED;
    MessageDeliveryType RANDOM = MessageDeliveryType.RANDOM;
    MessageDeliveryType RANDOM_CONNECTED = MessageDeliveryType.RANDOM_CONNECTED;
    MessageDeliveryType ALL_NEIGHBORS = MessageDeliveryType.ALL_NEIGHBORS;
    MessageDeliveryType RANDOM_NEIGHBOR = MessageDeliveryType.RANDOM_NEIGHBOR;

    // units
    LengthUnits METER = LengthUnits.METER;
    TimeUnits SECOND = TimeUnits.SECOND;
    SpeedUnits MPS = SpeedUnits.MPS;
    AccelerationUnits MPS_SQ = AccelerationUnits.MPS_SQ;

    // markup types
    ConveyorDirection CONVEYOR_FORWARD = ConveyorDirection.CONVEYOR_FORWARD;
    ConveyorDirection CONVEYOR_BACKWARD = ConveyorDirection.CONVEYOR_BACKWARD;
    LiftPlatformDrawingType LIFT_PLATFORM_FLAT = LiftPlatformDrawingType.LIFT_PLATFORM_FLAT;
    /**
     * Bridge and gantry are two values of one enum, so a single OverheadCraneDrawingType variable
     * chooses between them.
     */
    OverheadCraneDrawingType OVERHEAD_CRANE_BRIDGE = OverheadCraneDrawingType.OVERHEAD_CRANE_BRIDGE;
    OverheadCraneDrawingType OVERHEAD_CRANE_GANTRY = OverheadCraneDrawingType.OVERHEAD_CRANE_GANTRY;
    OverheadCraneGirderDrawingType OVERHEAD_CRANE_GIRDER_DOUBLE_TIE = OverheadCraneGirderDrawingType.OVERHEAD_CRANE_GIRDER_DOUBLE_TIE;
    PathDrawingType PATH_LINE = PathDrawingType.PATH_LINE;
    PathDrawingType PATH_DASHEDLINE = PathDrawingType.PATH_DASHEDLINE;
    PathDrawingType PATH_RAILROAD = PathDrawingType.PATH_RAILROAD;
}
