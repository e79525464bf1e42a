/*
 * Splits SQL text into tokens one at a time, using a 256-entry table of character class bits to
 * decide whether a token is a number, word, newline, quoted string, comment or one-character
 * symbol. Each nextToken call moves past the previous token's length, records the new token's
 * 1-based line and column, and fills the public token and value fields; backward undoes one such
 * step. The static formatInsensitiveText runs the same tokenizer with a changed table to build a
 * case- and spacing-normalized copy of a query. Characters above code 255 are always treated as
 * word characters.
 */
package inform.agent.db.sql;

public class QueryTokenizer implements ISqlBuilderState {

	public enum Token {
		SplashSplashComment,
		SplashStarComment,
		MinisMinusComment,
		Number,
		DoubleQuotedString,
		SingleQuotedString,
		Word,
		Symbol,
		Line,
		Eof;
	}

	public QueryTokenizer(String text) {
		this.text = text;

		charTypes('a', 'z', WORD);
		charTypes('A', 'Z', WORD);
		// Every code from A0 to FF counts as a word character.
		charTypes('\u00A0', '\u00FF', WORD);

		// Digits are WORD|NUMBER|DIGIT, so a token that starts with a digit is read as a Number, not a
		// Word.
		for (int i = '0'; i <= '9'; i++)
			ctype[i] = WORD | NUMBER | DIGIT;

		ctype['#'] = WORD;
		ctype['_'] = WORD;
		ctype['$'] = WORD;
		// '.' can continue a number or word but, lacking NUMBER, never starts a Number: ".5" is
		// read as a Word.
		ctype['.'] = WORD | DIGIT;
		ctype['*'] = WORD;

		// '-', '+', 'e' and 'E' carry DIGIT so an exponent such as 1.5e-3 stays one Number; a lone
		// '-' or '+' is a Symbol, but since Word reads also accept DIGIT, "a-b" is one Word.
		ctype['-'] = DIGIT;
		ctype['+'] = DIGIT;
		ctype['E'] |= DIGIT;
		ctype['e'] |= DIGIT;
		// Every other character, space and tab included, keeps class 0 and becomes a one-character
		// Symbol.
		ctype['\n'] = NEWLINE;

		// x and y locate the current token, nextX and nextY the next one, prevX and prevY the
		// previous one.
		nextY = y = prevY = 1;
		nextX = x = prevX = 1;
	}

	/**
	 * Saves the current state for backward, advances pos by the old count, classifies the
	 * character at pos and reads the rest of the token; for "1.5e-3 x" the first call returns
	 * Number "1.5e-3" with count 6 and moves nextX from 1 to 7.
	 */
	public Token nextToken() {
		if (text == null)
			return Token.Eof;

		prevX = x;
		prevY = y;
		x = nextX;
		y = nextY;

		prevPos = pos;
		prevCount = count;
		prevToken = token;
		prevValue = value;
		pos += count;
		count = 0;
		value = null;

		skip();
		switch (token) {
			case Line:
				// A newline is its own token, and the next token starts at column 1 of the
				// following line.
				count = 1;
				nextY++;
				nextX = 1;
				value = "\n";
				break;

			case Number:
				readValue(DIGIT);
				nextX += count;
				break;

			case Word:
				readValue(DIGIT | WORD);
				nextX += count;
				break;

			case SingleQuotedString:
				readSingleQuoted();
				break;

			case DoubleQuotedString:
				readDoubleQuoted();
				break;

			case Symbol:
				// Comment openers are checked here because '-' and '/' classify as Symbol; a line
				// comment never takes the newline, which is left for a Line token.
				if (isCurrent('-', '-')) {
					readValueEndLine();
					token = Token.MinisMinusComment;
					nextX += count;
				}
				else if (isCurrent('/', '/')) {
					readValueEndLine();
					token = Token.SplashSplashComment;
					nextX += count;
				}
				else if (isCurrent('/', '*')) {
					// Block comments move nextX and nextY themselves because they can span lines.
					readSplashStarComment();
					token = Token.SplashStarComment;
				}
				else {
					value = text.substring(pos, pos + 1);
					count = 1;
					nextX++;
				}
				break;
		}
		return token;
	}


