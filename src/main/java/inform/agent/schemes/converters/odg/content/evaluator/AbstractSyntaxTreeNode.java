/*
 * Represents a parsed formula as a tree whose evaluate() computes a double from the bottom up.
 * Operator nodes combine their two children. Function nodes evaluate every argument and pass the
 * values to OdgFunctionResolver. Number nodes return a fixed value. Named-constant nodes read the
 * geometry's SVG view box, stretch points or figure size when they are evaluated. Unknown
 * operators and names yield 0.0 instead of failing.
 */
package inform.agent.schemes.converters.odg.content.evaluator;

import inform.agent.schemes.converters.odg.content.OdgEnhancedGeometry;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractSyntaxTreeNode
{
	public abstract double evaluate();


	/**
	 * Binary arithmetic node in which a null child counts as 0, so a node without a left child
	 * acts as unary minus: '-' with right 3 gives 0 - 3 = -3.
	 */
	public static class AstElementaryOperationNode extends AbstractSyntaxTreeNode
	{
		private final char operation;
		private final AbstractSyntaxTreeNode left, right;

		public AstElementaryOperationNode(char operation, AbstractSyntaxTreeNode left, AbstractSyntaxTreeNode right)
		{
			this.operation = operation;
			this.left = left;
			this.right = right;
		}

		@Override
		public double evaluate()
		{
			double left = this.left == null ? 0 : this.left.evaluate();
			double right = this.right == null ? 0 : this.right.evaluate();
			switch (operation)
			{
				case '+':
					return left + right;

				case '-':
					return left - right;

				case '*':
					return left * right;

				// Division by zero returns 0.0 rather than infinity or NaN.
				case '/':
					return right != 0.0
									? left / right
									: 0.0;

				default:
					return 0.0;
			}
		}
	}


	public static class AstFunctionCallNode extends AbstractSyntaxTreeNode
	{
		private final String functionName;
		private final List<AbstractSyntaxTreeNode> arguments;

		public AstFunctionCallNode(String functionName, List<AbstractSyntaxTreeNode> arguments)
		{
			this.functionName = functionName;
			this.arguments = arguments;
		}

		public String getFunctionName()
		{
			return functionName;
		}

		public List<AbstractSyntaxTreeNode> getArguments()
		{
			return arguments;
		}

		@Override
		public double evaluate()
		{
			// Every argument is evaluated before the call, so both branches of "if" are computed
			// even though only one is returned.
			List<Double> arguments = new ArrayList<>();
			for (AbstractSyntaxTreeNode node : this.arguments)
				arguments.add(node.evaluate());
			return OdgFunctionResolver.resolveFunction(functionName, arguments);
		}
	}


	public static class AstNumberNode extends AbstractSyntaxTreeNode
	{
		private final double number;

		public AstNumberNode(double number)
		{
			this.number = number;
		}

		@Override
		public double evaluate()
		{
			return number;
		}
	}


	public static class AstConstNode extends AbstractSyntaxTreeNode
	{
		private final String node;
		private final OdgEnhancedGeometry geometry;

		public AstConstNode(String node, OdgEnhancedGeometry geometry)
		{
			this.node = node;
			this.geometry = geometry;
		}

		@Override
		public double evaluate()
		{
			// The view box is read on every evaluation, so the result follows the figure's current
			// view box. Elements 0 to 3 serve as left, top, right and bottom, so {0, 0, 200, 100}
			// gives width 200 and height 100.
			int[] viewBox = geometry.figure.getSvgViewBox();

			switch (node)
			{
				case "left": return viewBox[0];
				case "top": return viewBox[1];
				case "right": return viewBox[2];
				case "bottom": return viewBox[3];
				case "xstretch": return geometry.getDrawPathStretchpointX();
				case "ystretch": return geometry.getDrawPathStretchpointY();
				case "pi": return Math.PI;
				case "hasfill":
				// hasfill and hasstroke both report 1.0 whatever the figure.
				case "hasstroke": return 1.0;
				case "width": return viewBox[2] - viewBox[0];
				case "height": return viewBox[3] - viewBox[1];
				case "logwidth": return geometry.getFigure().getSvgWidth() * 100;
				case "logheight": return geometry.getFigure().getSvgHeight() * 100;
				default: return 0.0;
			}
		}
	}

}
