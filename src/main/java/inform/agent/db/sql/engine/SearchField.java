/*
 * Describes one column of a search: its id, optional aggregate function and computed expression,
 * data type, the table field it stands for (proxyField), and an optional mapping pair of entry id
 * and field id. Five boolean flags are packed into one byte, and each bit is read and written
 * through a paired getter and setter. The copy constructors duplicate a column either keeping or
 * dropping its aggregate function, or with a replaced data type, while source, line and lineNo
 * carry the text and number that locate the column.
 */
package inform.agent.db.sql.engine;

import inform.agent.db.FieldDescriptor;
import inform.agent.db.types.DataType;

public class SearchField {
    public final int id;

    public SearchField(int id) {
        this.id = id;
    }

    /**
     * Copies every setting except position, which stays -1; the function is copied only when
     * setFunction is true and otherwise stays NONE. The expression is rebuilt through
     * FieldExpression's copy constructor rather than shared, and copying props carries all five
     * flags at once.
     */
    public SearchField(SearchField src, boolean setFunction) {
        this.id = src.id;
        if (setFunction) {
            this.function = src.function;
        }
        this.expression = src.expression == null ? null : new FieldExpression(src.expression);
        this.dataType = src.dataType;
        this.proxyField = src.proxyField;
        this.mapEntryId = src.mapEntryId;
        this.mapFieldId = src.mapFieldId;
        this.source = src.source;
        this.line = src.line;
        this.lineNo = src.lineNo;
        this.props = src.props;
    }

    /**
     * Same copy as above but with the given data type, and the aggregate function always left as
     * NONE.
     */
    public SearchField(SearchField src, DataType dataType) {
        this.id = src.id;
        this.expression = src.expression == null ? null : new FieldExpression(src.expression);
        this.dataType = dataType;
        this.proxyField = src.proxyField;
        this.mapEntryId = src.mapEntryId;
        this.mapFieldId = src.mapFieldId;
        this.source = src.source;
        this.line = src.line;
        this.lineNo = src.lineNo;
        this.props = src.props;
    }

    public AggregateFunction function = AggregateFunction.NONE;
    public FieldExpression expression = null;
    public int position = -1;
    public DataType dataType = DataType.NONE;
    public FieldDescriptor proxyField;
    public int mapEntryId = 0;
    public int mapFieldId = 0;

    public String source = null;
    public String line = null;
    public int lineNo = 0;

    public boolean hasExpression() { return expression != null && !expression.isEmpty(); }

    public boolean groupable() {
        return (props & PROP_groupable) != 0;
    }

    public void groupable(boolean value) {
        if (value)
            props |= PROP_groupable;
        else
            props &= ~PROP_groupable;
    }

    public boolean ignored() {
        return (props & PROP_ignored) != 0;
    }

    public void ignored(boolean value) {
        if (value)
            props |= PROP_ignored;
        else
            props &= ~PROP_ignored;
    }

    public boolean markIgnored() {
        return (props & PROP_markIgnored) != 0;
    }

    public void markIgnored(boolean value) {
        if (value)
            props |= PROP_markIgnored;
        else
            props &= ~PROP_markIgnored;
    }

    public boolean generated() {
        return (props & PROP_generated) != 0;
    }

    public void generated(boolean value) {
        if (value)
            props |= PROP_generated;
        else
            props &= ~PROP_generated;
    }

    public boolean hierarchicSort() {
        return (props & PROP_hierarchicSort) != 0;
    }

    public void hierarchicSort(boolean value) {
        if (value)
            props |= PROP_hierarchicSort;
        else
            props &= ~PROP_hierarchicSort;
    }

    /**
     * Flag bits in props; for example marking a column groupable and generated gives 0x01 | 0x08 =
     * 0x09, and clearing groupable afterwards leaves 0x08.
     */
    private final static byte PROP_groupable = 0x01;
    private final static byte PROP_ignored = 0x02;
    private final static byte PROP_markIgnored = 0x04;
    private final static byte PROP_generated = 0x08;
    private final static byte PROP_hierarchicSort = 0x010;
    private byte props = 0;

    /**
     * Field descriptor carrying an extra mapping pair; as a non-static inner class, each instance
     * belongs to an enclosing SearchField.
     */
    class Extra extends FieldDescriptor {
        public int mapEntryId;
        public int mapFieldId;
        public boolean mapSort;

        public Extra(int id, String name, DataType data_type, int data_size, boolean is_key_field) {
            super(id, name, data_type, data_size, is_key_field);
        }

        public Extra(int id, int owner_id, String name, String caption, double ref_table_id) {
            super(id, owner_id, name, caption, ref_table_id);
        }

        /**
         * True when either mapping id is set, so the pair (0, 0) means no mapping.
         */
        public boolean hasMapping() {
            return mapEntryId != 0 || mapFieldId != 0;
        }
    }
}
