/*
 * Computes automatic initial values for a table's fields before a record is created. fill builds
 * one Generator per field whose auto-value generator runs on create and is not disabled. generate
 * then checks each generator kind against its field's data type and fills result, bigResult,
 * stringResult or error; max-value, sequence and stored-procedure kinds query the database through
 * a connection manager. interpretResult turns the collected per-field errors into one
 * InformException, and store writes each field id followed by one result tag. A caller-supplied
 * connection manager is reused and left open; otherwise generate captures one for the session and
 * releases it in its finally block.
 */
package inform.agent;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.MaxGeneratedFieldValue;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.DataType;
import inform.agent.db.utils.SqlStringBuilder;
import inform.agent.mtd.UsersTable;
import inform.agent.scripts.SSContext;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;

public class FieldValueGenerator extends ArrayList<FieldValueGenerator.Generator>
{
	/**
	 * Generator kind codes compared with Generator.generator, which fill takes from
	 * AutoValueGenerator.toInt(). fvgtNone has no case in generate, so it reaches the default
	 * branch and gets an invalid-type error.
	 */
	private static final int fvgtNone = 0;
	private static final int fvgtMaxValue = 1;
	private static final int fvgtSequence = 2;
	private static final int fvgtTimestamp = 3;
	private static final int fvgtUser = 4;
	private static final int fvgtStoredProc = 5;
	private static final int fvgtComputerName = 6;
	private static final int fvgtWindowsUserName = 7;
	private static final int fvgtComputerIP = 8;
	private static final int fvgtSession = 9;
	private static final int fvgtEffectiveUser = 10;
	private static final int fvgtBlobSize = 11;

	/**
	 * Tags for the tagged stream. store writes TAG_FVG_FIELD_ID for each generator, followed by
	 * one of the 50–53 result tags.
	 */
	public final static int TAG_FVG_TYPE = 1;
	public final static int TAG_FVG_FIELD_ID = 2;		// int
	public final static int TAG_FVG_NAME = 3;

	public final static int TAG_FVG_RESULT = 50;			// double
	public final static int TAG_FVG_RESULT_ERROR = 51;		// Ansi
	public final static int TAG_FVG_BIG_RESULT = 52;		// Ansi
	public final static int TAG_FVG_STRING_RESULT = 53;		// Ansi

	/**
	 * One requested value: the generator kind, the target field and the outcome. store emits only
	 * one outcome, taking error first, then stringResult, then bigResult, then result.
	 */
	public static class Generator
	{
		public int generator;
		public int fieldId;
		public boolean onlyInsert;
		public String name;
		public double result;
		public String bigResult;	// Результат для полей типа BIG_NUMBER
		public String stringResult;	// Строковый результат (имя компьютера, имя пользователя или IP-адрес клиента)
		public String error;

		public Generator()
		{
			this.generator = 0;
			this.fieldId = 0;
			this.onlyInsert = false;
			this.name = null;
			this.result = 0.0;
			this.bigResult = null;
			this.stringResult = null;
			this.error = null;
		}
	}

	private TableDescriptor table;
	/**
	 * Used only when no external connection manager was given, to capture a manager for this
	 * session in generate.
	 */
	private int sessionId;
	/**
	 * When non-null, generate uses this manager and never releases it; the caller keeps ownership.
	 */
	private AbstractConnectionManager externalConnectionManager = null;

	public FieldValueGenerator(TableDescriptor metadata, int sessionId)
	{
		this.table = metadata;
		this.sessionId = sessionId;
	}

	/**
	 * sessionId is left at 0 because the supplied manager replaces the per-session capture in
	 * generate.
	 */
	public FieldValueGenerator(TableDescriptor metadata, AbstractConnectionManager connectionManager)
	{
		assert(connectionManager != null);

		this.table = metadata;
		this.sessionId = 0;
		this.externalConnectionManager = connectionManager;
	}

	/**
	 * Resolves the table by node id and rejects a missing or virtual table. The other constructors
	 * do no such check, which is why generate tests for a virtual table again.
	 */
	public FieldValueGenerator(double tableId, int sessionId) throws InformException
	{
		this.table = TableDescriptor.getIfExists(tableId);
		this.sessionId = sessionId;

		if (this.table == null)
			throw new InformException("Не задана таблица(узел " +
									NumberConverter.doubleToString(tableId) +
									") для генератора значений поля");

		if (this.table.getKind() == TableDescriptor.Kind.VIRTUAL)
			throw new InformException("Производится выбор из таблицы, которая является виртуальной");
	}

