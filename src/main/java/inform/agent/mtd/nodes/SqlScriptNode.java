/*
 * Parses the tagged binary content of an SQL script node and can run that script against a
 * database when the content is set. The nested Descriptor reads the tags into fields: the script
 * text, the database id, flags for warning checks, explain, trace and analyze, an optional pre-SQL
 * text, and a list of typed parameters. setContent first scans the new content only for the launch
 * tag. If the tag is present, it parses a Descriptor, executes the script and commits, and only
 * then stores the content through the base class. getDescriptor hands out the cached Descriptor or
 * parses the stored content when none is cached.
 */
package inform.agent.mtd.nodes;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.Statement;
import inform.agent.db.types.SqlDataType;
import inform.agent.mtd.NodeRecord;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

public class SqlScriptNode extends BasicNode {
	
	/**
	 * The Descriptor parser has no case for this tag; only setContent looks for it.
	 */
	private static final int TAG_SQLSCRIPT_LAUNCH = 4;
	
	private Descriptor descriptor;
	
	public static class Descriptor {

		private static final int TAG_SQLSCRIPT_CODE            = 1;
		private static final int TAG_SQLSCRIPT_DATABASE        = 3;
		private static final int TAG_SQLSCRIPT_LAUNCH_UNCHECKED= 5;
		private static final int TAG_SQLSCRIPT_PARAMS          = 6;
		private static final int TAG_SQLSCRIPT_EXPLAIN         = 7;
		private static final int TAG_SQLSCRIPT_TRACE           = 8;
		private static final int TAG_SQLSCRIPT_ANALYZE         = 9;
		private static final int TAG_SQLSCRIPT_PRE_SQL         = 10;
		
		private double databaseId;
		private String sql;
		
		public static class Parameter {
		    
		    public final SqlDataType type;          // May not be null
		    public final Object value;              // May be null if no value is specified
		    
		    public Parameter(SqlDataType type, Object value) {
                this.type = type;
                this.value = value;
            }
		}
		private boolean checkWarnings = true;
        private boolean explain = false;
        private boolean trace = false;
        private boolean analyze = false;
        private String preSql; 
        private final Collection<Parameter> parameters = new ArrayList<>();
		
		/**
		 * Only the first length bytes of buffer are parsed; if a tag repeats, the later value
		 * overwrites the earlier one.
		 */
		public Descriptor(byte[] buffer, int length) throws InformException {
			TaggedReader reader = new TaggedReader(new ByteArrayInputStream(buffer, 0, length), length);
			try {
				// Reading stops when getNextTag returns 0; tags without a matching case, including
				// the launch tag, are passed over without being read.
				while (reader.getNextTag() != 0) {
					switch (reader.getCurrentTag()) {
						case TAG_SQLSCRIPT_CODE:
							sql = reader.getAnsi();
							break;
						case TAG_SQLSCRIPT_DATABASE:
							reader.skip();
							databaseId = reader.getDouble(151);
							break;
						case TAG_SQLSCRIPT_LAUNCH_UNCHECKED:
							// The tag's presence alone clears the flag, so warnings are checked
							// unless this tag appears.
							checkWarnings = false;
						    break;
						case TAG_SQLSCRIPT_PARAMS: {
								// Each inner tag's number selects the SqlDataType and its payload
								// holds the value, so one inner tag yields one Parameter, in
								// stream order.
								TaggedReader pr = reader.getStreamReader();
								while (pr.next()) {
								    SqlDataType type = SqlDataType.get(pr.getCurrentTag());
								    // An unknown type number aborts the whole descriptor parse,
								    // not just this parameter.
								    if (type == null)
								        throw new InformException("Unsupported parameter type (" + pr.getCurrentTag() + ")");
								    Object value;
								    // An empty payload gives a null value whatever the type, e.g.
								    // a zero-size STRING tag becomes Parameter(STRING, null).
								    if (pr.getCurrentTagSize() == 0)
								        value = null;
								    else
								    switch (type) {
								    case STRING:
								        value = pr.getString();
								        break;
								    case BOOLEAN:
								        value = pr.getBoolean();
								        break;
								    case DOUBLE:
								    // DATE_TIME values are carried as doubles, read exactly like
								    // DOUBLE.
								    case DATE_TIME:
								        value = pr.getDouble();
								        break;
								    case INTEGER:
								        value = pr.getInt();
								        break;
								    // Types that SqlDataType knows but that have no reader here
								    // are rejected with the same message as unknown numbers.
								    default:
                                        throw new InformException("Unsupported parameter type (" + pr.getCurrentTag() + ")");
                                    }
								    parameters.add(new Parameter(type, value));
								}
							}
							break;
                        case TAG_SQLSCRIPT_EXPLAIN:
                            explain = true;
                            break;
                        case TAG_SQLSCRIPT_TRACE:
                            trace = true;
                            break;
                        case TAG_SQLSCRIPT_ANALYZE:
                            analyze = true;
                            break;
                        case TAG_SQLSCRIPT_PRE_SQL:
                            preSql = reader.getAnsi();
                            break;
					}
				}
			} catch (IOException e) {
				throw InformException.wrap(e);
			}
		}
		
