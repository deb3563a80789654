package com.miremex.engine.database;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Utilities;
import com.miremex.engine.connectivity.ResultSet;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * This class represents utility for work with result sets.
 * 
 */
@MireMexInternalAPI
public class TableInput implements Serializable, AutoCloseable {
    
    /** Serial UID. */
    private static final long serialVersionUID = -1279147618228864910L;
    /**
     * Maximum number of rows that may be loaded into memory.
     */
    private static final int MAX_ROWS = 1_000_000;

    /**
     * Operation applied to a result set.
     */
    @FunctionalInterface
    private static interface ResultSetFunction<R> {
        
        /**
         * Applies the function to given result set.
         * 
         * @param cursor  result set
         * @throws SQLException  if a SQL error occurs
         */
        public R apply(ResultSet cursor) throws SQLException;
    }
    
    /**
     * Supplier selecting the result set by an SQL query.
     */
    private class SelectSupplier implements Serializable, Supplier<ResultSet> {

        /** Serial UID. */
        private static final long serialVersionUID = -2727391879483820668L;

        /**
         * SQL query.
         */
        private String sql;

        /** Query parameters. */
        private Object[] params;

        /**
         * Constructor
         *
         * @param sql  SQL query
         * @param params  parameters for the SQL query, if any
         */
        SelectSupplier(String sql, Object[] params) {
            this.sql = sql;
            this.params = params;
        }
        
        /**
         * Returns SQL result set.
         * 
         * @return SQL result set
         */
        public ResultSet select() {
            // Runs the query again on every call. As an inner class it uses the enclosing
            // instance's utilities at call time and is serialized together with that instance.
            return utilities.selectResultSet(sql, params);
        }

        @Override
        public ResultSet get() {
            return select();
        }
    }

    /**
     * Private class holding {@link TableInput} all rows in memory
     */
    private class LoadedRows implements Serializable {

        /** Serial UID. */
        private static final long serialVersionUID = 6129045334269228679L;
        /**
         * One Object[] per row, indexed by the 0-based column positions stored in columnIndexes.
         */
        private List<Object[]> rows;
        
        /**
         * Keys are lower-cased, so lookups by column name ignore case.
         */
        private Map<String, Integer> columnIndexes = new HashMap<>();

        /**
         * Constructor: loads all rows from given result set.
         * Goes through all rows in result set and caches all column values for further processing.
         * 
         * @param cursor  result set
         * @throws SQLException  if a SQL error occurs
         */
        public LoadedRows(ResultSet cursor) throws SQLException {
            List<Object[]> rows = new ArrayList<>();
            
            ResultSetMetaData rsm = cursor.getMetaData();
            // labels take precedence over names
            int columnCount = rsm.getColumnCount();
            for (int i = 0; i < columnCount; ++i) {
                // JDBC columns count from 1 and stored indexes from 0. If two columns share a
                // label, put() keeps the last one.
                this.columnIndexes.put(rsm.getColumnLabel(i + 1).toLowerCase(), i);
            }
            // add names not already present as labels
            for (int i = 0; i < columnCount; ++i) {
                // A column selected as "a AS x" can then be found under both "x" and "a", with the
                // same index. A name that equals another column's label is not added.
                this.columnIndexes.putIfAbsent(rsm.getColumnName(i + 1).toLowerCase(), i);
            }

            while (cursor.next()) {
                Object[] row = new Object[columnCount];
                for (int i = 0; i < columnCount; ++i) {
                    row[i] = cursor.getObject(i + 1);
                }
                rows.add(row);
                if (rows.size() > MAX_ROWS) {
                    throw utilities.error("Too many rows in the table: more than %s", MAX_ROWS);
                }
            }
            this.rows = rows;
        }
        
        /**
         * Returns number of all rows loaded into memory.
         * 
         * @return row count
         */
        public int size() {
            return rows.size();
        }
        
