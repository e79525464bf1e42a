/*
 * Holds a BLOB value descriptor: a kind code, a table id, a row id and a field id, either parsed
 * from its 24-byte little-endian form or built from the three ids.
 */
package inform.agent.db.types;

import inform.adt.InformException;
import inform.adt.taggedio.LittleEndianDataInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class BlobValueId {
	public BlobValueId(byte[] blobValueId) throws InformException, IOException {

		// Exactly size bytes are required: 4 for kind, 8 each for tableId and rowId, and 4 for
		// fieldId; null or any other length is rejected.
		if (blobValueId == null || blobValueId.length != size)
			throw new InformException("Неверный размер дескриптора данных BLOB");

		LittleEndianDataInputStream stream = new LittleEndianDataInputStream(new ByteArrayInputStream(blobValueId));
		kind = stream.readInt();
		tableId = stream.readDouble();
		rowId = stream.readDouble();
		fieldId = stream.readInt();
	}

	/**
	 * Kind is always 0 here, and the argument order (table, field, row) differs from the byte
	 * order (table, row, field).
	 */
	public BlobValueId(double tableId, int fieldId, double rowId) {
		kind = 0;
		this.tableId = tableId;
		this.fieldId = fieldId;
		this.rowId = rowId;
	}

	public int getFieldId() {
		return fieldId;
	}

	public int getKind() {
		return kind;
	}

	public double getRowId() {
		return rowId;
	}

	public double getTableId() {
		return tableId;
	}

	private int kind;

	private double tableId;
	private double rowId;
	private int fieldId;

	public static final int size = 24;
}
