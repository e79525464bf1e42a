package inform.agent.db.sql;

import java.io.IOException;
import java.io.StreamTokenizer;

public class SqlStringParser extends StreamTokenizer implements ISqlBuilderState {

	public SqlStringParser(ParserStringReader reader) {
		super(reader);
		this.reader = reader;
		super.eolIsSignificant(true);
		super.wordChars('_', '_');
		super.wordChars('#', '$');
		super.ordinaryChar('/');
		super.slashStarComments(true);
		super.slashSlashComments(true);
	}

	@Override
	public int nextToken() throws IOException {
		reader.mark(0);
		int r = super.nextToken();
		if (r == TT_EOL)
			reader.resetPosition();

		return r;
	}

	@Override
	public String getCurrentState() {
		return String.format(
				"строка: %d, позиция: %d",
				lineno(),
				reader.getPosition());
	}

	/**
	 * StreamTokenizer leaves the text of a double-quoted token in sval; any other token yields an
	 * empty string.
	 */
	public String parseCString() throws IOException {
		if (ttype != '"')
			return "";
		return sval;
	}

	ParserStringReader reader;
}
