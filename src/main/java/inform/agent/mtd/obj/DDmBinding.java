/*
 * Reads and writes a data-model binding as a run of tags ended by tag 8. A binding has two stored
 * forms. When bindKind is 4 and bindingId is non-zero, only controlId (9) and bindingId (10) are
 * written; otherwise tags 1 to 6 are written, plus 7 for a non-empty parameter map. isDefault
 * looks at bindKind to choose which single property decides whether the binding is stored at all.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

@SuppressWarnings("PMD")
public class DDmBinding extends DObject {

    public DDmBinding(DProperty object) {
        // This constructor passes a null name and otherwise matches the named constructor.
        super(object, null, 32);
    }

    public DDmBinding(DProperty object, String name) {
        super(object, name, 32);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        // Reading is driven by next() and getCurrentTag(), so the loop stops either at the end of
        // the stream or at tag 8.
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case 1:
                    uid.loadTaggedContent(in);
                    break;

                case 2:
                    bindKind.loadTaggedContent(in);
                    break;

                case 3:
                    souUid.loadTaggedContent(in);
                    break;

                case 4:
                    dataLink.loadTaggedContent(in);
                    break;

                case 5:
                    souControlId.loadTaggedContent(in);
                    break;

                case 6:
                    if (in.getCurrentTagSize() == 0) {
                        // empty tag: the value follows as a separate tag 151
                        in.skip();
                        bindSearchId.value = in.getDouble(151);
                    } else {
                        bindSearchId.value = in.getDouble();
                    }
                    break;

                case 7:
                    paramMap.loadTaggedContent(in.getSubStreamReader());
                    break;

                // Tag 8 ends this binding and returns at once, leaving any further tags in the
                // stream for the caller; store always ends a written binding with this tag.
                case 8:
                    return;

                case 9:
                    controlId.loadTaggedContent(in);
                    break;

                // Reading tag 10 forces bindKind to 4 regardless of any earlier tag 2. For
                // example, the compact form writes 9 and then 10, and reloading it yields kind 4
                // with the saved bindingId.
                case 10:
                    bindingId.loadTaggedContent(in);
                    bindKind.setValue(4);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        if (isDefault()) {
            return;
        }

        // The compact form is used only for kind 4 with a non-zero bindingId; a kind 4 with
        // bindingId 0 falls through to the full form.
        if (bindKind.getValue() == 4 && bindingId.getValue() != 0) {
            controlId.storeTaggedContentAs(9, out);
            bindingId.storeTaggedContentAs(10, out);
        } else {
            uid.storeTaggedContentAs(1, out);
            bindKind.storeTaggedContentAs(2, out);
            souUid.storeTaggedContentAs(3, out);
            dataLink.storeTaggedContentAs(4, out);
            souControlId.storeTaggedContentAs(5, out);
            bindSearchId.storeTaggedContentAs(6, out);

            // The parameter map is written as a nested stream only when it has entries.
            if (!paramMap.isEmpty()) {
                paramMap.storeTaggedContentAsNonEmptyStream(7, out);
            }
        }

        // The terminator 8 follows every non-default binding, so load knows where this binding
        // stops.
        out.putEmpty(8);
    }

    @Override
    public boolean isDefault() {
        // Only one property decides default-ness, chosen by kind. For example, a kind-1 binding
        // whose uid is default counts as default and is not stored, even if souUid or dataLink
        // were set.
        switch (bindKind.getValue()) {
            case 0:
                return paramMap.isDefault();

            case 1:
            case 3:
                return uid.isDefault();

            case 2:
            case 5:
                return bindSearchId.isDefault();

            case 4:
                return bindingId.isDefault();

            // Kinds with no case are never default, so they are always stored.
            default:
                return false;
        }
    }

    protected final DPropertyInt controlId = new DPropertyInt(this, "controlId", 32770);

    protected final DPropertyInt bindingId = new DPropertyInt(this, "bindingId", 32770);

    protected final DPropertyInt uid = new DPropertyInt(this, "uid", 32770);

    protected DPropertyDatasource souUid = new DPropertyDatasource(this, "souUid", 2);

    protected final DPropertyInt souControlId = new DPropertyInt(this, "souControlId", 32770);

    protected final DPropertyEnum bindKind = new DPropertyEnum(this, "bindKind",
            33280, 0, null, DM_BIND_KINDS_NAMES, DM_BIND_KINDS_TITLES);

    protected final DPropertyEnum dataLink = new DPropertyEnum(this, "dataLink", 32770, 0,
            null, DM_DATA_LINKS_NAMES, DM_DATA_LINKS_TITLES);

    protected final DPropertyNodeRef bindSearchId = new DPropertyNodeRef(this, "bindSearchId", 2);

    DParametersMap paramMap = new DParametersMap(this);
}
