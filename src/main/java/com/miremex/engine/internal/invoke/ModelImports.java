/*
 * Holds the optional ModelProperties and reads import strings from them: model-wide imports, or
 * per-agent imports keyed by IMPORTS_AGENT_ plus the class's simple name. Both getters return null
 * until properties are set.
 */
package com.miremex.engine.internal.invoke;

import com.miremex.engine.ModelProperties;
import com.miremex.engine.ModelPropertyName;

public final class ModelImports {

	public static final boolean DEBUG = false;
	
	/**
	 * Size limit of Invoker's compiled-class cache.
	 */
	public static final int MAX_ENTRIES = 200;
	
	private ModelProperties properties;

	ModelImports() {
	}

	public ModelProperties getProperties() {
		return properties;
	}

	void setProperties(ModelProperties properties) {
		this.properties = properties;
	}

	public String getModelImports() {
		if (properties == null) return null;
		return properties.getStringProperty(ModelPropertyName.IMPORTS_MODEL);
	}

	public String getAgentImports(Class<?> clazz) {
		if (properties == null) return null;
		return properties.getStringProperty(ModelPropertyName.IMPORTS_AGENT_ + clazz.getSimpleName());
	}

}
