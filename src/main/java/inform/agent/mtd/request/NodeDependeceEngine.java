/*
 * Walks tagged node streams for three related jobs: collecting every node id a node refers to into
 * a DoubleSet, testing whether a node refers to one given id, and rewriting one id into another.
 * Each job has three parts. A content scanner reads tags 151, 154 and nested 202 streams,
 * recursing into the nested reader. An attribute scanner reads ACL tag 2 with inheritance flag 18,
 * and the group list in tag 105. A node-level method follows a symlink to its target, scans
 * content only when it holds tag 150, then scans attributes. A node id that MtdEngine.getNode
 * cannot resolve yields nothing, false or null.
 */
package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedReaderSizeOverflowException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.NodeType;
import inform.agent.mtd.Acl;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.NoContentRecordException;
import inform.agent.mtd.nodes.Node;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * Holds static methods only; callers pass in the set or writer that receives the result.
 */
public class NodeDependeceEngine
{

    // ------------------------------------------------------------------------
    // Зависимости узла
    // ------------------------------------------------------------------------
    
    public static void parseContentForDependencies(TaggedReader in, DoubleSet set)
        throws IOException, TaggedReaderException
    
    {
        // Reads tags until getNextTag returns 0; tags other than 151, 154 and 202 are skipped
        // without being read.
        while( in.getNextTag() != 0 )
        {
            switch( in.getCurrentTag() )
            {
            case 151: // идентификатор узла
                // Here continue moves to the next tag of the while loop, not the next case, so an
                // id whose size is not 8 bytes is ignored.
                if( in.getCurrentTagSize() != 8 ) continue;
                double nodeId = in.getDouble();
                // Only whole-number ids are kept: 42.0 passes since (long)42.0 == 42.0, while 42.5
                // casts to 42 and is dropped.
                if( (long)nodeId != nodeId ) continue;
                set.add( nodeId );
                break;

            case 154: // ACL
                // Role ids found in the ACL bytes are added to the same set by Acl.tryLoadRoles.
                Acl.tryLoadRoles( in.getRaw(), set );
                break;
                
            case 202: // вложенный теговый поток
                // The nested reader is scanned with the same rules into the same set, to any
                // depth.
                parseContentForDependencies( in.getStreamReader(), set );
                break;
            }
        }
    }
    //-------------------------------------------------------------------------

    public static void parseAttributeForDependencies(TaggedReader in, DoubleSet set)
        throws IOException, TaggedReaderException, SQLException, InterruptedException
    {
        // The ACL is held rather than used at once because the inheritance flag in tag 18 may come
        // after it; the choice is made only after the whole stream is read. If tag 2 never
        // appears, null is what gets passed on.
        byte[] aclContent = null;
        boolean isAclInherited = false;

        while( in.getNextTag() != 0 )
        {
            switch( in.getCurrentTag() )
            {
            case 2: // ACL
                aclContent = in.getRaw();
                break;
            case 18: // признак наследования ACL
                isAclInherited = in.getBoolean();
                break;

            case 105: // группы
                {
                    // The raw tag bytes are decoded as a little-endian array of doubles and every
                    // value is added, with no whole-number check as in the content scan.
                    double[] groups = LittleEndian.toDoubleArray( in.getRaw() );
                    for( double g : groups ) set.add(g);
                }
                break;
            }
        }

        /**
         * Если ACL узла не наследуемый
         * то необходимо получить зависимости по ролям в нем
         */
        if( !isAclInherited )
        {
            Acl.tryLoadRoles( aclContent, set );
        }
        
    }
    //-------------------------------------------------------------------------

