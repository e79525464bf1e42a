/*
 * Entry wrapping a nested search. The search is joined as a subquery or, once tag 18 is read, used
 * as a common table expression named W plus its CTE alias. Tag 18 moves the search from nested to
 * cte, so loading never leaves both set. The alias methods then number whichever one remains.
 */
package inform.agent.db.sql.engine;

import inform.adt.taggedio.TaggedReader;

import java.io.IOException;

public class NestedEntry extends DataEntry {
	public NestedEntry(int entryId, Search search) {
		super(entryId, Kind.Find, search.rootTableId());
		nested = search;
		inplaceSearch = search;
	}


	@Override
	public double entryNodeId() {
		return inplaceSearch.searchNodeId;
	}


	@Override
	public boolean isCTE() {
		return (cte != null);
	}


	@Override
	public int initCTEAlias(int alias) {
		if (cte != null) {
			// Takes the next alias number for the CTE before passing the counter on: alias 2 gives
			// cteAlias 3, and the base receives 3.
			cteAlias = ++alias;
		}

		return super.initCTEAlias(alias);
	}


	@Override
	public int initNestedAlias(int alias) {
		if (nested != null) {
			alias = nested.initEntryAlias(alias);
		}

		if (cte != null) {
			// The CTE's own entries are numbered from 0, apart from the outer numbering.
			cte.initEntryAlias(0);
		}

		return initChildNestedAlias(alias);
	}
	

	@Override
	public StringBuilder generateAlias(StringBuilder sql) {
		return super.generateAlias(sql);
	}


	public StringBuilder generateCTEAlias(StringBuilder sql) {
		assert(cte != null);
		assert(cteAlias >= 0);
		return sql.append('W').append(cteAlias);
	}


	@Override
	public void generateTableRawName(StringBuilder sql) {
		// Valid only after initCTEAlias has given a CTE alias.
		assert ((cte != null)&&(cteAlias >= 0));
		sql.append('W').append(cteAlias);
	}	


	Search nested;
	Search cte;
	Generate.Section cteSection;


	@Override
	public void loadTag(TaggedReader in) throws IOException {
		switch (in.getCurrentTag()) {
		case 9:
			inplaceSearch.loadSearchParameterBindings(in.getSubStreamReader());
			break;
		case 18:
			// вложенный поиск используется как CTE
			if (nested != null) {
				cte = nested;
				nested = null;
			}

			break;
		default:
			super.loadTag(in);
		}
	}


	private int cteAlias = -1;
}
