/*
 * Represents an operand that refers to a script parameter by number. Loading reads paramId from
 * its tag; afterLoad then looks that number up in the owning expression's parameters and stores
 * the result. afterLoad must therefore run after load, or the lookup uses the default paramId 0.
 * setParameter can replace the resolved parameter directly.
 */
package inform.agent.expr;

import inform.adt.taggedio.TaggedReader;
import inform.agent.expr.Expression.Priority;
import inform.agent.expr.Expression.Token;
import inform.agent.scripts.Parameter;

import java.io.IOException;

public class ParameterTerm extends Term {
    public ParameterTerm(Expression expr) {
        super(expr);
    }

    /**
     * Builds a term without loading; parameter stays null until afterLoad or setParameter runs.
     */
    public ParameterTerm(int elementId, int paramId, Expression expr) {
        super(expr);
        this.id = elementId;
        this.paramId = paramId;
    }

    @Override
    public final Term createClone(Expression expr) {
        // paramId and parameter are copied, so a cloned term refers to the same parameter.
        ParameterTerm o = new ParameterTerm(expr);
        // Unlike the other term clones, this one also copies the inherited id, name and ignored
        // fields.
        o.id = id;
        o.name = name;
        o.ignored = ignored;
        o.paramId = paramId;
        o.parameter = parameter;
        return o;
    }

    @Override
    public Priority getPriority() {
        return Priority.OPERAND;
    }

    @Override
    public Token getToken() {
        return Token.param;
    }

    @Override
    public void loadTag(TaggedReader in) throws IOException {
        switch (in.getCurrentTag()) {
            case TAG_ELEMENT_ARGUMENT_PARAM_ID:
                paramId = in.getInt();
                break;
            default:
                super.loadTag(in);
                break;
        }
    }

    @Override
    public void afterLoad() {
        // Looks up the paramId read during loading in the owning expression's parameters and keeps
        // the result for getParameter.
        parameter = expression.getParameters().get(paramId);
    }

    public int getParamId() {
        return paramId;
    }

    public void setParameter(Parameter parameter) {
        this.parameter = parameter;
    }

    public Parameter getParameter() {
        return parameter;
    }

    protected int paramId = 0;
    protected Parameter parameter = null;
}
