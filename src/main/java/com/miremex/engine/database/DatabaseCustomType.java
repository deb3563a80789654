/*
 * Describes a column whose values have a special kind, given by its category, table name, column
 * name and reference. createEnum builds an OPTIONS_LIST column that carries a reference, and
 * createCode builds a CODE column whose reference is null.
 */
package com.miremex.engine.database;

import com.miremex.engine.MireMexInternalAPI;

@MireMexInternalAPI
public class DatabaseCustomType {
	private final DatabaseColumnTypeEnum category;
	private final String tableName;
	private final String columnName;
	/**
	 * Set only for OPTIONS_LIST columns made by createEnum; null for CODE columns.
	 */
	private final String reference;
	
	public static DatabaseCustomType createEnum(String tableName, String columnName, String reference) {
		return new DatabaseCustomType(DatabaseColumnTypeEnum.OPTIONS_LIST, tableName, columnName, reference);
	}

	public static DatabaseCustomType createCode(String tableName, String columnName) {
		return new DatabaseCustomType(DatabaseColumnTypeEnum.CODE, tableName, columnName, null);
	}
	
	public DatabaseCustomType(DatabaseColumnTypeEnum category, String tableName, String columnName, String reference) {
		this.category = category;
		this.tableName = tableName;
		this.columnName = columnName;
		this.reference = reference;
	}
	
	public DatabaseColumnTypeEnum getCategory() {
		return category;
	}
	
	public String getTableName() {
		return tableName;
	}
	
	public String getColumnName() {
		return columnName;
	}
	
	public String getReference() {
		return reference;
	}
}