		public Descriptor(byte[] content) throws InformException {
			this(content, content.length);
		}
		
		public double getDatabaseId() {
			return databaseId;
		}
		
		public String getSql() {
			return sql;
		}
		
		public String getPreSql() {
            return preSql;
        }
		
		public boolean getTrace() {
            return trace;
        }

        public boolean isCheckWarnings() {
            return checkWarnings;
        }

        public Collection<Parameter> parameters() {
            return parameters;
        }

        public boolean explain() {
            return explain;
        }

        public boolean analyze() {
            return analyze;
        }

	}

	public SqlScriptNode(final NodeRecord record) {
		super(record);
	}

	/**
	 * Checks whether script should be launched after setting the content.
	 * Reads tag TAG_SQLSCRIPT_LAUNCH.
	 */
	@Override
	public void setContent(final byte[] buffer, final String dslContent, final ModifyNodeArg arg) throws InformException, SQLException {
		// The first pass over the buffer looks only for the launch flag; a full parse happens only
		// if it is set.
		boolean launch = false;
		final TaggedReader reader = new TaggedReader(new ByteArrayInputStream(buffer), buffer.length);
		try {
			// The scan ends at the first launch tag, since nothing else in the buffer matters to
			// this pass.
			while (reader.getNextTag() != 0)
				if (reader.getCurrentTag() == TAG_SQLSCRIPT_LAUNCH) {
					launch = true;
					break;
				}
		} catch (final IOException e) {
			throw InformException.wrap(e);
		}
		Descriptor parsed = null;
		if (launch) {
			try {
				// The parsed descriptor is cached once the content is stored, so a later
				// getDescriptor returns it without parsing the stored content again.
				parsed = new Descriptor(buffer);
				final DatabaseDescriptor db = DatabaseDescriptor.getDatabase(parsed.databaseId);
				// The connection is opened for the database named by the descriptor's id, on
				// behalf of arg.ssHost.
				final DatabaseConnection connection = db.connect(arg.ssHost, "SqlScriptNode::setContent");
				try {
					final Statement statement = connection.createStatement();
					try {
						// The statement is closed in finally before commit, so a failing execute
						// skips the commit and its exception passes through both finally blocks.
						statement.execute(null, parsed.sql);
					} finally {
						statement.close();
					}
					connection.commit();
				}
				finally {
					// The connection is closed even when execute or commit throws.
					connection.close();
				}
			} catch (final SQLException e) {
				throw InformException.wrap(e);
			}
		}
		super.setContent(buffer, dslContent, arg);
		// When no launch tag was present, parsed is null, which clears any earlier cached
		// Descriptor so that getDescriptor parses the newly stored content.
		descriptor = parsed;
	}

	/**
	 * The stored content is parsed at most once per cache reset; later calls return the same
	 * instance until the next setContent.
	 */
	public Descriptor getDescriptor() throws InformException {
		if (descriptor == null) {
			final byte[] bytes = getContent();
			descriptor = new Descriptor(bytes, bytes.length);
		}
		return descriptor;
	}

}
