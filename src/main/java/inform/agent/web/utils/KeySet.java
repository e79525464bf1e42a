/*
 * Builds a composite key from dataset fields. load reads datasource ids and field-id paths from a
 * tagged stream into pending items. afterLoad resolves those items against the task's datasets
 * into key fields and then drops them. loadValues reads the current value of each key field into
 * one shared KeyValues. A field path of exactly {-1} stands for the dataset's record id rather
 * than a field.
 */
package inform.agent.web.utils;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.db.types.DataType;
import inform.agent.scripts.Dataset;
import inform.agent.scripts.DatasetField;
import inform.agent.scripts.Task;
import inform.agent.web.data.Datamodel;

import java.io.IOException;
import java.util.ArrayList;

import org.mozilla.javascript.Scriptable;

public class KeySet {
	private final Task task;
	public KeySet(Task task, Scriptable parent) {
		this.task = task;
	}
	/**
	 * Copies the pending item list, if it has not been resolved yet, and the resolved fields from
	 * src; the KeyField objects themselves are shared with src.
	 */
	public KeySet(Task task, Scriptable parent, KeySet src) {
		this.task = task;
		if (src.items != null) {
			items = new ArrayList<KeyItem>(src.items);
		}
		for (KeyField field : src.fields) {
			fields.add(field);
		}
	}
	public String getClassName() {
		return "KeySet";
	}
	/**
	 * Refills the same KeyValues instance on each call, so a caller holding the result of
	 * getValues sees the new values. With no fields, the previous values are left as they were. A
	 * null field means the record id, which is stored as FLOAT.
	 */
	public KeyValues loadValues() throws Exception {
		if (!fields.isEmpty()) {
			values.clear();
			for (KeyField field : fields) {
				Object value;
				if (field.field == null) {
					value = field.dataset.getRecordID();
					values.addFieldValue(DataType.FLOAT, value);
				} else {
					value = field.field.getAvailableValue();
					values.addFieldValue(field.field.getDataType(), value);
				}
			}
		}
		return values;
	}
	public void load(TaggedReader in) throws IOException, TaggedReaderException {
		items = new ArrayList<KeyItem>();
		KeyItem item;
		// A modificator tag applies only to the next datasource tag and is then reset; e.g. the
		// tags 3(5),1,1 give the first item 5 and the second 0.
		int modificator = 0;
		while (in.next()) {
			switch (in.getCurrentTag()) {
			case TAG_DATASOURCE:
				item = new KeyItem();
				item.datasourceId = in.getInt();
				if (in.getCurrentTagSize() != 0) {
					item.fieldIdPath = LittleEndian.toIntArray(in.getRaw());
				}
				item.modificator = modificator;
				modificator = 0;
				items.add(item);
				break;
			case TAG_MODIFICATOR:
				modificator = in.getInt();
				break;
			}
		}
	}
	public void afterLoad() throws InformException {
		if (items == null) {
			return;
		}
		// Items whose dataset or field path cannot be found are skipped, so size() can be smaller
		// than the number of loaded items.
		fields.clear();
		for (KeyItem item : items) {
			Dataset dataset =  task.getComponents().findDataset(item.datasourceId);
			if (dataset == null) {
				continue;
			}
			if (item.fieldIdPath.length == 1 && item.fieldIdPath[0] == -1) {
				fields.add(new KeyField(dataset, null));
				continue;
			}
			DatasetField field = dataset.findFieldPath(item.fieldIdPath);
			if (field != null) {
				fields.add(new KeyField(dataset, field));
			}
		}
		// With items cleared, a second afterLoad call returns early and keeps the current fields.
		items = null;
	}

	public void clear() {
		fields.clear();
	}
	public int size() {
		return fields.size();
	}
	public int getLength() {
		return fields.size();
	}
	public KeyValues getValues() {
		return values;
	}
	
	/**
	 * Each key field's dataset is passed to add once per field.
	 */
	public void setupDatamodel(Datamodel datamodel) {
		if (fields.isEmpty()) {
			return;
		}
		for (KeyField field : fields) {
			datamodel.add(field.dataset);
		}
	}

	private static class KeyItem {
		int datasourceId;
		int[] fieldIdPath = null;
		int modificator;
	}
	private static class KeyField {
		final Dataset dataset;
		final DatasetField field;
		private KeyField(Dataset dataset, DatasetField field) {
			this.dataset = dataset;
			this.field = field;
		}
	}

	private final ArrayList<KeyField> fields = new ArrayList<KeyField>();
	/**
	 * Reused by loadValues and returned by getValues.
	 */
	private final KeyValues values = new KeyValues(null, null);
	private ArrayList<KeyItem> items = null;
	private static final int TAG_DATASOURCE = 1;
	private static final int TAG_FIELD = 2;
	private static final int TAG_MODIFICATOR = 3;
}
