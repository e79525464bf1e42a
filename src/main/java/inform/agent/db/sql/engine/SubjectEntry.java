/*
 * Search entry of subject kind that wraps an in-place nested Search, taking its table id, node id,
 * alias numbering and parameters from that search. Tag 9 of the entry stream loads the nested
 * search's parameters; every other tag goes to the base entry.
 */
package inform.agent.db.sql.engine;

import inform.adt.taggedio.TaggedReader;
import inform.agent.Core;
import inform.agent.scripts.ParametersList;

import java.io.IOException;

public class SubjectEntry extends SearchEntry {


    public SubjectEntry(int entryId, Search search) {
        super(entryId, Kind.Subject, search.rootTableId());
        inplaceSearch = search;
    }

    /**
     * The copy shares the same nested search object with src rather than copying it.
     */
    public SubjectEntry(Search owner, SubjectEntry src) {
        super(src.entryId, Kind.Subject, src.tableId);
        this.owner = owner;
        props = src.props;
        alias = src.alias;
        description = src.description;
        inplaceSearch = src.inplaceSearch;
    }

    @Override
    public void loaded() {
        // The table id is refreshed from the nested search's root table before the base class's
        // loaded() runs.
        if (inplaceSearch != null)
            tableId = inplaceSearch.rootTableId();
        super.loaded();
    }

    @Override
    public double entryNodeId() {
        return inplaceSearch.searchNodeId;
    }

    @Override
    boolean isSubject() {return true;}

    @Override
    public int initNestedAlias(int initialAlias) {
        // Alias numbering continues inside the nested search, which returns the next free alias.
        if (inplaceSearch != null)
            return inplaceSearch.initEntryAlias(initialAlias);
        return initialAlias;
    }

    @Override
    public void loadTag(TaggedReader reader) throws IOException {
        switch (reader.getCurrentTag()) {
            // search parameters
            case 9:
                if (inplaceSearch != null && inplaceSearch.parameters != null) {
                    inplaceSearch.parameters.load(inplaceSearch.constants, reader.getSubStreamReader(), Core.serverTimeZoneHost, true);
                    // The wrap-up runs only after the parameters have been loaded from the
                    // sub-stream.
                    inplaceSearch.parameters.makeWrapUp();
                }
                break;
            default:
                super.loadTag(reader);
        }
    }

    public ParametersList parameters() {
        return inplaceSearch != null ? inplaceSearch.parameters : null;
    }
}
