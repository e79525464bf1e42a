/*
 * Decodes one packed row into index-aligned lists of destination fields and SQL parameters, plus
 * alternative-key column names and values, for applying a replicated change to a table. It reads
 * two formats. unpack reads a null-bitmap header followed by little-endian values in metadata
 * order. unpackReplica reads a tagged stream where each field-id tag is followed by a value tag.
 * Both append to the public lists and check that the number of alternative-key fields matches the
 * table descriptor. isFieldEquals compares one unpacked parameter with a result-set column.
 */
package inform.agent.db.utils;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.Strings;
import inform.adt.TimeZoneHost;
import inform.adt.taggedio.LittleEndianDataInputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.DataType;
import inform.agent.db.types.Geometry;
import inform.agent.db.types.SqlDataType;
import inform.agent.replication.ReplicationApplyEngine;
import inform.agent.replication.TableDataIO;
import inform.agent.scripts.format.FormatManager;
import inform.common.Empty;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Распакованное содержимое строки данных.
 */
public class UnpackedRowContent {
  /** id строки */
  public double rowId;
  /** Идентификатор родительской таблицы */
  public final double parentTableId;
  /** идентификатор родительской записи */
  public final double parentRowId;
  /** Признак полного сохранения строки данных */
  public boolean fullRow = true;
  /** Признак наличия строки данных на сервере */
  public boolean recordExist = false;

  /** Идентификатор владельца */
  public final double userId;
  /** Суммарный размер содержимого строки данных */
  public long contentSize;
  /** Идентификатор клиентского пользователя */
  public double dataLogOwnerId = 0;
  /** Идентификатор клиентского события регистрации изменения */
  public double dataLogEventId = 0;

  /** Поля добавления/изменения (не содержит виртуальные поля) */
  public final ArrayList<FieldDescriptor> fields = new ArrayList<>();
  /** Содержимое добавления/изменения (не содержит виртуальные поля) */
  public final SqlParameterList values = new SqlParameterList();

  /** Поля альтернативного ключа */
  public final ArrayList<String> altKeyFields = new ArrayList<>();
  /** Значения полей альтернативного ключа */
  public final SqlParameterList altKeyValues = new SqlParameterList();
  /**
   * Used only to convert DATE_TIME values to server time.
   */
  public final TimeZoneHost timeZoneHost;

  /**
   * contentSize stays zero until an unpack call sets it; each unpack appends to the lists, so one
   * instance is meant to hold one row.
   */
  public UnpackedRowContent(
      double _rowId, double _parentTableId, double _parentRowId,
      double _userId, TimeZoneHost timeZoneHost
  ) {
    this.timeZoneHost = timeZoneHost;
    this.rowId = _rowId;
    this.parentTableId = _parentTableId;
    this.parentRowId = _parentRowId;
    this.userId = _userId;
    this.contentSize = 0;
  }

  /**
   * Always throws, so callers never continue past it; the message details carry the table's log
   * node id and this rowId.
   */
  private void throwInvalidAltKey(TableDescriptor tableInfo) {
    throw new InformException("Не совпадает альтернативный ключ")
        .detail(tableInfo.getLogNodeId())
        .detail("Запись: " + NumberConverter.doubleToString(rowId));
  }

  /**
   * Checks against the whole buffer length, not the bytes remaining, and rejects negative sizes
   * before any array is allocated; for example, size 10 with an 8-byte buffer throws.
   */
  private static void checkContentSize(int size, byte[] rowContent) throws IOException {
    if (size < 0 || size > rowContent.length) {
      throw new IOException("Invalid data size in row content: " + size);
    }
  }

  /**
   * With no descriptor the value is returned unchanged; otherwise the field's format decides the
   * conversion.
   */
  private double toServerTime(double value, FieldDescriptor fieldDescriptor) {
    if (null == fieldDescriptor) {
      return value;
    }
    return FormatManager.toServerTime(value, fieldDescriptor.getFormat(), timeZoneHost);
  }

