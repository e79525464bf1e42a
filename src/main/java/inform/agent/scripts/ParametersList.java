/*
 * Keeps a task's parameters in three views: a name map, an id map and an ordered list. It fills
 * them from several tagged binary streams: definitions with values (load), binding maps
 * (loadParametersBindings), value sets (loadParametersValues) and script values keyed by name
 * (loadScriptParams). It writes values back with matching tags (store, storeParameter,
 * storeNamedParameter). The binding and value loaders only look up parameters that already exist,
 * by id or name, so a definition load or createParameter calls must come first. As a Rhino
 * ScriptableObject it also lets scripts read parameters by name, assign to them and call
 * clearBindings.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.Strings;
import inform.adt.TimeZoneHost;
import inform.adt.collections.IntegerHash;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.types.DataType;
import inform.agent.db.types.DateTimeInterval;
import inform.agent.db.types.ValueCaster;
import inform.agent.scripts.format.FormatManager;
import inform.agent.scripts.util.Binding;
import inform.common.DateFunction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public class ParametersList extends ScriptableObject {

	/**
	 * Holds only parameters that got a non-empty name: through createParameterByField, the NAME
	 * tag in load, or the temporary list built by loadScriptParams.
	 */
	private HashMap<String, Parameter> nameHash = new HashMap<>();
	/**
	 * Filled by createParameter(int, DataType), load and cloneModifiedParams; the temporary list
	 * in loadScriptParams never adds to it, so that list is reachable only by name.
	 */
	private IntegerHash<Parameter> idHash = new IntegerHash<>();
	/**
	 * Order here decides parameterIndex after a non-binding load, the numeric index scripts see,
	 * and the order in which store methods write parameters.
	 */
	private ArrayList<Parameter> paramList = new ArrayList<>(50);
	/**
	 * Set only in loadParametersBindings when a SOU_FIELD_ID tag follows a SOU_UID that built a
	 * Binding; it lets applyDatasourceBindings skip the per-parameter walk when no such binding
	 * was read.
	 */
	private boolean hasDatasourceBindings = false;

	/**
	 * Marker type for value lists built while reading value tags; the final pass of
	 * loadParametersValues collapses only values of this exact class, so other list values a
	 * parameter holds are left alone.
	 */
	private static class ObjectArrayList extends ArrayList<Object> {

	}// class

	/**
	 * The constructor registers these names as script functions, and get(String, Scriptable)
	 * checks the same array, so a name added here must match a public method of this class.
	 */
	private static final String[] availJSFunctionsNames = {
			"clearBindings", "toString" };

	// region store search param in tagged types
	public static class SearchParametersTags {
		/**
		 * Tags of the parameter definition stream read by load and written by store and
		 * storeFsParameterValue; HEADER carries 8 raw bytes, two little-endian int32 values
		 * holding the id and the data type id.
		 */
		public static final int TAG_FS_PARAM_HEADER = 1;
		public static final int TAG_FS_PARAM_CAPTION = 2;
		public static final int TAG_FS_PARAM_FORMAT_ID = 3;
		public static final int TAG_FS_PARAM_HIDE = 6;
		public static final int TAG_FS_PARAM_IGNORE = 7;
		public static final int TAG_FS_PARAM_FUNC = 9;
		public static final int TAG_FS_PARAM_VALUE_INT = 10;
		public static final int TAG_FS_PARAM_VALUE_DOUBLE = 11;
		public static final int TAG_FS_PARAM_VALUE_STRING = 12;
		public static final int TAG_FS_PARAM_VALUE_DATATIME = 13;
		public static final int TAG_FS_PARAM_VALUE_NULL = 14;
		public static final int TAG_FS_PARAM_VALUE_ARRAY_COUNT = 15;
		public static final int TAG_FS_PARAM_NAME = 16;
		public static final int TAG_FS_PARAM_CONST = 17;
		public static final int TAG_FS_PARAM_FIELD_ASSOC = 18;
		public static final int TAG_FS_PARAM_TABLE_ASSOC = 19;
		public static final int TAG_FS_PARAM_PARAM = 21;
		public static final int TAG_FS_PARAM_NOTNULL = 22;
		public static final int TAG_FS_PARAM_ONEVALUE = 23;
		public static final int TAG_FS_PARAM_SELECTED_FIELD = 30;
		public static final int TAG_FS_PARAM_ASSOC_DS_UID = 32;
		public static final int TAG_FS_PARAM_ASSOC_FIELD_ID = 33;
		public static final int TAG_FS_PARAM_NODE_TYPE = 34;
		public static final int TAG_FS_PARAM_RETURN_VALUE = 37;
	}// class

	/**
	 * Tags of the binding map read by loadParametersBindings; that loader also accepts the
	 * SearchParametersTags value tags, whose numbers 10 to 15 do not collide with the ones
	 * declared here.
	 */
	public static class ParametersBindingsTags {
		public static final int TAG_PARAM_MAP_KIND = 1;// int32 (mvkUpdatedValue, mvkSouText,
														// mvkSouConst, mvkDest, mvkSouTextEdit)
		public static final int TAG_PARAM_MAP_PARAM_ID = 2;// int32
															// (id параметра запроса)
		public static final int TAG_PARAM_MAP_DATA_TYPE = 3;// int32 (тип данных обновляемого поля)
															// mvkUpdatedValue
		public static final int TAG_PARAM_MAP_PARAM_HIDDEN = 4;// boolean (признак параметра, скрытого
																// от пользователя) mvkUpdatedValue
		public static final int TAG_PARAM_MAP_PARAM_ONEVAL = 6;// boolean void (TParam.IsOneValue
																// включено)
		public static final int TAG_PARAM_MAP_PARAM_NOTNULL = 5;// boolean void (TParam.IsNotNull
																// включено)
		public static final int TAG_PARAM_MAP_CONST = 28;// int32 (id константы запроса)
		public static final int TAG_PARAM_MAP_DATATIME_FUNC = 24;// int32 (TDataTimeFunc)
		public static final int TAG_PARAM_MAP_IGNORED = 26;// boolean void (TTag.IgnoreParameter)
		public static final int TAG_PARAM_MAP_SOU_PARAM_ID = 23;// int32 (id исходного параметра)
																// mvkSouParam
		public static final int TAG_PARAM_MAP_SOU_UID = 21;// datasourcefield.propertyuid
		public static final int TAG_PARAM_MAP_SOU_FIELD_ID = 22;// datasourcefield.id
		public static final int TAG_PARAM_MAP_HIDDEN = 25;// boolean: параметр скрытый
		public static final int TAG_PARAM_MAP_SOU_CTRL_ID = 27;// int: id исходного контрола mvkSouControl
		public static final int mvkUpdatedValue = 0; // параметр на форме
		public static final int mvkOwnParameters = 1; // параметр запроса
		public static final int mvkSouField = 2;// поле набора данных
		public static final int mvkSouControl = 3; // элемент управления на форме
	}// class

	// #region scripts -->XXX
	public static class ParametersValues {
		/**
		 * Tags of the value stream shared by loadParametersValues, loadScriptParams,
		 * storeParameter and storeNamedParameter; each value tag adds one element to the selected
		 * parameter's value.
		 */
		public static final int TAG_FS_VAL_PARAM_ID = 1;
		public static final int TAG_FS_VAL_PARAM_NULL = 2;
		public static final int TAG_FS_VAL_PARAM_INT = 3;
		public static final int TAG_FS_VAL_PARAM_DOUBLE = 4;
		public static final int TAG_FS_VAL_PARAM_DATATIME = 5;
		public static final int TAG_FS_VAL_PARAM_STRING = 6;
		public static final int TAG_FS_VAL_PARAM_IGNORE = 7;
		public static final int TAG_FS_VAL_PARAM_DATATIME_P1 = 8;
		public static final int TAG_FS_VAL_PARAM_DATATIME_P2 = 9;

		public static final int TAG_FS_VAL_PARAM_BLOB = 10;
		public static final int TAG_FS_VAL_PARAM_UNICODE = 11;
		public static final int TAG_FS_VAL_PARAM_FUNCTION_ID = 12;
		public static final int TAG_FS_VAL_PARAM_CONST_ID = 13;
		public static final int TAG_FS_VAL_PARAM_NAME = 14;
	}

	/**
	 * Binds the names in availJSFunctionsNames to same-named methods of the runtime class, so
	 * scripts can call them on this object.
	 */
	public ParametersList() {
		defineFunctionProperties(availJSFunctionsNames, this.getClass(), 0);
	}// fn

	/**
	 * Makes this list share the other list's collections, so later changes through either object
	 * show up in both; hasDatasourceBindings is copied as a value and drifts apart after this
	 * call.
	 */
	public void attachParams(ParametersList parametersList) {
		nameHash = parametersList.nameHash;
		idHash = parametersList.idHash;
		paramList = parametersList.paramList;
		hasDatasourceBindings = parametersList.hasDatasourceBindings;
	}

	public Parameter get(int id) {
		return idHash.get(id);
	}

	public Parameter get(String name) {
		return nameHash.get(name);
	}

	/**
	 * IntegerHash is queried with get, so an id counts as present only while its entry is
	 * non-null.
	 */
	public boolean containsKey(int id) {
		return idHash.get(id) != null;
	}

	public boolean containsKey(String name) {
		return nameHash.containsKey(name);
	}

	/**
	 * Returns the live backing list, not a copy; adding to it bypasses idHash and nameHash.
	 */
	public ArrayList<Parameter> values() {
		return paramList;
	}

	/**
	 * Загрузка параметров запроса
	 */
	public void load(Constants constants, TaggedReader reader, TimeZoneHost timeZoneHost)
			throws IOException, TaggedReaderException {
		// Loads full definitions, creating a new parameter for every header.
		load(constants, reader, timeZoneHost, false);
	}

	/**
	 * Registers the parameter by id and list position through createParameter, then by name only
	 * when the field has an identifier; a duplicate identifier replaces the earlier name mapping.
	 */
	public Parameter createParameterByField(FieldDescriptor field) {
		Parameter param = createParameter(field.getId(), field.getType());
		param.setCaption(field.getCaption());
		String ident = field.getIdent();
		if (!Strings.isVoid(ident)) {
			param.setName(ident);// TODO: проверить есть ли функция, которая меняет имя параметра на имя
									// контрола
			nameHash.put(param.getName(), param);
		}
		param.setFormatId(field.getFormat());
		return param;
	}

	/**
	 * Picks one more than the highest id present: ids 3 and 7 give 8, and an empty list gives 0.
	 */
	public Parameter createParameter(DataType type) {
		int id = 0;
		for (Parameter p : paramList)
			id = Math.max(id, p.getId() + 1);
		return createParameter(id, type);
	}

	/**
	 * Builds the parameter with the overridable factory, then indexes it by id and position and
	 * calls setIgnore and clearModified, so a freshly created parameter starts out ignored and
	 * reports no change.
	 */
	public Parameter createParameter(int id, DataType type) {
		Parameter param = createParameter(id, type.getTypeId());
		param.parameterIndex = paramList.size();
		idHash.add(param);
		paramList.add(param);
		param.setIgnore();
		param.setParentScope(this);
		param.clearModified();
		return param;
	}// fn

	/**
	 * Новый список из измененных параметров (сами объекты параметров не клонируются)
	 * 
	 * @return null, если измененных параметров нет
	 */
	public ParametersList cloneModifiedParams() {
		// A first pass only decides whether any parameter is modified, so that no list is
		// allocated when null is returned.
		ParametersList list = null;
		for (Parameter p : paramList)
			if (p.isModified()) {
				list = new ParametersList();
				break;
			}
		if (list != null)
			for (Parameter p : paramList) {
				if (p.isModified()) {
					list.idHash.add(p);
					list.paramList.add(p);
				}
			}
		return list;
	}// fn

	/**
	 * Загрузка параметров запроса, параметры связывания и параметры контрола
	 */
	public void load(Constants constants, TaggedReader reader, TimeZoneHost timeZoneHost,
			boolean isBinding)
			throws IOException, TaggedReaderException {
		// Reads tags until tag 0; tags with no case here are passed over by this loop without a
		// read. When isBinding is true, a header reuses an existing parameter with the same id,
		// and most descriptive tags are skipped.
		int tag;
		// Receives the 8 header bytes: the id at offset 0 and the data type id at offset 4, both
		// little-endian.
		byte[] headerBuffer = new byte[8];
		int valIndex = -1;
		Parameter curParam = null;

		do {
			switch (tag = reader.getNextTag()) {
			case SearchParametersTags.TAG_FS_PARAM_HEADER: {
				// значения из заголовка грузим только для тега TAG_FS_PARAM_HEADER
				reader.getRaw(headerBuffer, 8);
				int paramId = LittleEndian.getInt(headerBuffer, 0);
				int paramDataTypeId = LittleEndian.getInt(headerBuffer, 4);
				// A header always leaves array mode, so array values cannot spill into the next
				// parameter.
				valIndex = -1;
				if (isBinding) {
					// In binding mode an existing parameter is cleared and reused in place; ids
					// that are not yet known fall through and are created below.
					curParam = get(paramId);
					if (curParam != null) {
						curParam.clear();
						curParam.withDateTimeInterval = false;
						curParam.clearModified();
						break;
					}
				}
				// The factory does not register the parameter, so it is added to idHash and
				// paramList here; parameterIndex is renumbered after the loop in non-binding mode.
				curParam = createParameter(paramId, paramDataTypeId);
				curParam.setParentScope(this);
				idHash.add(curParam);
				paramList.add(curParam);
				break;
			}
			case SearchParametersTags.TAG_FS_PARAM_HIDE: {// Признак того, что параметр в интерфейсе скрыт.
				if (isBinding)
					break;
				assert curParam != null;
				curParam.hidden(true);
				break;
			}
			case SearchParametersTags.TAG_FS_PARAM_IGNORE: {// Признак того, что параметр должен игнорироваться
				if (curParam == null)
					break;
				curParam.setIsIgnored(true);
				break;
			}
			case SearchParametersTags.TAG_FS_PARAM_VALUE_INT: {
				if (curParam == null)
					break;
				// For a BOOLEAN parameter any non-zero int becomes true, so 2 reads as true and 0
				// as false; other types keep the Integer.
				Object val = (curParam.getDataType() == DataType.BOOLEAN)
						? (reader.getInt() != 0)
						: reader.getInt();
				// valIndex of -1 means a single value; 0 or more means the slot in the array
				// created by ARRAY_COUNT. For example ARRAY_COUNT 3 followed by INT 5, INT 7 and
				// NULL gives [5, 7, null], and a fourth value makes checkArrayIndex throw.
				if (valIndex >= 0) {
					Object curParamValue = curParam.getRawValue();
					if (curParamValue instanceof Object[]) {
						checkArrayIndex((Object[]) curParamValue, valIndex);
						((Object[]) curParamValue)[valIndex++] = val;
					}
				} else {
					curParam.setInitValue(val);
				}
				if (isBinding)
					curParam.updateBindingType(DataType.INTEGER);
				break;
			}
			case SearchParametersTags.TAG_FS_PARAM_VALUE_DOUBLE: {
				if (curParam == null)
					break;
				if (valIndex >= 0) {
					Object curParamValue = curParam.getRawValue();
					if (curParamValue instanceof Object[]) {
						checkArrayIndex((Object[]) curParamValue, valIndex);
						((Object[]) curParamValue)[valIndex++] = reader.getDouble();
					}
				} else {
					curParam.setInitValue(reader.getDouble());
				}
				if (isBinding)
					curParam.updateBindingType(DataType.FLOAT);
				break;
			}
			case SearchParametersTags.TAG_FS_PARAM_VALUE_STRING: {
				if (curParam == null)
					break;
				if (valIndex >= 0) {
					Object curParamValue = curParam.getRawValue();
					if (curParamValue instanceof Object[]) {
						checkArrayIndex((Object[]) curParamValue, valIndex);
						((Object[]) curParamValue)[valIndex++] = reader.getAnsi();
					}
				} else {
					curParam.setInitValue(reader.getAnsi());
				}
				break;
			}
			case SearchParametersTags.TAG_FS_PARAM_VALUE_DATATIME: {
				if (curParam == null)
					break;
				// The conversion reads the parameter's current format id, so a FORMAT_ID tag must
				// come before datetime values for its format to be used.
				if (valIndex >= 0) {
					Object curParamValue = curParam.getRawValue();
					if (curParamValue instanceof Object[]) {
						// XXX: наличие времени определяется параметром формата в котором хранится дата,
						// например, "дд.мм.гг чч:нн" (хранится с офсетом временной зоны хоста)
						checkArrayIndex((Object[]) curParamValue, valIndex);
						((Object[]) curParamValue)[valIndex++] = FormatManager.toServerTime(
								reader.getDouble(), curParam.getFormatId(), timeZoneHost);
					}
				} else {
					curParam.setInitValue(
							FormatManager.toServerTime(reader.getDouble(), curParam.getFormatId(),
									timeZoneHost));
				}
				break;
			}
			case SearchParametersTags.TAG_FS_PARAM_VALUE_NULL: {
				if (curParam == null)
					break;
				if (valIndex >= 0) {
					Object curParamValue = curParam.getRawValue();
					if (curParamValue instanceof Object[]) {
						checkArrayIndex((Object[]) curParamValue, valIndex);
						((Object[]) curParamValue)[valIndex++] = null;
					}
				} else {
					curParam.setInitValue(null);
				}
				break;
			}
			case SearchParametersTags.TAG_FS_PARAM_VALUE_ARRAY_COUNT:
				if (curParam == null)
					break;
				// A negative count throws, a count of 0 gives an empty array, and every slot
				// starts as null until a value tag fills it.
				curParam.setInitValue(new Object[checkedArrayCount(reader.getInt())]);
				valIndex = 0;
				break;
			case SearchParametersTags.TAG_FS_PARAM_FUNC: { // Set of function codes
				if (curParam == null)
					break;
				int functionId = reader.getInt();
				// Function id 0 and ids that map to sfNone leave the value unchanged; otherwise a
				// DATE_TIME parameter gets the function's date and any other type gets null.
				if (functionId == 0)
					break;
				DateFunction function = DateFunction.fromID(functionId);
				if (function == DateFunction.sfNone)
					break;
				if (curParam.getDataType() == DataType.DATE_TIME) {
					curParam.setInitValue(function.getDate());
				} else {
					curParam.setInitValue(null);
				}
				break;
			}
			case SearchParametersTags.TAG_FS_PARAM_CAPTION: {// Caption: tagAnsiString
				if (isBinding)
					break;
				assert curParam != null;
				curParam.setCaption(reader.getAnsi());
				break;
			}
			case SearchParametersTags.TAG_FS_PARAM_FORMAT_ID: { // Format ID
				if (isBinding)
					break;
				assert curParam != null;
				curParam.setFormatId(reader.getInt());
				break;
			}
			case SearchParametersTags.TAG_FS_PARAM_NAME: { // Name: tagAnsiString
				if (isBinding)
					break;
				assert curParam != null;
				curParam.setName(reader.getAnsi());
				// The name map is updated right after setName, so a later parameter with the same
				// name replaces the earlier mapping.
				nameHash.put(curParam.getName(), curParam);
				break;
			}
			case SearchParametersTags.TAG_FS_PARAM_CONST: { // Constant ID: tagInt32
				if (curParam == null)
					break;
				curParam.setInitConstant(reader.getInt(), constants);
				break;
			}
			case SearchParametersTags.TAG_FS_PARAM_FIELD_ASSOC: { // Asociated metadata field: tagInt32
				if (isBinding)
					break;
				assert curParam != null;
				curParam.fieldAssoc(reader.getInt());
				break;
			}
			case SearchParametersTags.TAG_FS_PARAM_TABLE_ASSOC: { // Asociated metadata table: NodeID
				if (isBinding)
					break;
				assert curParam != null;
				curParam.refTableId = reader.getNodeID();
				break;
			}
			case SearchParametersTags.TAG_FS_PARAM_SELECTED_FIELD: {// tagInt
				if (isBinding)
					break;
				assert curParam != null;
				curParam.selectedField(reader.getInt());
				break;
			}
			case SearchParametersTags.TAG_FS_PARAM_NOTNULL:
				if (isBinding)
					break;
				assert curParam != null;
				curParam.setIsNotNull(true);
				break;
			case SearchParametersTags.TAG_FS_PARAM_ONEVALUE:
				if (isBinding)
					break;
				assert curParam != null;
				curParam.setIsOneValue(true);
				break;
			case SearchParametersTags.TAG_FS_PARAM_PARAM: // use in binding
				if (curParam == null)
					break;
				curParam.setParamBinding(reader.getInt());
				break;
			case SearchParametersTags.TAG_FS_PARAM_ASSOC_DS_UID: {// use in binding
				assert curParam != null;
				curParam.setDatasourceBinding(reader.getInt());
				break;
			}
			case SearchParametersTags.TAG_FS_PARAM_ASSOC_FIELD_ID: // use in binding
			{
				assert curParam != null;
				curParam.setFieldBinding(reader.getInt());
				break;
			}
			case SearchParametersTags.TAG_FS_PARAM_NODE_TYPE:
			{// Node type filter: набор значений
				assert curParam != null;
				// Filter values are added up across repeated NODE_TYPE tags; the set is created
				// lazily on the first one.
				IntegerSet metadataFilter = curParam.metadataFilter;
				if (metadataFilter == null) {
					curParam.metadataFilter = metadataFilter = new IntegerSet();
				}
				metadataFilter.add(reader.getInt());
				break;
			}
			case SearchParametersTags.TAG_FS_PARAM_RETURN_VALUE: {// tagReturn: Признак хранимки, что параметр выходной
				if (isBinding)
					break;
				assert curParam != null;
				curParam.setReturnValue(true);
				break;
			}
			}
		} while (tag != 0);
		// After a definition load every parameter gets a parameterIndex matching its list
		// position, and its modified flag is cleared, so only later changes are picked up by store
		// and getModifiedParameters.
		if (!isBinding) {
			int index = 0;
			for (Parameter p : paramList) {
				p.parameterIndex = index++;
				p.clearModified();
			}
		}
	}

	/**
	 * Сохранение значения конкретного параметра запроса (или СФ) в теги
	 */
	public void storeFsParameterValue(TaggedWriter writer, DataType type, Object value)
			throws IOException, InformException {
		// Null goes out as an empty NULL tag whatever the type; a non-null value of a type with no
		// case below (for example BLOB) writes no tag.
		if (value == null) {
			writer.putEmpty(SearchParametersTags.TAG_FS_PARAM_VALUE_NULL);
		} else {
			switch (type) {
			case DATE_TIME:
				// The date is written as its raw numeric value; load converts such values through
				// FormatManager.toServerTime when it reads them back.
				writer.putDouble(SearchParametersTags.TAG_FS_PARAM_VALUE_DATATIME, ValueCaster.toNumber(value).doubleValue());
				break;
			case BIG_NUMBER:
			case STRING:
			case UNICODE:
				writer.putAnsi(SearchParametersTags.TAG_FS_PARAM_VALUE_STRING, ValueCaster.toString(value));
				break;
			case INTEGER:
				writer.putInt32(SearchParametersTags.TAG_FS_PARAM_VALUE_INT, ValueCaster.toNumber(value).intValue());
				break;
			case BOOLEAN:
				writer.putInt32(SearchParametersTags.TAG_FS_PARAM_VALUE_INT, ValueCaster.toBoolean(value) ? 1 : 0);
				break;
			case FLOAT:
			case DIRECTORY:
			case INTERVAL:
			case METATREE_NODE:
			case PRIMARY_KEY:
				writer.putDouble(SearchParametersTags.TAG_FS_PARAM_VALUE_DOUBLE, ValueCaster.toNumber(value).doubleValue());
				break;
			}
		}
	}// fn

	/**
	 * Сохранение значений всех измененных параметров запроса (или СФ) в теги
	 */
	public void store(TaggedWriter writer) throws IOException {
		// Writes only modified parameters, each introduced by a header that load can parse back.
		// An ignored parameter gets an IGNORE tag and no value, and an array gets ARRAY_COUNT
		// followed by one value tag per element.
		for (Parameter p : paramList) {
			if (!p.isModified())
				continue;
			DataType t = p.getDataType();
			writer.putIntArray(SearchParametersTags.TAG_FS_PARAM_HEADER, new int[] { p.getId(), t.getTypeId() });
			if (p.getIsIgnored()) {
				writer.putEmpty(SearchParametersTags.TAG_FS_PARAM_IGNORE);
				continue;
			}
			Object v = p.getRawValue();
			if (v instanceof Object[]) {
				// serializing Array
				Object[] vv = (Object[]) v;
				writer.putInt32(SearchParametersTags.TAG_FS_PARAM_VALUE_ARRAY_COUNT, vv.length);
				for (Object av : vv) {
					storeFsParameterValue(writer, t, av);
				}
			} else {
				storeFsParameterValue(writer, t, v);
			}
		}
	}// fn

	/**
	 * Factory that only builds the object, with its index set to the current list size; callers
	 * register it themselves, and subclasses can override it to build a different Parameter.
	 */
	protected Parameter createParameter(int paramId, int paramDataTypeId) {
		return new Parameter(paramId, paramDataTypeId, paramList.size());
	}

	public void applyDatasourceBindings(Task task, CursorParents parents) throws Exception {
		// The flag is set only when a datasource binding was read, so otherwise nothing is
		// applied.
		if (hasDatasourceBindings)
			for (Parameter parameter : paramList) {
				parameter.applyDatasourceBindings(task, parents);
			}
	}// fn

	/**
	 * Используется для безопасного доступа к быстро извлекаемым из потока параметрам для загрузки их
	 * значений. При выходе индекса за пределы массива значений бросает InformException
	 */
	private void setParamValueByIndexChecked(Parameter parameter, int index, Object value) {
		// Throws InformException both when the value is not an array (no ARRAY_COUNT was read for
		// this parameter) and when the index is outside it; the binding loader uses this instead
		// of reading the array itself.
		Object rawValue = parameter.getRawValue();
		if (rawValue instanceof Object[]) {
			Object[] paramValues = (Object[]) rawValue;
			// XXX: В целом можно парным образом писать для проверки length в протоколе
			// сериализации&десериализации
			if (0 <= index && index < paramValues.length) {
				paramValues[index] = value;
				return;
			}
		}
		throw new InformException("Ошибка загрузки значений параметра из тегового потока");
	}// fn

	/**
	 * Guards array slots while loading, so a stream with more values than its ARRAY_COUNT throws
	 * InformException rather than an index error.
	 */
	private static void checkArrayIndex(Object[] values, int index) {
		if (index < 0 || index >= values.length)
			throw new InformException("Ошибка загрузки значений параметра из тегового потока");
	}// fn

	/**
	 * Rejects only negative counts; zero passes and yields an empty value array.
	 */
	private static int checkedArrayCount(int count) {
		if (count < 0)
			throw new InformException("Ошибка загрузки значений параметра из тегового потока");
		return count;
	}// fn

	/**
	 * Загрузка параметров запроса, параметры связывания и параметры контрола (!!!)
	 */
	public void loadParametersBindings(
			ParametersList taskParameters,
			Constants constants,
			TaggedReader reader)
			throws IOException, TaggedReaderException {
		// Tags are read in groups, each opened by MAP_KIND. PARAM_ID selects an existing
		// parameter, unknown ids leave param null, and the value tags that follow are then
		// skipped. After a DATATIME_FUNC or a non-zero CONST is applied, the parameter moves to
		// ignorable, so only a following IGNORED tag can still affect it.
		int tag;
		int valIndex = -1;
		Parameter param = null;
		Parameter ignorable = null;
		Binding binding = null;
		do {
			switch (tag = reader.getNextTag()) {

			case ParametersBindingsTags.TAG_PARAM_MAP_KIND: { // Map kind: Int32.
				// int32 (mvkUpdatedValue, mvkSouText, mvkSouConst, mvkDest, mvkSouTextEdit)
				reader.skipInt();
				// A new map entry discards any pending Binding and ignorable parameter, so SOU_UID
				// and SOU_FIELD_ID must fall within the same entry to be paired.
				binding = null;
				ignorable = null;
				break;
			}
			case ParametersBindingsTags.TAG_PARAM_MAP_PARAM_ID: {
				// Parameter ID: Int32.
				// int32 (id параметра запроса)
				valIndex = -1;
				ignorable = null;
				int paramId = reader.getInt();
				// A bound parameter is marked binded and un-ignored as soon as its id is read; an
				// IGNORED tag later in the group can ignore it again.
				param = get(paramId);
				if (param != null) {
					param.binded = true;
					param.setIsIgnored(false);
				}
				break;
			}
			case ParametersBindingsTags.TAG_PARAM_MAP_PARAM_HIDDEN:
				// boolean (признак параметра, скрытого от пользователя) mvkUpdatedValue
				if (param != null)
					param.hidden(true);
				break;
			case SearchParametersTags.TAG_FS_PARAM_VALUE_INT: {
				if (param == null)
					break;
				Object val = (param.getDataType() == DataType.BOOLEAN)
						? (reader.getInt() != 0)
						: reader.getInt();
				if (valIndex >= 0) {
					setParamValueByIndexChecked(param, valIndex++, val);
				} else {
					param.setInitValue(val);
				}
				break;
			}
			case SearchParametersTags.TAG_FS_PARAM_VALUE_DOUBLE: {
				if (param == null)
					break;
				if (valIndex >= 0) {
					setParamValueByIndexChecked(param, valIndex++, reader.getDouble());
				} else {
					param.setInitValue(reader.getDouble());
				}
				break;
			}
			case SearchParametersTags.TAG_FS_PARAM_VALUE_STRING: {
				if (param == null)
					break;
				if (valIndex >= 0) {
					setParamValueByIndexChecked(param, valIndex++, reader.getAnsi());
				} else {
					param.setInitValue(reader.getAnsi());
				}
				break;
			}
			case SearchParametersTags.TAG_FS_PARAM_VALUE_DATATIME: {
				if (param == null)
					break;
				if (valIndex >= 0) {
					// Datetime values are stored here as the raw double, without the server-time
					// conversion that load and loadParametersValues apply.
					setParamValueByIndexChecked(param, valIndex++, reader.getDouble());
				} else {
					param.setInitValue(reader.getDouble());
				}
				break;
			}
			case SearchParametersTags.TAG_FS_PARAM_VALUE_NULL: {
				if (param == null)
					break;
				if (valIndex >= 0) {
					setParamValueByIndexChecked(param, valIndex++, null);
				} else {
					param.setInitValue(null);
				}
				break;
			}
			case SearchParametersTags.TAG_FS_PARAM_VALUE_ARRAY_COUNT:
				if (param != null) {
					param.setInitValue(new Object[checkedArrayCount(reader.getInt())]);
					valIndex = 0;
				}
				break;
			case ParametersBindingsTags.TAG_PARAM_MAP_SOU_UID:
				if (param != null) {
					// 1. разбираемся с сорсом
					int srcParamHost = reader.getInt(); // contrlID
					// -1 means no source host; binding then stays null and the following
					// SOU_FIELD_ID is looked up as a task parameter id.
					if (srcParamHost != -1) {
						binding = new Binding(srcParamHost);
					}
				}
				break;
			case ParametersBindingsTags.TAG_PARAM_MAP_SOU_FIELD_ID:
				if (param != null) {
					// 2. разбираемся с целью
					int targetParamId = reader.getInt();
					// With a pending Binding the field id completes it, and the Binding itself
					// becomes the parameter value. Without one, the value becomes the task
					// parameter with that id, or null if taskParameters has none.
					if (binding != null) {
						binding.setFieldId(targetParamId);
						param.setInitValue(binding);
						hasDatasourceBindings = true;
					} else {
						param.setInitValue(taskParameters.get(targetParamId));
					}
				}
				break;
			case ParametersBindingsTags.TAG_PARAM_MAP_SOU_PARAM_ID:
				if (param != null) {
					// Looks up the source in this list, not in taskParameters; an unknown id gives
					// null.
					param.setInitValue(get(reader.getInt()));
				}
				break;
			case ParametersBindingsTags.TAG_PARAM_MAP_DATATIME_FUNC: {
				if (param == null)
					break;
				int functionId = reader.getInt();
				if (functionId == 0)
					break;
				DateFunction function = DateFunction.fromID(functionId);
				if (function == DateFunction.sfNone)
					break;
				if (param.getDataType() == DataType.DATE_TIME) {
					param.setInitValue(function.getDate());
				} else {
					param.setInitValue(null);
				}
				// param is cleared so later value tags in this group cannot overwrite the date
				// just set; a following IGNORED tag still reaches it through ignorable.
				ignorable = param;
				param = null;
				break;
			}
			case ParametersBindingsTags.TAG_PARAM_MAP_IGNORED:// Признак того, что следует игнорировать данное значение
				// The currently selected parameter takes precedence; otherwise the IGNORED tag
				// applies once to the one parked by DATATIME_FUNC or CONST.
				if (param != null) {
					param.setIsIgnored(true);
					break;
				}
				if (ignorable != null) {
					ignorable.setIsIgnored(true);
					ignorable = null;
				}
				break;
			case ParametersBindingsTags.TAG_PARAM_MAP_SOU_CTRL_ID:
				if (param != null) {
					param.souCtrlID = reader.getInt();
				}
				break;
			case ParametersBindingsTags.TAG_PARAM_MAP_CONST: {
				if (param == null)
					break;
				int constId = reader.getInt(); // : Int32.
				// Constant id 0 is skipped and leaves param selected; a non-zero id stores the
				// constant (null if constants has no such id) as an array slot or as the
				// parameter's constant, then parks the parameter like DATATIME_FUNC.
				if (constId != 0) {
					assert param != null;
					Constant constant = constants.get(constId);
					if (valIndex >= 0) {
						setParamValueByIndexChecked(param, valIndex++, constant);
					} else {
						param.setInitConstant(constId, constant);
					}
					ignorable = param;
					param = null;
				}
				break;
			}
			}
		} while (tag != 0);
	}

	/**
	 * Загрузка значений параметров запроса (или СФ) из тегов. См. TAG_FS_VAL_PARAM_*.
	 */
	public void loadParametersValues(Constants constants, TaggedReader reader, TimeZoneHost timeZoneHost)
			throws IOException {
		// ID or NAME selects a parameter and gives it a fresh ObjectArrayList; each value tag then
		// appends to that list. A parameter that is not found leaves param null, so its values are
		// skipped, and after the loop the lists are collapsed into plain values.
		int tag;
		Parameter param = null;
		ObjectArrayList paramVal = null;
		DateTimeInterval interval = null;
		do {
			switch (tag = reader.getNextTag()) {
			case ParametersValues.TAG_FS_VAL_PARAM_ID: {
				int paramId = reader.getInt(); // : Int32.
				param = get(paramId);
				if (param == null)
					break;
				assert param != null;
				paramVal = new ObjectArrayList();
				// Selecting a parameter replaces its previous value and clears its ignored flag,
				// even when no value tags follow.
				param.setInitValue(paramVal);
				param.setIsIgnored(false);
				break;
			}
			case ParametersValues.TAG_FS_VAL_PARAM_CONST_ID: {
				if (param == null)
					break;
				int constId = reader.getInt(); // : Int32.
				// The constant replaces the collected list as the parameter's value; value tags
				// that follow still append to paramVal, which the parameter no longer holds.
				param.setInitConstant(constId, constants);
				break;
			}
			case ParametersValues.TAG_FS_VAL_PARAM_NULL: {
				if (param == null)
					break;
				assert param != null;
				paramVal.add(null);
				break;
			}
			case ParametersValues.TAG_FS_VAL_PARAM_INT: {
				if (param == null)
					break;
				assert param != null;
				Object val = (param.getDataType() == DataType.BOOLEAN)
						? (reader.getInt() != 0)
						: reader.getInt();
				paramVal.add(val);
				break;
			}
			case ParametersValues.TAG_FS_VAL_PARAM_DOUBLE: {
				if (param == null)
					break;
				assert param != null;
				paramVal.add(reader.getDouble());
				break;
			}
			case ParametersValues.TAG_FS_VAL_PARAM_DATATIME: {
				if (param == null)
					break;
				assert param != null;
				paramVal.add(FormatManager.toServerTime(reader.getDouble(), param.getFormatId(),
						timeZoneHost));
				break;
			}
			case ParametersValues.TAG_FS_VAL_PARAM_STRING: {
				if (param == null)
					break;
				assert param != null;
				paramVal.add(reader.getString());
				break;
			}
			case ParametersValues.TAG_FS_VAL_PARAM_UNICODE: {
				if (param == null)
					break;
				paramVal.add(reader.getUnicode());
				break;
			}
			case ParametersValues.TAG_FS_VAL_PARAM_IGNORE: {// Признак того, что следует игнорировать данное значение
				if (param == null)
					break;
				assert param != null;
				param.setIsIgnored(true);
				break;
			}
			case ParametersValues.TAG_FS_VAL_PARAM_DATATIME_P1: {
				if (param == null)
					break;
				assert param != null;
				// P1 starts a new interval element; the P2 that follows sets its end. A P2 with no
				// earlier P1 leaves interval null, and the end date cannot be set.
				interval = new DateTimeInterval();
				paramVal.add(interval);
				interval.setStartDate(FormatManager.toServerTime(reader.getDouble(), param.getFormatId(),
						timeZoneHost));
				param.withDateTimeInterval = true;
				break;
			}
			case ParametersValues.TAG_FS_VAL_PARAM_DATATIME_P2: {
				if (param == null)
					break;
				assert param != null;
				assert interval != null;
				interval.setEndDate(FormatManager.toServerTime(reader.getDouble(), param.getFormatId(),
						timeZoneHost));
				break;

			}
			case ParametersValues.TAG_FS_VAL_PARAM_BLOB: {
				if (param == null)
					break;
				assert param != null;
				paramVal.add(reader.getRaw());
				break;
			}
			case ParametersValues.TAG_FS_VAL_PARAM_FUNCTION_ID: {
				if (param == null)
					break;
				int functionId = reader.getInt();
				if (functionId == 0)
					break;
				DateFunction function = DateFunction.fromID(functionId);
				if (function == DateFunction.sfNone)
					break;
				if (param.getDataType() == DataType.DATE_TIME) {
					param.setInitValue(function.getDate());
				} else {
					param.setInitValue(null);
				}
				break;
			}
			case ParametersValues.TAG_FS_VAL_PARAM_NAME: {
				String paramName = reader.getString(); // : Ansi
				param = get(paramName);
				if (param == null)
					break;
				assert param != null;
				paramVal = new ObjectArrayList();
				param.setInitValue(paramVal);
				param.setIsIgnored(false);
				break;
			}
			}
		} while (tag != 0);
		// Collapses the collected lists: an empty list becomes null, one element becomes that
		// element, and more become an Object[]. For example ID 4 followed by INT 9 gives 9, and
		// INT 9 with INT 10 gives [9, 10].
		for (Parameter p : paramList) {
			Object val = p.getRawValue();
			if (val != null && val instanceof ObjectArrayList) {
				ObjectArrayList listVal = (ObjectArrayList) val;
				if (listVal.size() == 0) {
					p.setInitValue(null);
				} else if (listVal.size() == 1) {
					p.setInitValue(listVal.get(0));
				} else {
					Object[] arrayVal = new Object[listVal.size()];
					int i = 0;
					for (Object e : listVal)
						arrayVal[i++] = e;
					p.setInitValue(arrayVal);
				}
			}
		}
	}

	/**
	 * Сохранение значения конкретного параметра запроса (или СФ) из таска в теги
	 */
	public void storeParameterValue(TaggedWriter writer, DataType type, Object value)
			throws IOException, InformException
	{
		// Writes the value tags that loadParametersValues reads; null becomes a NULL tag, and a
		// non-null value of a type with no case below writes nothing.
		if (value == null) {
			writer.putEmpty(ParametersValues.TAG_FS_VAL_PARAM_NULL);
		} else {
			switch (type) {
			case DATE_TIME: {
				// A DateTimeInterval is written as a P1/P2 pair, which loadParametersValues turns
				// back into one interval element.
				if (value instanceof DateTimeInterval) {
					DateTimeInterval v = (DateTimeInterval) value;
					writer.putDouble(ParametersValues.TAG_FS_VAL_PARAM_DATATIME_P1, v.getStartDate());
					writer.putDouble(ParametersValues.TAG_FS_VAL_PARAM_DATATIME_P2, v.getEndDate());
				} else {
					writer.putDouble(ParametersValues.TAG_FS_VAL_PARAM_DATATIME, ValueCaster.toNumber(value).doubleValue());
				}
				break;
			}// DATETIME
			case BIG_NUMBER:
			case STRING:
				writer.putString(ParametersValues.TAG_FS_VAL_PARAM_STRING, ValueCaster.toString(value));
				break;
			case UNICODE:
				writer.putUnicode(ParametersValues.TAG_FS_VAL_PARAM_UNICODE, ValueCaster.toString(value));
				break;
			case INTEGER:
				writer.putInt32(ParametersValues.TAG_FS_VAL_PARAM_INT, ValueCaster.toNumber(value).intValue());
				break;
			case BOOLEAN:
				writer.putInt32(ParametersValues.TAG_FS_VAL_PARAM_INT, ValueCaster.toBoolean(value) ? 1 : 0);
				break;
			case BLOB:
				writer.putRaw(ParametersValues.TAG_FS_VAL_PARAM_BLOB, ValueCaster.toBytes(value));
				break;
			case FLOAT:
			case DIRECTORY:
			case INTERVAL:
			case METATREE_NODE:
			case PRIMARY_KEY:
				writer.putDouble(ParametersValues.TAG_FS_VAL_PARAM_DOUBLE, ValueCaster.toNumber(value).doubleValue());
				break;
			}
		}
	}// fn

	/**
	 * Сохранение всех измененных параметров запроса (или СФ) из таска в теги
	 */
	public void storeModifiedParameters(TaggedWriter out) throws IOException {
		// TODO: опционально: храним начальное значение при первой загрузке и при записи в поток
		// проверяем не восстановился ли хэш значений, если да, то p.isModified == false тоже
		for (Parameter p : paramList) {
			// Writes every modified parameter as an ID group readable by loadParametersValues.
			if (p.isModified()) {
				storeParameter(out, p);
			}
		}
	}

	/**
	 * Если хоть одно значение из списка параметров было изменено, возвращается массив байтов, иначе null
	 */
	public byte[] getModifiedParameters() throws IOException {
		// Allocates the buffer only after finding a modified parameter, and returns null both when
		// none is modified and when nothing was written.
		ByteArrayOutputStream data = null;
		for (Parameter p : paramList)
			if (p.isModified()) {
				data = new ByteArrayOutputStream();
				break;
			}
		if (data == null)
			return null;
		TaggedWriter out = new TaggedWriter(data);
		storeModifiedParameters(out);
		out.flush();
		return data.size() != 0 ? data.toByteArray() : null;
	}// fn

	public void storeParameter(TaggedWriter writer, Parameter p) throws IOException, InformException {
		storeParameter(writer, p, false);
	}// fn

	/**
	 * Сохранение значения конкретного параметра запроса (или СФ) из таска в теги
	 */
	public void storeParameter(TaggedWriter writer, Parameter p, boolean storeParamName) throws IOException, InformException {
		// Arrays are flattened into successive value tags with no count. When read back, a
		// one-element array comes back as a single value and an empty array as null.
		writer.putInt32(ParametersValues.TAG_FS_VAL_PARAM_ID, p.getId());
		// The name is written only on request and only when non-empty; loadParametersValues then
		// selects the parameter again by name.
		if (storeParamName) {
			String paramName = p.getName();
			if(!Strings.isVoid(paramName)) {
				writer.putString(ParametersValues.TAG_FS_VAL_PARAM_NAME, paramName);
			}
		}
		if (p.getIsIgnored()) {
			writer.putEmpty(ParametersValues.TAG_FS_VAL_PARAM_IGNORE);
		} else {
			DataType t = p.getDataType();
			Object v = p.getRawValue();
			if (v instanceof Object[]) {
				for (Object av : (Object[]) v) {
					storeParameterValue(writer, t, av);
				}
			} else {
				storeParameterValue(writer, t, v);
			}
		}
	}// fn

	public static void storeNamedParameterValue(TaggedWriter out, Object value) throws IOException {
		if (value == null) {
			out.putEmpty(ParametersValues.TAG_FS_VAL_PARAM_NULL);
		} else {
			// Unwraps Rhino Java wrappers so the instanceof checks below see the underlying Java
			// object.
			if (value instanceof NativeJavaObject)
				value = ((NativeJavaObject) value).unwrap();
			// Numbers and the numeric-like field types NumericField, DirectoryField and Decimal
			// are all written as doubles through ValueCaster.
			if (value instanceof Number) {
				out.putDouble(ParametersValues.TAG_FS_VAL_PARAM_DOUBLE, ValueCaster.toNumber(value).doubleValue());
			} else if (value instanceof NumericField) {
				out.putDouble(ParametersValues.TAG_FS_VAL_PARAM_DOUBLE, ValueCaster.toNumber(value).doubleValue());
			} else if (value instanceof DirectoryField) {
				out.putDouble(ParametersValues.TAG_FS_VAL_PARAM_DOUBLE, ValueCaster.toNumber(value).doubleValue());
			} else if (value instanceof Decimal) {
				out.putDouble(ParametersValues.TAG_FS_VAL_PARAM_DOUBLE, ValueCaster.toNumber(value).doubleValue());
			} else if (value instanceof CharSequence) {
				out.putString(ParametersValues.TAG_FS_VAL_PARAM_STRING, ValueCaster.toString(value));
			} else if (value instanceof Boolean) {
				out.putInt32(ParametersValues.TAG_FS_VAL_PARAM_INT, ((Boolean) value).booleanValue() ? 1 : 0);
			} else if (value instanceof BinaryObject) {
				out.putRaw(ParametersValues.TAG_FS_VAL_PARAM_BLOB, ValueCaster.toBytes(value));
			} else if (value instanceof Date) {
				out.putDouble(ParametersValues.TAG_FS_VAL_PARAM_DATATIME, ValueCaster.toNumber(value).doubleValue());
			} else if (value instanceof DateTimeInterval) {
				DateTimeInterval v = (DateTimeInterval) value;
				out.putDouble(ParametersValues.TAG_FS_VAL_PARAM_DATATIME_P1, v.getStartDate());
				out.putDouble(ParametersValues.TAG_FS_VAL_PARAM_DATATIME_P2, v.getEndDate());
			} else {
				// неопознанный тип сохраняется как null
				out.putEmpty(ParametersValues.TAG_FS_VAL_PARAM_NULL);
			}
		}
	}

	/**
	 * Writes a NAME-keyed group with no ID tag, which loadScriptParams reads. Rhino's Undefined
	 * becomes an IGNORE tag, and arrays are flattened into one value tag per element.
	 */
	public static void storeNamedParameter(TaggedWriter out, String paramName, Object value) throws IOException {
		if (!Strings.isVoid(paramName)) {
			out.putString(ParametersValues.TAG_FS_VAL_PARAM_NAME, paramName);
		}
		if (value == Undefined.instance) {
			out.putEmpty(ParametersValues.TAG_FS_VAL_PARAM_IGNORE);
		} else {
			if (value instanceof NativeJavaObject)
				value = ((NativeJavaObject) value).unwrap();
			if (value instanceof Object[]) {
				for (Object v : (Object[]) value)
					storeNamedParameterValue(out, v);
			} else
				storeNamedParameterValue(out, value);
		}
	}

	/**
	 * прочитать теговый поток и заполнить arg параметрами из names
	 */
	public static void loadScriptParams(Scriptable scope, TaggedReader in, Scriptable arg, String[] names) throws IOException {
		// Collects values into a temporary list. An ID tag deselects, so only groups introduced by
		// a NAME listed in names are kept, and each kept parameter is then put into arg as a
		// script property.
		ParametersList list = new ParametersList();
		int tag;
		Parameter param = null;
		ObjectArrayList paramVal = null;
		DateTimeInterval interval = null;
		do {
			switch (tag = in.getNextTag()) {
			case ParametersValues.TAG_FS_VAL_PARAM_ID: {
				// Values keyed only by id are dropped here, because this reader works with names
				// alone.
				param = null;
				break;
			}
			case ParametersValues.TAG_FS_VAL_PARAM_NULL: {
				if (param == null)
					break;
				assert param != null;
				paramVal.add(null);
				break;
			}
			case ParametersValues.TAG_FS_VAL_PARAM_INT: {
				if (param == null)
					break;
				assert param != null;
				Object val = (param.getDataType() == DataType.BOOLEAN)
						? (in.getInt() != 0)
						: in.getInt();
				paramVal.add(val);
				break;
			}
			case ParametersValues.TAG_FS_VAL_PARAM_DOUBLE: {
				if (param == null)
					break;
				assert param != null;
				paramVal.add(in.getDouble());
				break;
			}
			case ParametersValues.TAG_FS_VAL_PARAM_DATATIME: {
				if (param == null)
					break;
				assert param != null;
				// Datetime values keep the raw double here, without server-time conversion.
				paramVal.add(in.getDouble());
				break;
			}
			case ParametersValues.TAG_FS_VAL_PARAM_STRING: {
				if (param == null)
					break;
				assert param != null;
				paramVal.add(in.getString());
				break;
			}
			case ParametersValues.TAG_FS_VAL_PARAM_UNICODE: {
				if (param == null)
					break;
				paramVal.add(in.getUnicode());
				break;
			}
			case ParametersValues.TAG_FS_VAL_PARAM_IGNORE: {// Признак того, что следует игнорировать данное значение
				if (param == null)
					break;
				assert param != null;
				param.setIsIgnored(true);
				break;
			}
			case ParametersValues.TAG_FS_VAL_PARAM_DATATIME_P1: {
				if (param == null)
					break;
				assert param != null;
				interval = new DateTimeInterval();
				paramVal.add(interval);
				interval.setStartDate(in.getDouble());
				param.withDateTimeInterval = true;
				break;
			}
			case ParametersValues.TAG_FS_VAL_PARAM_DATATIME_P2: {
				if (param == null)
					break;
				assert param != null;
				assert interval != null;
				interval.setEndDate(in.getDouble());
				break;

			}
			case ParametersValues.TAG_FS_VAL_PARAM_BLOB: {
				if (param != null) {
					paramVal.add(new BinaryObject(in.getRaw()));
				}
				break;
			}
			case ParametersValues.TAG_FS_VAL_PARAM_FUNCTION_ID: {
				if (param != null) {
					int functionId = in.getInt();
					if (functionId == 0)
						break;
					DateFunction function = DateFunction.fromID(functionId);
					if (function == DateFunction.sfNone)
						break;
					if (param.getDataType() == DataType.DATE_TIME) {
						param.setInitValue(function.getDate());
					} else {
						param.setInitValue(null);
					}
				}
				break;
			}
			case ParametersValues.TAG_FS_VAL_PARAM_NAME: {
				String paramName = in.getString(); // : Ansi
				boolean has = false;
				// Linear scan of the allowed names; the loop stops at the first exact match.
				for (int i = 0; i < names.length; i++) {
					has = names[i].equals(paramName);
					if (has)
						break;
				}
				if (!has) {
					param = null;
					break;
				}
				// A repeated name reuses the same temporary parameter and starts a new value list,
				// so only the last group for a name is kept.
				param = list.get(paramName);
				if (param == null) {
					// The new parameter gets data type id 0 and is registered by name only, not in
					// idHash.
					param = list.createParameter(list.size(), 0);
					param.setName(paramName);
					list.paramList.add(param);
					list.nameHash.put(paramName, param);
				}
				paramVal = new ObjectArrayList();
				param.setInitValue(paramVal);
				param.setIsIgnored(false);
				break;
			}
			}
		} while (tag != 0);
		// Unlike loadParametersValues, these lists are not collapsed: jsVal is called while the
		// parameter still holds its ObjectArrayList, unless FUNCTION_ID replaced it. Ignored
		// parameters are exposed to scripts as undefined.
		for (Parameter p : list.paramList) {
			if (p.getIsIgnored()) {
				arg.put(p.getName(), arg, Undefined.instance);
			} else {
				arg.put(p.getName(), arg, p.jsVal(scope));
			}
		}
	}

	/**
	 * Переустановка значений биндинга параметров
	 * 
	 * @param rootParams
	 *            - параметры оригинального таска
	 */
	public void applyParamBinding(ParametersList rootParams) {

		// XXX: возможно, здесь переустановлено значения, затираемые в #load*()
		if (rootParams == null || rootParams.paramList.isEmpty())
			return;
		// Only parameters with a non-zero binding id are matched against rootParams by id; ids
		// missing from the root are left as they are.
		for (Parameter p : paramList) {
			if (p.getParamBinding() != 0) {
				Parameter root = rootParams.get(p.getParamBinding());
				if (root != null) {
					p.applyParamBinding(root);
				}
			}
		}
	}// fn

	/*
	 * проверим все ли параметры запроса имеют корректно настроенные константы
	 */
	public void checkSettings() {
		// Throws on the first non-ignored parameter with a missing constant. For caption Date,
		// name d1, id 5 and constant 12 the message is "Параметр Date[d1][5] сопоставлен с
		// несуществующей константой [12]".
		for (Parameter parameter : paramList) {
			if (!parameter.getIsIgnored() && parameter.missingConstantId != 0) {
				if (parameter.getIsIgnored()) {
					parameter.missingConstantId = 0;
					continue;
				}
				StringBuilder msg = new StringBuilder();
				msg.append("Параметр ");
				String text = parameter.getCaption();
				if (!Strings.isVoid(text))
					msg.append(text);
				text = parameter.getName();
				if (!Strings.isVoid(text)) {
					msg.append('[');
					msg.append(text);
					msg.append(']');
				}
				msg.append('[');
				msg.append(parameter.getId());
				msg.append("]");
				msg.append(" сопоставлен с несуществующей константой");
				msg.append(' ');
				msg.append('[');
				msg.append(parameter.missingConstantId);
				msg.append(']');
				throw new InformException(msg.toString());
			}
		}
	}// fn

	@Override
	public String getClassName() {
		return "Parameters";
	}// fn

	@Override
	public Object get(int index, Scriptable start) {
		// Scripts index parameters by list position; an index outside the list throws
		// IndexOutOfBoundsException from ArrayList.
		return paramList.get(index);
	}

	@Override
	public Object get(String name, Scriptable start) {
		// Parameter names win over the special names, so a parameter called count or clearBindings
		// hides them. Other unknown names return NOT_FOUND.
		if (!containsKey(name)) {
			// bodgy hack: lookup for JS context
			if (name.equals("count"))
				return paramList.size();
			for (String f : availJSFunctionsNames) {
				if (f.equals(name)) {
					// Returns the function object that the constructor registered for this name.
					return super.get(name, start);
				}
			}
			return NOT_FOUND;
		} else {
			return get(name);
		}
	}

	@Override
	public void put(String name, Scriptable start, Object value) {
		// For an existing parameter name, a Parameter value is copied in through assignParameter
		// and a DatasourceField contributes its available value. Failures are logged, not thrown,
		// and any other value type is silently dropped.
		if (containsKey(name)) {
			if (value instanceof Parameter) {
				try {
					Parameter parameter = get(name);
					if (parameter != null) {
						parameter.assignParameter((Parameter) value);
					}
				} catch (InformException ex) {
					Core.logger.error(null, ex);
				}
			} else if (value instanceof DatasourceField) {
				try {
					Parameter parameter = get(name);
					if (parameter != null) {
						parameter.setValue(((DatasourceField) value).getAvailableValue());
					}
				} catch (Exception ex) {
					Core.logger.error(null, ex);
				}
			}
		} else {
			// Names that are not parameters become ordinary script properties of this object.
			super.put(name, start, value);
		}
	}

	@Override
	public String toString() {
		return "Parameters";
	}

	/**
	 * Exposed to scripts through availJSFunctionsNames; calls clearBinding on every parameter in
	 * list order.
	 */
	public void clearBindings() {
		for (Parameter p : values())
			p.clearBinding();
	}

	/**
	 * Passes makeWrapUp on to each parameter in list order.
	 */
	public void makeWrapUp() {
		if (paramList != null) {
			for (Parameter parameter : paramList) {
				parameter.makeWrapUp();
			}
		}
	}
}
