/*
 * Holds a list of access-control entries and converts it to and from one raw tagged block of
 * packed little-endian 16-byte records. Loading appends one DPropertyACLEntry per whole record,
 * script loading and assignment build entries one at a time, and storing packs the list back into
 * a single raw value under the caller's tag, writing nothing when isDefault reports true.
 */
package inform.agent.mtd.obj;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DAccessRights extends DObject {
    public DAccessRights(DProperty object, String name) {
        super(object, name, 0x12);
    }

    /**
     * Counts as default only when option 2 is set and the list holds no entries at all, so a
     * single entry of any value makes it non-default.
     */
    public boolean isDefault() {
        return this.checkPropOptions(2) && this.properties.isEmpty();
    }

    public void loadTaggedContent(TaggedReader in) throws IOException {
        int index = 0;
        // The record count is the byte length rounded down to a multiple of 16, so trailing bytes
        // are ignored: a 40-byte block gives 32 usable bytes and two entries. New entries are
        // appended after any already present.
        byte[] content = in.getRaw();

        // Each entry is 16 bytes: user (double), allowed (int), denied (int)
        for (int count = content.length / 16 * 16; index < count; ) {
            DPropertyACLEntry entry = new DPropertyACLEntry(this);
            entry.user.value = LittleEndian.getDouble(content, index);
            index += 8;
            entry.allowed.value = LittleEndian.getInt(content, index);
            index += 4;
            entry.denied.value = LittleEndian.getInt(content, index);
            index += 4;
            this.properties.add(entry);
        }

    }

    public DProperty loadScriptArrayItem(Object obj) {
        DPropertyACLEntry item = new DPropertyACLEntry(this);
        item.loadScriptValue(obj);
        return item;
    }

    protected void doAssign(DItem source) {
        if (this.checkAssignType(source, this.getClass())) {
            // Each source entry is copied into a fresh entry owned by this list and appended after
            // the existing ones; a source of another class, or a non-entry item inside it, is
            // skipped.
            for (DProperty sourceProperty : ((DAccessRights) source).properties) {
                if (this.checkAssignType(sourceProperty, DPropertyACLEntry.class)) {
                    DPropertyACLEntry sourceEntry = (DPropertyACLEntry) sourceProperty;
                    DPropertyACLEntry entry = new DPropertyACLEntry(this);
                    entry.assign(sourceEntry);
                    this.properties.add(entry);
                }
            }
        }

    }

    public void storeTaggedContentAs(int tag, TaggedWriter out) throws IOException {
        if (this.isStorable() && !this.isDefault()) {
            // The buffer holds 16 bytes per item, so three entries give 48 bytes, written at
            // offsets 0, 16 and 32 in the same user, allowed, denied order that loading reads.
            byte[] content = new byte[16 * this.properties.size()];
            int offset = 0;

            for (DProperty item : this.properties) {
                if (item instanceof DPropertyACLEntry) {
                    DPropertyACLEntry p = (DPropertyACLEntry) item;
                    LittleEndian.setDouble(p.user.value, content, offset);
                    offset += 8;
                    LittleEndian.setInteger(p.allowed.value, content, offset);
                    offset += 4;
                    LittleEndian.setInteger(p.denied.value, content, offset);
                    offset += 4;
                }
            }

            out.putRaw(tag, content);
        }

    }
}
