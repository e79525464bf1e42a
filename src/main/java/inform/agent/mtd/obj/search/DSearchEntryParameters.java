/*
 * Holds the parameter list of a search entry as an array of DSearchEntryParameter items. The
 * tagged reader treats its input as a flat stream: tag 1 starts a new parameter, and each later
 * tag applies to the most recent one. Storing writes a marker tag 150 and then each parameter, or
 * nothing at all when the array is default. Every new item copies entryBindable at construction,
 * so that flag must be set before items are created.
 */
package inform.agent.mtd.obj.search;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.mtd.obj.DArray;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DProperty;
import inform.agent.scripts.Parameter;
import inform.agent.scripts.ParametersList;

import java.io.IOException;

public class DSearchEntryParameters extends DArray {
	public DSearchEntryParameters(DProperty object) {
		super(object, "parameters", 2);
	}

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException {
		DSearchEntryParameter param = null;
		// Tags not listed in the switch are skipped silently.
		while (in.next()) {
			switch (in.getCurrentTag()) {
			case 1: {
				// Checks the current tag before decoding the two little-endian ints: id at offset
				// 0 and dataType at offset 4.
				in.checkCurrentTag(1, 8);
				byte[] raw = in.getRaw();
				int offset = 0;
				param = new DSearchEntryParameter(this);
				properties.add(param);
				param.id.setValue(LittleEndian.getInt(raw, offset));
				offset += 4;
				param.dataType.setValue(LittleEndian.getInt(raw, offset));
				break;
			}

			case 11: {
				// A value tag that arrives before any tag 1 has no parameter to attach to and
				// raises IllegalStateException.
				if (param == null) throw new IllegalStateException();
				// Value tags append in stream order: 11 is a double, 10 an int, 12 a string, 13 a
				// date in the server time zone, 38 raw bytes, and 14 a null element. For example,
				// tags 1, 10(7) and 10(8) give one parameter with values [7, 8].
				param.values.value.add(Double.valueOf(in.getDouble()));
				break;
			}

			case 10: {
				if (param == null) throw new IllegalStateException();
				param.values.value.add(Integer.valueOf(in.getInt()));
				break;
			}

			case 12: {
				if (param == null) throw new IllegalStateException();
				param.values.value.add(in.getString());
				break;
			}

			case 13: {
				if (param == null) throw new IllegalStateException();
				param.values.value.add(in.getDate(Core.serverTimeZoneHost));
				break;
			}

			case 38: {
				if (param == null) throw new IllegalStateException();
				param.values.value.add(in.getRaw());
				break;
			}

			case 14: {
				if (param == null) throw new IllegalStateException();
				param.values.value.add(null);
				break;
			}

			case 7:
				if (param == null) throw new IllegalStateException();
				param.ignored.loadTaggedContent(in);
				break;

			case 15:
				if (param == null) throw new IllegalStateException();
				// Tag 15 empties the value list, so only values read after it remain.
				param.values.value.clear();
				break;

			case 17:
				if (param == null) throw new IllegalStateException();
				param.constant.loadTaggedContent(in);
				break;

			case 9:
				if (param == null) throw new IllegalStateException();
				param.dateFunction.loadTaggedContent(in);
				break;

			case 21:
				param.parameterBind.loadTaggedContent(in);
				break;

			case 32:
				if (param == null) throw new IllegalStateException();
				param.entryBind.loadTaggedContent(in);
				break;

			case 33:
				if (param == null) throw new IllegalStateException();
				param.fieldBind.loadTaggedContent(in);
				break;
			}
		}
	}

	@Override
	protected void doAssign(DItem source) {
		// Deep-copies parameters: each one is rebuilt under this array, so it takes this array's
		// entryBindable. Items that are not parameters are skipped.
		if (checkAssignType(source, getClass())) {
			for (DProperty sourceProperty : ((DSearchEntryParameters) source).properties) {
				if (checkAssignType(sourceProperty, DSearchEntryParameter.class)) {
					DSearchEntryParameter sourceParameter = (DSearchEntryParameter) sourceProperty;
					DSearchEntryParameter parameter = new DSearchEntryParameter(this);
					parameter.assign(sourceParameter);
					properties.add(parameter);
				}
			}
		}
	}

	@Override
	public DProperty loadScriptArrayItem(Object obj) {
		DSearchEntryParameter parameter = new DSearchEntryParameter(this);
		parameter.loadScriptValue(obj);
		return parameter;
	}

	/**
	 * Refreshes each parameter's dataType from the parameter with the same id. A null or empty
	 * list changes nothing, and ids missing from the list keep their current type.
	 */
	protected void update(ParametersList parameters) {
		if (parameters == null || parameters.isEmpty()) return;

		for (DProperty property : properties) {
			if (property instanceof DSearchEntryParameter) {
				DSearchEntryParameter bind = (DSearchEntryParameter) property;
				Parameter parameter = parameters.get(bind.id.getValue());
				if (parameter != null) {
					bind.dataType.setValue(parameter.getDataType().toInt());
				}
			}
		}

	}

	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException {
		if (isDefault()) return;
		out.putEmpty(150);
		for (DProperty p : properties) {
			if (p instanceof DSearchEntryParameter) p.storeTaggedContent(out);
		}
	}

	@Override
	public DProperty getDefaultArrayItem() {
		return new DSearchEntryParameter(this);
	}

	protected boolean entryBindable = false;
};
