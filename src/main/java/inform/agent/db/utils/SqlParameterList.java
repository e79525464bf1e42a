/*
 * Ordered list of the bind parameters for one statement: the element at position n binds
 * placeholder n+1. Parameters should enter through addParameter, which sends text-typed blobs as
 * strings. The list also counts nulls, copies its type layout, and compares values element by
 * element.
 */
package inform.agent.db.utils;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.types.SqlDataType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

public class SqlParameterList extends ArrayList<SqlParameter> {

    /**
     * The placeholder index starts at 1 and advances in the loop header, in step with the
     * iterator.
     */
    public void applyTo(PreparedStatement statement) throws SQLException {
        int paramIndex = 1;

        for (Iterator<SqlParameter> p = iterator(); p.hasNext(); ++paramIndex) {
            SqlParameter param = p.next();
            param.applyTo(paramIndex, statement);
        }
    }

    public int nvlCount() {
        int count = 0;
        for (SqlParameter p : this) {
            if (p.isNull()) {
                ++count;
            }
        }
        return count;
    }

    public void addParameters(SqlParameterList params) {

        for (SqlParameter p : params) {
            addParameter(p);
        }
    }

    /**
     * A null byte array becomes an empty string rather than SQL NULL, so a nulled TEXT blob binds
     * as "". Bytes are decoded with the TaggedWriter.ANSI charset.
     */
    public void addParameter(SqlParameter p) {

        // text blobs are passed as string parameters
        if (p.getType() == SqlDataType.BLOB && p.getBlobRawType() == FieldDescriptor.BlobRawType.TEXT) {
            SqlParameter clob = new SqlParameter(SqlDataType.STRING);
            String text;
            byte[] data = p.getBlob();
            if (data == null) {
                text = "";
            } else {
                text = new String(p.getBlob(), TaggedWriter.ANSI);
            }
            clob.setString(text);
            add(clob);
        } else {
            add(p);
        }
    }

    /**
     * Copies only the types. Each new parameter gets a fresh SqlParameterValue whose slots are all
     * unset.
     */
    public SqlParameterList cloneStruct() {
        SqlParameterList list = new SqlParameterList();
        for (SqlParameter p : this) {
            list.add(new SqlParameter(p.getType()));
        }
        return list;
    }

    /**
     * Lists of different sizes are unequal. After that, any null element, or any pair that
     * isEqualValue rejects, makes the result false.
     */
    public boolean isEqualValues(SqlParameterList list) {

        if (size() != list.size()) {
            return false;
        }

        for (Iterator<SqlParameter> it = iterator(), il = list.iterator(); it.hasNext() && il.hasNext(); ) {
            SqlParameter t = it.next();
            SqlParameter l = il.next();
            if (t == null || l == null) {
                return false;
            }
            if (!t.isEqualValue(l)) {
                return false;
            }
        }

        return true;
    }
}
