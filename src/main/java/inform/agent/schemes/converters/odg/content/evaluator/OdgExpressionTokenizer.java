/*
 * Splits a formula string into Token objects on demand, one per nextToken call. A table marks each
 * character code as skippable, word, number or symbol, and a token's first character decides how
 * far to read. A minus sign is resolved from the previous token. After a variable, number or
 * closing bracket it becomes a Subtraction token of its own; otherwise it starts a signed number.
 * So "a-5" gives a, -, 5, but "(-5" gives (, -5.
 */
package inform.agent.schemes.converters.odg.content.evaluator;

public class OdgExpressionTokenizer
{
	private final static byte SKIP = 1;
	private final static byte WORD = 2;
	private final static byte NUMBER = 4;
	private final static byte SYMBOL = 8;

	private final String expression;
	/**
	 * The bits can combine: digits are NUMBER | WORD, so they can continue a name such as "x1".
	 */
	private final byte[] syntax = new byte[256];

	private Token prevToken = null;
	private Token token = null;
	private int position = 0;
	private int count = 0;

	public OdgExpressionTokenizer (String expression)
	{
		this.expression = expression;

		charTypes('a', 'z');
		charTypes('A', 'Z');

		for (int i = '0'; i <= '9'; i++)
		{
			syntax [i] = NUMBER | WORD;
		}

		syntax ['\"'] |= WORD;

		syntax ['.'] = NUMBER;
		syntax ['-'] = NUMBER | SYMBOL;

		// E and e are number characters so that exponents such as "2e-3" stay in one token. A
		// number never starts with them, so a leading "e" begins a word.
		syntax ['E'] |= NUMBER;
		syntax ['e'] |= NUMBER;

		syntax ['$'] = SYMBOL;

		syntax['*'] = SYMBOL;
		syntax['/'] = SYMBOL;
		syntax['+'] = SYMBOL;

		syntax [','] = SYMBOL;
		syntax ['('] = SYMBOL;
		syntax [')'] = SYMBOL;
		syntax ['?'] = SYMBOL;

		syntax [' '] = SKIP;
	}

	public Token nextToken () throws Exception
	{
		prevToken = token;
		// count holds the previous token's length, so this step moves past that token.
		position += count;
		count = 0;
		skip ();
		return token;
	}

	private void skip () throws Exception
	{
		Token t = determineToken();
		// Spaces make determineToken return null, and each is stepped over one position at a time.
		while (t == null && position < expression.length ())
		{
			position++;
			t = determineToken();
		}
		this.token = t == null ? Token.createEofToken() : t;
	}

	private Token determineToken () throws Exception
	{
		String tokenValue;
		Token.Type tokenType;

		if (expression == null || position >= expression.length ())
		{
			return Token.createEofToken();
		}

		char symbol = expression.charAt (position);

		if ((syntax [symbol] & NUMBER) != 0 && (symbol != 'e' && symbol != 'E'))
		{
			tokenType = Token.Type.Number;
			tokenValue = readValue (NUMBER);

			if ("-".equals(tokenValue))
				tokenType = Token.Type.Subtraction;

			count = tokenValue.length();
		}
		else
		if ((syntax [symbol] & WORD) != 0)
		{
			tokenValue = readValue (WORD);
            count = tokenValue.length();

            int nextTokenPos = position + count;
            // A name directly followed by '(' is a function. With a space in between, as in "sin
            // (", it is a variable.
            tokenType = nextTokenPos < expression.length() && expression.charAt(nextTokenPos) == '('
									? Token.Type.Function
									: Token.Type.Variable;
		}
		else
		if ((syntax [symbol] & SKIP) != 0)
		{
			return null;
		}
		else
		{
			tokenValue = expression.substring(position, position + 1);
            count = 1;
            tokenType = determineSymbolType (tokenValue);
		}

		return new Token (tokenValue, tokenType);
	}

	private String readValue (int symbolType)
	{
		if (expression.charAt(position) == '-' && prevToken != null &&
				(prevToken.type == Token.Type.Variable || prevToken.type == Token.Type.Number || prevToken.type == Token.Type.ClosingBracket))
		{
			return String.valueOf(expression.charAt(position));
		} else
		{
			int index = position + 1;
			while (index < expression.length() && (syntax[expression.charAt(index)] & symbolType) != 0)
			{
				// A '-' inside a number ends the number unless it follows an exponent letter:
				// "3-2" stops at 3, while "1e-2" continues.
				if (expression.charAt(index) == '-' &&
						expression.charAt(index - 1) != 'E' &&
						expression.charAt(index - 1) != 'e')
					break;
				++index;
			}

			return expression.substring(position, index);
		}
	}

	private Token.Type determineSymbolType (String symbol) throws Exception
	{
		switch (symbol)
		{
			case "(":
				return Token.Type.OpeningBracket;
			case ")":
				return Token.Type.ClosingBracket;
			case "*":
				return Token.Type.Multiplication;
			case "/":
				return Token.Type.Division;
			case "-":
                return prevToken != null && !prevToken.value.equals(",") ? Token.Type.Subtraction : Token.Type.Negative;
            case "+":
				return Token.Type.Addition;
			case ",":
				return Token.Type.Comma;
			case "$":
				return Token.Type.Dollar;
		}
		// Any single character not matched above ends here with an exception.
		throw new Exception("Неожиданный символ: " + symbol);
	}

	private void charTypes(int low, int high)
	{
		for (int i = low; i <= high; i++)
		{
			syntax [i] |= WORD;
		}
	}
}
