/*
 * Builds the SQL text for a metadata node from a tagged request and sends it back with a log of
 * its parameters. execute() enters a JavaScript context and captures a connection manager.
 * loadRequestContent then feeds each tag to loadTag, which either sets up the Query at once or
 * saves raw bytes for later. The query is next loaded from the saved stream, from metadata or as a
 * parameterized table, and constants and bound values are applied to it. executeInContext adds the
 * script objects, and execute(Context) writes the result. The finally block releases the manager
 * and exits the context before rethrowing any failure.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.LinkDescriptor;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.scripts.sql.Query;
import inform.agent.scripts.sql.QueryKind;

import java.io.IOException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

public class GetSqlQueryNodeRequest extends ScriptableRequest{

  /**
   * Raw tag payloads kept until the query has been loaded, because constants and parameter values
   * can only be applied to a loaded query.
   */
  private byte[] 
		bindedParametersContent = null,
		constantsContent        = null,
		queryContent            = null;

	/**
	 * Filled by tag 50; the Query is built before tags are read, so it gets the value set at
	 * construction.
	 */
	protected int nullSortType = 0;

	protected final RequestResult result;

	protected AbstractConnectionManager dbManager;

	protected Query query = null;

	boolean parameterizedTable = false;

	public GetSqlQueryNodeRequest(RequestHeader rh) {
		super(rh);
		result = new RequestResult(this);
	}

  protected void execute(Context cx) throws Exception {
		// Tag 1 of the reply carries this text; tag 2 carries the parameter log.
		String queryString = query.generateSqlText(cx, null);

		StringBuilder parametersLog = new StringBuilder();
		query.getSqlParameters().getLog(parametersLog);

		TaggedWriter out = result.getWriter();

		// generated SQL text
		out.putAnsi(1, queryString);

		StringBuilder dbg = query.getDebugBuilder();
		// Debug output exists only when tag 34 installed a builder; it is appended inside a block
		// comment after the parameter log.
		if (dbg != null && dbg.length() != 0)
			parametersLog.append("\r\n/*\r\n").append(dbg).append("\r\n*/");

		// parameters log, with debug output if any
		out.putAnsiIf(2, parametersLog.toString());

		out.flush();

		// Sent only after the writer is flushed, so both tags are in the result.
		result.sendResult();
  }
		
  protected void executeInContext(Context cx) throws Throwable {

		// Constants are set on the request before the script objects that may read them are added
		// to the query scope.
		setConstants(query.getConstants());

		ScriptableObject.putConstProperty(query, "requestState",
				new RequestStateDialog(this));

		ScriptableObject.putConstProperty(query, "Log", new LogLibrary(query, this));
		ScriptableObject.putConstProperty(query, "SysLog", new SysLogLibrary(query, this));

    // Runs only after the query scope holds requestState, Log and SysLog.
    execute(cx);
  }
		
	@Override
  public void execute() throws Throwable {

    //create context
    Context cx = Core.asmoJsContextFactory.enterContext();

		// Holds the first failure so it can be rethrown after the manager is released and the
		// context exited.
		Throwable exception = null;

    try{
		// Captured first inside the try so the finally block releases it whenever it was captured,
		// even when context or node setup fails.
		dbManager = ConnectionManager.capture(getRequestSessionID(), this, "rq:GetSqlQueryNodeRequest");

      // Initialize the standard objects (Object, Function, etc.)
      // This must be done before scripts can be executed. Returns
      // a scope object that we use in later calls.
      topLevelScope = cx.initStandardObjects();

      Node nodeInfo = MtdEngine.getValidNode(getNodeID());

			// Built before the request content is read, because loadTag configures this Query
			// directly.
			query = new Query(this, nullSortType);

			try { loadRequestContent(createRequestContentReader()); }
			catch (QueryNodeRequestException re) {
				// A request error with code 0 aborts the request; any other code is only logged,
				// and the request goes on with the tags read so far.
				if (re.code == 0)
					throw re;
				Core.logger.error(null, re);
			}

			query.setParentScope(getTopLevelScope());

			// A parameterized table takes priority over tag 14 content; without either, the query
			// comes from node metadata.
			if (parameterizedTable)
				query.createParameterizedTable(getNodeID());
			else
				if (queryContent != null)
					query.loadFromStream(getNodeID(), nodeInfo, new TaggedReader(queryContent));
				else
					query.loadFromMetadata(getNodeID(), nodeInfo);

			if (constantsContent != null)
				query.setConstantsContent(constantsContent);

			// Runs after the constants are applied, because the bound values are loaded against
			// query.getConstants().
			if (bindedParametersContent != null)
				query.getInputParameters().loadParametersValues(query.getConstants(),
						new TaggedReader(bindedParametersContent), this);
    
			executeInContext(cx);

    } catch(Throwable ex) {
      Core.logger.error(null, ex);
			exception = ex;
    } finally {
			try {
				if (dbManager != null)
					dbManager.release();
			} catch (Throwable tt) {
				Core.logger.error(null, tt);
			}

      //Exit context
      Context.exit();
			// Rethrown only here, after Context.exit, so the context is left even on failure.
			if (exception != null)
				throw exception;
    }
  }

	/**
	 * Unknown tags, including terminating tag 0, fall through the switch and change nothing.
	 */
	protected void loadTag(int tag, TaggedReader in) throws IOException, InformException, QueryNodeRequestException {
		switch(tag){

		case 12:
			query.addSortField(in);
			break;

		case 14: 
			queryContent = in.getRaw();
			break;
		
		case 22:
			// Tag 22 is rejected through query.throwError when the query kind is SQL.
			if (query.getQueryKind() == QueryKind.SQL)
				query.throwError("Связь и связь по полям с источником с запросом в виде SQL не поддерживаются");
			TaggedReader t = in.getStreamReader();
			LinkDescriptor d = new LinkDescriptor();
			d.loadRelations(t);
			query.setTableRelations(d);
			break;
	 
		case 23:
			int i = in.getInt();
			query.setFetchLimit(i);
			break;

		case 30:
			query.setInlineParams(true);
			break;
		
    case 32:
			// Copies exactly the current tag's payload, whose size is read from the tag header.
			constantsContent = new byte[in.getCurrentTagSize()];
			in.getRaw(constantsContent, constantsContent.length);
			break;

		case 34:
			query.setDebugBuilder(new StringBuilder());
			break;

		case 36:
			bindedParametersContent = new byte[in.getCurrentTagSize()];
			in.getRaw(bindedParametersContent, bindedParametersContent.length);
			break;

		case 45:
			parameterizedTable = true;
			break;

		case 48:
			query.setPagedFetch();
			break;

		case 50:
			nullSortType = in.getInt();
			// Also passed to the already built Query, since it was built with the earlier value.
			query.setNullSortKind(nullSortType);
			break;
	

		}
	}

	private void loadRequestContent(TaggedReader in) throws IOException, InformException, QueryNodeRequestException {

		int tag;

		while(true){

			tag = in.getNextTag();

			// Called before the end check, so tag 0 also reaches loadTag.
			loadTag(tag, in);

			// tag 0 ends the request content
			if (tag == 0)
				break;

		}
	}

}
