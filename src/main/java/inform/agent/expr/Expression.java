/*
 * Holds an expression as a flat ordered list of terms and compiles it into a tree of evaluators
 * built by the subclass factories. The list is filled from a tagged stream, or by inserting new
 * terms before existing ones. Loading creates terms by their stored element type and groups the
 * terms found between condition block tags into a block term. Compilation is a recursive descent
 * over the list through one shared Parser cursor: each level handles one Priority, from OR down to
 * MUL, and takes its operands from the next level. The bottom level, compileToken, handles
 * operands, functions, parentheses, unary signs and inline terms, and scripts can look up terms by
 * name through get.
 */
package inform.agent.expr;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.agent.db.types.DataType;
import inform.agent.scripts.Constant;
import inform.agent.scripts.Constants;
import inform.agent.scripts.Parameter;
import inform.agent.scripts.ParametersList;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.ListIterator;

import org.mozilla.javascript.Scriptable;

/**
 * Выражение (условие или вычисляемое значение), загружаемое
 * из сохраненных данных и компилируемое в вычислитель.
 */
public abstract class Expression<Evaluator extends AbstractEvaluator> extends SmartScriptableObject {

    /**
     * Ordered from loosest to tightest binding; each compile method consumes only terms whose
     * priority matches its level, so OR joins results of the AND level and so on down to MUL,
     * while OPERAND and FUNCTION terms are handled in compileToken and any other priority falls to
     * its token-based default branch.
     */
    public enum Priority {
        NONE,
        OR,
        AND,
        NOT,
        COMPARE,
        ADD,
        MUL,
        OPERAND,
        FUNCTION
    }

    /**
     * Список токенов элементов выражения.
     */
    public enum Token {
        /**
         * compileToken branches on openBrace, add, sub and inline tokens, and function parsing
         * looks for openBrace, closeBrace and comma.
         */
        invalid,
        skip,
        nop,
        or,
        and,
        not,
        equal,
        notEqual,
        less,
        lessEqual,
        greater,
        greaterEqual,
        like,
        notLike,
        startWith,
        notStartWith,
        fastFilter,
        conditionBlock,
        add,
        sub,
        mul,
        div,
        mod,
        inline,
        openBrace,
        closeBrace,
        comma,
        field,
        globalConst,
        param,
        value,
        functionAbs,
        functionTrim,
        functionRoundTo,
        functionTrunc,
        functionToNumber,
        functionNumberToString,
        functionMax,
        functionMin,
        functionRegexpSubstr,
        functionAddSeparators,
        functionDateOf,
        functionDaysBetween,
        functionMonthsBetween,
        functionAddMonths,
        functionAddDays,
        functionToDate,
        functionTruncDateYear,
        functionTruncDateMonth,
        functionTruncDateQuarter,
        functionTruncDateHour,
        functionTruncDateWeek,
        functionDayOf,
        functionMonthOf,
        functionQuarterOf,
        functionYearOf,
        functionHourOf,
        functionMinuteOf,
        functionSecondOf,
        functionNVL,
        functionBlobSize,
        functionCase,
        functionWhen,
        functionExists,
        functionPrior,
        functionAgrSum,
        functionAgrAvg,
        functionAgrCount,
        functionAgrCountAll,
        functionAgrMin,
        functionAgrMax,
        datasourceProperty,
        functionDateValue,
        functionMonthEndDate
    }

    /**
     * Создает выражение в заданной области видимости.
     */
    public Expression(final Scriptable scope) {
        super();
        // A null scope leaves the parent scope unset, so an expression can be created before it is
        // attached to a script scope.
        if (scope != null) {
            setParentScope(scope);
        }
    }

    /**
     * Возвращает список констант, доступных в данном выражении.
     */
    public abstract Constants getConstants();

    /**
     * Возвращает список параметров, используемых в данном выражении.
     */
    public abstract ParametersList getParameters();

    /**
     * Supplies the evaluator used for empty parentheses, as in (), or for parentheses whose term
     * reports isIgnored.
     */
    public abstract Evaluator createIgnored();

    /**
     * Joins two evaluators that stand side by side through inline terms with no operator between
     * them; used by compileToken and compileInline.
     */
    public abstract Evaluator createNOP(Evaluator left, Evaluator right);

    /**
     * Leaf evaluator for a single term: operands, function heads and inline terms.
     */
    public abstract Evaluator createEvaluator(Term op);

    /**
     * Unary evaluator, used for NOT, unary minus and non-ignored parentheses wrapping their
     * content.
     */
    public abstract Evaluator createEvaluator(Term op, Evaluator operand);

