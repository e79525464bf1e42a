/*
 * An expression for one query field, stored in RootQueryNode's IntegerHash under the field id
 * returned by key. It is always built with rootExpr false, and sqlCache holds SQL that
 * RootQueryNode.generateFieldAlias reuses for root expressions.
 */
package inform.agent.scripts.sql.expr;

import inform.adt.collections.IntegerHash;
import inform.agent.expr.Term;
import inform.agent.scripts.sql.Query;
import inform.agent.scripts.sql.expr.cnd.QueryEvaluator;
import inform.agent.scripts.sql.expr.cnd.QuerySubjectEvaluator;

/**
 * Выражение поля запроса. Составное выражение, отталкивающееся от внутреннего
 * поля запроса.
 */
public class FieldExpression extends Condition implements IntegerHash.Entry
	{

	private final int fieldId;

	/**
	 * Not set in this class. RootQueryNode reads it and ignores a value that Strings.isVoid
	 * rejects.
	 */
	public String sqlCache;

	public FieldExpression (Query query, int fieldId)
		{
		super (query, false);
		this.fieldId = fieldId;
		}

	@Override
	public QueryEvaluator createEvaluator (Term term)
		{
		QueryEvaluator ret = super.createEvaluator (term);
		// Only subject evaluators for field terms are changed, and they get braces. All other
		// evaluators are returned as built.
		switch (term.getToken ())
			{
			case field:
				// Вычислитель субъекта внутри выражения поля выводится в скобках
				if (ret instanceof QuerySubjectEvaluator) ((QuerySubjectEvaluator) ret).addBraces = true;
				break;
			default:
			}
		return ret;
		}

	@Override
	public int key ()
		{
		return fieldId;
		}

	}
