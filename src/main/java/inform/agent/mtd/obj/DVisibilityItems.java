/*
 * An array property whose elements are DVisibilityItem objects owned by this array. Script
 * loading, default-element creation and assignment each build a new item with this array as
 * parent. Assignment copies each source element into a fresh item instead of adding the source
 * objects.
 */
package inform.agent.mtd.obj;

public class DVisibilityItems extends DArray {

	public DVisibilityItems(DProperty object, String name) {
		super(object, name, 2);
	}

	@Override
	public DProperty loadScriptArrayItem(Object obj) {
		DVisibilityItem field = new DVisibilityItem(this);
		field.loadScriptValue(obj);
		return field;
	}

	@Override
	protected void doAssign(DItem source) {
		if (checkAssignType(source, getClass())) {
			for (DProperty sourceProperty : ((DVisibilityItems) source).properties) {
				if (checkAssignType(sourceProperty, DVisibilityItem.class)) {
					DVisibilityItem sourceItem = (DVisibilityItem) sourceProperty;
					DVisibilityItem item = new DVisibilityItem(this);
					item.assign(sourceItem);
					properties.add(item);
				}
			}
		}
	}

	@Override
	public DProperty getDefaultArrayItem() {
		return new DVisibilityItem(this);
	}

}
