/*
 * Holds one record's field values in parallel per-field arrays: numbers in a double array,
 * strings, blobs and geometry in an object array, and one flag byte per field with bits for null,
 * modified, size-not-loaded and content-not-loaded. A row is either filled from a query result
 * through loadFields, or built empty with a given id for new or virtual records. Public setters
 * update the flags and call informModified, which registers the row with its rowset once until
 * saved() clears the change state. Blob and file values marked not loaded are read through
 * updateBlob when their null flag, length or content is asked for.
 */
package inform.agent.db;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.ObjectSizer;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.FieldValueGenerator;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.DataType;
import inform.agent.scripts.BinaryObject;
import inform.agent.scripts.BlobReader;
import inform.agent.scripts.ServerSideComponent;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public class DataRow extends Row
{
  /**
   * Indexed by field position (FieldDescriptor.getIndex()), the same index as complexFields and
   * flags; holds numeric, boolean and date-time values, and 0 for fields nulled by setNullFlag or
   * reuse.
   */
  private final double[] numericFields;
  
  /**
   * Null when the table reports no complex fields.
   */
  private final Object[] complexFields;
  
  /**
   * Combines the four FLAG_ bits below for each field; a set bit 2 or 3 means the stored value
   * still has to be read from the database before use.
   */
  private final byte[] flags;
  
  private static final byte FLAG_NOT_NULL = 1;
  
  private static final byte FLAG_IS_MODIFIED = 1 << 1;
  
  private static final byte FLAG_SIZE_NOT_LOADED = 1 << 2;
  
  private static final byte FLAG_CONTENT_NOT_LOADED = 1 << 3;
  
  /**
   * Replaced by internalTransferTo; all table metadata is taken from it.
   */
  @ObjectSizer.HintShared
  private Rowset rowset;
  
  /**
   * True once the row has been registered with the rowset as modified; it keeps
   * registerModifiedRow from being called again until saved() resets it.
   */
  @ObjectSizer.HintShared
  private boolean isModified;
  
  private boolean isDeleted;
  
  private boolean isNew;
  
  /**
   * True only for rows built from a query result; while false, setters never skip a write as
   * unchanged and setNullFlag always marks the field.
   */
  private final boolean rowLoaded;
  
  /**
   * When the rowset has no record-id field the row takes the next value of the shared generator as
   * id; otherwise the id comes from loadFields, through the ID column or the first column of an
   * internal table.
   */
  public DataRow(Rowset rowset, TableDescriptor table, 
                 ResultSet queryResult, FieldDescriptor[] columnsMap) 
    throws SQLException, IOException
  {
    this.rowset = rowset;
    if (!rowset.isHasRecordIdField())
      id = recordIdGenerator.incrementAndGet();
    int fieldCount = table.getFields().size();
    flags = new byte[fieldCount];
    numericFields = new double[fieldCount];
    complexFields =
      table.hasComplexFields() ?
        new Object[fieldCount]
      : null;
    rowLoaded = true;
    loadFields(queryResult, columnsMap);
  }

  /**
   * For external tables with a record-id field the id is also written into that field, marking it
   * modified, and generated default values are applied only to new, non-virtual rows. The row is
   * registered as modified even when no field was set.
   */
  DataRow(
    Rowset rowset, TableDescriptor table, double rowId, boolean isNew, boolean isVirtual)
    throws InformException
  {
    this.rowset = rowset;
    id = rowId;
    int fieldCount = table.getFields().size();
    flags = new byte[fieldCount];
    numericFields = new double[fieldCount];
    complexFields =
      table.hasComplexFields() ?
        new Object[fieldCount]
      : null;
    this.isNew = isNew;
    rowLoaded = false; // даже изначально новая запись не считается загруженной
                       // полностью.
    if (table.getKind() == TableDescriptor.Kind.EXTERNAL && table.getRecordIdField() != null)
      numeric(table.getRecordIdField().getIndex(), id);
    if (isNew && !isVirtual && table.getHasAutoSetValues())
      setGeneratedFieldValuesOnCreate(table);
    informModified();
  }

  /**
   * Runs the table's value generators (field -1, skipping the rowset's disabled ones) and writes
   * each result into its field: a string result wins over a big-number result, which wins over the
   * numeric one. Results whose field id the table does not know are ignored, and SQL failures are
   * rethrown as InformException.
   */
  private void setGeneratedFieldValuesOnCreate(TableDescriptor table)
  {
    if(table.getValueGeneratorCount() > 0){
    FieldValueGenerator generator = new FieldValueGenerator(table, -1);
    generator.fill(rowset.disabledGenerators);
    if (!generator.isEmpty()) {
      try {
        generator.generate(rowset.ssContext, rowset.getSSHost());
      } catch (SQLException ex) {
        throw InformException.wrap(ex);
      }
      generator.interpretResult();
      for (FieldValueGenerator.Generator generated : generator) {
          FieldDescriptor field = table.getFieldDescriptor(generated.fieldId);

          if (field != null) {
            if (generated.stringResult != null)
              string(field.getIndex(), generated.stringResult);
            else if (generated.bigResult != null)
              string(field.getIndex(), generated.bigResult);
            else
              numeric(field.getIndex(), generated.result);
          }
      }
    }
  }
  }

  /**
   * Clears every field to null and marks it modified, so the whole row counts as changed; 0x02 is
   * FLAG_IS_MODIFIED and 0x0D covers bits 0, 2 and 3. Auto-set values are regenerated only when a
   * table is passed.
   */
  @Override
  public void reuse(TableDescriptor table)
  {
    if (complexFields != null)
      for (int i = 0; i < flags.length; i++) {
        byte flag = flags[i];
        flag |= 0x02;
        flag &= ~0x0D; // Reset FLAG_NOT_NULL (BIT 0), FLAG_SIZE_NOT_LOADED (BIT 2), FLAG_CONTENT_NOT_LOADED (BIT 3) bit.
        flags[i] = flag;
        numericFields[i] = 0;
        complexFields[i] = null;
      }
    else
      for (int i = 0; i < flags.length; i++) {
        byte flag = flags[i];
        flag |= 0x02;
        flag &= ~0x0D; // Reset FLAG_NOT_NULL (BIT 0), FLAG_SIZE_NOT_LOADED (BIT 2), FLAG_CONTENT_NOT_LOADED (BIT 3) bit.
        flags[i] = flag;
        numericFields[i] = 0;
      }
    if (table != null && table.getHasAutoSetValues())
      setGeneratedFieldValuesOnCreate(table);
    informModified();
  }

  @Override
  public void internalTransferTo(Rowset rowset)
  {
    this.rowset = rowset;
  }

  @Override
  public boolean isRowLoaded()
  {
    return rowLoaded;
  }

  @Override
  public double getNumeric(int index)
  {
    return numericFields[index];
  }

  @Override
  public void markDelete()
  {
    isDeleted = true;
    informModified();
  }

  /**
   * Stores without calling informModified, so callers register the row themselves. Clearing both
   * not-loaded bits keeps a later read from replacing the value with database content.
   */
  private void numeric(int idx, double value) throws InformException
  {
    numericFields[idx] = value;
    flags[idx] = (byte) ((flags[idx] | FLAG_NOT_NULL | FLAG_IS_MODIFIED) & ~(FLAG_SIZE_NOT_LOADED | FLAG_CONTENT_NOT_LOADED)); // поле изменилось
  }
  
  /**
   * Like numeric(), this does not register the row as modified; a null value clears FLAG_NOT_NULL.
   */
  public void string(int index, String value) throws InformException
  {
    byte flag = flags[index];
    flag |= FLAG_IS_MODIFIED;
    flag &= ~(FLAG_SIZE_NOT_LOADED | FLAG_CONTENT_NOT_LOADED);
    if (value == null)
      flag &= ~FLAG_NOT_NULL;
    else
      flag |= FLAG_NOT_NULL;
    flags[index] = flag;
    complexFields[index] = value;
  }

  @SuppressWarnings("FloatingPointEquality")
  @Override
  public boolean setNumeric(int index, double value) throws InformException
  {
    // Infinite and NaN values are rejected before any state changes.
    if (Double.isInfinite(value))
      throw new InformException("Невозможно присвоить полю бесконечное число");
    if (Double.isNaN(value))
      throw new InformException("Невозможно присвоить полю неопределенное число(NaN)");
    // A write is skipped only for a loaded field already holding the same non-null value: a loaded
    // field with 5.0 given 5.0 returns false, while a null field storing 0 given 0 is written,
    // since nulls also keep 0 here.
    if (isFieldContentLoaded(index) 
      && value == numericFields[index] 
      && (flags[index] & FLAG_NOT_NULL) != 0)
      return false;
    numeric(index, value);
    informModified();
    return true;
  }

  /**
   * Returns null for fields that are neither BLOB nor FILE, leaving their flags alone. A non-empty
   * result sets FLAG_NOT_NULL, an empty or null one leaves the bit as it was. FILE fields keep
   * both not-loaded bits and their cached path, so each call reads again; BLOB content is cached
   * and its bits cleared. Any failure is rethrown as InformException.
   */
  private BinaryObject updateBlob(int index) throws InformException
  {
    TableDescriptor table = getTableDescriptor();
    FieldDescriptor field = table.getFields().get(index);
    DataType fieldType = field.getType();
    if (fieldType != DataType.BLOB && fieldType != DataType.FILE)
      return null;
    try {
      BinaryObject result = 
        BlobReader.read(rowset.ssContext, rowset.dbManager, table, field, id);
      if (result != null && result.getSize() != 0)
        flags[index] |= FLAG_NOT_NULL;
      if (fieldType == DataType.FILE)
        return null; // В таблице в поле значение будет содержать кэшированный путь к документу.
      /////////Снимаем флаги ///////////////
      flags[index] &= ~(FLAG_SIZE_NOT_LOADED | FLAG_CONTENT_NOT_LOADED);
      complexFields[index] = result;
      return result;
    } catch (Throwable ex) {
      throw InformException.wrap(ex);
    }
  }
  
  @Override
  public long getBlobLength(int index) throws InformException
  {
    // When the size is unknown the blob is read first; FILE fields and missing blobs then report
    // 0.
    if ((flags[index] & FLAG_SIZE_NOT_LOADED) != 0) {
      BinaryObject blob = updateBlob(index);
      return blob == null ? 0 : blob.getSize();
    } else {
      // In length-only mode the column holds a Long, so a Number is taken as the size itself; a
      // null value has length 0.
      Object obj = complexFields[index];
      if (obj == null)
        return 0;
      else if (obj instanceof Number)
        return ((Number) obj).longValue();
      else if (obj instanceof BinaryObject)
        return ((BinaryObject) obj).getSize();
      else if (obj instanceof String)
        return ((String) obj).length();
      else
        throw new InformException("unknown blob data type \"" + obj.getClass().getName() + "\"");
    }
  }
  
  @Override
  public Object getComplex(int index) throws InformException
  {
    // In length-only mode the slot holds the Long length with this bit still set, so the first
    // read replaces it with the BinaryObject.
    if ((flags[index] & FLAG_CONTENT_NOT_LOADED) != 0) {
      updateBlob(index);
    }
    return complexFields[index];
  }
  
  @Override
  public boolean setComplex(int index, Object value) throws InformException
  {
    Object old = complexFields[index];
    // The unchanged check uses identity or equals and applies only to loaded content; for a
    // not-loaded blob any value, even an equal one, is written.
    if (isFieldContentLoaded(index) 
      && (value == old || value != null && value.equals(old)))
      return false;
    byte flag = flags[index];
    flag |= FLAG_IS_MODIFIED;
    flag &= ~(FLAG_SIZE_NOT_LOADED | FLAG_CONTENT_NOT_LOADED);
    if (value == null)
      flag &= ~FLAG_NOT_NULL;
    else
      flag |= FLAG_NOT_NULL;
    flags[index] = flag;
    complexFields[index] = value;
    informModified();
    return true;
  }

  @Override
  public boolean setComplex(int index, String value, RowsetAccessor accessor, FieldDescriptor fieldInfo) 
    throws InformException
  {
    // The length check against the field size is skipped for virtual rowsets and for null values;
    // e.g. a 12-character value for a field of size 10 throws with the field caption, table node
    // id and field id, plus the server-side component's name and id as detail when the accessor is
    // one.
    if (!(rowset instanceof VirtualRowset)) 
      if (value != null && value.length() > fieldInfo.getSize()) {
        TableDescriptor tableInfo = rowset.getTableDescriptor();
        StringBuilder msg = new StringBuilder();
        msg.append("Размер значения поля \"")
          .append(fieldInfo.getCaption())
          .append("\"(таблица: ")
          .append(NumberConverter.doubleToString(tableInfo.getNodeId()))
          .append(", id поля: ")
          .append(fieldInfo.getId())
          .append(") слишком велик (фактический: ")
          .append(value.length())
          .append(",  максимальный: ")
          .append(fieldInfo.getSize())
          .append(")");
        StringBuilder detail = new StringBuilder();
        if (accessor instanceof ServerSideComponent) {
          ServerSideComponent serverComponent = (ServerSideComponent) accessor;
          detail.append("Источник name: ")
            .append(serverComponent.getName())
            .append(", id: ")
            .append(serverComponent.getId());
        }
        throw new InformException(msg.toString()).detail(detail.toString());
      }
    return setComplex(index, value);
  }
  
  @Override
  public boolean getNullFlag(int index) throws InformException
  {
    // Returns true for null; a field whose size is unknown is read first so the answer reflects
    // the stored blob.
    if ((flags[index] & FLAG_SIZE_NOT_LOADED) != 0) 
      updateBlob(index);
    return (flags[index] & FLAG_NOT_NULL) == 0;
  }

  @Override
  public boolean setNullFlag(int index) throws InformException
  {
    byte flag = flags[index];
    // Returns false without change only when the field is already null in a loaded row with its
    // size known; otherwise the field is cleared and marked modified.
    if ((flag & FLAG_NOT_NULL) == 0 
      && rowLoaded
      && (flag & FLAG_SIZE_NOT_LOADED) == 0)
      return false;
    flag |= FLAG_IS_MODIFIED;
    flag &= ~(FLAG_NOT_NULL | FLAG_SIZE_NOT_LOADED | FLAG_CONTENT_NOT_LOADED);
    flags[index] = flag;
    numericFields[index] = 0;
    if (complexFields != null)
      complexFields[index] = null;
    informModified();
    return true;
  }

  @Override
  public boolean getModFlag(int index) throws InformException
  {
    return (flags[index] & FLAG_IS_MODIFIED) != 0;
  }
  
  public final void loadFields(ResultSet queryResult, FieldDescriptor[] columnsMap) 
    throws SQLException, IOException
  {
    // For an internal table whose row has no id yet, result column 1 carries the id, so the column
    // loop starts one later; columnsMap entry n-1 still maps column n.
    int indexDelta = 0;
    TableDescriptor table = getTableDescriptor();
    if (table.getKind() == TableDescriptor.Kind.INTERNAL 
      && id == 0)
    {
      id = queryResult.getDouble(1);
      indexDelta = 1;
    }
    // Если есть хоть одна служебная колонка со значением ID исходной записи, 
    // то сохраним индекс(в columnsMap) этой колонки.
    FieldDescriptor externalRecordIdField = table.getRecordIdField();
    // Result columns are 1-based, so this is compared with colIndex; -1 never matches and leaves
    // the id untouched.
    int externalRecordIdFieldIndex;
    if (externalRecordIdField != null) { // Если на колонке есть аннотация ID исходной записи
      // Kept when no mapped column refers to the record-id field.
      externalRecordIdFieldIndex = externalRecordIdField.getIndex() + 1; // Индекс аннотаций/колонок начинается с 0
      // пройдем и все колонки и посмотрим не совпадает ли номер текущей колонки с номером
      // исходной колонки для исходного ID.
      for (int index = 0, count = columnsMap.length; index < count; index++) {
        FieldDescriptor field = columnsMap[index];
        if (field != null && field.id == externalRecordIdField.id) {
          externalRecordIdFieldIndex = index + 1;
          break;
        }
      }
    } else {
      externalRecordIdFieldIndex = -1;
      // Without a record-id field descriptor, a column labelled ID in any case is used when the
      // rowset expects one.
      if (rowset.isHasRecordIdField())
        for (int i = 1; i <= queryResult.getColumnCount(); i++) {
          String columnName = queryResult.getColumnLabel(i);
          if ("ID".equalsIgnoreCase(columnName)) {
            externalRecordIdFieldIndex = i;
            break;
          }
        }
    }
    int blobReceiving = rowset.getBlobReceiving();
    
    /////// Сбрасываем флаги ///////
    for (int i = 0; i < flags.length; i++) {
      flags[i] = FLAG_SIZE_NOT_LOADED | FLAG_CONTENT_NOT_LOADED;
    }
    for (int colIndex = 1 + indexDelta; colIndex <= columnsMap.length; colIndex++) {
      FieldDescriptor field = columnsMap[colIndex - 1];
      // Unmapped columns are read only when they carry the record id.
      if (field == null) {
        if (externalRecordIdFieldIndex == colIndex)
          id = queryResult.getDouble(colIndex);
        continue;
      }
      int i = field.getIndex();
      // Starting from 0 clears both not-loaded bits and leaves the field unmodified, since freshly
      // loaded values are not changes.
      byte flag = 0;
      switch (field.getType()) {
      case DIRECTORY:
      case FLOAT:
      case INTEGER:
      case INTERVAL:
      case METATREE_NODE:
      case PRIMARY_KEY:
        numericFields[i] = queryResult.getDouble(colIndex);
        if (externalRecordIdFieldIndex == colIndex)
          id = numericFields[i];
        break;
      case BOOLEAN:
        numericFields[i] = queryResult.getAsInteger(colIndex);
        break;
      case BIG_NUMBER:
      case STRING:
      case UNICODE:
        complexFields[i] = rowset.tryIntern(queryResult.getString(colIndex));
        break;
      case FILE:
        complexFields[i] = queryResult.getString(colIndex);
        break;
      case DATE_TIME:
        // A null date-time leaves the previous number in place; the null bit below still marks the
        // field null.
        double dateTime = queryResult.getDateTime(colIndex);
        if (!queryResult.wasNull())
          numericFields[i] = dateTime;
        break;
      case BLOB:
        // In skip mode or any other mode the blob stays marked as not loaded and is fetched lazily
        // later.
        switch (blobReceiving) {
          case DataTags.BLOB_RECEIVING_LENGTH:
            complexFields[i] = queryResult.getLong(colIndex);
            flag |= FLAG_CONTENT_NOT_LOADED;
            break;
          case DataTags.BLOB_RECEIVING_CONTENT:
            // TEXT blobs arrive as strings and are stored as bytes in TaggedWriter.ANSI; a null
            // string becomes a BinaryObject over null.
            switch (field.getBlobRawType()) {
              case TEXT:
                String s = queryResult.getString(colIndex);
                complexFields[i] =
                  new BinaryObject(s == null ? null : s.getBytes(TaggedWriter.ANSI));
                break;
              default:
                complexFields[i] = new BinaryObject(queryResult.getBlobBytes(colIndex));
                break;
            }
            break;
          default:
            // Skips the flag write, so the field keeps both not-loaded bits from the reset.
            continue;
        }
        break;
      case GEOMETRY:
        complexFields[i] = queryResult.getGeometry(colIndex);
        break;
      }
      // wasNull refers to the column just read, which is this one for each handled type.
      if (!queryResult.wasNull())
        flag |= FLAG_NOT_NULL;
      flags[i] = flag;
    }
  }
  
  @Override
  public TableDescriptor getTableDescriptor()
  {
    return rowset.getTableDescriptor();
  }
  
  @Override
  public boolean isToBeDeleted()
  {
    // A deleted new row was never stored, so only deleted existing rows need a delete.
    return isDeleted && !isNew;
  }

  @Override
  public boolean isMarkDelete()
  {
    return isDeleted;
  }

  @Override
  public boolean isNew()
  {
    return isNew && !isDeleted;
  }

  @Override
  public boolean isModified()
  {
    // New and deleted rows report false here even with modified fields; they are covered by isNew
    // and isToBeDeleted.
    return !isDeleted && !isNew
        && getChangedFieldsIterator().hasNext();
  }
  
  @Override
  public Iterator<FieldDescriptor> getChangedFieldsIterator()
  {
    return new ChangedFieldsIterator();
  }
  
  /**
   * Reads flags live, so it reflects changes made while iterating. hasNext rescans from the last
   * returned index on each call, and next uses the position found by a preceding hasNext or scans
   * itself.
   */
  private class ChangedFieldsIterator
    implements Iterator<FieldDescriptor>
  {
    private final TableDescriptor table;
    private int index = -1;
    private int nextIndex = -1;
    
    private ChangedFieldsIterator()
    {
      table = getTableDescriptor();
    }
    
    private int findNext()
    {
      for (int i = index + 1; 
           i < table.getFields().size(); 
           i++) {
        if ((flags[i] & FLAG_IS_MODIFIED) != 0)
          return i;
      }
      return -1;
    }
    
    @Override
    public boolean hasNext()
    {
      nextIndex = findNext();
      return nextIndex != -1;
    }
    
    @Override
    public FieldDescriptor next()
    {
      if (nextIndex == -1)
        nextIndex = findNext();
      index = nextIndex;
      nextIndex = -1;
      return table.getFields().get(index);
    }

    @Override
    public void remove()
    {
      throw new UnsupportedOperationException("Not supported yet.");
    }
  }
  
  @Override
  public boolean isChangedFieldsEquals(DoubleSet changedFields)
  {
    int count = 0;
    TableDescriptor table = getTableDescriptor();
    List<FieldDescriptor> fields = table.getFields();
    // True only when the modified fields' ids form exactly the given set: a modified id outside it
    // returns false at once, and a smaller count means some id in it is unmodified; e.g. modified
    // {3, 7} against {3, 7, 9} gives 2 ≠ 3, so false.
    for (int i = 0; i < fields.size(); i++)
      if ((flags[i] & FLAG_IS_MODIFIED) != 0)
        if (changedFields.contains(fields.get(i).getId()))
          count++;
        else
          return false;
    return count == changedFields.size();
  }

  @Override
  public void saved()
  {
    // Clears modified bits and the registration mark so the next change registers the row again;
    // the deletion mark is kept.
    int fieldCount = getTableDescriptor().getFields().size();
    for (int i = 0; i < fieldCount; i++)
      flags[i] &= ~FLAG_IS_MODIFIED;
    isNew = false;
    isModified = false;
  }

  private void informModified()
  {
    if (!isModified) {
      rowset.registerModifiedRow(this);
      isModified = true;
    }
  }

  private boolean isFieldContentLoaded(int index)
  {
    return rowLoaded && (flags[index] & FLAG_CONTENT_NOT_LOADED) == 0;
  }
}
