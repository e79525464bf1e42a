package inform.agent.db.types;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.scripts.BinaryObject;
import inform.agent.scripts.BlobField;
import inform.agent.scripts.Decimal;
import inform.agent.scripts.DirectoryField;
import inform.agent.scripts.NumericField;
import inform.agent.scripts.StringField;
import inform.agent.scripts.TaggedIOLibrary;
import inform.common.Empty;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.ScriptRuntime;

/**
 * Класс для трансформации данных из одного типа в другой.
 * Класс использует строгие соглашения приведения типов и не приводит типы с приведением "по умолчанию".
 * Для числовых значений приведению опирается на следующие соглашения:
 * - к числу приводятся: все числа, дата/время и строки представляющие число
 * - к дате/времени приводится: все числа. Производится конвертация числа к дате/времени
 * - к строке приводятся: все типы. Производится конвертация элементов к строковому представлению
 */
public class ValueCaster {

	/**
	 * Pattern for java.util.Date values in toString and dateToString; a new SimpleDateFormat is
	 * built on each call.
	 */
	private static final String defaultDateTimeFormat = "yyyy.MM.dd HH:mm:ss";
	private static final double defaultNullNumberValue = 0;
	/**
	 * Computed once at class load as the date that the number 0 converts to, the same rule toDate
	 * applies to numbers.
	 */
	private static Date   defaultNullDatetValue = new Date(DateTime.toUnixTime(defaultNullNumberValue));
	private static String defaultNullStringValue = "";
	private static Boolean defaultNullBooleanValue = false;

	/**
	 * Empty or unparseable text gives 0 instead of an error; Double.parseDouble needs a dot, so
	 * "1.5" gives 1.5 while "1,5" gives 0.
	 */
	private static double stringToDouble(final String strValue) {
		double result = 0;
		if (strValue.isEmpty())
			return result;

		try {
			result = Double.parseDouble(strValue);
		}
		catch (NumberFormatException e) {
			// строка не является числом: остается 0
		}
		return result;
	}

	/**
	 * Приведение значений к числовому представлению
	 * @Note: для строк значений вместо запятой в качестве разделителя целой и дробной части, используется точка
	 * @param value - значение
	 * @return
	 * @throws InformException
	 */
	public static Number toNumber(Object value) throws InformException {
		if (value == null) {
			// Returned as a boxed Double 0.0.
			return defaultNullNumberValue;
		} else if (value instanceof NativeJavaObject) {
			NativeJavaObject jo = (NativeJavaObject) value;
			Object jo2 = jo.unwrap();
			return toNumber(jo2);
		} else if (value instanceof Number) {
			// Any Number is returned as is, so an Integer stays an Integer and is not widened to
			// Double.
			return (Number)value;
		} else if (value instanceof DateTimeInterval) {
			return ((DateTimeInterval) value).getStartDate();
		} else if (value instanceof Date) {
			// A Date becomes the internal numeric date by passing its epoch milliseconds to
			// DateTime.fromUnixTime; an interval above uses only its start.
			return DateTime.fromUnixTime(((Date) value).getTime());
		} else if (value instanceof String) {
			return stringToDouble((String)value);
		} else if (value instanceof Boolean) {
			// true gives Integer 1 and false gives 0.
			return (Boolean)value ? 1 : 0;
		}
		else if (value instanceof NumericField) {
			return ((NumericField)value).getAsNumber();
		}
		else if (value instanceof DirectoryField) {
			return ((DirectoryField) value).getAsNumber();
		}
		else if (value instanceof Decimal) {
			return ((Decimal) value).toDouble();
		}
		throw new InformException("Значение не приводится к типу Number");
	}

	public static Date toDate(Object value) throws InformException {
		if (value == null) {
			return defaultNullDatetValue;
		} else if (value instanceof NativeJavaObject) {
			NativeJavaObject jo = (NativeJavaObject) value;
			Object jo2 = jo.unwrap();
			return toDate(jo2);
		} else if (value instanceof Number) {
			// A number is read as an internal date value and converted to epoch milliseconds;
			// strings and booleans are not accepted and throw below.
			return new Date(DateTime.toUnixTime(((Number)value).doubleValue()));
		} else if (value instanceof DateTimeInterval) {
			return new Date(DateTime.toUnixTime(((DateTimeInterval) value).getStartDate()));
		} else if (value instanceof Date) {
			return (Date) value;
		} else if (value instanceof Decimal) {
			return new Date(DateTime.toUnixTime(((Decimal) value).toDouble()));
		}
		throw new InformException("Значение не приводится к типу Date");
	}

