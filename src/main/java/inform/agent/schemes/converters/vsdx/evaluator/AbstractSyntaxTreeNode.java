/*
 * Evaluates a parsed formula tree recursively from the root, with each node's evaluate() returning
 * a double. Number leaves return their stored value, and variable leaves ask a VariableResolver
 * for the value of their name. Operation nodes evaluate their left subtree, then their right, and
 * combine the two. Function call nodes evaluate every argument in order and pass the list of
 * values to VsdxFunctionResolver.resolveFunction. Nothing is cached, so each evaluate() call
 * recomputes the whole subtree.
 */
package inform.agent.schemes.converters.vsdx.evaluator;

import inform.agent.Core;
import inform.agent.schemes.converters.vsdx.evaluator.resolvers.VariableResolver;
import inform.agent.schemes.converters.vsdx.evaluator.resolvers.VsdxFunctionResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * Узел абстрактного синтаксического дерева
 */
public abstract class AbstractSyntaxTreeNode {
    /**
     * Вычислить значение поддерева
     */
    public abstract double evaluate();

    /**
     * Числовой узел
     */
    public static class AstNumberNode extends AbstractSyntaxTreeNode {
        /**
         * Holds the literal value from the parsed number token.
         */
        private final double number;

        public AstNumberNode(double num) {
            number = num;
        }

        @Override
        public double evaluate() {
            return this.number;
        }
    }

    /**
     * Узел для переменной
     */
    public static class AstVariableNode extends AbstractSyntaxTreeNode {
        public final String variableName;
        private final VariableResolver resolver;

        public AstVariableNode(String variableName, VariableResolver res) {
            this.variableName = variableName;
            resolver = res;
        }

        @Override
        public double evaluate() {
            // Any exception from the resolver is logged rather than propagated, so the enclosing
            // expression still produces a number.
            try {
                return resolver.resolve(variableName);
            } catch (Exception e) {
                Core.logger.error("Ошибка распознавания переменной", e);
            }
            // The fallback value when resolving fails; for example, "x*3" with an unresolvable x
            // evaluates to 3.
            return 1;
        }
    }

    /**
     * Операция над двумя поддеревьями
     */
    public static class AstElementaryOperationNode extends AbstractSyntaxTreeNode {
        /**
         * Holds the first character of the operator token; only '+', '-', '*' and '/' are handled,
         * and any other character makes evaluate return 0.0.
         */
        private final char operation;
        private final AbstractSyntaxTreeNode left;
        private final AbstractSyntaxTreeNode right;

        public AstElementaryOperationNode(char operation, AbstractSyntaxTreeNode l, AbstractSyntaxTreeNode r) {
            this.operation = operation;
            left = l;
            right = r;
        }

        @Override
        public double evaluate() {
            // Both subtrees are evaluated before the operator is chosen, left first, so side
            // effects such as resolver logging happen in source order.
            double leftValue = left.evaluate();
            double rightValue = right.evaluate();
            switch (operation) {
                case '+':
                    return leftValue + rightValue;
                case '-':
                    return leftValue - rightValue;
                case '*':
                    return leftValue * rightValue;
                case '/':
                    // This is double division, so a zero divisor gives Infinity or NaN instead of
                    // an exception.
                    return leftValue / rightValue;
                default:
                    return 0.0;
            }
        }
    }

    /**
     * Вызов функции в дереве
     */
    public static class AstFunctionCallNode extends AbstractSyntaxTreeNode {
        private final String functionName;
        private final List<AbstractSyntaxTreeNode> arguments;

        public AstFunctionCallNode(String fName, List<AbstractSyntaxTreeNode> args) {
            functionName = fName;
            arguments = args;
        }

        public String getFunctionName() {
            return functionName;
        }

        public List<AbstractSyntaxTreeNode> getArguments() {
            return arguments;
        }

        @Override
        public double evaluate() {
            // This local list shadows the field and collects the argument values in the order they
            // appear in the call.
            List<Double> arguments = new ArrayList<>();
            for (AbstractSyntaxTreeNode node : this.arguments) {
                arguments.add(node.evaluate());
            }

            return VsdxFunctionResolver.resolveFunction(functionName, arguments);
        }
    }
}
