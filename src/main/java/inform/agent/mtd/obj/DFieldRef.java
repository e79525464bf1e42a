/*
 * Holds a reference to a field that can arrive in one of three stream forms: a plain integer id, a
 * nested Dl block or a raw Dbf field description. Loading dispatches on the current tag and
 * records the form in kind, while storing writes the plain id under tag 163. The nested classes
 * parse the Dl and Dbf payloads into their own properties, and each reports itself storable only
 * when something in it differs from its default.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DFieldRef extends DObject {

    public DFieldRef(DProperty object) {
        super(object, null, 32);
        kind = Kind.Default;
    }

    public DFieldRef(DProperty object, Kind kind) {
        super(object, null, 32);
        this.kind = kind;
    }

    /**
     * Describes a field by name, type, size and decimals; the loader reads tags 1 to 4 in that
     * fixed order, and storing writes nothing while all four are default.
     */
    public static class DFieldDbf extends DObject {

        public DFieldDbf(DProperty object, String name) {
            super(object, name);
        }

        @Override
        public void loadTaggedContent(TaggedReader in) throws IOException {

            fieldName.value = in.getAnsi(1);
            fieldType.value = in.getInt(2);
            fieldSize.value = in.getInt(3);
            fieldDecimals.value = in.getInt(4);
        }

        @Override
        public void storeTaggedContent(TaggedWriter out) throws IOException {

            if (isDefault()) {
                return;
            }
            fieldName.storeTaggedContentAs(1, out);
            fieldType.storeTaggedContentAs(2, out);
            fieldSize.storeTaggedContentAs(3, out);
            fieldDecimals.storeTaggedContentAs(4, out);
        }

        @Override
        public boolean isDefault() {
            for (DProperty p : properties) {
                if (!p.isDefault() && p.isStorable()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean isStorable() {
            return !isDefault();
        }

        protected final DPropertyString fieldName = new DPropertyString(this, "fieldName", 524290);
        protected final DPropertyEnum fieldType = new DPropertyEnum(this, "fieldType", 32770,
                DFieldDbf.FORM_CONTROL_DATA_TYPES_NUM, DFieldDbf.FORM_CONTROL_DATA_TYPES);

        protected final DPropertyInt fieldSize = new DPropertyInt(this, "fieldSize", 32770);
        protected final DPropertyInt fieldDecimals = new DPropertyInt(this, "fieldDecimals", 32770);
    }

    public static class DFieldDl extends DObject {

        public DFieldDl(DProperty object, String name) {
            super(object, name);
        }

        @Override
        public void loadTaggedContent(TaggedReader in) throws IOException {
            // The current element is skipped first, and the bytes are then taken from
            // getSubStreamData and read as little-endian 4-byte integers.
            in.skip();
            byte[] data = in.getSubStreamData();
            for (int i = 0; i < data.length; i += 4) {
                ByteBuffer buffer = ByteBuffer.wrap(data, i, 4);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                fieldId.value = buffer.getInt();
            }
        }

        @Override
        public boolean isDefault() {
            for (DProperty p : properties) {
                if (!p.isDefault() && p.isStorable()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean isStorable() {
            return !isDefault();
        }

        protected final DPropertyInt fieldId = new DPropertyInt(this, "fieldId", 32770);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        // Each handled form sets kind to match, so kind records which payload was read; tags other
        // than 163, 41 and 43 are kept as unhandled content rather than dropped.
        switch (in.getCurrentTag()) {
            case 163:
                fieldId.value = in.getInt(163);
                kind = Kind.Default;
                break;
            case 41:
                // The nested Dl content is loaded into dlField.
                dlField.loadTaggedContent(in);
                kind = Kind.Dl;
                break;
            case 43:
                // The Dbf form arrives as a single raw payload, which is wrapped in a fresh reader
                // so its tags 1 to 4 can be read.
                dbfField.loadTaggedContent(new TaggedReader(in.getRaw()));
                kind = Kind.Dbf;
                break;
            default:
                addUnhandled().loadTaggedContent(in);
                break;
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        // Only the integer id is written, under tag 163, whatever kind was loaded.
        out.putInt32(163, fieldId.value);
    }

    public void setValue(int val) {
        fieldId.value = val;
    }

    @Override
    public boolean isDefault() {
        for (DProperty p : properties) {
            if (!p.isDefault() && p.isStorable()) {
                return false;
            }
        }
        return true;
    }

    protected final DPropertyInt fieldId = new DPropertyInt(this, "fieldId", 32770, 0);
    /**
     * kind is Default unless the second constructor supplies another value; the Dbf and Dl parts
     * exist from construction and are filled only when the matching tag is loaded.
     */
    protected Kind kind;
    DFieldDbf dbfField = new DFieldDbf(this, "dbfField");
    DFieldDl dlField = new DFieldDl(this, "dlField");

    public static enum Kind {
        Default, Dl, Dbf;
    }
}
