/*
 * Defines the base type for agent-manager requests and the static entry point that runs them.
 * JNI_execute takes one raw packet, reads a header of seven little-endian 32-bit ints, asks
 * RequestFactory for the subclass matching the request type and flags, gives it the bytes that
 * follow the header, and returns whatever its run produces. Subclasses implement run and read
 * their body through createContentReader, which wraps the content stored here.
 */
package inform.agent.am;

import inform.adt.taggedio.LittleEndianDataInputStream;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Core;
import inform.agent.RequestFactory;
import inform.common.Empty;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

abstract public class AMRequest
{
    /**
     * Failures inside run are logged and turned into an empty reply, while failures before it (a
     * packet too short for the header, a factory error) are logged and rethrown to the caller.
     */
    public static byte[] JNI_execute(byte[] packetContent)
        throws Throwable
    {
        Core.logger.info("preparing AM request");
        
        try
        {
            byte[] packet = packetContent;

            LittleEndianDataInputStream in = new LittleEndianDataInputStream(
                new ByteArrayInputStream(packet));

            // The header states its own size, and the body is taken from that offset, so the body
            // position does not depend on the count of fields read here; seven ints give 28.
            int headerSize = in.readInt();
            int magic = in.readInt();
            int requestType = in.readInt();
            int flags = in.readInt();
            int clientCount = in.readInt();
            int contentItemCount = in.readInt();
            int contentSize = in.readInt();
            
            Core.logger.info("executing AM request(type:{},flags:{})", requestType, flags);
            Core.logger.trace("AM request(magic:{})", magic);
            Core.logger.trace("AM request(clientCount:{},contentItemCount{}", clientCount, contentItemCount);
            
            AMRequest request = RequestFactory.createAMRequest(requestType, flags);
            
            // contentSize is only tested for zero; when it is nonzero, the body runs from
            // headerSize to the end of the packet, e.g. a 40-byte packet with headerSize 28 yields
            // a 12-byte body.
            if (contentSize != 0)
                request.setRequestContent(Arrays.copyOfRange(packet, headerSize, packet.length));

            // The caller cannot tell a failed run apart from a request that simply produces no
            // output, since both return an empty array.
            try
            {
                byte[] result = request.run();

                Core.logger.info("AM request(type:{},flags:{}) completed", requestType, flags);
                
                return result;
            }
            catch (Throwable e)
            {
                Core.logger.error("AM request failed", e);

                return Empty.byteArray;
            }
        }
        catch (Throwable ex)
        {
            Core.logger.error(null, ex);

            throw ex;
        }
    }
    
    public AMRequest(int request, int flags)
    {
        this.request = request;
        this.flags = flags;
    }
    
    public abstract byte[] run()
        throws Throwable;

    /**
     * Request type and flags from the header, kept for subclasses; none of the subclasses shown
     * reads them.
     */
    protected final int request;
    protected final int flags;

    public TaggedReader createContentReader()
    {
        return new TaggedReader(requestContent);
    }

    public byte[] getRequestContent()
    {
        return requestContent;
    }

    public void setRequestContent(byte[] requestContent)
    {
        this.requestContent = requestContent;
    }

    /**
     * Starts as the shared empty array, so createContentReader still has an array to wrap when the
     * header reported contentSize 0.
     */
    private byte[] requestContent = Empty.byteArray;
}
