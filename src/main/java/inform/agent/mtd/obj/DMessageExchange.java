/*
 * Non-visual component of kind 602 that holds a channel node, a scope, an applying kind, a
 * description and a receive handler. Loading pulls tags until getNextTag returns 0. It handles
 * tags 41 to 45 itself and passes every other tag to the base class loadTag. Storing hands the
 * header array to getHeader, then writes channel, scope and applying kind. The description and the
 * handler follow only when non-empty.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DMessageExchange extends NonVisualComponent {

    public DMessageExchange(int id, int options) {
        super(602, id, options);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        int tag;
        while ((tag = in.getNextTag()) != 0) {
            switch (tag) {
                case 41:
                    channel.loadTaggedContent(in);
                    break;
                case 42:
                    scope.loadTaggedContent(in);
                    break;
                case 43:
                    meDescription.loadTaggedContent(in);
                    break;
                case 44:
                    onReceive.loadTaggedContent(in);
                    break;
                case 45:
                    applyingKind.loadTaggedContent(in);
                    break;
                default:
                    super.loadTag(in);
            }
        }
    }

    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
        // The caller's header array is handed to getHeader before any tag is written.
        getHeader(header);

        // Stored order is 41, 42, 45, 43, 44, not numeric order. The loader dispatches by tag, so
        // the order does not affect reloading.
        channel.storeTaggedContentAs(41, out);
        
        scope.storeTaggedContentAs(42, out);
        applyingKind.storeTaggedContentAs(45, out);
        // Empty strings are skipped, so tags 43 and 44 appear only when they carry text.
        if (!meDescription.isEmpty()) {
            meDescription.storeTaggedContentAs(43, out);
        }
        if (!onReceive.isEmpty()) {
            onReceive.storeTaggedContentAs(44, out);
        }
    }

    protected final DPropertyMetadataNode channel = new DPropertyMetadataNode(this, "channel", 2, 0.0);
    protected final DPropertyEnum scope = new DPropertyEnum(this, "scope", 32768, 0, null, MESSAGE_EXCHANGE_SCOPE_NAMES, MESSAGE_EXCHANGE_SCOPE_TITLES);
    protected final DPropertyEnum applyingKind = new DPropertyEnum(this, "applyingKind", 32768, 0, null, MESSAGE_EXCHANGE_APPLYING_KIND_NAMES, MESSAGE_EXCHANGE_APPLYING_KIND_TITLES);
    protected final DPropertyString meDescription = new DPropertyString(this, "meDescription", 524290, "");
    protected final DPropertyString onReceive = new DPropertyString(this, "onReceive", 524288);
}
