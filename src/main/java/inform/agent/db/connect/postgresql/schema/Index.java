/*
 * Represents a PostgreSQL index and decides whether it matches an IndexDescriptor. The constructor
 * normalizes a partial-index condition through ConditionParser: the parser tokenizes the WHERE
 * text, groups values under the field they follow, sorts fields and values, and renders them back
 * to SQL using the database caps. Any construct it does not handle leaves the text unchanged.
 * equals checks uniqueness, then method, then condition, then columns. Strong-unique descriptors
 * are matched position by position against raw column expressions, where nullable fields must
 * appear inside coalesce.
 */
package inform.agent.db.connect.postgresql.schema;

import inform.adt.Strings;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.IndexDescriptor;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.schema.DbColumn;
import inform.agent.db.schema.DbIndex;
import inform.agent.db.schema.DbTable;
import inform.agent.db.sql.QueryTokenizer;
import inform.agent.db.types.DataType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class Index extends DbIndex
{
    private String condition;
    private IndexDescriptor.Method method;

    public Index(String name, DbTable table, boolean isUnique, String condition, IndexDescriptor.Method method)
    {
	super(name, table);
	unique = isUnique;
	this.method = method;

	// A void condition is stored as null, so a non-partial index has no condition text.
	if (Strings.isVoid(condition))
	    this.condition = null;
	else
	{
	    ConditionParser parser = new ConditionParser();
	    this.condition = parser.parse(table.scheme.getDatabaseType().caps(), condition);
	}
    }

    @Override
    public boolean equals(IndexDescriptor id)
    {
	if (unique!=id.isUnique())
	    return false;

	IndexDescriptor.Method idxMethod = id.getMethod();

	// A mismatch is tolerated only when this index is BTREE and the descriptor asks for DEFAULT.
	// DEFAULT against BTREE, the other way round, still fails.
	if (method!=idxMethod && (method!=IndexDescriptor.Method.BTREE || idxMethod!=IndexDescriptor.Method.DEFAULT))
	    return false;

	if (!Strings.equalsIgnoreCaseNotNul(condition, id.getCondition()))
	    return false;

	if (!columnsEquals(id))
	    return false;

	return true;
    }

    /**
     * A non-nullable field must equal the whole lowercased expression. A nullable one needs
     * "coalesce", then the field name, then a comma with at least one character before the next
     * ")". For example, "coalesce(code,0)" has the comma at 13 and ")" at 15, and 15-13=2>1
     * matches. "coalesce(code,)" gives 1, and a missing ")" gives -1, so neither matches.
     */
    private static boolean equalsColumnExpression(String colExpr, FieldDescriptor fd)
    {
	colExpr = colExpr.toLowerCase();

	String fieldName = fd.getRawName().toLowerCase();

	if (!fd.isNullable())
	    return fieldName.equals(colExpr);

	String FUNC_NAME = "coalesce";

	int funcOffset = colExpr.indexOf(FUNC_NAME);

	if (funcOffset<0)
	    return false;

	int fieldOffset = colExpr.indexOf(fieldName, funcOffset+FUNC_NAME.length());

	if (fieldOffset<0)
	    return false;

	int commaOffset = colExpr.indexOf(',', fieldOffset+fieldName.length());

	if (commaOffset<0)
	    return false;

	int bracketOffset = colExpr.indexOf(')', commaOffset+1);

	return bracketOffset-commaOffset>1;
    }

    protected boolean columnsEquals(IndexDescriptor id)
    {
	// A null entry means a column was not resolved, and it fails the non-strong comparison.
	boolean validColumns = true;

	for (DbColumn c: columns)
	{
	    if (c==null)
	    {
		validColumns = false;
		break;
	    }
	}

	if (!id.isStrongUnique())
	    return validColumns&&super.columnsEquals(id);
	else
	{
	    // Expressions are paired with descriptor fields in iteration order, so field order matters
	    // as well as count.
	    int colLen = raw_columns.size();
	    Collection<FieldDescriptor> idxFields = id.getFields();

	    if (idxFields.size()!=colLen)
		return false;

	    int index = 0;

	    for (FieldDescriptor fd: idxFields)
	    {
		String colExpr = raw_columns.get(index);

		if(!equalsColumnExpression(colExpr, fd))
		    return false;

		index++;
	    }

	    return true;
	}
    }

    /**
     * Single-use state machine: parse resets condition and isCompatible, and the other methods
     * only run from inside parse.
     */
    private static class ConditionParser
    {
	/**
	 * A cast to one of these types lets the cast-skipping loop go on consuming tokens.
	 */
	final static String[] skip_types = {"numeric","text"};
	/**
	 * These cast types take one more word, such as a precision qualifier, which is skipped unseen.
	 */
	final static String[] skipNext_types = {"double"};
	/**
	 * Range comparisons make the condition unsupported.
	 */
	final static String[] deprecated_symbols = {"<", ">"};
	/**
	 * Connectives are dropped, so the normalized form keeps only fields and their values.
	 */
	final static String[] skip_words = {"or", "and"};
	/**
	 * Negation makes the condition unsupported.
	 */
	final static String[] deprecated_words = {"not"};
	/**
	 * Boolean literals are treated as values, not field names.
	 */
	final static String[] value_words = {"true", "false"};

	final ArrayList<IndexDescriptor.ConditionItem> condition = new ArrayList<>();

	/**
	 * Cleared by any unsupported construct; parse then returns the original text.
	 */
	boolean isCompatible;
	/**
	 * Field that values and null tests attach to. A value seen before any field makes the
	 * condition unsupported.
	 */
	IndexDescriptor.ConditionItem currentItem;

	private void addValue(String value, DataType type)
	{
	    if (currentItem==null)
		isCompatible = false;
	    else
		currentItem.addValue(value, type);
	}

	private void addNull(boolean isNull, boolean isNotNull)
	{
	    if (currentItem==null)
		isCompatible = false;
	    else
		currentItem.addNull(isNull, isNotNull);
	}

	/**
	 * Advances to the next word, skipping line breaks, symbols and comments. A number or a quoted
	 * string yields false instead.
	 */
	private boolean waitWord(QueryTokenizer parser)
	{
	    while(true)
	    {
		switch(parser.nextToken())
		{
		case Line:
		case Eof:
		case Symbol:
		case SplashSplashComment:
		    continue;

		case Word:
		    return true;

		case Number:
		case DoubleQuotedString:
		case SingleQuotedString:
		    return false;
		}

		return false;
	    }
	}

	/**
	 * Raw numbers and double-quoted strings are added as untyped values. Single-quoted strings are
	 * unquoted and typed STRING. Other tokens are ignored.
	 */
	private QueryTokenizer.Token processToken(QueryTokenizer parser, QueryTokenizer.Token tokenType)
	{
	    switch(tokenType)
	    {
	    case Word:
		processWord(parser);
		break;

	    case Symbol:
		processSymbol(parser);
		break;

	    case Number:
	    case DoubleQuotedString:
		addValue(parser.value, DataType.NONE);
		break;

	    case SingleQuotedString:
		addValue(Strings.unquote(parser.value), DataType.STRING);
		break;

	    }

	    return tokenType;
	}

	private void processWord(QueryTokenizer parser)
	{
	    // After "timezone", the next seven tokens are consumed unexamined, so that call
	    // contributes no field or value.
	    if ("timezone".equalsIgnoreCase(parser.value))
	    {
		parser.nextToken();
		parser.nextToken();
		parser.nextToken();
		parser.nextToken();
		parser.nextToken();
		parser.nextToken();
		parser.nextToken();
		return;
	    }

	    for (String w : deprecated_words)
	    {
		if (w.equalsIgnoreCase(parser.value))
		{
		    isCompatible = false;
		    return;
		}
	    }

	    for (String w : skip_words)
	    {
		if (w.equalsIgnoreCase(parser.value))
		    return;
	    }

	    for (String w : value_words)
	    {
		if (w.equalsIgnoreCase(parser.value))
		{
		    addValue(parser.value, DataType.NONE);
		    return;
		}
	    }

	    // "is null" records a null test and "is not null" records a not-null test. Any other word
	    // after "is" makes the condition unsupported.
	    if ("is".equalsIgnoreCase(parser.value))
	    {
		if (!waitWord(parser))
		{
		    isCompatible = false;
		    return;
		}

		if ("null".equalsIgnoreCase(parser.value))
		    addNull(true, false);
		else if ("not".equalsIgnoreCase(parser.value))
		{
		    if (!waitWord(parser))
		    {
			isCompatible = false;
			return;
		    }

		    if ("null".equalsIgnoreCase(parser.value))
			addNull(false, true);
		    else
			isCompatible = false;
		}
		else
		    isCompatible = false;

		return;
	    }

	    // A repeated field reuses its item, so "a = 1 or a = 2" yields one item for a holding two
	    // values.
	    for (IndexDescriptor.ConditionItem item : condition)
	    {
		if (item.isField(parser.value))
		{
		    currentItem = item;
		    return;
		}
	    }

	    currentItem = new IndexDescriptor.ConditionItem(parser.value);
	    condition.add(currentItem);
	}

	private void processSymbol(QueryTokenizer parser)
	{
	    // Consumes a cast's type tokens so they are not read as fields. For example, in
	    // "x::integer" the second ":" keeps the loop going and "integer" is consumed, which ends
	    // it. "timestamp with time zone" is consumed as a whole.
	    if (parser.value.equals(":"))
	    {
		boolean skip = true;
		boolean skipNext = false;

		while (skip)
		{
		    skip = false;
		    QueryTokenizer.Token tokenType = parser.nextToken();

		    if (skipNext)
		    {
			skip = true;
			skipNext = false;
			continue;
		    }

		    if (tokenType==QueryTokenizer.Token.Symbol)
		    {
			if (parser.value.equals(":"))
			    skip = true;
		    }
		    else if (tokenType==QueryTokenizer.Token.Word)
		    {
			if ("timestamp".equalsIgnoreCase(parser.value))
			{
			    tokenType = parser.nextToken();

			    if (tokenType==QueryTokenizer.Token.Word)
			    {
				if ("with".equalsIgnoreCase(parser.value))
				{
				    tokenType = parser.nextToken();

				    if (tokenType==QueryTokenizer.Token.Word)
				    {
					if ("time".equalsIgnoreCase(parser.value))
					{
					    tokenType = parser.nextToken();

					    if (tokenType==QueryTokenizer.Token.Word)
					    {
						if ("zone".equalsIgnoreCase(parser.value))
						{
						    parser.nextToken();
						    return;
						}
					    }
					}
				    }
				}
			    }

			    return;
			}

			for (String w: skip_types)
			{
			    if (w.equalsIgnoreCase(parser.value))
			    {
				skip = true;
				skipNext = false;
				break;
			    }
			}

			for (String w: skipNext_types)
			{
			    if (w.equalsIgnoreCase(parser.value))
			    {
				skip = true;
				skipNext = true;
				break;
			    }
			}
		    }
		}

		return;
	    }

	    // Only "<" and ">" are rejected; other symbols such as "=" are ignored.
	    for (String w: deprecated_symbols)
	    {
		if (w.equalsIgnoreCase(parser.value))
		{
		    isCompatible = false;
		    return;
		}
	    }
	}

	String parse(DatabaseCaps caps, String text)
	{
	    isCompatible = true;
	    condition.clear();

	    if (Strings.isVoid(text))
		return text;

	    currentItem = null;

	    QueryTokenizer parser = new QueryTokenizer(text);

	    QueryTokenizer.Token tokenType = null;

	    // The loop stops at Eof and exits early as soon as a token makes the condition
	    // unsupported.
	    while (tokenType!=QueryTokenizer.Token.Eof)
	    {
		tokenType = parser.nextToken();
		tokenType = processToken(parser, tokenType);

		if (!isCompatible)
		    return text;
	    }

	    if (condition.isEmpty())
		return text;

	    // Items and their values are sorted before rendering, so conditions that differ only in
	    // order normalize to the same string.
	    Collections.sort(condition);
	    StringBuilder sql = new StringBuilder();

	    for (IndexDescriptor.ConditionItem item : condition)
	    {
		item.sortValues();
		item.toSql(caps, sql);
	    }

	    return sql.toString();
	}
    }
}
