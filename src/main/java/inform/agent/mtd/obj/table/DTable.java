package inform.agent.mtd.obj.table;

import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.TableDescriptor;
import inform.agent.db.types.DataType;
import inform.agent.mtd.obj.DArray;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyInt;
import inform.agent.mtd.obj.DPropertyNodeRef;
import inform.agent.mtd.obj.DPropertyString;
import inform.agent.scripts.format.FormatManager;

import java.io.IOException;
import java.util.ArrayList;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;

/**
 * Table definition read from and written to a tagged stream, and also exported as script text with
 * fields, indexes, relationships, constraints, props and script sections.
 */
public class DTable extends DObject {
    public static final String JS_TABLE = "table";
    public static final String JS_FIELDS = "fields";
    public static final String JS_INDEXES = "indexes";
    public static final String JS_RELATIONSHIPS = "relationships";
    public static final String JS_CONSTRAINTS = "constraints";

    public static final String[] KIND_NAMES = {"internal", "external", "virtual", "view"};
    public static final String[] FIELD_VALUE_GENERATOR_NAMES = {
            "none", "maxValue", "sequence", "timestamp", "user", "storedProc", "computerName", "windowsUserName", "computerIP", "session", "effectiveUser", "blobSize"
    };
    public static final String[] TABLE_AUDIT_NAMES = {"none", "actions", "actionsAndData"};
    public static final String[] PRIME_KEY_TYPE_NAMES = {"double", "string"};
    public static final String[] TABLE_INDEX_DATABASE_TYPE_NAMES = {
            "oracle", "mssql", "postgresql", "h2", "other"
    };
    public static final String[] POSTGRESQL_INDEX_METHOD_NAMES = {
            "default", "btree", "gist", "spgist", "gin", "brin", "rum"
    };
    public static final String[] INDEX_CONDITION_KIND_NAMES = {
            " = ", "is null", "is not null"
    };


    /**
     * New tables start with delete checking on and action-level auditing; loading may override
     * both.
     */
    public DTable() {
        super(null, null);
        checkDelete.setValue(true);
        auditType.setValue(TableDescriptor.AuditType.ACTIONS.toInt());
    }

    public DTableField findField(int fieldId) {
        return fields.find(fieldId);
   }

    /**
     * Per-field tags apply to the field opened by the latest tag 10; any such tag seen before the
     * first tag 10 is ignored.
     */
    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        TaggedReader stream;
        DTableField field=null;

