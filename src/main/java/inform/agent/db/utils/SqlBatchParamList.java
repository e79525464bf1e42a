/*
 * Accumulates prepared-statement parameter values as a batch of rows. Each parameter index has one
 * SqlBatchParameter column, and the values live in a row counter plus optional per-row record ids.
 * Callers call setParamCount first, then for each row call newParamSet followed by the setters;
 * appendParams does both steps. Every setter writes into the last row, and the column is grown to
 * the current row count on first touch. transferTo later copies every row into a
 * PreparedStatement, and calls addBatch only when there is more than one row.
 */
package inform.agent.db.utils;

import inform.adt.collections.DoubleList;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.types.Geometry;
import inform.agent.db.types.SqlDataType;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Параметры подготовленного запроса
 */
public class SqlBatchParamList
{
  /**
   * Entries are created lazily by prepareValue and stay null until a setter touches that index.
   * transferTo and logParamValues dereference every entry, so each index needs a value before they
   * run.
   */
  private SqlBatchParameter[] batchParams;

  /**
   * Количество строк в пакете; последняя строка - та, в которую заносят параметры.
   */
  private int batchCount;

  /**
   * Идентификаторы записей, к которым применены запросы пакета.
   * Для строк пакета без заданного идентификатора хранится 0.
   */
  private final DoubleList recordIds = new DoubleList(4);

  public SqlBatchParamList()
  {
    batchCount = 0;
  }

  /**
   * A single row is sent as a plain statement without addBatch.
   */
  public boolean isBatchMode()
  {
    return batchCount > 1;
  }

  public int getBatchCount()
  {
    return batchCount;
  }

  public boolean isEmpty()
  {
    return batchCount == 0;
  }

  public void clear()
  {
    batchCount = 0;
    recordIds.clear();
  }

  /**
   * Настраивает список параметров. Не вызывать этот метод для уже заполненых параметров.
   * @param paramCount Количество параметров
   */
  public void setParamCount(int paramCount)
  {
    // Drops all earlier columns and rows.
    clear();
    batchParams = new SqlBatchParameter[paramCount];
  }

  public void newParamSet()
  {
    batchCount++;
  }

  /**
   * Pads recordIds with zeros up to batchCount, trims entries beyond it, then writes the last row.
   * For example, with batchCount 3 and recordIds [5], the list becomes [5,0,recordId]. At least
   * one row must exist first, because the slot written is batchCount - 1.
   */
  public void setRecordId(double recordId)
  {
    while (recordIds.size() < batchCount)
      recordIds.add(0);
    while (batchCount < recordIds.size()) // это странно
      recordIds.remove(batchCount);
    recordIds.set(batchCount - 1, recordId);
  }

  double[] getRecordIds()
  {
    // Returns null if no record id was ever set.
    if (recordIds.size() == 0)
      return null;
    return recordIds.toArray();
  }

  /**
   * Starts an implicit first row if none exists. setBatchCount pads the column with fresh values
   * for earlier rows this index was never set in. For example, if index 2 is first set while
   * batchCount is 3, its column gets three values and only the third is returned for writing.
   */
  private SqlParameterValue prepareValue(int index, SqlDataType type)
  {
    if (batchCount == 0)
      batchCount = 1;
    int batchIndex = batchCount - 1;
    assert(0 <= index && index < batchParams.length);
    SqlBatchParameter param = batchParams[index];
    if (param == null)
    {
      param = new SqlBatchParameter();
      batchParams[index] = param;
    }
    // Обеспечивается совместимость всех типов к одному. Тип может быть неправильным для текущего значения,
    // но не может быть переопределен.
    assert(param.getType() == SqlDataType.UNSUPPORTED || param.getType() == type);
    param.setType(type);
    param.setBatchCount(batchCount);
    return param.get(batchIndex);
  }

  public void setNull(int index, SqlDataType type)
  {
    SqlParameterValue value = prepareValue(index, type);
    value.clear();
  }

  public void setNumber(int index, double v, SqlDataType type)
  {
    SqlParameterValue value = prepareValue(index, type);
    value.setNumber(v);
  }

  public void setBoolean(int index, boolean v)
  {
    SqlParameterValue value = prepareValue(index, SqlDataType.BOOLEAN);
    value.setBoolean(v);
  }

  public void setTimestamp(int index, long v)
  {
    SqlParameterValue value = prepareValue(index, SqlDataType.TIMESTAMP);
    value.setTimestamp(v);
  }

  public void setInteger(int index, int v)
  {
    setNumber(index, v, SqlDataType.INTEGER);
  }

  public void setDouble(int index, double v)
  {
    setNumber(index, v, SqlDataType.DOUBLE);
  }

