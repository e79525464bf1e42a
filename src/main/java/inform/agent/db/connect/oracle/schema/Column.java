/*
 * Represents one Oracle table column and issues ALTER TABLE statements through the caller's
 * Statement to change its type, drop it or rename it. Instances are built by Scheme.getColumns
 * from dictionary rows, and the type text for a change comes from the parent scheme's ct2sql.
 */
package inform.agent.db.connect.oracle.schema;

import inform.adt.Strings;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.Statement;
import inform.agent.db.schema.DbColumn;
import inform.agent.db.schema.DbColumnable;
import inform.agent.db.types.DataType;
import inform.agent.scripts.SSContext;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

class Column extends DbColumn {

  Column(DbColumnable table, String name, DataType type, FieldDescriptor.BlobRawType blobRawType, int size, boolean nullable) {
    super(name, table);
    this.type = type;
    this.blobRawType = blobRawType;
    // Integer division: a UNICODE length of 200 becomes 100, and 201 also becomes 100.
    this.size = (type == DataType.UNICODE) ? (size / 2) : size; // handle N... types
    this.nullable = nullable;
  }
  //------------------------------------------------------------------------
  @Override
  public void internal_setType(SSContext ssContext, Statement st, DataType type, FieldDescriptor.BlobRawType blobRawType, int size, boolean nullable, boolean keyable, FieldDescriptor fd) throws SQLException {
    StringBuilder sql = new StringBuilder();
    sql.append("ALTER TABLE ").append(table.fullName());
    sql.append(" MODIFY (").append(name());
    sql.append(' ').append(table.getParent().ct2sql(type, blobRawType, size, keyable));
    scheme().columnDefValue(fd, sql, false);

    // The null clause is written only when the requested nullability differs from the stored one:
    // stored true and requested false appends NOT NULL, while equal values add nothing.
    if(this.nullable != nullable) {
      if(!nullable) {
        sql.append(" NOT");
      }
      sql.append(" NULL");
    }
    sql.append(')');
    try {
      st.execute(ssContext, sql.toString());
    }
    catch(SQLException e) {
      // Codes 1439, 1440 and 22858 are rethrown as SQLFeatureNotSupportedException wrapping the
      // original; any other SQLException propagates unchanged.
      if(e.getErrorCode() == 1439) {
        throw new SQLFeatureNotSupportedException(e);
      }
      if(DatabaseConnection.isErrorCode(e, 1440)) {
        throw new SQLFeatureNotSupportedException(e);
      }
      if(e.getErrorCode() == 22858) {
        throw new SQLFeatureNotSupportedException(e);
      }
      throw e;
    }
  }
  //------------------------------------------------------------------------
  @Override
  public void internal_drop(SSContext ssContext, Statement st) throws SQLException {
    // A named foreign-key constraint is dropped before the column; with a void foreignKeyName only
    // the column drop runs.
    if(isForeignKey() && !Strings.isVoid(foreignKeyName)) {
      st.execute(ssContext, "ALTER TABLE " + table.fullName() + " DROP CONSTRAINT " + foreignKeyName);
    }
    st.execute(ssContext, "ALTER TABLE " + table.fullName() + " DROP (" + name() + ")");
  }
  //------------------------------------------------------------------------
  @Override
  public void internal_rename(SSContext ssContext, Statement st, String to) throws SQLException {
    st.execute(ssContext, "ALTER TABLE " + table.fullName() + " RENAME COLUMN " + name() + " TO " + to);
  }
  //------------------------------------------------------------------------
  @Override
  protected boolean isTypesCompatible(DataType type1, DataType type2) {
    // Only BOOLEAN then FLOAT is accepted here; every other pair, the reverse included, goes to
    // the superclass.
    if(type1 == DataType.BOOLEAN && type2 == DataType.FLOAT) {
      return true;
    }
    return super.isTypesCompatible(type1, type2);
  }
}
