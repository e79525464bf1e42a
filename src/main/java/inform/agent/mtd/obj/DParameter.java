/*
 * Defines an application or metadata parameter as a set of child properties and writes it to the
 * tagged binary format. Before writing, storeTaggedContent resets the competing value sources so
 * that only the one with precedence survives. The order is ignored, then associated datasource,
 * then param, then date function, then constant, then the values list. Concrete values are encoded
 * by the static storeTaggedValue according to the data type, and other code can call it with its
 * own list.
 */
package inform.agent.mtd.obj;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.ValueCaster;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Application or metadata parameter.
 */
public class DParameter extends DObject {
    /**
     * Only the Server kind writes the returning flag.
     */
    protected final DParameters.Kind kind;

    public DParameter(DParameters object) {
        // Takes the kind and the dsl from the owning parameter collection.
        this(object, object.kind, object.parameterDsl);
    }

    public DParameter(DObject object, DParameters.Kind kind, String dsl) {
        super(object, null, 32);
        this.kind = kind;
        // Makes whether the values list is storable depend on the ignored flag.
        values.setStorableBy(ignored, false);
        this.dsl = dsl;
    }

    public String getComment(){
        // For example, caption "Period" with script name "dateFrom" gives "Period [dateFrom]";
        // with no script name it gives just "Period".
        if (!scriptName.isEmpty()){
            return caption.value + " [" + scriptName.value + "]";
        } else {
            return caption.value;
        }
    }

