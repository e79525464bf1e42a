/*
 * Holds a list of DFormExtButton children in the inherited properties list and moves it between
 * the tagged stream, script values and another instance of the same class. Loading and assignment
 * append new children, each created with this object as its parent.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFormExtButtons extends DObject {

	public DFormExtButtons(DProperty parent, String name) {
		super(parent, name, 0x12);
	}

	@Override
	public boolean isDefault() {
		return (checkPropOptions(2) && properties.isEmpty());
	}

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException {
		while (in.next()) {
			// Only tag 1 produces a button; any other tag is ignored here.
			if (in.getCurrentTag() == 1) {
				DFormExtButton button = new DFormExtButton(this);
				button.loadTaggedContent(in);
				properties.add(button);
			}
		}
	}

	@Override
	public DProperty loadScriptArrayItem(Object obj) {
		DFormExtButton button = new DFormExtButton(this);
		// The button is returned to the caller and is not added to properties by this method.
		button.loadScriptValue(obj);
		return button;
	}

	@Override
	protected void doAssign(DItem source) {
		if (checkAssignType(source, getClass())) {
			for (DProperty sourceProperty : ((DFormExtButtons) source).properties) {
				// Source entries that are not DFormExtButton are skipped rather than copied.
				if (checkAssignType(sourceProperty, DFormExtButton.class)) {
					DFormExtButton sourceItem = (DFormExtButton) sourceProperty;
					DFormExtButton item = new DFormExtButton(this);
					item.assign(sourceItem);
					properties.add(item);
				}
			}
		}
	}

	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException {
		for (DProperty p : properties) {
			p.storeTaggedContent(out);
		}
	}

}
