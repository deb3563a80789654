package com.miremex.engine.markup;

import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;

/**
 * Defines the Path end and the type of the end.
 */
public class PathEnd<T> {
	
	private final T path;
	private final PathEndType type;
	
	/**
	 * Default ctor
	 * @param path	path; never null
	 * @param type path end type. May be null.
	 * @throws RuntimeException if path is null
	 */
	public PathEnd( T path, PathEndType type ) {
		// A null path is rejected here, which is why getPath never returns null. The type is
		// stored as given, null included.
		if(path == null) {
			throw EngineUtilities.formatRuntimeError(Messages.NULL_PARAMETER, "road");
		}
		this.path = path;
		this.type = type;
	}
	
	/**
	 * Destination path
	 * @return	never null
	 */
	public T getPath() {
		return this.path;
	}
	
	/**
	 * Path end type.
	 * @return May be null.
	 */
	public PathEndType getType() {
		return this.type;
	}
}
