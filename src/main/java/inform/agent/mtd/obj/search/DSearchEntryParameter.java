/*
 * Describes one parameter passed to a search entry: its id, data type and one source for its
 * value. The source can be a binding to another search parameter, a binding to a field of another
 * entry, or a local value (ignored, a date function, a constant or literal values). Script loading
 * refreshes dataType from the owning datasource entry's parameter list. Tagged storing first
 * resolves conflicting local sources, then writes an id/type header and exactly one source. Text
 * storing hides the unused groups by clearing their storable flags.
 */
package inform.agent.mtd.obj.search;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.ValueCaster;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DParameter;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyInt;
import inform.agent.mtd.obj.DPropertyValues;
import inform.agent.scripts.Parameter;

import java.io.IOException;

import org.mozilla.javascript.ScriptableObject;

public class DSearchEntryParameter extends DObject {
	public DSearchEntryParameter(DSearchEntryParameters parameters) {
		super(parameters, null, 32);
		this.entryBindable = parameters.entryBindable;
	}

	@Override
	protected void doAssign(DItem source) {
		if (source instanceof DSearchEntryParameter) {
			DSearchEntryParameter p = (DSearchEntryParameter) source;
			singleValue = p.singleValue;
			id.assign(p.id);
			dataType.assign(p.dataType);
			ignored.assign(p.ignored);
			constant.assign(p.constant);
			dateFunction.assign(p.dateFunction);
			parameterBind.assign(p.parameterBind);
			entryBind.assign(p.entryBind);
			fieldBind.assign(p.fieldBind);
			values.assign(p.values);
		} else super.doAssign(source);
	}

	@Override
	public void loadScriptContent(ScriptableObject obj) {
		// Only a parameter whose array belongs to a datasource entry whose parameter list updates
		// successfully gets its dataType refreshed. This happens before super loads values, which
		// are typed by dataType.
		if (object instanceof DSearchEntryParameters) {
			DSearchEntryParameters parameters = (DSearchEntryParameters) object;
			if (parameters.object instanceof DSearchDatasourceEntry) {
				DSearchDatasourceEntry entry = (DSearchDatasourceEntry) parameters.object;
				if (obj.has("id", null) && entry.updateParametersList()) {
					Object scriptValue = obj.get("id", null);
					// A script id such as 3.0 is converted through a long to the int 3 for the
					// lookup.
					int id = (int) ValueCaster.toNumber(scriptValue).longValue();
					Parameter parameter = entry.searchParameters.get(id);
					if (parameter != null) dataType.setValue(parameter.getDataType().toInt());
				}
			}
		}
		super.loadScriptContent(obj);
	}

	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException {
		// only one value source is kept: ignored, date function, constant or explicit values
		if (ignored.getValue()) {
			dateFunction.setValue(0);
			constant.setValue(0);
			values.clear();
		} else if (dateFunction.getValue() != 0) {
			constant.setValue(0);
			values.clear();
		} else if (constant.getValue() != 0) {
			dateFunction.setValue(0);
			values.clear();
		}

		// The 8-byte header holds id at offset 0 and dataType at offset 4, both little-endian.
		int offset = 0;
		byte[] raw = new byte[8];
		LittleEndian.setInteger(id.getValue(), raw, offset);
		offset += 4;
		LittleEndian.setInteger(dataType.getValue(), raw, offset);
		out.putRaw(1, raw);

		// The entry and field binding wins only when this array allows entry binding and both
		// parts are set. Otherwise a set parameterBind is written, and only then the local value
		// source.
		if (entryBindable && !entryBind.isDefault() && !fieldBind.isDefault()) {
			entryBind.storeTaggedContentAs(32, out);
			fieldBind.storeTaggedContentAs(33, out);
		} else if (!parameterBind.isDefault()) {
			parameterBind.storeTaggedContentAs(21, out);
		} else {
			ignored.storeTaggedContentAs(7, out);

			if (dateFunction.getValue() != 0) {
				dateFunction.storeTaggedContentAs(9, out);
			} else if (constant.getValue() != 0) {
				constant.storeTaggedContentAs(17, out);
			} else if (values.value.size() > 1) {
				if (singleValue) {
					DParameter.storeTaggedValue(out, values.value, 0, dataType.getValue());
				} else {
					out.putInt32(15, values.value.size());
					int count = values.value.size();
					for (int index = 0; index < count; ++index)
						DParameter.storeTaggedValue(out, values.value, index, dataType.getValue());
				}
			} else DParameter.storeTaggedValue(out, values.value, 0, dataType.getValue());
		}
	}

	/**
	 * Toggles all four local value-source properties together.
	 */
	private void setValueStorable(boolean storable) {
		ignored.setStorable(storable);
		constant.setStorable(storable);
		dateFunction.setStorable(storable);
		values.setStorable(storable);
	}

	@Override
	public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma) {
		if (entryBindable && !entryBind.isDefault() && !fieldBind.isDefault()) {
			setValueStorable(false);
			parameterBind.setStorable(false);
		} else if (!parameterBind.isDefault()) {
			setValueStorable(false);
			entryBind.setStorable(false);
			fieldBind.setStorable(false);
		} else {
			parameterBind.setStorable(false);
			entryBind.setStorable(false);
			fieldBind.setStorable(false);
		}
		return super.storeTextContent(textOptions, out, level, needComma);
	}

	protected boolean singleValue = false;
	/**
	 * Copied from the owning array when the parameter is constructed.
	 */
	protected final boolean entryBindable;
	protected final DPropertyInt id = new DPropertyInt(this, "id", 32768);
	protected final DPropertyEnum dataType = new DPropertyEnum(this, "dataType", 32772, 0, DATA_TYPE_VALUES,
			DATA_TYPE_NAMES);
	protected final DPropertyBool ignored = new DPropertyBool(this, "ignored", 4098, false);
	protected final DPropertyInt constant = new DPropertyInt(this, "constant", 32770);
	protected final DPropertyEnum dateFunction = new DPropertyEnum(this, "dateFunction", 32770,
			DATE_TIME_FUNCTION_NAMES);
	protected final DPropertySearchField parameterBind = new DPropertySearchField(this, "parameterBind", 2, DPropertySearchField.Kind.Parameter);
	protected final DPropertySearchEntry entryBind = new DPropertySearchEntry(this, "entryBind", 2);
	protected final DPropertySearchField fieldBind = new DPropertySearchField(this, "fieldBind", 2, entryBind);
	/**
	 * Typed by the dataType property, so a change of dataType affects how values are handled.
	 */
	protected final DPropertyValues values = new DPropertyValues(this, "values", dataType);
};
