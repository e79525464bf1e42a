/*
 * An expression term that carries raw SQL text. loadTag reads the text from its tag and
 * getInlineText returns it. InlineEvaluator emits the text unchanged.
 */
package inform.agent.scripts.sql.expr;

import inform.adt.taggedio.TaggedReader;
import inform.agent.expr.Expression;
import inform.agent.expr.Term;

import java.io.IOException;

public class QueryInlineTerm extends Term {

	public QueryInlineTerm(Expression expr) {
		super(expr);
	}

	@Override
	public final Term createClone(Expression e) {
		QueryInlineTerm t = new QueryInlineTerm(e);
		// The clone must copy the text itself, because it is only set by loadTag.
		t.inlineText = inlineText;
		return t;
	}

	@Override
	public Expression.Token getToken() {
		return Expression.Token.inline;
	}

	@Override
	public Expression.Priority getPriority() {
		// With no priority the term does not take part in operator precedence.
		return Expression.Priority.NONE;
	}

	@Override
	protected void loadTag(TaggedReader in) throws IOException {
		switch (in.getCurrentTag()) {
		case 25: // inline text
			inlineText = in.getString();
			break;
		default:
			super.loadTag(in);
		}
	}

	@Override
	public void afterLoad() {
	}

	public String getInlineText() {
		return inlineText;
	}

	private String inlineText = "";
}
