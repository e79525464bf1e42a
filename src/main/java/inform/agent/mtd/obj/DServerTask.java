/*
 * Loads and stores a server task component. loadTaggedContent reads tags until tag 0, fills the
 * matching property and passes any other tag to the superclass's loadTag. storeTaggedContent fills
 * the caller's header through getHeader and then writes each property under its tag. The node
 * reference and the dontAskParam flag are written only when set.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DServerTask extends NonVisualComponent {

    public DServerTask(int id, int options) {
        super(9, id, options);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        loop: while (true) {
            int tag = in.getNextTag();
            switch (tag) {
            case 0:
                break loop;
            case 40:
                {
                    // Tag 40 is only a marker; the node is loaded only when the next tag is 151,
                    // the form storeTaggedContent writes.
                    if (in.next() && in.getCurrentTag() == 151)
                        nodeRef.loadTaggedContent(in);
                }
                break;
            case 41:
                taskMode.loadTaggedContent(in);
                break;
            case 42:
                {
                    // Launch parameters arrive as a nested stream and are parsed by the bindings
                    // object from its own sub-reader.
                    TaggedReader subStream = in.getSubStreamReader();
                    launchParams.loadTaggedContent(subStream);
                }
                break;
            case 43:
                closeMode.loadTaggedContent(in);
                break;
            case 44:
                caption.value = in.getString();
                break;
            case 45:
                // The tag has no payload; its presence alone sets the flag.
                dontAskParam.value = true;
                break;
            case 46:
                onComplete.loadTaggedContent(in);
                break;
            case 47:
                onError.loadTaggedContent(in);
                break;
            default:
                // Any tag not handled here goes to the superclass.
                super.loadTag(in);
                break;
            }
        }
    }

    @Override
    public void storeTaggedContent(int []header, TaggedWriter out) throws IOException {
        // getHeader fills the header array passed in; only the tagged body goes to out.
        getHeader(header);
        // write values to the stream
        taskMode.storeTaggedContentAs(41, out);
        closeMode.storeTaggedContentAs(43, out);
        // A default node reference writes nothing, not even the 40 marker.
        if (!nodeRef.isDefault()) {
            out.putEmpty(40);
            nodeRef.storeTaggedContentAs(151, out);
        }
        if (dontAskParam.value)
            out.putEmpty(45);
        description.storeTaggedContentAs(22, out);
        caption.storeTaggedContentAs(44, out);
        onComplete.storeTaggedContentAs(46, out);
        onError.storeTaggedContentAs(47, out);
        // Launch parameters are written as a nested stream under tag 42, which loadTaggedContent
        // reads back with getSubStreamReader.
        launchParams.storeTaggedContentAsNonEmptyStream(42, out);
    }

    protected final DPropertyEnum taskMode = new DPropertyEnum(this, "taskMode", 32770, -1, null,
            SERVER_TASK_MODE_NAMES, SERVER_TASK_MODE_TITLES);
    protected final DPropertyEnum closeMode = new DPropertyEnum(this, "closeMode", 32770, -1, null,
            SERVER_TASK_CLOSE_MODE_NAMES, SERVER_TASK_CLOSE_MODE_TITLES);
    protected final DPropertyBool dontAskParam = new DPropertyBool(this, "dontAskParam", 4098);
    protected final DPropertyMetadataNode nodeRef = new DPropertyMetadataNode(this, "nodeRef", 2, 0.0);
    protected final DPropertyString caption = new DPropertyString(this, "caption", 2097154);
    protected final DPropertyString onComplete = new DPropertyString(this, "onComplete", 2097154);
    protected final DPropertyString onError = new DPropertyString(this, "onError", 2097154);
    protected final DLaunchBindings launchParams = new DLaunchBindings(this, "launchParams");
}
