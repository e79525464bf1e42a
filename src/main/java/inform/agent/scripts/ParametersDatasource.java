/*
 * Presents a ParametersList as a dataset whose rowset never advances: executeSelect returns the
 * ParametersRowset built in the constructor, and getCurrentRow reads that rowset's current row.
 * The dataset reports itself as always selected with a row always available, while next always
 * returns false. Field lookup by path starts from the parameter given by the first path element
 * and lets that parameter resolve the rest. Table, relation, periodic-binding and field-by-id
 * lookups return null, and the record ID is -1.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.ParametersRowset;
import inform.agent.db.Row;
import inform.agent.db.Rowset;
import inform.agent.db.TableDescriptor;
import inform.agent.scripts.util.DatasourceRelation;

import java.io.IOException;

import org.mozilla.javascript.Scriptable;

public class ParametersDatasource extends ServerSideComponent implements Dataset {

    /**
     * Always null; the field is final, so it can never be assigned.
     */
    public final SSContext ssContext = null;

    private ParametersList parameters;
    private ParametersRowset rowset;

    public ParametersDatasource(Task task, Scriptable parentScope, ParametersList parameters) throws InformException {
        super(task,parentScope,-1);
        this.parameters = parameters;
        this.rowset = new ParametersRowset(parameters);
    }

    @Override
    public TableDescriptor getTableDescriptor() {
        return null;
    }

    @Override
    public int getNullSortKind() {
        return 0;
    }

    @Override
    public void notifySortingFieldModified(Object field) {

    }

    @Override
    public Rowset executeSelect() throws Exception {
        return rowset;
    }

    @Override
    public DatasetField findFieldPath(int[] path) throws InformException {
        // A null or empty path, or a parameter lookup that returns null, gives null instead of
        // throwing.
        if(path == null || path.length == 0)
            return null;
        Parameter param = parameters.get(path[0]);
        if(param == null)
            return null;
        return param.findFieldPath(getTask(),this,path);
    }
    @Override
    protected void readTag(int tag, TaggedReader reader) throws IOException, TaggedReaderException, InformException {}
    @Override
    public boolean hasRelation() {
        return false;
    }
    @Override
    public DatasourceRelation getRelation() {
        return null;
    }
    @Override
    public boolean isSelected() {
        return true;
    }
    @Override
    public Row getCurrentRow() throws InformException {
        return rowset.getCurrentRow();
    }

    @Override
    public boolean isCurrentRowAvailable() {
        return true;
    }

    /**
     * The database manager and the host both come from the owning task, not from the parameters.
     */
    @Override
    public AbstractConnectionManager getDBManager() {
        return task.getDBManager();
    }
    @Override
    public ServerSideHost getHost() {
        return task.getHost();
    }
    @Override
    public boolean internStrings() {
        return false;
    }
    @Override
    public ActualPoint getPeriodicBind() {
        return null;
    }

    @Override
    public boolean next() throws InformException, InterruptedException {
        return false;
    }
    @Override
    public DatasourceField findfieldById(int fieldId) {
        return null;
    }

    @Override
    public void enableFieldValueGenerator(int fieldIndex, boolean value) {
    }

    @Override
    public double getRecordID() {
        return -1;
    }

    @Override
    public Dataset getParentDataset() {
        return null;
    }

    @Override
    public int getDataLinkId() {
        return 0;
    }
}
