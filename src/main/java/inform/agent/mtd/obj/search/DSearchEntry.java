/*
 * Models one node of a search tree: an entry that points at a metadata node, resolves the table
 * behind it, and holds child entries, database hints and inclusion flags. Subclasses supply
 * entryKind() and may add tags through the storeEntryTags and storeReturnedFields hooks, while the
 * final store() fixes the order of the tagged record. Loading goes two ways: tagged input through
 * loadTaggedContent, and script objects through loadScriptContent, which re-resolves tableId as
 * soon as the node is read. findEntry walks this entry and then its children to locate an entry by
 * its entryId.
 */
package inform.agent.mtd.obj.search;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.NodeType;
import inform.agent.db.SqlGenerator;
import inform.agent.db.TableDescriptor;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.obj.DActualPoint;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyInt;
import inform.agent.mtd.obj.DPropertyMetadataNode;
import inform.agent.mtd.obj.DPropertyString;

import java.io.IOException;

import org.mozilla.javascript.ScriptableObject;

public abstract class DSearchEntry extends DObject {
	/**
	 * Root constructor: the entry has a name, passes option 0 to the base, and has no parent.
	 */
	public DSearchEntry(DProperty object, String name) {
		super(object, name, 0);
		parent = null;
	}

	/**
	 * Child constructor: tableId is both the stored table and the node reference.
	 */
	public DSearchEntry(DProperty object, DSearchEntry parent, int entryId, double tableId) {
		super(object, null, 32);
		this.parent = parent;
		this.tableId = tableId;
		node.setValue(tableId);
		this.entryId.setValue(entryId);
	}

	/**
	 * A zero searchId falls back to tableId. For example, tableId 7 with searchId 0 gives node 7,
	 * while searchId 9 gives node 9 and keeps tableId at 7.
	 */
	public DSearchEntry(DProperty object, DSearchEntry parent, int entryId, double tableId, double searchId) {
		super(object, null, 32);
		this.parent = parent;
		this.tableId = tableId;
		node.setValue(searchId == 0 ? tableId : searchId);
		this.entryId.setValue(entryId);
	}

	public abstract int entryKind();

	public static final String KIND_NAMES[] = { "table", "union", "directory", "error", "none", "search" };
	public static final String JOIN_TYPE[] = { "inner", "leftOuter" };

	/**
	 * Recomputes tableId from the node reference. A node value of 0 leaves tableId untouched.
	 */
	public void updateTableId() {
		if (node.getValue() == 0) return;
		Node node = MtdEngine.getNode(this.node.getValue());
		// If the engine knows no such node, a tableId already given to the constructor is kept;
		// only a zero tableId is replaced by the raw node value.
		if (node == null) {
			if (this.tableId == 0) this.tableId = this.node.getValue();
		} else {
			// type 12 is a table node; anything else is resolved to its root table
			if (node.getType() == NodeType.TABLE) {
				this.tableId = this.node.getValue();
			} else {
				try {
					// For a non-table node, the node's runtime content is fetched from the
					// server-side host and reduced to its root table. An IOException is rethrown
					// wrapped in an unchecked InformException.
					this.tableId = SqlGenerator.extractRootTabled(MtdEngine.getRuntimeContent(DSearch.getServerSideHost(this), this.node.getValue()));
				} catch (IOException e) {
					throw InformException.wrap(e);
				}
			}
		}
	}

	public void clearChildren() {
		entries.clear();
	}

	/**
	 * Checks this entry's own id first, then delegates the search to the children collection.
	 */
	public DSearchEntry findEntry(int entryId) {
		if (this.entryId.getValue() == entryId) return this;
		return entries.findEntry(entryId);
	}

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException {
		switch (in.getCurrentTag()) {
		// Tag 2 is the terminator that store() writes last. Both 2 and 3 are skipped here, so they
		// never reach addUnhandled.
		case 2:
		case 3:
			break;

		case 4:
			description.loadTaggedContent(in);
			break;

		case 12:
			actualPoint.loadTaggedContent(in.getSubStreamReader());
			break;

		// Tag 17 is a nested stream whose tags 1 and 2 mirror
		// DSearchEntryOracleOptions.storeTaggedContent. Any other tag in it goes to the options'
		// addUnhandled.
		case 17: {
			for (TaggedReader stream = in.getSubStreamReader(); stream.next();) {
				switch (stream.getCurrentTag()) {
				case 1:
					databaseOptions.oracle.joinType.loadTaggedContent(stream);
					break;

				case 2:
					databaseOptions.oracle.index.loadTaggedContent(stream);
					break;

				default:
					databaseOptions.addUnhandled().loadTaggedContent(stream);
				}
			}
			break;
		}

		case 14:
			excludeUnusedFields.loadTaggedContent(in);
			break;

		case 15:
			excludable.loadTaggedContent(in);
			break;

		case 11:
			excludableByCondition.loadTaggedContent(in);
			break;

		// Tags not listed here, including 1 and 151 that store() writes, are passed to
		// addUnhandled().
		default:
			addUnhandled().loadTaggedContent(in);
		}
	}

