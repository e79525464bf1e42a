/*
 * Lists the tables that one table refers to. It reads the table id, asks its TableDescriptor for
 * references, and sends back each referenced id that resolves to an existing, non-virtual table,
 * as one tagged double per table. A missing id, or a table with no references, gives an empty
 * result.
 */
package inform.agent.mtd.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.TableDescriptor;

public class GetTableDirectoryDependencis extends Request {

    private static final int TAG_DIR_TABLE_ID = 1;
    private static final int TAG_TABLE_ID = 2;

    public GetTableDirectoryDependencis(RequestHeader rq) {
        super(rq, RequestDuration.COMPLEX);
    }

    @Override
    public void execute() throws Throwable {
        double tableId = -1;
        double[] refTables = null;
        TaggedReader in = createRequestContentReader();
        while (in.getNextTag() != 0) {
            // Reading stops at the first table-id tag; any tags after it are left unread.
            if (in.getCurrentTag() == TAG_DIR_TABLE_ID) {
                tableId = in.getDouble();
                break;
            }
        }
        if (tableId != -1) {
            TableDescriptor tDesc = new TableDescriptor(tableId, false);
            refTables = tDesc.getReferences(this);

        }
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(result);
        if (refTables != null && refTables.length > 0) {
            for (double refNodeId : refTables) {
                idle();
                // Ids for which getIfExists returns null are dropped, and so are tables of the
                // VIRTUAL kind.
                TableDescriptor refTable = TableDescriptor.getIfExists(refNodeId);
                if (refTable != null && refTable.getKind() != TableDescriptor.Kind.VIRTUAL)
                    out.putDouble(TAG_TABLE_ID, refNodeId);
            }
        }

        out.flush();
        sendResult(result.internalBuffer(), result.size());

    }
}
