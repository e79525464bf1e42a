/*
 * Keeps ConnectionManager references in a plain array where null cells are free slots: init hands
 * out a shared empty array, add fills the first free cell or grows the array, remove frees a cell,
 * and closeAll closes every one still held. Callers must keep the array add returns, because
 * growth replaces it.
 */
package inform.agent.db;

import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.db.connect.ConnectionManager;

import java.sql.SQLException;
import java.util.Arrays;

public class PersonalSessionHelper {
	
	private static final ConnectionManager[] EMPTY_ARRAY = new ConnectionManager[0];

	/*
	 * массив инициируется пустым
	 */
	public static ConnectionManager[] init(){
		return EMPTY_ARRAY;
	}
	
	/*
	 * добавляется новый элемент в массив
	 */
	public static ConnectionManager[] add(ConnectionManager[] array,ConnectionManager cm){
		int psLength = array.length;
		for (int i = 0;i < psLength;i++)
			if (array[i] == null)
			{
				array[i] = cm;
				return array;
			};
		/* свободных ячеек нет - массив расширяется на 4 элемента */
		array = Arrays.copyOf(array, psLength + 4);
		// For example, adding to the empty array gives length 4 with cm at 0 and three free cells.
		array[psLength] = cm;
		return array;		
	}

	/*
	 * удаление из массива cm
	 */
	public static void remove(ConnectionManager[] array,ConnectionManager cm){
		int l = array.length;
		for (int i = 0;i < l;i++)
			if (array[i] == cm)
			{
				array[i] = null;
				break;
			}		
	}
	
	/*
	 * закрытие всех соединений из массива conMans
	 */
	public static void closeAll(ServerSideHost ssHost,ConnectionManager[] conMans)
	{
		for (ConnectionManager cm : conMans) 
		{
			try {
				if (cm!=null)
				   ConnectionManager.close(cm.key(),ssHost);
			} catch (SQLException ee) { 
				Core.logger.error("ps.close",ee);
			};
		}
	}
}
