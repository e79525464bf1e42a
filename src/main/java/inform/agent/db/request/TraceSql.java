/*
 * Turns collection of executed SQL in the core logger on or off, using the boolean in request tag
 * 1. If the tag is absent, this counts as turning it off. Turning it off returns the collected
 * trace.
 */
package inform.agent.db.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.LogContext;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;

import java.util.ArrayList;

//  трассировка выполненного SQL
public class TraceSql extends Request
{
  public TraceSql(RequestHeader rq)
  {
    super(rq, RequestDuration.DATA_ACCESS);
  }

  private static final int TAG_TRL_SWITCH = 1;
  private static final int TAG_TRL_CONN = 1;
  private static final int TAG_TRL_SQL = 2;

  @Override
  public void execute() throws Throwable
  {
    ByteArrayOutputStream result = new ByteArrayOutputStream();
    TaggedWriter out = new TaggedWriter(result);
    boolean collect = false;

    TaggedReader in = createRequestContentReader();

    while( in.getNextTag() != 0 )
    {
      switch( in.getCurrentTag() )
      {
      case TAG_TRL_SWITCH:
        collect = in.getBoolean();
        break;
      }
    }

    // Turning collection on first clears the earlier trace, so the new trace starts empty.
    if( collect )
      Core.logger.clearCollectedSql();

    Core.logger.setCollectSql(collect);

    // For each collected connection, the reply holds its text under tag 1 and its SQL under tag 2.
    // The trace is then cleared, so a second "off" request returns an empty reply.
    if( !collect )
    {
      ArrayList<LogContext> l = Core.logger.getCollectConnections();

      for( LogContext c : l )
      {
        out.putAnsi(TAG_TRL_CONN, c.toString());
        out.putAnsi(TAG_TRL_SQL, Core.logger.getCollectedSql(c));
      }
      Core.logger.clearCollectedSql();
    }

    out.flush();
    sendResult(result.internalBuffer(), result.size());
  }
}