	@Override
	public void loadScriptContent(ScriptableObject obj) {
		// The node is loaded and tableId resolved before super loads the remaining properties.
		// This keeps tableId current for code that reads it during loading, such as
		// DSearchFieldBind looking up field types.
		if (obj.has(node.getPropName(), null)) {
			node.loadScriptValue(obj.get(node.getPropName(), null));
			updateTableId();
		}
		super.loadScriptContent(obj);
	}

	/**
	 * Default hook writes the child entries; subclasses can replace it.
	 */
	protected void storeEntryTags(TaggedWriter out) throws IOException {
		entries.store(out);
	}

	protected void storeReturnedFields(TaggedWriter out) throws IOException {
	}

	/**
	 * Fixes the tag order of an entry record: header 1, node 151, description 4, subclass tags,
	 * options 17, actual point 12, returned fields, flags 14, 15 and 11, then the empty terminator
	 * 2.
	 */
	protected final void store(TaggedWriter out) throws IOException {
		int kind = entryKind();
		// header: entry id followed by entry kind, little-endian
		byte[] raw = new byte[8];
		LittleEndian.setInteger(entryId.getValue(), raw, 0);
		LittleEndian.setInteger(kind, raw, 4);

		out.putRaw(1, raw);
		node.storeTaggedContentAs(151, out);
		description.storeTaggedContentAs(4, out);

		storeEntryTags(out);

		databaseOptions.storeTaggedContentAsNonEmptyStream(17, out);

		// The actual point is written only when the table exists and has periodic storage. A
		// missing descriptor or an unresolved tableId of 0 drops tag 12.
		TableDescriptor table = TableDescriptor.getIfExists(tableId);
		if ((table != null) && table.isHasPeriodicStorage()) {
			actualPoint.storeTaggedContentAsNonEmptyStream(12, out);
		}

		storeReturnedFields(out);

		excludeUnusedFields.storeTaggedContentAs(14, out);
		excludable.storeTaggedContentAs(15, out);
		excludableByCondition.storeTaggedContentAs(11, out);

		out.putEmpty(2);
	}

	/**
	 * Serialises the entry into its own buffer, then emits an empty marker under the caller's tag
	 * followed by the bytes as raw tag 202.
	 */
	protected final void storeAs(int tag, TaggedWriter out) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter stream = new TaggedWriter(data);
		store(stream);
		// Flushes so that data.size() covers everything store() wrote.
		stream.flush();

		out.putEmpty(tag);
		out.putRaw(202, data.internalBuffer(), data.size());
	}

	/**
	 * Resolved table id, kept in sync with node by updateTableId.
	 */
	protected double tableId = 0;
	/**
	 * Null for a root entry built with the name-only constructor.
	 */
	protected final DSearchEntry parent;
	protected final DPropertyString description = new DPropertyString(this, "description", 2097664);
	protected final DPropertyInt entryId = new DPropertyInt(this, "entryId", 32768);
	protected final DPropertyMetadataNode node = new DPropertyMetadataNode(this, "node");
	protected final DPropertyString scriptName = new DPropertyString(this, "name", 2097154);
	protected final DPropertyBool excludeUnusedFields = new DPropertyBool(this, "excludeUnusedFields", 4098);
	protected final DPropertyBool excludable = new DPropertyBool(this, "excludable", 8194, true);
	protected final DPropertyBool excludableByCondition = new DPropertyBool(this, "excludableByCondition", 8194, true);
	protected final DSearchEntryDatabaseOptions databaseOptions = new DSearchEntryDatabaseOptions(this, "databaseOptions");;
	protected final DActualPoint actualPoint = new DActualPoint(this, "actualPoint");;
	protected final DSearchEntries entries = new DSearchEntries(this, "children", false);
};
