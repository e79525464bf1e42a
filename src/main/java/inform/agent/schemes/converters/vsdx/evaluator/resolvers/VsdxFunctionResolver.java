/*
 * Evaluates a named function over already-computed numeric arguments; only "max" is recognized and
 * any other name throws.
 */
package inform.agent.schemes.converters.vsdx.evaluator.resolvers;

import java.util.List;

public class VsdxFunctionResolver {

    public static double resolveFunction(String functionName, List<Double> arguments) {
        return switch (functionName) {
            case "max" -> max(arguments);
            default ->
                    throw new UnsupportedOperationException("Функция не поддерживатся: " + functionName + ", " + arguments.size() + " аргументов");
        };
    }

    /**
     * Starts from negative infinity, so an empty list returns Double.NEGATIVE_INFINITY; a null
     * element fails when it is unboxed.
     */
    private static double max(List<Double> args) {
        double max = Double.NEGATIVE_INFINITY;
        for (double arg : args) {
            max = Math.max(max, arg);
        }
        return max;
    }

}
