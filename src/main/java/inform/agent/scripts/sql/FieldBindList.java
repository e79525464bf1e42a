/*
 * Reads a list of field binds from a tagged stream and turns them into an AND-joined SQL
 * condition. The condition ties fields of one node to parameters, to fields of another node or to
 * literal values. Each field id tag starts a new bind, and the tags that follow fill that bind in.
 * The addNullBinds flag is read from the stream but is only exposed to callers here.
 */
package inform.agent.scripts.sql;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class FieldBindList implements Iterable<FieldBind>{

    private static final int TAG_FS_BIND_FLD_ID = 1;
    private static final int TAG_FS_BIND_FLD_PARAM = 2;
    private static final int TAG_FS_BIND_FLD_FIELD = 4;
    private static final int TAG_FS_BIND_FLD_VALUE_INT = 7;
    private static final int TAG_FS_BIND_FLD_VALUE_DOUBLE = 8;
    private static final int TAG_FS_BIND_FLD_VALUE_STRING = 9;
    private static final int TAG_FS_BIND_FLD_VALUE_DATATIME = 10;
    private static final int TAG_FS_BIND_FLD_NULL = 11;
    private static final int TAG_FS_BIND_FLD_FIELD_DATASOURCE = 12;
    private static final int TAG_FS_BIND_DONT_ADD_NULL_BINDS = 13;

    final ArrayList<FieldBind> binds = new ArrayList<>();

    private boolean addNullBinds = true; //by default, then the field NULL value not binded what needed, we add IS NULL

    public Iterator<FieldBind> iterator() {
        return binds.iterator();
    }

    public boolean isAddNullBinds() {
        return addNullBinds;
    }

    public void load(TaggedReader reader) throws IOException, TaggedReaderException {
        // Tags that come before the first field id tag go to this placeholder, which is never
        // added to the list.
        FieldBind bind = new FieldBind(0);

        // A tag value of 0 ends the list.
        while (reader.getNextTag() != 0) {
            switch (reader.getCurrentTag()) {
                case TAG_FS_BIND_FLD_ID -> {
                    final int id = reader.getInt();
                    bind = new FieldBind(id);
                    binds.add(bind);
                }
                case TAG_FS_BIND_FLD_PARAM -> {
                    final int id = reader.getInt();
                    bind.bindParam(id);
                }
                case TAG_FS_BIND_FLD_FIELD -> {
                    final int id = reader.getInt();
                    bind.bindField(id);
                }
                case TAG_FS_BIND_FLD_NULL -> bind.setNull();
                case TAG_FS_BIND_FLD_VALUE_INT -> bind.bindInt(reader.getInt());
                case TAG_FS_BIND_FLD_VALUE_DOUBLE -> bind.bindDouble(reader.getDouble());
                case TAG_FS_BIND_FLD_VALUE_STRING -> bind.bindAnsiString(reader.getAnsi());
                case TAG_FS_BIND_FLD_VALUE_DATATIME -> bind.bindDate(reader.getDouble());
                case TAG_FS_BIND_FLD_FIELD_DATASOURCE -> {
                    final int id = reader.getInt(TAG_FS_BIND_FLD_FIELD_DATASOURCE);
                    bind.setBindedDatasource(id);
                }
                // The flag can only change from true to false; nothing here sets it back.
                case TAG_FS_BIND_DONT_ADD_NULL_BINDS -> {
                    this.addNullBinds = false;
                }
            }
        }
    }

    /**
     * Each bind produces one comparison in the form "source=alias", with the source on the left.
     * start marks where the bind began, so a bind that produces nothing can be cut out together
     * with its " AND ". For example, a PARAM bind followed by an integer 5 value bind gives
     * "param=alias1 AND 5=alias2", using the forms that the query's generate methods produce.
     */
    public void generateSql(Query query, QueryNode node, StringBuilder sql) throws InformException {
        boolean addAnd = false;
        for (FieldBind bind : binds) {
            final int start = sql.length();
            if (addAnd) {
                sql.append(" AND ");
            }
            switch (bind.type) {
                case PARAM:
                    query.generateParameter(bind.getBindedParam(), sql);
                    break;

                case FIELD:
                    // The bind's datasource entry id selects the node whose field alias is
                    // written.
                    final GenericQueryNode parent = query.getNodeById(bind.getBindedDatasource());
                    parent.generateFieldAlias(sql, bind.getBindedField(), false);
                    break;
                case VALUE:
                    // A NULL value becomes "alias IS NULL" with no equals sign, so this case skips
                    // the shared tail and sets addAnd itself.
                    if (bind.getIsNull()) {
                        node.generateFieldAlias(sql, bind.getFieldId(), false);
                        sql.append(" IS NULL");
                        addAnd = true;
                        continue;
                    } else {
                        switch (bind.getValueType()) {
                            case STRING:
                                query.generateAnsiStringValueSql(bind.getBindedString(), sql);
                                break;
                            case DATE_TIME:
                                query.generateDateValueSql(bind.getBindedNumber(), sql);
                                break;
                            case DOUBLE:
                                query.generateDoubleValueSql(bind.getBindedNumber(), sql);
                                break;
                            case INTEGER:
                                query.generateIntValueSql((int) bind.getBindedNumber(), sql);
                                break;
                            // A value type with no generator has its text removed, and addAnd
                            // keeps its previous value.
                            default:
                                sql.setLength(start);
                                continue;
                        }
                    }
                    break;
                // NOBIND entries are removed the same way.
                default:
                    sql.setLength(start);
                    continue;
            }
            sql.append('=');
            node.generateFieldAlias(sql, bind.getFieldId(), false);
            addAnd = true;
        }
    }

}
