/*
 * Answers a JSON request with the distinct pairs of a value column and a label column from one
 * table, optionally filtered by a case-insensitive substring. The table and its fields are
 * resolved from request ids through MtdEngine and the TableDescriptor. The SELECT DISTINCT text is
 * then assembled from the database's raw names. A script context built from the session carries
 * the owner, node and request details into the query. Rows stream straight to the response writer
 * as an array of {"v","d"} objects, capped at FETCH_LIMIT, and the result set, statement and
 * connection are closed in reverse order of opening.
 */
package inform.agent.web.rq;

import inform.adt.Strings;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ServerSideHost;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.TableNode;
import inform.agent.scripts.SSContext;
import inform.agent.web.AsmoServlet;
import inform.agent.web.Session;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.util.ajax.JSON;

/**
 * Получение набора значений для указанного поля таблицы:
 * - t: id таблицы
 * - v: id поля со значением (требуется)
 * - d: id поля для подписи; если не задан, то берётся первое найденное строковое
 * - term: фильтр вида "подстрока"
 * - owner: id владельца для контекста запроса
 */
public class GetDistinctValues extends AsmoServlet.WithSession {
	public GetDistinctValues() {
		super(AsmoServlet.Type.JSON);
	}

	@Override
	protected void execute(HttpServletRequest req, HttpServletResponse resp, Session session) throws Throwable {
		// The encoding must be set before getWriter is called further down, because the servlet
		// API fixes the writer's charset at that moment.
		resp.setCharacterEncoding(TaggedWriter.ANSI.name());
		resp.setHeader("Cache-Control", "no-cache");
		resp.setHeader("Content-Type", "application/json");

		String requestTable = req.getParameter("t");
		// Parsed as a long, so a missing, fractional or non-numeric t throws before any lookup;
		// the id is then held as a double.
		double tableId = Long.parseLong(requestTable);
		TableNode table = (TableNode)MtdEngine.getValidNode(tableId);
		TableDescriptor descr = table.getDescriptor();

		String requestField = req.getParameter("v");
		// The v parameter is required: a missing value makes Integer.parseInt throw and the
		// request fails.
		final FieldDescriptor fv = descr.getFieldDescriptor(Integer.parseInt(requestField));

		FieldDescriptor fd;
		String requestValue = req.getParameter("d");
		String d = requestValue;

		double ownerId;
		// Any exception from this conversion, including for an absent owner, leaves ownerId at 0.
		try {
			ownerId = ValueCaster.toDouble(req.getParameter("owner"));
		}
		catch (Throwable e) {
			ownerId = 0;
		}

		// Without d, the label is the first STRING field in descriptor order; if there is none,
		// the value field is reused, so each row repeats one column.
		if (d == null) {
			fd = fv;
			for (FieldDescriptor f: descr.getFields()) {
				if (f.getType() == DataType.STRING) {
					fd = f;
					break;
				}
			}
		}
		else {
			fd = descr.getFieldDescriptor(Integer.valueOf(requestValue));
		}

		DatabaseDescriptor dd = descr.getDatabaseDescriptor();

		SSContext.WebRequest ssContext = new SSContext.WebRequest(session.newRequestNo(), 2, session);
		ssContext.ownerId = ownerId;
		ssContext.nodeId = tableId;

		// The script records the ids one per line, e.g. v=3 and d=5 give "field: 3\nvalue: 5"; sep
		// adds the newline only after something has been written.
		String sep = "";
		ssContext.script = "";
		if (!Strings.isVoid(requestField)) {
			ssContext.script = ssContext.script + sep + "field: " + requestField;
			sep = "\n";
		}
		if (!Strings.isVoid(requestValue)) {
			ssContext.script = ssContext.script + sep + "value: " + requestValue;
			sep = "\n";
		}

		StringBuilder sql = new StringBuilder();
		// Column and table names come from the descriptor, so only parsed ids from the request
		// influence the SQL text.
		sql.append("SELECT DISTINCT ").append(fv.getRawName()).append(',').append(fd.getRawName()).append(" FROM ");
		dd.appendTableRawName(descr.getRawName(), sql);

		String term = req.getParameter("term"), termParam;
		if (term != null) {
			// Upper-casing both the pattern and the column makes the match case-insensitive, e.g.
			// term "ab" binds "%AB%" as parameter 1. An empty term still matches every non-null
			// label.
			termParam = "%" + term.toUpperCase() + "%";
			sql.append(" WHERE upper(").append(fd.getRawName()).append(") LIKE ?");
		}
		else
			termParam = null;

		int rcount;

		DatabaseConnection connection = dd.connect((ServerSideHost)null, "WEB:GetDistinctValues");
		try {
			PreparedStatement statement = connection.prepareStatement(sql.toString());
			try {
				if (termParam != null)
					statement.setString(1, termParam);

				PrintWriter w = resp.getWriter();
				ResultSet rs = statement.executeQuery(ssContext);
				try {
					w.append('[');

					boolean nc = false;
					rcount = 0;
					// nc suppresses the comma before the first object; JSON.toString quotes and
					// escapes each column value.
					while (rs.next()) {
						if (nc)
							w.append(',');
						nc = true;
						w.append("{\"v\":");
						w.append(JSON.toString(rs.getString(1)));
						w.append(",\"d\":");
						w.append(JSON.toString(rs.getString(2)));
						w.append("}");

						// Pre-increment counts the row just written, so the loop stops after
						// exactly 1024 rows with no marker of truncation.
						if (++rcount == FETCH_LIMIT) {
							break;
						}
					}

					w.append(']');
				}
				finally {
					rs.close();
				}
			}
			finally {
				statement.close();
			}
		}
		finally {
			connection.close();
		}
	}

	private static final int FETCH_LIMIT = 1024;
}
