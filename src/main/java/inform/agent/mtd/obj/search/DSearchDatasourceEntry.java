/*
 * Represents a search entry backed by a table or by a saved find. It adds link, join type, CTE
 * flag, field binds, returned fields and entry parameters to the base entry. The input parameters
 * of the find are parsed lazily from the find descriptor and cached in searchParameters. That
 * cache is shared on assignment and cleared on script load. Tagged input dispatches on the
 * entry-specific tags and hands any other tag to the base class. Tagged output writes some of
 * these tags only under conditions on link, node and tableId.
 */
package inform.agent.mtd.obj.search;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.db.sql.engine.SearchEntry;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.FindNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyInt;
import inform.agent.mtd.obj.DReturnedFields;
import inform.agent.scripts.ParametersList;

import java.io.IOException;

import org.mozilla.javascript.ScriptableObject;

public class DSearchDatasourceEntry extends DSearchEntry {
    /**
     * Entry id, table id and search id all start at 0. Only the bindable flag of the parameters is
     * set.
     */
    public DSearchDatasourceEntry(DProperty object, DSearchEntry parent, boolean entryBindable) {
        super(object, parent, 0, 0, 0);
        parameters.entryBindable = entryBindable;
    }

    public DSearchDatasourceEntry(DProperty object, DSearchEntry parent, int entryId, double tableId) {
        super(object, parent, entryId, tableId, 0);
    }

    /**
     * When the descriptor has input parameters, they are parsed right away with the server time
     * zone into searchParameters. A read failure is rethrown wrapped in InformException.
     */
    public DSearchDatasourceEntry(DProperty object, DSearchEntry parent, int entryId, double searchId, FindNode.Descriptor descriptor,
            boolean entryBindable) {
        super(object, parent, entryId, descriptor.getRootTableId(), searchId);
        parameters.entryBindable = entryBindable;
        if (descriptor != null && descriptor.getInputParams() != null) {
            searchParameters = new ParametersList();
            try {
                searchParameters.load(null, new TaggedReader(descriptor.getInputParams()), Core.serverTimeZoneHost);
            } catch (IOException e) {
                throw InformException.wrap(e);
            }
        }
    }

    @Override
    public int entryKind() {
        // A node that equals a non-zero tableId means a plain table, and anything else means a
        // find. For example, node 42 with tableId 42 gives Table, node 57 with tableId 42 gives
        // Find, and tableId 0 always gives Find.
        return node.getValue() == tableId && tableId != 0 ? SearchEntry.Kind.Table.typeId : SearchEntry.Kind.Find.typeId;
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        switch (in.getCurrentTag()) {
        case TAG_SEARCHENTRY_LINK:
            link.loadTaggedContent(in);
            break;
        case TAG_SEARCHENTRY_JOIN:
            join.loadTaggedContent(in);
            break;
        // Parameters, field binds and returned fields arrive as nested sub-streams, while link,
        // join and useCTE are read from the current tag.
        case TAG_SEARCHENTRY_PARAMS:
            parameters.loadTaggedContent(in.getSubStreamReader());
            break;
        case TAG_SEARCHENTRY_FIELDBINDS:
            fieldBinds.loadTaggedContent(in.getSubStreamReader());
            break;
        case TAG_SEARCHENTRY_RETURNEDFIELDS:
            returnedFields.loadTaggedContent(in.getSubStreamReader());
            break;
        case TAG_SEARCHENTRY_USECTE:
            useCTE.loadTaggedContent(in);
            break;
        default:
            super.loadTaggedContent(in);
            break;
        }
    }

    /**
     * Loads the parameter list only once, and only when none is cached and node is non-zero. If
     * the node is a FindNode, this also resets tableId to the find's root table. If the node is
     * not a FindNode, the cache stays null and the lookup is tried again on the next call. Returns
     * true only for a non-empty list.
     */
    protected boolean updateParametersList() {
        if (searchParameters == null && node.getValue() != 0d) {
            Node n = MtdEngine.getNode(node.getValue());
            if (n instanceof FindNode) {
                FindNode.Descriptor descriptor = ((FindNode) n).getDescriptor();
                tableId = descriptor.getRootTableId();
                if (descriptor.getInputParams() == null)
                    searchParameters = null;
                else {
                    searchParameters = new ParametersList();
                    try {
                        searchParameters.load(null, new TaggedReader(descriptor.getInputParams()), Core.serverTimeZoneHost);
                    } catch (IOException e) {
                        throw InformException.wrap(e);
                    }
                }
            }
        }

        return searchParameters != null && !searchParameters.isEmpty();
    }

    @Override
    public void loadScriptContent(ScriptableObject obj) {
        // Clearing the cache makes the next updateParametersList rebuild it from the node the
        // script sets.
        searchParameters = null;
        super.loadScriptContent(obj);
    }

    @Override
    protected void doAssign(DItem source) {
        if (source instanceof DSearchDatasourceEntry) {
            // The source's list object itself is shared, not rebuilt, and the parameters are
            // updated from it before the base assignment runs. A source of another class clears
            // the cache.
            searchParameters = ((DSearchDatasourceEntry) source).searchParameters;
            parameters.update(searchParameters);
        } else
            searchParameters = null;
        super.doAssign(source);
    }

    @Override
    protected void storeEntryTags(TaggedWriter out) throws IOException {
        link.storeTaggedContentAs(TAG_SEARCHENTRY_LINK, out);
        // The join type is written only when there is a link or some field binds.
        if (link.getValue() != 0 || !fieldBinds.isDefault()) {
            join.storeTaggedContentAs(TAG_SEARCHENTRY_JOIN, out);
        }
        // Write order: link, then the conditional join, then the base tags, then parameters (only
        // when non-empty), then useCTE, then field binds.
        super.storeEntryTags(out);
        parameters.storeTaggedContentAsNonEmptyStream(TAG_SEARCHENTRY_PARAMS, out);
        // useCTE is written only when node and tableId differ, that is, for find-backed entries.
        if (node.getValue() != tableId) {
            useCTE.storeTaggedContentAs(TAG_SEARCHENTRY_USECTE, out);
        }
        fieldBinds.storeTaggedContentAsNonEmptyStream(TAG_SEARCHENTRY_FIELDBINDS, out);
    }

    @Override
    protected void storeReturnedFields(TaggedWriter out) throws IOException {
        if (!returnedFields.isEmpty())
            returnedFields.storeTaggedContentAsNonEmptyStream(TAG_SEARCHENTRY_RETURNEDFIELDS, out);
    }

    protected final DPropertyEnum join = new DPropertyEnum(this, "join", 4098, JOIN_TYPE);
    protected final DPropertyInt link = new DPropertyInt(this, "link", 32770);
    protected final DReturnedFields returnedFields = new DReturnedFields(this, "returnedFields", null);
    protected final DPropertyBool useCTE = new DPropertyBool(this, "useCTE", 4098);
    protected final DSearchFieldBinds fieldBinds = new DSearchFieldBinds(this, "fieldBinds");
    protected ParametersList searchParameters = null;
    protected final DSearchEntryParameters parameters = new DSearchEntryParameters(this);

    /**
     * Tag ids for this entry's own records. All other tags go to the base class.
     */
    private static final int TAG_SEARCHENTRY_LINK = 3;
    private static final int TAG_SEARCHENTRY_JOIN = 8;
    private static final int TAG_SEARCHENTRY_PARAMS = 9;
    private static final int TAG_SEARCHENTRY_FIELDBINDS = 10;
    private static final int TAG_SEARCHENTRY_RETURNEDFIELDS = 13;
    private static final int TAG_SEARCHENTRY_USECTE = 18;
}
