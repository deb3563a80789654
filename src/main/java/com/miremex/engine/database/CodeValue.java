/*
 * Wraps a code string and runs it through Utilities.executeExpression with any arguments, either
 * untyped or with a result class, and the result type is inferred at the call site.
 */
package com.miremex.engine.database;

import com.miremex.engine.Utilities;

import java.io.Serializable;

public class CodeValue implements Serializable {
	
	private static final long serialVersionUID = -2522950561325422291L;
	
	private final Utilities utilities;
	private final String code;
	
	public CodeValue(Utilities utilities, String code) {
		this.utilities = utilities;
		this.code = code;
	}
	
	public <T> T execute(Object... args) {
		return utilities.executeExpression(code, args); 
	}
	
	public <T> T execute(Class<T> clazz, Object... args) {
		return utilities.executeExpression(clazz, code, args); 
	}
	
	public String getCode() {
		return code;
	}

}
