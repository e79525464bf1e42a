/*
 * Caches compiled Rhino scripts per node so that repeated runs skip compilation. get looks up the
 * node's entry in one static DoubleHash, guarded by that hash's monitor. It reuses the compiled
 * script while the soft reference survives and either the content modification time or the
 * extracted source text is unchanged. Otherwise it extracts the source by node type, compiles it
 * and adds a fresh entry.
 */
package inform.agent.scripts;

import inform.adt.collections.DoubleHash;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.NodeType;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;

import java.io.IOException;
import java.lang.ref.SoftReference;

import org.mozilla.javascript.Context;

public class CompiledScriptsCache {
    private final static int TAG_SS_SCRIPT = 1;                                  //  Server-Side Script 
    private final static DoubleHash<CompiledScript> CACHE = new DoubleHash<>();

    /**
     * The time check is cheap, so the source is decoded only when the times differ. An equal text
     * still reuses the script, but the entry keeps its old time, so later calls compare text
     * again. Compilation runs outside the lock, so two threads missing the same node may both
     * compile.
     */
    public static org.mozilla.javascript.Script get(BasicNode node, byte[] content) throws IOException {
        long mct = node.getModificationContentTime();
        String source = null;
        CompiledScript cs;
        synchronized(CACHE) { cs = CACHE.get(node.getId()); }
        if (cs != null) {
            org.mozilla.javascript.Script result = cs.get();
            if (result != null) {
                if (cs.modContentTime == mct)
                    return result;
                source = getScriptSource(node, content);
                if (source.equals(cs.source))
                    return result;
            }
        }
        if (source == null) source = getScriptSource(node, content);
        final org.mozilla.javascript.Script result = compileScript(source, node);
        cs = new CompiledScript(result, node.getId(), mct, source);
        synchronized(CACHE) { CACHE.add(cs); }
        return result;
    }
    
    /**
     * The context entered from the shared factory is bound to the current thread, so the finally
     * block must exit it. The node's log string names the script in error messages, with line
     * numbers starting at 1.
     */
    public static org.mozilla.javascript.Script compileScript(String source, Node node) {
        Context cx = Core.asmoJsContextFactory.enterContext();
        try {
            return cx.compileString(source, node == null ? "" : node.toLogString(), 1, null);
        } finally {
            Context.exit();
        }
    }
    
    private static String getScriptSource(BasicNode node, byte[] nodeContent) throws IOException {
        String ns;
        // Callers that already hold the node content can pass it in to avoid reading it again.
        byte[] content = nodeContent != null ? nodeContent : node.getContent();
        switch(node.getType()) {
            case NodeType.SCRIPT:
                // plain script text
                ns = new String(content, TaggedWriter.ANSI);
                break;
            // The first TAG_SS_SCRIPT entry in the tagged stream is the source; with none, the
            // source is an empty string.
            case NodeType.SERVER_TASK:
            case NodeType.SERVERSIDE_TABLE:
                // tagged component content, the script is stored under its own tag
                TaggedReader reader = new TaggedReader(content);
                while (reader.next()) {
                    if (reader.getCurrentTag() == TAG_SS_SCRIPT) return reader.getAnsi();
                }
                ns = "";
                break;
            default:
                throw new UnsupportedOperationException("getScriptSource:" + node.getType());
        }
        return ns;
    }
        
    
    /**
     * The SoftReference lets the garbage collector drop the compiled script under memory pressure.
     * get() then returns null and the cache recompiles, while the id, time and source stay for the
     * checks.
     */
    private static class CompiledScript extends SoftReference<org.mozilla.javascript.Script> implements DoubleHash.Entry {

        final double nodeId;
        final long modContentTime;
        final String source;

        CompiledScript(org.mozilla.javascript.Script script, double nodeId, long modContentTime, String source) {
            super(script);
            this.nodeId = nodeId;
            this.modContentTime = modContentTime;
            this.source = source;
        }

        @Override
        public double key() {
            return nodeId;
        }
    }
}
