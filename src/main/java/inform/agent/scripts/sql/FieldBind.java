/*
 * Holds how one target field of a node is bound: to a field of another datasource, to a query
 * parameter, or to a literal value or NULL. Each bind method sets its payload and switches the
 * bind type, so the last call wins. FieldBindList reads these getters to write SQL conditions.
 */
package inform.agent.scripts.sql;

import inform.agent.db.types.SqlDataType;

public class FieldBind {

    private int fieldId;

    public int getBindedDatasource() {
        return bindedDatasource;
    }

    public int getBindedField() {
        return bindedField;
    }

    public double getBindedNumber() {
        return bindedNumber;
    }

    public int getBindedParam() {
        return bindedParam;
    }

    public String getBindedString() {
        return bindedText;
    }

    public int getFieldId() {
        return fieldId;
    }

    public boolean getIsNull() {
        return isNull;
    }

    public SqlDataType getValueType() {
        return valueType;
    }

    public BindType getBindType() {
        return type;
    }

    public enum BindType {
        NOBIND,
        FIELD,
        PARAM,
        VALUE
    }

    private int bindedParam;
    private SqlDataType valueType;
    private double bindedNumber;
    private String bindedText;
    private int bindedDatasource;
    private int bindedField;
    private boolean isNull = false;
    /**
     * The type stays NOBIND until a bind method runs. It is package-private so that FieldBindList
     * can switch on it directly.
     */
    BindType type = BindType.NOBIND;

    FieldBind(final int fieldId) {
        this.fieldId = fieldId;
    }

    /**
     * The source datasource is set separately through setBindedDatasource, and the bind type does
     * not depend on it.
     */
    public void bindField(final int bindedField) {
        this.bindedField = bindedField;
        type = BindType.FIELD;
    }

    public void setBindedDatasource(final int entryId) {
        bindedDatasource = entryId;
    }

    public void bindParam(final int paramId) {
        bindedParam = paramId;
        type = BindType.PARAM;
    }

    /**
     * The integer arrives as a double and is kept in bindedNumber. It is cast back to int when the
     * SQL is written.
     */
    public void bindInt(final double value) {
        bindedNumber = value;
        valueType = SqlDataType.INTEGER;
        type = BindType.VALUE;
    }

    public void bindDouble(final double value) {
        bindedNumber = value;
        valueType = SqlDataType.DOUBLE;
        type = BindType.VALUE;
    }

    public void bindDate(final double value) {
        bindedNumber = value;
        valueType = SqlDataType.DATE_TIME;
        type = BindType.VALUE;
    }

    public void bindAnsiString(final String value) {
        bindedText = value;
        valueType = SqlDataType.STRING;
        type = BindType.VALUE;
    }

    /**
     * Stored the same way as bindAnsiString, with the STRING type.
     */
    public void bindUTFString(final String value) {
        bindedText = value;
        valueType = SqlDataType.STRING;
        type = BindType.VALUE;
    }

    /**
     * Any earlier value type is left in place, so readers must check getIsNull before they use the
     * value type.
     */
    public void setNull() {
        isNull = true;
        type = BindType.VALUE;
    }

    public void setFieldId(int fieldId) {
        this.fieldId = fieldId;
    }
}