        while (in.next()) {
            switch (in.getCurrentTag()) {
                // Tag 10 starts a new field and makes it current for all following field tags.
                case 10:
                    field = new DTableField(this);
                    fields.add(field);
                    field.id.loadTaggedContent(in);
                    break;
                case 11:
                    if (field != null)
                        field.rawName.loadTaggedContent(in);
                    break;
                case 12:
                    if (field != null)
                        field.type.loadTaggedContent(in);
                    break;
                case 13:
                    if (field != null)
                        field.caption.loadTaggedContent(in);
                    break;
                case 14:
                    if (field != null)
                        field.size.loadTaggedContent(in);
                    break;
                // Tag 15 first sets the standard format for the field's data type, so the field
                // type (tag 12) must have been read earlier for this to pick the right one.
                case 15:
                    if (field != null)
                        field.format.setValue( FormatManager.getStdFormat(DataType.getDataTypeById(field.type.getValue())).id );
                    // falls through: the format is then read from the tag
                case 21:
                    if (field != null)
                        field.format.loadTaggedContent(in);
                    break;
                case 16:
                    if (field != null)
                        field.directory.table.setValue(in.getNodeID());
                    break;
                case 17:
                    if (field != null)
                        field.directory.field.loadTaggedContent(in);
                    break;
                case 19:
                    if (field != null)
                        field.scriptName.loadTaggedContent(in);
                    break;
                case 20:
                    database.setValue(in.getNodeID());
                    break;
                case 23:
                    rawName.loadTaggedContent(in);
                    break;
                case 24:
                    if (field != null)
                        field.leftPadding.loadTaggedContent(in);
                    break;
                case 25:
                    if (field != null) {
                        // Each tag 25 appends one more node type, so repeated tags build a list.
                        DPropertyInt intProp = new DPropertyInt(field.nodeTypes, null, 32800);
                        field.nodeTypes.add(intProp);
                        intProp.loadTaggedContent(in);
                    }
                    break;
                case 26:
                    if (field != null)
                        field.notNull.loadTaggedContent(in);
                    break;
                // An explicit kind turns delete checking off; a later tag 31 can still set it
                // again.
                case 27:
                    checkDelete.setValue(false);
                    kind.loadTaggedContent(in);
                    break;
                case 29:
                    deleteElements.loadTaggedContent(in);
                    break;
                case 30:
                    checkReferenceIntegrity.loadTaggedContent(in);
                    break;
                case 31:
                    checkDelete.loadTaggedContent(in);
                    break;
                case 32:
                    if (field != null)
                        field.blobKind.loadTaggedContent(in);
                    break;
                // The sub-stream is always taken from the tag, even when there is no current
                // field, so reading continues after it.
                case 33:
                    stream = in.getSubStreamReader();
                        if (field != null)
                        while (stream.next())
                            switch (stream.getCurrentTag()) {
                                case 1:
                                    field.onValidate.loadTaggedContent(stream);
                                    break;
                                case 2:
                                    field.onGetField.loadTaggedContent(stream);
                                    break;
                                case 3:
                                    field.onChange.loadTaggedContent(stream);
                                    break;
                                case 4:
                                    field.invokeOnChange.loadTaggedContent(stream);
                                    break;
                            }
                    break;
                // Tag 34 carries no value; its presence alone means no auditing.
                case 34:
                    auditType.setValue(TableDescriptor.AuditType.NONE.toInt());
                    break;
                // The limit type follows the field's data type, so tag 12 must come first; marking
                // the constraints storable makes them written out.
                case 35:
                    if (field != null) {
                        field.constraints.maxValue.setType( DTableFieldConstraints.getType( DataType.getDataTypeById(field.type.getValue()) ) );
                        field.constraints.maxValue.setValue(in.getDouble());
                        field.constraints.setStorable(true);
                    }
                    break;
                case 36:
                    if (field != null) {
                        field.constraints.minValue.setType( DTableFieldConstraints.getType(DataType.getDataTypeById(field.type.getValue())) );
                        field.constraints.minValue.setValue(in.getDouble());
                        field.constraints.setStorable(true);
                    }
                    break;
                case 38:
                    if (field != null)
                        field.useForParameters.loadTaggedContent(in);
                    break;
                case 39:
                    if (field != null)
                        field.blobType.loadTaggedContent(in);
                    break;
                case 40:
                    if (field != null)
                        field.kind.loadTaggedContent(in);
                    break;
                case 41:
                    if (field != null)
                        field.lookups.loadTaggedContent(in.getSubStreamReader());
                    break;
                case 44:
                    if (field != null)
                        field.blobFileMountPoint.loadTaggedContent(in);
                    break;
                case 45:
                    relationships.loadTaggedContent(in.getSubStreamReader());
                    break;
                case 46:
                    if (field != null)
                        field.blobFileType.loadTaggedContent(in);
                    break;
                case 47:
                    indexes.loadTaggedContent(in.getSubStreamReader());
                    break;
                case 48:
                    managedStructure.loadTaggedContent(in);
                    break;
                case 49:
                    maxGenFieldRawInt = in.getInt();
                    break;
                case 50:
                    maxGenIndexRawInt = in.getInt();
                    break;
                case 52:
                    constraints.loadTaggedContent(in.getSubStreamReader());
                    break;
                // Tags 53 and 54 are both read as the table script; writing uses only 54.
                case 53:
                case 54:
                    script = in.getString();
                    break;
                case 55:
                    if (field != null)
                        field.isPrimaryKey.loadTaggedContent(in);
                    break;
                case 56:
                    if (field != null)
                        field.alternativeKey.loadTaggedContent(in);
                    break;
                case 57:
                    if (field != null)
                        field.comment.loadTaggedContent(in);
                    break;
                case 58:
                    if (field != null)
                        field.valueGenerator.type.loadTaggedContent(in);
                    break;
                case 59:
                    primaryKeyGenerator.loadTaggedContent(in);
                    break;
                case 60:
                    auditType.loadTaggedContent(in);
                    break;
                case 62:
                    periodicStorage.loadTaggedContent(in.getSubStreamReader());
                    break;
                case 63:
                    if (field != null)
                        field.periodicStorage.loadTaggedContent(in.getSubStreamReader());
                    break;
                case 64:
                    if (field != null)
                        field.directory.foreignKey.use.loadTaggedContent(in);
                    break;
                case 66:
                    if (field != null)
                        field.directory.checkLinksWhenDeleting.loadTaggedContent(in);
                    break;
                case 67:
                    if (field != null)
                        field.multipleWriteProtection.loadTaggedContent(in);
                    break;
                case 68:
                    if (field != null)
                        field.mwpLabel.loadTaggedContent(in);
                    break;
                case 69:
                    if (field != null)
                        field.precision.loadTaggedContent(in);
                    break;
                case 70:
                    stream = in.getSubStreamReader();
                    while (stream.next())
                        switch (stream.getCurrentTag()) {
                            case 1:
                                onAppend.loadTaggedContent(stream);
                                break;
                        }
                    break;
                case 71:
                    if (field != null)
                        field.valueGenerator.generatorName.loadTaggedContent(in);
                    break;
                case 72:
                    if (field != null)
                        field.valueGenerator.referenceField.loadTaggedContent(in);
                    break;
                case 73:
                    if (field != null)
                        field.storedIntervalFormat.loadTaggedContent(in);
                    break;
                case 74:
                    if (field != null) {
                        field.constraints.notZero.loadTaggedContent(in);
                        field.constraints.setStorable(true);
                    }
                    break;
                // Only the lowest bit of the stored integer is used as the flag.
                case 75:
                    if (field != null)
                        field.valueGenerator.onlyWhenInsert.setValue((in.getInt() & 1) != 0);
                    break;
                case 76:
                    if (field != null)
                        field.detailedAudit.loadTaggedContent(in);
                    break;
                case 77:
                    if (field != null)
                        field.auditOnDeletion.loadTaggedContent(in);
                    break;
                case 78:
                    auditSavePrevious.loadTaggedContent(in);
                    break;
                case 79:
                    if (field != null)
                        field.formatOption.loadTaggedContent(in.getStreamReader());
                    break;
                case 80:
                    if (field != null)
                        field.directory.foreignKey.rawName.loadTaggedContent(in);
                    break;
                case 81:
                    if (field != null)
                        field.floatType.loadTaggedContent(in);
                    break;
                // Tags 82 and 83 give the default value as a number or a string; both take the
                // data type from the field's current type.
                case 82:
                    if (field != null) {
                        field.defaultValue.setDataType( DataType.getDataTypeById(field.type.getValue()) );
                        field.defaultValue.setValue(in.getDouble());
                    }
                    break;
                case 83:
                    if (field != null) {
                        field.defaultValue.setDataType( DataType.getDataTypeById(field.type.getValue()) );
                        field.defaultValue.setValue(in.getString());
                    }
                    break;
                case 84:
                    if (field != null)
                        field.blobPgsqlType.loadTaggedContent(in);
                    break;
                case 85:
                    if (field != null)
                        field.blobTextExtraction.loadFields(1, in.getSubStreamReader());
                    break;
            }
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        // Written first as a leading empty marker before all table data.
        out.putEmpty(150);

        // Node references are an empty tag followed by the id under tag 151, as TableDescriptor
        // reads them.
        if (!database.isDefault()) {
            out.putEmpty(20);
            out.putDouble(151, database.getValue());
        }
        // The key generator is written only for internal tables and managed structure only for
        // external ones.
        if (kind.getValue() == TableDescriptor.Kind.INTERNAL.toInt())
            primaryKeyGenerator.storeTaggedContentAs(59, out);
        kind.storeTaggedContentAs(27, out);
        // No auditing is written as the bare tag 34, any other value as tag 60, matching how
        // loading reads them.
        if (auditType.getValue() == TableDescriptor.AuditType.NONE.toInt()) out.putEmpty(34);
        else auditType.storeTaggedContentAs(60, out);
        auditSavePrevious.storeTaggedContentAs(78, out);
        deleteElements.storeTaggedContentAs(29, out);
        checkReferenceIntegrity.storeTaggedContentAs(30, out);
        checkDelete.storeTaggedContentAs(31, out);
        if (kind.getValue() == TableDescriptor.Kind.EXTERNAL.toInt())
            managedStructure.storeTaggedContentAs(48, out);
        rawName.storeTaggedContentAs(23, out);

        // The stored counters never drop below the current field count; for example with 3 fields
        // and a counter of 1, 3 is written.
        if (maxGenFieldRawInt < fields.getProperties().size())
            maxGenFieldRawInt = fields.getProperties().size();
        out.putInt32(49, maxGenFieldRawInt);
        //indexes
        if (maxGenIndexRawInt < fields.getProperties().size())
            maxGenIndexRawInt = fields.getProperties().size();
        out.putInt32(50, maxGenIndexRawInt);

        fields.storeTaggedContent(out);
        indexes.storeTaggedContentAsNonEmptyStream(47, out);
        relationships.storeTaggedContentAsNonEmptyStream(45, out);
        constraints.storeTaggedContentAsNonEmptyStream(52, out);
        periodicStorage.storeTaggedContentAsNonEmptyStream(62, out);

        // The append handler goes in its own sub-stream under tag 70, matching the nested read;
        // nothing is written when it is default or its stream is empty.
        if (!onAppend.isDefault()) {
            ByteArrayOutputStream events = new ByteArrayOutputStream();
            TaggedWriter stream = new TaggedWriter(events);
            onAppend.storeTaggedContentAs(1, stream);
            stream.flush();
            if (events.size()!=0)
                out.putRaw(70, events);
        }

        // An empty script is not written, so loading keeps the default empty string.
        if (!Strings.isVoid(script))
            out.putAnsi(54, script);
    }

