package inform.agent.schemes.converters.vsdx.evaluator;

public class ExpressionTokenizer {

    /**
     * Считаем пробел пропускаемым.
     * Бит, используемый для пропускаемых.
     */
    private static final byte SKIP = 1;

    /**
     * Бит, используемый для слов.
     */
    private static final byte WORD = 2;

    /**
     * Бит, используемый для чисел.
     */
    private static final byte NUMBER = 4;

    /**
     * Бит, используемый для символов.
     */
    private static final byte SYMBOL = 8;

    /**
     * Здесь мы храним все символы с их свойствами.
     */
    private final byte[] syntax = new byte[256];

    private final String expression;
    private Token token = null;
    private Token prevToken = null;
    private int position = 0;
    private int count = 0;

    /**
     * Создать новый {@code ExpressionTokenizer} для строкового {@code выражения}.
     * Используйте {@code nextToken} для получения всех токенов.
     */
    public ExpressionTokenizer(String expression) {
        this.expression = expression;

        // По умолчанию английские 'a'..'z' и 'A'..'Z' являются словами.
        charTypes('a', 'z');
        charTypes('A', 'Z');
        // Digits are also words, so names like "Width2" continue past digits once started by a
        // letter.
        for (int c = '0'; c <= '9'; c++) syntax[c] = NUMBER | WORD;

        // Слова, а также двойные кавычки.
        syntax['\"'] |= WORD;

        // 'E' and 'e' count as number chars only inside a number; determineToken never starts a
        // number with them.
        syntax['E'] |= NUMBER;
        syntax['e'] |= NUMBER;

        syntax['.'] = NUMBER | WORD;
        // '-' is both a number char and a symbol: it may start a negative literal or be an
        // operator.
        syntax['-'] = NUMBER | SYMBOL;

        // Символы
        syntax['*'] = SYMBOL;
        syntax['/'] = SYMBOL;
        syntax['+'] = SYMBOL;
        syntax[','] = SYMBOL;
        syntax['('] = SYMBOL;
        syntax[')'] = SYMBOL;
        syntax['='] = SYMBOL;

        // Пустое пространство
        syntax[' '] = SKIP;
    }

    /**
     * Получить следующий токен и продвинуть указатель.
     *
     * @return токен или токен EOF, если достигнут конец строки.
     * @throws Exception если встречен неожиданный символ
     */
    public Token nextToken() throws Exception {
        prevToken = token;
        // count holds the length of the previous token, so the position moves past it before
        // scanning.
        position += count;
        count = 0;
        skip();
        return token;
    }

    /**
     * Пропустить пропускаемые, определить следующий токен, если мы не находимся в
     * конце строки. Если мы уже находимся в конце строки,
     * возвратить EOF.
     *
     * @throws Exception
     * - если встречен неожиданный символ.
     */
    private void skip() throws Exception {
        Token t = determineToken();
        // Skippable chars make determineToken return null; each loop step advances one char until
        // a token or the end.
        while (t == null && position < expression.length()) {
            position++;
            t = determineToken();
        }
        token = t == null ? Token.createEofToken() : t;
    }

    private Token determineToken() throws Exception {
        if (expression == null || position >= expression.length())
            return Token.createEofToken();
        char symbol = expression.charAt(position);

        Token.Type tokenType;
        String tokenValue;

        // Checking NUMBER before WORD makes a leading digit, '.' or '-' produce a number, while
        // 'e' or 'E' start a word.
        if ((syntax[symbol] & NUMBER) != 0 && symbol != 'e' && symbol != 'E') {
            tokenType = Token.Type.Number;
            tokenValue = readValue(NUMBER);
            // A lone "-" read as a number is turned into the subtraction operator.
            if ("-".equals(tokenValue))
                tokenType = Token.Type.Subtraction;
            count = tokenValue.length();
        } else if ((syntax[symbol] & WORD) != 0) {
            tokenValue = readValue(WORD);
            count = tokenValue.length();
            int nextTokenPos = position + count;
            // A word directly followed by '(' is a function name; with a space between it is a
            // variable.
            tokenType = nextTokenPos < expression.length() && expression.charAt(nextTokenPos) == '(' ?
                    Token.Type.Function : Token.Type.Variable;
        } else if ((syntax[symbol] & SKIP) != 0) {
            return null;
        } else { // otherwise current symbol is "symbol"
            tokenValue = expression.substring(position, position + 1);
            count = 1;
            tokenType = determineSymbolType(tokenValue);
        }

        return new Token(tokenValue, tokenType);
    }

    /**
     * Возвращает тип символа в соответствии с его значением.
     *
     * @param symbol
     *            одиночный символ
     * @return тип преданного символа
     * @throws Exception
     * если символ неизвестен.
     */
    private Token.Type determineSymbolType(String symbol) throws Exception {
        switch (symbol) {
            case "*":
                return Token.Type.Multiplication;
            case "/":
                return Token.Type.Division;
            case "-":
                return Token.Type.Subtraction;
            case "+":
                return Token.Type.Addition;
            case "=":
                return Token.Type.Equality;
            case "(":
                return Token.Type.OpeningBracket;
            case ")":
                return Token.Type.ClosingBracket;
            case ",":
                return Token.Type.Comma;
            default:
                throw new Exception("Неожиданный символ: " + symbol);
        }
    }

    /**
     * Помечает все символы между {@code low} и {@code high} (включительно)
     * как слова.
     *
     * @param low
     *            первый заданный символ
     * @param high
     *            заданный в конце последний символ
     */
    private void charTypes(int low, int high) {
        for (int c = low; c <= high; c++) syntax[c] |= WORD;
    }

    private String readValue(int symbolType) {
        // After a variable, number or closing bracket a '-' is a binary minus, returned alone:
        // "x-1" gives x, -, 1 rather than x, -1.
        if (expression.charAt(position) == '-' && prevToken != null &&
                (prevToken.type == Token.Type.Variable || prevToken.type == Token.Type.Number ||
                        prevToken.type == Token.Type.ClosingBracket)) {
            return String.valueOf(expression.charAt(position));
        }

        int index = position + 1;
        // A '-' continues the value only right after 'E' or 'e', so "1e-5" stays one token while
        // "3-2" splits.
        while (index < expression.length() &&
                (syntax[expression.charAt(index)] & symbolType) != 0 &&
                (expression.charAt(index) != '-' ||
                        (expression.charAt(index - 1) == 'E') ||
                        (expression.charAt(index - 1) == 'e')))
            index++;
        return expression.substring(position, index);
    }
}
