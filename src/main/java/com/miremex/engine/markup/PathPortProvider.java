package com.miremex.engine.markup;

/**
 * A path that can create {@link NetworkPort}s at its ends.
 */
public interface PathPortProvider {

	/**
	 * Creates the port at the given end of this path.
	 */
	NetworkPort createPortInternal(PathEndType type);

	/**
	 * Creates the port at the given end of the given path (this one).
	 */
	default NetworkPort createPortFor(IPath<?> path, PathEndType type) {
		return createPortInternal(type);
	}

	/**
	 * Creates the port at the given end of the given path (this one) and pairs it with the given existing port.
	 */
	default NetworkPort createPortFor(IPath<?> path, PathEndType type, NetworkPort existingPort) {
		NetworkPort port = createPortFor(path, type);
		port.setPairedPort(existingPort);
		return port;
	}
}
