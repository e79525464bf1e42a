/*
 * Entry for one of two fixed link tables, picked by entry id -1001 or -1002, with alias 'L'
 * followed by the entity id, so entity 7 gives L7. It knows exactly four primary-key fields with
 * ids 1 to 4, held in its own descriptor array rather than looked up elsewhere.
 */
package inform.agent.db.sql.engine;

import inform.adt.InformException;
import inform.adt.collections.IntegerSet;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.PhenixLinks;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.types.DataType;

public class LinksEntry extends SearchEntry {

	public LinksEntry(int entryId, int entityId, DatabaseDescriptor database) {
		super(entryId, Kind.Table, 0.);

		switch (entryId) {
		case -1001:
			rawName = database.getTableRawName("PHX_ELEMENTS");			
			break;
		case -1002:
			rawName = database.getTableRawName("PHX_LINKED");			
			break;
		default:
			// Only -1001 and -1002 are expected; with assertions off, any other id leaves rawName
			// null.
			assert false;
			rawName = null;
		}

		alias = 'L' + String.valueOf(entityId);
	}


	@Override
	public double entryNodeId() {
		return 0.;
	}


	@Override
	public StringBuilder generateAlias(StringBuilder sql) {
		return sql.append(alias);
	}


	@Override
	public void generateTableRawName(StringBuilder sql) {
		sql.append(rawName);
	}


	@Override
	public FieldDescriptor getValidFieldDescriptor(int id) {
		// Ids 1 to 4 map to array slots 0 to 3; any other id throws.
		if ((1 <= id) && (id <= 4)) {
			return descriptors[id - 1];
		}

		throw new InformException("Поле не найдено" + id)
			.detail("[таблица: " + rawName + ", id поля: [" + id + "]");
	}


	@Override
	public FieldDescriptor getValidFieldDescriptor(int id, String source, String line, int lineNo) {
		// Same mapping; the failure message also names the source and line of the request.
		if ((1 <= id) && (id <= 4)) {
			return descriptors[id - 1];
		}

		throw new Search.Exception(owner, "Поле не найдено в " + source + " (" + line + ": " + lineNo + ")")
			.detail("[таблица: " + rawName + ", id поля: " + id + "]");
	}


	@Override
	public void setSignificantFields(IntegerSet significantFields) {
	}


	private final FieldDescriptor[] descriptors = new FieldDescriptor[] {
		new FieldDescriptor(1, PhenixLinks.FIELD_NAMES[0], DataType.PRIMARY_KEY, 0, true),
		new FieldDescriptor(2, PhenixLinks.FIELD_NAMES[1], DataType.PRIMARY_KEY, 0, true),
		new FieldDescriptor(3, PhenixLinks.FIELD_NAMES[2], DataType.PRIMARY_KEY, 0, true),
		new FieldDescriptor(4, PhenixLinks.FIELD_NAMES[3], DataType.PRIMARY_KEY, 0, true)
	};


	private final String alias;
	private final String rawName;
}
