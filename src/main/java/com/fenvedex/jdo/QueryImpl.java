package com.fenvedex.jdo;

import com.fenvedex.Logger;
import com.fenvedex.ManagedClassMeta;
import com.fenvedex.ObjectIterator;
import com.fenvedex.QueryHandler;
import com.fenvedex.ResultList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.jdo.Extent;
import javax.jdo.FetchPlan;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;

/**
 * A JDOQL query, which also serves as the Extent of a class. The clauses are kept as the texts
 * given; the data store compiles them into a QueryHandler, which is cached here, and runs the
 * query. The candidates are a class (with or without its subclasses) or a Collection.
 */
public class QueryImpl implements Query, Extent {

    private transient PMImpl pm;

    private Class candidateClass;
    private boolean subclasses = true;
    private transient Collection candidates;

    private String imports;
    private String parameters;
    private String variables;
    private String filter;
    private String ordering;
    private boolean ignoreCache;

    private transient QueryHandler queryHandler;

    /** The results and the extent iterators still open, for closeAll(). */
    private transient ArrayList openResults = new ArrayList();

    QueryImpl(PMImpl pm) {
        this.pm = pm;
        this.ignoreCache = pm.getIgnoreCache();
    }

    /**
     * An extent of a class.
     */
    QueryImpl(PMImpl pm, Class cls, boolean subclasses) {
        this(pm);
        this.candidateClass = cls;
        this.subclasses = subclasses;
    }

    /**
     * A copy of the elements of another query.
     */
    QueryImpl(PMImpl pm, QueryImpl q) {
        this(pm);
        candidateClass = q.candidateClass;
        subclasses = q.subclasses;
        candidates = q.candidates;
        imports = q.imports;
        parameters = q.parameters;
        variables = q.variables;
        filter = q.filter;
        ordering = q.ordering;
        ignoreCache = q.ignoreCache;
    }

    // -- Members the query engine reads:

    /**
     * The candidate Collection if one is set, otherwise the name of the candidate class.
     */
    public Object getCandidates() {
        if (candidates != null)
            return candidates;
        return candidateClass == null ? null : candidateClass.getName();
    }

    public boolean hasSubclasses() {
        return subclasses;
    }

    public String getImports() {
        return imports;
    }

    public String getParameters() {
        return parameters;
    }

    public String getVariables() {
        return variables;
    }

    public String getFilter() {
        return filter;
    }

    public String getOrdering() {
        return ordering;
    }

    public QueryHandler getQueryHandler() {
        return queryHandler;
    }

    public void setQueryHandler(QueryHandler handler) {
        this.queryHandler = handler;
    }

    // -- Query: elements

    public void setClass(Class cls) {
        candidateClass = cls;
    }

    public void setCandidates(Extent extent) {
        candidateClass = extent.getCandidateClass();
        subclasses = extent.hasSubclasses();
        candidates = null;
    }

