/*
 * Turns one formula string into its text result by tokenizing and parsing it against the geometry.
 * Usually it evaluates the tree to a number. When the root is a nurbs or polyline call (compared
 * case-insensitively), it keeps the call and evaluates only the arguments, giving text such as
 * "polyline(10,20)". Tokenizer and parser exceptions propagate to the caller.
 */
package inform.agent.schemes.converters.odg.content.evaluator;

import inform.agent.schemes.converters.odg.content.OdgEnhancedGeometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class OdgExpressionEvaluator
{
	private final OdgEnhancedGeometry geometry;
	private final static HashSet<String> uncomputableFunctions = new HashSet<>(Arrays.asList(
					"nurbs", "polyline"
	));

	public OdgExpressionEvaluator(OdgEnhancedGeometry geometry)
	{
		this.geometry = geometry;
	}

	public String evaluateExpression(String value) throws Exception
	{
		OdgExpressionTokenizer oet = new OdgExpressionTokenizer(value);
		OdgExpressionParser oxp = new OdgExpressionParser(oet, geometry);
		AbstractSyntaxTreeNode root = oxp.parseExpression();

		// Only the root is checked, so such a call nested inside arithmetic reaches
		// OdgFunctionResolver and throws there.
		if (root instanceof AbstractSyntaxTreeNode.AstFunctionCallNode)
		{
			AbstractSyntaxTreeNode.AstFunctionCallNode fRoot = (AbstractSyntaxTreeNode.AstFunctionCallNode) root;
			String functionName = fRoot.getFunctionName().toLowerCase();
			if (isUncomputable(functionName))
			{
				List<String> arguments = new ArrayList<>();
				for (AbstractSyntaxTreeNode argument : fRoot.getArguments())
				{
					arguments.add(cutDecimalPlaces(String.valueOf(argument.evaluate())));
				}
				return functionName + "(" + String.join(",", arguments) + ")";
			}
		}

		String res = String.valueOf(root.evaluate());
		return cutDecimalPlaces(res);
	}

	/**
	 * Removes a trailing ".0" from Double.toString output: "5.0" becomes "5" and "2.5" stays.
	 * "1.0E10" also stays because it ends in the exponent.
	 */
	private static String cutDecimalPlaces(String number)
	{
		if (number.endsWith (".0"))
			return number.substring(0, number.length() - 2);
		return number;
	}

	private static boolean isUncomputable(String functionName)
	{
		return uncomputableFunctions.contains(functionName.toLowerCase());
	}
}
