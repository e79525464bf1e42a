/*
 * Builds the actual constants for a node as bytes. For a constants node, its own constants are
 * copied and ConstantsNode.getActualContstants adds to them; any other id is resolved as an
 * account whose getActualConstants supplies the bytes.
 */
package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.ServerSideHost;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.ConstantsNode;

import java.io.IOException;

public class GetActualConstantsForAccount extends Request {

    public GetActualConstantsForAccount(RequestHeader rq) {
        super(rq, RequestDuration.SHORT);
    }

    public static byte[] getActualConstants(double nodeId, ServerSideHost host) throws InformException, IOException, TaggedReaderException {
        // Id 0 stands for the caller, so the host's security id is used as the account.
        if(nodeId == 0) {
            nodeId = host.security().id;
        } else {
            // A translated node that is missing or not a constants node falls through to the
            // account lookup with the untranslated id.
            BasicNode node = MtdEngine.getTranslatedNode(nodeId);
            if(node != null) {
                // type 53 is a constants node
                if(node.getType() == 53) {
                    ByteArrayOutputStream result = new ByteArrayOutputStream();
                    TaggedWriter out = new TaggedWriter(result);
                    IntegerSet complete = new IntegerSet();
                    TaggedReader reader = new TaggedReader(node.getContent());
                    TaggedReader in = null;
                    // Only the first tag-26 entry of the node content is read, as a nested stream
                    // holding the constants.
                    while(reader.next()) {
                        if(reader.getCurrentTag() == 26) {
                            in = reader.getStreamReader();
                            break;
                        }
                    }
                    if(in != null) {
                        // Each constant is written as its id under tag 19 followed by what
                        // transferTag passes on. The id also goes into complete, so
                        // getActualContstants receives the set of ids already written.
                        while(in.next()) {
                            int constId = in.getInt(19);
                            complete.add(constId);
                            out.putInt32(19, constId);
                            in.transferTag(out);
                        }
                    }
                    ConstantsNode.getActualContstants(out, complete);
                    out.flush();
                    return result.toByteArray();
                }
            }
        }
        AccountNode accountNode = MtdEngine.getValidAccountNode(nodeId);
        return accountNode.getActualConstants();
    }

    @Override
    public void execute() throws Throwable {
        double nodeId = this.getNodeID();
        sendResult(getActualConstants(nodeId, this));
    }
}
