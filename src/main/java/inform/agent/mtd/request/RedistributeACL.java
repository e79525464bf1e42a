/*
 * Applies a new ACL, read as an AclEntry from the request body, to a working copy of the addressed
 * node and saves it through MtdEngine.updateNodes. The request is refused in read-only mode, and
 * also when the user is neither the owner nor holds write access. The metabase connector opened
 * for the update is closed whether or not the update succeeds.
 */
package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.adt.taggedio.LittleEndianDataInputStream;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.AclEntry;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.net.Security;

/**
 * in uint(RAW with AclEntry)
 */
public class RedistributeACL extends Request
{
    public RedistributeACL(RequestHeader rq)
    {
        super(rq, RequestDuration.NORMAL);
    }
    //-------------------------------------------------------------------------

    @Override
    public void execute() throws Throwable
    {
        if( Ini.ReadonlyMode )
        {
            sendError( "Агент запущен в режиме только для чтения!", "" );
            return;
        }
        double userId = getUserID();
        Security security = security();
        double nodeId = getTranslatedNodeID();
        /*
            node - рабочая версия узла
        */
        Node node = MtdEngine.getValidNode(nodeId).clone( Core.getApplicationId(), NodeStatus.MODIFIED );

        /*
            Проверка прав
        */
        int accessMask = security.accessMask(node);
        // The owner passes this check regardless of the mask; anyone else needs WRITE in the mask
        // computed for the cloned node.
        if( node.getOwnerId() != userId && AccessMask.accessDenied(AccessMask.WRITE, accessMask) )
        {
            throw new InformException("Недостаточно прав для изменения атрибутов узла");
        }

        TaggedReader in = this.createRequestContentReader();
        Connector.Metabase connector = new Connector.Metabase();
        try
        {
            final Node.ModifyNodeArg arg = new Node.ModifyNodeArg(this, connector, NodeStatus.MODIFIED, security);
            arg.in = in;
            arg.userId = userId;
            arg.sessionId = getSessionID();

            /*
               Construct node ACL
            */

            AclEntry acl = new AclEntry(new LittleEndianDataInputStream(in.getStream()));
            // The entry was decoded from the raw request stream as little-endian data;
            // redistributeAcl gets the same arg that updateNodes then receives.
            node.redistributeAcl( acl, arg );

            MtdEngine.updateNodes(ssContext, arg);
        }
        finally
        {
            connector.close();
        }

        // A result is sent only after the update finished without throwing.
        sendResult();
    }
}