	/**
	 * Makes the previous token current again, so the next nextToken reads the undone token a
	 * second time; only one step is kept.
	 */
	public void backward() {
		pos = prevPos;
		count = prevCount;
		token = prevToken;
		value = prevValue;

		nextX = x;
		nextY = y;
		x = prevX;
		y = prevY;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	@Override
	public String getCurrentState() {
		return String.format(
				"строка: %d, позиция: %d",
				y,
				x);
	}

	public static String formatInsensitiveText(String text) {
		StringBuilder result = new StringBuilder(2 * text.length());

		QueryTokenizer parser = new QueryTokenizer(text);
		// Replacing the bits of '*', '-' and '+' clears WORD and DIGIT, so they become separate
		// Symbol tokens instead of joining words or numbers, while "--" is still caught in the
		// Symbol branch.
		parser.ctype['*'] = SYMBOL;
		parser.ctype['-'] = SYMBOL;
		parser.ctype['+'] = SYMBOL;

		boolean noneSpace = false, needSpace = false;
		while (parser.nextToken() != Token.Eof) {

			// The space is written before the token is examined, so a dropped space or newline
			// still leaves one separator, adjacent tokens get one too, and a trailing newline
			// leaves a trailing space.
			if (needSpace) {
				result.append(' ');
				needSpace = false;
			}

			String value = null;
			switch (parser.token) {
				case Line:
					continue;

				case Word:
					value = parser.value.toLowerCase();
					break;

				case Symbol:
					// Only a plain space is dropped; tabs and carriage returns stay as Symbol
					// tokens.
					if (" ".equals(parser.value))
						continue;
					break;

				case SplashStarComment:
					// Strips the two-character delimiters on each side; an unclosed comment keeps
					// its whole body.
					value = "/*" + formatInsensitiveText(parser.value.substring(2, parser.value.length() >= 4 && parser.value.endsWith("*/") ? parser.value.length() - 2 : parser.value.length())) + "*/";
					break;
			}
			noneSpace = true;
			// Quoted strings, numbers, line comments and other symbols are copied unchanged.
			result.append(value == null ? parser.value : value);
			needSpace = true;
		}
		return result.toString();
	}

	/**
	 * value holds the exact source text of the current token and is null at Eof.
	 */
	public Token token = null;
	public String value = null;

	/**
	 * The bound check makes a pair that would run past the end of text return false.
	 */
	private boolean isCurrent(int index, char c1, char c2) {
		if (index < 0)
			return false;

		if (index >= text.length() - 1)
			return false;

		return text.charAt(index) == c1 && text.charAt(index + 1) == c2;
	}

	private boolean isCurrent(char c1, char c2) {
		return isCurrent(pos, c1, c2);
	}

	private void readValueEndLine() {
		int index = pos + 1;
		for (; (charTypeAt(index) & NEWLINE) == 0 && index < text.length(); index++) {
			char ch = text.charAt(index);
			if (isCurrent(index, '\'', '\'')) {
				index++;
				continue;
			}
			if (ch == '\'') {
				index++;
				break;
			}
		}
		value = text.substring(pos, index);
		count = value.length();
	}

	private void readSplashStarComment() {
		int index = pos + 2;

		nextX += 2;
		while (index < text.length()) {
			char ch = text.charAt(index);
			if ((charType(ch) & NEWLINE) != 0) {
				nextY++;
				nextX = 0;
			}
			else if (isCurrent(index, '*', '/')) {
				index += 2;
				nextX += 2;
				break;
			}
			index++;
			nextX++;
		}
		value = text.substring(pos, index);
		count = value.length();
	}

	/**
	 * A doubled quote is an escaped quote: the branch steps over the first and the shared
	 * increment over the second, so 'it''s' is read as one 7-character token; an unclosed string
	 * runs to the end.
	 */
	private void readSingleQuoted() {
		int index = pos + 1;

		nextX++;
		while (index < text.length()) {
			char ch = text.charAt(index);
			if ((charType(ch) & NEWLINE) != 0) {
				nextY++;
				nextX = 0;
			}
			else if (isCurrent(index, '\'', '\'')) {
				nextX++;
				index++;
			}
			else if (ch == '\'') {
				nextX++;
				index++;
				break;
			}
			index++;
			nextX++;
		}
		value = text.substring(pos, index);
		count = value.length();
	}

	/**
	 * Same scheme as readSingleQuoted with "" as the escaped quote; value keeps the quotes and
	 * doubled characters as written.
	 */
	private void readDoubleQuoted() {
		int index = pos + 1;

		nextX++;
		while (index < text.length()) {
			char ch = text.charAt(index);
			if ((charType(ch) & NEWLINE) != 0) {
				nextY++;
				nextX = 0;
			}
			else if (isCurrent(index, '"', '"')) {
				nextX++;
				index++;
			}
			else if (ch == '"') {
				nextX++;
				index++;
				break;
			}
			index++;
			nextX++;
		}
		value = text.substring(pos, index);
		count = value.length();
	}

	/**
	 * Extends the token from pos+1 while each character has any of the given bits; past the end
	 * charTypeAt returns 0, which stops the loop.
	 */
	private void readValue(int charType) {
		int index = pos + 1;
		for (; (charTypeAt(index) & charType) != 0 && index < text.length(); index++)
			;
		value = text.substring(pos, index);
		count = value.length();
	}

	private void skip() {
		Token t = determineToken();
		while (t == null && pos < text.length()) {
			pos++;
			t = determineToken();
		}
		if (t == null)
			token = Token.Eof;
		else
			token = t;
	}

	/**
	 * NUMBER is tested before WORD so a digit starts a Number; anything else within 0..255 is a
	 * Symbol and anything above is a Word.
	 */
	private Token determineToken() {
		if (pos >= text.length())
			return Token.Eof;

		char ch = text.charAt(pos);
		if (ch == '"')
			return Token.DoubleQuotedString;

		if (ch == '\'')
			return Token.SingleQuotedString;

		if (ch >= 0 && ch <= 255) {
			byte ct = ctype[ch];
			if ((ct & NUMBER) != 0)
				return Token.Number;

			if ((ct & WORD) != 0)
				return Token.Word;

			if ((ct & NEWLINE) != 0)
				return Token.Line;

			if ((ct & SKIP) != 0)
				return null;

			return Token.Symbol;
		}
		return Token.Word;
	}

	private int charTypeAt(int index) {
		if (index >= 0 && index < text.length())
			return charType(text.charAt(index));
		return 0;
	}

	private int charType(char ch) {
		if (ch >= 0 && ch <= 255)
			return ctype[ch];
		return WORD;
	}

	/**
	 * ORs the bits into each code from low to hi inclusive, with the range clamped to the table.
	 */
	private void charTypes(int low, int hi, int ct) {
		if (low < 0)
			low = 0;
		if (hi >= ctype.length)
			hi = ctype.length - 1;

		while (low <= hi)
			ctype[low++] |= ct;
	}

	private final String text;

	/**
	 * pos is where the current token starts and count its length; the prev fields keep the same
	 * for the token before, for backward.
	 */
	private int pos = 0;
	private int count = 0;
	private Token prevToken;
	private String prevValue;
	private int prevPos = 0;
	private int prevCount = 0;

	private int x, y, nextX, nextY, prevX, prevY;

	// character class flags for codes 0..255
	private final byte ctype[] = new byte[256];
	/**
	 * Each flag is a separate bit so one ctype entry can combine several.
	 */
	private static final byte SKIP = 1;
	private static final byte DIGIT = 2;
	/**
	 * WORD has its own bit, so a test for the DIGIT or SKIP bit does not match word characters.
	 */
	private static final byte WORD = 4;
	private static final byte NUMBER = 8;
	private static final byte NEWLINE = 16;
	private static final byte SYMBOL = 32;
}
