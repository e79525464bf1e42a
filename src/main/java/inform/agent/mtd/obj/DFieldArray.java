/*
 * Holds a list of DFieldRef items and writes them grouped by each item's kind. A Default item
 * becomes its own int tag 163, and a Dbf item its own raw tag 43 holding its nested content. Dl
 * items are pooled into one little-endian buffer written as raw tag 202 after an empty tag 41.
 * Loading adds one item per call, so the caller drives the loop over stored items.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.LittleEndianDataOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class DFieldArray extends DArray {

    public DFieldArray(DProperty propertyOwner, String tag) {
        super(propertyOwner, tag, 2);
    }


    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        // Each call reads exactly one DFieldRef and appends it to the list.
        DFieldRef item = new DFieldRef(this);
        item.loadTaggedContent(in);
        properties.add(item);
    }

    @Override
    public DProperty loadScriptArrayItem(Object obj) {
        // The item built from the script value is returned without being added; the caller decides
        // where it goes.
        DFieldRef item = new DFieldRef(this);
        item.loadScriptValue(obj);
        return item;
    }

    @Override
    protected void doAssign(DItem source){
    	// Copies only when the source is of the same class; each DFieldRef in it is copied into a
    	// new ref owned by this array and appended, other entries are skipped, and existing items
    	// are not cleared.
    	if(checkAssignType(source, this.getClass())){
    		DFieldArray sourceObject = (DFieldArray)source;
    		for(DProperty sourceProperty : sourceObject.properties){ 
        		if(checkAssignType(sourceProperty, DFieldRef.class)){
        			DFieldRef sourceFiled = (DFieldRef)sourceProperty;
        			DFieldRef filed = new DFieldRef(this);
        			filed.assign(sourceFiled);
        			properties.add(filed); 
        		} 
    		}
    	}
    }

    @Override
    public DProperty getDefaultArrayItem() {
        // A fresh ref owned by this array, with no values loaded.
        return new DFieldRef(this);
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        LittleEndianDataOutputStream data = new LittleEndianDataOutputStream(baos);
        // kind holds the kind of the last DFieldRef seen.
        DFieldRef.Kind kind = DFieldRef.Kind.Default;

        for (DProperty p : properties) {
            // Entries that are not DFieldRef write nothing.
            if (!(p instanceof DFieldRef)){
                continue;
            }
            DFieldRef item = (DFieldRef) p;
            kind = item.kind;
            switch (item.kind) {
            case Default:                
                out.putInt32(163, item.fieldId.value);
                continue;
            case Dbf: 
                ByteArrayOutputStream dbfBaos = new ByteArrayOutputStream();
                LittleEndianDataOutputStream dbfData = new LittleEndianDataOutputStream(dbfBaos);
                item.dbfField.storeTaggedContent(new TaggedWriter(dbfData));
                dbfData.flush();
                // Each Dbf item is emitted as its own raw tag 43, using its own buffer so
                // that Dl ids do not get mixed into it.
                if (dbfBaos.size() > 0) {
                    out.putRaw(43, dbfBaos.toByteArray());
                }
                continue;
            case Dl:
                // Only non-default Dl ids go into the shared buffer; two Dl items with ids 5 and 9
                // give an 8-byte buffer and one tag 202, while no such ids leave it empty so
                // neither tag 41 nor 202 is written.
                if (!item.dlField.isDefault()) {
                    data.writeInt(item.dlField.fieldId.value);
                }              
                continue;
            }
        }
        // Collected Dl ids are written as an empty tag 41 followed by raw tag 202.
        if (baos.size() > 0) {
            out.putEmpty(41);            
            out.putRaw(202, baos.toByteArray());             
        }
    }
}
