/*
 * Keeps a thread-safe reverse index from a referenced node id to the ids of the symlinks that
 * point at it, each list keyed in a DoubleHash by the target id. Every method synchronizes on the
 * instance. createRefCache inverts the index into a map from symlink id to target id.
 */
package inform.agent.mtd.nodes;

import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleDoubleMap;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleList;

public class SymLinkNodeCache {

	public static class Nodes extends DoubleList implements DoubleHash.Entry {
		
		private final double id;
		
		public Nodes(double id) {
			// Each list starts with capacity for one symlink, since most targets have few links.
			super(1);
			this.id = id;
		}
		
		@Override
		public double key() {
			return id;
		}

	}
	
	public synchronized boolean empty() {
		return symlinkCache.empty();
	}
	
	public synchronized DoubleList get(double refId) {
		return symlinkCache.get(refId);
	}
	
	/**
	 * The target's list is created on first use, so later puts for the same target append to it.
	 */
	public synchronized void put(double symlinkId, double refId) {
		Nodes nodes = symlinkCache.get(refId);
		if (nodes == null) {
			nodes = new Nodes(refId);
			symlinkCache.add(nodes);
		}
		nodes.add(symlinkId);
	}
	
	public synchronized DoubleDoubleMap createRefCache() {
		final DoubleDoubleMap refCache = new DoubleDoubleMap();
		for (final Nodes n : symlinkCache)
			for (final Cursor.Double c : n)
				refCache.put(c.value, n.id);
		return refCache;
	}
		
	private final DoubleHash<Nodes> symlinkCache = new DoubleHash<Nodes>();

}
