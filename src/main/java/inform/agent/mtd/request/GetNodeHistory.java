/*
 * Returns a node's change history to administrators and to users whose interface permits viewing
 * metadata history. Request tags set a date range, a record limit, flags and lists of operations,
 * node types and authors, and all of these are passed to MetadataNodeReader.getNodeHistory as
 * filters. Each returned entry is encoded in its own tagged block and appended as a raw tag 202
 * value, so the reply is a sequence of nested entries.
 */
package inform.agent.mtd.request;

import inform.adt.collections.DoubleList;
import inform.adt.collections.IntegerList;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.nodes.UserRole;
import inform.agent.net.Security;

import java.sql.Timestamp;
import java.util.ArrayList;

public class GetNodeHistory extends Request
{
    static public final int TAG_NHISTORY_DATE = 1;
    // Идентификатор инициатора внесения изменения поля.
    //
    static public final int TAG_NHISTORY_USER = 2;
    // Операция поля.
    //
    static public final int TAG_NHISTORY_OPERATION = 3;
    // Идентификатор записи.
    //
    static public final int TAG_NHISTORY_ENTRY_ID = 4;
    // Интервал времени, в рамках которого мы спрашиваем данные.
    static public final int TAG_NHISTORY_START_DATE = 5;
    static public final int TAG_NHISTORY_END_DATE = 6;
    // Идентификатор узла.
    static public final int TAG_NHISTORY_NODE_ID = 7;
    // Тип узла.
    static public final int TAG_NHISTORY_NODE_TYPE = 8;
    // Адрес узла.
    static public final int TAG_NHISTORY_NODE_NAME = 9;
    // Фильтрация изменения ACL.
    static public final int TAG_NHISTORY_INCLUDE_ATTRS_CHANGE = 10;
    /**
     * The record limit passed to getNodeHistory; it stays 0 when the tag is absent.
     */
    static public final int TAG_NHISTORY_NUM_RECS = 11;    
    // Фильтрация по идентификатору пользователя.
    static public final int TAG_NHISTORY_USER_ID = 12;
    // Идентификатор родителя.
    //
    static public final int TAG_NHISTORY_PARENT_ID = 13;
    // Комментарии.
    //
    static public final int TAG_NHISTORY_ENTRY_COMMENT = 14;
    // Только история выдаваемая пользователю (фильтр) 
    //
    static public final int TAG_NHISTORY_IN_USERS_VIEW = 15;
    // Искомый идентификатор записи в виде реплики (для объектов).    
    //
    static public final int TAG_NHISTORY_REPL_ID = 16;    
    // Идентификатор инициатора внесения изменения поля.
    //
    static public final int TAG_NHISTORY_MOD_USER_ID = 17;
    // Время, когда был присвоен ModContentTime.
    //
    static public final int TAG_NHISTORY_MOD_CONTENT_TIME = 18;    
    
    /**
     * Raw ACL bytes of the entry, written only when the entry has them.
     */
    static public final int TAG_NHISTORY_ACL = 19;
    // Размер бинархных данных.
    static public final int TAG_NHISTORY_BLOB_SIZE = 20;
    // Вид содержимого узла.
    static public final int TAG_NHISTORY_NODE_CONTENT_KIND = 21;
        
    public GetNodeHistory(RequestHeader rq) 
    { 
        super(rq, RequestDuration.DATA_ACCESS);
    }

