/*
 * Serves one node's content to the client. It reads request tags that can set the content type, a
 * client checksum and size, a history entry or DSL text. It then loads the bytes either from the
 * configuration store or from the resolved real node, and shapes them by type. DSL source is run
 * through DslRuntime or returned as text, and translated content has its embedded ACL blocks
 * replaced by the caller's access mask through translateContent and translateAcl. An info block
 * with the content kind, a timestamp and, for history entries, the node id and type is sent beside
 * the result. In if-modified mode the reply holds either the content or only an unchanged marker.
 */
package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.NodeType;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.Acl;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.obj.DslRuntime;
import inform.common.Empty;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.Adler32;

/**
 * Получение бинарного содержимого узла, или же содержимого узла интерпретатора.
 */
public class GetNodeContent extends Request
{
    // Идентификатор реального узла, если он отличается от запрошенного.
    //
    static public final int TAG_RESULT_INFO_REAL_NODE_ID = 1;
    /**
     * Written only when a history entry was requested; see the pinId check in execute.
     */
    static public final int TAG_RESULT_INFO_NODE_TYPE = 2;
    // Время последней модификации содержимого узла.
    //
    static public final int TAG_RESULT_INFO_LAST_CONTENT_STAMP = 3;
    /**
     * Carries Kind.toInt() and is written for every reply. It shares the number 4 with
     * TAG_NHISTORY_ENTRY_ID, but that tag is read from the request, while this one goes into the
     * info block.
     */
    static public final int TAG_RESULT_INFO_CONTENT_KIND = 4;
    // Entry ID для получения контента высталяемый старым данным из базы
    //
    static public final int TAG_NHISTORY_ENTRY_ID = 4;

    /**
     * In if-modified mode, tags 1, 3, 4, 6, 7 and 8 are read from the request, and the reply
     * consists of either tag 2 or tag 5.
     */
    static public final int TAG_GNC_ADLER32 = 1;
    static public final int TAG_GNC_CONTENT = 2;
    static public final int TAG_GNC_TARNSLATE = 3;
    static public final int TAG_GNC_CONTENT_SIZE = 4;
    static public final int TAG_GNC_CONTENT_UNCHANGED = 5;
    static public final int TAG_GNC_USER_CONF = 6;
    static public final int TAG_GNC_CONTENT_TYPE = 7;
    static public final int TAG_GNC_DSL_CONTENT = 8;    


    /**
     * Вид содержимого узла.
     */
    static public enum Kind 
    {
        /**
         * These codes travel in TAG_RESULT_INFO_CONTENT_KIND; Text is set only for Design content
         * of DSL nodes.
         */
        Binary(0), Text(1);

        private final int value;
        public int toInt() { return value; }
        /**
         * Does a linear search over values(): get(1) returns Text, while an unknown code such as 2
         * throws InformException rather than returning null.
         */
        static public Kind get(int value)
        {
            for (Kind t : GetNodeContent.Kind.values()) 
                if (t.toInt() == value)
                    return t;
            throw new InformException("Не известный вид ("
                +value+") контента узла");
        }
        private Kind(int value) {
            this.value = value;
        }
    }
    
    /**
     * Тип запрашиваемого контента.
     */
    static public enum Type 
    {
        /**
         * The codes are what TAG_GNC_CONTENT_TYPE carries, so Type.get(3) yields Runtime; an
         * unknown code such as 5 throws, as in Kind.get.
         */
        Binary(0), Translated(1), Config(2), Runtime(3), Design(4);

        private final int value;
        public int toInt() { return value; }
        static public Type get(int value)
        {
            for (Type t : GetNodeContent.Type.values()) 
                if (t.toInt() == value)
                    return t;
            throw new InformException("Не известный тип ("
                +value+") контента узла");
        }
        private Type(int value) {
            this.value = value;
        }
    }
    
    
    /**
     * Starts from the constructor value, but request tags read in execute may overwrite it, and
     * the last such tag wins.
     */
    private Type contentType;
    // Режим проверки модификации содержимого на клиентской стороне.
    // Клиент сообщает серверу размер и контрольную сумму, а сервер ответит 
    // сообщением без самого контента, если они совпадают с полученными
    // для запрошенного контента.
    //
    private boolean ifModified;
    
    public GetNodeContent(RequestHeader rq, Type contentType, boolean ifModified) 
    { 
        super(rq, RequestDuration.NORMAL);
        this.contentType = contentType;
        this.ifModified = ifModified;
    }

