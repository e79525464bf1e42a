/*
 * Finds records of a self-referencing table that pass text conditions and nested existence
 * filters, and returns for each one the chain of ids leading to one of the requested start ids.
 * execute decodes the request into constants, a tree of Datasource objects, Conditions and a set
 * of start ids. It then builds one query through SqlBuilder, whose text, parameter list and
 * datasource registry grow together as generate, generateFieldLinks, generate_conditions and
 * generate_exists append to it. Matches and their parent ids are fetched first, then each is
 * walked upward with a one-row parent query whose answers are cached across walks, and every walk
 * that stops at a start id is written root-first as a tagged binary record.
 */
package inform.agent.db.request;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.Strings;
import inform.adt.TimeZoneHost;
import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleDoubleMap;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleList;
import inform.adt.collections.DoubleSet;
import inform.adt.collections.IntegerHash;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.NodeType;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.ServerSideHost;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.GeneratedSql;
import inform.agent.db.SearchParameters;
import inform.agent.db.SqlGenerator;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.DataType;
import inform.agent.db.utils.SqlStringBuilder;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.FindNode;
import inform.agent.mtd.nodes.TableNode;
import inform.agent.scripts.Constants;
import inform.agent.scripts.Parameter;
import inform.agent.scripts.ParametersList;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

public class SearchInTree extends Request {

	public SearchInTree(RequestHeader rq) {
		super(rq, RequestDuration.COMPLEX);
	}

	/**
	 * Tags of the incoming request; TAG_PATH and TAG_NO_LEAFS below tag the response, so the
	 * repeated numbers do not clash.
	 */
	private static final int TAG_CONSTANTS = 1;
	private static final int TAG_DATASOURCE = 2;
	private static final int TAG_CONDITIONS = 3;
	private static final int TAG_START_WITH = 4;
	private static final int TAG_PATH = 1;
	private static final int TAG_NO_LEAFS = 2;

