/*
 * Describes a link to a table: its id, name, caption, target table id, two flags, and a list of
 * LinkField entries that say how each field of the link gets its value. It is filled from tagged
 * input in two ways. loadTag handles one tag at a time and threads the current field through its
 * return value, while loadRelations reads a whole tag stream of field relations.
 * generateRelationFieldValue writes one dataset field value back as a tagged value.
 */
package inform.agent.db;

import inform.adt.collections.IntegerHash;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.DataType;
import inform.agent.scripts.DatasetField;

import java.io.IOException;
import java.util.ArrayList;

public class LinkDescriptor implements IntegerHash.Entry {
	public static final int TAG_LINKS_REL_FEILD_ID = 10;
	public static final int TAG_LINKS_MASTER_PRI_KEY = 11;
	public static final int TAG_LINKS_NULL_VAL = 12;
	public static final int TAG_LINKS_INTEGER_VAL = 13;
	public static final int TAG_LINKS_DOUBLE_VAL = 14;
	public static final int TAG_LINKS_STRING_VAL = 15;
	public static final int TAG_LINKS_DATETIME_VAL = 16;
	public static final int TAG_LINKS_RECORD_FIELDS = 17;
	public static final int TAG_LINKS_REL_PARAM_TYPE = 18;

	private int id = 0;//Идентификатор.
	private String name = null;//Имя.
	private String caption = null;//Представление.
	private double table = 0; //ID таблицы
	private ArrayList<LinkField> fields = new ArrayList<LinkField>();
	private boolean updateKeys = false;
	private boolean rowsOwnership = false;

	public ArrayList<LinkField> getFields() {
		return fields;
	}
	public int getId(){
		return id;
	}
	public String getName() {
		return name;
	}
	public String getCaption() {
		return caption;
	}
	@Override
	public String toString() {
		return caption+" ["+id+"]";
	}
	public boolean isRowsOwnership() {
		return rowsOwnership;
	}
	public double getTable() {
		return table;
	}
	public boolean isUpdateKeys() {
		return updateKeys;
	}
	@Override
	public int key() {
		return id;
	}
	/**
	 * The caller passes back the field this method returned last time, so tags that follow a field
	 * tag apply to that field.
	 */
	LinkField loadTag(int tag, TaggedReader source, LinkField lastField) throws IOException, TaggedReaderException {
		switch (tag) {
		case 1:
			id = source.getInt();
			break;
		case 2:
			name = source.getAnsi();
			break;
		case 3:
			table = source.getNodeID();
			break;
		case 4:
			caption = source.getAnsi();
			break;
		case 5:
			updateKeys = true;
			break;
		case 6:
			rowsOwnership = true;
			break;
		case TAG_LINKS_REL_FEILD_ID:
		{
			// A field tag reuses an existing entry with the same field id rather than adding a
			// duplicate, and makes it the current field.
			lastField = null;
			int fieldId = source.getInt();
			for (LinkField field : fields) {
				if (fieldId == field.getFieldId()) {
					lastField = field;
					break;
				}
			}
			if (lastField == null) {
				lastField = new LinkField(fieldId);
				fields.add(lastField);
			}
		}
			break;
		case TAG_LINKS_MASTER_PRI_KEY:
			// Value tags that come before any field tag have no field to attach to and are
			// ignored.
			if (lastField == null)
				break;
			lastField.setFieldIdLink(source.getInt());
			break;
		case TAG_LINKS_NULL_VAL:
			if (lastField == null)
				break;
			lastField.setPrimaryKeyLink();
			break;
		case TAG_LINKS_STRING_VAL:
			if (lastField == null)
				break;
			lastField.setConstIntLink(source.getInt());
			break;
		case TAG_LINKS_DATETIME_VAL:
			if (lastField == null)
				break;
			lastField.setConstDoubleLink(source.getDouble());
			break;
		case TAG_LINKS_RECORD_FIELDS:
			if (lastField == null)
				break;
			lastField.setConstAnsiStringLink(source.getAnsi());
			break;
		case TAG_LINKS_REL_PARAM_TYPE:
			if (lastField == null)
				break;
			lastField.setConstDateTimeLink(source.getDouble());
			break;
		}
		return lastField;
	}

	public void loadRelations(TaggedReader source) throws IOException, TaggedReaderException {
		LinkField lastField = null;
		final int TAG_LINKS_REL = 10;
		final int TAG_LINKS_EMPTY = 12;
		final int TAG_LINKS_INT = 13;
		final int TAG_LINKS_DOUBLE = 14;
		final int TAG_LINKS_STRING = 15;
		final int TAG_LINKS_DATE_TIME = 16;
		// Reading stops at tag 0; each field tag starts a new LinkField, and every value tag after
		// it appends another constant to that field, so one field can collect a list of values.
		while (source.getNextTag() != 0) {
			switch (source.getCurrentTag()) {
			case TAG_LINKS_REL:
				int fieldId = source.getInt();
				lastField = new LinkField(fieldId);
				fields.add(lastField);
				break;
			case TAG_LINKS_EMPTY:
				// A value tag before any field tag fails this assertion, or throws a
				// NullPointerException when assertions are off.
				assert lastField != null;
				lastField.appendConstValueLink(null, null);
				break;
			case TAG_LINKS_INT:
				assert lastField != null;
				lastField.appendConstNumberLink(source.getInt(), DataType.INTEGER);
				break;
			case TAG_LINKS_DOUBLE:
			case TAG_LINKS_MASTER_PRI_KEY:
				assert lastField != null;
				lastField.appendConstNumberLink(source.getDouble(), DataType.FLOAT);
				break;
			case TAG_LINKS_DATE_TIME:
				assert lastField != null;
				lastField.appendConstNumberLink(source.getDouble(), DataType.DATE_TIME);
				break;
			case TAG_LINKS_STRING:
				assert lastField != null;
				lastField.appendConstValueLink(source.getAnsi(), DataType.STRING);
				break;
			}
		}
	}

	public static void generateRelationFieldValue(TaggedWriter out, DatasetField field) throws IOException {
		// A null field is written as an empty null tag whatever its type.
		if (field.getIsNull())
			out.putEmpty(TAG_LINKS_NULL_VAL);
		else {
			switch (field.getDataType()) {
			case BOOLEAN:
			case INTEGER:
				// Booleans and integers are written as 32-bit ints after casting the numeric
				// value, so 3.7 would be written as 3; types not listed fall back to the null tag.
				out.putInt32(TAG_LINKS_INTEGER_VAL, (int)field.getAsNumber());
				break;
			case FLOAT:
			case INTERVAL:
			case DIRECTORY:
			case METATREE_NODE:
				out.putDouble(TAG_LINKS_DOUBLE_VAL, field.getAsNumber());
				break;
			case DATE_TIME:
				out.putDouble(TAG_LINKS_DATETIME_VAL, field.getAsNumber());
				break;
			case STRING:
			case BIG_NUMBER:
				out.putAnsi(TAG_LINKS_STRING_VAL, field.getAsString());
				break;
			default:
				out.putEmpty(TAG_LINKS_NULL_VAL);
				break;
			}

		}
	}
}
