/*
 * Checks whether a login is already taken by other users. The request content gives a user id and
 * a login, and the users table is queried for conflicting rows. Any conflict is reported by
 * throwing an InformException whose message lists the conflicting ids; with no conflict the method
 * returns without writing anything.
 */
package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.ClosableResult;
import inform.agent.db.connect.ResultSet;
import inform.agent.mtd.UsersTable;

public class CheckTableUser extends Request
{
  public CheckTableUser(RequestHeader rq)
  {
    super(rq, RequestDuration.NORMAL);
  }
  
  @Override
  public void execute() throws Throwable
  {
    final TaggedReader in = createRequestContentReader();
    
    //данные запроса для проверки
    double userId = 0;
    String login = null;

    while (in.next())
    {
      switch (in.getCurrentTag())
      {
      case TAG_CHECK_UT_ID:
        userId = in.getDouble();
        break;

      case TAG_CHECK_UT_LOGIN:
        login = in.getAnsi();
        break;
      }
    }
    // Without a login tag there is nothing to compare, so the request finishes with no check and
    // no error.
    if (login != null)
    {
      StringBuilder conflictUsers = null;
      int count = 0;
      final UsersTable usersTable = new UsersTable();
      // The first column of each row is the id of a conflicting user; a null result is treated the
      // same as no conflicts.
      ClosableResult closableResult = usersTable.selectLoginConflicts(ssContext, login, userId);
      if (closableResult != null)
      {
        try
        {
          final ResultSet r = closableResult.getResultSet();
          while (r.next())
          {
            // The first id starts the list and each later one is prefixed by ", ", so ids A, B and
            // C give "A, B, C" with count 3.
            if (conflictUsers == null)
            {
              conflictUsers = new StringBuilder();
              conflictUsers.append(NumberConverter.doubleToString(r.getAsDouble(1)));
            }
            else
              conflictUsers.append(", ").append(NumberConverter.doubleToString(r.getAsDouble(1)));
            count++;
          }
        }
        finally
        {
          closableResult.close();
        }
      }
      
      StringBuilder error = null;
      // The count only chooses the wording: one id gives the singular message, two or more give
      // the plural one, and zero leaves error null so nothing is thrown.
      switch (count)
      {
      case 0:
        break;

      case 1:
        error = new StringBuilder();
        error.append("Пользователь с таким именем уже существует.\n")
               .append("ID существующего пользователя ").append(conflictUsers).append('.');
        break;
        
      default:
        error = new StringBuilder();
        error.append("Пользователи с таким именем уже существует.\n")
               .append("ID существующих пользователей: ").append(conflictUsers).append('.');
        break;
      }
      
      if (error != null)
        throw new InformException(error.toString());
    }
  }
  
  // поля идентификаторов tagged file
  public final static int TAG_CHECK_UT_ID     = 1;
  public final static int TAG_CHECK_UT_LOGIN  = 2;
}