	/**
	 * A set bit in disabledGenerators, indexed by field.getIndex(), skips that field. Entries are
	 * appended, so the list grows with each call rather than being replaced.
	 */
	public void fill(BitSet disabledGenerators)
	{
		for (FieldDescriptor field : this.table.getFields())
		{
			if (!disabledGenerators.get(field.getIndex()))
			{
				FieldDescriptor.AutoValueGenerator generator = field.getAutoValueGenerator();

				if (generator.isGenerateOnCreate())
				{
					Generator item = new Generator();
					item.generator = generator.toInt();
					item.fieldId = field.getId();
					item.name = field.getValueGeneratorName();
					this.add(item);
				}
			}
		}
	}

	/**
	 * Produces "main (узел: 'caption' nodeId, поле: 'caption' id)adjunct". With a null field the
	 * caption reads "НЕ НАЙДЕНО" and the id is left empty.
	 */
	private String errorMessage(String mainMessage, String adjunctiveMessage, FieldDescriptor field) throws InformException
	{
		StringBuilder error = new StringBuilder();
		boolean noField = null == field;

		error.append(mainMessage).append(" (узел: '").append(this.table.getCaption()).append("' ")
				.append(NumberConverter.doubleToString(this.table.getNodeId())).append(", поле: '")
				.append(noField ? "НЕ НАЙДЕНО" : field.getCaption()).append("' ").append(noField ? "" : field.getId())
				.append(')').append(adjunctiveMessage);
		return error.toString();
	}

	/**
	 * Handles BIG_NUMBER fields, storing values as text in bigResult. Only user, effective user,
	 * timestamp, sequence and stored-procedure kinds are accepted. Numeric sources pass through
	 * Double.toString, so a user id of 5 becomes "5.0".
	 */
	private void generateBigNumber(SSContext ssContext, ServerSideHost ssHost, AbstractConnectionManager connectionManager, FieldDescriptor field, Generator gen) throws InformException, SQLException
	{
		// Starts as true so that any kind not matched below falls through to the invalid-type
		// error at the end.
		boolean errorFlag = true;

		switch (gen.generator)
		{
		case fvgtUser:
			gen.bigResult = Double.toString(ssHost.getUserID()); errorFlag = false;
			break;
		case fvgtEffectiveUser:
			gen.bigResult = Double.toString(ssHost.getEffectiveUserID()); errorFlag = false;
			break;
		case fvgtTimestamp:
			gen.bigResult = Double.toString(DateTime.currentDateTime()); errorFlag = false;
			break;
		case fvgtSequence:
		case fvgtStoredProc:
			// Cleared up front for these kinds because each failure below records its own, more
			// specific gen.error instead.
			errorFlag = false;

			if (gen.name != null && !gen.name.isEmpty())
			{
				DatabaseDescriptor database = table.getDatabaseDescriptor();
				DatabaseCaps caps = database.getDatabaseType().caps();
				DatabaseConnection connection = connectionManager.getConnection(database.getNodeId(),
					gen.generator == fvgtSequence ? "FieldValueGeneartor:fvgtSequence" : "FieldValueGeneartor:fvgtStoredProc");
				boolean noError = false;
				String val = "";

				try
				{
					// The sequence query is built with true as the third argument here, while the
					// numeric path in generate passes false.
					PreparedStatement statement = connection.prepareStatement(gen.generator == fvgtSequence ?
						caps.g_selectFromSequenceSQL(database, gen.name, true) :
						caps.g_selectResultStoredProcSQL(database, gen.name, false));
					try
					{
						ResultSet resultSet = statement.executeQuery(ssContext);
						try
						{
							if (resultSet.next())
							{
								// Read with getString, so bigResult holds the database's textual
								// value rather than a double.
								val = resultSet.getString(1);

								// A NULL value becomes an empty string and is only logged as a
								// warning; it still counts as success.
								if (resultSet.wasNull())
								{
									val = "";
									Core.logger.warn(gen.generator == fvgtSequence ? "sequence NEXTVAL == null" : "FieldValueGeneartor:fvgtStoredProc == null");
								}

								noError = true;
							}
							else
							{
								gen.error = errorMessage(gen.generator == fvgtSequence ? "Ошибка получения последовательности" : "Ошибка получения значение сохраненной процедуры",
									gen.generator == fvgtSequence ? ":\r\n'Невозможно получить следующее значение последовательности'" : ":\r\n'Невозможно получить следующее значение сохраненной процедуры'", field);
								// When no row comes back, the error is recorded and the connection
								// is still committed.
								connection.commit();
							}
						}
						finally
						{
							resultSet.close();
						}
					}
					finally
					{
						statement.close();
					}
				}
				catch (Exception e)
				{
					Core.logger.error(null, e);
					gen.error = errorMessage(gen.generator == fvgtSequence ? "Ошибка получения последовательности" : "Ошибка получения значение сохраненной процедуры",
						String.format(":\r\n'%s'", e.toString()), field);
					// Leaves the switch early, skipping the commit-and-store block, so bigResult
					// stays null and only the error remains.
					break;
				}

				// The commit runs only after the result set and statement have been closed by the
				// finally blocks.
				if (noError)
				{
					connection.commit();
					gen.bigResult = val;
				}
			}
			else
				gen.error = errorMessage(gen.generator == fvgtSequence ? "Не задано имя последовательности" : "Не задано имя сохраненной процедуры",
					String.format(" генератора значений %d", gen.generator), field);
			break;
		}

		if (errorFlag)
			gen.error = String.format("Неверный тип(%d) генератора значений поля", gen.generator);
	}