  /**
   * Распаковать строку данных.
   *
   * @param rowContent содержимое распаковываемой строки данных
   * @param metadata   поля распаковываемой строки.
   * @param tableInfo  описание целевой таблицы
   * @throws IOException         если формат {@code rowContent} не соответствует описанному для
   * {@link PackedRowContent}.
   * @throws TaggedReaderException то же что {@link TaggedReader}
   */
  public void unpack(byte[] rowContent,
      ArrayList<TableDataIO.FieldMetadata> metadata, TableDescriptor tableInfo
  ) throws IOException, TaggedReaderException {
    // Null content becomes an empty array; the zero-padded header copy then marks every field as
    // null.
    if (rowContent == null) {
      this.contentSize = 0;
      rowContent = Empty.byteArray;
    } else {
      this.contentSize = rowContent.length;
    }
    LittleEndianDataInputStream in =
        new LittleEndianDataInputStream(new ByteArrayInputStream(rowContent));
    int fieldCount = metadata.size();
    int headerSize = PackedRowContent.getHeaderSize(fieldCount);
    // copyOf pads with zeros when the content is shorter than the header, so missing header bytes
    // read as null fields.
    byte[] header = java.util.Arrays.copyOf(rowContent, headerSize);
    in.skipBytes(headerSize);

    // Counts matched alternative-key fields; it is compared with the table's expected count after
    // the loop.
    int alternativeKeyCount = 0;

    for (int index = 0; index < metadata.size(); index++) {
      TableDataIO.FieldMetadata sourceField = metadata.get(index);
      SqlParameter param = null;
      SqlParameter altParam = null;
      FieldDescriptor.BlobRawType blobRawType = FieldDescriptor.BlobRawType.BINARY;

      // Only used fields with a non-virtual destination get entries, which keeps fields and values
      // index-aligned; other fields are still parsed so the stream position advances.
      if (sourceField.used) {
        FieldDescriptor destField = tableInfo.getFieldDescriptor(sourceField.id);

        if (destField != null && !destField.isVirtual()) {
          fields.add(destField);
          param = new SqlParameter(sourceField.type);
          param.prepare(destField);
          values.add(param);
          if (destField.getType() == DataType.BLOB) {
            blobRawType = destField.getBlobRawType();
          }
        }
      }

      // The flag is ignored when the table has no alternative key; a destination field not marked
      // as a key throws.
      if (sourceField.alternativeKey) {
        if (tableInfo.getAlternativeKeyCount() != 0) {
          FieldDescriptor destField = tableInfo.getFieldDescriptor(sourceField.id);

          if (destField != null) {
            if (!destField.isAlternativeKey()) {
              throwInvalidAltKey(tableInfo);
            }
            String rawName = destField.getRawName();
            altKeyFields.add(rawName);
            altParam = new SqlParameter(sourceField.type);
            altKeyValues.add(altParam);
            alternativeKeyCount++;
          }
        }
      }

      // Бит в заголовке сброшен, если значение поля равно null
      int byte_index = index / 8;
      // Bit layout example: field index 10 maps to byte 1, bit 2, mask 4.
      int bit_index = index % 8;
      int test_bit = 1 << bit_index;
      boolean is_null = (header[byte_index] & test_bit) == 0;

      // Parameters start as null, so a cleared header bit leaves them null and reads no bytes.
      if (param != null) {
        param.setNull();
      }

      // For a key field that is not otherwise used, the key parameter becomes the read target so
      // its value is still captured.
      if (altParam != null) {
        altParam.setNull();
        if (param == null) {
          param = altParam;
        }
      }

      // Non-null values are always consumed from the stream, even with no parameter, so later
      // fields stay aligned.
      if (!is_null) {
        switch (sourceField.type) {
          case STRING:
            String strVal = in.readAnsi();
            if (param != null) {
              param.setString(strVal);
            }
            break;
          case UNICODE:
            strVal = in.readUnicode();
            if (param != null) {
              param.setUnicode(strVal);
            }
            break;
          case INTEGER:
            int intVal = in.readInt();
            if (param != null) {
              param.setInteger(intVal);
            }
            break;
          case BOOLEAN:
            intVal = in.readInt();
            if (param != null) {
              param.setBoolean(intVal != 0);
            }
            break;
          case DOUBLE:
            double dblVal = in.readDouble();
            if (param != null) {
              // Infinite and NaN doubles are stored as a typed null.
              if (Double.isInfinite(dblVal) || Double.isNaN(dblVal)) {
                param.setNull(SqlDataType.DOUBLE);
              } else {
                param.setDouble(dblVal);
              }
            }
            break;
          case DATE_TIME:
            dblVal = in.readDouble();
            if (param != null) {
              // The descriptor is looked up again; when it is null, the value passes through
              // unconverted.
              param.setDateTime(toServerTime(dblVal, tableInfo.getFieldDescriptor(sourceField.id)));
            }
            break;
          case FILE:
          case BLOB: {
            // The 24-byte identifier starts with an int kind; only kind 2 carries an int size and
            // inline bytes after the identifier.
            byte[] binVal = new byte[24]; // sizeof BLOB_ID
            in.readFully(binVal);
            LittleEndianDataInputStream blobId =
                new LittleEndianDataInputStream(new ByteArrayInputStream(binVal));
            int packKind = blobId.readInt();
            if (packKind == 2) { // если не равно - то нулл или иной тип
              int blobSize = blobId.readInt();
              checkContentSize(blobSize, rowContent);
              // Without a parameter the inline bytes are skipped instead of copied.
              if (param != null) {
                byte[] blob = new byte[blobSize];
                // A zero size yields an empty array, not null.
                if (blobSize != 0) {
                  in.readFully(blob);
                }
                param.setBlob(blob);
              } else {
                //noinspection ResultOfMethodCallIgnored
                in.skip(blobSize);
              }
            } else {
              // Other kinds consume only the 24-byte identifier.
              if (param != null) {
                param.setNull();
              }
            }
          }
          break;
          case GEOMETRY: {
            // An int length prefix is followed by that many bytes, read even when no parameter
            // needs them; a failed deserialize gives a null geometry.
            int size = in.readInt();
            checkContentSize(size, rowContent);
            byte[] data = new byte[size];
            in.readFully(data);
            if (param != null) {
              Geometry g = Geometry.deserialize(data);
              if (null == g) {
                param.setNull(SqlDataType.GEOMETRY);
              } else {
                param.setGeom(g);
              }
            }
          }
          break;

          // Types not listed here read no bytes and leave the parameter null.
          default:
            if (param != null) {
              param.setNull();
            }
        }
        // Copies the read value into the key parameter when both exist; when they are the same
        // object it is already set.
        if (altParam != null) {
          if (altParam != param) {
            altParam.assign(param);
          }
        }
      }
    }
    // For example, a table expecting two key fields whose row supplies one throws here.
    if (tableInfo.getAlternativeKeyCount() != 0) {
      if (tableInfo.getAlternativeKeyCount() != alternativeKeyCount) {
        throwInvalidAltKey(tableInfo);
      }
    }
  }

