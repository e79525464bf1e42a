/*
 * Models one column of a table or view: its data type, blob raw type, size, nullability, key flag,
 * foreign key and default value. Schema code compares a column with a FieldDescriptor at three
 * levels of strictness. canHold accepts a larger column size, compatibleTo needs equal sizes and
 * defaults, and equals also needs the exact SQL type rather than compatible data types. setType
 * runs a subclass hook first and only then updates the fields and logs the old and new SQL type.
 * In this class the hook, and so setType, throws SQLFeatureNotSupportedException.
 */
package inform.agent.db.schema;

import inform.adt.Strings;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.FieldDescriptor.BlobRawType;
import inform.agent.db.connect.Statement;
import inform.agent.db.types.DataType;
import inform.agent.scripts.SSContext;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * Поле таблицы или представления
 *
 * @see DbColumnable
 * @see DbTable
 */
public class DbColumn extends DbObject
{

    /**
     * The owning table or view; getSqlType goes through its scheme to turn the type into SQL text.
     */
    public final DbColumnable table;
    protected boolean nullable;
    protected boolean keyable;
    protected DataType type;
    /**
     * Defaults to BINARY and is used together with the type to derive the SQL type; the BLOB
     * comparisons below depend on it.
     */
    protected BlobRawType blobRawType = BlobRawType.BINARY;
    protected int size;
    protected boolean foreignKey;
    protected String foreignKeyName, foreignKeyRefs;

    /**
     * setDefValue keeps this true exactly when defValue is non-null.
     */
    protected boolean hasDefValue;
    protected String defValue;

    /**
     * информация для формирования метаданных
     */
    protected String sqlTypeName;

    public DbColumn(String name, DbColumnable table) {
        super(name);
        this.table = table;
    }

    /**
     * Fills the attributes directly without running any schema change; keyable stays false.
     */
    public DbColumn(String name, DataType type, BlobRawType brt, boolean nullable, int size, DbTable table) {
        this(name, table);
        this.type = type;
        this.blobRawType = brt;
        this.nullable = nullable;
        this.size = size;
    }

    public void setForeignKey(String name, String refs) {
        foreignKey = true;
        foreignKeyName = name;
        foreignKeyRefs = refs;
    }

    public boolean isNullable() {
        return nullable;
    }

    public DataType getType() {
        return type;
    }

    public int getSize() {
        return size;
    }

    public boolean isKeyable() {
        return keyable;
    }

    public boolean isForeignKey() {
        return foreignKey;
    }

    public String getForeignKeyName() {
        return foreignKeyName;
    }

    public String getForeignKeyRefs() {
        // Null unless setForeignKey has marked the column as a foreign key.
        return isForeignKey() ? foreignKeyRefs : null;
    }


    public final void setType(SSContext ssContext, Statement statement, DataType type, BlobRawType brt, int size, boolean nullable, boolean keyable, FieldDescriptor fd) throws SQLException {
        // The old SQL type is read before the change so the log can show both. If internal_setType
        // throws, no field is changed.
        String old = getSqlType();
        internal_setType(ssContext, statement, type, brt, size, nullable, keyable, fd);
        this.type = type;
        this.blobRawType = brt;
        this.size = size;
        this.nullable = nullable;
        this.keyable = keyable;
        log("TYPE CHANGED", "[%s] FROM [%s] -> [%s]", fullName(), old, getSqlType());
    }

    protected void internal_setType(SSContext ssContext, Statement statement, DataType type, BlobRawType brt, int size, boolean nullable, boolean keyable, FieldDescriptor fd) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * BOOLEAN and INTEGER count as compatible with each other in either order, and every other
     * pair is decided by type1.canHoldsIn(type2). Example: (BOOLEAN, INTEGER) gives true without
     * calling canHoldsIn. Callers pass the descriptor type as type1 and the column type as type2.
     */
    protected boolean isTypesCompatible(DataType type1, DataType type2) {
        switch (type1) {
            case BOOLEAN:
            case INTEGER:
                switch (type2) {
                    case BOOLEAN:
                    case INTEGER: {
                        return true;
                    }
                    default:
                        return type1.canHoldsIn(type2);
                }
            default:
                return type1.canHoldsIn(type2);
        }
    }

