/*
 * Returns the SQL text of a base table or of a query node as an ANSI string under tag 25. Request
 * tags 5 (table id) and 30 (inline parameters) go both into local variables and into a search
 * content block. Tags 52 to 55 only set generator options, and every other tag is copied into the
 * block. Generator type 0 gives an empty result, and type 506 builds SQL through GetQueryNodeSql.
 * Any other type first needs read-data access to the table and then uses SqlGenerator.
 */
package inform.agent.db.request;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.GeneratedSql;
import inform.agent.db.SqlGenerator;
import inform.agent.db.sql.QueryTokenizer;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.nodes.Node;
import inform.agent.scripts.GetQueryNodeSql;

public class SqlRepresentation extends Request
{
  public SqlRepresentation(RequestHeader rq)
  {
    super(rq, RequestDuration.NORMAL);
  }

  @Override
  public void execute() throws Throwable
  {
    TaggedReader in = createRequestContentReader();
    double tableNodeId = 0;
    boolean inlineParams = false;
    String sql = "";
    double databaseId = 0;
    SqlGenerator.Method method = SqlGenerator.Method.DEFAULT;
    // Value passed to getGeneratedSql when tag 55 is absent.
    int databaseTypeId = -500;
    int generatorType = 0;

    ByteArrayOutputStream searchContent = new ByteArrayOutputStream();
    TaggedWriter searchWriter = new TaggedWriter(searchContent);

    while( in.getNextTag() != 0 )
    {
      switch( in.getCurrentTag() )
      {
      case 5:
        tableNodeId = in.getDouble();
        searchWriter.putDouble(5, tableNodeId);
        break;

      case 30:
        inlineParams = true;
        searchWriter.putEmpty(30);
        break;

      case 53:
        generatorType = in.getInt();
        break;

      case 54:
        databaseId = in.getDouble();
        break;

      case 55:
        databaseTypeId = in.getInt();
        break;
      case 52:
        method = SqlGenerator.Method.fromInt(in.getInt());
        break;

      default:
        in.transferTag(searchWriter);
      }
    }
    
    // Without tag 53 the generator type stays 0, and the reply is empty.
    if( generatorType == 0 ) {
      sendResult();
      return;
    }
        
    // Flushed before either branch reads the block with toByteArray.
    searchWriter.flush();
      
    if( generatorType == 506 ) {
      // генерация SQL по запросу
      GetQueryNodeSql gqns = new GetQueryNodeSql(getNodeID(), client());
      gqns.setRequestContent(searchContent.toByteArray());
      gqns.execute();
      sql = QueryTokenizer.formatInsensitiveText(gqns.getSql());
    }
    else {
      // генерация SQL для базовой таблицы
    
      // проверка на доступ к узлу
      Node node = getNode(tableNodeId);
      // Denied read access ends with an empty result, not an error.
      if( AccessMask.accessDenied(AccessMask.READ_DATA, security().accessMask(node)) ) {
        sendResult();
        return;
      }

      SqlGenerator sqlGenerator = new SqlGenerator(this, this);
      sqlGenerator.setTableId(tableNodeId);
      // Tag 54 sets the database only when it gives a non-zero id.
      if( databaseId != 0 ) sqlGenerator.setDatabaseId(databaseId);
      GeneratedSql sqlText = sqlGenerator.getGeneratedSql(method, databaseTypeId, searchContent.toByteArray());
      
      if( sqlText.isHasError() )
        throw new InformException(sqlText.getError()).detail(sqlText.getErrorDetailing());
      // inlineParams is true only if tag 30 was present.
      sql = sqlText.formatInsensitiveSql(inlineParams);
    }

    // отправка результата
    ByteArrayOutputStream resultContent = new ByteArrayOutputStream();
    TaggedWriter out = new TaggedWriter(resultContent);
    out.putAnsi(25, sql);
    out.flush();
    sendResult(resultContent.internalBuffer(), resultContent.size());
  }
}
