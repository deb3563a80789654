package com.miremex.engine.markup.rail;

import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.SharedUtils;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Creates the data sources through which railway tracks and switches hand the moving of trains to
 * the rail library. The library provides an implementation of this interface as a
 * {@link ServiceLoader} service; the engine holds none.
 */
public interface IRailLibraryDataSourceFactory {

	/**
	 * Creates the data source of the given markup element: a {@link TrackDataSource} for a
	 * railway track, a {@link SwitchDataSource} for a railway switch.
	 *
	 * @param markup the railway track or switch
	 * @return a new data source
	 */
	Object createDataSource(Object markup);

	/**
	 * Creates the data source of the given markup element with the factory of the loaded rail
	 * library.
	 *
	 * @param markup the railway track or switch
	 * @param optional <code>true</code> to return <code>null</code> rather than fail when no rail
	 *            library is loaded
	 * @return a new data source, or <code>null</code> (only if <code>optional</code>)
	 */
	static Object create(Object markup, boolean optional) {
		IRailLibraryDataSourceFactory factory = Loaded.FACTORY;
		if (factory == null) {
			if (optional) {
				return null;
			}
			throwRailLibNotLoadedError();
		}
		return factory.createDataSource(markup);
	}

	/**
	 * Throws the error reported when an operation needs the rail library and none is loaded.
	 */
	static void throwRailLibNotLoadedError() {
		throw new IllegalStateException(SharedUtils.formatSafe(Messages.LIBRARY_NOT_LOADED, IRailLibraryDataSourceFactory.class.getName()));
	}

	/**
	 * Holds the factory found on the class path, looked up once.
	 */
	final class Loaded {
		static final IRailLibraryDataSourceFactory FACTORY;

		static {
			Iterator<IRailLibraryDataSourceFactory> it = ServiceLoader.load(IRailLibraryDataSourceFactory.class).iterator();
			FACTORY = it.hasNext() ? it.next() : null;
		}

		private Loaded() {
		}
	}
}
