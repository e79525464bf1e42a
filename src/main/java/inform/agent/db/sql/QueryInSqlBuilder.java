/*
 * Expands a query's SQL template into final SQL text: it tokenizes the query's SQL text and copies
 * the tokens to a buffer. Along the way it expands #-macros, replaces parameters.name and
 * datasource references, and evaluates nested #ifdef/#ifndef/#elseif/#else/#endif blocks. Control
 * runs preprocess, then nextToken and processToken, and then processWord, which branches to
 * processMacro, processParameter or processDatasource. Conditional blocks recurse through
 * processIfDef, processIfDefBody and skipIfDef on one shared tokenizer, so each helper leaves the
 * tokenizer on the token its caller inspects next. Between beginGenerate and endGenerate every
 * expansion is delegated to the inherited query; generate then appends a fetch-limit ending when
 * one is set.
 */
package inform.agent.db.sql;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.Strings;
import inform.agent.Core;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.connect.DatabaseType;
import inform.agent.db.sql.QueryTokenizer.Token;
import inform.agent.scripts.Parameter;
import inform.agent.scripts.sql.GenericQueryNode;
import inform.agent.scripts.sql.Query;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import static inform.agent.db.sql.QueryTokenizer.Token.DoubleQuotedString;
import static inform.agent.db.sql.QueryTokenizer.Token.Eof;
import static inform.agent.db.sql.QueryTokenizer.Token.Number;
import static inform.agent.db.sql.QueryTokenizer.Token.Symbol;
import static inform.agent.db.sql.QueryTokenizer.Token.Word;

public class QueryInSqlBuilder extends QueryBuilder {

    /**
     * Hands the query to QueryBuilder; every helper below reads and reports errors through that
     * inherited query field.
     */
    public QueryInSqlBuilder(Query query) {
        super(query);
    }

    /**
     * Macro keywords are matched case-insensitively by isToken, so "#IFDEF" and "#ifdef" are
     * treated alike.
     */
    private static final String tokenIfDef = "#ifdef";
    private static final String tokenIfNotDef = "#ifndef";
    private static final String tokenElseIf = "#elseif";
    private static final String tokenElse = "#else";
    private static final String tokenEndIf = "#endif";
    private static final String tokenTable = "#table";
    private static final String tokenAlias = "#alias";
    private static final String tokenIn = "#in";
    private static final String tokenJoin = "#join";
    private static final String tokenInt = "#int";
    private static final String tokenDouble = "#double";
    private static final String tokenDate = "#date";
    private static final String tokenBool = "#bool";
    private static final String tokenString = "#string";
    private static final String tokenSorting = "#sorting";
    private static final String tokenInline = "#inline";

    /**
     * First part of a dotted word that marks an input parameter, as in parameters.id; matched
     * case-insensitively.
     */
    private static final String tokenParameters = "parameters";
    /**
     * Prefix of a conditional's name that selects a database-type test, as in "#ifdef
     * database.ORACLE"; checked with case-sensitive startsWith.
     */
    private static final String tokenDatabase = "database.";

    private static final String[] beginOfIf = {tokenIfDef, tokenIfNotDef};
    /**
     * Used only by the assertion in processIfDef, which is also entered on #elseif when an earlier
     * branch was false.
     */
    private static final String[] beginOfIfBody = {tokenIfDef, tokenIfNotDef, tokenIfNotDef, tokenElseIf};
    /**
     * Reaching one of these while emitting a taken branch means the rest of the block, up to its
     * #endif, is discarded.
     */
    private static final String[] endOfIfSection = {tokenElseIf, tokenElse};
    private static final String[] endOfIfBody = {tokenElseIf, tokenElse, tokenEndIf};
    private static final String[] endOfIf = {tokenEndIf};


    /**
     * Reusable result arrays for splitWord: a returned array is overwritten by the next call, so
     * callers must finish with it first.
     */
    private final String[] word1 = new String[1];
    private final String[] word2 = new String[2];

    /**
     * Splits at the first dot only: "parameters.id" gives ["parameters","id"], "a.b.c" gives
     * ["a","b.c"], and "Orders" gives ["Orders"]; a word that Strings.isVoid rejects gives null.
     */
    private String[] splitWord(String word) {
        if (Strings.isVoid(word)) {
            return null;
        } else {
            for (int i = 0; i < word.length(); i++) {
                if (word.charAt(i) == '.') {
                    word2[0] = word.substring(0, i);
                    word2[1] = word.substring(i+1);
                    return word2;
                }
            }
            word1[0] = word;
            return word1;
        }
    }