	/**
	 * Errors are stored on each generator rather than thrown, so one bad field does not stop the
	 * others. SQLException from the max-value query is not caught and propagates, after the
	 * connection manager is released.
	 */
	public void generate(SSContext ssContext, ServerSideHost ssHost) throws InformException, SQLException
	{
		// Repeated here because two constructors accept a descriptor without checking its kind.
		if (this.table.getKind() == TableDescriptor.Kind.VIRTUAL)
			throw new InformException("Производится выбор из таблицы, которая является виртуальной");

		AbstractConnectionManager connectionManager;
		AbstractConnectionManager releaseConnectionManager = null;

		if (this.externalConnectionManager != null)
			connectionManager = this.externalConnectionManager;
		else
			connectionManager = releaseConnectionManager = ConnectionManager.capture(this.sessionId, ssHost, "FieldValueGenerator::generate");

		try
		{
			for (Generator gen : this)
			{
				// Only the listed kinds are processed; any other code, including fvgtNone, gets an
				// invalid-type error.
				switch (gen.generator)
				{
				case fvgtMaxValue:
				case fvgtSequence:
				case fvgtTimestamp:
				case fvgtUser:
				case fvgtStoredProc:
				case fvgtComputerName:
				case fvgtWindowsUserName:
				case fvgtComputerIP:
				case fvgtSession:
				case fvgtEffectiveUser:
				case fvgtBlobSize:
					// A null descriptor leaves errorFlag true, which yields the "field not found"
					// message below.
					FieldDescriptor field = this.table.getFieldDescriptor(gen.fieldId);
					boolean errorFlag = true;

					if (field != null)
					{
						// Compatibility table. Numeric and date fields accept the numeric kinds,
						// string fields accept the three client-text kinds, and directory fields
						// accept session, user and effective user. Any other field type is
						// rejected.
						switch (field.getType())
						{
							case INTEGER:
							case FLOAT:
							case PRIMARY_KEY:
							case DATE_TIME:
								switch (gen.generator)
								{
									case fvgtMaxValue:
									case fvgtSequence:
									case fvgtTimestamp:
									case fvgtUser:
									case fvgtStoredProc:
									case fvgtSession:
									case fvgtEffectiveUser:
									case fvgtBlobSize:
										errorFlag = false;
										break;
									default:
										break;
								}
								break;
							case BIG_NUMBER:
								this.generateBigNumber(ssContext, ssHost, connectionManager, field, gen);
								// Skips the value switch below because generateBigNumber has
								// already filled gen.result or gen.error.
								continue;
							case STRING:
							case UNICODE:
								switch (gen.generator)
								{
									case fvgtComputerName:
									case fvgtWindowsUserName:
									case fvgtComputerIP:
										errorFlag = false;
										break;
									default:
										break;
								}
								break;
							case DIRECTORY:
								// errorFlag becomes false only for the session, user and
								// effective-user kinds.
								errorFlag = gen.generator != fvgtSession && gen.generator != fvgtUser && gen.generator != fvgtEffectiveUser;
								break;
							default:
								break;
						}
					}

					if (errorFlag)
					{
						gen.error = errorMessage(field == null ?
												 String.format("Не найдено поле (fieldId: %d)", gen.fieldId) :
												 "Неверный тип поля",
												 String.format(" генератора значений %d", gen.generator), field);
						// Moves on to the next generator, leaving this one's result at its
						// default.
						continue;
					}

					double val = 0.0;

					switch (gen.generator)
					{
						// Takes max(field)+1 over the whole table; an empty table yields NULL,
						// which is read as 0, giving 1. MaxGeneratedFieldValue.adjust may then
						// change the candidate, so the result is read back from value. For
						// example, a max of 41 proposes 42.
						case fvgtMaxValue:
						{
							SqlStringBuilder sql = new SqlStringBuilder();

							sql.append("select max(").append(field.getRawName()).append(") F from ").appendFull(this.table);

							DatabaseConnection connection = connectionManager.getConnection(this.table.getDbId(), "FieldValueGeneartor:fvgtMaxValue");
							PreparedStatement statement = connection.prepareStatement(sql.toString());

							try {
								ResultSet resultSet = statement.executeQuery(ssContext);
								try
								{
									if (resultSet.next())
									{
										val = resultSet.getDouble(1);

										if (resultSet.wasNull())
											val = 0.0;
									}
								}
								finally
								{
									resultSet.close();
								}
							}
							finally
							{
								statement.close();
							}

							MaxGeneratedFieldValue.Value value = new MaxGeneratedFieldValue.Value(field.getId(), val + 1);

							MaxGeneratedFieldValue.adjust(this.table.getNodeId(), value);
							gen.result = value.getValue();
							break;
						}
						case fvgtTimestamp:
							gen.result = DateTime.currentDateTime();
							break;
						case fvgtUser:
							// On a directory field, the user id is mapped to a record through
							// UsersTable. An IOException is stored as this generator's error and
							// does not stop the loop.
							if (field.getType() == DataType.DIRECTORY)
							{
								try
								{
									gen.result = new UsersTable().getValidRecordId(ssContext, ssHost, ssHost.getUserID());
								}
								catch (IOException e)
								{
									Core.logger.error(null, e);
									gen.error = errorMessage("Получения ID учетной записи", ":\r\n" + e.toString(), field);
								}
							}
							else
								gen.result = ssHost.getUserID();
							break;
						case fvgtEffectiveUser:
							gen.result = ssHost.getEffectiveUserID();
							break;
						case fvgtSequence:
						case fvgtStoredProc:
							if (gen.name != null && !gen.name.isEmpty())
							{
								DatabaseDescriptor database = this.table.getDatabaseDescriptor();
								DatabaseCaps caps = database.getDatabaseType().caps();
								DatabaseConnection connection = connectionManager.getConnection(database.getNodeId(),
									gen.generator == fvgtSequence ? "FieldValueGeneartor:fvgtSequence" : "FieldValueGeneartor:fvgtStoredProc");
								boolean noError = false;

								try
								{
									PreparedStatement statement = connection.prepareStatement(gen.generator == fvgtSequence ?
										caps.g_selectFromSequenceSQL(database, gen.name, false) :
										caps.g_selectResultStoredProcSQL(database, gen.name, false));
									try
									{
										ResultSet resultSet = statement.executeQuery(ssContext);
										try
										{
											if (resultSet.next())
											{
												// A NULL result is stored as 0.0 with a warning and
												// is still treated as success.
												val = resultSet.getDouble(1);

												if (resultSet.wasNull())
												{
													val = 0.0;
													Core.logger.warn(gen.generator == fvgtSequence ? "sequence NEXTVAL == null" : "FieldValueGeneartor:fvgtStoredProc == null");
												}

												noError = true;
											}
											else
											{
												gen.error = errorMessage(gen.generator == fvgtSequence ? "Ошибка получения последовательности" : "Ошибка получения значение сохраненной процедуры",
													gen.generator == fvgtSequence ? ":\r\n'Невозможно получить следующее значение последовательности'" : ":\r\n'Невозможно получить следующее значение сохраненной процедуры'", field);
												connection.commit();
											}
										}
										finally
										{
											resultSet.close();
										}
									}
									finally
									{
										statement.close();
									}
								}
								catch (Exception e)
								{
									Core.logger.error(null, e);
									gen.error = errorMessage(gen.generator == fvgtSequence ? "Ошибка получения последовательности" : "Ошибка получения значение сохраненной процедуры",
										String.format(":\r\n'%s'", e.toString()), field);
									// Skips the commit-and-store block, so gen.result stays 0.0
									// and the error stands.
									break;
								}

								if (noError)
								{
									connection.commit();
									gen.result = val;
								}
							}
							else
								gen.error = errorMessage(gen.generator == fvgtSequence ? "Не задано имя последовательности" : "Не задано имя сохраненной процедуры",
									String.format(" генератора значений %d", gen.generator), field);
							break;
						case fvgtComputerName:
							// Without a client connection, the string kinds yield "???" and the
							// session kind yields -1.
							gen.stringResult = ssHost.client() == null ? "???" : ssHost.client().getHostComputerName();
							break;
						case fvgtWindowsUserName:
							gen.stringResult = ssHost.client() == null ? "???" : ssHost.client().getHostUserName();
							break;
						case fvgtComputerIP:
							gen.stringResult = ssHost.client() == null ? "???" : ssHost.client().getHostIP();
							break;
						case fvgtSession:
							gen.result = ssHost.client() == null ? -1 : ssHost.client().getSessionId();
							break;
						default:
							break;
					}
					break;
				default:
					gen.error = String.format("Неверный тип(%d) генератора значений поля", gen.generator);
				}
			}
		}
		finally
		{
			// Releases only a manager captured in this method; an externally supplied one stays
			// open.
			if (releaseConnectionManager != null)
				releaseConnectionManager.release();
		}
	}

