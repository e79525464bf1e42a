package inform.agent.schemes.converters.vsdx.evaluator;

import inform.agent.Core;
import inform.agent.schemes.converters.vsdx.VsdxShape;
import inform.agent.schemes.converters.vsdx.evaluator.resolvers.VariableResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Вычисление выражений формул vsdx.
 * Имена полей фигуры разбираются как переменные, вызовы функций передаются в VsdxFunctionResolver.
 */
public class VsdxExpressionEvaluator {
    // Функции, которые нельзя вычислить: их аргументы вычисляются, а сам вызов возвращается строкой.
    private static final HashSet<String> uncomputableFunctions = new HashSet<>(Arrays.asList("nurbs", "polyline"));


    /**
     * Посчитать количество аргументов в функции
     *
     * @param expression Выражение, содержащие вызов функции
     * @return Количество аргументов
     */
    public static int countArguments(String expression) {
        int commaCount;
        ExpressionTokenizer et = new ExpressionTokenizer(expression);
        try {
            Token t = et.nextToken();
            // Starts as EOF so the first closing bracket never sees an opening bracket as its
            // predecessor by accident.
            Token prevToken = new Token(Token.Type.EOF);
            // Only a leading function call is counted; anything else returns -1.
            if (t.type != Token.Type.Function) {
                return -1;
            }

            int currentBrackets = 0;
            commaCount = 0;
            while (t.type != Token.Type.EOF) {
                if (t.type == Token.Type.OpeningBracket) {
                    currentBrackets++;
                } else if (t.type == Token.Type.ClosingBracket) {
                    // Brackets directly around nothing at depth 1 mean "f()" with zero arguments.
                    if (prevToken.type == Token.Type.OpeningBracket && currentBrackets == 1) // нулевые аргументы
                        return 0;

                    currentBrackets--;
                } else if (t.type == Token.Type.Comma && currentBrackets == 1) { // только на глубине 1 можно считать аргументы
                    commaCount++;
                }
                prevToken = t;
                t = et.nextToken();
            }
        } catch (Exception e) {
            Core.logger.error("Ошибка токенизации выражения " + expression, e);
            return -1;
        }

        // 3 запятые -> 4 аргумента
        return commaCount + 1;
    }

    /**
     * Посчитаем выражение формулы
     *
     * @param expression Выражение из формул для Visio
     * @param shape      Фигура, в рамках которой идет вычисления
     * @return Строка со значением, если для него получилось вычислить
     * @throws Exception Исключения из ExpressionTokenizer и ExpressionParser
     */
    public static String evaluateExpression(String expression, VsdxShape shape) throws Exception {
        ExpressionTokenizer et = new ExpressionTokenizer(expression);

        VariableResolver resolver = new VariableResolver(shape);
        ExpressionParser ep = new ExpressionParser(et, resolver);

        AbstractSyntaxTreeNode root = ep.parseExpression();

        // Удобная проверка для непросчитываемых через функции значений
        if (root instanceof AbstractSyntaxTreeNode.AstFunctionCallNode) {
            AbstractSyntaxTreeNode.AstFunctionCallNode fRoot = (AbstractSyntaxTreeNode.AstFunctionCallNode) root;
            // The returned text uses the lower-cased name, e.g. "NURBS(1.0,2)" becomes
            // "nurbs(1,2)".
            String functionName = fRoot.getFunctionName().toLowerCase();
            if (isUncomputable(functionName)) {
                List<String> arguments = new ArrayList<>();
                for (AbstractSyntaxTreeNode argument : fRoot.getArguments()) {
                    // Аргументы вычисляются заранее
                    arguments.add(cutDecimalPlaces(String.valueOf(argument.evaluate())));
                }
                return functionName + "(" + String.join(",", arguments) + ")";
            }
        }

        // Обычные вычисляем и стрипаем ".0"
        String res = String.valueOf(root.evaluate());
        return cutDecimalPlaces(res);
    }


    private static String cutDecimalPlaces(String number) {
        // Only an exact ".0" ending is removed: "5.0" gives "5", "5.25" and "1.0E10" stay as they
        // are.
        if (number.endsWith(".0"))
            return number.substring(0, number.length() - 2);
        else
            return number;
    }

    /**
     * Нельзя ли вычислить эту функцию
     *
     * @param functionName Название вызываемой функции
     * @return true, если функцию нельзя вычислить
     */
    private static boolean isUncomputable(String functionName) {
        return uncomputableFunctions.contains(functionName.toLowerCase());
    }
}
