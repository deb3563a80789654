package com.miremex.engine.markup;

/**
 * End of a path: its beginning (source) or its end (target).
 */
public enum PathEndType {
	BEGIN, END
}
