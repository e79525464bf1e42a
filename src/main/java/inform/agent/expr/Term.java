/*
 * Abstract base for every element of an expression. Each term is bound to its owning expression,
 * which it also uses as its parent scope, and it reports a Token and Priority for the parser.
 * Loading is a fixed sequence: load walks the tagged stream and passes each tag to loadTag, where
 * subclasses handle their own tags and delegate the rest here; afterLoad is then called to resolve
 * references once all tags are read. The tag constants form one shared numbering that all
 * subclasses match against.
 */
package inform.agent.expr;

import inform.adt.taggedio.TaggedReader;
import inform.agent.expr.Expression.Priority;
import inform.agent.expr.Expression.Token;
import inform.common.SmartScriptableObject;

import java.io.IOException;

public abstract class Term extends SmartScriptableObject {

    /**
     * The parent scope and the expression are the same object, so script lookups from a term reach
     * its expression.
     */
    public Term(Expression expr) {
        setParentScope(expr);
        this.expression = expr;
    }

    public Expression getExpression() {
        return expression;
    }

    public abstract Token getToken();

    public abstract Priority getPriority();

    public abstract void afterLoad();

    public abstract Term createClone(Expression expr);

    /**
     * Handles only id and name; with no default branch, any other tag reaching here is skipped
     * without error.
     */
    protected void loadTag(TaggedReader in) throws IOException {
        switch (in.getCurrentTag()) {
            case TAG_ELEMENT_ID:
                this.id = in.getInt();
                break;
            case TAG_ELEMENT_NAME:
                this.name = in.getString();
                break;
        }
    }

    /**
     * Final, so every subclass loads the same way: read until next() reports no more tags,
     * dispatching each one through the overridable loadTag.
     */
    public final void load(TaggedReader in) throws IOException {
        while (in.next()) {
            loadTag(in);
        }
    }

    /**
     * Reads the same field as getIgnored.
     */
    public boolean isIgnored() {
        return ignored;
    }

    /**
     * Null is turned into an empty string, so getName never returns null through this setter.
     */
    public void setScriptName(String name) {
        if (name == null) {
            this.name = "";
        } else {
            this.name = name;
        }
    }

    @PropertyTag
    public String getName() {
        return name;
    }

    @PropertyTag
    public boolean getIgnored() {
        return ignored;
    }

    public void setIgnored(boolean ignored) {
        this.ignored = ignored;
    }


    /**
     * Set once in the constructor and shared with clones only if they are given the same
     * expression.
     */
    protected final Expression<AbstractEvaluator> expression;
    protected int id = 0;
    protected String name = "";
    protected boolean ignored = false;


    /**
     * Tag numbers read from the stream; each subclass's loadTag matches the subset that applies to
     * it.
     */
    protected static final int TAG_ELEMENT_ID = 1;
    protected static final int TAG_ELEMENT_NAME = 2;
    @SuppressWarnings("UnusedDeclaration")
    protected static final int TAG_ELEMENT_TAG = 3;
    protected static final int TAG_ELEMENT_OPERATION_KIND = 4;
    protected static final int TAG_ELEMENT_SYMBOL_KIND = 5;
    protected static final int TAG_ELEMENT_FUNCTION_ID = 6;
    protected static final int TAG_ELEMENT_CONSTANT_TEXT_VAL = 7;
    @SuppressWarnings("UnusedDeclaration")
    protected static final int TAG_ELEMENT_CONSTANT_IS_INSERT = 8;
    protected static final int TAG_ELEMENT_ARGUMENT_ASSIGN_TYPE = 9;
    protected static final int TAG_ELEMENT_ARGUMENT_GLOBAL_CONST_ID = 10;
    protected static final int TAG_ELEMENT_ARGUMENT_PARAM_ID = 11;
    protected static final int TAG_ELEMENT_ARGUMENT_DATASOURCE_ID = 12;
    protected static final int TAG_ELEMENT_ARGUMENT_FIELD_ID = 13;
    protected static final int TAG_ELEMENT_ARGUMENT_FIELD_ID_PATH = 14;
    @SuppressWarnings("UnusedDeclaration")
    protected static final int TAG_ELEMENT_CAPTION = 15;
    @SuppressWarnings("UnusedDeclaration")
    protected static final int TAG_ELEMENT_COLLAPSED = 16;
    protected static final int TAG_ELEMENT_CONSTANT_NUMBER_VAL = 17;
    protected static final int TAG_ELEMENT_CONSTANT_DATETIME_VAL = 18;
    protected static final int TAG_ELEMENT_CONSTANT_BOOL_VAL = 19;
    protected static final int TAG_ELEMENT_CONSTANT_IS_NULL = 20;
    protected static final int TAG_ELEMENT_CONSTANT_DATATYPE = 21;
    protected static final int TAG_ELEMENT_INSERT_VALUE = 25;
    protected static final int TAG_ELEMENT_OPERATION_RANGE = 26;
    protected static final int TAG_ELEMENT_OPERATION_RANGE_ANY = 27;
    protected static final int TAG_ELEMENT_CONSTANT_COLOR_VAL = 28;
    protected static final int TAG_ELEMENT_CONSTANT_FONT_STYLE = 29;
    protected static final int TAG_ELEMENT_DS_PROP_DATASOURCE_ID = 30;
    protected static final int TAG_ELEMENT_DS_PROP_PROP_ID = 31;
    protected static final int TAG_ELEMENT_ARGUMENT_SUB_ID = 32;
    protected static final int TAG_ELEMENT_FUNCTION_ARGS = 33;
}
