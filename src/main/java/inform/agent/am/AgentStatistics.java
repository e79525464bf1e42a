/*
 * Answers a statistics query for a time window. run reads optional FROM, TO and ASPECT tags from
 * the body, then delegates writing to DatabaseDescriptor.statWrite for aspect 1 or
 * ClientSession.statWrite for aspect 2, both sharing one TaggedWriter, and returns the flushed
 * bytes.
 */
package inform.agent.am;

import inform.adt.DateTime;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.net.ClientSession;

public class AgentStatistics 
    extends AMRequest
{
    public AgentStatistics(int request, int flags) 
    {
        super(request, flags);
    }

    @Override
    public byte[] run() 
        throws Throwable
    {
        TaggedReader reader = createContentReader();

        // A missing FROM or TO leaves the window open on that side (0 up to Long.MAX_VALUE); a
        // missing ASPECT stays 0, which matches no case and gives an empty reply.
        long from = 0;
        long to = Long.MAX_VALUE;
        int aspect = 0;
        
        while (reader.next())
        {
            switch (reader.getCurrentTag())
            {
                case AMProtocol.TAG_ATS_FROM:
                {
                    // The wire carries the date as a double, and DateTime.toUnixTime converts it
                    // to the long compared by the statWrite methods.
                    from = DateTime.toUnixTime(reader.getDouble());

                    break;
                }
                case AMProtocol.TAG_ATS_TO:
                {
                    to = DateTime.toUnixTime(reader.getDouble());

                    break;
                }
                case AMProtocol.TAG_ATS_ASPECT:
                {
                    aspect = reader.getInt();

                    break;
                }
            }
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(out);
        
        switch (aspect)
        {
            // database connection statistics
            case 1:
            {
                DatabaseDescriptor.statWrite(from, to, w);
                
                break;
            }
            
            // client session statistics
            case 2:
            {
                ClientSession.statWrite(from, to, w);

                break;
            }
        }
        
        // The flush must come before toByteArray, or bytes still buffered in the writer would be
        // missing from the reply.
        w.flush();
        
        return out.toByteArray();
    }
}
