/*
 * Holds the metatree constants visible to a script and exposes them to Rhino by name, loading them
 * from tagged binary content. Each load pass walks the tags in order. A header (10) or
 * actual-constant id (19) picks or creates the current Constant, and every other tag is applied to
 * it by loadTag. Values accumulate in a per-constant list that afterLoad then collapses to null, a
 * single value or an array. Lookups through get(int) or get(String) first run update, which pulls
 * actual values from the constants node or the user's account node once, if no factual load has
 * happened yet. storeActualConstants writes actual constants back with the same tag numbers that
 * loadTag reads.
 */
package inform.agent.scripts;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.TimeZoneHost;
import inform.adt.collections.IntegerHash;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.db.types.DataType;
import inform.agent.exchange.ConstEntry;
import inform.agent.exchange.ConstantsSet;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.ConstantsNode;
import inform.agent.scripts.format.FormatManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Metatree Constants
 */
public class Constants extends ScriptableObject {

	/**
	 * ID of "Current user" constant.
	 *
	 * binary      : Double   ;  Binary representation on MML-tree access node
	 */
	public static final int DEFAULT_CUR_USER_CONST_ID = -2;

	/**
	 * Metatree ID for default work perioc begin time constant
	 */
	public static final int DEFAULT_REPLICA_SLICE_BEGIN_TIME = -8;

	/**
	 * Metatree ID for default work perioc end time constant
	 */
	public static final int DEFAULT_REPLICA_SLICE_END_TIME = -9;

	/**
	 * Metatree ID for defult current time constant
	 */
	private static final int DEFAULT_CUR_TIME_ID = -6;

	/**
	 * Metatree ID for default work perioc constant
	 */
	public static final int DEFAULT_WORK_PERIOD_CONST_ID = -7;

	/**
	 * Private marker type for a value that is still being accumulated. loadTag appends to it and
	 * afterLoad collapses it, and both recognise it by instanceof, so finished values, arrays
	 * included, are not treated as pending.
	 */
	private static class ObjectArrayList extends ArrayList<Object> {
	}

	/**
	 * Insertion-ordered list of the constants made by createConstant. The built-in ids added by
	 * get(int) go only into byId, so isModified, clearModifiedFlag, update and
	 * storeActualConstants do not see them.
	 */
	private final ArrayList<Constant> constants = new ArrayList<Constant>();

	/**
	 * Идентификатор пользовательской ноды
	 */
	private final double userNodeId;
	/**
	 * Set once actual values have been loaded, by a factual load, loadFromUser or update itself.
	 * While it is false, the next lookup makes update fetch them.
	 */
	private boolean isActualConstantsLoaded;
	/**
	 * Все константы по ID
	 */
	private final IntegerHash<Constant> byId = new IntegerHash<Constant>();
	/**
	 * Name index used by script property lookup and filled only by tag 11. A name seen again is
	 * moved to the constant that carried it last.
	 */
	private final HashMap<String, Constant> byName = new HashMap<String, Constant>();
	/**
	 * Описания констант по ID
	 */
	private Hashtable<Integer, ConstEntry> descriptors = null;

	/**
	 * Only the Java toString below is exported as a script function; defineFunctionProperties
	 * binds these names to methods of this class.
	 */
	private static final String[] availJSFunctionsNames = {
		"toString",
	};

	/**
	 * Конструктор
	 */
	public Constants(double userNodeId) {
		super();
		this.userNodeId = userNodeId;
		isActualConstantsLoaded = false;

		defineFunctionProperties(
				availJSFunctionsNames,
				Constants.class,
				ScriptableObject.EMPTY);
	}

	public ArrayList<Constant> getAllConstants() {
		return constants;
	}

