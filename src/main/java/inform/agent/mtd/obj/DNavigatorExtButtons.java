/*
 * List of DNavigatorExtButton entries stored inline in the parent stream, with no nested
 * sub-streams. Each button writes its own framing tags, so storing simply asks every button to
 * store itself. Loading remembers the latest tag 34 value. On each tag 1, it creates a button,
 * lets the button read from the same reader up to its closing tag 10, then sets the button's type
 * and appends it.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/** Extended buttons list. */
public class DNavigatorExtButtons extends DArray {

    /** Constructs extended buttons list. */
    public DNavigatorExtButtons(DProperty object, String name) {
        super(object, name, 2);
    }

    @Override
    public boolean isDefault() {
        // Counts as default only when checkPropOptions(2) holds and no buttons are present.
        return checkPropOptions(2)
                && properties.isEmpty();
    }

    /** Loads extended buttons collection from tagged IO stream. */
    @Override
    public void loadTaggedContent(TaggedReader in)
            throws IOException {
        // The type carries over between buttons. A button without its own preceding tag 34 gets
        // the last value seen, or 0 if none has appeared.
        int buttonType = 0;
        
        while (in.next()) {
            int tag = in.getCurrentTag();
            if (tag == 34) {
                // Other tags that are neither 34 nor 1 are skipped at this level.
                buttonType = in.getInt();
            } else if (tag == 1) {
                DNavigatorExtButton button = new DNavigatorExtButton(this);
                button.loadTaggedContent(in);
                // The type is set after loading because the button's own loader ignores tag 34.
                button.buttonType.setValue(buttonType);
                properties.add(button);
            }
        }
    }
    
    @Override
    public DProperty loadScriptArrayItem(Object obj) {
        DNavigatorExtButton button = new DNavigatorExtButton(this);
        button.loadScriptValue(obj);
        
        return button;
    }

    @Override
    protected void doAssign(DItem source) {
        // Copies are appended to properties. Source entries that are not DNavigatorExtButton are
        // skipped.
        if (checkAssignType(source, getClass())) {
            for (DProperty sourceProperty : ((DNavigatorExtButtons) source).properties) {
                if (checkAssignType(sourceProperty, DNavigatorExtButton.class)) {
                    DNavigatorExtButton sourceItem = (DNavigatorExtButton) sourceProperty;
                    DNavigatorExtButton item = new DNavigatorExtButton(this);
                    item.assign(sourceItem);
                    properties.add(item);
                }
            }
        }
    }

    /** Saves extended buttons collection to tagged IO stream. */
    @Override
    public void storeTaggedContent(TaggedWriter out)
            throws IOException {
        for (DProperty p : properties) {
            // Calls storeTaggedContent, not a stream variant, so each button's framed tags land
            // directly in out. That matches the inline reading in loadTaggedContent.
            p.storeTaggedContent(out);
        }
    }
    
    @Override
    public DProperty getDefaultArrayItem() {
        return new DNavigatorExtButton(this);
    }
}
