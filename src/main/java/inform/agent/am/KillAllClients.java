/*
 * Kills the session of every live client, rescanning the client list after each pass and returning
 * only once a whole pass finds no live client. The reply is always empty.
 */
package inform.agent.am;

import inform.agent.net.Client;
import inform.agent.net.ClientSession;
import inform.common.Empty;

public class KillAllClients 
    extends AMRequest
{
    public KillAllClients(int request, int flags) 
    {
        super(request, flags);
    }

    @Override
    public byte[] run() 
        throws Throwable
    {
        // The outer loop repeats while the last pass killed anything, so clients still live after
        // a kill are handled again in the next pass.
        for (boolean processing = true; processing; )
        {
            processing = false;

            for (Client c : ClientSession.getClients())
            {
                if (c.isLive())
                {
                    c.getSession().kill();

                    processing = true;
                }
            }
        }
        
        return Empty.byteArray;
    }
}
