/*
 * Builds the agent status reply: the agent version string, the available client update info, the
 * application id, one bracketed record per connected client, and then the web users. Each part is
 * appended in turn to a single TaggedWriter over one buffer, and the flushed buffer is returned.
 */
package inform.agent.am;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.AgentJARVersion;
import inform.agent.ClientUpdateInfo;
import inform.agent.Core;
import inform.agent.ProductInfo;
import inform.agent.VersionInfo;
import inform.agent.net.Client;
import inform.agent.net.ClientSession;
import inform.agent.web.HttpServer;

import java.util.Date;

public class GetAgentInfo 
    extends AMRequest
{
    public GetAgentInfo(int request, int flags)
    {
        super(request, flags);
    }

    @Override
    public byte[] run()
            throws Throwable
    {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(result);

        StringBuilder version = new StringBuilder();
        
        // Produces e.g. "ASMO agent v.<jar version> x64"; a Core.platformVersion other than 32 or
        // 64 leaves no suffix.
        version.append("ASMO agent").append(" v.").append(AgentJARVersion.asString());
        
        switch (Core.platformVersion)
        {
            case 64:
            {
                version.append(" x64");

                break;
            }
            case 32:
            {
                version.append(" x32");
                
                break;
            }
        }
        
        out.putAnsi(AMProtocol.TAG_AI_AGENT_VERSION, version.toString());
        
        // Update info is written into its own buffer and flushed before being embedded with
        // putRaw, so the nested block is complete when it is copied in.
        ByteArrayOutputStream updateInfo = new ByteArrayOutputStream();
        TaggedWriter stream = new TaggedWriter(updateInfo);

        ClientUpdateInfo.getClientUpdateInfo(null, new ProductInfo(), stream);
        stream.flush();

        out.putRaw(AMProtocol.TAG_AI_AVAIL_CLIENT_VERSION, updateInfo);
        
        out.putDouble(AMProtocol.TAG_AI_APPLICATION_ID, Core.getApplicationId());
        
        // Each client record is opened by an empty BEGIN tag and closed by an empty END tag;
        // status is always written as 0.
        for (Client client : ClientSession.getClients())
        {
            out.putEmpty(AMProtocol.TAG_AI_CLIENT_BEGIN);
            
            out.putInt32(AMProtocol.TAG_AI_CLIENT_STATUS, 0);
            out.putAnsi(AMProtocol.TAG_AI_CLIENT_NAME, client.getUserName());
            // a client that sent no host user or computer name (login tags 26, 27) gets empty ones
            out.putAnsiNull(AMProtocol.TAG_AI_CLIENT_WIN_NAME, client.getHostUserName());
            out.putAnsiNull(AMProtocol.TAG_AI_CLIENT_COMPUTER_NAME, client.getHostComputerName());
            out.putDouble(AMProtocol.TAG_AI_CLIENT_USER_ID, client.getUserId());
            out.putInt32(AMProtocol.TAG_AI_CLIENT_CLIENT_ID, client.getClientId());
            out.putDouble(AMProtocol.TAG_AI_CLIENT_SESSION_ID, client.getSessionId());
            
            VersionInfo clientVersion = client.getVersion();

            // The version tag is left out when the client reported no version or a major number of
            // 0, so readers must treat it as optional.
            if (clientVersion != null && clientVersion.getMajor() != 0)
                out.putAnsi(AMProtocol.TAG_AI_CLIENT_VERSION, clientVersion.toString());

            out.putDate(AMProtocol.TAG_AI_CLIENT_LOGIN_TIME, new Date(client.loginTime()));
            
            out.putEmpty(AMProtocol.TAG_AI_CLIENT_END);
        }
        
        // Web users follow all client records in the same stream.
        HttpServer.gatherWebUsers(out);

        out.flush();
        
        return result.toByteArray();
    }
};
