/*
 * Maps the generic table schema operations onto PostgreSQL. Columns, indexes and renames are
 * applied by running DDL through the given Statement, column captions are written as column
 * comments, and existing non-primary indexes are read back from the system catalogs. In newColumn
 * and newIndex the schema object is built first and its SQL is run afterwards, so a failing
 * statement raises SQLException before the object is returned. newColumnObject and newIndexObject
 * only build objects and run no SQL.
 */
package inform.agent.db.connect.postgresql.schema;

import inform.adt.Strings;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.IndexDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseCaps;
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
import java.util.Map;

class Table extends DbTable {

  Table(String name, Scheme owner) {
    super(name, owner);
  }

  /**
   * Adds the column, then sets its default, then adds any foreign key. The last two steps name the
   * column, so it must already exist. The SQL type comes from the field descriptor, and a
   * non-nullable column gets NOT NULL appended.
   */
  @Override
  protected DbColumn newColumn(SSContext c, Statement st, String name, DataType type, FieldDescriptor.BlobRawType brt, int len, boolean nullable, FieldDescriptor fd) throws SQLException {
    Column result = new Column(name, type, brt, nullable, len, this);
    result.setSqlTypeName(scheme.ct2sql(fd));
    st.execute(c, String.format("ALTER TABLE %s ADD COLUMN %s %s %s", fullName(), scheme.enquoteIfNeed(result.name()), result.getSqlType(), nullable ? "" : " NOT NULL"));
    if(fd.isHasDefValue())
      st.execute(c, String.format("ALTER TABLE %s ALTER COLUMN %s %s", fullName(), scheme.enquoteIfNeed(result.name()), scheme.columnDefValue(fd, true)));
    addForeignKey(c, st, result.name(), fd);
    return result;
  }

  @Override
  protected DbColumn newColumnObject(String sourceName) {
    return new Column(sourceName, DataType.NONE, FieldDescriptor.BlobRawType.BINARY, true, 0, this);
  }

  /**
   * Builds and runs CREATE INDEX. A spatial (SDO) index with no explicit method becomes GiST. For
   * example, a unique B-tree index yields CREATE UNIQUE INDEX name ON table USING btree ( fields
   * ). When a condition is given, a WHERE clause is appended, which makes a partial index.
   */
  @Override
  protected DbIndex newIndex(SSContext context, Statement st, IndexDescriptor id) throws SQLException {
    String condition = id.getCondition();
    IndexDescriptor.Method method = id.getMethod();
    if(id.isSDOType() && method == IndexDescriptor.Method.DEFAULT) {
      method = IndexDescriptor.Method.GiST;
    }
    Index result = new Index(scheme.toCaseIfNeed(id.getRawName()), this, id.isUnique(), condition, method);
    String methodSql = "";
    String fieldOptions = "";
    switch (method) {
      case BTREE: methodSql = "USING btree "; break;
      case GiST: methodSql = "USING gist "; break;
      case SPGiST: methodSql = "USING spgist "; break;
      case GIN: methodSql = "USING gin ";
        // For a GIN index with trigram search, gin_trgm_ops is passed to fieldsList as the
        // per-field option. Every other method passes an empty option.
        if(id.isUseTGRM()) { fieldOptions = "gin_trgm_ops"; } break;
      case BRIN: methodSql = "USING brin "; break;
      case RUM: methodSql = "USING rum "; break;
      // DEFAULT writes no USING clause, so the server's default access method is used.
      case DEFAULT: methodSql = "";
    }
    String sql = String.format("CREATE %s INDEX %s ON %s %s( %s )", id.isUnique() ? "UNIQUE" : "", result.name(), fullName(), methodSql,
        id.fieldsList(id.isStrongUnique(), scheme, fieldOptions));
    if(!Strings.isVoid(condition)) {
      sql += " where "+condition;
    }
    st.execute(context, sql);
    return result;
  }

  @Override
  protected DbIndex newIndexObject(String sourceName, int fieldsNum, String condition) {
    return new Index(sourceName, this, false, condition, IndexDescriptor.Method.DEFAULT);
  }

  @Override
  public void internal_rename(SSContext c, Statement st, String to) throws SQLException {
    st.execute(c, String.format("ALTER TABLE %s RENAME TO %s", fullName(), scheme.enquoteIfNeed(to)));
  }