	/**
	 * Joins every generator's error, in list order, as lines of the form "Поле caption[id]:
	 * message" under one header. It throws only if at least one error exists. A field that can no
	 * longer be found shows "???" as its caption.
	 */
	public void interpretResult() throws InformException
	{
		StringBuilder error = null;

		for (Generator gen : this)
		{
			if (gen.error != null)
			{
				error = this.getError(error);
				error.append("\r\n Поле ");
				FieldDescriptor field = this.table.getFieldDescriptor(gen.fieldId);
				error.append(field == null ? "???" : field.getCaption()).append('[').append(gen.fieldId).append("]: ");
				error.append(gen.error);
			}
		}

		if (error != null)
			throw new InformException(error.toString());
	}

	/**
	 * A generator without an error or any string result writes its double result, which is 0.0 if
	 * nothing set it.
	 */
	public void store(TaggedWriter out) throws IOException
	{
		for (Generator gen : this)
		{
			out.putInt32(FieldValueGenerator.TAG_FVG_FIELD_ID, gen.fieldId);
			if (gen.error != null)
				out.putAnsi(FieldValueGenerator.TAG_FVG_RESULT_ERROR, gen.error);
			else if (gen.stringResult != null)
				out.putAnsi(FieldValueGenerator.TAG_FVG_STRING_RESULT, gen.stringResult);
			else if (gen.bigResult != null)
				out.putAnsi(FieldValueGenerator.TAG_FVG_BIG_RESULT, gen.bigResult);
			else
				out.putDouble(FieldValueGenerator.TAG_FVG_RESULT, gen.result);
		}
	}

	/**
	 * Creates the builder and its header, which carries the table node id, on first use. Later
	 * calls return the same builder, so the header appears once.
	 */
	private StringBuilder getError(StringBuilder error)
	{
		if (error == null)
		{
			error = new StringBuilder();
			error.append("Ошибка формирования начальных значений полей [узел таблицы: ").append(
				NumberConverter.doubleToString(this.table.getNodeId())).append("]:");
		}
		return error;
	}
}
