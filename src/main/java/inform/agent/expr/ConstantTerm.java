/*
 * Operand term that refers to a global constant by numeric id; the id is read while loading and
 * resolved to a Constant object afterwards through the owning expression's constant collection.
 */
package inform.agent.expr;

import inform.adt.taggedio.TaggedReader;
import inform.agent.scripts.Constant;

import java.io.IOException;

public class ConstantTerm extends Term {
    public ConstantTerm(Expression expression) {
        super(expression);
    }

    public final Term createClone(Expression expression) {
        ConstantTerm o = new ConstantTerm(expression);
        o.constId = constId;
        o.constant = constant;
        return o;
    }

    public Expression.Priority getPriority() {
        return Expression.Priority.OPERAND;
    }

    public Expression.Token getToken() {
        return Expression.Token.globalConst;
    }

    public void loadTag(TaggedReader in) throws IOException {
        switch (in.getCurrentTag()) {
            case 10:
                constId = in.getInt();
                break;
        }
        // The parent class also sees every tag, including tag 10 after it has been read here.
        super.loadTag(in);
    }

    public void afterLoad() {
        // Must run after loadTag has set constId, since the lookup uses it.
        constant = expression.getConstants().get(constId);
    }

    public int getConstId() {
        return constId;
    }

    public Constant getConstant() {
        return constant;
    }

    public void setConstant(Constant constant) {
        this.constant = constant;
    }

    protected int constId;
    protected Constant constant = null;
}