  /**
   * Sets each column's comment to its field caption. It reads all attribute names of the relation
   * with the unquoted table name from pg_attribute. Attributes with no matching descriptor field
   * are skipped, and a null caption is written as an empty string literal, which replaces any
   * earlier comment.
   */
  @Override
  public void updateFieldsInfo(SSContext c, Statement st, TableDescriptor descriptor) throws SQLException {
    DatabaseCaps caps = scheme.getDatabaseType().caps();
    String sqlComment = "COMMENT ON COLUMN " + fullName() + ".";
    String sql = "SELECT a.attname FROM pg_class c, pg_attribute a WHERE c.oid = a.attrelid AND c.relname = ?";
    PreparedStatement ps = st.connection().prepareStatement(sql);
    try {
      ps.setString(1, Strings.unquote(name));
      ResultSet rs = ps.executeQuery(c);
      try {
        while(rs.next()) {
          String fieldName = rs.getString(1);
          FieldDescriptor field = descriptor.getField(fieldName);
          if(field != null) {
            String comment = field.getCaption();
            if(comment == null) {
              comment = "";
            }
            st.execute(c, sqlComment + field.getRawName()+" IS " + caps.c_string2sql(comment));
          }
        }
      } finally {
        rs.close();
      }
    } finally {
      ps.close();
    }
  }

  /**
   * Reads the table's non-primary indexes. _pg_expandarray turns each index key array into one row
   * per key column, with its 1-based position n, and pg_get_indexdef for that position gives the
   * column text with double quotes trimmed. Rows are ordered by index name and position, so each
   * index's columns arrive together and in ascending order.
   */
  @Override
  protected Map<String, DbIndex> internalGetIndexes(SSContext context) throws SQLException {
    HashMap<String, DbIndex> indexes = new HashMap<>();
    scheme.getDescriptor();
    StringBuilder sql = new StringBuilder();
    sql.append("SELECT ci.relname AS F_INDEX_NAME, i.indisunique AS F_IS_UNIQUE, am.amname as F_USING, (i.keys).n AS F_ORDINAL_POSITION, " +
        "trim(both '\"' from pg_catalog.pg_get_indexdef(ci.oid, (i.keys).n, false)) AS F_COLUMN_NAME, " +
        "pg_catalog.pg_get_expr(i.indpred, i.indrelid) AS F_FILTER_CONDITION");
    sql.append(" FROM  pg_catalog.pg_class ct");
    sql.append(" JOIN pg_catalog.pg_namespace n ON (ct.relnamespace = n.oid)");
    sql.append(" JOIN ( SELECT i.indexrelid, i.indrelid, i.indoption, i.indisunique, i.indisprimary, i.indisclustered, i.indpred, ");
    sql.append("i.indexprs, information_schema._pg_expandarray(i.indkey) AS keys FROM pg_catalog.pg_index i) i  ON (ct.oid = i.indrelid)");
    sql.append(" JOIN pg_catalog.pg_class ci ON (ci.oid = i.indexrelid) JOIN pg_catalog.pg_am am ON (ci.relam = am.oid)");
    sql.append(" WHERE n.nspname = ? AND ct.relname = ? AND NOT i.indisprimary");
    sql.append(" ORDER BY F_INDEX_NAME, F_ORDINAL_POSITION");
    PreparedStatement ps = scheme.getConnection().prepareStatement(sql.toString());
    try {
      int idx = 1;
      // Binds the schema name and then the unquoted table name.
      ps.setString(idx++, scheme.name());
      ps.setString(idx++, Strings.unquote(name()));
      ResultSet rs = ps.executeQuery(context);
      try {
        int cName = 1, cUnique = 2, cMethod = 3, cColOrder = 4, cColName = 5, cFilter = 6;
        while(rs.next()) {
          String fieldName = scheme.nameFromDb(rs.getString(cName));
          int colOrder = rs.getAsInteger(cColOrder) - 1;
          String colName = scheme.nameFromDb(rs.getString(cColName));
          DbIndex db_idx = indexes.get(fieldName);
          // The first row of an index creates it, and its uniqueness, access method and filter
          // come from that row only. Access method names other than the five listed map to
          // DEFAULT.
          if(db_idx == null) {
            boolean isUnique = rs.getBoolean(cUnique);
            String methodName = rs.getString(cMethod);
            String filter = rs.getString(cFilter);
            IndexDescriptor.Method method = IndexDescriptor.Method.DEFAULT;
            if("btree".equalsIgnoreCase(methodName)) {
              method = IndexDescriptor.Method.BTREE;
            } else if("gist".equalsIgnoreCase(methodName)) {
              method = IndexDescriptor.Method.GiST;
            } else if("spgist".equalsIgnoreCase(methodName)) {
              method = IndexDescriptor.Method.SPGiST;
            } else if("gin".equalsIgnoreCase(methodName)) {
              method = IndexDescriptor.Method.GIN;
            } else if("brin".equalsIgnoreCase(methodName)) {
              method = IndexDescriptor.Method.BRIN;
            }
            db_idx = new Index(fieldName, this, isUnique, filter, method);
            indexes.put(db_idx.name(), db_idx);
          }

          // colOrder is zero-based, so positions 1, 2 and 3 go to slots 0, 1 and 2. Inserting at
          // colOrder needs the positions to arrive in ascending order from 1, which the ORDER BY
          // provides.
          db_idx.getColumns().add(colOrder, getColumns(context).get(colName));
          db_idx.getRawColumns().add(colOrder, Strings.unquote(colName));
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
