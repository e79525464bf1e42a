/*
 * Runs a query node against a table node and sends the resulting records back to the client.
 * loadTag first decodes the request tags into the fetch parameters, table id, owner ids, sort
 * fields, links and a raw expression filter. execute then checks that the table node exists and
 * that read access is granted, attaches any filter, generates the SQL text and passes it to
 * sendTableData. Failures after SQL generation are rethrown with the log line plus the SQL text.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.taggedio.TaggedReader;
import inform.agent.RequestHeader;
import inform.agent.db.GeneratedSql;
import inform.agent.db.LinkDescriptor;
import inform.agent.db.request.GetTableRecordsRef;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.scripts.sql.ExpressionFilterQuery;
import inform.agent.scripts.sql.Query;
import inform.agent.scripts.sql.QueryGeneratedSql;
import inform.agent.scripts.sql.QueryKind;
import inform.agent.scripts.util.QueryPostProcess;

import java.io.IOException;

import org.mozilla.javascript.Context;

public class ExecuteQueryNodeRequest extends GetSqlQueryNodeRequest {

  /**
   * Code given to QueryNodeRequestException when tag 23 leaves the fetch limit at zero.
   */
  private static final int NO_DATA = 1;
  protected final GetTableRecordsRef.Params params = new GetTableRecordsRef.Params();
  double userNodeId = 0.0;
  double tableNodeId = 0.0;
  double ownerNodeId = 0.0;
  int ownerDatasourceId = 0;
  byte[] expressionFilter = null;

  public ExecuteQueryNodeRequest(RequestHeader rq) {
    super(rq);
  }

  public StringBuilder getLogInfo() {
    StringBuilder logInfo = new StringBuilder().
        append("rq: ").append(506).append(" u: ").append(NumberConverter.doubleToString(userNodeId)).
        append(" t: ").append(NumberConverter.doubleToString(tableNodeId));
    logInfo.append(" q: ").append(NumberConverter.doubleToString(getNodeID()));
    if (ownerNodeId != 0.0) {
      // The cast drops any fractional part of the owner id in the log.
      logInfo.append(" o:").append((long) ownerNodeId);
    }
    if (ownerDatasourceId != 0) {
      logInfo.append(" uid:").append(ownerDatasourceId);
    }
    return logInfo;
  }

  @Override
  protected void execute(Context context) throws Exception {
    // A zero fetch limit means nothing is requested, so no SQL is generated.
    if (params.fetchLimit == 0) return;

    params.nullSortKind = nullSortType;

    query.setBlobReceiving(params.blobReceiving);
    userNodeId = getUserID();
    Node node = MtdEngine.getNode(tableNodeId);
    // A missing table node or denied read access ends the request silently, sending no records.
    if (node == null) return;

    if (AccessMask.accessDenied(AccessMask.READ_DATA, security().accessMask(node))) {
      return;
    }

    // An empty filter array is treated the same as no filter.
    if (expressionFilter != null && expressionFilter.length != 0) {
      ExpressionFilterQuery filterQuery = new ExpressionFilterQuery(this, query);
      filterQuery.load(new TaggedReader(expressionFilter));
      query.setExpressionFilter(filterQuery);
    }

    String sqlText = query.generateSqlText(context, null);
    try {
      GeneratedSql generatedSql = new QueryGeneratedSql(query, sqlText, query.getSqlParameters());
      // The query's own limit replaces the tag 23 value only when it is positive.
      if (query.getFetchLimit() > 0) {
        params.fetchLimit = query.getFetchLimit();
      }
      QueryPostProcess qpp = null;
      sendTableData(generatedSql, qpp);
    } catch (Throwable ex) {
      StringBuilder detailing = getLogInfo();
      detailing.append("SQL текст: <").append(sqlText).append(">\n");
      throw InformException.detail(ex, detailing.toString());
    }
  }

  private void sendTableData(GeneratedSql generatedSql, QueryPostProcess qpp) throws Exception {
    // Precondition: a positive fetch limit, which execute's early return for zero is meant to
    // ensure.
    assert (params.fetchLimit > 0);
    params.tableDescriptor = query.getResultMetadata().getDescriptor();
    // Real record ids are requested only for editable results.
    params.needRealId = query.getResultKind() == Query.ResultKind.EDITABLE;
    params.overrideDatabaseID = query.overriderDatabaseID;
    params.bomStringMpde = rq.client.isClientLevel(6);
    GetTableRecordsRef.executeSql(ssContext, this, generatedSql, dbManager, params);
  }

  @Override
  protected void loadTag(int tag, TaggedReader reader) throws IOException, InformException, QueryNodeRequestException {
    switch (tag) {
      case 5:
        tableNodeId = reader.getDouble();
        break;

      case 12:
        query.addSortField(reader);
        break;

      case 22:
        if (query.getQueryKind() == QueryKind.SQL) {
          query.throwError("Связь и связь по полям с источником с запросом в виде SQL не поддерживаются");
        }
        TaggedReader stream = reader.getStreamReader();
        LinkDescriptor relations = new LinkDescriptor();
        relations.loadRelations(stream);
        query.setTableRelations(relations);
        break;

      case 23:
        // Example: 50 sets both limits to 50; -1 keeps the previous params limit but still passes
        // -1 to the query; a resulting limit of 0 throws NO_DATA.
        int limit = reader.getInt();
        if (limit >= 0) {
          params.fetchLimit = limit;
        }

        if (params.fetchLimit == 0) {
          throw new QueryNodeRequestException(NO_DATA);
        }
        query.setFetchLimit(limit);
        break;

      case 39:
        params.blobReceiving = reader.getInt();
        break;

      case 41:
        ownerNodeId = reader.getDouble();
        // The owner id is also copied into the request statistics and the script context so later
        // stages can see it.
        rqstat.ownerId = ownerNodeId;
        ssContext.ownerId = ownerNodeId;
        break;

      case 42:
        ownerDatasourceId = reader.getInt();
        rqstat.ownerDatasourceId = ownerDatasourceId;
        ssContext.uid = ownerDatasourceId;
        break;

      case 46:
        // Kept raw here and parsed only in execute, after the table and access checks.
        expressionFilter = reader.getRaw();
        break;

      case 48:
        query.setPagedFetch();
        break;

      // Tags not handled here are decoded by the parent request.
      default:
        super.loadTag(tag, reader);
        break;
    }
  }
}
