/*
 * Holds a list of DDmBinding items and reads and writes them as tagged data. On load, each tag 1
 * or tag 9 starts a new binding keyed by the integer read from that tag, a component uid or a
 * control id, and the binding then reads its own following tags from the same reader. On store, a
 * storable, non-default list writes the empty tag 0x96 and then each item's own content.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

/**
 * Array of launch bindings
 */
public class DLaunchBindings extends DArray {

    public DLaunchBindings(DProperty object, String name) {
        super(object, name, 2);
    }

    /**
     * loadScriptArrayItem
     *
     * @param obj Object
     * @return DProperty
     */
    public DProperty loadScriptArrayItem(Object obj) {
        DDmBinding item = new DDmBinding(this);
        item.loadScriptValue(obj);
        return item;
    }

    /**
     * doAssign
     *
     * @param source DItem
     */
    protected void doAssign(DItem source) {
        if(checkAssignType(source, this.getClass())) {
            for(DProperty sourceProperty : ((DLaunchBindings) source).properties) {
                if(checkAssignType(sourceProperty, DDmBinding.class)) {
                    DDmBinding sourceBinding = (DDmBinding) sourceProperty;
                    DDmBinding binding = new DDmBinding(this);
                    binding.assign(sourceBinding);
                    properties.add(binding);
                }
            }
        }

    }

    /**
     * getDefaultArrayItem
     *
     * @return DProperty
     */
    public DProperty getDefaultArrayItem() {
        return new DDmBinding(this);
    }

    /**
     * loadTaggedContent
     *
     * @param in TaggedReader
     */
    public void loadTaggedContent(TaggedReader in) throws java.io.IOException {
        // bind is reset for every tag, so tags other than 1 and 9 create no binding.
        while(in.next()) {
            DDmBinding bind = null;

            switch(in.getCurrentTag()) {
                case 0x01: { // bound component uid
                    int uid = in.getInt();
                    bind = new DDmBinding(this);
                    bind.uid.setValue(uid);
                } break;
                case 0x09: {
                    int uid = in.getInt();
                    bind = new DDmBinding(this);
                    bind.controlId.setValue(uid);
                } break;
            }

            // The binding is added before it loads, and it gets the same reader, so it continues
            // from just after the uid or control id.
            if(bind != null) {
                properties.add(bind);
                bind.loadTaggedContent(in);
            }

        }

    }

    /**
     * storeTaggedContent
     *
     * @param out TaggedWriter
     */
    public void storeTaggedContent(TaggedWriter out) throws java.io.IOException {
        // Nothing is written, not even tag 0x96, for a list that is not storable or is default.
        if(!isStorable() || isDefault()) {
            return;
        }

        out.putEmpty(0x96);
        // Each item writes its own content after the marker.
        for (DProperty prop : properties) {
            prop.storeTaggedContent(out);
        }

    }
}
