/*
 * Turns a search node into a query node. It reads the search id from tag 1 and the query id from
 * tag 2, and locks the real query node's barrier for the session. It then asks
 * SqlGenerator.transformToQuery for a tagged reply and sends back the reply's tag 6 content. In
 * read-only mode the request is refused with an error.
 */
package inform.agent.db.request;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.SqlGenerator;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;

//  Преобразование поиска в запрос
public class TransformToQuery extends Request
  {
  public TransformToQuery(RequestHeader rq)
    {
    super(rq, RequestDuration.NORMAL);
    }

  private static final int TAG_TRANS_FIND_ID = 1;
  private static final int TAG_TRANS_NODE_ID = 2;

	@Override
	public void execute() throws Throwable
		{
    if( Ini.ReadonlyMode ) {
        sendError("Агент запущен в режиме только для чтения!", "");
        return;
      }
    
    TaggedReader in = createRequestContentReader();
    double searchId = 0;
    double queryId = 0;
    
		while( in.getNextTag() != 0 )
			switch( in.getCurrentTag() ) {
        case TAG_TRANS_FIND_ID:
          searchId = in.getDouble();
          break;

        case TAG_TRANS_NODE_ID:
          queryId = in.getDouble();
          break;
        }
    
    // An id of 0 means its tag was absent, and either missing id is an error.
    if( searchId == 0 ) throw new InformException("Не задан узел поиска");
    if( queryId == 0 ) throw new InformException("Не задан узел запроса");
    
    
    // Получаем от помощника готовый текст запроса
    Connector.Metabase connector = new Connector.Metabase();
    try {
      // The barrier is locked on the real node that getRealNode returns, not on the node found by
      // id.
      BasicNode node = MtdEngine.getValidNode(queryId).getRealNode();
      // захват барьера
      node.lockBarrier(getSessionID());
      TaggedReader gIn = new TaggedReader(SqlGenerator.transformToQuery(searchId));

      byte[] content = null;
      // Tag 1 in the reply is error text and is thrown; tag 6 is the result. Without tag 6, no
      // result is sent here.
      while( gIn.next() )
        switch( gIn.getCurrentTag() ) {
          case 1:
            throw new InformException(gIn.getAnsi());
          case 6:
            content = gIn.getRaw();
            break;
          }
      if( content != null )
        sendResult(content, content.length);


      }
    finally {
      // The metabase connector is closed even when the transform throws.
      connector.close();
      }
    
		}
  }
