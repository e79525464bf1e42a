/*
 * Emits a reference to one field of a query node. The node and field come either from a resolved
 * QueryFieldTerm or from a lookup by field id in a given node. generate writes the node's alias
 * for the field. generateAsString also converts non-string fields to text in a way that depends on
 * the database. The field is recorded in datasource usage, and the node's ignored flag carries
 * over to this evaluator.
 */
package inform.agent.scripts.sql.expr.cnd;

import inform.agent.db.FieldDescriptor;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.types.DataType;
import inform.agent.expr.Term;
import inform.agent.scripts.sql.DatasourceUsage;
import inform.agent.scripts.sql.Query;
import inform.agent.scripts.sql.QueryNode;
import inform.agent.scripts.sql.expr.QueryFieldTerm;

public class QueryFieldEvaluator extends QueryEvaluator {
	
	public QueryFieldEvaluator(QueryFieldTerm term, final boolean rootExpr) {
		super(term);
		// Relies on the term's afterLoad having already resolved node and field.
		node = term.getNode();
		assert(node != null);
		field = term.getField();
		assert(field != null);
		this.rootExpr = rootExpr;
	}

	/**
	 * Ищет поле fieldId в источнике node.
	 */
	public QueryFieldEvaluator(Term term, QueryNode node, int fieldId, final boolean rootExpr) {
		super(term);
		this.node = node;
		assert(this.node != null);
		field = this.node.getFieldById(fieldId);
		this.rootExpr = rootExpr;
		// An unknown field id is reported as a node error, with the id in the message.
		if (field == null) {
			StringBuilder msg = new StringBuilder();
			msg.append("Не найдено поле").append("[id поля: ").append(fieldId).append(']');
			node.throwNodeError(msg.toString());
		}
	}

	@Override
	public void generate(StringBuilder sql, Query query) throws Exception {
		if (field == null) { throw new IllegalStateException(); }
		// rootExpr is passed on so the node can choose how to qualify the alias.
		node.generateFieldAlias(sql, field.getId(), rootExpr);
	}

	@Override
	public void generateAsString(StringBuilder sql, Query query) throws Exception {
		// Strings are emitted unchanged; the other types are converted unless the database is
		// Oracle.
		switch (field.getType()) {
		case STRING:
		case UNICODE:
			super.generateAsString(sql, query);
			break;
		case DATE_TIME:
			switch (query.getDatabaseType()) {
			case ORACLE:
			case ORACLE_ODBC:
				super.generateAsString(sql, query);
				break;
			default:
				DatabaseCaps caps = query.getDatabaseCaps();
				// This local builder shadows the field member; it captures the plain alias so it
				// can be handed to the date-to-string function.
				StringBuilder field = new StringBuilder();
				super.generateAsString(field, query);
				caps.dateTimeToStringFunction(sql, field.toString());
				break;
			}
			break;
		default:
			switch (query.getDatabaseType()) {
			case ORACLE:
			case ORACLE_ODBC:
				super.generateAsString(sql, query);
				break;
			default:
				DatabaseCaps caps = query.getDatabaseCaps();
				// An empty string literal concatenated in front forces the expression to a string
				// type.
				sql.append("''").append(caps.concatOperator);
				super.generateAsString(sql, query);
				break;
			}
			break;
		}
	}

	@Override
	public boolean hasNull() {
		return false;
	}

	@Override
	public boolean isMultipleValue() {
		return false;
	}

	@Override
	public QueryValueEvaluator getValue() {
		return null;
	}

	@Override
	public QuerySubjectEvaluator getSubject() {
		return null;
	}

	public DataType getDataType() {
		return field == null ? null : field.getType();
	}

	@Override
	public boolean isStringType() throws Exception {
		return (field == null) ? false : isStringable(field.getType());
	}

	@Override
	public boolean isAggregative() {
		return false;
	}

	@Override
	public void getDatasourceUsage(DatasourceUsage usage) {
		if (isIgnored()) { return; }
		if ((node == null) || (field == null)) { return; }
		// Usage is keyed by the node's entry id together with the field id.
		usage.add(node.getEntryId(), field.getId());
	}

	@Override
	public boolean isIgnored() {
		// A field whose source node is ignored is ignored too, so conditions on excluded sources
		// drop out.
		return term.isIgnored() || node.isIgnored();
	}

	protected final QueryNode node;
	protected final FieldDescriptor field;
	private final boolean rootExpr;
}