    public void setCandidates(Collection c) {
        candidates = c;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public void declareImports(String imports) {
        this.imports = imports;
    }

    public void declareParameters(String parameters) {
        this.parameters = parameters;
    }

    public void declareVariables(String variables) {
        this.variables = variables;
    }

    public void setOrdering(String ordering) {
        this.ordering = ordering;
    }

    public void setIgnoreCache(boolean flag) {
        ignoreCache = flag;
    }

    public boolean getIgnoreCache() {
        return ignoreCache;
    }

    /**
     * Checks the candidates as a run does: a candidate class must be set and persistent. The
     * clauses are parsed by the QueryHandler when the query runs.
     */
    public void compile() {
        pm.assertOpen();
        if (candidateClass == null)
            QueryHandler.fail(-1, "candidates", "No candidate class");
        if (!(pm.getSession().getClassRegistry().getSchemeByClass(candidateClass, true) instanceof ManagedClassMeta))
            QueryHandler.fail(-1, "candidates", "Unknown class '" + candidateClass.getName() + "'");
    }

    // -- Query: execution

    public Object execute() {
        return run(null);
    }

    public Object execute(Object p1) {
        return executeWithArray(new Object[] { p1 });
    }

    public Object execute(Object p1, Object p2) {
        return executeWithArray(new Object[] { p1, p2 });
    }

    public Object execute(Object p1, Object p2, Object p3) {
        return executeWithArray(new Object[] { p1, p2, p3 });
    }

    /**
     * No parameters are passed as null, so that they read the same on every data store.
     */
    public Object executeWithMap(Map params) {
        return run(params == null || params.isEmpty() ? null : params);
    }

    public Object executeWithArray(Object[] params) {
        return run(params == null || params.length == 0 ? null : params);
    }

    /**
     * Runs the query through the manager's session, which applies the transaction's changes
     * unless the cache is ignored; the parameters are null, a Map or an Object[].
     */
    private Object run(Object params) {
        pm.assertOpen();
        Collection result = pm.getSession().executeQuery(this, params);
        openResults.add(result);
        return result;
    }

    public PersistenceManager getPersistenceManager() {
        return pm;
    }

    public void close(Object result) {
        if (result instanceof ResultList)
            ((ResultList) result).close();
        forget(result);
    }

    /**
     * Closes every result of this query and every iterator of this extent.
     */
    public void closeAll() {
        for (int i = openResults.size(); i-- > 0;) {
            Object o = openResults.get(i);
            if (o instanceof ResultList)
                ((ResultList) o).close();
            else if (o instanceof ObjectIterator)
                ((ObjectIterator) o).close();
        }
        openResults.clear();
    }

    // -- Extent

    public Iterator iterator() {
        pm.assertOpen();
        ObjectIterator it = pm.getSession().openCursor(candidateClass.getName(), subclasses);
        openResults.add(it);
        return it;
    }

    public Class getCandidateClass() {
        return candidateClass;
    }

    public void close(Iterator it) {
        if (it instanceof ObjectIterator)
            ((ObjectIterator) it).close();
        forget(it);
    }

    /**
     * Drops a closed result by identity: a ResultList compares by its elements.
     */
    private void forget(Object result) {
        for (int i = openResults.size(); i-- > 0;) {
            if (openResults.get(i) == result)
                openResults.remove(i);
        }
    }

    // -- JDO 2.0 members without support

    public FetchPlan getFetchPlan() {
        throw Logger.newUnsupportedOptionException("FetchPlan");
    }

    public void setGrouping(String grouping) {
        throw Logger.newUnsupportedOptionException("Grouping");
    }

    public void setUnique(boolean unique) {
        throw Logger.newUnsupportedOptionException("Unique");
    }

    public void setResult(String result) {
        throw Logger.newUnsupportedOptionException("Result");
    }

    public void setResultClass(Class cls) {
        throw Logger.newUnsupportedOptionException("ResultClass");
    }

    public void setRange(long from, long to) {
        throw Logger.newUnsupportedOptionException("Range");
    }

    public void setRange(String range) {
        throw Logger.newUnsupportedOptionException("Range");
    }

    public void addExtension(String key, Object value) {
        throw Logger.newUnsupportedOptionException("Extensions");
    }

    public void setExtensions(Map extensions) {
        throw Logger.newUnsupportedOptionException("Extensions");
    }

    public long deletePersistentAll(Object[] params) {
        throw Logger.newUnsupportedOptionException("deletePersistentAll");
    }

    public long deletePersistentAll(Map params) {
        throw Logger.newUnsupportedOptionException("deletePersistentAll");
    }

    public long deletePersistentAll() {
        throw Logger.newUnsupportedOptionException("deletePersistentAll");
    }

    public void setUnmodifiable() {
        throw Logger.newUnsupportedOptionException("Unmodifiable");
    }

    public boolean isUnmodifiable() {
        throw Logger.newUnsupportedOptionException("Unmodifiable");
    }
}