    /**
     * Binary evaluator for an OR, AND, compare, add or multiply term with its two already compiled
     * sides.
     */
    public abstract Evaluator createEvaluator(Term op, Evaluator left, Evaluator right);

    /**
     * Cursor shared by all compile levels; current is the term being examined and becomes null
     * once the list is exhausted.
     */
    protected static class Parser {

        final ArrayList<Term> expr;
        final ListIterator<Term> it;
        public Term current;

        /**
         * Primes current with the first term, so an empty list starts with current null.
         */
        public Parser(ArrayList<Term> expr) {
            this.expr = expr;
            this.it = expr.listIterator();
            next();
        }

        /**
         * Tells whether terms remain beyond current, not whether current itself is set.
         */
        public boolean hasNext() {
            return it.hasNext();
        }

        /**
         * Moves to the following term and returns it, or sets and returns null at the end, so
         * callers test the result instead of catching NoSuchElementException.
         */
        public Term next() {
            if (it.hasNext()) {
                current = it.next();
            } else {
                current = null;
            }

            return current;
        }

    }

    /**
     * Создает экземпляр соответствующего типа.
     */
    protected Term createTerm(final int termType) {
        // Maps a stored element type code to a new term of the matching class; decoration elements
        // give null so load skips their data, while inline elements and any unknown code throw.
        switch (termType) {

            case eekField:
                return new FieldTerm(this);
            case eekConst:
                return new ValueTerm(this);
            case eekGlobalConst:
                return new ConstantTerm(this);
            case eekParam:
                return new ParameterTerm(this);
            case eekFunc:
                return new FunctionTerm(this);
            case eekOperation:
                return new OperationTerm(this);
            case eekSymbol:
                return new SymbolTerm(this);

            case eekDecor:
                return null;

            case eekInline:
                throw new IllegalStateException();

            case eekDsProp:
                return new DatasourcePropertyTerm(this);

            default:
                throw new IllegalStateException( "Неизвестный тип элемента выражения (term: " + termType + ")");
        }
    }

    /**
     * Загружает содержимое выражения из потока тегов.
     */
    public void load(final TaggedReader in) throws IOException {

        // Open condition block; while it is set, loaded terms go into the block instead of the
        // top-level list.
        ConditionBlockTerm block = null;

        Term term;
        TaggedReader reader;
        int termId;

        // Tags are handled in stream order, so a block start must come before its terms and its
        // operation tags, and the end tag closes it; tags not listed below are ignored.
        while (in.next()) {

            switch (in.getCurrentTag()) {

                case TAG_ELEMENT_TYPE:
                    termId = in.getInt();

                    if ((term = createTerm(termId)) != null) {
                        // Each term reads its own nested tagged stream.
                        reader = in.getStreamReader(202);

                        term.load(reader);

                        if (block != null) {
                            block.addTerm(term);
                        } else {
                            expr.add(term);
                        }
                    } else {
                        // Skips the data of a decoration element so no term is added for it.
                        in.skip();
                    }
                    break;

                case TAG_ELEMENT_CONDITION_BLOCK:
                    // The block is added to the top-level list where it starts, so it keeps its
                    // place among the surrounding terms.
                    block = new ConditionBlockTerm(in.getInt(), this);
                    expr.add(block);
                    break;

                case TAG_ELEMENT_CONDITION_BLOCK_OP:

                    // Operation and range tags that arrive outside an open block are ignored.
                    if (block != null) {
                        block.setOperationId(in.getInt());
                    }
                    break;

                case TAG_ELEMENT_CONDITION_BLOCK_RANGE:

                    if (block != null) {
                        block.setOperationRangeId(in.getInt());
                    }
                    break;

                case TAG_ELEMENT_CONDITION_BLOCK_END:
                    block = null;
                    break;
            }
        }
    }

    /**
     * Вызывает компоненты для проведения инициализации после загрузки.
     */
    public void afterLoad() {
        // Only terms held directly in the list are visited; this includes condition block terms
        // but not the terms added to them.
        for (Term term : expr) {
            term.afterLoad();
        }
    }

    /**
     * Возвращает <code>true</code>, если в выражении имеется один
     * или более, элементов класса <code>FieldTerm</code>.
     */
    public boolean hasBindedData() {

        // Scans the top-level list only, so a field added to a condition block is not found by
        // this loop.
        for (Term term : expr) {
            if (term instanceof FieldTerm) {
                return true;
            }
        }

        return false;
    }

