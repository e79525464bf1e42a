/*
 * Binds one field of the owning search entry to a value. The value comes from a search parameter,
 * from a field of another entry, or from a literal. Script loading reads the field id first, so
 * the literal takes that field's data type before the base class loads it. Storing writes the
 * field as tag 1, then the first source that is set.
 */
package inform.agent.mtd.obj.search;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.types.ValueCaster;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyValue;

import java.io.IOException;

import org.mozilla.javascript.ScriptableObject;

public class DSearchFieldBind extends DSearchEntryHolder {
	public DSearchFieldBind(DProperty object, DSearchEntry entry) {
		super(object, null, 32, entry);
	}

	@Override
	public void loadScriptContent(ScriptableObject obj) {
		if (obj.has(field.getPropName(), null)) {
			// The field id is resolved against the table of the entry that field points at. If the
			// table or field is unknown, value keeps its current data type.
			int fieldId = ValueCaster.toInt(obj.get(field.getPropName(), null));
			TableDescriptor table = TableDescriptor.getIfExists(field.entry.tableId);
			if (table != null) {
				FieldDescriptor field = table.getFieldDescriptor(fieldId);
				if (field != null) {
					value.setDataType(field.getType());
				}
			}
		}
		super.loadScriptContent(obj);
	}

	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException {
		field.storeTaggedContentAs(1, out);
		// The precedence is parameterBind (tag 2), then the field/entry pair (tags 4 and 12), then
		// the literal.
		if (parameterBind.getValue() != 0) {
			parameterBind.storeTaggedContentAs(2, out);
		} else if (fieldBind.getValue() != 0) {
			fieldBind.storeTaggedContentAs(4, out);
			entryBind.storeTaggedContentAs(12, out);
		} else switch (value.getType()) {
			case Integer:
				out.putInt32(7, ValueCaster.toInt(value.getValue()));
				break;

			case Double:
				out.putDouble(8, ValueCaster.toDouble(value.getValue()));
				break;

			case Date:
				out.putDouble(10, ValueCaster.toDouble(value.getValue()));
				break;

			case String:
				out.putString(9, ValueCaster.toString(value.getValue()));
				break;

			default:
				out.putEmpty(11);
		}
	}

	protected boolean ingnored = true;
	protected final DPropertySearchField field = new DPropertySearchField(this, "field", 0, entry);
	protected final DPropertySearchField parameterBind = new DPropertySearchField(this, "parameterBind", 32770,
			DPropertySearchField.Kind.Parameter);
	protected final DPropertySearchEntry entryBind = new DPropertySearchEntry(this, "entryBind", 2);
	protected final DPropertySearchField fieldBind = new DPropertySearchField(this, "fieldBind", 2, entryBind);
	protected final DPropertyValue value = new DPropertyValue(this, "value", 0);
};
