/*
 * Kills the sessions of clients chosen by a user id and a client id read from the request body.
 * The ids use the same tags and types that GetAgentInfo writes, so values the manager read from
 * that reply match exactly. The reply is empty whether or not any client matched.
 */
package inform.agent.am;

import inform.adt.taggedio.TaggedReader;
import inform.agent.net.Client;
import inform.agent.net.ClientSession;
import inform.common.Empty;

public class KillClient 
    extends AMRequest
{
    public KillClient(int request, int flags) 
    {
        super(request, flags);
    }

    @Override
    public byte[] run() 
        throws Throwable
    {
        TaggedReader reader = createContentReader();
        
        // Both ids default to 0, so a missing tag matches clients whose id is 0.
        double userId = 0; 
        int sessionId = 0; 
        
        while (reader.next())
        {
            switch (reader.getCurrentTag())
            {
                case AMProtocol.TAG_AI_CLIENT_USER_ID:
                {
                    userId = reader.getDouble();

                    break;
                }
                case AMProtocol.TAG_AI_CLIENT_CLIENT_ID:
                {
                    // Despite the local name, this holds the client id from
                    // TAG_AI_CLIENT_CLIENT_ID and is compared with getClientId, not getSessionId.
                    sessionId = reader.getInt();

                    break;
                }
            }
        }
        
        for (Client c : ClientSession.getClients())
        {
            // The double comparison is exact; a user id sent back unchanged from GetAgentInfo's
            // putDouble matches, and every matching client is killed without checking isLive.
            if (c.getUserId() == userId && c.getClientId() == sessionId)
                c.getSession().kill();
        }
        
        return Empty.byteArray;
    }
}