    public static void parseNodeDependencies(Node node, DoubleSet set)
        throws InformException, IOException, SQLException, InterruptedException
    {
        /**
         * Для узлов типа ссылки
         * получаем зависимости по ней, а не ее самой
         */
        if( node.getType() == NodeType.SYMLINK )
        {
            // A symlink contributes its target's dependencies, looked up by id, and not its own
            // content or attributes; a target that is not found adds nothing.
            getNodeDependencies( node.getRefNodeId(), set );
        }
        else
        {
            // получаем контент узла, если он есть и это не ссылка
            if( node instanceof BasicNode )
            {
                BasicNode basicNode = (BasicNode)node;
                byte[] content;
                try
                {
                    content = basicNode.getContent();
                }
                catch(NoContentRecordException ex)
                {
                    // контент отсутствует!
                    Core.logger.error(null, ex);
                    // A missing content record is logged and treated as no content, so the
                    // attributes are still scanned below.
                    content = null;
                }
                // The content is scanned only when tag 150 is present in it; otherwise it is
                // skipped entirely.
                if( content != null && TaggedReader.containsTag( 150, content ) )
                {
                    TaggedReader in = new TaggedReader( content );
                    try
                    {
                        // A size overflow inside the content is logged with the node id and
                        // swallowed here, so ids already added stay in the set and the attribute
                        // scan still runs.
                        parseContentForDependencies( in, set );
                    }
                    catch(TaggedReaderSizeOverflowException ex)
                    {
                        String msg = ex.getMessage() + " узел с ошибочным теговым потоком " + node.getId();
                        Core.logger.error(msg);
                    }
                }
            }

            // Attributes are read for every non-symlink node, whether or not it is a BasicNode; a
            // size overflow here is not caught locally and reaches getNodeDependencies.
            TaggedReader in = new TaggedReader( node.getRawAttributes() );
            parseAttributeForDependencies( in, set );
        }
    }
    //-------------------------------------------------------------------------

    public static void getNodeDependencies(double nodeId, DoubleSet set)
        throws InformException, IOException, SQLException, InterruptedException
    {
        Node node = MtdEngine.getNode( nodeId );
        if( node == null ) return;

        try
        {
            parseNodeDependencies( node, set );
        }
        catch( TaggedReaderSizeOverflowException ex)
        {
            // A size overflow escaping parseNodeDependencies is logged and the method returns
            // normally, keeping whatever ids were added before it.
            String msg = ex.getMessage() + "узел с ошибочным теговым потоком " + nodeId;
            Core.logger.error(msg);
        }
        catch( Throwable ex )
        {
            // Any other failure is rethrown as an InformException carrying the node's log string.
            throw InformException.detail(InformException.wrap(ex, "Ошибка построения взаимосвязей узлов"), node.toLogString() );
        }
    }

    // ------------------------------------------------------------------------
    // Зависит ли узел от прочих
    // ------------------------------------------------------------------------
    
    public static boolean isNodeContentDependedOn(TaggedReader in, double dependedId)
        throws IOException, TaggedReaderException, SQLException, InterruptedException
    {
        // Stops at the first match in stream order; once a match is found the remaining tags are
        // not read.
        while( in.getNextTag() != 0 )
        {
            switch( in.getCurrentTag() )
            {
            case 151: // идентификатор узла
                // As in the collector, an id of another size is skipped; here the value is
                // compared exactly, with no whole-number filter.
                if( in.getCurrentTagSize() != 8 ) continue;
                double nodeId = in.getDouble();
                if( nodeId == dependedId ) return true;
                break;
                
            case 154: // ACL
                if( Acl.containRole( in.getRaw(), dependedId ) ) return true;
                break;

            case 202: // вложенный теговый поток
                if( isNodeContentDependedOn( in.getStreamReader(), dependedId ) ) return true;
                break;
            }
        }
        return false;
    }
    //-------------------------------------------------------------------------

    public static boolean isNodeAttributeDependedOn(TaggedReader in, double dependedId)
        throws IOException, TaggedReaderException, SQLException, InterruptedException
    {
        // As in parseAttributeForDependencies, the ACL check waits for the end of the stream so
        // tag 18 counts wherever it sits.
        byte[] aclContent = null;
        boolean isAclInherited = false;

        while( in.getNextTag() != 0 )
        {
            switch( in.getCurrentTag() )
            {
            case 2: // ACL
                aclContent = in.getRaw();
                break;
            case 18: // признак наследования ACL
                isAclInherited = in.getBoolean();
                break;

            case 105: // группы
                {
                    double[] groups = LittleEndian.toDoubleArray( in.getRaw() );
                    // Any group equal to dependedId returns true at once, before the ACL is looked
                    // at.
                    for( double g : groups ) if( g == dependedId ) return true;
                }
                break;
            }
        }

        /**
         * Если ACL узла не наследуемый
         * то необходимо проверить роли в нем
         */
        if( !isAclInherited )
        {
            if( Acl.containRole( aclContent, dependedId ) ) return true;
        }

        return false;
    }