    /**
     * Stores the parameter as tagged content.
     * @param out output stream
     * @throws IOException occurs on stream writing
     */
    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        // only the value source that takes precedence is kept, the other ones are reset
        if (ignored.value) {
            dateFunction.value = 0;
            constant.value = 0;
            values.clear();
            param.value = 0;
            associateDatasource.value = 0;
            associateField.value = 0;
        } else if (associateDatasource.value != 0) {
            dateFunction.value = 0;
            constant.value = 0;
            values.clear();
            param.value = 0;
        } else if (param.value != 0) {
            dateFunction.value = 0;
            constant.value = 0;
            values.clear();
            associateDatasource.value = 0;
            associateField.value = 0;
        } else if (dateFunction.value != 0) {
            constant.value = 0;
            values.clear();
            param.value = 0;
            associateDatasource.value = 0;
            associateField.value = 0;
        } else if (constant.value != 0) {
            dateFunction.value = 0;
            values.clear();
            param.value = 0;
            associateDatasource.value = 0;
            associateField.value = 0;
        }
        int offset = 0;
        byte[] raw = new byte[8];
        // The 8-byte record holds the id at byte 0 and the data type at byte 4, both
        // little-endian, and goes under tag 1.
        LittleEndian.setInteger(id.value, raw, offset);
        offset += 4;
        LittleEndian.setInteger(dataType.value, raw, offset);
        out.putRaw(1, raw);
        scriptName.storeTaggedContentAs(16, out);
        caption.storeTaggedContentAs(2, out);
        if (kind == DParameters.Kind.Server){
            returning.storeTaggedContentAs(37, out);
        }
        format.storeTaggedContentAs(3, out);
        // Each association path item with a nonzero field is written as an empty marker under tag
        // 19, then its table under 151 and its field under 18. Items of other types are skipped.
        for (DProperty p : association.properties) {
            if (!(p instanceof DFieldPathItem)) {
                continue;
            }
            DFieldPathItem fpi = (DFieldPathItem) p;
            if (fpi.field.value == 0) {
                continue;
            }
            out.putEmpty(19);
            fpi.table.storeTaggedContentAs(151, out);
            fpi.field.storeTaggedContentAs(18, out);
        }
        for (DProperty p : selectedField.properties) {
            if (!(p instanceof DFieldPathItem)) {
                continue;
            }
            DFieldPathItem fpi = (DFieldPathItem) p;
            if (fpi.field.value == 0) {
                continue;
            }
            // A selected-field item writes its table twice, under 31 and 151, before its field
            // under 30.
            fpi.table.storeTaggedContentAs(31, out);
            fpi.table.storeTaggedContentAs(151, out);
            fpi.field.storeTaggedContentAs(30, out);
        }
        displayExpression.storeTaggedContentAs(41, out);
        if (!association.properties.isEmpty()) {
            // Tag 36 is written only when the association has at least one child.
            associationActualPointParam.storeTaggedContentAs(36, out);
        }
        hidden.storeTaggedContentAs(6, out);
        notNull.storeTaggedContentAs(22, out);
        singleValue.storeTaggedContentAs(23, out);
        notAssigned.storeTaggedContentAs(20, out);
        ignored.storeTaggedContentAs(7, out);
        group.storeTaggedContentAs(8, out);
        // After the earlier reset, at most one of these sources is nonzero. If all are zero, the
        // values branch runs, and an empty list writes tag 14 with no content.
        if (dateFunction.value != 0) {
            dateFunction.storeTaggedContentAs(9, out);
        } else if (constant.value != 0) {
            constant.storeTaggedContentAs(17, out);
        } else if (param.value != 0) {
            param.storeTaggedContentAs(21, out);
        } else if (values.value.size() > 1) {
            // With several values, a single-value parameter writes only the first one. Otherwise
            // the count goes under tag 15, followed by every value in order.
            if (singleValue.value) {
                storeTaggedValue(out, 0);
            } else {
                out.putInt32(15, values.value.size());
                for (int index = 0, count = values.value.size(); index < count; index++) {
                    storeTaggedValue(out, index);
                }
            }
        } else {
            storeTaggedValue(out, 0);
        }
        // The form association block is written only when a node is set, and the node id goes
        // under both 25 and 151.
        if (assocForm.node.value != 0) {
            assocForm.node.storeTaggedContentAs(25, out);
            assocForm.node.storeTaggedContentAs(151, out);
            assocForm.parameters.storeTaggedContentAsNonEmptyStream(26, out);
            assocForm.datasource.storeTaggedContentAs(27, out);
            assocForm.field.storeTaggedContentAs(28, out);
            assocForm.control.storeTaggedContentAs(29, out);
        }
        associateDatasource.storeTaggedContentAs(32, out);
        associateField.storeTaggedContentAs(33, out);
        if (dataType.value == 10) {
            // Node type filters are written only for data type 10.
            nodeTypes.storeItems(34, out);
        }
        if (storeKind.value == 1) {
            // Store kind 1 adds an empty marker under tag 39 before the kind itself is written
            // under 42.
            out.putEmpty(39);
        }
        storeKind.storeTaggedContentAs(42, out);
        withFileDialog.storeTaggedContentAs(40, out);
        notes.storeTaggedContentAs(43, out);
    }

    protected void storeTaggedValue(TaggedWriter out, int index) throws IOException {
        storeTaggedValue(out, values.value, index, dataType.value);
    }

    /**
     * Stores empty, number, string or binary value depending on the data type
     * @param out out stream
     * @param values values of the parameter
     * @param index index of the value to be written
     * @param dataType data type of the parameter
     * @throws IOException occurs in case of stream writing error
     */
    public static void storeTaggedValue(TaggedWriter out, ArrayList<Object> values, int index, int dataType) throws IOException {
        // An empty list or a null entry writes an empty tag 14. Otherwise index must be a valid
        // position in values.
        if (values.isEmpty()) {
            out.putEmpty(14);
            return;
        }
        Object v = values.get(index);
        if (v == null) {
            out.putEmpty(14);
        } else {
            switch (dataType) {
                // Types -1, 2, 5, 6 and 10 become a double under tag 11. Type 1 becomes an int
                // under 10, 3 a string under 12, 4 a double under 13, and 7 a 1 or 0 under 10. Any
                // type not listed writes nothing.
                case -1:
                case 2:
                case 5:
                case 10:
                case 6:
                    out.putDouble(11, ValueCaster.toDouble(v));
                    break;
                case 1:
                    out.putInt32(10, ValueCaster.toInt(v));
                    break;
                case 3:
                    out.putString(12, ValueCaster.toString(v));
                    break;
                case 4:
                    out.putDouble(13, ValueCaster.toDouble(v));
                    break;
                case 7:
                    out.putInt32(10, ValueCaster.toBoolean(v) ? 1 : 0);
                    break;
                case 8:
                case 9:
                    // A byte[] value is written as it is, and any other value is first converted
                    // with ValueCaster.toBytes.
                    if (v instanceof byte[]) {
                        out.putRaw(38, (byte[]) v);
                    } else {
                        out.putRaw(38, ValueCaster.toBytes(v));
                    }
                    break;
            }
        }
    }

    protected final DPropertyInt                id = new DPropertyInt(this, "id", 32768);
    /**
     * In script this property is exposed as "name".
     */
    protected final DPropertyString    scriptName = new DPropertyString(this, "name", 2097154);
    public final DPropertyEnum      dataType = new DPropertyEnum(this, "dataType", 32768, 0, DATA_TYPE_VALUES, DATA_TYPE_NAMES);
    protected final DPropertyString caption = new DPropertyString(this, "caption", 2097154 );
    protected final DPropertyInt            group = new DPropertyInt      (this, "group", 32770);
    protected final DFieldPath   association = new DFieldPath       (this, "association", 2);
    protected final DPropertyInt associationActualPointParam = new DPropertyInt(this, "associationActualPointParam", 32770);
    protected final DFieldPath   selectedField = new DFieldPath       (this, "selectedField", 2);
    protected final DPropertyInt associateDatasource = new DPropertyInt(this, "associateDatasource", 32770);
    protected final DPropertyInt associateField = new DPropertyInt(this, "associateField", 32770);
    protected final DParamAssocForm assocForm = new DParamAssocForm(this, "form");
    protected final DPropertyBool returning = new DPropertyBool(this, "returning", 4098, false );
    protected final DNodeTypeFilter nodeTypes = new DNodeTypeFilter(this, "nodeTypes");
    protected final DPropertyEnum storeKind = new DPropertyEnum(this, "storeKind", 32770, 0, PARAM_STORE_KIND);
    protected final DPropertyBool withFileDialog = new DPropertyBool(this, "withFileDialog", 4098, false);
    protected final DPropertyBool ignored = new DPropertyBool(this, "ignored", 4098,false);
    protected final DPropertyInt constant = new DPropertyInt(this, "constant", 32770);
    protected final DPropertyEnum dateFunction = new DPropertyEnum(this, "dateFunction", 32770, DATE_TIME_FUNCTION_NAMES);
    /**
     * Values are interpreted using this parameter's dataType, so dataType must be declared before
     * it.
     */
    protected final DPropertyValues values = new DPropertyValues(this, "values", dataType);
    protected final DPropertyInt param = new DPropertyInt(this, "param", 32770);
    protected final DPropertyEnum format = new DPropertyEnum(this, "format", 32770, 0 , FORMAT_VALUES, FORMAT_NAMES);
    protected final DPropertyBool hidden = new DPropertyBool(this, "hidden", 4098, false);
    public final DPropertyBool singleValue = new DPropertyBool(this, "singleValue", 4098, false);
    protected final DPropertyBool notAssigned = new DPropertyBool(this, "noAssigned", 4098, false);
    protected final DPropertyBool    notNull = new DPropertyBool(this, "notNull", 4098, false);
    protected final DDisplayExpression displayExpression = new DDisplayExpression(this, "displayExpression");
    protected final DPropertyString notes = new DPropertyString(this, "notes", 2097154);
    protected final DPropertyString onChange = new DPropertyString(this, "onChange", 524290, "");
    protected final DPropertyString onBeforeChange = new DPropertyString(this, "onBeforeChange", 524290, "");
}