    private boolean isToken(QueryTokenizer parser, String token) {
        return parser.value.equalsIgnoreCase(token);
    }

    private boolean isOneOfToken(QueryTokenizer parser, String[] tokenList) {
        for (String token : tokenList) {
            if (isToken(parser, token))
                return true;
        }
        return false;
    }

    /**
     * Consumes the next token, which must be a Symbol whose first character is the expected one;
     * anything else is reported through query.throwError.
     */
    private void skipSymbol(QueryTokenizer parser, char symbol) throws IOException, InformException {
        if ((parser.nextToken() != Symbol) || (parser.value.charAt(0) != symbol)) {
            query.throwError("Ожидается символ '"+symbol+"'");
        }
    }

    /**
     * Consumes tokens without emitting them until one in endOfTokens appears at this nesting
     * level, or until Eof. The parser is left on that terminator so the caller can read
     * parser.value and decide which branch follows.
     */
    private void skipIfDef(QueryTokenizer parser, final String[] endOfTokens) throws IOException {
        for (Token token = parser.nextToken(); token != Eof; token = parser.nextToken()) {
            if (token == Word) {
                // A nested block is skipped to its own #endif; the parser then rests on that
                // #endif, which does not end this block.
                if (isOneOfToken(parser, beginOfIf)) {
                    skipIfDef(parser, endOfIf);
                    continue;
                }
                if (isOneOfToken(parser, endOfTokens))
                    return;
            }
        }
    }

    /**
     * Emits a taken branch. A plain #endif ends it; on #elseif or #else the remaining branches are
     * skipped through to #endif, so at most one branch of a block is output.
     */
    private void processIfDefBody(QueryTokenizer parser, StringBuilder result) throws Exception {
        Token prevToken = null;
        for (Token token = parser.nextToken(); token != Eof; token = parser.nextToken()) {

            if (token == Word) {
                if (isOneOfToken(parser, beginOfIf)) {
                    processIfDef(parser, result);
                    // Resetting prevToken means the first word after a nested block gets no
                    // leading space, just like the first word of the body.
                    prevToken = null;
                    continue;
                } else if (isToken(parser, tokenEndIf)) {
                    return;
                } else if (isOneOfToken(parser, endOfIfSection)) {
                    skipIfDef(parser, endOfIf);
                    return;
                }
            }

            prevToken = processToken(parser, token, prevToken, result);
        }
    }

    /**
     * Maps the name after "database." to a DatabaseType by exact, case-sensitive comparison. An
     * ORACLE test also matches ORACLE_ODBC: with query type ORACLE_ODBC, "#ifdef database.ORACLE"
     * is true and "#ifndef database.ORACLE" is false.
     */
    private boolean processDatabaseType(boolean isNotDef, String parameter) {
        boolean isTrue;
        DatabaseType dbType = null;
        if ("ORACLE".equals(parameter))
            dbType = DatabaseType.ORACLE;
        else if ("PGSQL".equals(parameter))
            dbType = DatabaseType.POSTGRESQL;
        else if ("MSSQL".equals(parameter))
            dbType = DatabaseType.MSSQL_ODBC;
        else if ("MYSQL".equals(parameter))
            dbType = DatabaseType.MYSQL;
        else if ("H2".equals(parameter))
            dbType = DatabaseType.H2;
        else
            query.throwError("Ожидается тип базы данных");

        DatabaseType queryType = query.getDatabaseType();

        isTrue = (queryType == dbType);
        if (!isTrue) {
            isTrue = (dbType == DatabaseType.ORACLE) && (queryType == DatabaseType.ORACLE_ODBC);
        }

        if (isNotDef) isTrue = !isTrue;

        return isTrue;
    }

