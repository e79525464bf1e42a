/*
 * Holds what a caller passes to a stored query that it runs as a source. One constructor serves a
 * query nested in a parent query and takes the constants and their content from that parent. The
 * other serves a query run on its own and builds and loads the constants itself. The final fields
 * are fixed at construction. Returned fields, sort fields, data relations, blob receiving, fetch
 * limit and parent scope can be set afterwards through setters, and the getters return whatever
 * was stored, including null.
 */
package inform.agent.scripts.sql;

import inform.adt.InformException;
import inform.adt.collections.IntegerSet;
import inform.agent.ServerSideHost;
import inform.agent.scripts.Constants;
import inform.agent.scripts.ParametersList;

import java.io.IOException;

import org.mozilla.javascript.Scriptable;

/**
 * What a caller gives a stored query it runs as a source: parameter values, constants, returned
 * fields, sorting, relations and limits.
 */
public class QueryDescriptor {

    /**
     * A query used as a source of another query; constants and content come from the parent.
     */
    public QueryDescriptor(Query parentQuery, ReturnedFields returnedFields, ParametersList parameters,
                           String title, int entryId, int nullSortKind) {
        // The nested form never sets sortFields, so getSortFields returns null until setSortFields
        // is called.
        this.parentQuery = parentQuery;
        this.returnedFields = returnedFields;
        this.parameters = parameters;
        this.title = title;
        this.entryId = entryId;
        this.nullSortKind = nullSortKind;
        // Both values are read from the parent query here, once, so this constructor needs a
        // non-null parentQuery.
        constants = parentQuery.getConstants();
        constantsContent = parentQuery.getConstansContent();
    }

    /**
     * A query run on its own; the constants are loaded from their content for the host's user.
     */
    public QueryDescriptor(ParametersList parameters, ServerSideHost host, byte[] constantsContent,
                           String title, int entryId, QuerySortFieldList sortFields, int nullSortKind) {
        // A null parent query marks a standalone run, and returnedFields stays null until
        // setReturnedFields is called.
        this.parentQuery = null;
        this.parameters = parameters;
        this.constantsContent = constantsContent;
        this.title = title;
        this.entryId = entryId;
        this.sortFields = sortFields;
        this.nullSortKind = nullSortKind;
        // The Constants object is made for the host's user before its content is loaded, so the
        // load runs with that user.
        constants = new Constants(host.getUserID());
        try {
            constants.load(constantsContent, host);
        } catch (IOException e) {
            // A failed load is rethrown through InformException.wrap, so the constructor fails
            // instead of returning with the constants not loaded.
            throw InformException.wrap(e);
        }
    }

    public Query getParentQuery() {
        return parentQuery;
    }

    public ParametersList getParameters() {
        return parameters;
    }

    public Constants getConstants() {
        return constants;
    }

    public byte[] getConstantsContent() {
        return constantsContent;
    }

    public String getTitle() {
        return title;
    }

    public int getEntryId() {
        return entryId;
    }

    public int getNullSortKind() {
        return nullSortKind;
    }

    public ReturnedFields getReturnedFields() {
        return returnedFields;
    }

    /**
     * Builds a new ReturnedFields from the ids and replaces the one held; any ReturnedFields given
     * to the constructor is no longer referenced.
     */
    public void setReturnedFields(IntegerSet fieldIds) {
        returnedFields = new ReturnedFields();
        returnedFields.setFields(fieldIds);
    }

    public QuerySortFieldList getSortFields() {
        return sortFields;
    }

    public void setSortFields(QuerySortFieldList sortFields) {
        this.sortFields = sortFields;
    }

    public byte[] getDataRelations() {
        return dataRelations;
    }

    public void setDataRelations(byte[] dataRelations) {
        this.dataRelations = dataRelations;
    }

    public int getBlobReceiving() {
        return blobReceiving;
    }

    public void setBlobReceiving(int blobReceiving) {
        this.blobReceiving = blobReceiving;
    }

    /** Row limit; -1 is no limit */
    public int getFetchLimit() {
        return fetchLimit;
    }

    public void setFetchLimit(int fetchLimit) {
        this.fetchLimit = fetchLimit;
    }

    public Scriptable getParentScope() {
        return parentScope;
    }

    public void setParentScope(Scriptable parentScope) {
        this.parentScope = parentScope;
    }

    private final Query parentQuery;
    private final ParametersList parameters;
    private final Constants constants;
    private final byte[] constantsContent;
    private final String title;
    private final int entryId;
    private final int nullSortKind;
    private ReturnedFields returnedFields;
    private QuerySortFieldList sortFields;
    private byte[] dataRelations;
    private int blobReceiving;
    /**
     * Starts at -1, so a descriptor without a setFetchLimit call fetches every row.
     */
    private int fetchLimit = -1;
    private Scriptable parentScope;
}
