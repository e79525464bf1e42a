/*
 * Links a driving datasource (veer) to a data datasource through a key field on each. load reads
 * both datasource ids and field-id paths, adterLoad resolves them against the task's components,
 * and selectVeer and next then step through the veer's records. veerLocate looks for the veer
 * record whose key matches a value. isDataSelected checks whether the current data record's key
 * equals a given value. A path of exactly {-1} means the record id instead of a field.
 */
package inform.agent.web.utils;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;
import inform.agent.scripts.ComponentList;
import inform.agent.scripts.DatasetField;
import inform.agent.scripts.Datasource;
import inform.agent.scripts.Task;

import java.io.IOException;

public class VeerKey {
	public VeerKey() {}
	/**
	 * Copies references only, so the resolved datasources, fields and path arrays are shared with
	 * src.
	 */
	public VeerKey(VeerKey src) {
		
		veerId = src.veerId;
		veerFieldPath = src.veerFieldPath;
		dataId = src.dataId;
		dataFieldPath = src.dataFieldPath;

		veer = src.veer;
		veerField = src.veerField;
		data = src.data;
		dataField = src.dataField;
	}
	
	/**
	 * Runs the select and rewinds the veer, so the next call to next moves to the first record;
	 * does nothing without a veer.
	 */
	public void selectVeer() throws Exception {
		if (veer != null) {
			veer.executeSelect();
			veer.reset();
		}
	}
	public boolean next() throws Exception, InformException, InterruptedException {
		return (veer != null && veer.next());
	}
	public Object getVeerValue() throws Exception {
		return getFieldValue(veer, veerField, veerFieldPath);
	}
	/**
	 * With no veer, every key counts as found. Otherwise the veer is selected if needed and
	 * scanned from the start. For a record-id key, a null key never matches. For a field key, each
	 * field value is cast to the field's type before comparing, so key must already be of that
	 * cast type.
	 */
	public boolean veerLocate(Object key) throws Exception {
		if (veer == null) {
			return true;
		}
		if (! veer.isSelected()) {
			veer.executeSelect();
		}
		DataType dataType;
		if (veerFieldPath.length == 1 && veerFieldPath[0] == -1) {
			dataType = DataType.PRIMARY_KEY;
		} else {
			dataType = veerField.getDataType();
		}
		veer.reset();
		while (veer.next()) {
			if (dataType == DataType.PRIMARY_KEY) {
				if (key == null) {
					return false;
				}
				if (key.equals(veer.getRecordID())) {
					return true;
				}
			} else {
				Object value = ValueCaster.getCastedValue(dataType, veerField.getValue());
				if (value.equals(key)) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * True when there is no veer or no resolved data field. Both values null count as a match, and
	 * one null as a mismatch. Otherwise the data key is cast to the veer key's type, FLOAT for a
	 * record id, and compared with key.
	 */
	public boolean isDataSelected(Object key) throws Exception {
		if (veer == null) {
			return true;
		}
		if (dataField == null) {
			return true;
		}
		Object dataKey = getFieldValue(data, dataField, dataFieldPath);
		if (key == null) {
			return dataKey == null;
		}
		// key is non-null at this point, so this branch returns false.
		if (dataKey == null) {
			return key == null;
		}
		DataType dataType;
		if (veerFieldPath.length == 1 && veerFieldPath[0] == -1) {
			dataType = DataType.FLOAT;
		} else {
			dataType = veerField.getDataType();
		}
		dataKey = ValueCaster.getCastedValue(dataType, dataKey);
		return dataKey.equals(key);
	}
	public void load(TaggedReader reader) throws IOException, TaggedReaderException {
		while (reader.next()) {
			loadTag(reader);
		}
	}
	protected void loadTag(TaggedReader reader) throws IOException, TaggedReaderException {
		switch (reader.getCurrentTag()) {
		case TAG_WEB_VEER_VEER_ID:
			veerId = reader.getInt();
			break;
		case TAG_WEB_VEER_VEER_FIELD:
			veerFieldPath = LittleEndian.toIntArray(reader.getRaw());
			break;
		case TAG_WEB_VEER_DATA_ID:
			dataId = reader.getInt();
			break;
		case TAG_WEB_VEER_DATA_FIELD:
			dataFieldPath = LittleEndian.toIntArray(reader.getRaw());
			break;
		}
	}
	
	/**
	 * Empty when either side cannot be resolved: the datasource for a record-id path, or the field
	 * otherwise.
	 */
	public boolean isEmpty() {
		return isFieldEmpty(veer, veerField, veerFieldPath) || isFieldEmpty(data, dataField, dataFieldPath);
	}

	/**
	 * Needs load to have run, since it looks up veerId and dataId; a datasource that is not found
	 * leaves its field null.
	 */
	public void adterLoad(Task task) throws InformException {
		ComponentList components = task.getComponents();
		veer = components.findDatasource(veerId);
		if (veer != null) {
			veerField = veer.findFieldPath(veerFieldPath);
		}
		data = components.findDatasource(dataId);
		if (data != null) {
			dataField = data.findFieldPath(dataFieldPath);
		}
	}
	/**
	 * A {-1} path yields the record id, or null when there is no datasource; any other path yields
	 * the field's available value, or null when the field was not found.
	 */
	private Object getFieldValue(Datasource ds, DatasetField field, int[] fieldPath) throws Exception {
		if (fieldPath.length == 1 && fieldPath[0] == -1) {
			return ds == null ? null : ds.getRecordID();
		}
		if (field == null) {
			return null;
		}
		return field.getAvailableValue();
	}
	private boolean isFieldEmpty(Datasource ds, DatasetField field, int[] fieldPath) {
		if (fieldPath != null && fieldPath.length == 1 && fieldPath[0] == -1) {
			return ds == null;
		}
		return field == null;
	}
	private int veerId = 0;
	private int[] veerFieldPath = null;
	private int dataId = 0;
	private int[] dataFieldPath = null;
	private Datasource veer = null;
	private DatasetField veerField = null;
	private Datasource data = null;
	private DatasetField dataField = null;
	
	private static final int TAG_WEB_VEER_VEER_ID = 1;
	private static final int TAG_WEB_VEER_VEER_FIELD = 2;
	private static final int TAG_WEB_VEER_DATA_ID = 3;
	private static final int TAG_WEB_VEER_DATA_FIELD = 4;
}