  /**
   * Builds a parameter prepared for the field from the next tag; an integer tag on a BOOLEAN field
   * maps nonzero to true, and an unknown tag goes to the replication error path.
   */
  private SqlParameter unpackReplicaValue(
      FieldDescriptor field, TaggedReader in,
      String detailing
  )
      throws InformException, IOException, TaggedReaderException {
    SqlParameter param = new SqlParameter();
    param.prepare(field);

    switch (in.getNextTag()) {
      case 2: // null
        return param.setNull(field.getType().toSqlDataType());
      case 3: // целое
        if (field.getType() == DataType.BOOLEAN) {
          return param.setBoolean(in.getInt() != 0);
        } else {
          return param.setInteger(in.getInt());
        }
      case 6: // дата/время
        return param.setDateTime(toServerTime(in.getDouble(), field));
      case 4: // вещественное
        return param.setDouble(in.getDouble());
      case 5: // ANSI-строка
        return param.setString(in.getAnsi());
      case 8: // Unicode-строка
        return param.setUnicode(in.getString());
      case 7: // двоичные данные
        return param.setBlob(in.getRaw());
      case 12: // идентификатор файла
        return param.setFile(in.getAnsi());
      case 9: // геометрия
        Geometry g = Geometry.deserialize(in.getRaw());
        if (null == g) {
          return param.setNull(SqlDataType.GEOMETRY);
        } else {
          return param.setGeom(g);
        }
      default:
        ReplicationApplyEngine.throwInvalidReplicationStream(detailing);
    }
    return null;
  }