	/**
	 * Converts a date value read from content into server time when the user host is not the
	 * server zone. The constant descriptors are fetched once and cached in descriptors. Conversion
	 * happens only when the constant's format has a time part, so constants with no descriptor or
	 * a date-only format keep the value as read.
	 */
	private double loadDateValue(Constant constant, double value,
			final TimeZoneHost userHost) {
		if (DateTime.isServerTimeZoneHost(userHost))
			return value;

		// должны конвертировать значение значимой для метатрии части даты и времени
		if (descriptors == null)
			descriptors = ConstantsSet.getConstantDescriptors();
		final ConstEntry descriptor = descriptors.get(constant.getId());
		if (descriptor != null && FormatManager.hasTime(descriptor.getFormatId()))
			return FormatManager.toServerTime(value, descriptor.getFormatId(), userHost);

		return value;
	}

	/**
	 * Считывание полей соответствующих константе
	 *
	 * @param constant
	 * @param rdr
	 * @throws IOException
	 * @throws TaggedReaderException
	 */
	private void loadTag(Constant constant, TaggedReader rdr,
			final TimeZoneHost userHost) throws IOException,
			TaggedReaderException {
		assert constant != null;
		// While the constant still holds its accumulator list, as it does fresh from
		// createConstant, the value tags below append to it. Otherwise each value tag replaces the
		// current value.
		ObjectArrayList list = null;
		if(constant.value instanceof ObjectArrayList)
			list = (ObjectArrayList)constant.value;

		switch (rdr.getCurrentTag()) {
			case 11: { // имя константы
				assert constant != null;
				final String name = rdr.getAnsi();
				// Empty names are ignored, and an unchanged name skips the index update. Any other
				// constant already indexed under this name loses that entry to this one.
				if (!name.isEmpty() && !constant.getName().equals(name)) {
					if (byName.containsKey(name))
						byName.remove(name);
					constant.setName(name);
					byName.put(name, constant);
				}
				break;
			}
			case 13: { // целое значение
				assert constant != null;
				constant.updateDataType(DataType.INTEGER);
				if(list == null)
					constant.value = rdr.getInt();
				else
					list.add(rdr.getInt());
				break;
			}
			// Real numbers, directory references and primary keys all arrive as doubles and are
			// typed FLOAT here. storeActualConstants picks tags 22 and 28 again from the
			// constant's own constant type.
			case 14:
			case 22:
			case 28: { // вещественное значение, справочник, первичный ключ
				assert constant != null;
				constant.updateDataType(DataType.FLOAT);
				if(list == null)
					constant.value = rdr.getDouble();
				else
					list.add(rdr.getDouble());
				break;
			}
			case 15: { // строка ANSI
				assert constant != null;
				constant.updateDataType(DataType.STRING);
				if(list == null)
					constant.value = rdr.getAnsi();
				else
					list.add(rdr.getAnsi());
				break;
			}
			case 16: { // дата и время
				assert constant != null;
				constant.updateDataType(DataType.DATE_TIME);
				if(list == null)
					constant.value = loadDateValue(constant, rdr.getDouble(), userHost);
				else
					list.add(loadDateValue(constant, rdr.getDouble(), userHost));
				break;
			}
			// An empty-value tag leaves the data type as it was and adds a null element, so a list
			// holding only that null collapses to null in afterLoad.
			case 17: { // пустое значение
				assert constant != null;
				if(list == null)
					constant.value = null;
				else
					list.add(null);
				break;
			}
			case 34: // строка Unicode
				assert constant != null;
				constant.updateDataType(DataType.STRING);
				if(list == null)
					constant.value = rdr.getUnicode();
				else
					list.add(rdr.getUnicode());
				break;
			// The ignored and function tags carry flags rather than values, so they leave the
			// value and its list alone.
			case 26: // игнорируемая константа
				assert constant != null;
				constant.setIgnored();
				break;
			case 27: // функция
				assert constant != null;
				constant.setFunction(rdr.getInt());
				break;
			case 31: // тип данных
				assert constant != null;
				constant.setDataType(rdr.getInt());
		}
	}

