package com.miremex.engine.database;

import com.miremex.engine.MireMexInternalAPI;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Path;
import com.querydsl.core.types.Predicate;
import com.querydsl.sql.RelationalPath;
import com.querydsl.sql.dml.SQLUpdateClause;

import java.util.List;

/**
 * Class represents update query
 * 
 */
public class UpdateQuery {
    
    /** Database to which query belongs. */ 
    private final ModelDatabase database;
    
    /** Underlying SQL Update clause */
    private SQLUpdateClause clause;
    
    @MireMexInternalAPI
    public UpdateQuery(ModelDatabase database, RelationalPath<?> path) {
        super();
        // The clause keeps the connection returned at construction time.
        this.clause = new SQLUpdateClause(database.getConnection(), database.getDSLConfiguration(), path);
        this.database = database;
    }
    
    /**
     * Gets underlying SQL Update clause
     * @return underlying clause implementing update query logic
     */
    @MireMexInternalAPI
    public SQLUpdateClause getDSLQuery() {
        return this.clause;
    }
    
    /**
     * Performs update specified in the query, returns number of rows affected
     * @return number of rows affected
     */
    public long execute() {
        // Without any where() call, the UPDATE applies to every row of the table.
        return this.clause.execute();
    }
    
    /**
     * Specifies new values in the update query
     * @param paths paths (columns) to update
     * @param values values for paths (columns) to update
     * @return updated update query
     */
    public UpdateQuery set(List<? extends Path<?>> paths,
            List<?> values) {
        // The returned clause is stored back, so chaining keeps working even if the library
        // returns another instance.
        this.clause = this.clause.set(paths, values); 
        return this;
    }
    
    /**
     * Specifies new value in the update query
     * @param path path (column) to update
     * @param expression new value for path (column) to update
     * @return updated update query
     */
    public <T> UpdateQuery set(Path<T> path,
            Expression<? extends T> expression) {
        this.clause = this.clause.set(path, expression);
        return this;
    }

    /**
     * Specifies new value in the update query
     * @param path path (column) to update
     * @param value new value for path (column) to update
     * @return updated update query
     */
    @SuppressWarnings("unchecked")
    public <T> UpdateQuery set(Path<T> path, T value) {
        this.clause = this.clause.set(path, value);
        return this;
    }
    
    /**
     * Specifies filtering in the query
     * @param predicate conditions to filter
     * @return updated update query
     */
    public UpdateQuery where(Predicate predicate) {
        this.clause = this.clause.where(predicate);
        return this;
    }
    
    /**
     * Specifies filtering in the query
     * @param predicates conditions to filter
     * @return updated update query
     */
    public UpdateQuery where(Predicate... predicates) {
        // All given predicates must hold, combined with AND alongside those from earlier calls.
        this.clause = this.clause.where(predicates);
        return this;
    }

}