	@Override
	public void execute() throws Throwable {
		// The raw constants bytes are kept because FIND datasources regenerate their SQL from them
		// later.
		byte[] constantsContent = null;
		Constants constants = new Constants(rq.client.getUserId());
		Datasource root = null;
		Conditions conditions = null;
		// Start ids seed the start with clause and stop every upward walk; the set collapses
		// duplicates.
		DoubleSet roots = new DoubleSet();
		final TaggedReader r = createRequestContentReader();
		while (r.next())
			switch (r.getCurrentTag()) {
			case TAG_CONSTANTS:
				constants.load(constantsContent = r.getRaw(), this);
				break;
			case TAG_DATASOURCE:
				// A later TAG_DATASOURCE replaces the earlier one; nested datasources are parsed
				// recursively inside the constructor.
				root = new Datasource(0, r.getStreamReader(), this, constants);
				break;
			case TAG_CONDITIONS:
				conditions = new Conditions(r.getStreamReader());
				break;
			case TAG_START_WITH:
				for (double id : LittleEndian.toDoubleArray(r.getRaw()))
					roots.add(id);
				break;
			}
		if (root == null)
			throw new InformException("no datasources");
		// Progress runs on a scale of 1000: 600 once matches are fetched, the remaining 400 spread
		// over path tracing.
		putRequestStateProgressMax(1000);
		final DatabaseConnection cn = root.table.getDatabaseDescriptor().connect(this, "SearchInTree");
		try {
			// One matched row: its primary key and the value of its parent-link field.
			class Leaf {
				final double id, pid;

				Leaf(double id, double pid) {
					this.id = id;
					this.pid = pid;
				}
			}
			Collection<Leaf> leafs = new ArrayList<Leaf>();
			Datasource ds = root;
			FieldDescriptor fpk = getSinglePk(ds.table);
			FieldDescriptor fho = null;
			// The parent-link field comes from the root's relation bound to the root datasource
			// itself; a second such relation is rejected.
			for (Parameter p : ds.relations.values()) {
				int bdsid = p.getDatasourceBinding();
				if (bdsid == root.id)
					if (fho != null)
						throw new InformException("too many field bindings");
					else
						fho = ds.table.getFieldDescriptor(p.getId());
			}
			// The select list is node id then parent id, read back as columns 1 and 2.
			SqlBuilder sql = new SqlBuilder();
			sql.append("select ");
			sql.append(ds.id, fpk).append(", ");
			sql.append(ds.id, fho).append("\n  from ");
			ds.generate(this, constantsContent, sql);
			// Aliases are always "ds" plus the datasource id, matching the qualified names built
			// by SqlBuilder.append(int, FieldDescriptor).
			sql.append(" ds").append(ds.id);
			// Registering the root lets field links and conditions resolve its id through
			// sql.datasources.
			sql.datasources.add(ds);
			// priorRecursive false leaves out self-bound relations, which describe the hierarchy
			// rather than a filter; the returned separator becomes " and " once anything was
			// written.
			String sep = root.generateFieldLinks("\n where ", sql, false);
			sep = generate_conditions(sep, sql, conditions);
			for (Datasource c : root.children) {
				sql.append(sep);
				sep = " and ";
				generate_exists(sql, c, constantsContent, conditions, "    ");
			}
			boolean limitedSearch = false;
			// Only Oracle gets start with / connect by, limiting the fetch to the subtrees under
			// the start ids; on other databases every row passing the filters is fetched and
			// limitedSearch stays false.
			if (cn.getDescriptor().getDatabaseType().isOracle()) {
				sql.append("\n     start with ");
				sql.append(root.id, fpk).append(" in (");
				{
					boolean first = true;
					// Each '?' is paired with a FLOAT parameter created at the same moment, so
					// positional binding stays aligned; start ids {10, 20} produce " in (?,?)".
					for (Cursor.Double c : roots) {
						if (first)
							first = false;
						else
							sql.append(',');
						sql.append('?');
						sql.parameters.createParameter(DataType.FLOAT).setAsNumber(c.value);
					}
				}
				sql.append(')');
				// With priorRecursive true the self-bound relation is emitted as "field = prior
				// bound field", which drives the tree walk.
				ds.generateFieldLinks("\n     connect by ", sql, true);
				limitedSearch = true;
			}
			String stateText = "поиск записей: ";
			putRequestStateText(stateText);
			PreparedStatement ps = cn.prepareStatement("fetchLeafs", sql.toString());
			try {
				applyParameters(sql.parameters.values(), ps);
				ResultSet rs = ps.executeQuery(null);
				try {
					int cnt = 0;
					while (rs.next()) {
						leafs.add(new Leaf(rs.getDouble(1), rs.getDouble(2)));
						cnt++;
						// State text is refreshed only every 37 rows.
						if (cnt % 37 == 0)
							putRequestStateText(stateText + cnt);
						idle();
					}
				} finally {
					rs.close();
				}
			} finally {
				ps.close();
			}
			// With no matches, a search without start with sends a fixed two-byte result, while an
			// Oracle search returns without sending any result.
			if (leafs.isEmpty()) {
				if (!limitedSearch)
					sendResult(new byte[] { 2, 0 });
				return;
			}
			// Parent lookup for one id: the same source as the first query, filtered by primary
			// key and returning only the parent-link field.
			SqlBuilder edgeSql = new SqlBuilder();
			edgeSql.append("select ");
			edgeSql.append(ds.id, fho).append("\n  from ");
			ds.generate(this, constantsContent, edgeSql);
			edgeSql.append(" ds").append(ds.id);
			edgeSql.append("\n where ");
			edgeSql.append(ds.id, fpk).append(" = ?");
			putRequestStateProgressPosition(600);
			String edgeStateText = "найдено записей: " + leafs.size() + "\nтрассировка путей: ";
			putRequestStateText(edgeStateText);
			PreparedStatement edgeStatement = cn.prepareStatement("fetchEdge", edgeSql.toString());
			try {
				final ByteArrayOutputStream output = new ByteArrayOutputStream();
				final TaggedWriter writer = new TaggedWriter(output);
				// Node id to parent id, shared by all leaves so a common ancestor is queried at
				// most once.
				DoubleDoubleMap edges = new DoubleDoubleMap();
				DoubleList path = new DoubleList(16);
				int cnt = 0;
				final int sz = leafs.size();
				int found = 0;
				for (Leaf l : leafs) {
					cnt++;
					if (cnt % 37 == 0) {
						// Example: with 370 leaves, at leaf 185 the position is 600 + 400 * 185 /
						// 370 = 800.
						putRequestStateProgressPosition(600 + 400 * cnt / sz);
						putRequestStateText(edgeStateText + cnt + "/" + sz + " " + found);
					}
					idle();
					// The leaf's own parent is already known from the first query, so it is cached
					// before walking.
					if (!edges.contains(l.id))
						edges.put(l.id, l.pid);
					path.clear();
					// walk up the tree until a root or a missing parent is reached
					double pid = l.id;
					// The walk stops at 0 or at a start id, pushing each visited id; with an empty
					// start set it can only stop at 0, so no path is written.
					while (pid != 0 && !roots.contains(pid)) {
						path.add(pid);
						if (edges.contains(pid)) {
							// Takes the parent found by the contains lookup just above without
							// another query.
							pid = edges.lget();
							continue;
						}
						edgeStatement.setDouble(1, pid);
						ResultSet rs = edgeStatement.executeQuery(null);
						try {
							if (!rs.next()) {
								// An id with no row ends the walk as if it reached 0, so this leaf
								// yields no path.
								pid = 0;
								break;
							}
							double npid = rs.getDouble(1);
							edges.put(pid, npid);
							pid = npid;
						} finally {
							rs.close();
						}
					}
					// Only a walk that stopped at a start id produces output; that id is appended
					// and the list reversed, so leaf 7 with parent 5 under start id 2 goes [7,5],
					// then [7,5,2], and is written as [2,5,7].
					if (pid != 0) {
						path.add(pid);
						reverse(path.internalArray(), path.size());
						writer.putRaw(TAG_PATH,
								LittleEndian.doubleArrayToBinary(path.internalArray(), path.size()));
						found++;
					}
				}
				writer.flush();
				putRequestStateProgressPosition(1000);
				sendResult(output.internalBuffer(), output.size());
			} finally {
				edgeStatement.close();
			}
		} finally {
			cn.close();
		}
	}