    @Override
    public void execute() throws Throwable 
    {
        // These defaults apply when the client omits tags: checksum 0, size 0, a pinId of -1
        // meaning the current content, and no client-supplied DSL text.
        long clientAdler32 = 0L;
        int clientSize = 0;
        double pinId = -1;
        String dslContent = null;
        
        TaggedReader in = createRequestContentReader();
        // Tag 4 is read as the content size in this mode and as a history entry id in the other
        // branch. An if-modified request therefore always gets the current content, because pinId
        // stays -1.
        if (ifModified) {
            while (in.getNextTag() != 0) {
                switch (in.getCurrentTag()) {
                    case TAG_GNC_ADLER32:
                        // Masked to an unsigned value so it can be compared with
                        // Adler32.getValue(), which is never negative; an int of -1 becomes
                        // 4294967295.
                        clientAdler32 = in.getInt() & 0xFFFFFFFFL;
                        break;
                    case TAG_GNC_CONTENT_SIZE:
                        clientSize = in.getInt();                        
                        break;
                        
                    case TAG_GNC_TARNSLATE:
                        contentType = Type.Translated;
                        break;
                    case TAG_GNC_USER_CONF:
                        contentType = Type.Config;
                        break;
                    case TAG_GNC_CONTENT_TYPE:
                        // Type.get throws for an unknown code, which ends the request before any
                        // node is read.
                        contentType = Type.get(in.getInt());
                        break;
                    case TAG_GNC_DSL_CONTENT:
                        dslContent = in.getString();
                        break;
                }
            }
        } else {
            while (in.getNextTag() != 0) {
                switch (in.getCurrentTag()) {
                    case TAG_NHISTORY_ENTRY_ID:
                        // This is the entry id that GetNodeHistory replies carry under the same
                        // tag number; any value of 0 or more selects that stored revision.
                        pinId = in.getDouble();
                        break;
                    case TAG_GNC_USER_CONF:
                        contentType = Type.Config;
                        break;
                    case TAG_GNC_DSL_CONTENT:
                        dslContent = in.getString();
                        break;                        
                }
            }            
        }
        double requestedNodeId = getTranslatedNodeID();
        double nodeId;
        byte[] content = Empty.byteArray;
        Kind contentKind = Kind.Binary;
        int nodeType;
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        TaggedWriter infoWriter = new TaggedWriter(info);
        // Configuration content skips node resolution and DSL handling. It uses the untranslated
        // getNodeID and a read-only metabase connection, which is committed on success and closed
        // in every case. contentKind stays Binary and no content stamp is written.
        if (contentType == Type.Config) {
            nodeId = getNodeID();
            nodeType = NodeType.CONFIG;
            Connector.Metabase connector = new Connector.Metabase();
            try {
                connector.markAsReadonly();
                MetadataNodeReader.ConfNode conf = new MetadataNodeReader.ConfNode(getNodeID(), connector.connection()); 
                content = conf.content;
                connector.commit();
            } finally {
                connector.close();
            }
        } else {
            BasicNode node = MtdEngine.getValidNode(requestedNodeId).getRealNode();
            // Translated content requires EXECUTE rights; every other type requires READ.
            checkAccess(node, contentType == Type.Translated 
                ? AccessMask.EXECUTE : AccessMask.READ);
            
            // Folders load nothing, so content stays empty and no stamp is written; a Translated
            // request still hands that empty array to translateContent, which returns it at once.
            if (node.getType() != NodeType.FOLDER) {
                long contentStamp;
                if (dslContent == null) {
                    BasicNode.NodeContent nodeContent;
                    // A negative pinId fetches the current content; otherwise the stored revision
                    // with that entry id is fetched.
                    if (pinId < 0) 
                        nodeContent = node.getNodeContent(0, true);
                    else 
                        nodeContent = node.getNodeContent(pinId, false);
                    content = nodeContent.content;
                    dslContent = nodeContent.dslContent;
                    contentStamp = nodeContent.lastContentTime;
                } else {
                    // Содержимое передано клиентом, метка времени не определена.
                    //
                    contentStamp = 0L;
                }

                // For DSL nodes the raw bytes are not returned. Binary and Config are reported as
                // an error through MtdEngine.throwDetailError. Runtime and Translated get the
                // DslRuntime output. Design returns the source as UTF-8 text marked Kind.Text.
                if (dslContent != null) {
                    switch (contentType) {
                        case Config:     
                        case Binary: {
                            MtdEngine.throwDetailError("Узел не содержит бинарный контент", requestedNodeId);
                            break;
                        }
                        case Runtime:
                        case Translated: {
                            content = DslRuntime.getContent(this, node, dslContent);
                            break;
                        }
                        case Design: {
                            contentKind = Kind.Text;
                            content = dslContent.getBytes(TaggedWriter.UTF8);
                            break;
                        }
                    }
                }
                infoWriter.putInt64(TAG_RESULT_INFO_LAST_CONTENT_STAMP, contentStamp);
            }
            // Runs after the DSL step, so translated DSL output is also scanned for ACL blocks.
            if (contentType == Type.Translated) {
                content = translateContent(this, content, true);
            }
            // The reported id comes from the real node and can differ from requestedNodeId.
            nodeId = node.getId();
            nodeType = node.getType();
        }
        infoWriter.putInt32(TAG_RESULT_INFO_CONTENT_KIND, contentKind.toInt());
        byte[] result = null;
        int resultLength = 0;
        // Node type is added only for history entries, and the real id only when it also differs
        // from the requested one.
        if (pinId >= 0) {
            if (nodeId != requestedNodeId)
                infoWriter.putDouble(TAG_RESULT_INFO_REAL_NODE_ID, nodeId);
            infoWriter.putInt32(TAG_RESULT_INFO_NODE_TYPE, nodeType);
        }
        if (ifModified) {
            // Lengths are compared first, so the checksum is computed only for equal sizes. For
            // example, a client that sent size 0 but no checksum for empty content still gets the
            // content: Adler32 over no bytes is 1, while the client default is 0.
            boolean modified = content.length != clientSize;
            if (!modified) {
                Adler32 crc = new Adler32();
                crc.update(content, 0, content.length);
                modified = clientAdler32 != crc.getValue();
            }
            // The reply is wrapped in a tagged stream only in this mode; otherwise the raw bytes
            // are sent untagged.
            ByteArrayOutputStream _content = new ByteArrayOutputStream();
            TaggedWriter writer = new TaggedWriter(_content);
            if (modified)
                writer.putRaw(TAG_GNC_CONTENT, content);
            else 
                writer.putEmpty(TAG_GNC_CONTENT_UNCHANGED);
            writer.flush();
            // The internal buffer may be longer than the written data, so the length from size()
            // is passed with it; the info buffer is handled the same way.
            result = _content.internalBuffer();
            resultLength = _content.size();
        } else {
            result = content;
            resultLength = content.length;
        }
        infoWriter.flush();    
        sendResult(result, resultLength, info.internalBuffer(), info.size());
    }
    