        /**
         * Returns value of the row with specified index and specific type in the
         * specified column
         * 
         * @param row  index;
         *             starts with 0
         * @param colName  column name
         * @param type  required type
         */
        public <T> T getValueAt(int row, String colName, Class<T> type) {
            // colName must not be null. It is lower-cased to match the keys.
            Integer colIx = this.columnIndexes.get(colName.toLowerCase());
            if (colIx == null) {
                throw utilities.error("Column '%s' not found", colName);
            }
            
            // row must be in 0..size()-1, or the list lookup throws; for example with -1 before
            // the first next().
            return utilities.castTypes(this.rows.get(row)[colIx], type);
        }
    }

    /** Result set to which data is read from. */
    private transient ResultSet cursor;

    /**
     * Transient, so default serialization does not restore it. Query execution, type casting and
     * error reporting all go through it.
     */
    @MireMexCustomSerialization
    private transient Utilities utilities;
    
    /**
     * Function fetching result set.
     */
    private Supplier<ResultSet> resultSetSupplier;
    
    /**
     * If table is loaded into memory loadedRows is not {@code null}.
     * Otherwise it's {@code null}.
     */
    private LoadedRows loadedRows = null;
    
    /**
     * Current position within {@link #cursor} or within {@link #loadedRows}.
     */
    private int rowIndex = -1;
    
    /**
     * Constructor.
     * 
     * @param utilities  owning Utilities
     * @param sql  SQL query
     * @param params  parameters for the SQL query, if any
     */
    public TableInput(Utilities utilities, String sql, Object... params) {
        this.utilities = utilities;
        // Nothing is selected yet. The query first runs on cursor access or in loadAll().
        this.resultSetSupplier = new SelectSupplier(sql, params);
    }
    
    /**
     * The supplier sits in a non-transient field, so it must be Serializable for this object to
     * serialize. It may be called several times: once by loadAll() and once for each cursor
     * reopen.
     */
    @MireMexInternalAPI
    public TableInput(Utilities utilities, Supplier<ResultSet> resultSetSupplier) {
        this.utilities = utilities;
        this.resultSetSupplier = resultSetSupplier;
    }
    
    /**
     * Returns object of required type from input table in the specified column.
     * 
     * @param colName  column name
     * @param type  type of input object
     * @return value
     */
    public <T> T getValue(String colName, Class<T> type) {
        if (loadedRows != null) {
            // The current row is rowIndex, which stays -1 until next(), first() or absolute()
            // succeeds.
            return loadedRows.getValueAt(rowIndex, colName, type);
        } else {
            try {
                // Opens the cursor on first use. Any failure, including an unknown column, is
                // rethrown with the column and type.
                return utilities.sqlGetObject(ensureCursor().getSQLResultSet(), colName, type);
            } catch (Exception e) {
                throw utilities.error(e, "Error while selecting column '%s' of type '%s' from result set",
                        colName, type);
            }
        }
    }
    
    /**
     * Returns number of rows in the table.
     * @return number of rows in the table
     */
    public int size() {
        if (loadedRows != null) {
            return loadedRows.size();
        } else {
            // Counted on a separate result set, so the cursor position is kept.
            try (ResultSet rs = resultSetSupplier.get()) {
                int count = 0;
                while (rs.next()) {
                    count++;
                }
                return count;
            }
        }
    }
    
    /**
     * Returns object of required type from input table data from the specified row and column
     * 
     * @param row  row index  in table
     * @param colName  column name
     * @param type  type of input object
     * @return value
     */
    public <T> T getValue(int row, String colName, Class<T> type) {
        // Random access reads only rows cached by loadAll(); the cursor is never consulted here.
        if (this.loadedRows == null)
            throw this.utilities.error("Please call loadAll() function");
        return this.loadedRows.getValueAt(row, colName, type);
    }
    
    /**
     * Moves to the next row in the input table.
     * 
     * @return true if the new row is valid, false if there are no more rows 
     */
    public boolean next() {
        if (loadedRows != null) {
            return seekRow(rowIndex + 1);
        } else {
            return applyToResultSet(rs -> rs.next());
        }
    }

