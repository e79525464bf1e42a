/*
 * Declares how literal values and parameters are written as SQL text, each method appending its
 * rendering to the given StringBuilder. Dates are passed as double values, as TableSqlGenerator
 * does with actualPoint, and several methods may throw InformException.
 */
package inform.agent.db.sql;

import inform.adt.InformException;
import inform.agent.scripts.Parameter;

public interface ValueSqlGenerator
{
	void generateBoolValueSql(boolean value, StringBuilder builder);
	void generateIntValueSql(int value, StringBuilder builder);
	void generateDoubleValueSql(double value, StringBuilder builder) throws InformException;
	void generateDateValueSql(double value, StringBuilder builder) throws InformException;
	void generateParameter(Parameter parameter, boolean parameterizedQuery, StringBuilder builder) throws InformException;
	void generateAnsiStringValueSql(String value, StringBuilder builder) throws InformException;
	void generateUTFStringValueSql(String value, StringBuilder builder) throws InformException;
	void generateInterval(double interval, StringBuilder builder);
}
