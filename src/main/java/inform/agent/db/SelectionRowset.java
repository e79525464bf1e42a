/*
 * Cache entry that holds a Rowset softly, so it may be collected under memory pressure, while the
 * entry keeps its SelectionKey for ObjectHash lookups.
 */
package inform.agent.db;

import inform.adt.collections.ObjectHash;

import java.lang.ref.SoftReference;

public class SelectionRowset extends SoftReference <Rowset> implements ObjectHash.Entry
{
    public SelectionRowset (Rowset referent, SelectionKey key)
    {
        super (referent);
        this.key = key;
    }
    
    @Override
    public SelectionKey key ()
    {
        return key;
    }
    
    private final SelectionKey key;
}
