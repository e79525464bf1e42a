package inform.agent.mtd;

import inform.agent.net.Client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Table of held scheme locks keyed by (nodeId, lockId). Every method is synchronized on this object,
 * including isLocked, which also protects the shared probe key.
 */
public class SchemeLockList {

    public synchronized Client getClient(NodeLock key) {
        // Only nodeId and lockId of key matter for the lookup; the stored lock supplies the
        // holder's client.
        NodeLock lock = hashmap.get(key);
        if (lock != null)
            return lock.client;
        return null;
    }

    public synchronized boolean lock(NodeLock newLock) {
        // Does nothing if the pair is already held, whoever holds it; the existing holder is left
        // in place.
        if (hashmap.containsKey(newLock))
            return false;
        // Key and value are the same object, so lookups return the stored lock together with its
        // holder.
        hashmap.put(newLock, newLock);
        return true;
    }

    public synchronized void lockChecked(NodeLock newLock) {
        NodeLock prevLock = hashmap.get(newLock);
        if (prevLock != null){
            // throwError always throws, so the put below runs only when there was no earlier lock.
            prevLock.throwError();
        }
        hashmap.put(newLock, newLock);
    }

    /**
     * Returns the existing lock when there is one and changes nothing; returns null when the new
     * lock has been stored.
     */
    public synchronized NodeLock lockSilent(NodeLock newLock) {
        NodeLock prevLock = hashmap.get(newLock);
        if (prevLock != null) {
            return prevLock;
        }
        hashmap.put(newLock, newLock);
        return null;
    }

    public synchronized void unlock(NodeLock lock){
        // Removes any lock with the same pair, whichever client holds it.
        hashmap.remove(lock);
    }

    public synchronized void unlockAll(Client client){
        // Matching locks are collected first and removed afterwards, because removing entries from
        // the map while iterating over its keySet would throw ConcurrentModificationException.
        final NodeLock[] locks = new NodeLock[hashmap.size()];
        // The array is sized for the case where every lock belongs to this client.
        int count = 0;
        Iterator<NodeLock> it = hashmap.keySet().iterator();
        while (it.hasNext()) {
            NodeLock lock = it.next();
            // The client is compared by identity, so each holder is matched only through its own
            // Client instance.
            if (lock.client == client)
                locks[count++] = lock;
        }
        for (int i=0;i<count;i++)
            hashmap.remove(locks[i]);
    }

    // Reuses a single probe key to avoid allocating on every lookup
    public synchronized boolean isLocked(double nodeId, double lockId) {
        // This changes key's fields in place, which is only allowed because key is never stored in
        // the map and all access happens under this object's lock.
        key.lockId = lockId;
        key.nodeId = nodeId;
        return hashmap.containsKey(key);
    }

    /**
     * Locks held on the given scheme, one per editing session; an empty list when nobody edits it.
     */
    public synchronized ArrayList<NodeLock> getUsersSchemeEdit(Double schemeId) {
        // Only nodeId is compared, so locks of any lockId on the scheme are returned; the list is
        // new, but it holds the stored lock objects.
        final ArrayList<NodeLock> result = new ArrayList<>();
        for (NodeLock lock : hashmap.keySet())
            if (lock.nodeId == schemeId)
                result.add(lock);
        return result;
    }

    /**
     * This probe key is never put into the map and is written only inside isLocked.
     */
    private final NodeLock key = new NodeLock();
    private HashMap<NodeLock, NodeLock> hashmap = new HashMap<>();
}
