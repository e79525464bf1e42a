/*
 * Turns the tokens from an ExpressionTokenizer into an AbstractSyntaxTreeNode tree by recursive
 * descent with one token of lookahead. currentToken is read in the constructor and advanced only
 * by skipToken. The calc methods run from the lowest precedence (addition) down to basicOperand,
 * so '*' and '/' bind tighter than '+' and '-'. Each level's loop builds a left-associative chain.
 * Variable nodes receive the resolver given at construction, and parseExpression returns as soon
 * as the top-level expression ends.
 */
package inform.agent.schemes.converters.vsdx.evaluator;

import inform.agent.schemes.converters.vsdx.evaluator.resolvers.VariableResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Функции семейства calc* разбирают токены в AbstractSyntaxTreeNode. Например,
 * calcExpression(), calcAddition(), calcMultiplication()... Успешный вызов parseExpression()
 * возвращает AbstractSyntaxTreeNode, который можно сохранить или использовать для вычислений.
 */
public class ExpressionParser {

    private final ExpressionTokenizer et;
    private Token currentToken;
    VariableResolver resolverForVariables;

    public ExpressionParser(ExpressionTokenizer et, VariableResolver resolver) throws Exception {
        this.et = et;
        // The first token is read here so that isOfType can inspect currentToken on the first
        // parse call; tokenizer exceptions propagate out of the constructor.
        currentToken = et.nextToken();
        resolverForVariables = resolver;
    }

    public AbstractSyntaxTreeNode parseExpression() throws Exception {
        return calcExpression();
    }

    /**
     * Пропустить текущий токен
     *
     * @return Пропускаемый токен
     * @throws Exception Если типы не совпадают
     */
    private Token skipToken(Token.Type... tokenTypes) throws Exception {
        Token current = currentToken;
        // When no types are passed, any token is consumed; when the check fails, the message names
        // only the first expected type.
        if (tokenTypes.length != 0 &&
                !isOfType(tokenTypes)) {
            throw new Exception("Неожиданный тип токена (" + current.type.toString()
                    + "), ожидался: " + tokenTypes[0].toString());
        }

        currentToken = et.nextToken();
        return current;
    }

    /**
     * Проверить, принадлежит ли токен к заданному типу
     */
    private boolean isOfType(Token.Type... tokenTypes) {
        // This is true when the current token's type equals any of the listed types.
        return Arrays.stream(tokenTypes).filter(t -> t == currentToken.type)
                .findFirst()
                .orElse(null) != null;
    }

    private AbstractSyntaxTreeNode calcExpression() throws Exception {
        return calcAddition();
    }

    /**
     * Разобрать выражение сложения
     */
    private AbstractSyntaxTreeNode calcAddition() throws Exception {
        AbstractSyntaxTreeNode nodeLeft = calcMultiplication();
        // Chaining keeps evaluation left to right: "8-3-2" becomes (8-3)-2 = 3, not 8-(3-2) = 7.
        while (isOfType(Token.Type.Addition, Token.Type.Subtraction)) {
            Token op = skipToken(Token.Type.Addition, Token.Type.Subtraction);
            AbstractSyntaxTreeNode rightNode = calcMultiplication();
            // The operator character is taken from the token text, which is a single character for
            // these types.
            nodeLeft = new AbstractSyntaxTreeNode.AstElementaryOperationNode(op.value.charAt(0), nodeLeft, rightNode);
        }

        return nodeLeft;
    }

    /**
     * Разобрать выражение умножения
     */
    private AbstractSyntaxTreeNode calcMultiplication() throws Exception {
        AbstractSyntaxTreeNode nodeLeft = basicOperand();
        while (isOfType(Token.Type.Multiplication, Token.Type.Division)) {
            Token op = skipToken(Token.Type.Multiplication, Token.Type.Division);
            AbstractSyntaxTreeNode rightNode = basicOperand();
            nodeLeft = new AbstractSyntaxTreeNode.AstElementaryOperationNode(op.value.charAt(0), nodeLeft, rightNode);
        }

        return nodeLeft;
    }

    /*!
     *  \brief Parse factor primary := '(' expression ')' | identifier | number |
     *  function call
     *
     *  Токен по очереди проверяется на допустимые формы. Если найден правильный токен,
     *  для его представления создается новый узел. Любые подвыражения в скобках
     *  передаются calcExpression()
     *
     *  \return A valid parse tree
     */
    private AbstractSyntaxTreeNode basicOperand() throws Exception {
        AbstractSyntaxTreeNode root = null;

        // The alternatives are tried in a fixed order: bracket, number, variable, then function
        // name.
        if (isOfType(Token.Type.OpeningBracket)) {
            skipToken(Token.Type.OpeningBracket);
            root = calcExpression();
            // This throws if the bracketed expression is not followed by ')'.
            skipToken(Token.Type.ClosingBracket);
        } else if (isOfType(Token.Type.Number)) {
            Token num = skipToken(Token.Type.Number);
            // The token text may carry a sign or exponent, such as "-2" at the start of an
            // expression, and Double.parseDouble reads it directly.
            root = new AbstractSyntaxTreeNode.AstNumberNode(Double.parseDouble(num.value));
        } else if (isOfType(Token.Type.Variable)) {
            Token variable = skipToken(Token.Type.Variable);
            root = new AbstractSyntaxTreeNode.AstVariableNode(variable.value, resolverForVariables);
        } else if (isOfType(Token.Type.Function)) {
            Token function = skipToken(Token.Type.Function);
            skipToken(Token.Type.OpeningBracket);
            List<AbstractSyntaxTreeNode> functionArguments = new ArrayList<>();
            // At least one argument is required: for "f()", calcExpression reaches ')' in
            // basicOperand and throws.
            functionArguments.add(calcExpression());
            // Only commas at this nesting level split arguments, because nested calls and brackets
            // consume their own commas during recursion.
            while (isOfType(Token.Type.Comma)) {
                skipToken(Token.Type.Comma);
                functionArguments.add(calcExpression());
            }
            skipToken(Token.Type.ClosingBracket);
            root = new AbstractSyntaxTreeNode.AstFunctionCallNode(function.value, functionArguments);
        } else {
            // Any other token, including EOF, a comma or a stray operator, makes the expression
            // invalid.
            throw new Exception("Некорректное выражение");
        }
        return root;
    }
}
