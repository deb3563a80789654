package com.miremex.engine.connectivity;

/**
 * Streaming mode of an Excel database connection: large workbooks are read or written row by row
 * instead of being held in memory whole.
 */
public enum DatabaseExcelStreamingMode {

	/**
	 * The workbook is read in streaming mode.
	 */
	READ,

	/**
	 * The workbook is written in streaming mode.
	 */
	WRITE
}
