/*
 * Declares SQL text generation, with an optional GenerateParams whose subjectFieldId defaults to
 * 0.
 */
package inform.agent.db.sql;

public abstract class SqlBuilder
{
	public static class GenerateParams {
		public int subjectFieldId = 0;
	}

	public abstract String generate() throws Exception;

	public abstract String generate(GenerateParams generateParams) throws Exception;
}