    public static boolean isNodeDependedOn(Node node, double dependedId)
        throws IOException, SQLException, InterruptedException
    {
        /**
         * Для узлов типа ссылки
         * получаем зависимости по ней, а не ее самой
         */
        if( node.getType() == NodeType.SYMLINK )
        {
            // A symlink is answered by checking its target; an unknown target gives false.
            return isNodeDependedOn( node.getRefNodeId(), dependedId );
        }

        // получаем контент узла, если он есть и это не ссылка
        if( node instanceof BasicNode )
        {
            BasicNode basicNode = (BasicNode)node;
            byte[] content;
            try
            {
                content = basicNode.getContent();
            }
            catch(NoContentRecordException ex)
            {
                // контент отсутствует!
                Core.logger.error(null, ex);
                content = null;
            }
            if( content != null && TaggedReader.containsTag( 150, content ) )
            {
                TaggedReader in = new TaggedReader( content );
                // Unlike parseNodeDependencies, a size overflow in the content is not caught here
                // and propagates to the caller.
                if( isNodeContentDependedOn( in, dependedId) ) return true;
            }
        }

        {
            TaggedReader in = new TaggedReader( node.getRawAttributes() );
            // The attributes are checked only after the content found no match.
            if( isNodeAttributeDependedOn( in, dependedId ) ) return true;
        }

        return false;
    }
    //-------------------------------------------------------------------------

    public static boolean isNodeDependedOn(double nodeId, double dependedId)
        throws IOException, SQLException, InterruptedException
    {
        Node node = MtdEngine.getNode( nodeId );
        // An id that MtdEngine.getNode cannot resolve counts as not dependent.
        if( node == null ) return false;
        return isNodeDependedOn( node, dependedId );
    }

    // ------------------------------------------------------------------------
    // Замена идентификатора узла в исходниках
    // ------------------------------------------------------------------------
    
    public static void replaceNodeIdInContent(TaggedReader in, double sourceId, double replaceId, TaggedWriter out)
        throws IOException
    {
        // One buffer and writer serve all nested 202 streams at this level; each recursion level
        // makes its own pair, so a nested call never touches its parent's buffer.
        ByteArrayOutputStream data = null;
        TaggedWriter stream = null;
        
        while( in.getNextTag() != 0 )
        {
            int tag = in.getCurrentTag();
            switch( tag )
            {
            case 151: // идентификатор узла
                // As in the dependency scan, only 8-byte values are read as an id; any other size
                // is copied as it is.
                if( in.getCurrentTagSize() != 8 ) { in.transferTag( out ); break; }
                double nodeId = in.getDouble();
                // An id equal to sourceId is written as replaceId; any other id is written back
                // with its own value under the same tag.
                if( nodeId == sourceId )
                    out.putDouble( tag, replaceId );
                else
                    out.putDouble( tag, nodeId );
                break;
                
            case 154: // ACL
                // The ACL bytes are passed through Acl.replaceRole and written back whole under
                // tag 154.
                out.putRaw( tag, Acl.replaceRole( in.getRaw(), sourceId, replaceId ) );
                break;

            case 202: // вложенный теговый поток
                if( data == null )
                {
                    data = new ByteArrayOutputStream();
                    stream = new TaggedWriter( data );
                }
                else
                {
                    // Resetting clears bytes left by the previous nested stream, so each nested
                    // tag gets only its own output.
                    data.reset();
                    stream.reset(data);
                }
                replaceNodeIdInContent(in.getStreamReader(), sourceId, replaceId, stream);
                // Flushing before reading the buffer makes sure all of the nested output has
                // reached it.
                stream.flush();
                // Only the first data.size() bytes of the internal buffer are written, since the
                // buffer may be larger than its content.
                out.putRaw( tag, data.internalBuffer(), data.size() );
                break;

            default:
                // Every other tag is copied unchanged, so the rewritten stream keeps all tags in
                // their order.
                in.transferTag( out );
            }
        }
    }
    //-------------------------------------------------------------------------