  public void setDoubleOrNull(int index, double v)
  {
    // Zero is stored as SQL NULL, and -0.0 counts as zero too.
    if (v == 0)
      setNull(index, SqlDataType.DOUBLE);
    else
      setNumber(index, v, SqlDataType.DOUBLE);
  }

  public void setDateTime(int index, double v)
  {
    setNumber(index, v, SqlDataType.DATE_TIME);
  }

  public void setString(int index, String v)
  {
    SqlParameterValue value = prepareValue(index, SqlDataType.STRING);
    value.setString(v);
  }

  /**
   * Установить значение <code>v</code> в параметр <code>index</code> как имя файла.
   * @param index
   * @param v
   */
  public void setFile(int index, String v)
  {
    SqlParameterValue value = prepareValue(index, SqlDataType.FILE);
    value.setString(v);
  }

  public void setUnicode(int index, String v)
  {
    SqlParameterValue value = prepareValue(index, SqlDataType.UNICODE);
    value.setString(v);
  }

  public void setBlob(int index, byte[] v)
  {
    SqlParameterValue value = prepareValue(index, SqlDataType.BLOB);
    value.setBlob(v);
  }

  public void setGeom(int index, Geometry v)
  {
    SqlParameterValue value = prepareValue(index, SqlDataType.GEOMETRY);
    value.setGeom(v);
  }


  /**
   * Opens a new row and copies each parameter through the typed setter that matches its type. A
   * type missing from the switch, such as TIMESTAMP, writes nothing for that index.
   */
  public void appendParams(ArrayList<SqlParameter> params)
  {
    assert(batchParams.length == params.size());
    newParamSet();

    for (int index = 0; index < params.size(); index++)
    {
      SqlParameter p = params.get(index);
      if (p.isNull())
        setNull(index, p.getType());
      else
        switch (p.getType())
        {
          case BOOLEAN: setBoolean(index, p.get().bool); break;

          case INTEGER:
          case DOUBLE:
          case DATE_TIME:
            setNumber(index, p.getDouble(), p.getType());
            break;

          case STRING: setString(index, p.getString()); break;
          case UNICODE: setUnicode(index, p.getString()); break;
          case BLOB: setBlob(index, p.getBlob()); break;
          case GEOMETRY: setGeom(index, p.getGeom()); break;
          case FILE: setFile(index, p.getFile()); break;
          default:
            break;
        }
    }
  }

  /**
   * Переносит значения параметров в подготовленный запрос <code>statement</code>
   * @param batchIndex Номер запроса в пакете
   * @param statement Подготовленный запрос
   */
  public void transferTo(int batchIndex, PreparedStatement statement) throws SQLException
  {
    // Statement parameters are numbered from 1, hence index + 1.
    for (int index = 0; index < batchParams.length; index++)
      batchParams[index].transferTo(index + 1, batchIndex, statement);
  }

  /**
   * Each addBatch comes after its row is filled. With batchCount 3, rows 0, 1 and 2 are each
   * filled, and addBatch runs before rows 1 and 2 and once after the loop, three times in all.
   * With batchCount 1, only row 0 is filled and addBatch is never called.
   */
  public void transferTo(PreparedStatement statement) throws SQLException
  {
    if (isEmpty())
      return;
    boolean batchMode = isBatchMode();
    boolean needAddBatch = false;
    for (int batchIndex = 0; batchIndex < batchCount; batchIndex++)
    {
      if (needAddBatch)
        statement.addBatch();
      transferTo(batchIndex, statement);
      needAddBatch = batchMode; // batchMode может быть true, только, если batchCount > 1.
    }
    if (needAddBatch)
      statement.addBatch();
  }

  public SqlParameter transferParam(int index, int batchIndex)
  {
    return new SqlParameter(batchParams[index].getType(), batchParams[index].get(batchIndex));
  }

  /**
   * Добавляет в сообщение <code>msg</code> значения параметров строки пакета с
   * номером <code>batchIndex</code>.
   * @param batchIndex Номер запроса в пакете
   * @param msg Строка, в которую записываются значения
   */
  public void logParamValues(int batchIndex, StringBuilder msg)
  {
    // For two parameters the output looks like " {1@5, 2@null}"; nothing is appended when there
    // are no parameters.
    if (batchParams.length == 0)
      return;
    msg.append(" {");
    String delimiter = "";
    for (int index = 0; index < batchParams.length; index++)
    {
      msg.append(delimiter).append(index + 1).append("@");
      batchParams[index].logParamValue(batchIndex, msg);
      delimiter = ", ";
    }
    msg.append("}");
  }
}
