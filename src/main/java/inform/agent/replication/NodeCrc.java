/*
 * Computes Adler-32 checksums of a metadata node's own properties and, optionally, of its ordered
 * list of child ids, so that two sides can find out which nodes differ. `calculate` reads the node
 * through `MetadataNodeReader`; a node that cannot be read has no node checksum. `store` and
 * `load` write and read an id-plus-checksums record in tagged form. `difference` compares two
 * instances as bit flags, and `storeDifference` writes the node id under a tag that says which
 * part changed. One instance can be reused for another node through `reset`.
 */
package inform.agent.replication;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.LittleEndianDataOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.scripts.SSContext;

import java.io.DataOutput;
import java.io.IOException;
import java.util.zip.Adler32;

public final class NodeCrc
{
    /**
     * Tags of the record written by `store` and read by `load`.
     */
    public static final int TAG_NODE_ID = 1;
    public static final int TAG_CRC = 2;
    
    /**
     * Tags of difference records; they reuse the values 1 to 3 because they belong to a separate
     * stream.
     */
    public static final int TAG_NODE_DIFFERENCE = 1;
    public static final int TAG_CHILDREN_DIFFERENCE = 2;
    public static final int TAG_DIFFERENCE = 3;
    
    /**
     * Bit flags; `difference` ORs them, so 3 means both parts differ.
     */
    public static final byte DIF_NODE = 1;
    public static final byte DIF_CHILDREN = 2;

    public final SSContext ssContext;
    
    public NodeCrc(SSContext ssContext)
    {
        this.ssContext = ssContext;
    }

    public NodeCrc(SSContext ssContext, double nodeId, boolean calcChildrenCrc, DatabaseConnection connection)
    {
        this.nodeId = nodeId;
        hasChildrenCrc = calcChildrenCrc;
        this.ssContext = ssContext;
        calculate(connection);
    }
    
    /**
     * Clears the earlier results before recomputing. The default of 1 is the Adler-32 of empty
     * input.
     */
    public void reset(double nodeId, boolean calcChildrenCrc, DatabaseConnection connection)
    {
        this.nodeId = nodeId;
        hasNodeCrc = false;
        hasChildrenCrc = calcChildrenCrc;
        childrenCrc = 1;
        nodeCrc = 1;
        children = null;
        calculate(connection);
    }
    
    /**
     * A part counts as different if only one side has its checksum, or if both have it and the
     * values differ. For example, node checksums 5 and 7 with equal children checksums give
     * `DIF_NODE` (1), and a mismatch in both parts gives 3.
     */
    public byte difference(NodeCrc crc)
    {
        byte dif = 0;
        if (crc.hasNodeCrc != this.hasNodeCrc 
            || (hasNodeCrc && crc.nodeCrc != this.nodeCrc)
            )
        {
            dif |= DIF_NODE;
        }
        if (crc.hasChildrenCrc != this.hasChildrenCrc 
            || (hasChildrenCrc && crc.childrenCrc != this.childrenCrc)
            )
        {
            dif |= DIF_CHILDREN;
        }
        return dif;
    }
    
    public double getNodeId()
    {
        return nodeId;
    }

    public boolean isHasChildrenCrc()
    {
        return hasChildrenCrc;
    }

