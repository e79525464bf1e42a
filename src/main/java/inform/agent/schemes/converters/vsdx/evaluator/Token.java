package inform.agent.schemes.converters.vsdx.evaluator;

public class Token {

    /**
     * Тип токена
     */
    enum Type {
        /**
         * Symbol is never produced by the tokenizer shown here.
         */
        Symbol,
        Variable,
        Function,
        Number,
        OpeningBracket,
        ClosingBracket,
        Addition,
        Subtraction,
        Multiplication,
        Division,
        Comma,
        /**
         * The tokenizer emits Equality, but the parser accepts it nowhere and throws on it.
         */
        Equality,
        EOF // Конец строки.
    }

    /*
     * Значение токена.
     */
    String value;

    /**
     * Тип токена.
     */
    Type type;

    /**
     * Создает новый токен с заданным значением и типом.
     * Значение доступно через метод {@code toString}.
     *
     * @param value
     *            значение токена
     */
    public Token(String value, Type type) {
        this.value = value;
        this.type = type;
    }

    public Token(Type type) {
        // Used for EOF, so value is null and toString returns null for such tokens.
        this.value = null;
        this.type = type;
    }

    /**
     * Если достигнут конец строки, мы возвращаем специальный токен для
     * конца. Его значение равно null, а тип - EOF.
     */
    public static Token createEofToken() {
        return new Token(Type.EOF);
    }

    /**
     * Получить текстовое значение этого токена.
     */
    @Override
    public String toString() {
        return value;
    }
}
