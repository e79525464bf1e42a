/*
 * A lexical token holding its type and raw text, with null text at end of input. toString returns
 * the text, which is how the parser builds modifier keys such as "$1".
 */
package inform.agent.schemes.converters.odg.content.evaluator;

public class Token
{
	enum Type
	{
		Function,
		OpeningBracket,
		ClosingBracket,
		Addition,
		Subtraction,
		Multiplication,
		Division,
		Comma,
		EOF,
		Number,
		Variable,
		Dollar,
		Negative
	}

	String value;
	Type type;

	public Token(String value, Type type)
	{
		this.value = value;
		this.type = type;
	}
	public Token(Type type)
	{
		this.value = null;
		this.type = type;
	}

	public static Token createEofToken()
	{
		return new Token(Type.EOF);
	}

	@Override
	public String toString()
	{
		return value;
	}
}