	/**
	 * Throws unless the primary key is exactly one field, since a single value must identify each
	 * node.
	 */
	private static FieldDescriptor getSinglePk(TableDescriptor table) {
		ArrayList<FieldDescriptor> pks = table.getPrimaryKeyFields();
		if (pks.size() != 1)
			throw new InformException("only one primary key need");
		return pks.get(0);
	}

	/**
	 * Reverses only the first size entries in place, since the backing array may be longer; size 5
	 * gives c = 2, swapping 0 with 4 and 1 with 3 and leaving the middle.
	 */
	private static void reverse(double[] array, int size) {
		final int c = size / 2;
		for (int i = 0; i < c; i++) {
			final int j = size - i - 1;
			final double t = array[i];
			array[i] = array[j];
			array[j] = t;
		}
	}

	/**
	 * Binds parameters positionally from index 1 in iteration order, so they must be created in
	 * the same order as their '?' marks in the SQL text; null values are bound through setNull and
	 * any other unlisted type throws.
	 */
	private static void applyParameters(Iterable<Parameter> parameters, PreparedStatement ps)
			throws SQLException {
		int idx = 0;
		for (Parameter p : parameters) {
			if (p.getIsNull()) {
				idx++;
				ps.setNull(idx, p.getDataType().toSqlDataType());
				continue;
			}
			switch (p.getDataType().toSqlDataType()) {
			case INTEGER:
				idx++;
				ps.setInt(idx, (int) p.getAsNumber());
				break;
			case DOUBLE:
				idx++;
				ps.setDouble(idx, p.getAsNumber());
				break;
			case STRING:
			case UNICODE:
				idx++;
				ps.setString(idx, p.getAsString());
				break;
			case DATE_TIME:
				idx++;
				ps.setDateTime(idx, p.getAsDateValue());
				break;
			case BOOLEAN:
				idx++;
				ps.setBoolean(idx, p.getAsBoolean());
				break;
			default:
				throw new InformException("unsupported parameter type: " + p.getDataType());
			}
		}
	}

