/*
 * Links a stored field reference to the live query structure. afterLoad looks up the datasource by
 * id in the query. It then walks fieldIdPath, hopping through a directory node for each id after
 * the first. It leaves node and field pointing at the final field's owner and descriptor. Errors
 * carry an accumulated trail of source, directories and fields for context.
 */
package inform.agent.scripts.sql.expr;

import inform.adt.InformException;
import inform.agent.db.FieldDescriptor;
import inform.agent.expr.Expression;
import inform.agent.expr.FieldTerm;
import inform.agent.scripts.sql.GenericQueryNode;
import inform.agent.scripts.sql.Query;
import inform.agent.scripts.sql.QueryNode;

import java.io.IOException;

public class QueryFieldTerm extends FieldTerm {

	private final Query query;

	public QueryFieldTerm(Query query, Expression expr) {
		super(expr);
		this.query = query;
	}

	public QueryFieldTerm(int elementId, int datasourceId, int fieldId, Query query, Expression expr) {
		super(elementId, datasourceId, fieldId, expr);
		this.query = query;
	}
	
	@Override
	public void afterLoad() {
		// Results from any earlier resolution are cleared first, so a reload after
		// replaceDatasourceID or setField starts fresh.
		node = null;
		GenericQueryNode genericQueryNode = query.findNodeById(datasourceId);
		if (genericQueryNode == null) {
			query.throwError("Не найден источник[id: " + datasourceId + "] запроса");
		} else if (genericQueryNode instanceof QueryNode) {
			// An empty path is rejected here, before the loop below would silently resolve
			// nothing.
			if ((fieldIdPath == null) || (fieldIdPath.length == 0)) { throw new IllegalStateException("Не настроено поле"); }
			node = (QueryNode) genericQueryNode;
		} else {
			genericQueryNode.throwNodeError("Источник запроса неправильно настроен");
		}
		field = null;
		StringBuilder msg = new StringBuilder();
		// For path {3, 7}: field 3 is found in the source node, then the node becomes the
		// directory for field 3's reference, and field 7 is found there.
		for (int fieldId : fieldIdPath) {
			if (field == null) {
				msg.append(" Источник ");
				node.getDetailing(msg);
			} else {
				try {
					// The directory is built from the previous field's reference id and id, so
					// each hop depends on the field found in the step before.
					node = node.createDirectory(field.getReferenceId(), field.getId());
				} catch (IOException e) {
					// The checked IOException is rethrown unchecked through InformException.wrap,
					// so afterLoad keeps its signature.
					throw InformException.wrap(e);
				}
				msg.append(", справочник ");
				node.getDetailing(msg);
			}
			field = node.getFieldById(fieldId);
			if (field == null) {
				msg.append(" поле ???[").append(fieldId).append(']');
				node.getQuery().throwDetailingError("Поле не найдено", msg);
			} else {
				msg.append(field.getCaption()).append("(id: ").append(fieldId).append(')');
			}
		}
	}

	/**
	 * Путь к полю: первый идентификатор - поле источника запроса,
	 * все последующие - идентификаторы полей в справочниках.
	 */
	@Override
	public int[] getFieldIdPath() {
		return fieldIdPath;
	}

	public QueryNode getNode() {
		return node;
	}

	public FieldDescriptor getField() {
		return field;
	}
	
	public int getFieldId() {
		// Assumes a non-empty path; returns only the source-level field, not the last field in a
		// directory chain.
		return fieldIdPath[0];
	}

	public void setField(int datasourceId, int fieldId) {
		this.datasourceId = datasourceId;
		// Replaces the whole path with a single id; node and field stay stale until afterLoad runs
		// again.
		this.fieldIdPath = new int[] { fieldId };
	}

	public void replaceDatasourceID(int id) {
		// Changes only the id; the resolved node is not updated until afterLoad is called again.
		datasourceId = id;
	}

	/**
	 * Both stay null until afterLoad resolves the path.
	 */
	private QueryNode node = null;
	private FieldDescriptor field = null;
}