	/**
	 * Collapses every accumulator list: no elements gives null, one element gives that element,
	 * and more give an Object[] in reading order. For example, tags 13:5 then 13:7 on one constant
	 * end as {5, 7}, while a single 13:5 ends as 5.
	 */
	private void afterLoad() {
		for (Constant constant : constants) {
			final Object rawValue = constant.getRawValue();
			if(!(rawValue instanceof ObjectArrayList)) continue;
			final ObjectArrayList listVal = (ObjectArrayList)rawValue;
			if(listVal.isEmpty())
				constant.setRawValue(null);
			else if(listVal.size() == 1)
				constant.setRawValue(listVal.get(0));
			else{
				Object[] arrayVal = new Object[listVal.size()];
				int i = 0;
				for(Object o : listVal)
					arrayVal[i++] = o;
				constant.setRawValue(arrayVal);
			}
		}
	}

	/**
	 * New constants start with an empty accumulator and are registered in both byId and the
	 * ordered list. A constant that receives no value tag therefore ends as null after afterLoad.
	 */
	private Constant createConstant(int id) {
		final Constant constant = new Constant(this, id);
		final ObjectArrayList list = new ObjectArrayList();
		constant.setRawValue(list);
		byId.add(constant);
		constants.add(constant);
		return constant;
	}

	/**
	 * Поиск константы по ИД
	 * @param id идентификатор константы
	 */
	public Constant findConstant(int id){
		return byId.get(id);
	}

	/**
	 * Загрузка значений констант для использования в скриптах.
	 * Метод может вызыватся только если
	 * <code>
	 * returnConstants = on
	 * </code>
	 * Значения констант загружаются с учетом значимой части временной зоны клиента из dataBroker'а.
	 *
	 * @param tagContent контент констант
	 */
	public void load(byte[] tagContent,
			final TimeZoneHost userHost) throws IOException, TaggedReaderException {
		// Null or empty content does nothing and leaves isActualConstantsLoaded unchanged, so a
		// later lookup will still fetch actual values.
		if (tagContent == null || tagContent.length == 0)
			return;

		// Public loads always count as factual: they mark actual values as loaded and first
		// snapshot the current values with setOrgValue.
		load(new TaggedReader(tagContent), userHost);
	}

	/**
	 * Загрузка констант пользователя
	 * ВНИМАНИЕ: метод должен вызыватся только если
	 * returnConstants = on
	 * <br>Порядок загрузки: <p>
	 * 1 - константы ноды пользователя <p>
	 * 2 - константы группы пользователя <p>
	 * 3 - фактические константы
	 *
	 * @param userNode идентификатор ноды пользователя запустивший хранимую процедуру
	 * @param nodeConstantsContent контент констант ноды пользователя
	 * @param actualConstantsContent контент фактических констант ноды пользователя
	 * @throws IOException
	 */
	public void loadFromUser(double userNode, byte[] nodeConstantsContent,
			byte[] actualConstantsContent) throws IOException,
			TaggedReaderException {

		//загрузка констант ноды пользователя
		if (nodeConstantsContent != null && nodeConstantsContent.length != 0)
			load(new TaggedReader(nodeConstantsContent), false, Core.serverTimeZoneHost);
		// A zero user node skips the group step. All three steps read in server time, so
		// loadDateValue keeps dates as read.
		if (userNode != 0) {
			//загрузка констант группы пользователя
			final AccountNode user = MtdEngine.getAccountNode(userNode);
			if (user != null) {
				load(new TaggedReader(user.getActualConstants()), false, Core.serverTimeZoneHost);
			}
		}

		//загрузка фактических констант пользователя
		if (actualConstantsContent != null && actualConstantsContent.length != 0)
			load(new TaggedReader(actualConstantsContent), true, Core.serverTimeZoneHost);

		// The flag is set even when no factual content was given, which stops update from fetching
		// actual values later.
		isActualConstantsLoaded = true;
		afterLoad();
	}

