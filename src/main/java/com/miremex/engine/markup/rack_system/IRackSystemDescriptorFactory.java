package com.miremex.engine.markup.rack_system;

import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.SharedUtils;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Creates the descriptors through which storages hand the storing and retrieving of agents to the
 * rack system library. The library provides an implementation of this
 * interface as a {@link ServiceLoader} service; the engine holds none.
 */
public interface IRackSystemDescriptorFactory {

	/**
	 * Creates a new descriptor of the given type.
	 *
	 * @param descriptorType the descriptor interface, e.g. {@link IStorageDescriptor}
	 * @return a new descriptor, never <code>null</code>
	 */
	<D> D createDescriptor(Class<D> descriptorType);

	/**
	 * Creates a descriptor of the given type with the factory of the loaded material handling
	 * library.
	 *
	 * @param descriptorType the descriptor interface
	 * @return a new descriptor
	 * @throws IllegalStateException if no rack system library is loaded
	 */
	static <D> D create(Class<D> descriptorType) {
		return create(descriptorType, false);
	}

	/**
	 * Creates a descriptor of the given type with the factory of the loaded material handling
	 * library.
	 *
	 * @param descriptorType the descriptor interface
	 * @param optional <code>true</code> to return <code>null</code> rather than fail when no
	 *            rack system library is loaded
	 * @return a new descriptor, or <code>null</code> (only if <code>optional</code>)
	 * @throws IllegalStateException if no rack system library is loaded and the descriptor
	 *             is not optional
	 */
	static <D> D create(Class<D> descriptorType, boolean optional) {
		IRackSystemDescriptorFactory factory = Loaded.FACTORY;
		if (factory == null) {
			if (optional) {
				return null;
			}
			throw new IllegalStateException(SharedUtils.formatSafe(Messages.LIBRARY_NOT_LOADED, IRackSystemDescriptorFactory.class.getName(), descriptorType.getSimpleName()));
		}
		return factory.createDescriptor(descriptorType);
	}

	/**
	 * Holds the factory found on the class path, looked up once.
	 */
	final class Loaded {
		static final IRackSystemDescriptorFactory FACTORY;

		static {
			Iterator<IRackSystemDescriptorFactory> it = ServiceLoader.load(IRackSystemDescriptorFactory.class).iterator();
			FACTORY = it.hasNext() ? it.next() : null;
		}

		private Loaded() {
		}
	}
}