    /**
     * Expects the parser on #ifdef, #ifndef or #elseif. Only #ifndef inverts the test, so an
     * #elseif is tested like #ifdef.
     */
    private void processIfDef(QueryTokenizer parser, StringBuilder result) throws Exception {

        assert (parser.token == Word);
        assert (isOneOfToken(parser, beginOfIfBody));
        boolean isNotDef = isToken(parser, tokenIfNotDef);

        // Symbols before the name, such as an opening parenthesis, are skipped; the first Word is
        // taken as the condition name.
        boolean processWord = true;
        while (processWord) {
            switch (parser.nextToken()) {
                case Symbol:
                    break;

                case Word:
                    processWord = false;
                    break;

                default:
                    query.throwError("Ожидается имя параметра");
                    break;
            }
        }

        boolean isTrue = false;
        if (parser.value.startsWith(tokenDatabase)) {
            isTrue = processDatabaseType(isNotDef, parser.value.substring(tokenDatabase.length()));
        } else {
            // The whole word is the parameter name here, without the parameters. prefix, as in
            // "#ifdef flag".
            Parameter param = query.getInputParameters().get(parser.value);
            if (param == null) {
                query.throwError("Параметр '" + parser.value + "' не найден");
            } else {
                // #ifdef is true only for a parameter that is not ignored, not null and true as a
                // boolean; #ifndef is the exact negation, so an ignored or null parameter selects
                // the #ifndef branch.
                if (isNotDef)
                    isTrue = (param.getIsIgnored() || param.getIsNull() || !param.getAsBoolean());
                else
                    isTrue = (!param.getIsIgnored() && !param.getIsNull()) && param.getAsBoolean();
            }
        }

        if (isTrue) {
            processIfDefBody(parser, result);
        } else {
            // The false branch is skipped to its #elseif, #else or #endif. An #elseif is evaluated
            // recursively with the parser still on it, and an #else body is emitted to #endif.
            skipIfDef(parser, endOfIfBody);
            if (!isToken(parser, tokenEndIf)) {
                if (isToken(parser, tokenElseIf)) {
                    processIfDef(parser, result);
                } else if (isToken(parser, tokenElse)) {
                    processIfDefBody(parser, result);
                }
            }
        }
    }

    /**
     * Reads the next word as "Node.field" and resolves the field only when the named node has the
     * same entry id as datasource; a non-word, an undotted word, an unknown node or another node
     * all yield null.
     */
    private FieldDescriptor getFieldOf(QueryTokenizer parser, GenericQueryNode datasource) throws IOException, InformException {
        FieldDescriptor field = null;
        if (parser.nextToken() != Word) {
            return null;
        }

        String[] words = splitWord(parser.value);
        if ((words != null) && (words.length == 2)) {
            GenericQueryNode node = query.findNodeByName(words[0]);
            if ((node != null) && (node.getEntryId() == datasource.getEntryId())) {
                field = datasource.getFieldByName(words[1]);
            }
        }

        return field;
    }