	private void load(TaggedReader rdr, final TimeZoneHost userHost)
			throws IOException, TaggedReaderException
	{
		load(rdr, true, userHost);
	}

	private void load(TaggedReader rdr, boolean isFactualConstants,
			final TimeZoneHost userHost)
			throws IOException, TaggedReaderException {
		// A factual pass snapshots the value of every existing constant via setOrgValue before
		// overwriting it.
		if (isFactualConstants) {
			isActualConstantsLoaded = true;
			for (Constant cse : constants)
				cse.setOrgValue();
		}
		Constant constant = null;
		while (rdr.getNextTag() != 0) {
			switch (rdr.getCurrentTag()) {
				case 10: // заголовок: идентификатор и тип константы
					// The header payload holds two little-endian 32-bit ints: the constant id at
					// byte 0 and its constant type at byte 4.
					final byte[] data = rdr.getRaw();
					final int id = LittleEndian.getInt(data, 0);
					final int type = LittleEndian.getInt(data, 4);
					constant = byId.get(id);
					if (constant == null)
						constant = createConstant(id);
					constant.setConstantType(type);
					break;
				// An actual-constant id clears any value already held, so the value tags that
				// follow set the value afresh. Only factual passes mark the constant actual.
				case 19: // идентификатор фактической константы
					final int actual_id = rdr.getInt();
					constant = byId.get(actual_id);
					if (constant == null)
						constant = createConstant(actual_id);
					constant.setRawValue(null);
					if (isFactualConstants)
						constant.setActual();
					break;
				default:
					loadTag(constant, rdr, userHost);
			}
		}
		afterLoad();
	}

	/**
	 *
	 * @return byte[] Контент фактических значений констант
	 * @throws IOException
	 */
	public byte[] storeActualConstants() throws IOException {
		// The writer and stream are created only when the first actual constant is met, so the
		// result is null when no constant is actual.
		ByteArrayOutputStream bos = null;
		TaggedWriter wr = null;
		for (Constant cse : constants)
			if (cse.isActual()) {
				if (wr == null) {
					bos = new ByteArrayOutputStream();
					wr = new TaggedWriter(bos);
				}
				wr.putInt32(19, cse.getId());
				// Ignored takes precedence over null. Otherwise the tag number for each type
				// mirrors what loadTag reads, with BOOLEAN written as integer 1 or 0 under tag 13.
				if (cse.getIsIgnored())
					wr.putEmpty(26);
				else if (cse.getIsNull())
					wr.putEmpty(17);
				else
					switch (cse.constantType()) {
						case INTEGER:
							wr.putInt32(13, (int) cse.getAsNumber());
							break;
						case BOOLEAN:
							wr.putInt32(13, cse.getAsBoolean() ? 1 : 0);
							break;
						case FLOAT:
						case INTERVAL:
						case METATREE_NODE:
							wr.putDouble(14, cse.getAsNumber());
							break;
						case STRING:
							wr.putAnsi(15, cse.getAsString());
							break;
						case UNICODE:
							wr.putUnicode(34, cse.getAsString());
							break;
						case DATE_TIME:
							wr.putDouble(16, cse.getAsNumber());
							break;
						case DIRECTORY:
							wr.putDouble(22, cse.getAsNumber());
							break;
						case PRIMARY_KEY:
							wr.putDouble(28, cse.getAsNumber());
					}
			}

		if (wr != null) {
			wr.flush();
		}
		if (bos != null) {
			bos.flush();
			return bos.toByteArray();
		}
		return null;
	}

