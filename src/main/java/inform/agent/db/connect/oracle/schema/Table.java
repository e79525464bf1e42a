/*
 * Oracle table object that changes and inspects a table by issuing DDL and reading the data
 * dictionary. Column and index creation build their in-memory objects first and then use those
 * objects' names and types in ALTER TABLE or CREATE INDEX text. Reads use the USER_* dictionary
 * views when the scheme name is void, and otherwise the ALL_* views filtered by owner. Index
 * loading runs two queries: the first builds the index map and the second fills each index's
 * column list by position from the lazily cached column map. Column comments are synchronised with
 * field captions by comparing the dictionary values and rewriting only the ones that differ.
 */
package inform.agent.db.connect.oracle.schema;

import inform.adt.Strings;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.IndexDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.connect.Statement;
import inform.agent.db.schema.DbColumn;
import inform.agent.db.schema.DbIndex;
import inform.agent.db.schema.DbTable;
import inform.agent.db.types.DataType;
import inform.agent.scripts.SSContext;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class Table extends DbTable {
    Table(String name, Scheme scheme) {
        super(name, scheme);
    }

    @Override
    protected DbColumn newColumn(SSContext ssContext, Statement statement, String name, DataType type, FieldDescriptor.BlobRawType brt, int size, boolean nullable, FieldDescriptor fd)
            throws SQLException {
        // The Column is built before any SQL runs because its name() and getSqlType() supply the
        // text of the ADD clause. The default value clause from scheme.columnDefValue comes before
        // NOT NULL.
        Column result = new Column(this, name, type, brt, size, nullable);
        statement.execute(ssContext,
                "ALTER TABLE " + fullName() + " ADD (" +
                        result.name() + ' ' + result.getSqlType() + scheme.columnDefValue(fd, false) + (nullable ? "" : " NOT NULL") +
                        ")"
        );
        // The foreign key is added only after ALTER TABLE has created the column it refers to.
        addForeignKey(ssContext, statement, result.name(), fd);

        return result;
    }

    @Override
    protected DbColumn newColumnObject(String name) {
        // Builds an in-memory column with neutral attributes: type NONE, binary blob kind, size 0
        // and nullable. No SQL is run.
        return new Column(this, name, DataType.NONE, FieldDescriptor.BlobRawType.BINARY, 0, true);
    }

    @Override
    protected DbIndex newIndexObject(String name, int type, String condition) {
        // тип 2 - bitmap-индекс
        return new Index(this, name, false, type == 2, 0);
    }

    @Override
    protected DbIndex newIndex(SSContext ssContext, Statement statement, IndexDescriptor id)
            throws SQLException {
        // The index name goes through scheme.toCaseIfNeed before it is used in the statement.
        // Unique, bitmap and compressed-field settings are copied from the descriptor into the
        // returned object.
        Index result = new Index(this, scheme.toCaseIfNeed(id.getRawName()), id.isUnique(), id.isBitmap(), id.getCompressedFieldsCount());
        StringBuilder sql = new StringBuilder("CREATE");

        // Spatial indexes get only the first field the iterator returns and no BITMAP, UNIQUE,
        // COMPRESS or NOLOGGING clause. Example: "CREATE INDEX i ON t ( GEOM ) INDEXTYPE IS
        // MDSYS.SPATIAL_INDEX".
        if (id.isSDOType()) {
            sql.append(" INDEX ").append(result.fullName()).append(" ON ").append(fullName()).append(" ( ");
            Iterator iterator = id.getFields().iterator();
            if (iterator.hasNext()) {
                FieldDescriptor fd = (FieldDescriptor) iterator.next();
                sql.append(fd.getRawName());
            }
            sql.append(" ) INDEXTYPE IS MDSYS.SPATIAL_INDEX");
        } else {
            if (id.isBitmap()) {
                sql.append(" BITMAP");
            }
            if (id.isUnique()) {
                sql.append(" UNIQUE");
            }
            sql.append(" INDEX ").append(result.fullName()).append(" ON ").append(fullName()).append(" (");
            // The delimiter starts as a space and becomes a comma after the first field. Every
            // field gets the same direction, so a descending two-field unique index gives "CREATE
            // UNIQUE INDEX i ON t ( A DESC,B DESC)".
            char delim = ' ';
            for (FieldDescriptor fd : id.getFields()) {
                sql.append(delim).append(fd.getRawName()).append(' ').append(id.isDescending() ? "DESC" : "ASC");
                delim = ',';
            }
            sql.append(')');

            if (!id.isBitmap()) {
                // The prefix is capped at the field count, or one less for a unique index:
                // COMPRESS 5 on a 3-field non-unique index becomes COMPRESS 3, and 0 or a
                // negative count adds no clause.
                int cfc = Math.min(id.getCompressedFieldsCount(), id.getFields().size() - (id.isUnique() ? 1 : 0));
                if (cfc > 0) {
                    sql.append(" COMPRESS ").append(cfc);
                }
            }

            // Every non-spatial index ends with NOLOGGING, including bitmap indexes, which skip
            // the COMPRESS clause.
            sql.append(" NOLOGGING");
        }

        statement.execute(ssContext, sql.toString());

        return result;
    }


    @Override
    public void internal_rename(SSContext ssContext, Statement statement, String to)
            throws SQLException {
        statement.execute(ssContext, "ALTER TABLE " + fullName() + " RENAME TO " + to);
    }

    @Override
    public Map<String, DbColumn> getColumns(SSContext ssContext)
            throws SQLException {
        // A null field means the columns are not loaded yet. After the first load the same map is
        // returned without another dictionary query.
        if (columns != null) {
            return columns;
        }
        columns = Scheme.getColumns(ssContext, scheme, this);
        return columns;
    }

    @Override
    public void updateFieldsInfo(SSContext ssContext, Statement statement, TableDescriptor tableDescriptor)
            throws SQLException {
        StringBuilder sql = new StringBuilder();
        DatabaseDescriptor database = scheme.getDescriptor();
        DatabaseCaps caps = scheme.getDatabaseType().caps();

        // Текущие описания полей
        boolean hasScheme;
        // A void scheme name means the connecting user's own objects, so only the table name is
        // bound. Otherwise the owner becomes a second bind parameter.
        if (Strings.isVoid(scheme.name())) {
            hasScheme = false;
            sql.append("select COLUMN_NAME, COMMENTS from ");
            database.appendSystemTable("user_col_comments", sql);
            sql.append(" where table_name=?");
        } else {
            hasScheme = true;
            sql.append("select COLUMN_NAME, COMMENTS from ");
            database.appendSystemTable("all_col_comments", sql);
            sql.append(" where table_name=?");
            sql.append(" and owner=?");
        }

        // This prefix is completed for each changed column as "COMMENT ON COLUMN <table>.<column>
        // IS <literal>". The literal is quoted by caps.c_string2sql.
        String commentSql = "COMMENT ON COLUMN " + fullName() + ".";

        PreparedStatement ps = statement.connection().prepareStatement(sql.toString());
        try {
            int idx = 1;
            // Dictionary names are stored without quotes, so both the table name and the scheme
            // name are unquoted before binding.
            ps.setString(idx++, Strings.unquote(name()));
            if (hasScheme) {
                ps.setString(idx++, Strings.unquote(scheme.name()));
            }
            ResultSet rs = ps.executeQuery(ssContext);
            try {
                int cName = rs.findColumn("COLUMN_NAME");
                int cComments = rs.findColumn("COMMENTS");

                while (rs.next()) {
                    String fieldName = rs.getString(cName);
                    String fieldComments = rs.getString(cComments);
                    // Each dictionary row is matched against every descriptor field by name,
                    // ignoring case. Dictionary columns with no matching field are left untouched.
                    for (FieldDescriptor field : tableDescriptor.getFields()) {
                        if (field.getRawName().equalsIgnoreCase(fieldName)) {
                            String comment = field.getCaption();
                            // A missing caption counts as an empty comment. The comparison also
                            // ignores case, so changing only the case of a caption issues no
                            // COMMENT statement.
                            if (comment == null) {
                                comment = "";
                            }
                            if (!comment.equalsIgnoreCase(fieldComments)) {
                                statement.execute(ssContext, commentSql + fieldName + " IS " + caps.c_string2sql(comment));
                            }
                        }
                    }
                }
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
    }

    @Override
    protected Map<String, DbIndex> internalGetIndexes(SSContext ssContext)
            throws SQLException {
        HashMap<String, DbIndex> indexes = new HashMap<>();
        DatabaseDescriptor database = scheme.getDescriptor();
        StringBuilder sql = new StringBuilder();
        boolean hasScheme;

        // Temporary indexes and indexes with system-generated names are excluded. In the
        // ALL_INDEXES form the same owner is bound to both OWNER and TABLE_OWNER.
        if (Strings.isVoid(scheme.name())) {
            hasScheme = false;
            sql.append("select INDEX_NAME, INDEX_TYPE, UNIQUENESS, COMPRESSION, PREFIX_LENGTH, STATUS from ");
            database.appendSystemTable("USER_INDEXES", sql);
            sql.append(" where TABLE_NAME=? and TEMPORARY='N' and GENERATED='N'");
        } else {
            hasScheme = true;
            sql.append("select INDEX_NAME, INDEX_TYPE, UNIQUENESS, COMPRESSION, PREFIX_LENGTH, STATUS from ");
            database.appendSystemTable("ALL_INDEXES", sql);
            sql.append(" where TABLE_NAME=? and TEMPORARY='N' and GENERATED='N'");
            sql.append(" and OWNER=? and TABLE_OWNER=?");
        }

        PreparedStatement ps = scheme.getConnection().prepareStatement(sql.toString());
        try {
            int idx = 1;
            ps.setString(idx++, Strings.unquote(name()));
            if (hasScheme) {
                String sn = Strings.unquote(scheme.name());
                ps.setString(idx++, sn);
                ps.setString(idx++, sn);
            }
            ResultSet rs = ps.executeQuery(ssContext);
            try {
                // These positions follow the order of the select list above.
                int cName = 1;
                int cType = 2;
                int cUniqueness = 3;
                int cCompression = 4;
                int cCompressionCount = 5;
                int cStatus = 6;

                while (rs.next()) {
                    String fieldName = rs.getString(cName);
                    String fieldType = rs.getString(cType);
                    String fieldUniqueness = rs.getString(cUniqueness);
                    String fieldCompression = rs.getString(cCompression);
                    int fieldCompressionLength = rs.getAsInteger(cCompressionCount);
                    String fieldStatus = rs.getString(cStatus);

                    String indexName = scheme.nameFromDb(fieldName);
                    boolean isUnique = "UNIQUE".equalsIgnoreCase(fieldUniqueness);
                    boolean isBitmap = "BITMAP".equalsIgnoreCase(fieldType);
                    boolean isCompressed = "ENABLED".equalsIgnoreCase(fieldCompression);
                    // PREFIX_LENGTH is used only when COMPRESSION is ENABLED. Otherwise the
                    // compression length stays 0.
                    int compressionLength = 0;
                    if (isCompressed) {
                        compressionLength = fieldCompressionLength;
                    }
                    boolean isValid = "VALID".equalsIgnoreCase(fieldStatus);

                    Index index = new Index(this, indexName, isUnique, isBitmap, compressionLength);
                    index.setValid(isValid);

                    // Indexes are keyed by the name produced by scheme.nameFromDb, which is also
                    // the key the second query uses to look them up.
                    indexes.put(index.name(), index);
                }
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
        // With no indexes there is nothing to attach columns to, so the column query is skipped.
        if (indexes.isEmpty()) {
            return indexes;
        }

        // Колонки индексов читаются отдельным запросом в порядке их позиций
        sql = new StringBuilder();
        // The index-column query has no GENERATED filter. Rows for indexes left out of the first
        // query find no map entry and are skipped.
        if (!hasScheme) {
            sql.append("select INDEX_NAME, COLUMN_NAME, COLUMN_POSITION from ");
            database.appendSystemTable("USER_IND_COLUMNS", sql);
            sql.append(" where TABLE_NAME=? order by COLUMN_POSITION asc");
        } else {
            sql.append("select INDEX_NAME, COLUMN_NAME, COLUMN_POSITION from ");
            database.appendSystemTable("ALL_IND_COLUMNS", sql);
            sql.append(" where TABLE_NAME=?");
            sql.append(" and INDEX_OWNER=? and TABLE_OWNER=? order by COLUMN_POSITION asc");
        }

        ps = scheme.getConnection().prepareStatement(sql.toString());
        try {
            int idx = 1;
            ps.setString(idx++, Strings.unquote(name()));
            if (hasScheme) {
                String sn = Strings.unquote(scheme.name());
                ps.setString(idx++, sn);
                ps.setString(idx++, sn);
            }
            ResultSet rs = ps.executeQuery(ssContext);
            try {
                int cName = 1;
                int cColumn = 2;
                int cPosition = 3;

                while (rs.next()) {
                    String fieldName = rs.getString(cName);
                    String fieldColumn = rs.getString(cColumn);
                    // COLUMN_POSITION starts at 1, so it is turned into a 0-based list index. Rows
                    // arrive in ascending position order, so a two-column index receives add(0, …)
                    // and then add(1, …) and its list grows without gaps.
                    int position = rs.getAsInteger(cPosition) - 1;

                    String indexName = scheme.nameFromDb(fieldName);
                    String columnName = scheme.nameFromDb(fieldColumn);
                    DbIndex index = indexes.get(indexName);

                    if (index != null) {
                        // The column object comes from the cached column map (loaded on first
                        // use), keyed by the nameFromDb form of the column name.
                        index.getColumns().add(position, getColumns(ssContext).get(columnName));
                    }
                }
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }

        return indexes;
    }
}
