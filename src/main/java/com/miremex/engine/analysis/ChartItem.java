package com.miremex.engine.analysis;

import com.miremex.engine.MireMexInternalAPI;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 *  Base class for all types of chart items.
 * 
 */
public class ChartItem implements Serializable {

	private static final long serialVersionUID = -6143680076835645392L;

	/**
	 * Starts at 0, and subclasses increment it on every content change. Readers detect a
	 * modification by comparing against a version they saw earlier.
	 */
	protected long version = 0;
	
	/**
	 * Updates the chart item. Does nothing by default.
	 */
	public void update() {};
	
	/**
	 * Gets the version of this chart item. This version is incremented each time the content is modified.
	 * 
	 * @return modification version
	 */
	public long getVersion() {
		return version;
	};

	/**
	 * Returns the contents of the chart item as a list of rows, each row being a list of cells.
	 *  
	 * @return the contents of the chart item
	 */
	@MireMexInternalAPI
	protected List<List<Object>> getPlainDataTable() {
		// The default is an empty table. Subclasses holding data override this.
		return new ArrayList<List<Object>>();
	};
}