    /**
     * Accepts either an existing field collection, which is copied, or a script array; any other
     * value leaves the fields unchanged.
     */
    public void createFieldsJavaScriptObject(Object jsFields, ArrayList<DProperty> publicIds) {
        if(jsFields instanceof DTableFields) {
            fields.assign((DTableFields) jsFields);
        }
        else if(jsFields instanceof NativeArray) {
            fields.loadScriptValue(jsFields);
        }
    }

    public void createIndexesJavaScriptObject(Object jsIndexes, ArrayList<DProperty> publicIds) {
        if(jsIndexes instanceof DTableIndexes) {
            indexes.assign((DTableIndexes) jsIndexes);
        }
        else if(jsIndexes instanceof NativeArray) {
            indexes.loadScriptValue(jsIndexes);
        }
    }

    public void createRelationshipsJavaScriptObject(Object jsRelationships, ArrayList<DProperty> publicIds) {
        if(jsRelationships instanceof DTableRelationships) {
            relationships.assign((DTableRelationships) jsRelationships);
        }
        else if(jsRelationships instanceof NativeArray) {
            relationships.loadScriptValue(jsRelationships);
        }
    }

    public void createConstraintsJavaScriptObject(Object jsConstraints, ArrayList<DProperty> publicIds) {
        if(jsConstraints instanceof DTableConstraints) {
            constraints.assign((DTableConstraints) jsConstraints);
        }
        else if(jsConstraints instanceof NativeArray) {
            constraints.loadScriptValue(jsConstraints);
        }
    }