	/**
	 * Emits a correlated exists subquery for one child datasource, registering it first so its
	 * conditions and links can refer to its alias. Grandchildren nest inside it with two more
	 * spaces of indent, and the closing parenthesis goes on its own line.
	 */
	private void generate_exists(SqlBuilder sql, Datasource ds, byte[] consts,
			Conditions conditions, String offset) throws IOException {
		sql.append("exists(select 0\n").append(offset).append("  from ");
		ds.generate(this, consts, sql);
		sql.datasources.add(ds);
		sql.append(" ds").append(ds.id);
		String sep = generate_conditions("\n" + offset + " where ", sql, conditions);
		sep = ds.generateFieldLinks(sep, sql, false);
		for (Datasource c : ds.children) {
			sql.append(sep);
			sep = " and ";
			generate_exists(sql, c, consts, conditions, offset + "  ");
		}
		sql.append('\n').append(offset).append(')');
	}

	/**
	 * Emits one clause per condition whose datasource is already registered and skips the rest.
	 * Since registrations accumulate, a condition on an outer datasource is emitted again inside
	 * nested subqueries as a correlated reference.
	 */
	private static String generate_conditions(String sep, SqlBuilder sql, Conditions conditions) {
		if (conditions == null)
			return sep;
		for (Conditions.Condition l : conditions) {
			Datasource ds = sql.datasources.get(l.datasourceId);
			if (ds == null)
				continue;
			FieldDescriptor fd = ds.table.getFieldDescriptor(l.fieldId);
			sql.append(sep);
			sep = " and ";
			boolean hasMultiLookup = false;
			// Multi-lookup fields turn the condition into an OR of subquery chains, one per lookup
			// path, all wrapped in one parenthesis.
			for (FieldDescriptor.LookupField lf : fd.multiLookupFields()) {
				if (!hasMultiLookup)
					sql.append('(');
				else
					sql.append(" or ");
				hasMultiLookup = true;
				sql.append('(');
				FieldDescriptor fp = ds.table.getFieldDescriptor(lf.path[0]);
				sql.append(ds.id, fp).append(" in (");
				// bc counts parentheses still to close: the one opened before the field, the "in
				// (" after it, and one more for each intermediate "in (".
				int bc = 2;
				for (int i = 1, pl = lf.path.length - 1; i <= pl; i++) {
					// Each step moves to the table referenced by the previous field and selects
					// its single primary key.
					TableDescriptor td = TableDescriptor.get(fp.getReferenceId());
					fp = td.getFieldDescriptor(lf.path[i]);
					FieldDescriptor fpk = getSinglePk(td);
					sql.append("select ").append(fpk).append(" from ").append(td).append(" where ");
					if (i != pl) {
						sql.append(fp).append(" in (");
						bc++;
					} else
						generate_condition(sql, l, fp, 0);
				}
				// Example for a three-field path: "(ds1.A in (select PK from T1 where B in (select
				// PK from T2 where (lower(C) = ?)))", where bc = 3 closes all three.
				sql.append(Strings.dup(')', bc));
			}
			if (hasMultiLookup) {
				sql.append(')');
				continue;
			}
			generate_condition(sql, l, fd, ds.id);
		}
		return sep;
	}