    /**
     * Add value term before specified term.
     */
    public Term addValue(final Term term, DataType type, Object value) throws IOException {

        // The term must be in the list: indexOf returns -1 otherwise and ArrayList.add then throws
        // IndexOutOfBoundsException. The new term goes just before it, shifting the given term one
        // place right.
        int index = expr.indexOf(term);

        ValueTerm valueTerm = (ValueTerm) createTerm(eekConst);
        valueTerm.setValue(type, value);

        expr.add(index, valueTerm);

        return valueTerm;
    }

    /**
     * Inserts a parameter or constant term for arg just before term and returns it; any other
     * argument, including null, returns null and leaves the list unchanged, and the same indexOf
     * precondition as in addValue applies.
     */
    protected Term createObjectArg(final Term term, final Object arg) throws Exception {

        if (arg instanceof Parameter) {
            Parameter parameter = (Parameter) arg;
            ParameterTerm parameterTerm = new ParameterTerm(this);
            parameterTerm.setParameter(parameter);

            int index = expr.indexOf(term);
            expr.add(index, parameterTerm);

            return parameterTerm;

        } else if (arg instanceof Constant) {

            Constant constant = (Constant) arg;
            ConstantTerm constantTerm = new ConstantTerm(this);
            constantTerm.setConstant(constant);

            int index = expr.indexOf(term);
            expr.add(index, constantTerm);

            return constantTerm;
        }

        return null;
    }

    @Override
    public Object get(final String name, final Scriptable start) {

        // Script lookup returns the first term whose name matches, so with duplicate names the
        // earlier term wins; only after that does the normal property lookup apply.
        for (Term t : expr) {
            if (name.equals(t.getName())) {
                return t;
            }
        }

        return super.get(name, start);
    }

    public Term createOperator(final Term term, final String op) throws IOException {

        // An unrecognized operator string leaves the list unchanged and returns null.
        int index = expr.indexOf(term);

        Term opTerm = null;

        // Each supported operator string maps to an OperationTerm with its own fixed id, for
        // example "<=" gives id 6.
        if ("+".equals(op)) {
            opTerm = new OperationTerm(0, this);
        } else if ("-".equals(op)) {
            opTerm = new OperationTerm(1, this);
        } else if ("*".equals(op)) {
            opTerm = new OperationTerm(2, this);
        } else if ("/".equals(op)) {
            opTerm = new OperationTerm(3, this);
        } else if ("%".equals(op)) {
            opTerm = new OperationTerm(4, this);
        } else if ("<".equals(op)) {
            opTerm = new OperationTerm(5, this);
        } else if ("<=".equals(op)) {
            opTerm = new OperationTerm(6, this);
        } else if (">".equals(op)) {
            opTerm = new OperationTerm(7, this);
        } else if (">=".equals(op)) {
            opTerm = new OperationTerm(8, this);
        } else if ("=".equals(op)) {
            opTerm = new OperationTerm(9, this);
        } else if ("&&".equals(op)) {
            opTerm = new OperationTerm(10, this);
        } else if ("||".equals(op)) {
            opTerm = new OperationTerm(11, this);
        } else if ("!".equals(op)) {
            opTerm = new OperationTerm(12, this);
        } else if ("!=".equals(op)) {
            opTerm = new OperationTerm(13, this);
        } else if ("@".equals(op)) {
            opTerm = new OperationTerm(14, this);
        }

        if (opTerm != null) {
            expr.add(index, opTerm);
        }

        return opTerm;
    }

    /**
     * Элементы выражения.
     */
    protected final ArrayList<Term> expr = new ArrayList<Term>();

    /**
     * Element type codes read after TAG_ELEMENT_TYPE and dispatched by createTerm.
     */
    protected static final int eekField = 1;
    protected static final int eekConst = 2;
    protected static final int eekGlobalConst = 3;
    protected static final int eekParam = 4;
    protected static final int eekFunc = 5;
    protected static final int eekOperation = 6;
    protected static final int eekSymbol = 7;
    protected static final int eekDecor = 8;
    protected static final int eekInline = 9;
    protected static final int eekDsProp = 10;

    /**
     * Тип элемента выражения.
     */
    private static final int TAG_ELEMENT_TYPE = 1;
    /**
     * Начало универсального блока условий.
     */
    private static final int TAG_ELEMENT_CONDITION_BLOCK = 2;
    /**
     * Операция применительно к полю.
     */
    private static final int TAG_ELEMENT_CONDITION_BLOCK_OP = 3;
    /**
     * Операция диапазона полей.
     */
    private static final int TAG_ELEMENT_CONDITION_BLOCK_RANGE = 6;
    /**
     * Конец блока условий.
     */
    private static final int TAG_ELEMENT_CONDITION_BLOCK_END = 4;

