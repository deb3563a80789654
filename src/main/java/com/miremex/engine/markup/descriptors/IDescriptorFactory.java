package com.miremex.engine.markup.descriptors;

import java.util.ServiceLoader;

/**
 * Creates the descriptors of markup elements. The library that uses the markup hands in an implementation
 * as a {@link ServiceLoader} service; without one, markup elements get no default descriptor.
 */
public interface IDescriptorFactory {

	/**
	 * Creates a descriptor implementing the given interface, or returns null if this factory doesn't support it.
	 */
	<D> D createDescriptor(Class<D> descriptorType);

	/**
	 * Creates a descriptor of the given type with the first registered factory that supports it;
	 * returns null if there is none.
	 */
	static <D> D create(Class<D> descriptorType) {
		for (IDescriptorFactory factory : ServiceLoader.load(IDescriptorFactory.class)) {
			D descriptor = factory.createDescriptor(descriptorType);
			if (descriptor != null) {
				return descriptor;
			}
		}
		return null;
	}
}