    @Override
    public void execute() throws Throwable 
    {
        Security security = security();
        // A caller without these rights gets no result at all, because execute returns before
        // reading the request or sending anything.
        if (!(security.role() == UserRole.ADMIN 
            || security.getUserInterface().canViewMetadataHistory)) 
            return;

        double nodeId = getNodeID(); 
        // Both dates default to Timestamp(0) when the client sends no range, and are passed on
        // that way.
        Timestamp startDate = new Timestamp(0);
        Timestamp endDate = new Timestamp(0);
        boolean includeAttrChange = false;
        int numRec = 0;
        boolean inUsersView = false;
        IntegerList operations = new IntegerList(1);
        IntegerList nodeTypes = new IntegerList(1);
        DoubleList users = new DoubleList(1);
        TaggedReader reader = createRequestContentReader();
        while (reader.getNextTag() != 0) {
            switch (reader.getCurrentTag()) {
                case TAG_NHISTORY_START_DATE:
                    startDate = new Timestamp(reader.getDate(this).getTime());
                    break;
                case TAG_NHISTORY_END_DATE:
                    endDate = new Timestamp(reader.getDate(this).getTime());
                    break;
                // The presence of the tag alone turns the flag on and its value is not read;
                // TAG_NHISTORY_IN_USERS_VIEW works the same way.
                case TAG_NHISTORY_INCLUDE_ATTRS_CHANGE:
                    includeAttrChange = true;
                    break;
                case TAG_NHISTORY_NUM_RECS:
                    numRec = reader.getInt();
                    break;
                case TAG_NHISTORY_OPERATION:
                    // Operation, author and node type tags may repeat, and each occurrence adds
                    // one value to its filter list; lists for which no tag arrives stay empty.
                    operations.add(reader.getInt());
                    break;
                case TAG_NHISTORY_USER_ID:
                    // Фильтрация по автору изменения.
                    //
                    users.add(reader.getDouble());
                    break;
                case TAG_NHISTORY_NODE_TYPE:
                    nodeTypes.add(reader.getInt());
                    break;                    
                case TAG_NHISTORY_IN_USERS_VIEW:
                    inUsersView = true;
                    break;                    
            }
        }
        MetadataNodeReader MetaReader = new MetadataNodeReader();
        ArrayList<MetadataNodeReader.NodeHistoryEntry> history = MetaReader.getNodeHistory(null, 
            nodeId, startDate, endDate, includeAttrChange, numRec, 
            operations, nodeTypes, users, inUsersView);

        ByteArrayOutputStream result = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(result);

        for (MetadataNodeReader.NodeHistoryEntry entry : history) {
            // A fresh stream per entry keeps that entry's tags in one block, which the outer
            // writer then stores as a single tag 202 value.
            ByteArrayOutputStream     nodeResult = new ByteArrayOutputStream();
            TaggedWriter     nodeOut = new TaggedWriter(nodeResult);
            
            // This entry id is the value GetNodeContent accepts under the same tag number to fetch
            // that revision's content.
            nodeOut.putDouble(TAG_NHISTORY_ENTRY_ID, entry.id);
            nodeOut.putDate(TAG_NHISTORY_DATE, entry.date);
            nodeOut.putDouble(TAG_NHISTORY_USER, entry.user);
            nodeOut.putInt32(TAG_NHISTORY_OPERATION, entry.operation);
            nodeOut.putInt32(TAG_NHISTORY_NODE_TYPE, entry.nodeType);
            nodeOut.putDouble(TAG_NHISTORY_NODE_ID, entry.nodeId);
            
            
            nodeOut.putInt32(TAG_NHISTORY_NODE_CONTENT_KIND, entry.nodeContentKind);
                    
            // A null name or comment is sent as an empty string, so both tags appear in every
            // entry.
            nodeOut.putString(TAG_NHISTORY_NODE_NAME, entry.nodeName == null ? "" : entry.nodeName);
            nodeOut.putDouble(TAG_NHISTORY_PARENT_ID, entry.parentId);
            nodeOut.putString(TAG_NHISTORY_ENTRY_COMMENT, entry.comment == null ? "" : entry.comment);
            // Optional fields are left out while they hold their unset markers: replId 0,
            // modUserId -1, modContentTime null and acl null. The blob size is written for every
            // entry.
            if (entry.replId != 0) {
                nodeOut.putDouble(TAG_NHISTORY_REPL_ID, entry.replId);
            }
            if (entry.modUserId != -1) {
                nodeOut.putDouble(TAG_NHISTORY_MOD_USER_ID, entry.modUserId);
            }
            if (entry.modContentTime != null) {
                nodeOut.putDate(TAG_NHISTORY_MOD_CONTENT_TIME, entry.modContentTime);
            }
            if (entry.acl != null) {
                nodeOut.putRaw(TAG_NHISTORY_ACL, entry.acl);
            }
            nodeOut.putInt32(TAG_NHISTORY_BLOB_SIZE, entry.blobSize);
            nodeOut.flush();
            out.putRaw(202, nodeResult);
        }
        out.flush();
        // Only the first size() bytes of the internal buffer are valid, so that length is passed
        // with it.
        sendResult(result.internalBuffer(), result.size());
    }
}