    public static void replaceNodeIdInAttributes(TaggedReader in, double sourceId, double replaceId, TaggedWriter out)
        throws IOException
    {
        while( in.getNextTag() != 0 )
        {
            int tag = in.getCurrentTag();
            switch( tag )
            {
            case 105: // группы
                double[] groups = LittleEndian.toDoubleArray( in.getRaw() );
                // Every occurrence is replaced: groups [5, 7, 7] with sourceId 7 and replaceId 9
                // become [5, 9, 9].
                for(int i = 0; i < groups.length; ++i) if( groups[i] == sourceId) groups[i] = replaceId;
                out.putRaw( tag, LittleEndian.doubleArrayToBinary(groups) );
                break;

            case 2: // ACL
                // The ACL is rewritten whatever the inheritance flag says; tag 18 itself is copied
                // by the default branch.
                out.putRaw( tag, Acl.replaceRole( in.getRaw(), sourceId, replaceId ) );
                break;

            default:
                in.transferTag( out );
            }
        }
    }

    
    /**
     * Result of replaceNodeId: the node plus its new attribute and content bytes, where a null
     * array means that part did not change; replaceNodeId passes null for dslContent.
     */
    static public class ReplacedNode
    {
        final public Node node;
        final public byte[] attributes;
        final public byte[] content;
        final public String dslContent;

        public ReplacedNode(Node node, byte[] attributes, byte[] content, String dslContent)
        {
            this.node = node;
            this.attributes = attributes;
            this.content = content;
            this.dslContent = dslContent;
        }
    }
    //-------------------------------------------------------------------------

    /**
     * Замена ссылок на переданный узел
     * возвращаются только измененные атрибуты и контент
     * если изменяемые вложения не пусты то они уже содержат необходимые замены
     * в противном случае узел не был затронут процедурой, и его ссылки не нуждаются в правке
     */
    public static ReplacedNode replaceNodeId(Node node, double sourceId, double replaceId)
        throws IOException
    {
        /**
         * Для узла типа "ссылка" правим базовый узел, а не его
         */
        if( node.getType() == NodeType.SYMLINK )
        {
            // A symlink is redirected to its target by id, so the returned ReplacedNode holds the
            // target node, not the link.
            return replaceNodeId( node.getRefNodeId(), sourceId, replaceId );
        }
        else if( node.getType() == NodeType.TRASH )
        {
            // A node of type TRASH is never rewritten.
            return null;
        }

        // получаем контент узла, если он есть и это не ссылка
        byte[] newContent = null;
        if( node instanceof BasicNode )
        {
            BasicNode basicNode = (BasicNode)node;
            BasicNode.NodeContent nodeContent;
            try
            {
                nodeContent = basicNode.getNodeContent( 0.0, true );
            }
            catch(NoContentRecordException ex)
            {
                // A missing content record is logged and only the attributes are processed.
                Core.logger.error(null, ex);
                nodeContent = null;
            }
            // Content that has dslContent set, or that lacks tag 150, is left alone and newContent
            // stays null.
            if( nodeContent != null && nodeContent.dslContent == null && TaggedReader.containsTag( 150, nodeContent.content ) )
            {
                TaggedReader in = new TaggedReader( nodeContent.content );
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                TaggedWriter out = new TaggedWriter( bytes );
                replaceNodeIdInContent( in, sourceId, replaceId, out );
                out.flush();
                newContent = bytes.toByteArray();
                // Output identical to the input byte for byte means no id was replaced, so the
                // content is reported as unchanged.
                if( Arrays.equals(nodeContent.content, newContent) ) newContent = null;
            }
        }

        byte[] newAttributes = null;
        byte[] attributes = node.getRawAttributes();
        // Null or empty attributes are skipped and count as unchanged.
        if( attributes != null && attributes.length != 0 )
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            TaggedWriter out = new TaggedWriter( bytes );
            TaggedReader in = new TaggedReader( attributes );
            replaceNodeIdInAttributes( in, sourceId, replaceId, out );
            out.flush();
            newAttributes = bytes.toByteArray();
            // As with content, identical bytes mean the attributes are reported as unchanged.
            if( Arrays.equals(attributes, newAttributes) ) newAttributes = null;
        }

        // Null tells the caller that neither part changed, so there is nothing to save for this
        // node.
        if( newAttributes == null && newContent == null ) return null;
        return new ReplacedNode( node, newAttributes, newContent, null );
    }
    //-------------------------------------------------------------------------

    public static ReplacedNode replaceNodeId(double nodeId, double sourceId, double replaceId)
        throws IOException
    {
        Node node = MtdEngine.getNode( nodeId );
        if( node == null ) return null;
        return replaceNodeId( node, sourceId, replaceId );
    }
    //-------------------------------------------------------------------------

}