    /**
     * The script is replaced even when the props object is of neither accepted type.
     */
    public void createTableJavaScriptObject(Object jsTableProps, String tableScript) {
        if(jsTableProps instanceof DTable) {
            assign((DTable)jsTableProps);
        }
        else if (jsTableProps instanceof ScriptableObject) {
            loadScriptContent((ScriptableObject) jsTableProps);
        }
        script = tableScript;
    }

    /**
     * Writes one section as a script constant holding an array; an empty section still yields an
     * empty array literal.
     */
    private void storeTextSection(int textOptions, DArray section, int level, StringBuilder out) {
        StringBuilder props = new StringBuilder();
        int propCount = section.storeTextContentProperties(textOptions, props, level+1);

        out.append("const ").append( section.getPropName() ).append(" = ");
        if (propCount != 0)
        {
            out.append("\n[\n").append(props);

            addNewLineIfNeed(textOptions, out);
            out.append("];");
        }
        else out.append("\n[\n];");
    }

    /**
     * The options passed in are overridden with 0, so the output layout is always the same.
     */
    @Override
    public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma) {
        textOptions = 0;

        addNewLineIfNeed(textOptions, out).append("//#region ").append("TABLE FIELDS").append("\n");
        storeTextSection(textOptions, fields, 0, out);
        addNewLineIfNeed(textOptions, out).append("//#endregion ").append("TABLE FIELDS").append("\n");

        addNewLineIfNeed(textOptions, out).append("//#region ").append("TABLE INDEXES").append("\n");
        storeTextSection(textOptions, indexes, 0, out);
        addNewLineIfNeed(textOptions, out).append("//#endregion ").append("TABLE INDEXES").append("\n");

        addNewLineIfNeed(textOptions, out).append("//#region ").append("TABLE RELATIONSHIPS").append("\n");
        storeTextSection(textOptions, relationships, 0, out);
        addNewLineIfNeed(textOptions, out).append("//#endregion ").append("TABLE RELATIONSHIPS").append("\n");

        addNewLineIfNeed(textOptions, out).append("//#region ").append("TABLE CONSTRAINTS").append("\n");
        storeTextSection(textOptions, constraints, 0, out);
        addNewLineIfNeed(textOptions, out).append("//#endregion ").append("TABLE CONSTRAINTS").append("\n");

        addNewLineIfNeed(textOptions, out).append("//#region ").append("TABLE PROPS").append("\n");
        out.append("const ").append(JS_TABLE).append(" = ").append("\n{");
        storeTextContentProperties(textOptions, out, level+1);

        addNewLineIfNeed(textOptions, out).append("};\n");
        addNewLineIfNeed(textOptions, out).append("//#endregion ").append("TABLE PROPS").append("\n");

        addNewLineIfNeed(textOptions, out).append("//#region ").append("TABLE SCRIPT").append("\n");
        out.append(script);
        addNewLineIfNeed(textOptions, out).append("//#endregion ").append("TABLE SCRIPT").append("\n");

        // The return value is fixed at 100 whatever was written.
        return 100;
    }


    protected String script = "";

    // highest generated raw numbers for fields and indexes
    protected int maxGenFieldRawInt = 0;
    protected int maxGenIndexRawInt = 0;

    public final DTableFields fields = new DTableFields(this);
    public final DTableIndexes indexes = new DTableIndexes(this);
    public final DTableRelationships relationships = new DTableRelationships(this);
    public final DTableConstraints constraints = new DTableConstraints(this);

    public final DPropertyNodeRef database = new DPropertyNodeRef(this, "database");

    public final DPropertyEnum kind = new DPropertyEnum(this, "kind", 32768, KIND_NAMES);
    public final DPropertyBool checkDelete = new DPropertyBool(this, "checkDelete", 4096);
    public final DPropertyEnum primaryKeyGenerator = new DPropertyEnum(this, "primaryKeyGenerator", 32770, FIELD_VALUE_GENERATOR_NAMES);
    public final DPropertyEnum auditType = new DPropertyEnum(this, "auditType", 32768, TABLE_AUDIT_NAMES);
    public final DPropertyBool auditSavePrevious = new DPropertyBool(this, "auditSavePrevious", 4098);
    public final DPropertyBool deleteElements = new DPropertyBool(this, "deleteElements", 8194, true);
    public final DPropertyBool checkReferenceIntegrity = new DPropertyBool(this, "checkReferenceIntegrity", 8194, true);
    public final DPropertyBool managedStructure = new DPropertyBool(this, "managedStructure", 4098);

    public final DPropertyString rawName = new DPropertyString(this, "rawName", 2097154);
    public final DPropertyString onAppend = new DPropertyString(this, "onAppend", 2097154);

    public final DTablePeriodicStorages periodicStorage = new DTablePeriodicStorages(this, "periodicStorage");

}
