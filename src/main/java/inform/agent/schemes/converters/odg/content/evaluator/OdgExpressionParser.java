/*
 * Recursive-descent parser that turns the tokenizer's stream into an AbstractSyntaxTreeNode tree,
 * with one token of lookahead held in currentToken. parseExpression handles + and -,
 * calcMultiplication handles * and /, and basicOperand handles signs, brackets, numbers,
 * $-modifiers, calls and named constants. As a result, multiplication binds tighter and both
 * levels group left to right. Modifier values are looked up in the geometry while parsing, but
 * named constants are read only when the tree is evaluated.
 */
package inform.agent.schemes.converters.odg.content.evaluator;

import inform.agent.schemes.converters.odg.content.OdgEnhancedGeometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OdgExpressionParser
{
	private Token currentToken;
	private final OdgExpressionTokenizer oet;
	private final OdgEnhancedGeometry geometry;

	/**
	 * Reads the first token at once, so currentToken is set before any parse method runs.
	 */
	public OdgExpressionParser(OdgExpressionTokenizer oet, OdgEnhancedGeometry geometry) throws Exception
	{
		this.oet = oet;
		this.geometry = geometry;
		currentToken = oet.nextToken();
	}

	/**
	 * Consumes the current token if it matches one of the given types (or any type if none are
	 * given) and returns the consumed token. On a mismatch it throws, and the message names only
	 * the first expected type.
	 */
	private Token skipToken(Token.Type... types) throws Exception
	{
		Token current = currentToken;
		if (types.length == 0 || isOfType(types))
		{
			currentToken = oet.nextToken();
		}
		else
		{
			throw new Exception("Неожиданный тип токена (" + current.type.toString() + "), ожидался: " + types[0].toString());
		}

		return current;
	}

	/**
	 * Builds a left-leaning chain, so "8-2-1" becomes (8-2)-1 = 5. Parsing stops at the first
	 * token that cannot continue the expression, and anything after it is not read.
	 */
	public AbstractSyntaxTreeNode parseExpression() throws Exception
	{
		AbstractSyntaxTreeNode left = calcMultiplication();
		while (isOfType(Token.Type.Addition, Token.Type.Subtraction))
		{
			Token op = skipToken(Token.Type.Addition, Token.Type.Subtraction);
			AbstractSyntaxTreeNode right = calcMultiplication();
			left = new AbstractSyntaxTreeNode.AstElementaryOperationNode(op.value.charAt(0), left, right);
		}
		return left;
	}

	private AbstractSyntaxTreeNode calcMultiplication() throws Exception
	{
		AbstractSyntaxTreeNode left = basicOperand();
		while (isOfType(Token.Type.Multiplication, Token.Type.Division))
		{
			Token op = skipToken(Token.Type.Multiplication, Token.Type.Division);
			AbstractSyntaxTreeNode right = basicOperand();
			left = new AbstractSyntaxTreeNode.AstElementaryOperationNode(op.value.charAt(0), left, right);
		}
		return left;
	}

	private AbstractSyntaxTreeNode calcAddition() throws Exception
	{
		AbstractSyntaxTreeNode left = calcMultiplication();
		while (isOfType(Token.Type.Addition, Token.Type.Subtraction))
		{
			Token op = skipToken(Token.Type.Addition, Token.Type.Subtraction);
			AbstractSyntaxTreeNode right = calcMultiplication();
			left = new AbstractSyntaxTreeNode.AstElementaryOperationNode(op.value.charAt(0), left, right);
		}
		return left;
	}

	private AbstractSyntaxTreeNode basicOperand() throws Exception
	{
		// A Negative token negates a whole product: "-a*b" parses as 0 - (a*b).
		if (isOfType(Token.Type.Negative))
		{
			Token op = skipToken(Token.Type.Negative);
			AbstractSyntaxTreeNode right = calcMultiplication();
			return new AbstractSyntaxTreeNode.AstElementaryOperationNode(op.value.charAt(0), null, right);
		}

		if (isOfType(Token.Type.OpeningBracket))
		{
			skipToken(Token.Type.OpeningBracket);
			AbstractSyntaxTreeNode expr = calcExpression();
			skipToken(Token.Type.ClosingBracket);
			return expr;
		}

		// The tokenizer can fold a leading minus into the number, so this token may already be
		// negative, as in "-5".
		if (isOfType(Token.Type.Number))
		{
			Token num = skipToken(Token.Type.Number);
			return new AbstractSyntaxTreeNode.AstNumberNode(Double.parseDouble(num.value));
		}

		// A Subtraction token in operand position; a following number, modifier, bracket, variable
		// or function is negated. Any other follower falls through to the checks below.
		if (isOfType(Token.Type.Subtraction))
		{
			skipToken(Token.Type.Subtraction);
			if (isOfType(Token.Type.Number))
			{
				Token number = skipToken(Token.Type.Number);
				return new AbstractSyntaxTreeNode.AstNumberNode(0 - (Double.parseDouble(number.value)));
			}
			else
			{
				if (isOfType(Token.Type.Dollar))
				{
					Token dollar = skipToken(Token.Type.Dollar);
					Token number = skipToken(Token.Type.Number);
					// The map key is built from the Dollar token and the Number token's string
					// form; an unknown modifier is replaced with zero, as in the unsigned modifier
					// branch below.
					Double value = geometry.getDrawModifiers().get(dollar.value + number);
					if (value == null) value = 0.0;
					return new AbstractSyntaxTreeNode.AstNumberNode(-value);
				}
				else
				{
					if (isOfType(Token.Type.OpeningBracket))
					{
						skipToken(Token.Type.OpeningBracket);
						AbstractSyntaxTreeNode expr = calcExpression();
						skipToken(Token.Type.ClosingBracket);
						return new AbstractSyntaxTreeNode.AstElementaryOperationNode('-', null, expr);
					}
					if (isOfType(Token.Type.Variable, Token.Type.Function))
						return new AbstractSyntaxTreeNode.AstElementaryOperationNode('-', null, basicOperand());
				}
			}
		}

		// The key joins the Dollar token with the number, as in "$1", and the value is fixed into
		// a number node at this point.
		if (isOfType(Token.Type.Dollar))
		{
			Token dollar = skipToken(Token.Type.Dollar);
			Token number = skipToken(Token.Type.Number);
			Double value = geometry.getDrawModifiers().get(dollar.value + number);
			// Неизвестный модификатор заменяется нулём.
			if (value != null)
				return new AbstractSyntaxTreeNode.AstNumberNode(value);
			else return new AbstractSyntaxTreeNode.AstNumberNode(0.0);
		}

		// Each argument is a full additive expression, separated by commas. At least one argument
		// is needed: "f()" fails because the closing bracket is not an operand.
		if (isOfType(Token.Type.Function))
		{
			Token function = skipToken(Token.Type.Function);
			skipToken(Token.Type.OpeningBracket);
			List<AbstractSyntaxTreeNode> functionArguments = new ArrayList<>();

			functionArguments.add(calcExpression());
			while (isOfType(Token.Type.Comma))
			{
				skipToken(Token.Type.Comma);
				functionArguments.add(calcExpression());
			}

			skipToken(Token.Type.ClosingBracket);
			return new AbstractSyntaxTreeNode.AstFunctionCallNode(function.value, functionArguments);
		}

		if (isOfType(Token.Type.Variable))
		{
			Token token = skipToken(Token.Type.Variable);
			return new AbstractSyntaxTreeNode.AstConstNode(token.value, geometry);
		}

		// The '*' token is left unconsumed, so the caller's loop reads it next: "*3" parses as 1 *
		// 3.
		if (isOfType(Token.Type.Multiplication))
			return new AbstractSyntaxTreeNode.AstNumberNode(1.0);

		throw new Exception("Некорректное выражение");
	}

	private AbstractSyntaxTreeNode calcExpression() throws Exception
	{
		return calcAddition();
	}

	private boolean isOfType(Token.Type... types)
	{
		return Arrays.stream(types).filter(t -> t == currentToken.type).findFirst().orElse(null) != null;
	}
}
