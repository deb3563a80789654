package com.miremex.engine.gis;

import com.miremex.engine.MireMexInternalAPI;

import java.io.Serializable;

/**
 * A result of a geographic search, as the search service described it: its id in the map data,
 * name, address, category and type. Kept in the search cache, so it is serializable.
 */
@MireMexInternalAPI
public abstract class GISMarkupDescriptor implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Long id;
	private final String name;
	private final String address;
	private final String category;
	private final String type;

	protected GISMarkupDescriptor(Long id, String name, String address, String category, String type) {
		this.id = id;
		this.name = name;
		this.address = address;
		this.category = category;
		this.type = type;
	}

	/** The id of the entry in the map data, or null when unknown */
	public Long getId() {
		return id;
	}

	/** The name (display name) of the entry */
	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public String getCategory() {
		return category;
	}

	public String getType() {
		return type;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + name + "]";
	}
}
