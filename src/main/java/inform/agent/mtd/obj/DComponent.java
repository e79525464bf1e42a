package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.common.UniqueStrings;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Base class for form components; unique strings are delegated to the owner, and tags it does not
 * handle are kept so they can be written back.
 */
public abstract class DComponent extends DObject implements UniqueStrings {
    public static final int HEADER_INDEX_typeId  = 0;
    public static final int HEADER_INDEX_id      = 1;
    public static final int HEADER_INDEX_left    = 2;
    public static final int HEADER_INDEX_top     = 3;
    public static final int HEADER_INDEX_right   = 4;
    public static final int HEADER_INDEX_bottom  = 5;
    public static final int HEADER_INDEX_options = 6;

    private final boolean isControl;
   
    protected DComponent(boolean isControl) {
        // A component has no parent property and no name, because its name comes from the script
        // name.
        super(null, null);
        this.isControl = isControl;
    }
    
    @Override
    public String getPropName() {
        return scriptName.value;
        // This is the prop name, not for translation
    }
    
    /**
     * Returns the human readable description.
     * @return Returns the human readable description.
     */
    public String getDescription() { 
        return description.value;
    }

    /**
     * Hook for subclasses to run after loading; does nothing by default.
     */
    public void afterLoad() {}
    
    /**
     * @return Returns the unique parent of this object.
     */
    public DComponent getOwner() {
        return owner;
    }
    
    /**
     * Sets the unique parent of this object. 
     * @param owner The unique parent to set.
     */
    public void setOwner(DComponent owner) {
        this.owner = owner;
    }
    
    /**
     * @return Whether this is a control component, rather than non-visual.
     */
    public boolean isControl() {
        return isControl;
    }

    /**
     * Returns the children if known.
     * @return Returns the children if known.
     */
    public ArrayList<DComponent> getChildren() { return null; }

    /** {@inheritDoc} */
    @Override
    public String addUniqueString(String string) {
        // Without an owner nothing can be added, and an empty string is returned.
        return owner != null ? owner.addUniqueString(string) : "";
    }

    /** {@inheritDoc} */
    @Override
    public boolean canAddUniqueString(String string) {    
        // Returns false when no owner is set.
        return owner != null && owner.canAddUniqueString(string);
    }

    /**
     * Sets the script name.
     * @param value The new value.
     */
    public void setScriptName(String value) {
        // The owner is passed so the new name can be checked against its other names; it may be
        // null here.
        scriptName.setScriptName(owner, value);
    }


    /*-**********************************************************************\
     * Loading and Storing
    \************************************************************************/
    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        while(in.next()) {
            loadTag(in);
        } // while in.next()
    }

    /**
     * Only the unhandled items are written back; the header is not used in this class.
     */
    public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
        // Unhandled entries
        for (RawObject o : unhandledItems) {
            o.storeTaggedContent(out);
        } // for unhandledItems    
    }
    
    protected void loadTag(TaggedReader in) throws IOException {
        switch (in.getCurrentTag()) {
        case 22: // description
            description.loadTaggedContent(in);
            break;
        default:
            // Unknown tags are kept as raw items so that storing can write them back unchanged.
            addUnhandled().loadTaggedContent(in);
            break;
        } // switch
    } // loadTag

    // Members
    private DComponent                owner = null;  // dont store this value as its a ref to the owner

    protected final DPropertyInt      id          = new DPropertyInt   (this, "id", 		 32768);
    protected final DAccessRights     accessRights= new DAccessRights  (this, "accessRights");
    protected final DPropertyString   scriptName  = new DPropertyString(this, "name", 		 2097154);
    protected final DPropertyString   description = new DPropertyString(this, "description", 2097154);
}
