/*
 * Wraps one ConstEntry and writes it to a TaggedWriter as a run of numbered tags, in the layout
 * that ConstantsSet.load reads back. save always writes header tag 10 first (id and type id), then
 * name, caption, an optional comment and access tag. It then writes one of: the ignore marker, a
 * function, a null marker or a typed value. Optional tags for a directory-node selection, an
 * associated form and a date format follow. assign copies an entry field by field, so object
 * fields such as value and associateForm end up shared between both entries.
 */
package inform.agent.exchange;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.DataType;

import java.io.IOException;

public class Constant {

    public int id() {
        return _entry.id;
    }

    public void id(int v) {
        _entry.id = v;
    }

    public ConstEntry constEntry() {
        return _entry;
    }
    /**
     * ConstEntry instance.
     */
    private ConstEntry _entry = new ConstEntry();

    /**
     * Every field is copied, but the associateForm array and the value and prnt_value objects are
     * the same references as in c, so changing bytes in the array afterwards affects both entries.
     */
    public void assign(ConstEntry c) {
        _entry.id = c.id;
        _entry.data_type = c.data_type;
        _entry.name = c.name;
        _entry.caption = c.caption;
        _entry.comment = c.comment;
        _entry.value = c.value;
        _entry.ref_node = c.ref_node;
        _entry.ref_field = c.ref_field;
        _entry.ref_rec = c.ref_rec;
        _entry.ignore = c.ignore;
        _entry.parented = c.parented;
        _entry.func = c.func;
        _entry.prnt_value = c.prnt_value;
        _entry.prnt_rec = c.prnt_rec;
        _entry.prnt_ignore = c.prnt_ignore;
        _entry.prnt_func = c.prnt_func;
        _entry.value_sel_ref = c.value_sel_ref;
        _entry.value_sel_fld = c.value_sel_fld;
        _entry.associateForm = c.associateForm;
        _entry.access = c.access;
        _entry.isNull = c.isNull;
        _entry.prntIsNull = c.prntIsNull;
        _entry.formatId = c.formatId;
    }
    
    public int getFormatId(){
        return _entry.formatId;
    }

    public void save(TaggedWriter out) throws IOException {
        //id,type
        int[] iHeader = {_entry.id, _entry.data_type.getTypeId()};
        // Tag 10 has to come first for each constant, because the reader starts a new Constant on
        // tag 10 and throws on any handled tag that arrives before one.
        out.putIntArray(10, iHeader);
        //name
        out.putAnsi(11, _entry.name);
        //caption
        out.putAnsi(12, _entry.caption);
        //comment
        out.putAnsiIf(30, _entry.comment);
        //access
        if (_entry.access != ConstEntry.ACCESS_ADMIN) {
            // Access is written only when it differs from the default ACCESS_ADMIN (1); an entry
            // that never gets tag 35 keeps that default, so omitting it loses nothing.
            out.putInt32(35, _entry.access);
        }
        //ignore or value
        if (_entry.ignore) {
            // The chain picks exactly one branch, with ignore taking priority over a function and
            // a function over a value. An ignored directory or primary key constant still writes
            // its reference tags.
            out.putEmpty(26);
            if (_entry.data_type == DataType.DIRECTORY) {
                out.putDouble(22, _entry.ref_rec);
                out.putInt32(23, _entry.ref_field);
                out.putDouble(151, _entry.ref_node);
            } else if (_entry.data_type == DataType.PRIMARY_KEY) {
                out.putDouble(28, _entry.ref_rec);
                out.putDouble(29, _entry.ref_node);
                out.putDouble(151, _entry.ref_node);
            }
        } else if (_entry.func != ConstEntry.FUNC_TYPE_NONE) {
            out.putInt32(27, _entry.func);
        } else if (!(_entry.data_type == DataType.DIRECTORY 
                || _entry.data_type == DataType.PRIMARY_KEY)
                && _entry.value == null) {
            // A null value for any type other than directory or primary key is written as empty
            // tag 17 with no value tag; those two types fall through because their reference
            // fields carry the data.
            out.putEmpty(17);
        } else if (_entry.data_type == DataType.INTEGER) {
            if (_entry.value != null && _entry.value instanceof Integer) {
                // If the stored object's class does not match the type (for example a Double in an
                // INTEGER constant), nothing is written and the constant has no value tag.
                Integer v = (Integer) _entry.value;
                out.putInt32(13, v);
            }
        } else if (_entry.data_type == DataType.FLOAT
                || _entry.data_type == DataType.INTERVAL
                || _entry.data_type == DataType.METATREE_NODE) {
            if (_entry.value != null && _entry.value instanceof Double) {
                Double v = (Double) _entry.value;
                out.putDouble(14, v);
            }
        } else if (_entry.data_type == DataType.STRING
                || _entry.data_type == DataType.BIG_NUMBER) {
            if (_entry.value != null && _entry.value instanceof String) {
                // BIG_NUMBER values are written as ANSI strings under the same tag 15 as STRING.
                String v = (String) _entry.value;
                out.putAnsi(15, v);
            }
        } else if (_entry.data_type == DataType.UNICODE) {
            if (_entry.value != null && _entry.value instanceof String) {
                String v = (String) _entry.value;
                out.putUnicode(34, v);
            }
        } else if (_entry.data_type == DataType.DATE_TIME) {
            if (_entry.value != null && _entry.value instanceof Double) {
                Double v = (Double) _entry.value;
                out.putDouble(16, v);
            }
        } else if (_entry.data_type == DataType.BOOLEAN) {
            if (_entry.value != null && _entry.value instanceof Integer) {
                Integer v = (Integer) _entry.value;
                // Any nonzero Integer is written as 1 (5 becomes 1) under tag 13, the same tag as
                // INTEGER; the reader tells the two apart by the type from tag 10.
                out.putInt32(13, v == 0 ? 0 : 1);
            }
        } else if (_entry.data_type == DataType.DIRECTORY) {
            if (_entry.ref_node != 0 && _entry.ref_field != 0) {
                // The reference is written only when both node and field are nonzero; otherwise no
                // reference tags and no null marker are written.
                out.putDouble(22, _entry.ref_rec);
                out.putInt32(23, _entry.ref_field);
                out.putDouble(151, _entry.ref_node);
                if (_entry.value == null) {
                    out.putEmpty(17);
                }
            }
        } else if (_entry.data_type == DataType.PRIMARY_KEY) {
            // Unlike the directory case, the primary key reference is written unconditionally, and
            // the node id appears twice, under 29 and under 151.
            out.putDouble(28, _entry.ref_rec);
            out.putDouble(29, _entry.ref_node);
            out.putDouble(151, _entry.ref_node);
            if (_entry.value == null) {
                out.putEmpty(17);
            }
        }
        //value from directory node
        if (_entry.value_sel_ref != 0 && _entry.value_sel_fld != 0) {
            // The selection is written only when both node and field are nonzero: empty tag 24,
            // then the node under 151, then the field under 25.
            out.putEmpty(24);
            out.putDouble(151, _entry.value_sel_ref);
            out.putInt32(25, _entry.value_sel_fld);
        }
        //associated form
        // Write a tag only in case the corresponding property is defined.
        if (_entry.associateForm != null && _entry.associateForm.length > 0) {
            out.putEmpty(32);
            out.putRaw(202, _entry.associateForm);
        }
        if(_entry.data_type == DataType.DATE_TIME && _entry.formatId != 0){
            // The format id is written only for DATE_TIME constants, and only when it is nonzero.
            out.putInt32(36, _entry.formatId);
        }
    }
}
