/*
 * Runs a storage check over one table's file fields. Request tags choose the checks, and fields of
 * type FILE that have a blob storage mount point are grouped by that mount point. BFS.cleanup then
 * runs once per storage on a single database connection, which is committed after all of them. The
 * cleanup flag given to the constructor is passed to each call.
 */
package inform.agent.files.request;

import inform.adt.Strings;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.types.DataType;
import inform.agent.files.BFS;

import java.util.ArrayList;
import java.util.HashMap;

public class BlobFSDiagnostics extends Request
{
    public BlobFSDiagnostics(RequestHeader rq, boolean cleanup)
    {
        super(rq, RequestDuration.COMPLEX);
        this.cleanup = cleanup;
    }

    @Override
    public void execute() throws Throwable
    {
        boolean checkSum = false;
        boolean delWaste = false;
        boolean clearRefs = false;

        TaggedReader reader = createRequestContentReader();
        // Tag 1 requests checksums, tag 2 deleting waste files, and tag 3 clearing bad references;
        // other tags are ignored, and a zero tag ends the list.
        while(reader.getNextTag() != 0)
        {
            switch(reader.getCurrentTag())
            {
            case TAG_CHECK_SUM:
                checkSum = true;
                break;
            case TAG_DEL_WASTE_FILES:
                delWaste = true;
                break;
            case TAG_CLEAR_BAD_REFS:
                clearRefs = true;
                break;
            }
        }

        TableDescriptor table = TableDescriptor.get(getNodeID());

        // Keyed by mount point, so the fields sharing a storage are checked in one pass.
        HashMap<String, BlobFS> checkList = new HashMap<String, BlobFS>();

        for(FieldDescriptor field : table.getFields())
        {
            if(field.getType() != DataType.FILE)
                continue;

            String mountPoint = field.getBlobFS();
            if(Strings.isVoid(mountPoint))
                continue;

            BlobFS bfs = checkList.get(mountPoint);
            if(bfs == null)
            {
                bfs = new BlobFS(mountPoint);
                checkList.put(mountPoint, bfs);
            }
            bfs.fields.add(field);
        }

        // Without such fields, the request only logs a message and sends an empty result.
        if(checkList.isEmpty())
        {
            putRequestStateLog("Таблица " + table.toString() + " не содержит полей, хранящихся в фаловой системе");
            sendResult();
            return;
        }

        putRequestStateInstruction("Обработка файлового хранилища");
        DatabaseConnection connection = table.getDatabaseDescriptor().connect(this, "rq:" + "BlobFSDiagnostics");
        try
        {
            for(BlobFS bfs : checkList.values())
            {
                putRequestStateText(bfs.name);

                BFS.cleanup(null, connection, table, bfs.name, bfs.fields, cleanup, checkSum, delWaste, clearRefs, this);
            }
            // The commit happens only after every storage has been processed; an exception skips
            // it, and the connection is still closed in finally.
            connection.commit();
        }
        finally
        {
            connection.close();
        }
    }

    /**
     * One storage mount point and the fields stored in it.
     */
    private static class BlobFS
    {
        private BlobFS(String name)
        {
            this.name = name;
        }
        final String name;
        final ArrayList<FieldDescriptor> fields = new ArrayList<FieldDescriptor>();
    }
    private final boolean cleanup;
    private static final int TAG_CHECK_SUM = 0x01;
    private static final int TAG_DEL_WASTE_FILES = 0x2;
    private static final int TAG_CLEAR_BAD_REFS = 0x3;
}