    //------------------------------------------- компилятор выражений ---------------------------------------------------

    /**
     * Компилирует выражение.
     */
    public Evaluator compile() {
        // An empty list compiles to null, so callers must handle a missing evaluator.
        if (expr.isEmpty()) {
            return null;
        }

        Parser it = new Parser(expr);
        if (it.current == null) {
            return null;
        }

        // Starts at the loosest level; compile does not check that the parser reached the end of
        // the list.
        return compileOr(it);
    }

    /**
     * Compiles a sub-expression from a parser positioned by the caller and leaves it at the first
     * term not consumed.
     */
    public Evaluator compile(final Parser it) {
        return compileOr(it);
    }

    /**
     * Left associative: a || b || c becomes or(or(a, b), c). If the right side does not compile,
     * the operator is still consumed and the left result is returned as it stands.
     */
    protected Evaluator compileOr(final Parser it) {

        Term term;
        Evaluator result = compileAnd(it);
        if (result == null) {
            return null;
        }

        while (it.hasNext()) {

            // Stops at the first term that is not an OR operator and leaves it as current for the
            // caller.
            if (((term = it.current) == null) || (term.getPriority() != Priority.OR)) {
                return result;
            }
            it.next();

            Evaluator right = compileAnd(it);
            if (right == null) {
                return result;
            }

            result = createEvaluator(term, result, right);
        }

        return result;
    }

    /**
     * Same scheme as compileOr for AND terms, which bind tighter, so a || b && c gives or(a,
     * and(b, c)).
     */
    protected Evaluator compileAnd(final Parser it) {

        Term term;

        Evaluator result = compileNot(it);
        if (result == null) {
            return null;
        }

        while (it.hasNext()) {

            if ((((term = it.current) == null)) || (term.getPriority() != Priority.AND)) {
                return result;
            }
            it.next();

            Evaluator right = compileNot(it);
            if (right == null) {
                return result;
            }

            result = createEvaluator(term, result, right);
        }

        return result;
    }

    /**
     * NOT is a prefix operator handled recursively, so !!a gives not(not(a)); if nothing compiles
     * after the operator, the whole NOT returns null.
     */
    protected Evaluator compileNot(final Parser it) {

        Evaluator result;
        Term term;

        if (((term = it.current) != null) && (term.getPriority() == Priority.NOT)) {
            it.next();
            if ((result = compileNot(it)) == null) {
                return null;
            }

            result = createEvaluator(term, result);
            return result;

        } else {

            return compileCompare(it);
        }
    }

    /**
     * Comparisons chain left to right, so a < b < c gives compare(compare(a, b), c).
     */
    protected Evaluator compileCompare(final Parser it) {

        Evaluator result;
        Term term;

        result = compileAddSub(it);
        if (result == null) {
            return null;
        }

        while (it.hasNext()) {

            if (((term = it.current) == null) || (term.getPriority() != Priority.COMPARE)) {
                return result;
            }
            it.next();

            Evaluator right = compileAddSub(it);
            if (right == null) {
                return result;
            }

            result = createEvaluator(term, result, right);
        }

        return result;
    }

    /**
     * Example a + b * c: compileMulDiv returns a because + is not MUL, the + is consumed, and the
     * next compileMulDiv builds mul(b, c), which gives add(a, mul(b, c)).
     */
    protected Evaluator compileAddSub(final Parser it) {

        Term term;
        Evaluator result = compileMulDiv(it);
        if (result == null) {
            return null;
        }

        while (it.hasNext()) {

            if (((term = it.current) == null) || (term.getPriority() != Priority.ADD)) {
                return result;
            }
            it.next();

            Evaluator right = compileMulDiv(it);
            if (right == null) {
                return result;
            }

            result = createEvaluator(term, result, right);
        }

        return result;
    }

    /**
     * Tightest binary level; its operands come from compileToken, so in a * -b the minus is
     * compiled as unary.
     */
    protected Evaluator compileMulDiv(final Parser it) {

        Evaluator result;
        Term term;

        result = compileToken(it);
        if (result == null) {
            return null;
        }

        while (it.hasNext()) {

            if (((term = it.current) == null) || (term.getPriority() != Priority.MUL)) {
                return result;
            }

            it.next();

            Evaluator right = compileToken(it);
            if (right == null) {
                return result;
            }

            result = createEvaluator(term, result, right);
        }

        return result;
    }

