/*
 * Maps a case-sensitive function name and its already-evaluated arguments to a double using
 * java.lang.Math. Unknown names throw UnsupportedOperationException. Arguments are read by
 * position, so a call with too few arguments fails in List.get.
 */
package inform.agent.schemes.converters.odg.content.evaluator;

import java.util.List;
import java.util.NoSuchElementException;

public class OdgFunctionResolver
{
	public static double resolveFunction(String functionName, List<Double> arguments)
	{
		switch (functionName)
		{
			case "min": 	return min(arguments);
			case "max": 	return max(arguments);
			case "sin": 	return Math.sin	 (arguments.get(0));
			case "cos": 	return Math.cos	 (arguments.get(0));
			case "sqrt": 	return Math.sqrt (arguments.get(0));
			case "abs": 	return Math.abs	 (arguments.get(0));
			case "tan": 	return Math.tan	 (arguments.get(0));
			case "atan": 	return Math.atan (arguments.get(0));
			case "atan2": 	return Math.atan2(arguments.get(0), arguments.get(1));
			// Returns the second argument when the first is greater than zero, otherwise the
			// third, so if(0,1,2) gives 2.
			case "if": 		return arguments.get(0) > 0 ? arguments.get(1) : arguments.get(2);
			default:
				throw new UnsupportedOperationException("Функция не поддерживатся: " + functionName + ", " + arguments.size() + " аргументов");
		}
	}

	private static double max(List<Double> args)
	{
		// An empty list throws NoSuchElementException, but the parser always builds calls with at
		// least one argument.
		return args.stream().mapToDouble(arg -> arg).max().orElseThrow(NoSuchElementException::new);
	}
	private static double min(List<Double> args)
	{
		return args.stream().mapToDouble(arg -> arg).min().orElseThrow(NoSuchElementException::new);
	}
}
