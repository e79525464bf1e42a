/*
 * Checks or rebuilds the indexes of the table behind the request's node, depending on the mode
 * tag. With no mode tag it only checks, and only on Oracle, reporting as an error the names of
 * indexes the database marks invalid. With a mode, Restructure.restructureIndices runs against the
 * table's scheme, recreating indexes for mode 1 or using the UPDATE strategy for any other value,
 * and then commits. The request is refused when the agent runs read-only.
 */
package inform.agent.db.request;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.IndexDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.Statement;
import inform.agent.db.schema.DbIndex;
import inform.agent.db.schema.DbScheme;
import inform.agent.db.schema.DbTable;
import inform.agent.db.schema.Restructure;
import inform.agent.mtd.nodes.TableNode;

public class RestructureIndices extends Request
{
    private final static int TAG_RESTRUCTURE_MODE = 0x01;

    private final static int ALL_IDX_RESTR_MODE = 1;
    private final static int ONLY_PROBLEM_IDX_RESTR_MODE = 2;

    public RestructureIndices(RequestHeader rq)
    {
        super(rq, RequestDuration.DATA_ACCESS);
    }

    @Override
    public void execute() throws Throwable
    {
        // Read-only mode is checked before the body is read, so nothing is opened.
        if (Ini.ReadonlyMode) {
            sendError("Агент запущен в режиме только для чтения!", "");
            return;
        }
        // -1 means no mode tag was sent and selects the check-only branch.
        int restructMode = -1;
        TaggedReader in = createRequestContentReader();
        while (in.getNextTag() != 0) {
            switch (in.getCurrentTag()) {
                case TAG_RESTRUCTURE_MODE:
                    restructMode = in.getInt();
                    break;
            }
        }
        TableNode table = getNode(getNodeID(), TableNode.class);
        TableDescriptor descriptor = table.getDescriptor();

        DatabaseConnection connection = descriptor.getDatabaseDescriptor().connect(this, "rq:RestructureIndices");
        try {
            DbScheme scheme = connection.openScheme();
            if (restructMode == -1) {
                if (!descriptor.getDatabaseDescriptor().getDatabaseType().isOracle())
                    throw new InformException("Проверка индексов реализована только для Oracle");
                // When urawnamed() is true or the table is not in the scheme there is nothing to
                // check, and an empty success reply is sent.
                DbTable dbTable = descriptor.urawnamed() ? null : scheme.getTable(null, descriptor.getRawName());
                if (dbTable == null) {
                    sendResult();
                    return;
                }
                StringBuilder erStr = new StringBuilder();
                for (IndexDescriptor idx : descriptor.getIndexes()) {
                    // Indexes missing from the database are not reported; only existing ones
                    // failing isValid are listed, each on its own indented line.
                    DbIndex dbIdx = dbTable.getIndex(null, idx.getRawName());
                    if (dbIdx != null && !dbIdx.isValid())
                        erStr.append("\n\t\t\t").append(idx.getName());
                }
                if (erStr.length() > 0) {
                    sendError(erStr.toString(), "");
                    return;
                }
                sendResult();
                return;
            } else {
                Statement statement = connection.createStatement();
                try {
                    // The same descriptor is passed in both descriptor positions, and progress is
                    // reported through this request as the host.
                    Restructure.restructureIndices(null, scheme, statement, descriptor, descriptor, Restructure.DDL_LOGGER,
                            restructMode == ALL_IDX_RESTR_MODE ? Restructure.Strategy.RECREATE : Restructure.Strategy.UPDATE,
                            null, new Restructure.Progress.FromSSHost(this));
                    connection.commit();
                } finally {
                    statement.close();
                }
            }
        } finally {
            // The connection is closed on every path, including the check branch's early returns,
            // which send their own reply so the final sendResult is not reached.
            connection.close();
        }
        sendResult();
    }

}