	/**
	 * Обновление фактических констант
	 */
	private void update() {
		// Runs at most once per instance, and not at all after any factual load.
		if (isActualConstantsLoaded)
			return;
		isActualConstantsLoaded = true;
		for (Constant cse : constants)
			cse.setOrgValue();

		Constant constant = null;
		try {
			final TaggedReader reader;
			// With no user node, actual values are requested from the constants node for exactly
			// the ids already known. Otherwise the account node's whole actual-constant content is
			// read.
			if (userNodeId == 0) {
				final IntegerSet ids = new IntegerSet();
				for (Constant c : constants)
					ids.add(c.getId());
				final ByteArrayOutputStream newData = new ByteArrayOutputStream();
				final TaggedWriter wrt = new TaggedWriter(newData);
				ConstantsNode.getActualContstants(wrt, ids);
				wrt.flush();
				reader = new TaggedReader(newData.toByteArray());
			} else {
				final AccountNode acnode = MtdEngine.getValidAccountNode(userNodeId);
				reader = new TaggedReader(new ByteArrayInputStream(acnode.getActualConstants()));
			}
			while (reader.getNextTag() != 0) {
				switch (reader.getCurrentTag()) {
					case 19: // идентификатор фактической константы
						final int actual_id = reader.getInt();
						constant = byId.get(actual_id);
						if (constant != null) {
							// An id already marked actual keeps its value: constant is set to null
							// and the loop moves on. Its value tags then fail the null check in
							// default and are skipped until the next id.
							if (constant.isActual()) {
								constant = null;
								continue;
							}
							constant.setActual();
						} else
							constant = createConstant(actual_id);
						break;
					default:
						if (constant != null)
							loadTag(constant, reader, Core.serverTimeZoneHost);
				}
			}
		} catch (IOException ex) {
			Core.logger.error(null, ex);
		} catch (InformException ex) {
			Core.logger.error(null, ex);
		}
		afterLoad();
	}

	/**
	 * @param id идентификатор константы
	 */
	public Constant get(int id) {
		// Stored and loaded constants take priority over the built-in ids below.
		update();
		Constant res = byId.get(id);
		if (res != null) {
			return res;
		}

		switch (id) {
			// Current time is taken on the first request and cached in byId, so later calls on the
			// same instance return the same instant.
			case DEFAULT_CUR_TIME_ID: {
				res = new Constant(this, id);
				res.updateDataType(DataType.DATE_TIME);
				res.setRawValue(DateTime.currentDateTime());
				byId.add(res);
				return res;
			}
			case DEFAULT_CUR_USER_CONST_ID: {
				res = new Constant(this, id);
				res.updateDataType(DataType.METATREE_NODE);
				res.setRawValue(userNodeId);
				byId.add(res);
				return res;
			}
			// Replica slice bounds are returned as ignored date-time constants that carry no
			// value.
			case DEFAULT_REPLICA_SLICE_BEGIN_TIME:
			case DEFAULT_REPLICA_SLICE_END_TIME: {
				res = new Constant(this, id);
				res.updateDataType(DataType.DATE_TIME);
				res.setIsIgnored(true);
				byId.add(res);
				return res;
			}
		}
		// Any other unknown id yields null.
		res = byId.get(id);
		return res;
	}

	/**
	 * @return the modified
	 */
	public boolean isModified() {
		for (Constant cc : constants)
			if (cc.isModified())
				return true;
		return false;
	}

	/**
	 * Сброс флажка модификации
	 */
	public void clearModifiedFlag() {
		for (Constant cc : constants)
			cc.clearModifiedFlag();
	}

	/**
	 * Значение константы по имени
	 * @param name
	 * @return
	 */
	public Constant get ( String name ) {
		update ();
		return byName.get ( name );
	}

	@Override
	public String getClassName() {
		return "Constants";
	}

	@Override
	public Object get(String name, Scriptable start) {
		// Constant names shadow ordinary properties such as the exported toString; only names with
		// no constant fall back to ScriptableObject.
		final Constant constant = get(name);
		if(constant == null)
			return super.get(name, start);
		return constant;
	}

	@Override
	public String toString() {
		// Counts byId, so built-in ids already requested through get(int) are included.
		return "constants(" + byId.size() + ')';
	}
}
