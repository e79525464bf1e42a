/*
 * Holds a page made of a script, a datamodel and a list of server-side components, and moves it to
 * and from a tagged stream. loadTaggedContent reads tags until the stream ends. It handles the
 * script, components and datamodel tags itself and passes every other tag to the loadTag hook,
 * which does nothing here and is overridden by subclasses. storeTaggedContent writes the same
 * parts in matching tag form. createComponentsJavaScriptObjects fills the component list from an
 * array produced by script evaluation.
 */
package inform.agent.mtd.obj.ssmodule;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DDatamodel;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DParameters;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyString;
import inform.agent.mtd.obj.DServerSideComponent;
import inform.agent.mtd.obj.DServerSideComponents;

import java.io.IOException;
import java.util.ArrayList;

import org.mozilla.javascript.NativeArray;

public class DServerSideExecutablePage extends DObject {
    public DServerSideExecutablePage(String dsl) {
        super(null, null);
        // The datamodel is created with the Server parameter kind, under the name the subclass
        // passes in.
        datamodel = new DDatamodel(this, dsl, DParameters.Kind.Server);
        script.setScriptable(false);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        while (in.next()) {
            int currentTag = in.getCurrentTag();
            switch (currentTag) {
                case 1 -> script.loadTaggedContent(in);
                case 2 -> {
                    // createComponentFromStream may return null. In that case the entry is dropped
                    // and reading continues with the next tag.
                    DServerSideComponent component = DServerSideComponent.createComponentFromStream(in);
                    if (component != null)
                        components.add(component);
                }
                case 152 -> {
                    // The datamodel is written by storeTaggedContentAs Stream under tag 152, so
                    // tag 202 must come next. Any other tag aborts loading with an
                    // InformException.
                    if (in.getNextTag() != 202)
                        throw new InformException("За TAG_DATAMODEL не следует TAG_STREAM'");
                    datamodel.loadTaggedContent(in.getStreamReader(202));
                }
                default -> loadTag(currentTag, in);
            }
        }
    }

    /**
     * Receives each tag that loadTaggedContent does not recognise. Because this version is empty,
     * a plain page ignores those tags.
     */
    protected void loadTag(int currentTag, TaggedReader in) throws IOException {
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        out.putEmpty(150);
        script.storeTaggedContentAs(1, out);
        datamodel.storeTaggedContentAsStream(152, out);

        for (DProperty property : components.getProperties()) {
            if (property instanceof DServerSideComponent) {
                DServerSideComponent component = (DServerSideComponent) property;
                // Each component is written into its own buffer first. That way, a component that
                // produces zero bytes emits no tags at all. A non-empty one is written as a tag 2
                // header followed by tag 202 data.
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                TaggedWriter stream = new TaggedWriter(data);
                component.storeTaggedContent(stream);
                stream.flush();
                if (data.size() > 0) {
                    out.putRaw(2, component.createHeaderData());
                    out.putRaw(202, data);
                }
            }
        }
    }

    /**
     * A non-array argument is ignored. Each array item that passes checkAssignType is copied into
     * a new component of the same type and then registered, so the source object is not put into
     * the list. Items of any other type are skipped.
     */
    public void createComponentsJavaScriptObjects(Object jsComponents, ArrayList<DProperty> publicIds) {
        if (jsComponents instanceof NativeArray) {
            NativeArray array = (NativeArray) jsComponents;
            long i, count = array.getLength();
            for (i = 0; i < count; i++) {
                Object item = array.get(i);
                if (checkAssignType(item, DServerSideComponent.class)) {
                    DServerSideComponent sourceComponent = (DServerSideComponent) item;
                    sourceComponent.getComponentType();
                    DServerSideComponent component = DServerSideComponent.createComponent(sourceComponent.getComponentType());
                    component.assign(sourceComponent);
                    components.registerProperty(component);
                }
            }
        }
    }

    protected final DPropertyString script = new DPropertyString(this, "script", 524288);
    protected final DDatamodel datamodel;
    protected final DServerSideComponents components = new DServerSideComponents(this, "components");
}
