package inform.agent.db.sql;

import inform.adt.InformException;
import inform.agent.db.FieldDescriptor;
import inform.agent.scripts.sql.Query;
import inform.agent.scripts.sql.RootQueryNode;

/**
 * Базовый класс, от которого
 * должен наследоваться класс генератора SQL запроса
 */
public abstract class QueryBuilder extends SqlBuilder
{
	protected Query	query;

	QueryBuilder(Query query)
	{
		this.query = query;
	}
	/**
	 * Возвращает строку SQL запроса для базы данных.
	 * Если указан ключ поля, к которому вывести подчиненный запрос, то SQL запрос
	 * оборачивается во внешнюю фразу SELECT поле FROM (запрос) QSUBJ.
	 * Если поле по ключу не обнаружено, то добавления не происходит.
	 * @param generateParams - параметры генерации, содержащие ключ поля
	 * @return строку SQL запроса.
	 * @throws InformException 
	 */
	@Override
	public String generate(GenerateParams generateParams) throws Exception, InformException
	{
		String sql = generate();
		// A subject field id of 0 means no wrapping, and an unknown id leaves the SQL unchanged.
		if (generateParams != null && generateParams.subjectFieldId != 0)
		{
			StringBuilder in = new StringBuilder();
			
			RootQueryNode root = query.getRootNode();

			FieldDescriptor field = root.getFieldById(generateParams.subjectFieldId);
			if (field != null)
			{
				// With field NAME this gives "select NAME from (<sql>) QSUBJ".
				in.append("select ");
				in.append(field.getRawName());
				in.append(" from (").append(sql).append(") QSUBJ");				
				sql = in.toString();
			}
		}		
		return sql;
	}		
}