	/**
	 * Compares lower(field) with the lowercased text, making both operations case-insensitive;
	 * dsid 0 leaves the field unqualified for lookup subqueries. One STRING parameter is created
	 * after the text that holds its '?'.
	 */
	private static void generate_condition(SqlBuilder sql, Conditions.Condition condition,
			FieldDescriptor fd, int dsid) {
		sql.append("(lower(");
		if (dsid != 0)
			sql.append(dsid, fd);
		else
			sql.append(fd);
		switch (condition.operation) {
		case EQUAL_CI:
			sql.append(") = ?)");
			break;
		case LIKE_CI:
			sql.append(") like '%'||?||'%')");
			break;
		default:
			throw new InformException("unknown operation: " + condition.operation);
		}
		sql.parameters.createParameter(DataType.STRING).setAsString(condition.text.toLowerCase());
	}

	/**
	 * A path whose hash key is its last id; the child constructor copies the parent path and
	 * appends, so parent [5,7] with key 9 gives [5,7,9] keyed by 9.
	 */
	private static class HashedPath implements DoubleHash.Entry {
		@Override
		public double key() {
			return path[path.length - 1];
		}

		public HashedPath(double key) {
			path = new double[] { key };
		}

		public HashedPath(double key, HashedPath parent) {
			path = new double[parent.path.length + 1];
			System.arraycopy(parent.path, 0, path, 0, parent.path.length);
			path[parent.path.length] = key;
		}

		final double[] path;
	}

	/**
	 * One node of the request's datasource tree, keyed by id in SqlBuilder.datasources.
	 */
	private static class Datasource implements IntegerHash.Entry {
		static final int TAG_UID = 1;
		static final int TAG_NODE_ID = 2;
		static final int TAG_PARAMETERS = 3;
		static final int TAG_RELATIONS = 4;
		static final int TAG_DATASOURCE = 5;

		@Override
		public int key() {
			return id;
		}

		/**
		 * The node must be a table or a find; a find takes its root table and a parameter list
		 * loaded from its input definition, and only a find accepts TAG_PARAMETERS values.
		 */
		Datasource(int parentId, TaggedReader r, TimeZoneHost timeZoneHost, Constants consts)
				throws IOException {
			this.parentId = parentId;
			this.id = r.getInt(1);
			final double nodeId = r.getDouble(2);
			node = (BasicNode) MtdEngine.getValidNode(nodeId);
			TableDescriptor tableOfNode = null;
			ParametersList inputParams;
			switch (node.getType()) {
			case NodeType.TABLE:
				inputParams = null;
				tableOfNode = ((TableNode) node).getDescriptor();
				break;
			case NodeType.FIND:
				FindNode.Descriptor find = ((FindNode) node).getDescriptor();
				tableOfNode = TableDescriptor.get(find.getRootTableId());
				inputParams = new ParametersList();
				inputParams.load(consts, new TaggedReader(find.getInputParams()), Core.serverTimeZoneHost);
				break;
			default:
				throw new InformException("unsupported node type: " + node.getType());
			}
			table = tableOfNode;
			parameters = inputParams;
			boolean recursiveFlag = false;
			while (r.next())
				switch (r.getCurrentTag()) {
				case TAG_PARAMETERS:
					if (parameters == null)
						throw new InformException("datasource " + id + " has no parameters");
					parameters.loadParametersValues(consts, r.getStreamReader(), timeZoneHost);
					break;
				case TAG_RELATIONS:
					relations.load(consts, r.getStreamReader(), timeZoneHost);
					break;
				case TAG_DATASOURCE:
					// Children carry this id as their parentId.
					children.add(new Datasource(this.id, r.getStreamReader(), timeZoneHost, consts));
					break;
				}
			recursive = recursiveFlag;
		}

		final int id;
		final int parentId;
		final BasicNode node;
		final TableDescriptor table;
		final boolean recursive;
		final ParametersList parameters;
		final ParametersList relations = new ParametersList();
		final Collection<Datasource> children = new ArrayList<Datasource>(2);

