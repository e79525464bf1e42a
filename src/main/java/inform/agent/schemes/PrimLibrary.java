package inform.agent.schemes;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.collections.DoubleHash;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.NodeType;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.scripts.SSContext;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Library of primitives keyed by the id of its metadata node (type 27); the internal library of a
 * scheme has id 0. The node content holds one 0x01 stream per primitive, in the tags that
 * Primitive.store writes, and store produces the same content.
 */
public class PrimLibrary implements DoubleHash.Entry
{
    /**
     * Lookup key of the library in a DoubleHash; it is the metadata node id, and 0 stands for the
     * scheme's internal library.
     */
    private final double id;
    public final Map<Double, Primitive> Primitives = new LinkedHashMap<>();

    public PrimLibrary(double id)
    {
        this.id = id;
    }

    @Override public double key()
    {
        return id;
    }

    /**
     * Fills Primitives from the metadata node. A missing node or a node of another type is only
     * logged, and empty content returns at once; in every such case the library keeps whatever it
     * already held.
     */
    protected void Parse(SSContext ssContext, ConnectionManager dbMgr, SchemeParser parser, Scheme s) throws IOException, InformException
    {
        BasicNode node = null;
        Node n = null;
        // In library mode the metadata node is never looked up and the library stays empty.
        if(!Ini.libraryMode) n = MtdEngine.getNode(id);
        if(n != null) node = n.getRealNode();

        if(node == null)
            Core.logger.info("Чтение библиотеки примитивов {}: не найден узел метаданных", NumberConverter.doubleToString(id));
        else if(node.getType() != NodeType.SCHEME_LIBRARY)
            Core.logger.info("Чтение библиотеки примитивов {}: неверный тип узла метаданных {}", NumberConverter.doubleToString(id), node.getType());
        else
        {
            byte[] content = node.getContent();
            if(content == null || content.length == 0) return;
            TaggedReader reader = new TaggedReader(content);
            // Reading ends at tag 0, and tags other than 0x01 are skipped.
            while(reader.getNextTag() != 0)
                if(reader.getCurrentTag() == 0x01)
                {
                    Primitive prim = new Primitive();
                    prim.parse(parser, reader.getStreamReader());
                    // A repeated key replaces the earlier primitive but keeps that primitive's
                    // place in the map's order.
                    Primitives.put(prim.key(), prim);
                }
        }
    }

    /**
     * Synchronized so the map is not walked while another thread calls store at the same time.
     */
    protected synchronized void store(TaggedWriter writer) throws IOException
    {
        for(Primitive prim : Primitives.values())
        {
            // Each primitive goes into its own buffer first, so it is written as a single 0x01
            // stream that Parse reads back with getStreamReader.
            ByteArrayOutputStream primStream = new ByteArrayOutputStream();
            TaggedWriter primWriter = new TaggedWriter(primStream);
            prim.store(primWriter);
            primWriter.flush();
            writer.putRaw(0x01, primStream);
        }
        writer.flush();
    }
}