    /**
     * Returns null when current does not start an operand, such as a comma or a closing brace; the
     * upper levels treat that null as the end of their operand.
     */
    protected Evaluator compileToken(final Parser it) {
        Evaluator result;
        Term term;

        // The loop repeats only after a leading +, which is dropped.
        for (term = it.current; term != null; ) {

            switch (term.getPriority()) {

                case OPERAND: {
                    // Advances past the operand before building its evaluator, then absorbs any
                    // inline terms that follow it.
                    it.next();

                    result = createEvaluator(term);
                    return compileInline(result, it);
                }

                // Function call: the head term must be followed by an opening brace. For f(a, b),
                // a compiles and is added as an argument, compileOr then stops at the comma and
                // returns null, the comma is consumed, b is added, and the null at the closing
                // brace ends the call.
                case FUNCTION: {
                    Evaluator function = createEvaluator(term);
                    term = it.next();

                    if ((term == null) || (term.getToken() != Token.openBrace)) {
                        throw new InformException( "В выражении отсутствует открывающая скобка перед функцией");
                    } else {
                        term = it.next();
                    }

                    // цикл на аргументы
                    for (; ; ) {

                        // A null result means the current term starts no argument, so it must be a
                        // comma or the closing brace.
                        if ((result = compileOr(it)) == null) {
                            // завершающий аргумент или ошибка
                            if (it.current == null) {
                                throw new InformException( "В выражении отсутствует закрывающая скобка");
                            }

                            if (it.current.getToken() == Token.closeBrace) {
                                it.next();
                                result = compileInline(function, it);
                                return result;

                            } else {

                                if (it.current.getToken() == Token.comma) {
                                    it.next();
                                } else {
                                    throw new InformException( "В выражении отсутствует закрывающая скобка");
                                }
                            }
                        } else {

                            // добавляем Evaluator аргумента в коллекцию
                            function.addArgument(result);
                        }
                    }
                }

                default: {
                    switch (term.getToken()) {
                        // Parenthesized group: the content is compiled from the loosest level, and
                        // the closing brace is required.
                        case openBrace:
                            it.next();

                            // пустое значение скобок - это ok
                            result = compileOr(it);

                            if ((it.current == null) || (it.current.getToken() != Token.closeBrace)) {
                                throw new InformException( "В выражении отсутствует закрывающая скобка");
                            }
                            it.next();

                            // Empty or ignored parentheses still yield an evaluator through
                            // createIgnored, so a well-formed group never returns null.
                            if ((result != null) && (term.isIgnored() == false)) {

                                result = createEvaluator(term, result);
                            } else {
                                result = createIgnored();
                            }

                            return compileInline(result, it);

                        case add:
                            // лишнее +
                            term = it.next();
                            continue;

                        case sub:
                            // Unary minus applies to a single token and skips compileInline, so -a
                            // * b gives mul(neg(a), b).
                            it.next();

                            if ((result = compileToken(it)) == null) {
                                return null;
                            }

                            result = createEvaluator(term, result);
                            return result;

                        case inline:
                            // An inline term followed by anything other than an operation term is
                            // joined to the next token with createNOP; if that token does not
                            // compile, the inline evaluator stands alone.
                            it.next();

                            if ((it.current != null) && ((it.current instanceof OperationTerm) == false)) {

                                result = createEvaluator(term);
                                Evaluator right = compileToken(it);
                                if (right != null) {
                                    result = createNOP(result, right);
                                }

                            } else {
                                result = createEvaluator(term);
                            }

                            return compileInline(result, it);

                        // A closing brace, a comma or any other term ends the operand with null.
                        default:
                            return null;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Absorbs a run of inline terms after an operand, so x, inline, y gives nop(nop(x, inline),
     * y). The run stops at the end of the list, at an operation term, or when a token does not
     * compile.
     */
    protected Evaluator compileInline(final Evaluator evaluator, final Parser it) {

        Evaluator result = evaluator;

        while ((it.current != null) && (it.current.getToken() == Token.inline)) {

            Evaluator right = createEvaluator(it.current);
            result = createNOP(result, right);

            it.next();

            if (it.current == null) {
                // опа, напоследок *
                break;
            }

            // Two inline terms in a row: the second one is handled by the next pass of the loop.
            if (it.current.getToken() == Token.inline) {
                // двойное *, визуально пустой объект внутри
                continue;
            }

            // An operation term belongs to the enclosing level, so it is left as current.
            if (it.current instanceof OperationTerm) {
                break;
            }

            if ((right = compileToken(it)) == null) {
                // ошибка
                break;
            }

            result = createNOP(result, right);
        }

        return result;
    }

    /**
     * Shared operation term with id -1 and no owning expression, common to all instances.
     */
    protected static final OperationTerm nopOperation = new OperationTerm(-1, null);
}