		/**
		 * Builds the find's SQL with SqlGenerator, feeding each datasource parameter as either
		 * ignored or valued, and throws with the datasource id if generation reports an error.
		 */
		void _generateFindSql(ServerSideHost host, byte[] constants, SqlBuilder sql)
				throws IOException {
			final FindNode find = (FindNode) node;
			SqlGenerator sqlGen = new SqlGenerator(host, Core.serverTimeZoneHost);
			sqlGen.setTableId(find.getDescriptor().getRootTableId());
			sqlGen.setConstantsContent(constants, host);
			sqlGen.setSearchId(find.getId());
			byte[] searchContent = MtdEngine.getRuntimeContent(host, find.getId());
			SqlGenerator.Method generationMethod = SqlGenerator
					.extractSearchGenerationMethod(searchContent);
			sqlGen.setSearchContent(searchContent);
			SearchParameters params = sqlGen.getParameters();
			for (Parameter p : parameters.values()) {
				params.addParameter(p.getId());
				if (p.getIsIgnored())
					params.setIgnored();
				else
					SearchParameters.addParamValue(p, params);
			}
			GeneratedSql gsql = sqlGen.getGeneratedSql(generationMethod, -500);
			if (gsql.isHasError())
				throw new InformException(gsql.getError() + " datasource: " + id).detail(gsql
						.getErrorDetailing());
			sql.append(gsql.getSqlText());
			// Rebuilds the generated statement's parameters in order: tag 1 is a cleared parameter
			// of the given type, tags 2, 3, 4, 7, 6 and 8 carry integer, float, ANSI string,
			// Unicode string, date-time and boolean values, and other tags are skipped.
			TaggedReader reader = gsql.getParamersReader();
			while (reader.next()) {
				switch (reader.getCurrentTag()) {
				case 1:
					final int typeId = reader.getInt();
					final DataType dataType = DataType.getDataTypeById(typeId);
					sql.parameters.createParameter(dataType).clear();
					break;
				case 2:
					sql.parameters.createParameter(DataType.INTEGER).setAsNumber(
							(double) reader.getInt());
					break;
				case 3:
					sql.parameters.createParameter(DataType.FLOAT).setAsNumber(reader.getDouble());
					break;
				case 4:
					sql.parameters.createParameter(DataType.STRING).setAsString(reader.getAnsi());
					break;
				case 7:
					sql.parameters.createParameter(DataType.UNICODE).setAsString(reader.getUnicode());
					break;
				case 6:
					sql.parameters.createParameter(DataType.DATE_TIME).setAsDateValue(
							reader.getDouble());
					break;
				case 8:
					sql.parameters.createParameter(DataType.BOOLEAN).setAsBoolean(
							reader.getInt() != 0);
					break;
				}
			}

		}

		/**
		 * A table source is emitted by name; a find source becomes a parenthesized subquery whose
		 * parameters go into sql.parameters.
		 */
		void generate(ServerSideHost host, byte[] constants, SqlBuilder sql) throws IOException {
			switch (node.getType()) {
			case NodeType.TABLE:
				sql.append(table);
				break;
			case NodeType.FIND:
				sql.append('(');
				_generateFindSql(host, constants, sql);
				sql.append(')');
				break;
			default:
				assert false;
			}
		}