	public static String toString(Object value) throws InformException {
		if (value == null) {
			return defaultNullStringValue;
		} else if (value instanceof NativeJavaObject) {
			NativeJavaObject jo = (NativeJavaObject) value;
			Object jo2 = jo.unwrap();
			return toString(jo2);
		} else if (value instanceof Double) {
			return NumberConverter.doubleToString((Double)value);
		} else if (value instanceof Number) {
			return value.toString();
		} else if (value instanceof DateTimeInterval) {
			return DateTime.toString(((DateTimeInterval) value).getStartDate());
		} else if (value instanceof Date) {
			return new SimpleDateFormat(defaultDateTimeFormat).format((Date)value);
		} else if (value instanceof String) {
			return (String)value;
		}  else if (value instanceof Boolean) {
			return value.toString();
		}
		else if (value instanceof StringField) {
			return ((StringField) value).getAsString();
		}
		else if (value instanceof BlobField) {
			return ((BlobField) value).getAsString();
		}
		else if (value instanceof Decimal) {
			return ((Decimal) value).toString();
		}

		// Any other object falls back to Rhino's string conversion, so this method has no type it
		// rejects.
		return ScriptRuntime.toString(value);
	}

	public static String dateToString(Object value) throws InformException {
		if (value == null) {
			return defaultNullStringValue;
		} else if (value instanceof NativeJavaObject) {
			NativeJavaObject jo = (NativeJavaObject) value;
			Object jo2 = jo.unwrap();
			return dateToString(jo2);
		} else if (value instanceof Number) {
			// Unlike toString, numbers here are treated as date values and formatted by
			// DateTime.toString, while strings and booleans pass through as text.
			return DateTime.toString(((Number)value).doubleValue());
		} else if (value instanceof DateTimeInterval) {
			return DateTime.toString(((DateTimeInterval) value).getStartDate());
		} else if (value instanceof Date) {
			return new SimpleDateFormat(defaultDateTimeFormat).format((Date)value);
		} else if (value instanceof Decimal) {
			return DateTime.toString(((Decimal) value).toDouble());
		} else if (value instanceof String) {
			return (String)value;
		} else if (value instanceof Boolean) {
			return value.toString();
		}
		throw new InformException("Значение не приводится к типу String");
	}

	public static Boolean toBoolean(Object value) throws InformException {
		if (value == null) {
			return defaultNullBooleanValue;
		} else if (value instanceof NativeJavaObject) {
			NativeJavaObject jo = (NativeJavaObject) value;
			Object jo2 = jo.unwrap();
			return toBoolean(jo2);
		} else if (value instanceof Number) {
			return  ((Number)value).doubleValue() != 0;
		} else if (value instanceof Decimal) {
			return ((Decimal) value).toDouble() != 0;
		} else if (value instanceof String) {
			String strValue = (String) value;
			// Only "нет" and "false", in any case, give false; any other non-empty text gives
			// true, e.g. "0" gives true, and the empty string gives false.
			if (strValue.equalsIgnoreCase("нет") || strValue.equalsIgnoreCase("false"))
				return false;
			else
				return !strValue.isEmpty();
		} else if (value instanceof Boolean) {
			return (Boolean)value;
		}
		throw new InformException("Значение не приводится к типу Boolean");
	}

