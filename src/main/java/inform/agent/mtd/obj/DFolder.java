/*
 * A server-side component that holds other server-side components and is read and written as
 * tagged binary. Reading turns each tag-0x02 element into a child component through the shared
 * factory and keeps other tags as unhandled content. Writing emits the script name and title when
 * they are set, then a header and body pair for each child.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFolder extends DServerSideComponent {

    public DFolder() {
        dsl = "MtdServer.folder";
    }

    @Override
    protected void readTag(int tag, TaggedReader in)
            throws TaggedReaderException, IOException {
        switch (tag) {
            case 0x02:
                DServerSideComponent component = DServerSideComponent
                        .createComponentFromStream(in);
                // The factory can return null, and such entries are dropped rather than added as
                // empty children.
                if (component != null) {
                    components.add(component);
                }
                break;
            default:
                addUnhandled().loadTaggedContent(in);
                break;
        }
    }

    @Override
    public int getComponentType() {
        return 1101;
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        storeAsBinary(out);
    }

    @Override
    protected void storeAsBinary(TaggedWriter out) throws IOException {
        // Each child is serialized into its own buffer first, so a child that writes nothing
        // produces neither its header under 0x02 nor its body under 0xCA; entries that are not
        // server-side components are skipped.
        final int Tag_LogicalComponentReference_Header = 0x02;
        final int Tag_LogicalComponent = 0xCA;
        if (!scriptName.isEmpty()) {
            out.putAnsi(20, scriptName.getValue());
        }
        if (!title.isEmpty()) {
            out.putAnsi(21, title.getValue());
        }

        if (!components.getProperties().isEmpty()) {
            for (DProperty property : components.getProperties()) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                TaggedWriter stream = new TaggedWriter(data);
                if (property instanceof DServerSideComponent) {
                    DServerSideComponent component = (DServerSideComponent) property;
                    component.storeAsBinary(stream);
                    stream.flush();
                    if (data.size() > 0) {
                        out.putRaw(Tag_LogicalComponentReference_Header, component.createHeaderData());
                        out.putRaw(Tag_LogicalComponent, data);
                    }
                }
            }
        }
        out.flush();
    }

    @Override
    public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma) {
        return super.storeTextContent(textOptions, out, level, needComma);
    }

    protected final DServerSideComponents components = new DServerSideComponents(this, "components");
}
