/*
 * Represents an operator inside an expression: the operation id chooses both the parser Token and
 * the Priority used to rank it, and setOperationId keeps the two in step. A range id and an "any"
 * flag travel alongside; they are stored and cloned but not interpreted here. Terms are filled
 * through Term.load, which passes each tag to loadTag, or by the constructors, which call
 * setOperationId at once.
 */
package inform.agent.expr;

import inform.adt.taggedio.TaggedReader;
import inform.agent.expr.Expression.Priority;
import inform.agent.expr.Expression.Token;

import java.io.IOException;

public class OperationTerm extends Term {

    public OperationTerm(Expression expr) {
        super(expr);
    }

    /**
     * Token and priority are ready as soon as construction ends, with no load step.
     */
    public OperationTerm(int operationId, Expression expr) {
        super(expr);
        setOperationId(operationId);
    }

    /**
     * elementId becomes the inherited id that Term.loadTag would otherwise read from the id tag.
     */
    public OperationTerm(int elementId, int operationId, Expression expr) {
        super(expr);
        this.id = elementId;
        setOperationId(operationId);
    }

    @Override
    public final Term createClone(Expression expr) {
        OperationTerm o = new OperationTerm(expr);
        o.operationId = operationId;
        o.rangeId = rangeId;
        o.any = any;
        o.token = token;
        o.priority = priority;
        return o;
    }

    @Override
    public Token getToken() {
        return token;
    }

    @Override
    public Priority getPriority() {
        return priority;
    }

    @Override
    public void loadTag(TaggedReader in) throws IOException {
        switch (in.getCurrentTag()) {
            // Passing through setOperationId updates token and priority together with the id.
            case TAG_ELEMENT_OPERATION_KIND:
                setOperationId(in.getInt());
                break;
            case TAG_ELEMENT_OPERATION_RANGE:
                // Stored as read; the opRange constants below name the expected values.
                rangeId = in.getInt();
                break;
            case TAG_ELEMENT_OPERATION_RANGE_ANY:
                // Only the presence of the tag matters; no value is read, and nothing during
                // loading sets the flag back to false.
                any = true;
                break;
            default:
                super.loadTag(in);
                break;
        }
    }

    @Override
    public void afterLoad() {
    }

    public int getOperationId() {
        return operationId;
    }

    /**
     * Looks up the pair for the id, for example opDiv (3) gives div with MUL and opOr (11) gives
     * or with OR. Ids with no case, such as opBetween (18) and opBetweenInclusive (19), get
     * Token.invalid while priority keeps its previous value, which is NONE on a new term.
     */
    public void setOperationId(int id) {
        this.operationId = id;
        switch (this.operationId) {
            // The literal -1 equals opNOP; the term acts as a no-op with the lowest priority.
            case -1:
                token = Token.nop;
                priority = Priority.NONE;
                break;
            case OperationTerm.opPlus:
                token = Token.add;
                priority = Priority.ADD;
                break;
            case OperationTerm.opMinus:
                token = Token.sub;
                priority = Priority.ADD;
                break;
            case OperationTerm.opMulti:
                token = Token.mul;
                priority = Priority.MUL;
                break;
            case OperationTerm.opDiv:
                token = Token.div;
                priority = Priority.MUL;
                break;
            case OperationTerm.opPerc:
                token = Token.mod;
                priority = Priority.MUL;
                break;

            case OperationTerm.opLess:
                token = Token.less;
                priority = Priority.COMPARE;
                break;
            case OperationTerm.opLessEqual:
                token = Token.lessEqual;
                priority = Priority.COMPARE;
                break;
            case OperationTerm.opMore:
                token = Token.greater;
                priority = Priority.COMPARE;
                break;
            case OperationTerm.opMoreEqual:
                token = Token.greaterEqual;
                priority = Priority.COMPARE;
                break;
            case OperationTerm.opEqual:
                token = Token.equal;
                priority = Priority.COMPARE;
                break;
            case OperationTerm.opAnd:
                token = Token.and;
                priority = Priority.AND;
                break;
            case OperationTerm.opOr:
                token = Token.or;
                priority = Priority.OR;
                break;
            case OperationTerm.opNot:
                token = Token.not;
                priority = Priority.NOT;
                break;
            case OperationTerm.opNotEqual:
                token = Token.notEqual;
                priority = Priority.COMPARE;
                break;
            case OperationTerm.opLike:
                token = Token.like;
                priority = Priority.COMPARE;
                break;
            case OperationTerm.opNotLike:
                token = Token.notLike;
                priority = Priority.COMPARE;
                break;
            case OperationTerm.opStartWith:
                token = Token.startWith;
                priority = Priority.COMPARE;
                break;
            case OperationTerm.opNotStartWith:
                token = Token.notStartWith;
                priority = Priority.COMPARE;
                break;

            case OperationTerm.opFastFilter:
                token = Token.fastFilter;
                priority = Priority.COMPARE;
                break;

            // Only the token is reset here; priority is left as it was.
            default:
                token = Token.invalid;
                break;
        }
    }

    public int getRangeId() {
        return rangeId;
    }

    public void setRangeId(int rangeId) {
        this.rangeId = rangeId;
    }

    public boolean isAny() {
        return any;
    }

    /**
     * Private, yet createClone can assign it directly because the clone is of the same class.
     */
    private int operationId = -1;
    /**
     * 0 equals opRangeDefault.
     */
    protected int rangeId = 0;
    protected boolean any = false;
    protected Token token = Token.invalid;
    protected Priority priority = Priority.NONE;


    public static final int opNOP = -1;
    public static final int opPlus = 0;
    public static final int opMinus = 1;
    public static final int opMulti = 2;
    public static final int opDiv = 3;
    public static final int opPerc = 4;
    public static final int opLess = 5;
    public static final int opLessEqual = 6;
    public static final int opMore = 7;
    public static final int opMoreEqual = 8;
    public static final int opEqual = 9;
    public static final int opAnd = 10;
    public static final int opOr = 11;
    public static final int opNot = 12;
    public static final int opNotEqual = 13;
    public static final int opLike = 14;
    public static final int opNotLike = 15;
    public static final int opStartWith = 16;
    public static final int opNotStartWith = 17;
    public static final int opBetween = 18;
    public static final int opBetweenInclusive = 19;
    public static final int opFastFilter = 201;

    /**
     * Values for rangeId, set by the range tag or setRangeId; nothing in this class branches on
     * them.
     */
    public static final int opRangeDefault = 0;
    public static final int opDateRangeDMY = 1;
    public static final int opDateRangeMY = 2;
    public static final int opDateRangeQY = 3;
    public static final int opDateRangeY = 4;
    public static final int opStringCaseInsensitive = 5;

    public static final int opBoolRange2 = 6;
    public static final int opBoolRange3 = 7;
}
