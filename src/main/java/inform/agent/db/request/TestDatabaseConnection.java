/*
 * Builds a database descriptor from the request content, opens a connection with no server-side
 * host and closes it at once. A failed connect leaves execute with its exception, and no result is
 * sent here.
 */
package inform.agent.db.request;

import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.ServerSideHost;
import inform.agent.db.connect.DatabaseDescriptor;

//	проверка состояния соединения
public class TestDatabaseConnection extends Request
  {
  public TestDatabaseConnection(RequestHeader rq)
    {
    super(rq, RequestDuration.NORMAL);
    }

  @Override
  public void execute() throws Throwable
		{
    // Получаем экземпляр дескриптора из содержимого запроса
    DatabaseDescriptor dd = DatabaseDescriptor.getDatabase(createRequestContentReader());
    
    // пробуем соединиться
    dd.connect((ServerSideHost) null, "rq:TestDatabaseConnection").close();
		}
	}
