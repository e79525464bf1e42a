/*
 * Holds the descriptor and on/off state of a system table, describes which field type codes each
 * expected system field accepts, and turns one row of a select result into an array of
 * SqlParameter values. SystemFieldDesc keeps the primary-key code apart from the other codes, and
 * isValid checks a type against that same split. readSelect walks the field array in order, so
 * result columns follow the non-null fields while each parameter keeps its array index as id. The
 * static arrays are type-code lists in the shape SystemFieldDesc's constructor takes.
 */
package inform.agent.mtd;

import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.DataType;
import inform.agent.db.types.SqlDataType;
import inform.agent.db.utils.SqlParameter;

import java.sql.SQLException;
import java.util.BitSet;

public class SystemTable {
  public TableDescriptor table()
  {
    return table;
  }
  
  public boolean enabled()
  {
    // Reports enabled only when the flag is set and a descriptor has been assigned, so a null
    // table reads as disabled even if the flag is true.
    return enabled && table != null;
  }
  
  
  
  protected static class SystemFieldDesc{    
    public SystemFieldDesc(String name, int[] types){
      this.name = name;
      // The primary-key code only sets the pk flag; every other code becomes a bit index, so codes
      // must be non-negative or BitSet.set throws IndexOutOfBoundsException.
      for (int type : types){
        if (type == DataType.PRIMARY_KEY.toInt())
          pk = true;
        else
          validTypes.set(type);
      }
    }
    
    public boolean isValid(int type){
      if (type == DataType.PRIMARY_KEY.toInt())
        return pk;
      else
        return validTypes.get(type);
    }
    
    public final String name;
    private final BitSet validTypes = new BitSet();
    private boolean pk = false;
  }
  
  /**
   * Null entries in fields take no column, so for fields {A, null, B} A is read from column 1 into
   * values[0], B from column 2 into values[2], and values[1] stays null; a type outside the switch
   * also leaves its slot null but still uses a column.
   */
  protected SqlParameter[] readSelect(ResultSet fetch, FieldDescriptor fields[]) throws SQLException{
    int col = 0;
    final SqlParameter[] values = new SqlParameter[fields.length];
    for (int tf=0; tf<fields.length; tf++){
      final FieldDescriptor f = fields[tf];
      if (f == null) continue;
      col++;
      final SqlDataType type = f.getType().toSqlDataType();
      switch (type){
        case BOOLEAN:
          values[tf] = new SqlParameter().setId(tf).setBoolean(fetch.getBoolean(col));
          // The getter returns a plain value even for SQL NULL, so wasNull must be checked right
          // after the read to mark the parameter null.
          if (fetch.wasNull()) values[tf].setNull();
          break;
          
        case INTEGER:
        case DOUBLE:
          // Integer columns are read as doubles as well, through getAsDouble.
          values[tf] = new SqlParameter().setId(tf).setDouble(fetch.getAsDouble(col));
          if (fetch.wasNull()) values[tf].setNull();
          break;
          
        case STRING:
        case UNICODE:
          values[tf] = new SqlParameter().setId(tf).setString(fetch.getString(col));
          break;
          
        case DATE_TIME:
        case TIMESTAMP:
          values[tf] = new SqlParameter().setId(tf).setDateTime(fetch.getDateTime(col));
          if (fetch.wasNull()) values[tf].setNull();
          break;
          
        case BLOB:
        case GEOMETRY:
          values[tf] = new SqlParameter().setId(tf).setBlob(fetch.getBlobBytes(col));
          break;
          
        default:
      }
    }
    return values;
  }

  
  /**
   * Defaults leave the table disabled until both a descriptor and the flag are set.
   */
  protected TableDescriptor table = null;
  protected boolean enabled = false;
    
  /**
   * Includes the primary-key code, which a SystemFieldDesc turns into its pk flag rather than a
   * bit.
   */
  protected static final int[] keyTypes  = new int[] { DataType.PRIMARY_KEY.toInt(), 
                                                       DataType.FLOAT.toInt(),
                                                       DataType.DIRECTORY.toInt(),
                                                       DataType.METATREE_NODE.toInt() };
  
  protected static final int[] strTypes  = new int[] { DataType.STRING.toInt() };
  protected static final int[] metaTypes = new int[] { DataType.METATREE_NODE.toInt() };
  protected static final int[] dblTypes  = new int[] { DataType.FLOAT.toInt() };
  protected static final int[] boolTypes = new int[] { DataType.BOOLEAN.toInt() };
  protected static final int[] blobTypes = new int[] { DataType.BLOB.toInt() };
  protected static final int[] intTypes  = new int[] { DataType.INTEGER.toInt(), DataType.FLOAT.toInt() };
  protected static final int[] dateTypes = new int[] { DataType.DATE_TIME.toInt() };
}