    /**
     * Moves to the row with specified index in the input table.
     * 
     * @param row  row index
     * @return true if the new row is valid, false if to the beginning/after the end of table
     */
    public boolean absolute(int row) {
        if (loadedRows != null) {
            return seekRow(row - 1);
        } else {
            return applyToResultSet(rs -> rs.absolute(row));
        }
    }

    /**
     * Moves to the first row in the input table.
     * 
     * @return true if the new row is valid
     */
    public boolean first() {
        if (loadedRows != null) {
            return seekRow(0);
        } else {
            return applyToResultSet(rs -> rs.first());
        }
    }

    /**
     * Method releasing resources.
     */
    @Override
    public void close() {
        // Dropping the cache sends all reads back to the cursor. rowIndex is kept, so the next
        // cursor open replays to the row that was current in memory.
        this.loadedRows = null;

        if (cursor != null) {
            try {
                cursor.close();
            } finally {
                // Cleared even if close() throws, so a later access opens a fresh result set
                // instead of reusing the closed one.
                cursor = null;
            }
        }
    }
  
    /**
     * <p>
     * This method makes the input table read all of its data into the plain memory cache.
     * The input table will change its method for reading data, it will read cache data in future.
     * </p><p>
     * The input table will change back to the database method when you will call the
     * {@link #close()} method.
     * </p><p>
     * An error is reported if number of rows gets greater than
     * {@value #MAX_ROWS}. 
     * </p>
     */
    public void loadAll() {
        // Reads a separate result set from the supplier and closes it once loading ends. An open
        // cursor is left untouched.
        try (ResultSet rs = resultSetSupplier.get()) {
            loadedRows = new LoadedRows(rs);
            // Reset so that the first next() lands on row 0.
            rowIndex = -1;
        } catch (SQLException e) {
            throw utilities.error(e, Messages.TABLE_LOAD_ERROR);
        }
    }
    
    private <R> R applyToResultSet(ResultSetFunction<R> op) {
        try {
            // SQLException from the operation is rethrown unchecked, so public callers need no
            // throws clause.
            return op.apply(ensureCursor());
        } catch (SQLException e) {
            throw EngineUtilities.asRuntimeException(e);
        }
    }

    private ResultSet ensureCursor() {
        if (cursor == null) {
            cursor = resultSetSupplier.get();
            // Replays a saved position by advancing rowIndex + 1 rows. For example, rowIndex 2
            // means three next() calls, after which rowIndex is -1, its value while the cursor is
            // in use.
            while (rowIndex >= 0) {
                cursor.next();
                rowIndex--;
            }
        }
        return cursor;
    }

    /**
     * Moves to the Nth row in data.
     * @return true if sucessfully moved, false if outside of available rows
     */
    private boolean seekRow(int row) {
        // A target out of range leaves rowIndex unchanged, so after a failing next() the last row
        // is still current.
        if (row >= loadedRows.size() || row < 0) {
            return false;
        }
        rowIndex = row;
        return true;
    }
    
    /**
     * Serialization interception: stores the current cursor position in {@link #rowIndex}
     * when {@link #loadedRows} is not set.
     * 
     * @param s  output stream
     * @throws IOException  if I/O error occurs
     */
    private void writeObject(ObjectOutputStream s) throws IOException {
        int savedRowIndex = rowIndex;
        if (loadedRows == null) {
            // The cursor is transient and cannot be written. Saving getRow() - 1 lets
            // ensureCursor() replay getRow() next() calls and return to the same row.
            rowIndex = (cursor != null) ? (cursor.getRow() - 1) : -1;
        }
        // In memory mode rowIndex already is the position and is written unchanged along with the
        // cached rows.
        try {
            s.defaultWriteObject();
        } finally {
            rowIndex = savedRowIndex;
        }
    }
}
