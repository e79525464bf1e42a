/*
 * Represents punctuation within an expression: a symbol id for a left brace, right brace or comma,
 * each mapped to its parser Token by setSymbolId. The id comes from the symbol-kind tag during
 * Term.load or from the two-argument constructor. Priority is always NONE, since these terms only
 * structure the expression.
 */
package inform.agent.expr;

import inform.adt.taggedio.TaggedReader;
import inform.agent.expr.Expression.Priority;
import inform.agent.expr.Expression.Token;

import java.io.IOException;

public class SymbolTerm extends Term {

    public SymbolTerm(Expression expr) {
        super(expr);
    }

    public SymbolTerm(Expression expr, int symbolId) {
        super(expr);
        // Sets the token immediately, so the term is usable without loading.
        setSymbolId(symbolId);
    }

    @Override
    public final Term createClone(Expression expr) {
        SymbolTerm t = new SymbolTerm(expr);
        // Copies token directly, so the clone matches even for an unmapped id; inherited id, name
        // and ignored keep their defaults.
        t.token = token;
        t.symbolId = symbolId;
        return t;
    }

    @Override
    public Priority getPriority() {
        return Priority.NONE;
    }

    @Override
    public Token getToken() {
        return token;
    }

    @Override
    public void loadTag(TaggedReader in) throws IOException {
        switch (in.getCurrentTag()) {
            case TAG_ELEMENT_SYMBOL_KIND:
                setSymbolId(in.getInt());
                break;
            default:
                super.loadTag(in);
                break;
        }
    }

    @Override
    public void afterLoad() {
    }

    public int getSymbolId() {
        return symbolId;
    }

    /**
     * Value 2 yields comma. Value 3 (SYNBOL_SPACE), -1 and any other unlisted value yield
     * Token.invalid, while symbolId still holds the value given.
     */
    public void setSymbolId(int symbolId) {
        this.symbolId = symbolId;
        switch (this.symbolId) {
            case SymbolTerm.SYNBOL_LEFT_BRACE:
                token = Token.openBrace;
                break;
            case SymbolTerm.SYNBOL_RIGHT_BRACE:
                token = Token.closeBrace;
                break;
            case SymbolTerm.SYNBOL_COMMA:
                token = Token.comma;
                break;
            default:
                token = Token.invalid;
                break;
        }
    }

    protected Token token = Token.invalid;
    protected int symbolId = -1;

    public static final int SYNBOL_LEFT_BRACE = 0;
    public static final int SYNBOL_RIGHT_BRACE = 1;
    /**
     * Private, so outside code cannot name this constant and produces a comma only by passing 2 or
     * loading it from input.
     */
    private static final int SYNBOL_COMMA = 2;
    /**
     * Has no case in setSymbolId, so a space symbol yields Token.invalid.
     */
    @SuppressWarnings("UnusedDeclaration")
    private static final int SYNBOL_SPACE = 3;
}
