/*
 * Wraps JDBC statements and result sets and, when tracking is requested, records each wrapper so
 * closeAll can close whatever callers left open. Tracked wrappers receive this tracker and call
 * the untrack methods when they close, which removes them from the lists. The lists are transient
 * and are rebuilt empty on deserialization.
 */
package com.miremex.engine.internal.jdbc;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.connectivity.ResultSet;
import com.miremex.engine.connectivity.Statement;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@MireMexInternalAPI
public class ResourceTracker implements Serializable {
	
	private static final long serialVersionUID = -7821436035926149719L;

	private transient List<Statement> statements = new ArrayList<Statement>();
	private transient List<ResultSet> resultSets = new ArrayList<ResultSet>();
	
	/**
	 * Checks the last element by identity first, since the most recently opened resource is
	 * usually the one being closed; otherwise remove(Object) finds it by equals. An empty list is
	 * left alone.
	 */
	protected static void removeTracked(List<?> collection, Object value) {
		int i = collection.size()-1;
		if(i>=0){
			//first try to check probable last element in array 
			if (collection.get(i) == value) {
				collection.remove(i);
			} else {
				collection.remove(value);
			}
		}
	}
	
	@MireMexInternalAPI
	protected void untrackStatement(Statement statement) {
		removeTracked(statements, statement);
	}
	
	@MireMexInternalAPI
	protected void untrackResultSet(ResultSet resultSet) {
		// The owning statement is closed first; finally ensures the entry is removed even if that
		// close throws.
		try {
			resultSet.getStatement().close();
		} finally {
			removeTracked(resultSets, resultSet);
		}
	}
	
	public void closeAll() {
		// Result sets close before statements. Walking backwards keeps indices valid when a close
		// removes its own entry through untrack.
		for (int i = resultSets.size()-1; i >= 0;--i) {
			resultSets.get(i).close();
		}
		if (!resultSets.isEmpty()) {
			resultSets.clear();
		}
		// StatementWrapper.close calls untrackStatement, which removes the element at i through
		// the last-element path, so the backward walk never skips one.
		for (int i = statements.size()-1; i >= 0;--i) {
			statements.get(i).close();
		}
		if (!statements.isEmpty()) {
			statements.clear();
		}
	}
	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
	    ois.defaultReadObject();
	    // Transient lists come back null after defaultReadObject, so they are recreated empty
	    // here.
	    statements = new ArrayList<>();
	    resultSets = new ArrayList<>();
	}

	public ResultSet wrapResultSet(Statement statement, java.sql.ResultSet resultSet, boolean trackResourceAllocation) {
		ResultSetWrapper wrapper = new ResultSetWrapper(statement, resultSet, trackResourceAllocation ? this : null);
		if (trackResourceAllocation) {
			resultSets.add(wrapper);
		}
		return wrapper;
	}

	public Statement wrapStatement(java.sql.Statement statement, boolean trackResourceAllocation) {
		StatementWrapper wrapper = new StatementWrapper(statement, trackResourceAllocation ? this : null);
		if (trackResourceAllocation) {
			statements.add(wrapper);
		}
		return wrapper;
	}

}