    // Заменяет ACL-структуры в содержимом узла маской доступа текущего 
    // пользователя, вложенное содержимое обрабатывается рекурсивно.
    //
    static byte[] translateContent(Request request, byte[] content, boolean checkMtdSignature) throws IOException, InformException, InterruptedException
    {
        // Empty content is returned as the same array.
        if (content.length == 0)
            return content;
        // Only the top-level call requires tag 150 and returns content without it unchanged.
        // Nested calls pass false, so every tag 202 payload is rewritten without this check.
        if (checkMtdSignature && !TaggedReader.containsTag(150, content))
            return content;
        TaggedReader reader = new TaggedReader(new ByteArrayInputStream(content), content.length);
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        TaggedWriter writer = new TaggedWriter(result);
        
        // Tags are copied in order. Each tag 154 payload becomes a tag 156 holding the mask from
        // translateAcl, and each tag 202 payload is processed recursively, so ACLs at any nesting
        // depth are translated.
        while (reader.next()) {
            switch (reader.getCurrentTag()) {
                case 154: {
                    writer.putInt32(156, translateAcl(request, reader.getRaw()));
                    break;
                }
                case 202: {
                    writer.putRaw(202, translateContent(request, reader.getRaw(), false));
                    break;
                }
                default: {
                    writer.putRaw(reader.getCurrentTag(), reader.getRaw());
                    break;
                }
            }
        }
        writer.flush();
        return result.toByteArray();
    }
    
    /**
     * Parses the raw ACL bytes into an Acl and returns the mask that the request's security
     * context grants for it.
     */
    static int translateAcl(Request request, byte[] aclData) throws IOException, InformException, InterruptedException
    {
        Acl acl = new Acl();
        acl.load(aclData);
        return request.security().accessMask(acl);
    }   
}