    /**
     * Returns false for a word that is not a '#' word or is not a known macro, so processWord then
     * copies it unchanged. Each recognized macro consumes its own arguments and parentheses from
     * the parser.
     */
    private boolean processMacro(QueryTokenizer parser, StringBuilder result) throws Exception {
        if ((parser.token != Word) || (parser.value.charAt(0) != '#'))
            return false;

        if (isToken(parser, tokenTable)) {
            // #table(Node1)
            skipSymbol(parser, '(');
            if (parser.nextToken() != Word)
                query.throwError("Ожидается имя источника");
            GenericQueryNode node = query.findNodeByName(parser.value);
            if (node == null)
                query.throwError("Источник '"+parser.value+"' не найден");
            else {
                skipSymbol(parser, ')');
                // #table emits the node's raw source text only, while #alias below adds a space
                // and the node's alias after it.
                node.generateRaw(result, null, null);
            }

            return true;
        } else if (isToken(parser, tokenAlias)) {
            // #alias(Node1)
            skipSymbol(parser, '(');
            if (parser.nextToken() != Word)
                query.throwError("Ожидается имя источника");
            GenericQueryNode node = query.findNodeByName(parser.value);
            if (node == null)
                query.throwError("Источник '"+parser.value+"' не найден");
            else {
                skipSymbol(parser, ')');
                node.generateRaw(result, null, null);
                result.append(' ');
                node.generateAlias(result, false);
            }

            return true;
        } else if (isToken(parser, tokenIn)) {
            // #in(Node1, field)
            skipSymbol(parser, '(');
            if (parser.nextToken() != Word)
                query.throwError("Ожидается имя источника");
            GenericQueryNode node = query.findNodeByName(parser.value);
            if (node == null)
                query.throwError("Источник '"+parser.value+"' не найден");
            else {
                skipSymbol(parser, ',');
                FieldDescriptor field = getFieldOf(parser, node);
                if (field == null)
                    node.throwNodeError("Ожидается поле источника");
                else {
                    skipSymbol(parser, ')');
                    // The field id is passed as subjectFieldId so the node's raw output is
                    // generated for that field, as in "#in(Orders, Orders.id)".
                    SqlBuilder.GenerateParams generateParams = new SqlBuilder.GenerateParams();
                    generateParams.subjectFieldId = field.getId();
                    node.generateRaw(result, null, generateParams);
                }
            }

            return true;
        } else if (isToken(parser, tokenJoin)) {
            // #join(Node1)
            skipSymbol(parser, '(');
            if (parser.nextToken() != Word)
                query.throwError("Ожидается имя источника");
            GenericQueryNode node = query.findNodeByName(parser.value);
            if (node == null)
                query.throwError("Источник '"+parser.value+"' не найден");
            else {
                skipSymbol(parser, ')');
                node.generateJoin(result, null);
            }

            return true;
        } else if (isToken(parser, tokenInt)) {
            // #int(12)
            skipSymbol(parser, '(');
            if (parser.nextToken() != Number) {
                query.throwError("Ожидается константа(целое)");
            }

            // Parsed as a double and then cast, so the fraction is truncated toward zero: "12.9"
            // gives 12 and "-3.7" gives -3.
            int v = (int)Double.parseDouble(parser.value);

            query.generateIntValueSql(v, result);
            skipSymbol(parser, ')');

            return true;
        } else if (isToken(parser, tokenDouble)) {
            // #double(4.7)
            skipSymbol(parser, '(');
            if (parser.nextToken() != Number) {
                query.throwError("Ожидается константа(дробное)");
            }

            double v = Double.parseDouble(parser.value);

            query.generateDoubleValueSql(v, result);
            skipSymbol(parser, ')');

            return true;
        } else if (isToken(parser, tokenDate)) {
            // #date("18.02.2019 23:59:59")
            skipSymbol(parser, '(');
            if (parser.nextToken() != DoubleQuotedString) {
                query.throwError("Ожидается константа(дата)");
            }

            // A new SimpleDateFormat on each use parses in the default time zone; by the library's
            // default lenient parsing, an out-of-range field rolls over instead of failing.
            final DateFormat fmt = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

            // Strips the surrounding double quotes before parsing; the resulting milliseconds are
            // converted by DateTime.fromUnixTime into the double date value passed to the query.
            String s = parser.value.substring(1, parser.value.length()-1);
            double v = 0;
            try {
                Date d = fmt.parse(s);
                v = DateTime.fromUnixTime(d.getTime());
            } catch (ParseException e) {
                query.throwError(e);
            }


            query.generateDateValueSql(v, result);
            skipSymbol(parser, ')');

            return true;
        } else if (isToken(parser, tokenBool)) {
            // #bool(Да)
            skipSymbol(parser, '(');
            boolean v = false;
            switch (parser.nextToken()) {
                case Word:
                    // The words да and true give true, and нет and false give false, compared
                    // without regard to case; any other word is an error.
                    if (parser.value.compareToIgnoreCase("да") == 0) {
                        v = true;
                    } else if (parser.value.compareToIgnoreCase("true") == 0) {
                        v = true;
                    } else if (parser.value.compareToIgnoreCase("нет") == 0) {
                        v = false;
                    } else if (parser.value.compareToIgnoreCase("false") == 0) {
                        v = false;
                    } else {
                        query.throwError("Ожидается константа(логическое)");
                    }
                    break;

                case Number:
                {
                    // Any non-zero number is true: "2" gives true, and "0" or "0.0" gives false.
                    double d = Double.parseDouble(parser.value);
                    v = d != 0;
                    break;
                }

                default:
                    query.throwError("Ожидается константа(логическое)");
                    break;
            }

            query.generateBoolValueSql(v, result);
            skipSymbol(parser, ')');

            return true;
        } else if (isToken(parser, tokenString)) {
            // #string("Это строка")
            skipSymbol(parser, '(');
            if (parser.nextToken() != DoubleQuotedString) {
                query.throwError("Ожидается константа(строка)");
            }

            // Only the outer quotes are removed here; the text between them is handed unchanged to
            // generateAnsiStringValueSql.
            String v = parser.value.substring(1, parser.value.length() - 1);

            query.generateAnsiStringValueSql(v, result);
            skipSymbol(parser, ')');

            return true;
        } else if (isToken(parser, tokenSorting)) {
            // #sorting
            query.generateOrderBy(result);
            return true;
        } else if (isToken(parser, tokenInline)) {
            // #inline(parameters.id)
            skipSymbol(parser, '(');
            if (parser.nextToken() != Word) {
                query.throwError("Ожидается параметр");
            }

            // Must be parameters.name; processParameter with inline set reports any other first
            // part as an error instead of returning false.
            String[] words = splitWord(parser.value);
            processParameter(words, true, result);
            skipSymbol(parser, ')');

            return true;
        } else if (isOneOfToken(parser, beginOfIf)) {
            processIfDef(parser, result);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false when the first part is not "parameters" in a non-inline context, so the caller
     * can try a datasource next. Because splitWord splits only at the first dot, "parameters.a.b"
     * looks up a parameter named "a.b".
     */
    private boolean processParameter(String[] words, boolean inline, StringBuilder result) throws IOException, InformException {

        if ((words == null) || (words.length == 0)) {
            return false;
        }
        if (!words[0].equalsIgnoreCase(tokenParameters)) {
            if (inline) {
                query.throwError("Ожидается параметр");
            }
            return false;
        }
        if (words.length != 2)
            query.throwError("Ожидается имя параметра");

        Parameter param = query.getInputParameters().get(words[1]);
        if (param == null)
            query.throwError("Параметр '"+words[1]+"' не найден");

        query.generateParameter(param, inline, result);

        return true;
    }

    /**
     * Resolves words[0] as a datasource node: "Node1.code" emits the child alias for code, and
     * "Node1" emits the node alias. An unknown name returns false, so the text is copied as
     * written.
     */
    private boolean processDatasource(String[] words, StringBuilder result) throws IOException, InformException {

        if ((words == null) || (words.length == 0)) {
            return false;
        }
        GenericQueryNode node = query.findNodeByName(words[0]);
        if (node == null) {
            return false;
        }
        if (words.length != 1) {
            node.generateChildAlias(result, words[1]);
        } else {
            node.generateAlias(result, false);
        }

        return true;
    }

    private void processWord(QueryTokenizer parser, StringBuilder result) throws Exception {
        assert (parser.token == Word);

        boolean processed;
        if (parser.value.charAt(0) == '#') {
            processed = processMacro(parser, result);
        } else {
            String[] words = splitWord(parser.value);
            // Parameters are tried first, so the parameters prefix takes precedence over a
            // datasource with the same name.
            processed = (processParameter(words, false, result) || processDatasource(words, result));
        }

        if (!processed) {
            result.append(parser.value);
        }
    }

    /**
     * Returns the token just handled, which becomes prevToken for the next call and controls
     * spacing and line breaks.
     */
    private Token processToken(QueryTokenizer parser, Token token, Token prevToken, StringBuilder result) throws Exception {
        switch (token) {
            case Word:
                // A word is separated by one space from whatever precedes it, except at the very
                // start or right after a nested block: "where id" becomes "where" and then " id".
                if (prevToken != null)
                    result.append(' ');
                processWord(parser, result);
                break;


            case Number:
                // Numbers always get a leading space, even as the first token.
                result.append(' ');
                result.append(parser.value);
                break;

            case Line:
                // Consecutive line tokens collapse into one newline. Nothing is added when the
                // buffer is empty or already ends with '\n', so leading blank lines are dropped.
                if (prevToken != token) {
                    int index = result.length() - 1;
                    if (index >= 0) {
                        if (result.charAt(index) != '\n') {
                            result.append("\n");
                        }
                    }
                }
                break;
            case Eof:
                // do nothing!!!
                break;

            // "//" comments are dropped from the generated SQL.
            case SplashSplashComment:
                // commented line
                break;

            case DoubleQuotedString:
            case SingleQuotedString:
                result.append(parser.value);
                break;

            default:
                result.append(parser.value);
                break;
        }

        return token;
    }

    private Token nextToken(QueryTokenizer parser, Token prevToken, StringBuilder result) throws Exception {
        Token token = parser.nextToken();
        return processToken(parser, token, prevToken, result);
    }

    private StringBuilder preprocess() throws IOException, InformException {
        StringBuilder result;

        // A new tokenizer is built for each call, so each generate pass reads the SQL text from
        // its start.
        QueryTokenizer parser = new QueryTokenizer(query.getSqlText());

        result = new StringBuilder();

        query.beginGenerate(parser);

        try {
            // The loop starts with a null token so the first word gets no leading space, and it
            // stops once Eof has been read and processed.
            for (Token token = null; token != Eof; token = nextToken(parser, token, result)) {
                // processing in nextToken()
            }
        } catch (Throwable ex) {
            // Any failure during expansion, checked or not, is passed to query.throwError so it is
            // reported in the query's own terms.
            query.throwError(ex);
        } finally {
            try {
                // endGenerate runs on success and on failure; an error from it is only logged, so
                // it cannot replace an error already being reported.
                query.endGenerate();
            } catch (Throwable e) {
                Core.logger.error(null, e);
            }
        }

        return result;
    }

    @Override
    public String generate() throws IOException, InformException {
        StringBuilder sql = preprocess();

        final int fetchLimit = query.getFetchLimit();
        // A limit of zero or less means no limit; otherwise the database's capabilities adapt the
        // SQL to fetch at most that many rows.
        if (fetchLimit > 0) {
            DatabaseCaps caps = query.getDatabaseCaps();
            sql = caps.fetchLimitEnding(fetchLimit, sql);
        }

        return sql.toString();
    }
}
