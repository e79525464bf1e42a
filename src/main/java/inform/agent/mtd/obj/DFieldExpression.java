/*
 * Holds an expression as an ordered list of terms, each an operator, constant, data-source field
 * or external value, and moves it between a tagged binary stream, script values and other
 * instances. Loading walks the stream and starts a new term on every tag-1 element, and storing
 * asks each term to write itself in list order. Each term reads a header whose kind decides which
 * payload follows, next to an optional numeric argument.
 */
package inform.agent.mtd.obj;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFieldExpression extends DArray {

    public DFieldExpression(DProperty object, String name) {
        super(object, name, 2);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        // Each tag-1 element is a term header, so it both starts a new term and is read by that
        // term's own loader; other tags at this level create no term.
        while (in.next()) {
            if (in.getCurrentTag() == 1) {
                DTerm term = new DTerm(this);
                term.loadTaggedContent(in);
                properties.add(term);
            }
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        // No wrapper tag surrounds the list; each term emits its own tag-1 header, which is what
        // loadTaggedContent keys on to split terms apart.
        for (DProperty prop : properties) {
            prop.storeTaggedContent(out);
        }
    }

    /**
     * One term of the expression: the header kind selects which payload field is read and written,
     * and the fields of other kinds stay at their defaults.
     */
    protected static class DTerm extends DObject {

        public DTerm(DProperty object) {
            super(object, null, 32);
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
        public void loadTaggedContent(TaggedReader in) throws IOException {
            header.loadTaggedContent(in);
            // The tag-5 argument is optional; when the next tag is something else, tagback hands
            // it back so the kind-specific read below still sees it.
            if (in.getNextTag() == 5) {
                operationArg.value = in.getDouble(5);
            } else {
                in.tagback();
            }
            // Operator terms have no case here, so they carry only the header and the optional
            // argument.
            switch (header.kind.getValue()) {
                case TK_EXTERNAL_VALUE:
                    valueId.value = in.getInt(4);
                    break;
                case TK_FIELD:
                    // A field reference is 8 raw bytes: the data-source id as a little-endian int
                    // at offset 0 and the field id at offset 4; a payload of any other length
                    // leaves both ids at their defaults.
                    byte[] data = in.getRaw(3);
                    if (data.length == 8) {
                        datasourceId.value = LittleEndian.getInt(data, 0);
                        filedId.value = LittleEndian.getInt(data, 4);
                    }
                    break;
                case TK_CONST:
                    constValue.value = in.getAnsi(2);
                    break;
            }
        }

        @Override
        public void storeTaggedContent(TaggedWriter out) throws IOException {
            header.storeTaggedContentAs(1, out);
            switch (header.kind.getValue()) {
                case TK_EXTERNAL_VALUE:
                    valueId.storeTaggedContentAs(4, out);
                    break;
                case TK_FIELD:
                    // A data-source id still at its default of -1 means no field was chosen, so
                    // the 8-byte record is left out entirely.
                    if (!datasourceId.isDefault()) {
                        byte[] d = new byte[8];
                        LittleEndian.setInteger(datasourceId.value, d, 0);
                        LittleEndian.setInteger(filedId.value, d, 4);
                        out.putRaw(3, d);
                    }
                    break;
                case TK_CONST:
                    constValue.storeTaggedContentAs(2, out);
                    break;
            }
            operationArg.storeTaggedContentAs(5, out);
        }

        protected final DTagTermHeader header = new DTagTermHeader(this, "header");
        protected final DPropertyInt valueId = new DPropertyInt(this, "valueId", 32770);
        protected final DPropertyInt datasourceId = new DPropertyInt(this, "datasourceId", 32770, -1);
        protected final DPropertyInt filedId = new DPropertyInt(this, "filedId", 32770);
        protected final DPropertyDouble operationArg = new DPropertyDouble(this, "operationArg", 2);
        protected final DPropertyString constValue = new DPropertyString(this, "constValue", 2097154);

        protected static final int TK_OPERATOR = 0;
        protected static final int TK_CONST = 1;
        protected static final int TK_FIELD = 2;
        protected static final int TK_EXTERNAL_VALUE = 3;
    }

    @Override
    public DProperty loadScriptArrayItem(Object obj) {
        DTerm item = new DTerm(this);
        item.loadScriptValue(obj);
        return item;
    }

    @Override
    protected void doAssign(DItem source) {
        // Copying only proceeds from another instance of the same class; each source term is
        // rebuilt as a new term owned by this array, and entries that are not terms are skipped.
        if (!checkAssignType(source, getClass())) {
            return;
        }
        DFieldExpression sourceArray = (DFieldExpression) source;
        for (DProperty sourceProperty : sourceArray.properties) {
            if (!checkAssignType(sourceProperty, DTerm.class)) {
                continue;
            }
            DTerm sourceTerm = (DTerm) sourceProperty;
            DTerm term = new DTerm(this);
            term.assign(sourceTerm);
            properties.add(term);
        }
    }

    @Override
    public DProperty getDefaultArrayItem() {
        return new DTerm(this);
    }

}
