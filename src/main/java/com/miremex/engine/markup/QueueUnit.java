package com.miremex.engine.markup;

/**
 * A queue of a service: a line ({@link QueuePath}) or an area ({@link QueueArea}) where
 * pedestrians wait to be served.
 */
public interface QueueUnit {
}
