/*
 * Packs table rows into a binary form. Metadata is written as little-endian pairs of field id and
 * type id. Each row is written as a presence bitmap, one bit per field, followed by the values of
 * the present fields in field order. Rows come either from an in-memory Row or from a result set
 * whose columns are mapped to fields. Blob handling, geometry encoding, time zone and compact
 * string mode are fixed at construction and shared by every call. A field counted as absent writes
 * no bytes, which keeps a reader walking the bitmap aligned with the data.
 */
package inform.agent.db.utils;

import inform.adt.InformException;
import inform.adt.TimeZoneHost;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.LittleEndianDataOutputStream;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.Row;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.MultitypeArrayGetter;
import inform.agent.db.types.DataType;
import inform.agent.db.types.Geometry;
import inform.agent.files.BFS;
import inform.agent.scripts.BinaryObject;
import inform.agent.scripts.format.FormatManager;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PackedRowContent {
            /**
             * Int markers written before blob values and wrapped geometry. 1 precedes table id,
             * row id and field id only. 2 precedes an inline length and the bytes. 3 precedes the
             * ids and a long length. 4 precedes the ids, a long length and the bytes. This class
             * does not write 0.
             */
            public static final int PACK_BLOB_VALUE_EMPTY = 0;
            public static final int PACK_BLOB_VALUE_REFERENCE = 1;
            public static final int PACK_BLOB_VALUE_INLINE_DATA = 2;
            public static final int PACK_BLOB_VALUE_LENGTH = 3;
            public static final int PACK_BLOB_VALUE_CONTENT = 4;

    /**
     * Chooses the blob form. 1 packs the length, PACK_BLOB_VALUE_INLINE_DATA packs the content
     * with ids, and 500 packs bare inline data in the result-set path only. Any other value packs
     * a reference.
     */
    private final int blobReceiving;
    /**
     * 0 selects Geometry.serialize and 1 selects WKB; any other value throws at the first non-null
     * geometry in the result-set path.
     */
    private final int geoFormat;
    /**
     * When true, geometry is packed like blob content with marker 4 and ids; when false, only an
     * int length and the bytes are packed.
     */
    private final boolean newGeometryFormat;
    private final TimeZoneHost timeZoneHost;
    /**
     * Passed as the compact flag of writeString for STRING and BIG_NUMBER fields.
     */
    private final boolean bomStringMode;

    public PackedRowContent(int blobReceiving, int geoFormat, boolean newGeometryFormat, TimeZoneHost timeZoneHost, boolean bomStringMode) {
        this.blobReceiving = blobReceiving;
        this.geoFormat = geoFormat;
        this.newGeometryFormat = newGeometryFormat;
        this.timeZoneHost = timeZoneHost;
        this.bomStringMode = bomStringMode;
    }

    /**
     * Writes two 4-byte little-endian ints per field, id then type id, so each field takes 8
     * bytes. The order follows getFields, the same order packRecordContent uses for a Row of that
     * table.
     */
    public void packMetadata(TableDescriptor metadata, OutputStream packedMetadata) throws IOException {
        List<FieldDescriptor> fields = metadata.getFields();
        int fieldCount = fields.size();
        LittleEndianDataOutputStream stream = new LittleEndianDataOutputStream(packedMetadata);
        for (int i=0; i<fieldCount; i++) {
            FieldDescriptor field = fields.get(i);
            stream.writeInt(field.getId());
            stream.writeInt(field.getType().getTypeId());
        }
        stream.flush();
    }

    /**
     * Same 8-byte pair layout, for a caller-supplied field list.
     */
    public void packMetadata(ArrayList<FieldDescriptor> recordFields, OutputStream packedMetadata) throws IOException {
        LittleEndianDataOutputStream stream = new LittleEndianDataOutputStream(packedMetadata);
        for (FieldDescriptor field : recordFields) {
            if (field == null) continue; // ID рассчитывается в передаваемом массиве, т.о. поля без данных получат пропуски в нумерации массива, что будет соответствовать номерам полей в таблице
            stream.writeInt(field.getId());
            stream.writeInt(field.getType().getTypeId());
        }
        stream.flush();
    }

    /**
     * One bit per field, rounded up to whole bytes: 0 fields give 0, 8 give 1, 9 give 2.
     */
    public static int getHeaderSize(int fieldCount) {
        return (fieldCount+7)/8;
    }

    /**
     * Values go to a separate buffer because the bitmap is complete only after every field is
     * seen, yet it must be written ahead of them. The output is the header bytes, then the data.
     */
    public void packRecordContent(Row row, OutputStream packedContent) throws IOException, InformException {
        List<FieldDescriptor> fields = row.getTableDescriptor().getFields();
        int fieldCount = fields.size();
        // one presence bit per field
        int headerCount = getHeaderSize(fieldCount);
        byte[] header = new byte[headerCount];
        for (int i=0; i < headerCount; i++) {
            header[i] = 0;
        }
        ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream();
        LittleEndianDataOutputStream dataStream = new LittleEndianDataOutputStream(dataBuffer);
        for (int i=0; i<fieldCount; i++) {
            FieldDescriptor field = fields.get(i);
            boolean isNull = row.getNullFlag(i);
            // A field the row flags as null writes nothing and keeps a clear bit.
            if (!isNull) switch (field.getType()) {
                    case INTERVAL:
                    case FLOAT:
                    case PRIMARY_KEY:
                        {
                            double number = row.getNumeric(i);
                            dataStream.writeDouble(number);
                        }
                        break;
                    case INTEGER:
                    case BOOLEAN:
                        // The numeric value is narrowed to a 4-byte int by cast, which drops any
                        // fraction.
                        dataStream.writeInt((int)row.getNumeric(i));
                        break;
                    case DIRECTORY:
                        {
                            double number = row.getNumeric(i);
                            dataStream.writeDouble(number);
                        }
                        break;
                    case METATREE_NODE:
                        {
                            double number = row.getNumeric(i);
                            dataStream.writeDouble(number);
                        }
                        break;
                    case DATE_TIME:
                        {
                            double number = row.getNumeric(i);
                            // Converted from server time, using the field's format and the
                            // configured time zone, before it is written.
                            dataStream.writeDouble(FormatManager.fromServerTime(number, field.getFormat(), timeZoneHost));
                        }
                        break;
                    case BIG_NUMBER:
                    case STRING:
                        // writeString returns true for a null string, which leaves the presence
                        // bit clear.
                        isNull = writeString(dataStream, (String)row.getComplex(i), true, bomStringMode);
                        break;
                    case UNICODE:
                        {
                            String str = (String)row.getComplex(i);
                            if (str != null){
                                // Cut at the first NUL and ended by two zero bytes.
                                str = fixstr(str);
                                dataStream.writeUTF(str);
                                dataStream.writeByte(0);
                                dataStream.writeByte(0);
                            } else {
                                isNull = true;
                            }
                        }
                        break;
                    case BLOB:
                    case FILE:
                        switch (blobReceiving) {
                            // Length form: marker 3, table node id, row id, field id, then the
                            // blob length taken from the row.
                            case 1:
                                dataStream.writeInt(3);
                                dataStream.writeDouble(row.getTableDescriptor().getNodeId());
                                dataStream.writeDouble(row.getId());
                                dataStream.writeInt(field.getId());
                                dataStream.writeLong(row.getBlobLength(i));
                                break;
                            case PACK_BLOB_VALUE_INLINE_DATA:
                                {
                                    Object obj = row.getComplex(i);
                                    // A value that is not binary, or is empty, counts as absent;
                                    // the break leaves the inner switch before anything is
                                    // written.
                                    if (!(obj instanceof BinaryObject)) {
                                        isNull = true;
                                        break;
                                    }
                                    BinaryObject blob = (BinaryObject)obj;
                                    if (blob.getSize() == 0) {
                                        isNull = true;
                                        break;
                                    }
                                    dataStream.writeInt(4);
                                    dataStream.writeDouble(row.getTableDescriptor().getNodeId());
                                    dataStream.writeDouble(row.getId());
                                    dataStream.writeInt(field.getId());
                                    dataStream.writeLong(blob.getSize());
                                    dataStream.write(blob.getInternalBuffer(), 0, blob.getSize());
                                }
                                break;
                            // Reference form: ids only, with no size or content.
                            default:
                                dataStream.writeInt(1);
                                dataStream.writeDouble(row.getTableDescriptor().getNodeId());
                                dataStream.writeDouble(row.getId());
                                dataStream.writeInt(field.getId());
                        }
                        break;
                    default:
                        // Types without a case here, GEOMETRY among them, are packed as absent.
                        isNull = true;
                }
            if (!isNull) {
                // Uses bit i%8 of byte i/8, lowest bit first; for example, field 9 sets 0x02 in
                // byte 1.
                byte mask = (byte)(1 << (byte)(i%8));
                header[i/8] |= mask;
            }
        }
        dataStream.flush();
        LittleEndianDataOutputStream resultStream = new LittleEndianDataOutputStream(packedContent);
        resultStream.write(header);
        resultStream.write(dataBuffer.internalBuffer(), 0, dataBuffer.size());
        resultStream.flush();
    }

    /**
     * Writes straight into packedContent. The bitmap bytes are reserved first as zeros, the values
     * follow, and each presence bit is set afterwards in the buffer's internal array. Bits are
     * indexed from the start of that array, so packedContent must be empty on entry. Field i of
     * recordFields reads column columnsMap[i]. Only columnsMap.length fields are visited, while
     * the bitmap is sized from recordFields.
     */
    public void packRecordContent(MultitypeArrayGetter resultSet, ArrayList<FieldDescriptor> recordFields, int[] columnsMap, double tableId, double rowId, ByteArrayOutputStream packedContent) throws IOException, SQLException, InformException, TaggedReaderException {
        int fieldCount = recordFields.size();
        // presence bits are reserved up front and set in place afterwards
        int headerCount = getHeaderSize(fieldCount);
        for (int i=0; i < headerCount; i++) {
            packedContent.write(0);
        }
        LittleEndianDataOutputStream dataStream = new LittleEndianDataOutputStream(packedContent);
        int packIndex = 0;
        for (int i = 0; i < columnsMap.length; i++) {
            FieldDescriptor field = recordFields.get(i);
            DataType fieldType = field.getType();
            int columnIndex = columnsMap[i];
            boolean isNull = false;
            // A column index of zero or less means there is no column, so the field is absent.
            // BLOB and FILE still go on, because their reference form needs only tableId, rowId
            // and the field id.
            if ((columnIndex <= 0) && (fieldType != DataType.BLOB) && (fieldType != DataType.FILE)) {
                isNull = true;
            } else {
                try {
                    switch (fieldType) {
                        case INTERVAL:
                        case FLOAT:
                        case PRIMARY_KEY:
                            {
                                double number = resultSet.getAsDouble(columnIndex);
                                // Checked right after the read; a NULL column writes nothing and
                                // stays absent.
                                isNull = resultSet.wasNull();
                                if (isNull) break;
                                dataStream.writeDouble(number);
                            }
                            break;
                        case INTEGER:
                        case BOOLEAN:
                            int intVal = resultSet.getAsInteger(columnIndex);
                            isNull = resultSet.wasNull();
                            if (isNull) break;
                            dataStream.writeInt(intVal);
                            break;
                        case DIRECTORY:
                            {
                                double number = resultSet.getAsDouble(columnIndex);
                                isNull = resultSet.wasNull();
                                if (isNull) break;
                                dataStream.writeDouble(number);
                            }
                            break;
                        case METATREE_NODE:
                            {
                                double number = resultSet.getAsDouble(columnIndex);
                                isNull = resultSet.wasNull();
                                if (isNull) break;
                                dataStream.writeDouble(number);
                            }
                            break;
                        case DATE_TIME:
                            {
                                double number = resultSet.getAsDouble(columnIndex);
                                isNull = resultSet.wasNull();
                                if (isNull) break;
                                dataStream.writeDouble(FormatManager.fromServerTime(number, field.getFormat(), timeZoneHost));
                            }
                            break;
                        case BIG_NUMBER:
                        case STRING:
                            isNull = writeString(dataStream, resultSet.getString(columnIndex), true, bomStringMode);
                            break;
                        case UNICODE:
                            {
                                String str = resultSet.getString(columnIndex);
                                // A null string or a NULL column counts as absent.
                                if ((str != null) && (!resultSet.wasNull())) {
                                    str = fixstr(str);
                                    if (fieldType == DataType.UNICODE) {
                                        dataStream.writeUTF(str);
                                        dataStream.writeByte(0);
                                        dataStream.writeByte(0);
                                    } else {
                                        dataStream.write(str.getBytes(TaggedWriter.ANSI));
                                        dataStream.writeByte(0);
                                    }
                                } else {
                                    isNull = true;
                                }
                            }
                            break;
                        case BLOB:
                        case FILE:
                            switch (blobReceiving) {
                                case 1:
                                    {
                                        // For FILE, the column holds a location string and BFS
                                        // supplies the size; for BLOB, the column holds the size
                                        // as a long.
                                        long blobSize;
                                        if (fieldType == DataType.FILE) {
                                            String blobPoint = resultSet.getString(columnIndex);
                                            blobSize = BFS.getFileSize(field, blobPoint, -1);
                                        } else {
                                            blobSize = resultSet.getLong(columnIndex);
                                        }
                                        dataStream.writeInt(3);
                                        dataStream.writeDouble(tableId);
                                        dataStream.writeDouble(rowId);
                                        dataStream.writeInt(field.getId());
                                        dataStream.writeLong(blobSize);
                                    }
                                    break;
                                case PACK_BLOB_VALUE_INLINE_DATA:
                                    {
                                        byte[] blobContent;
                                        if (fieldType == DataType.FILE) {
                                            String blobPoint = resultSet.getString(columnIndex);
                                            blobContent = BFS.getFileBytes(field, blobPoint);
                                        } else {
                                            blobContent = resultSet.getBlobBytes(columnIndex);
                                        }
                                        // Missing or empty content counts as absent and writes
                                        // nothing.
                                        if ((blobContent == null) || (blobContent.length == 0)) {
                                            isNull = true;
                                        } else {
                                            dataStream.writeInt(4);
                                            dataStream.writeDouble(tableId);
                                            dataStream.writeDouble(rowId);
                                            dataStream.writeInt(field.getId());
                                            dataStream.writeLong(blobContent.length);
                                            dataStream.write(blobContent);
                                        }
                                    }
                                    break;
                                // Bare inline form: marker 2, an int length, two zero longs, then
                                // the bytes, with no table, row or field ids.
                                case 500:
                                    {
                                        byte[] blobContent;
                                        if (fieldType == DataType.FILE) {
                                            String blobPoint = resultSet.getString(columnIndex);
                                            blobContent = BFS.getFileBytes(field, blobPoint);
                                        } else {
                                            blobContent = resultSet.getBlobBytes(columnIndex);
                                        }
                                        if ((blobContent == null) || (blobContent.length == 0)) {
                                            isNull = true;
                                        } else {
                                            dataStream.writeInt(2);
                                            dataStream.writeInt(blobContent.length);
                                            dataStream.writeLong(0);
                                            dataStream.writeLong(0);
                                            dataStream.write(blobContent);
                                        }
                                    }
                                    break;
                                default:
                                    dataStream.writeInt(1);
                                    dataStream.writeDouble(tableId);
                                    dataStream.writeDouble(rowId);
                                    dataStream.writeInt(field.getId());
                            }
                            break;
                        case GEOMETRY:
                            {
                                Geometry g = resultSet.getGeometry(columnIndex);
                                // A null object or a NULL column counts as absent.
                                isNull = ((g == null) || resultSet.wasNull());
                                if (!isNull) {
                                    // Serialized into a scratch buffer first, so that its length
                                    // can be written ahead of the bytes.
                                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                                    switch (geoFormat) {
                                        case 0: g.serialize(out); break;
                                        case 1: g.serializeWkb(out); break;
                                        // Thrown before any byte of this field is written.
                                        default: throw new IllegalArgumentException("Запрошен неизвестный формат геометрии: " + geoFormat);
                                    }
                                    // The old format writes an int length and the bytes; the new
                                    // format writes the marker-4 layout with ids and a long
                                    // length.
                                    if (!newGeometryFormat) {
                                        dataStream.writeInt(out.size());
                                        dataStream.write(out.internalBuffer(), 0, out.size());
                                    } else {
                                        dataStream.writeInt(4);
                                        dataStream.writeDouble(tableId);
                                        dataStream.writeDouble(rowId);
                                        dataStream.writeInt(field.getId());
                                        dataStream.writeLong(out.size());
                                        dataStream.write(out.internalBuffer(), 0, out.size());
                                    }
                                }
                            }
                            break;
                        default:
                            isNull = true;
                    }
                    dataStream.flush();
                } catch (SQLException e) {
                    // Rethrows with the field's raw name and the table id in the message, keeping
                    // the original as cause; I/O errors pass through unchanged.
                    throw new SQLException(String.format("При получении значения поля \"%s\" таблицы (ID:%.0f) возникла ошибка: %s", field.getRawName(), tableId, e.getMessage()), e);
                }
            }
            if (!isNull) {
                byte mask = (byte)(1 << (byte)(packIndex%8));
                // The presence bit is patched in place in the bytes reserved at the head of the
                // buffer; packIndex equals i on every pass.
                byte[] header = packedContent.internalBuffer();
                header[packIndex/8] |= mask;
            }
            packIndex++;
        }
        dataStream.flush();
    }

    /**
     * Cuts a string at its first NUL character, so "ab\0cd" becomes "ab". Strings are written
     * NUL-terminated, so an inner NUL would end the value early for a reader.
     */
    private static String fixstr(String str) {
        int i = str.indexOf(0);
        if (i == -1) return str;
        return str.substring(0,i);
    }

    /**
     * Writes a NUL-terminated string and returns true only when value is null, in which case
     * nothing is written. With compact set, a value that survives an ANSI round trip is written as
     * ANSI bytes plus a zero byte; otherwise it is written as byte 7, byte 11, the UTF-8 bytes and
     * a zero byte. Without compact, ansi picks ANSI bytes plus one zero byte, or writeUTF plus two
     * zero bytes.
     */
    private static boolean writeString(LittleEndianDataOutputStream dataStream, String value, boolean ansi, boolean compact) throws IOException {
        if (value == null) return true;
        value = fixstr(value);
        if (compact) {
            byte[] data = value.getBytes(TaggedWriter.ANSI);
            String revertVal = new String(data, TaggedWriter.ANSI);
            // getBytes replaces any character the ANSI charset cannot encode, so the decoded text
            // differs and the UTF-8 form is used instead.
            if (revertVal.equals(value)) {
                ansi = true;
            } else {
                final byte BLOB_V1_HEADER = 7;
                final byte BLOB_UTF8_STRING = 11;
                byte[] utf8val = value.getBytes(TaggedWriter.UTF8);
                int dataSize = utf8val.length + 2;
                dataStream.writeByte(BLOB_V1_HEADER);
                dataStream.writeByte(BLOB_UTF8_STRING);
                dataStream.write(utf8val);
                dataStream.writeByte(0);
                return false;
            }
        }
        if (ansi) {
            dataStream.write(value.getBytes(TaggedWriter.ANSI));
            dataStream.writeByte(0);
        } else {
            dataStream.writeUTF(value);
            dataStream.writeByte(0);
            dataStream.writeByte(0);
        }
        return false;
    }
}
