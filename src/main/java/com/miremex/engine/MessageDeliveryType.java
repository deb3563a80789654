package com.miremex.engine;

/**
 * To whom a message sent or delivered by an agent goes.
 *
 * @miremex.engine.category Agents And Space
 */
public enum MessageDeliveryType {
    /** Every agent of the environment */
    ALL,
    /** Every agent connected to the sender */
    ALL_CONNECTED,
    /** One random agent of the environment other than the sender */
    RANDOM,
    /** One random agent connected to the sender */
    RANDOM_CONNECTED,
    /** Every neighbor of the sender in a discrete space */
    ALL_NEIGHBORS,
    /** One random neighbor of the sender in a discrete space */
    RANDOM_NEIGHBOR
}