    /**
     * Returns null when children were not requested; otherwise it returns the ids read by the last
     * `calculate`, which may themselves be null.
     */
    public double[] getChildren()
    {
        if (hasChildrenCrc)
        {
            return children;
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Writes nothing for a node that could not be read. With a children checksum it writes a
     * two-int array (node, then children); otherwise it writes a single int.
     */
    public void store(TaggedWriter out) throws IOException
    {
        if (!hasNodeCrc) return;
        
        out.putDouble(TAG_NODE_ID, nodeId);
        if (hasChildrenCrc)
        {
            out.putIntArray(TAG_CRC, new int[]{nodeCrc, childrenCrc});
        }
        else
        {
            out.putInt32(TAG_CRC, nodeCrc);
        }
        out.flush();
    }

    /**
     * Writes nothing when the two instances match; otherwise the tag encodes the kind of
     * difference: 1 for the node only, 2 for children only, 3 for both.
     */
    public void storeDifference(NodeCrc crc, TaggedWriter out) throws IOException
    {
        byte dif = difference(crc);
        switch (dif)
        {
            case DIF_NODE:
                out.putDouble(TAG_NODE_DIFFERENCE, nodeId);
                break;

            case DIF_CHILDREN:
                out.putDouble(TAG_CHILDREN_DIFFERENCE, nodeId);
                break;
                
            case DIF_NODE | DIF_CHILDREN:
                out.putDouble(TAG_DIFFERENCE, nodeId);
        }
    }
    
    /**
     * The reader must already sit on the record's first tag, because the loop inspects the current
     * tag before advancing. Reading stops right after `TAG_CRC`, so the id has to come first, as
     * `store` writes it; unknown tags are skipped. A raw value holding two ints also sets the
     * children checksum.
     */
    public void load(TaggedReader in) throws IOException, TaggedReaderException
    {
        hasNodeCrc = false;
        hasChildrenCrc = false;
        nodeCrc = 1;
        childrenCrc = 1;
        
        do
        {
            switch (in.getCurrentTag())
            {
                case TAG_NODE_ID:
                    nodeId = in.getDouble();
                    break;

                case TAG_CRC:
                    hasNodeCrc = true;
                    int[] crc = LittleEndian.toIntArray(in.getRaw());
                    nodeCrc = crc[0];
                    if (crc.length>1)
                    {
                        hasChildrenCrc = true;
                        childrenCrc = crc[1];
                    }
                    return;
            }
        }
        while (in.next());
    }
    
    /**
     * Null input gives 1, the Adler-32 of empty data. The cast keeps the low 32 bits, so large
     * sums become negative ints, which does not affect equality checks.
     */
    private static int bytesAdler(byte[] bytes) // Adler32 
    {
        Adler32 adler = new Adler32();
        if (bytes != null)
        {
            adler.update(bytes);
        }
        return (int)adler.getValue();
    }
    
    /**
     * Serializes whatever the callback writes into a byte array and checksums it; any failure is
     * rethrown as an `InformException`.
     */
    private static int dataStreamAdler(LittleEndianDataOutputStream.With writer)
    {
        try
        {
            return bytesAdler(LittleEndianDataOutputStream.With.toBytes(writer));
        }
        catch (Throwable e)
        {
            throw InformException.wrap(e);
        }
    }
    
    /**
     * The children checksum is computed first, and filling `children` is a side effect of that
     * callback. The ids are hashed in the order returned, so the same children in a different
     * order give a different checksum.
     */
    private void calculate(final DatabaseConnection connection)
    {
        final MetadataNodeReader nodeReader = MetadataNodeReader.createNode(ssContext, nodeId, connection);
        if (nodeReader == null)
        {
            hasNodeCrc = false;
        }
        else
        {
            hasNodeCrc = true;
            if (hasChildrenCrc)
            {
                // calculating children crc
                childrenCrc = dataStreamAdler(new LittleEndianDataOutputStream.With()
                {
                    @Override
                    public void write(DataOutput stream) throws Throwable
                    {
                        children = MetadataNodeReader.getNodeChildrenIds(null, connection, nodeId);
                        if (children != null)
                        {
                            for (double childNodeId : children)
                            {
                                stream.writeDouble(childNodeId);
                            }
                        }
                    }
                });
            }
            
            // calculating node crc
            nodeCrc = dataStreamAdler(new LittleEndianDataOutputStream.With()
            {
                @Override
                public void write(DataOutput stream) throws Throwable
                {
                    if (nodeReader.getAttributesContent() == null)
                    {
                        stream.write(0);
                    }
                    else
                    {
                        stream.write(1);
                        stream.write(nodeReader.getAttributesContent());
                    }
                    stream.writeDouble(nodeReader.getParentId());
                    stream.writeInt(nodeReader.getType());
                    if (nodeReader.getName() == null)
                        stream.write(0);
                    else
                    {
                        stream.write(1);
                        stream.writeUTF(nodeReader.getName());
                    }
                    if (nodeReader.getIdentName()== null)
                        stream.write(0);
                    else
                    {
                        stream.write(1);
                        stream.writeUTF(nodeReader.getIdentName());
                    }
                    if (nodeReader.getDescription()== null)
                        stream.write(0);
                    else{
                        stream.write(1);
                        stream.writeUTF(nodeReader.getDescription());
                    }
                    stream.writeDouble(nodeReader.getOwnerId());
                    stream.writeInt(nodeReader.getOrderNo());
                    stream.writeDouble(nodeReader.getModificationContentTime());
                }
            });
        }
    }
    
    private double nodeId = 0;
    private boolean hasNodeCrc = false;
    private boolean hasChildrenCrc = false;
    private int childrenCrc = 1;
    private int nodeCrc = 1;
    private double[] children;
}
