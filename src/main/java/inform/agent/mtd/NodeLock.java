/*
 * Identifies a lock by node id and lock id and records the client holding it. equals and hashCode
 * use only the two ids, so a key built without a client, as SchemeLockList.isLocked builds one,
 * finds a stored lock held by any client. Both throwError forms and getErrorText build the same
 * Russian "node locked" text, naming the holder's user name when a client is known.
 */
package inform.agent.mtd;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.collections.Hashing;
import inform.agent.mtd.nodes.Node;
import inform.agent.net.Client;

public class NodeLock {

    public double nodeId;
    public double lockId;
    public Client client;

    public NodeLock() {
    }

    public NodeLock(double nodeId, double lockId) {
        this.nodeId = nodeId;
        this.lockId = lockId;
        client = null;
    }

    public NodeLock(double nodeId, double lockId, Client client) {
        this.nodeId = nodeId;
        this.lockId = lockId;
        this.client = client;
    }

    @Override
    public int hashCode() {
        // XOR of the two id hashes. Swapping nodeId and lockId gives the same hash, but equals
        // still tells such keys apart.
        return Hashing.hash(nodeId) ^ Hashing.hash(lockId);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        NodeLock other = (NodeLock) obj;
        // Comparing raw bit patterns makes NaN equal to NaN and keeps 0.0 distinct from -0.0,
        // unlike ==.
        if (Double.doubleToLongBits(this.nodeId) != Double.doubleToLongBits(other.nodeId)) return false;
        if (Double.doubleToLongBits(this.lockId) != Double.doubleToLongBits(other.lockId)) return false;
        return true;
    }

    public void throwError() {
        throwError(client, MtdEngine.getValidNode(nodeId));
    }

    public String getErrorText(){
        Node node = MtdEngine.getValidNode(nodeId);

        final StringBuilder msg = new StringBuilder();
        msg.append("Узел '").append(node.getName()).append("' заблокирован");
        if (client != null) {
            msg.append(" пользователем ").append(client.getUserName());
        }
        return msg.toString();
    }

    public static void throwError(Client client, Node node) throws InformException {
        assert client != null;
        final StringBuilder msg = new StringBuilder();
        msg.append("Узел '").append(node.getName()).append("' заблокирован");
        if (client != null) {
            msg.append(" пользователем ").append(client.getUserName());
        }
        final InformException ex = new InformException(msg.toString());
        if (client != null)
            ex.detail("SessionID: " + NumberConverter.doubleToString(client.getSessionId()));
        throw ex;
    }
}
