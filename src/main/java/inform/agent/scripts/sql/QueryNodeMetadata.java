package inform.agent.scripts.sql;

import inform.adt.Strings;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.TableLinkList;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.connect.DatabaseType;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * Table metadata of a query source: its fields, found by id or by script name, and its database.
 */
public class QueryNodeMetadata {

    QueryNodeMetadata(TableDescriptor tableDescriptor) {
        this.tableDescriptor = tableDescriptor;
        // Fields with an empty ident are kept out of the map and can be found only by raw name; a
        // repeated ident keeps the last field.
        for (FieldDescriptor field : tableDescriptor.getFields())
            if (!Strings.isVoid(field.getIdent()))
                fieldsByIdent.put(field.getIdent(), field);
    }

    public TableDescriptor getDescriptor() {
        return tableDescriptor;
    }

    public List<FieldDescriptor> getFields() {
        return tableDescriptor.getFields();
    }

    public TableDescriptor.Kind getKind() {
        return tableDescriptor.getKind();
    }

    public String getRawName() {
        return tableDescriptor.getRawName();
    }

    public double getDatabaseId() {
        return tableDescriptor.getDbId();
    }

    public DatabaseType getDatabaseType() {
        return tableDescriptor.getDatabaseDescriptor().getDatabaseType();
    }

    public DatabaseCaps getMetadataCaps() {
        return getDatabaseType().caps();
    }

    public boolean hasPeriodicStorage() {
        return tableDescriptor.isHasPeriodicStorage();
    }

    public TableLinkList getLinkList() throws IOException, TaggedReaderException {
        return tableDescriptor.getLinkList();
    }

    /** Record id field; internal tables without one use the standard ID field */
    public FieldDescriptor getRecordIdField() {
        FieldDescriptor field = tableDescriptor.getRecordIdField();
        // Only internal tables get the fallback; any other table without a record id field gives
        // null.
        if (field == null && tableDescriptor.getKind() == TableDescriptor.Kind.INTERNAL)
            field = FieldDescriptor.getInternalPrimaryKeyField();
        return field;
    }

    /** Field by id, -1 is the record id; null when there is none */
    public FieldDescriptor getFieldById(int id) {
        // -1 never reaches the table's own lookup by id.
        return id == -1 ? getRecordIdField() : tableDescriptor.getFieldDescriptor(id);
    }

    /** Field by its script name (ident), else by its raw name; null when there is none */
    public FieldDescriptor getFieldByName(String name) {
        FieldDescriptor field = fieldsByIdent.get(name);
        // Script names are tried first, so an ident equal to another field's raw name finds the
        // field with that ident.
        return field != null ? field : tableDescriptor.getField(name);
    }

    final TableDescriptor tableDescriptor;
    private final HashMap<String, FieldDescriptor> fieldsByIdent = new HashMap<>();
}
