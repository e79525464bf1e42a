/*
 * Holds one prepared-statement parameter across all rows of a batch. All rows share a single
 * SqlDataType, and each row has its own SqlParameterValue. The owning list sizes the column with
 * setBatchCount and fills rows through get. logParamValue and transferTo read one row and branch
 * on the shared type.
 */
package inform.agent.db.utils;

import inform.adt.DateTime;
import inform.adt.NumberConverter;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.types.SqlDataType;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Параметр подготовленного запроса
 */
public class SqlBatchParameter
{
  private SqlDataType type;
  private ArrayList<SqlParameterValue> values;

  public SqlBatchParameter()
  {
    values = new ArrayList<SqlParameterValue>();
    // UNSUPPORTED marks a column whose type is not yet set.
    type = SqlDataType.UNSUPPORTED;
  }

  public SqlDataType getType()
  {
    return type;
  }

  public void setType(SqlDataType type)
  {
    this.type = type;
  }

  /**
   * Настроить количество рядов параметра до <code>count</code>.
   * При необходимоти будут создаваться новые строки, а лишние строки удалены.
   * @param count Новый размер
   */
  public void setBatchCount(int count)
  {
    // Growing appends fresh values and shrinking removes from the tail, so existing rows below
    // count keep their values.
    while (values.size() < count)
      values.add(new SqlParameterValue());
    while (count < values.size())
      values.remove(count);
  }

  public SqlParameterValue get(int batchIndex)
  {
    return values.get(batchIndex);
  }

  private static final char[] HEX = "0123456789abcdef".toCharArray();

  /**
   * Writes "[" + length + "x", the hex of at most the first 32 bytes, "..." when longer, then "]".
   * For example, bytes 0x0A,0xFF become "[2x0aff]". The 0x0f masks undo sign extension: (byte)0xFF
   * >> 4 is -1, which masks to 15 ('f').
   */
  private static void appendBytes(StringBuilder out, byte[] data)
  {
    out.append('[').append(data.length).append('x');
    for (int i = 0; i < Math.min(32, data.length); i++)
    {
      byte b = data[i];
      out.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
    }
    if (data.length > 32)
      out.append("...");
    out.append(']');
  }

  /**
   * BOOLEAN is printed through getNumber, and FILE falls to the default branch, which prints
   * "???".
   */
  public void logParamValue(int batchIndex, StringBuilder msg)
  {
    SqlParameterValue value = values.get(batchIndex);
    if (value.isNull())
      msg.append("null");

    else
      switch (type)
      {
        case BOOLEAN:
        case INTEGER:
        case DOUBLE:
          msg.append(NumberConverter.doubleToString(value.getNumber()));
          break;

        case DATE_TIME:
          msg.append(DateTime.toLogString(value.getNumber()));
          break;

        case TIMESTAMP:
          msg.append(DateTime.toLogString(DateTime.fromUnixTime(value.getTimestamp())));
          break;

        case STRING:
        case UNICODE:
          msg.append(value.getString());
          break;

        case BLOB:
        case GEOMETRY:
          appendBytes(msg, value.getBlob());
          break;

        default:
          msg.append("???");
          break;
      }
  }

  /**
   * paramIndex is the 1-based statement position. Null values and types without a case, such as
   * UNSUPPORTED, go through setNull with the column type. INTEGER truncates the stored double, so
   * 2.9 becomes 2. The TIMESTAMP long goes to java.sql.Timestamp, which takes milliseconds since
   * the epoch.
   */
  public void transferTo(int paramIndex, int batchIndex, PreparedStatement statement) throws SQLException
  {
    SqlParameterValue value = values.get(batchIndex);
    if (value.isNull())
      statement.setNull(paramIndex, type);
    else
      switch (type)
      {
        case BOOLEAN: statement.setBoolean(paramIndex, value.bool); break;
        case INTEGER: statement.setInt(paramIndex, (int)value.getNumber()); break;
        case DOUBLE: statement.setDouble(paramIndex, value.getNumber()); break;
        case DATE_TIME: statement.setDateTime(paramIndex, value.getNumber()); break;
        case TIMESTAMP: statement.setTimestamp(paramIndex, new Timestamp(value.getTimestamp())); break;
        case STRING: statement.setString(paramIndex, value.getString()); break;
        case UNICODE: statement.setNString(paramIndex, value.getString()); break;
        case BLOB: statement.setBlob(paramIndex, value.getBlob()); break;
        case GEOMETRY: statement.setGeometry(paramIndex, value.getGeom()); break;
        case FILE:
          statement.setString(paramIndex, value.getString()); break;
        default:
          statement.setNull(paramIndex, type);
          break;
      }
  }

}