	/**
	 * Преобразование значения самостоятельно или с вызовом соответсвующего метода приведения типа
	 * @param type  тип данных к которому следует привести значение
	 * @param value приводимое значение
	 * @return преобразованное значение
	 * @throws InformException
	 */
	public static Object getCastedValue(DataType type, Object value) throws InformException
	{
		// Unwrapping happens before the switch so that a wrapped value is cast like its inner
		// object.
		if (value instanceof NativeJavaObject) {
			NativeJavaObject jo = (NativeJavaObject) value;
			Object jo2 = jo.unwrap();
			return getCastedValue(type, jo2);
		}

		switch (type) {
			case NONE:
				return null;
			case PRIMARY_KEY:
			case INTEGER:
			case FLOAT:
			case INTERVAL:
			case DIRECTORY:
			case METATREE_NODE:
			// DATE_TIME yields the numeric date from toNumber, not a Date object.
			case DATE_TIME:
				return toNumber(value);
			case STRING:
			case UNICODE:
			case BIG_NUMBER:
				return toString(value);
			case BOOLEAN:
				return toBoolean(value);
			// BLOB, FILE and VARIANT values pass through unchanged, with no type check.
			case BLOB:
			case FILE:
				return value;
			case VARIANT:
				return value;
			default:
				// Reached only for GEOMETRY, the one constant without a case above.
				throw new InformException(String.format("Значение не приводится к типу %s", type.toString()));
		}
	}

	/**
	 * Вызов конвертации значения в тип данных Int32
	 * @param value    приводимое значение
	 * @return преобразованное значение
	 * @throws InformException
	 */
	public static int toInt(Object value) throws InformException {
		if (value == null) {
			return (int)defaultNullNumberValue;
		} else if (value instanceof NativeJavaObject) {
			NativeJavaObject nv = (NativeJavaObject) value;
			Object nvv = nv.unwrap();
			// A wrapped value goes through toNumber, which throws for unsupported types, whereas
			// an unsupported unwrapped value reaches the final return of 0.
			return toNumber(nvv).intValue();
		} else if (value instanceof Number) {
			// For a Double, intValue truncates toward zero, e.g. 2.9 gives 2 and -2.9 gives -2.
			return ((Number) value).intValue();
		} else if (value instanceof DateTimeInterval) {
			return (int)((DateTimeInterval) value).getStartDate();
		} else if (value instanceof Date) {
			return (int)DateTime.fromUnixTime(((Date) value).getTime());
		} else if (value instanceof String) {
			return (int)stringToDouble((String) value);
		} else if (value instanceof Boolean) {
			return ((Boolean)value)?1:0;
		} else if (value instanceof NumericField || value instanceof DirectoryField || value instanceof Decimal) {
			return toNumber(value).intValue();
		}
		// Types with no branch give 0 instead of an exception.
		return (int)defaultNullNumberValue;
	}

	/**
	 * Вызов конвертации значения в тип данных Real
	 * @param value    приводимое значение
	 * @return преобразованное значение
	 * @throws InformException
	 */
	public static double toDouble(Object value) throws InformException {
		if (value == null) {
			return defaultNullNumberValue;
		} else if (value instanceof NativeJavaObject) {
			NativeJavaObject nv = (NativeJavaObject) value;
			Object nvv = nv.unwrap();
			return toDouble(nvv);
		} else if (value instanceof Number) {
			return ((Number) value).doubleValue();
		} else if (value instanceof DateTimeInterval) {
			return ((DateTimeInterval) value).getStartDate();
		} else if (value instanceof Date) {
			// Same date rule as toNumber: epoch milliseconds are converted to the internal numeric
			// date.
			return DateTime.fromUnixTime(((Date) value).getTime());
		} else if (value instanceof String) {
			return stringToDouble((String) value);
		} else if (value instanceof Boolean) {
			return ((Boolean)value)?1:0;
		}
		else if (value instanceof Decimal) {
			return ((Decimal) value).toDouble();
		}
		// Other types give 0; the int cast widens back to 0.0.
		return (int)defaultNullNumberValue;
	}

	/**
	 * Вызов конвертации значения в бинарные данные
	 * @param value    приводимое значение
	 * @return преобразованное значение
	 */
	public static byte[] toBytes(Object value) {
		// Script arrays are serialized with TaggedIOLibrary, text is encoded with
		// TaggedWriter.ANSI, and a byte[] is returned as the same array.
		if (value instanceof NativeArray) {
			return TaggedIOLibrary.serializeObject(value);
		} else if (value instanceof BinaryObject) {
			return ((BinaryObject) value).toByteArray();
		} else if (value instanceof CharSequence) {
			return value.toString().getBytes(TaggedWriter.ANSI);
		}
		else if (value instanceof byte[]) {
			return (byte[])value;
		}
		// null and any other type give an empty array.
		return Empty.byteArray;
	}
}
