package com.miremex.engine.markup.rack_system;

import com.miremex.engine.markup.Storage;

/**
 * A storage system of the rack system library that groups storages (as their
 * {@link com.miremex.engine.markup.RackUnitAggregator}) and decides how they are animated.
 */
public interface IStorageSystem {

	/**
	 * Returns <code>true</code> if the agents of the given storage are animated in the simplified
	 * way (slot shifting of flow racks).
	 *
	 * @param storage a storage of this system
	 * @return <code>true</code> for simplified animation
	 */
	boolean isSimplifiedAnimation(Storage storage);
}