		/**
		 * Emits one parenthesized clause per relation, skipping self-bound ones unless
		 * priorRecursive is set. A relation bound to another datasource compares with that
		 * datasource's field, which must already be registered or an error is thrown, and a
		 * self-binding adds prior. Unbound relations compare with their own values.
		 */
		String generateFieldLinks(String sep, SqlBuilder sql, boolean priorRecursive) {
			for (Parameter p : relations.values()) {
				final int bdsid = p.getDatasourceBinding();
				if (priorRecursive || bdsid != this.id) {
					sql.append(sep).append('(');
					sep = " and ";
					FieldDescriptor fd = table.getFieldDescriptor(p.getId());
					sql.append(id, fd);
					if (bdsid != 0) {
						Datasource bds = sql.datasources.get(bdsid);
						if (bds == null)
							throw new InformException("Ошибка при получении данных в запросе поиска в дереве")
									.detail("Источник [" + bdsid + "] связи не найден");
						FieldDescriptor bfd = bds.table.getFieldDescriptor(p.getFieldBinding());
						sql.append(" = ");
						if (bds.id == this.id)
							sql.append(" prior ");
						sql.append(bds.id, bfd);
					} else {
						// Several values become an IN list that leaves nulls out, plus an is null
						// test when any value was null: 3, null, 5 gives "(ds1.F in (?,?) or ds1.F
						// is null)".
						int vc = p.getValueCount();
						if (vc == 1)
							if (p.getIsNull())
								sql.append(" is null");
							else {
								sql.append(" = ?");
								sql.parameters.createParameterByField(fd).assignParameter(p);
							}
						else {
							boolean hasNull = false;
							boolean commaNeed = false;
							sql.append(" in (");
							for (int i = 0; i < vc; i++) {
								Object v = p.valueByIndex(i);
								if (v == null)
									hasNull = true;
								else {
									if (commaNeed)
										sql.append(',');
									sql.append('?');
									sql.parameters.createParameterByField(fd).setValue(v);
									commaNeed = true;
								}
							}
							sql.append(')');
							if (hasNull) {
								sql.append(" or ");
								sql.append(id, fd);
								sql.append(" is null");
							}
						}
					}
					sql.append(')');
				}
			}
			return sep;
		}

	}

	/**
	 * Keeps SQL text, its parameters in placeholder order, and the datasources whose aliases the
	 * text may use.
	 */
	private static class SqlBuilder extends SqlStringBuilder {
		final ParametersList parameters = new ParametersList();
		final IntegerHash<Datasource> datasources = new IntegerHash<Datasource>();

		/**
		 * Copies the other builder's text and re-creates its parameters in the same order after
		 * this builder's own.
		 */
		SqlBuilder append(SqlBuilder sql) {
			super.append(sql);
			for (Parameter p : sql.parameters.values())
				parameters.createParameter(p.getDataType()).assignParameter(p);
			return this;
		}

		/**
		 * Writes a qualified column such as "ds3.NAME".
		 */
		SqlBuilder append(int ds, FieldDescriptor f) {
			append("ds").append(ds).append('.').append(f);
			return this;
		}
	}

	/**
	 * Text conditions from the request, each tied to a datasource id and a field.
	 */
	private static class Conditions extends ArrayList<Conditions.Condition> {
		static final int TAG_DATASOURCE_ID = 1;
		static final int TAG_FIELD_ID = 2;
		static final int TAG_OPERATION = 3;
		static final int TAG_TEXT_VALUE = 4;

		/**
		 * Each record starts at a datasource id tag, and the field, operation and text are read
		 * right after it.
		 */
		Conditions(TaggedReader r) throws IOException {
			while (r.next())
				if (r.getCurrentTag() == TAG_DATASOURCE_ID) {
					int dsid = r.getInt();
					int fid = r.getInt(TAG_FIELD_ID);
					int cop = r.getInt(TAG_OPERATION);
					String txt = r.getAnsi(TAG_TEXT_VALUE);
					add(new Condition(dsid, fid, cop, txt));
				}
		}

		static class Condition {
			enum Operation {
				EQUAL_CI, LIKE_CI
			}

			Condition(int dsid, int fid, int cop, String txt) {
				datasourceId = dsid;
				fieldId = fid;
				// The operation code is an enum ordinal, 0 for EQUAL_CI and 1 for LIKE_CI; any
				// other value throws ArrayIndexOutOfBoundsException.
				operation = Operation.values()[cop];
				text = txt;
			}

			final int datasourceId;
			final int fieldId;
			final Operation operation;
			final String text;
		}
	}

}
