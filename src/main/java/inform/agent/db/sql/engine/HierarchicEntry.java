/*
 * Entry for a hierarchic part of a search. The constructor registers it in the owner's entry list
 * and, when asRoot is set and the root entry is not empty, adopts the children of the owner's root
 * entry. Field lookups check the additional fields first, then the owner's fields, and return a
 * field's proxy descriptor when it has one. With a recursion name, the table is written as that
 * name instead of the raw table name.
 */
package inform.agent.db.sql.engine;

import inform.agent.db.FieldDescriptor;

import java.util.ArrayList;

public class HierarchicEntry extends DataEntry {
	public HierarchicEntry(int entryId, Search owner, boolean asRoot, String recursionName) {
		super(entryId, Kind.Hierarchic, owner.rootTableId());

		this.recursionName = recursionName;

		this.owner = owner;
		this.owner.entries.add(this);

		if (asRoot && !(owner.rootEntry.isEmpty())) {
			for (SearchEntry entry : owner.rootEntry.children) {
				addEntry(entry);
			}
		}
	}


	public void setAdditionalFields(ArrayList<SearchField> additionalFields) {
		this.additionalFields = new ArrayList<SearchField>(additionalFields);
	}


	@Override
	public double entryNodeId() {
		return 0.;
	}


	/**
	 * Additional fields take precedence over owner fields with the same id.
	 */
	private SearchField findField(int id) {
		if (additionalFields != null) {
			// проверка дополнительных полей
			for (SearchField searchField : additionalFields) {
				if (searchField.id == id) {
					return searchField;
				}
			}
		}

		return owner.fields.find(id);
	}


	@Override
	public FieldDescriptor getValidFieldDescriptor(int id) {
		// Without a proxy descriptor, for example when the id is unknown, the base class resolves
		// the field.
		SearchField searchField = findField(id);
		if ((searchField != null) && (searchField.proxyField != null)) {
			return searchField.proxyField;
		}

		return super.getValidFieldDescriptor(id);
	}


	@Override
	public FieldDescriptor getValidFieldDescriptor(int id, String source, String line, int lineNo) {
		SearchField searchField = findField(id);
		if ((searchField != null) && (searchField.proxyField != null)) {
			return searchField.proxyField;
		}

		return super.getValidFieldDescriptor(id, source, line, lineNo);
	}


	@Override
	public void generateTableRawName(StringBuilder sql) {
		if (recursionName == null) {
			super.generateTableRawName(sql);			
		} else {
			getTableDescriptor();
			sql.append(recursionName);
		}
	}


	@Override
	public void checkEntry(boolean checkValues) {
		// Always checks without values, whatever the caller passes.
		super.checkEntry(false);
	}

	
	@Override
	public boolean generateSystemFieldAlias(Search search, Engine engine, int fieldId, Generate.Section field) {
		// System field 1 is generated from the owner's @grp map field (keys -10, 1) when one
		// exists; otherwise, and for every other id, the base class generates it.
		switch (fieldId) {
		case 1:
			SearchField searchField = owner.fields.findMapField(-10, 1); // @grp
			if (searchField == null) {
				return super.generateSystemFieldAlias(search, engine, fieldId, field);
			} else {
				GenerateFieldExpression.generate(search, engine, false, field, searchField);
				return true;
			}

		default:
			return super.generateSystemFieldAlias(search, engine, fieldId, field);
		}
	}


	ArrayList<SearchField> additionalFields = null;
	private final String  recursionName;
}
