/*
 * Abstract base for terms that carry a piece of inline text, read from the insert-value tag and
 * exposed through getInlineText. Every such term reports Token.inline and Priority.NONE;
 * subclasses supply cloning and afterLoad. Other tags go to Term.loadTag.
 */
package inform.agent.expr;

import inform.adt.taggedio.TaggedReader;
import inform.agent.expr.Expression.Priority;
import inform.agent.expr.Expression.Token;

import java.io.IOException;

public abstract class InlineTerm extends Term {

    public InlineTerm(Expression expr) {
        super(expr);
    }

    @Override
    public Priority getPriority() {
        return Priority.NONE;
    }

    @Override
    public Token getToken() {
        return Token.inline;
    }

    @Override
    protected void loadTag(TaggedReader in) throws IOException {
        switch (in.getCurrentTag()) {
            case TAG_ELEMENT_INSERT_VALUE:
                inlineText = in.getString();
                break;
            default:
                super.loadTag(in);
                break;
        }
    }

    public String getInlineText() {
        return inlineText;
    }

    protected String inlineText = "";
}