  /**
   * Распаковать строку данных записи раскодировав тэги {@link inform.adt.taggedio.TaggedWriter}.
   *
   * @param rowContent распаковываемая строка данных
   * @param tableInfo  описание целевой таблицы
   * @param detailing  Тип операции (для детализации ошибки чтения потока репликации)
   * @throws IOException         Ошибка чтения
   * @throws TaggedReaderException Ошибка чтения потока
   * @throws InformException     Обнаружен аномалии в параметрах репликации
   */
  public void unpackReplica(byte[] rowContent, TableDescriptor tableInfo, String detailing)
      throws IOException, InformException, TaggedReaderException {
    // Tag 1 introduces a field id followed by its value tag, tag 10 a key field, and tag 11 marks
    // a partial row; any other tag is ignored.
    assert rowContent != null;
    contentSize = rowContent.length;
    TaggedReader in = new TaggedReader(rowContent);

    int alternativeKeyCount = 0;
    FieldDescriptor field;

    while (in.next()) {
      switch (in.getCurrentTag()) {
        case 1: // идентификатор поля
          int fieldId = in.getInt();
          field = tableInfo.getExistingFieldDescriptor(fieldId);
          if (field.isVirtual()) {
            break;
          }
          fields.add(field);
          values.add(unpackReplicaValue(field, in, detailing));
          break;
        case 10: // поле альтернативного ключа
          // Key entries are skipped entirely when the table defines no alternative key.
          if (tableInfo.getAlternativeKeyCount() != 0) {
            fieldId = in.getInt();
            field = tableInfo.getExistingFieldDescriptor(fieldId);
            if (!field.isAlternativeKey()) {
              throwInvalidAltKey(tableInfo);
            }
            altKeyFields.add(field.getRawName());
            altKeyValues.add(unpackReplicaValue(field, in, detailing));
            alternativeKeyCount++;
          }
          break;
        case 11: // неполная запись
          fullRow = false;
          break;
      }
    }
    // As in unpack, a key count that differs from the table's count throws.
    if (tableInfo.getAlternativeKeyCount() != 0) {
      if (tableInfo.getAlternativeKeyCount() != alternativeKeyCount) {
        throwInvalidAltKey(tableInfo);
      }
    }
  }

  /**
   * true если знаечние value эквивалентно тому что стоит в резултирующем наборе rs в индексе rsIndex
   *
   * @param value   - просто value для сравнения
   * @param rsIndex - индекс (1..) для чтения из resultset
   * @param rs      - результат выбора шаблона
   * @return true/false эквивалентность
   * @throws SQLException может прилететь
   */
  public boolean isFieldEquals(SqlParameter value, int rsIndex, ResultSet rs) throws SQLException {
    // Each case reads the column in its own way, then uses wasNull to map SQL NULL onto
    // value.isNull().
    switch (value.getType()) {
      case STRING:
      case UNICODE:
        String string = rs.getString(rsIndex);
        if (rs.wasNull()) {
          return value.isNull();
        }
        return Strings.equals(string, value.getString());
      case TIMESTAMP:
        Timestamp timestamp = rs.getTimestamp(rsIndex);
        if (rs.wasNull() || (timestamp == null)) {
          return value.isNull();
        }
        // Timestamps match only at millisecond precision.
        return (timestamp.getTime() == value.getMSecs());
      case INTEGER:
        // Integers are read and compared as doubles.
        double number = rs.getAsInteger(rsIndex);
        if (rs.wasNull()) {
          return value.isNull();
        }
        return (number == value.getDouble());
      case BOOLEAN:
        boolean bool = rs.getAsInteger(rsIndex) != 0;
        if (rs.wasNull()) {
          return value.isNull();
        }
        return (bool == value.getBoolean());
      case DATE_TIME:
        number = rs.getDateTime(rsIndex);
        if (rs.wasNull()) {
          return value.isNull();
        }
        return (number == value.getDateTime());
      case DOUBLE:
        number = rs.getAsDouble(rsIndex);
        if (rs.wasNull()) {
          return value.isNull();
        }
        return (number == value.getDouble());
      case BLOB:
        byte[] byteArray = rs.getBlobBytes(rsIndex);
        // An empty blob column counts as null, so it matches only a null parameter.
        if (rs.wasNull() || (byteArray == null) || (byteArray.length == 0)) {
          return value.isNull();
        } else {
          return java.util.Arrays.equals(byteArray, value.getBlob());
        }
    }
    // Types not handled above, such as GEOMETRY, never compare equal.
    return false;
  }

}
