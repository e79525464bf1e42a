package inform.agent.db.sql;

import java.io.IOException;
import java.io.StringReader;

/**
 * String reader for StreamTokenizer parsers that counts the characters read in the current line,
 * so that a parser can report where a token starts.
 */
public class ParserStringReader extends StringReader {

	public ParserStringReader(String s) {
		super(s);
	}

	@Override
	public int read() throws IOException {
		int c = super.read();
		// The -1 at the end of the input is not counted.
		if (c >= 0)
			++position;
		return c;
	}

	@Override
	public int read(char[] buffer, int offset, int length) throws IOException {
		int count = super.read(buffer, offset, length);
		// The -1 at the end is not counted; count is 0 only when length is 0.
		if (count > 0)
			position += count;
		return count;
	}

	/**
	 * Also remembers the current position as the start of the next token.
	 */
	@Override
	public void mark(int readAheadLimit) throws IOException {
		super.mark(readAheadLimit);
		// Taken after super.mark, so getPosition keeps the token start while the tokenizer reads
		// past it.
		markedPosition = position;
	}

	/** Starts counting a new line */
	public void resetPosition() {
		position = 0;
		markedPosition = 0;
	}

	/** Position in the line where the last marked token starts */
	public int getPosition() {
		return markedPosition;
	}

	private int position;
	private int markedPosition;
}