    public boolean canHold(final FieldDescriptor fd) {
        boolean result = (this.nullable == fd.isNullable()) && isTypesCompatible(fd.getType(), this.type);
        if (result) {
            switch (this.type) {
                case STRING:
                case UNICODE:
                    // A string column holds a descriptor of equal or smaller size: size 100 holds
                    // a descriptor of size 80 but not one of size 120.
                    result = (this.size >= fd.getSize());
                    break;
                case BLOB:
                    // Once nullability and types agree, a BLOB column also needs the same SQL type
                    // on both sides, each derived with its own blob raw type.
                    return (fd.getType().getSqlType(fd.getBlobRawType()) == this.type.getSqlType(this.blobRawType));
            }
        }
        return result;
    }

    /**
     * True only for a BLOB column whose SQL type, derived with its blob raw type, differs from the
     * descriptor's; every other column type gives false.
     */
    public boolean isCannotConvertType(final FieldDescriptor fd) {
        switch (this.type) {
            case BLOB:
                return (fd.getType().getSqlType(fd.getBlobRawType()) != this.type.getSqlType(this.blobRawType));
        }
        return false;
    }

    /**
     * Можно ли сконвертировать поле к описанию (не только по типам но и по другим атрибутам)
     *
     * @param fd описание
     * @return true - да, продолжаем, false - запрещаем
     */
    public boolean compatibleTo(FieldDescriptor fd) {
        boolean result = (this.nullable == fd.isNullable()) && isTypesCompatible(fd.getType(), this.type);
        if (result) {
            switch (this.type) {
                case STRING:
                case UNICODE:
                    // Unlike canHold, string sizes must be equal here, so a size-100 column
                    // against a size-80 descriptor fails.
                    result = (this.size == fd.getSize());
                    break;
                case BLOB:
                    // A BLOB match returns at once, so default values are never compared for BLOB
                    // columns.
                    return (fd.getType().getSqlType(fd.getBlobRawType()) == this.type.getSqlType(this.blobRawType));
            }
            if (result) {
                // Defaults match when neither side has one, or when both have one and this
                // defValue equals, ignoring case, the scheme's rendering of the descriptor's
                // default.
                if (hasDefValue != fd.isHasDefValue())
                    result = false;
                else if (fd.isHasDefValue())
                    result = defValue.compareToIgnoreCase(scheme().valueOfColumnDefValue(fd)) == 0;
            }
        }
        return result;
    }

    /**
     * Проверка на идентичность
     */
    public boolean equals(FieldDescriptor fd) {
        // This overloads rather than overrides Object.equals. It requires equal SQL types, each
        // derived with its blob raw type, in place of the looser isTypesCompatible check, and BLOB
        // columns fall through to the default-value comparison.
        boolean result = (this.nullable == fd.isNullable()) && (fd.getType().getSqlType(fd.getBlobRawType()) == this.type.getSqlType(this.blobRawType));
        if (result) {
            switch (this.type) {
                case STRING:
                case UNICODE:
                    result = (this.size == fd.getSize());
                    break;
            }
            if (result) {
                if (hasDefValue != fd.isHasDefValue())
                    result = false;
                else if (fd.isHasDefValue())
                    result = defValue.compareToIgnoreCase(scheme().valueOfColumnDefValue(fd)) == 0;
            }
        }
        return result;
    }

    /**
     * The base version writes only the column name and ignores the target column.
     */
    public void appendConvertTo(DbColumn to, StringBuilder out) {
        out.append(name);
    }

    @Override
    public DbColumnable getParent() {
        return table;
    }

    public String getSqlType() {
        // Needs table and its scheme to be set; the text comes from the scheme's ct2sql for this
        // type, blob raw type, size and key flag.
        return table.scheme.ct2sql(type, blobRawType, size, keyable);
    }

    public void setSqlTypeName(String sqlTypeName) {
        this.sqlTypeName = sqlTypeName;
    }

    public void dropForeignKey(SSContext ssContext, Statement statement) throws SQLException {
        // Runs no SQL unless the column is a foreign key with a non-void constraint name; the
        // statement names the table by its full name.
        if ((isForeignKey()) && (!Strings.isVoid(foreignKeyName))) {
            statement.execute(ssContext,
                    "ALTER TABLE " + table.fullName() + " DROP CONSTRAINT " + foreignKeyName);
        }
    }

    public boolean isHasDefValue() {
        return hasDefValue;
    }

    public String getDefValue() {
        return defValue;
    }

    public void setDefValue(String defValue) {
        this.defValue = defValue;
        // Passing null clears both the default and its flag.
        hasDefValue = defValue != null;
    }
}
