/*
 * Reads Oracle data-dictionary views to list tables, views and the columns of a table, and maps
 * portable DataType values to Oracle DDL types. With no scheme name the user_* views for the
 * current user are queried; with a name the all_* views are queried and filtered by owner. Names
 * read back pass through nameFromDb, so mixed-case names come back quoted, while toCaseIfNeed
 * upper-cases unquoted names. getColumns builds Column objects in two passes: one query for types
 * and one for foreign-key constraints attached to the columns already collected.
 */
package inform.agent.db.connect.oracle.schema;

import inform.adt.Strings;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.connect.oracle.Connection;
import inform.agent.db.schema.DbColumn;
import inform.agent.db.schema.DbColumnable;
import inform.agent.db.schema.DbScheme;
import inform.agent.db.schema.DbTable;
import inform.agent.db.types.DataType;
import inform.agent.scripts.SSContext;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class Scheme extends DbScheme {
  //------------------------------------------------------------------------
  public Scheme(String name, Connection connection, DatabaseMetaData metaData) {
    super(connection, metaData, name);
  }
  //------------------------------------------------------------------------
  @Override
  protected Collection<String> fetchTablesNames(SSContext ssContext, String nameFilter) throws SQLException {

    Collection<String> result = new ArrayList<String>();

    StringBuilder sql = new StringBuilder();
    // A null scheme name selects user_tables with no owner filter; otherwise all_tables is limited
    // to that owner, so the name filter below starts with WHERE or AND depending on which branch
    // ran.
    if(name == null) {
      sql.append("SELECT * FROM ");
      connection.getDescriptor().appendSystemTable("user_tables", sql);
    }
    else {
      sql.append("SELECT * FROM ");
      connection.getDescriptor().appendSystemTable("all_tables", sql);
      sql.append(" WHERE owner=?");
    }

    if(nameFilter != null) {
      if(name == null) {
        sql.append(" WHERE ");
      }
      else {
        sql.append(" AND ");
      }
      sql.append("table_name=?");
    }

    PreparedStatement ps = connection.prepareStatement(sql.toString());
    try {
      // Parameters are bound in the order the placeholders were appended, owner first when present
      // and then the table name, each with quotes stripped by Strings.unquote.
      int idx = 1;
      if(name != null) {
        ps.setString(idx++, Strings.unquote(name));
      }
      if(nameFilter != null) {
        ps.setString(idx++, Strings.unquote(nameFilter));
      }
      ResultSet rs = ps.executeQuery(ssContext);
      try {
        int ci = rs.findColumn("TABLE_NAME");
        while(rs.next()) {
          // Through nameFromDb a stored name such as Orders comes back as "Orders", while ORDERS
          // stays unchanged.
          result.add(nameFromDb(rs.getString(ci)));
        }
      }
      finally {
        rs.close();
      }
    }
    finally {
      ps.close();
    }
    return result;
  }
  //------------------------------------------------------------------------
  @Override
  protected Collection<String> fetchViewsNames(SSContext ssContext, String nameFilter) throws SQLException {

    Collection<String> result = new ArrayList<String>();

    StringBuilder sql = new StringBuilder();
    // Same query pattern as fetchTablesNames, against user_views or all_views and the VIEW_NAME
    // column.
    if(name == null) {
      sql.append("SELECT * FROM ");
      connection.getDescriptor().appendSystemTable("user_views", sql);
    }
    else {
      sql.append("SELECT * FROM ");
      connection.getDescriptor().appendSystemTable("all_views", sql);
      sql.append(" WHERE owner=?");
    }

    if(nameFilter != null) {
      if(name == null) {
        sql.append(" WHERE ");
      }
      else {
        sql.append(" AND ");
      }
      sql.append("view_name=?");
    }

    PreparedStatement ps = connection.prepareStatement(sql.toString());
    try {
      int idx = 1;
      if(name != null) {
        ps.setString(idx++, Strings.unquote(name));
      }
      if(nameFilter != null) {
        ps.setString(idx++, Strings.unquote(nameFilter));
      }
      ResultSet rs = ps.executeQuery(ssContext);
      try {
        int ci = rs.findColumn("VIEW_NAME");
        while(rs.next()) {
          result.add(nameFromDb(rs.getString(ci)));
        }
      }
      finally {
        rs.close();
      }
    }
    finally {
      ps.close();
    }
    return result;
  }
  //------------------------------------------------------------------------
  @Override
  protected DbTable newTableObject(String name) {
    return new Table(name, this);
  }
  //------------------------------------------------------------------------
  @Override
  public String ct2sql(DataType type, FieldDescriptor.BlobRawType brt, int size, boolean keyable) {
    // Unlisted types fall through to the superclass. BOOLEAN shares NUMBER(10,0) with INTEGER,
    // several other types share plain NUMBER, size is used only for STRING and UNICODE, and
    // keyable is only passed on to the superclass.
    switch(type) {
      case INTEGER:
        return "NUMBER(10,0)";
      case FLOAT:
        return "NUMBER";
      case INTERVAL:
        return "NUMBER";
      case STRING:
        return "VARCHAR2(" + size + ")";
      case UNICODE:
        return "NVARCHAR2(" + size + ")";
      case DATE_TIME:
        return "DATE";
      case DIRECTORY:
        return "NUMBER";
      case BOOLEAN:
        return "NUMBER(10,0)";
      case BLOB:
        // BLOB with the TEXT raw type becomes CLOB; any other raw type gives BLOB.
        if(brt == FieldDescriptor.BlobRawType.TEXT) {
          return "CLOB";
        }
        return "BLOB";
      case METATREE_NODE:
        return "NUMBER";
      case PRIMARY_KEY:
        return "NUMBER";
      case FILE:
        return "VARCHAR2(256)";
      case GEOMETRY:
        return "SDO_GEOMETRY";
    }
    return super.ct2sql(type, brt, size, keyable);
  }

  @Override
  public String nameFromDb(String name) {
    // A name starting with a double quote is returned as is; otherwise it is quoted only if it has
    // a lower-case letter, e.g. Emp becomes "Emp" and EMP stays EMP.
    if(Strings.startsWith(name, '"')) {
      return name;
    }
    if(Strings.containsLowerCaseLetters(name)) {
      return "\"" + name + "\"";
    }
    return name;
  }

  @Override
  public String toCaseIfNeed(String name) {
    // Unquoted names are upper-cased, e.g. emp becomes EMP, while a quoted name keeps its case.
    if(Strings.startsWith(name, '"')) {
      return name;
    }
    return name.toUpperCase();
  }

  //------------------------------------------------------------------------
  public static Map<String, DbColumn> getColumns(SSContext ssContext, DbScheme scheme, DbColumnable columnable) throws SQLException {
    // The LinkedHashMap keeps columns in query order; keys are the raw COLUMN_NAME values, which
    // the foreign-key pass uses for its lookups.
    Map<String, DbColumn> columns = new LinkedHashMap<String, DbColumn>();
    DatabaseDescriptor database = scheme.getDescriptor();
    StringBuilder sql = new StringBuilder();

    boolean hasScheme;
    // Here the scheme counts as absent when Strings.isVoid reports its name void; hasScheme then
    // decides both the view family and the extra owner parameters in both queries.
    if(Strings.isVoid(scheme.name())) {
      hasScheme = false;

      sql.append("select COLUMN_NAME, DATA_TYPE, NULLABLE, DATA_LENGTH, DATA_PRECISION, DATA_SCALE, DATA_DEFAULT from ");
      database.appendSystemTable("user_tab_columns", sql);
      sql.append(" where table_name=?");
    }
    else {
      hasScheme = true;
      sql.append("select COLUMN_NAME, DATA_TYPE, NULLABLE, DATA_LENGTH, DATA_PRECISION, DATA_SCALE, DATA_DEFAULT from ");
      database.appendSystemTable("all_tab_columns", sql);
      sql.append(" where table_name=?");
      sql.append(" and owner=?");
    }

    PreparedStatement ps = scheme.getConnection().prepareStatement(sql.toString());
    try {
      int idx = 1;
      ps.setString(idx++, Strings.unquote(columnable.name()));
      if(hasScheme) {
        ps.setString(idx++, Strings.unquote(scheme.name()));
      }
      ResultSet rs = ps.executeQuery(ssContext);
      try {
        int cName = rs.findColumn("COLUMN_NAME");
        int cType = rs.findColumn("DATA_TYPE");
        int cLength = rs.findColumn("DATA_LENGTH");
        int cNull = rs.findColumn("NULLABLE");
        int cPrecision = rs.findColumn("DATA_PRECISION");
        int cScale = rs.findColumn("DATA_SCALE");
        int cDefVal = rs.findColumn("DATA_DEFAULT");

        while(rs.next()) {
          String fieldName = rs.getString(cName);
          String fieldType = rs.getString(cType);
          // fieldSize stays 0 except for the character types, which take DATA_LENGTH; the Column
          // constructor then halves it for UNICODE.
          int fieldSize = 0;
          String nullable = rs.getString(cNull);

          // A DATA_TYPE matched by no branch leaves the column as DataType.NONE with the BINARY
          // raw type.
          DataType dataType = DataType.NONE;
          FieldDescriptor.BlobRawType blobRawType = FieldDescriptor.BlobRawType.BINARY;

          if(fieldType.equalsIgnoreCase("BLOB")) {
            dataType = DataType.BLOB;
          }
          else if(fieldType.equalsIgnoreCase("CLOB")) {
            dataType = DataType.BLOB;
            blobRawType = FieldDescriptor.BlobRawType.TEXT;
          }
          else if(fieldType.equalsIgnoreCase("DATE")) {
            dataType = DataType.DATE_TIME;
          }
          else if(fieldType.equalsIgnoreCase("FLOAT")) {
            dataType = DataType.FLOAT;
          }
          else if(fieldType.equalsIgnoreCase("NUMBER")) {
            // wasNull is checked right after each getInt because getInt returns 0 for SQL NULL.
            // NUMBER(10,0) gives INTEGER, while NUMBER(12,0), NUMBER(8,2) or a bare NUMBER with
            // null precision give FLOAT.
            int precision = rs.getInt(cPrecision);
            boolean wasNull = rs.wasNull();
            int scale = rs.getInt(cScale);
            wasNull = wasNull || rs.wasNull();
            if(wasNull || precision > 10 || scale != 0) {
              dataType = DataType.FLOAT;
            }
            else {
              dataType = DataType.INTEGER;
            }
          }
          else if(fieldType.equalsIgnoreCase("NVARCHAR")) {
            dataType = DataType.UNICODE;
            fieldSize = rs.getInt(cLength);
          }
          else if(fieldType.equalsIgnoreCase("NVARCHAR2")) {
            dataType = DataType.UNICODE;
            fieldSize = rs.getInt(cLength);
          }
          else if(fieldType.equalsIgnoreCase("NCHAR")) {
            dataType = DataType.UNICODE;
            fieldSize = rs.getInt(cLength);
          }
          else if(fieldType.equalsIgnoreCase("VARCHAR")) {
            dataType = DataType.STRING;
            fieldSize = rs.getInt(cLength);
          }
          else if(fieldType.equalsIgnoreCase("VARCHAR2")) {
            dataType = DataType.STRING;
            fieldSize = rs.getInt(cLength);
          }
          else if(fieldType.equalsIgnoreCase("CHAR")) {
            dataType = DataType.STRING;
            fieldSize = rs.getInt(cLength);
          }
          else if(fieldType.equalsIgnoreCase("SDO_GEOMETRY")) {
            dataType = DataType.GEOMETRY;
          }
          else if(fieldType.equalsIgnoreCase("NCLOB")) {
            // NCLOB gets the same BLOB type with TEXT raw type as CLOB.
            dataType = DataType.BLOB;
            blobRawType = FieldDescriptor.BlobRawType.TEXT;
          }

          String defValue = rs.getString(cDefVal);

          // NULLABLE is compared case-insensitively with "Y"; any other value makes the column
          // non-nullable.
          Column column = new Column(columnable, fieldName, dataType, blobRawType, fieldSize, nullable.equalsIgnoreCase("Y"));
          column.setDefValue(defValue);

          columns.put(fieldName, column);
        }
      }
      finally {
        rs.close();
      }
    }
    finally {
      ps.close();
    }

    // The second query lists foreign-key constraints, type 'R', on this table's columns and joins
    // each to the constraint it references to get the referenced table name. Because the WHERE
    // clause tests TT, the outer join to TT acts as an inner join.
    sql = new StringBuilder();
    if(!hasScheme) {
      sql.append("select T.COLUMN_NAME, T.CONSTRAINT_NAME, D.TABLE_NAME from ");
      database.appendSystemTable("USER_CONS_COLUMNS", sql);
      sql.append(" T ");
      sql.append(" left outer join USER_CONSTRAINTS TT on (T.CONSTRAINT_NAME = TT.CONSTRAINT_NAME)");
      // In the user_* branch D joins only when the referenced constraint type is P or U, so
      // D.TABLE_NAME is the referenced table.
      sql.append(" left outer join USER_CONSTRAINTS D on (TT.R_CONSTRAINT_NAME = D.CONSTRAINT_NAME and D.CONSTRAINT_TYPE in ('P', 'U'))");
      sql.append(" where TT.CONSTRAINT_TYPE = 'R' and T.TABLE_NAME = ?");
    }
    else {
      sql.append("select T.COLUMN_NAME, T.CONSTRAINT_NAME, D.TABLE_NAME from ");
      database.appendSystemTable("ALL_CONS_COLUMNS", sql);
      sql.append(" T");
      sql.append(" left outer join ");
      database.appendSystemTable("ALL_CONSTRAINTS", sql);
      sql.append(" TT on (T.CONSTRAINT_NAME = TT.CONSTRAINT_NAME)");
      sql.append(" left outer join ");
      database.appendSystemTable("ALL_CONSTRAINTS", sql);
      sql.append(" D on (TT.R_CONSTRAINT_NAME = D.CONSTRAINT_NAME)");
      sql.append(" where TT.CONSTRAINT_TYPE = 'R' and T.TABLE_NAME = ? and T.OWNER = ? and TT.OWNER = ?");
    }

    ps = scheme.getConnection().prepareStatement(sql.toString());
    try {
      int idx = 1;
      ps.setString(idx++, Strings.unquote(columnable.name()));
      if(hasScheme) {
        ps.setString(idx++, Strings.unquote(scheme.name()));
        // The owner is bound twice to match the two owner placeholders, one on the column rows and
        // one on the constraint rows.
        ps.setString(idx++, Strings.unquote(scheme.name()));
      }
      ResultSet rs = ps.executeQuery(ssContext);
      try {
        int cColName = 1;
        int cConsName = 2;
        int cRefName = 3;
        while(rs.next()) {
          // Values are read by position in select-list order; refName is null when no row of D
          // matches.
          String colName = rs.getString(1);
          String consName = rs.getString(2);
          String refName = rs.getString(3);

          DbColumn c = columns.get(colName);
          // Constraint rows for columns not collected by the first query are skipped, and a column
          // in several foreign keys gets one setForeignKey call per row.
          if(c != null) {
            c.setForeignKey(consName, refName);
          }
        }
      }
      finally {
        rs.close();
      }
    }
    finally {
      ps.close();
    }

    // An unknown table yields an empty map, since both queries then return no rows.
    return columns;
  }
  //------------------------------------------------------------------------
}
