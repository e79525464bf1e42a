/*
 * Converts Rhino JavaScript values to and from a tagged binary stream. serialize writes a version
 * tag and then one value: scalars as single tags, dates as local date doubles, and arrays and
 * plain objects as a complex-start tag, their members and an end tag. Each complex value is
 * numbered in the order it is first met, in an identity map on write and in a list on read.
 * Repeated or cyclic references therefore become back-references by index and rebuild as the same
 * object. deserialize expects the reader to be positioned on the version tag already.
 */
package inform.agent.js;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.collections.ObjectIntegerMap;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeDateHelper;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * JS object serializer
 */
public class ABON {

	/**
	 * Written as the first tag; deserialize accepts this version and version 0.
	 */
	public final static byte VERSION = 1;

	private static final int TAG_VERSION = 6; // Int08
	private static final int TAG_VALUE_BAD = 7; // Empty. Array element that could not be serialized
	private static final int TAG_VALUE_REF = 8; // UInt. Index of an already written complex value
	private static final int TAG_VALUE_NULL = 9; // Empty.
	private static final int TAG_VALUE_UNDEFINED = 10; // Empty.
	private static final int TAG_VALUE_STRING = 11; // String.
	private static final int TAG_VALUE_NUMBER = 12; // Int08/16/32 or Double.
	private static final int TAG_VALUE_BOOLEAN = 13; // Bool.
	private static final int TAG_VALUE_DATE_DEPRECATED = 14; // Long.

	private static final int TAG_VALUE_COMPLEX = 15; // UInt Complex value. Composite or Collection(see below)
	private static final int COMPLEX_VALUE_OBJECT = 1; // Value is Composite. Each field value is followed by TAG_KEY with its name
	private static final int COMPLEX_VALUE_ARRAY = 2; // Value is Collection. Contains the array elements in order
	private static final int TAG_VALUE_COMPLEX_END = 16; // Empty. Ends a complex value
	private static final int TAG_KEY = 17; //String

	private static final int TAG_VALUE_DATE_LOCAL = 18; //Double

	public static void serialize(Object value, TaggedWriter writer) throws IOException {
		writer.putInt08(TAG_VERSION, VERSION);

		// Identity hashing and == comparison keep two distinct but equal-looking objects as
		// separate entries. The same object met twice, including through a cycle, gets one index.
		ObjectIntegerMap values = new ObjectIntegerMap() {

			@Override
			protected int hash(Object key) {
				return System.identityHashCode(key);
			}

			@Override
			protected boolean equals(Object left, Object right) {
				return left == right;
			}
		};

		writeObject(value, writer, values);
	}

	/**
	 * Returns false, writing nothing, for functions and for objects that are not Scriptable or one
	 * of the handled scalar types, so the caller decides how to mark the gap.
	 */
	private static boolean writeObject(Object obj, TaggedWriter writer, ObjectIntegerMap values) throws IOException {
		if (obj == null)
			writer.putEmpty(TAG_VALUE_NULL);
		else
			if (obj == Undefined.instance)
				writer.putEmpty(TAG_VALUE_UNDEFINED);
			else
				if (obj instanceof String || obj instanceof ConsString)
					writer.putString(TAG_VALUE_STRING, obj.toString());
				else
					if (obj instanceof Number) {
						Number number = (Number) obj;
						// Every number is written as an 8-byte double, so the 1, 2 and 4 byte
						// forms the reader accepts are never produced here.
						writer.putDouble(TAG_VALUE_NUMBER, number.doubleValue());
					} else
						if (obj instanceof Boolean)
							writer.putBool(TAG_VALUE_BOOLEAN, (boolean) (Boolean) obj);
						else
							if (obj instanceof Scriptable) {

								Scriptable scriptable = (Scriptable) obj;

								if ("Function".equals(scriptable.getClassName()))
									return false;

								else
									if (NativeDateHelper.NATIVE_DATE_CLASS.isInstance(scriptable)) {
										writer.putDouble(TAG_VALUE_DATE_LOCAL, DateTime.fromUnixTime(NativeDateHelper.toUnixTime((ScriptableObject) scriptable)));
									} else
										if (values.contains(obj)) {
											writeUInt(writer, TAG_VALUE_REF, values.lget());
										} else {
											// Recorded before the members are written, so a member
											// pointing back at this object is written as a
											// reference. The index is the count of complex values
											// seen so far, which matches the order in which the
											// reader appends to its list.
											values.put(scriptable, values.size()); // отметим новый созданный объект

											if (scriptable instanceof NativeArray) {
												writer.putInt08(TAG_VALUE_COMPLEX, (byte) COMPLEX_VALUE_ARRAY);
												NativeArray arr = (NativeArray) scriptable;
												for (int i = 0; i < arr.getLength(); i++) {
													// A skipped element becomes TAG_VALUE_BAD so later
													// elements keep their positions; the reader turns it
													// into NOT_FOUND.
													if (writeObject(arr.get(i), writer, values) == false)
														writer.putEmpty(TAG_VALUE_BAD);
												}
												writer.putEmpty(TAG_VALUE_COMPLEX_END);
											} else {
												writer.putInt08(TAG_VALUE_COMPLEX, (byte) COMPLEX_VALUE_OBJECT);
												for (Object id : scriptable.getIds()) {
													String stringId = String.valueOf(id);
													Object value = id instanceof Integer ? scriptable.get((Integer) id, scriptable) : scriptable.get(stringId, scriptable);
													// Members are written value first, then TAG_KEY with
													// the name. A member whose value cannot be written
													// is left out, name included.
													if (writeObject(value, writer, values))
														writer.putString(TAG_KEY, stringId);
												}
												writer.putEmpty(TAG_VALUE_COMPLEX_END);
											}
										}
							} else
								return false;

		return true;
	}

	public static Object deserialize(TaggedReader reader, Context context, Scriptable scope) throws IOException {
		Object res;

		// readUInt then reads the version byte from this tag's payload.
		reader.checkCurrentTag(TAG_VERSION);

		int ver = readUInt(reader);
		if ((ver != 1) && (ver != 0))
			throw new InformException("Unsupported ABON version: " + ver);

		// A stream holding only the version yields Scriptable.NOT_FOUND.
		if (reader.next()) {
			List<Object> values = new ArrayList<>();
			res = readObjectCurrentTag(reader, values, context, scope);
		} else
			res = Scriptable.NOT_FOUND;
		return res;
	}

	private static Object readObjectCurrentTag(TaggedReader reader, List<Object> values, Context context, Scriptable scope) throws IOException {
		Object res;
		switch (reader.getCurrentTag()) {
			case TAG_VALUE_BAD:
				res = Scriptable.NOT_FOUND; // значение не было сериализовано
				break;
			case TAG_VALUE_NUMBER:
				switch (reader.getCurrentTagSize()) {
					case 1:
						res = reader.getByte();
						break;
					case 2:
						res = reader.getShort();
						break;
					case 4:
						res = reader.getInt();
						break;
					case 8:
						res = reader.getDouble();
						break;
					default:
						throw new InformException("Unsupported NUMBER size: " + reader.getCurrentTagSize());
				}
				break;
			case TAG_VALUE_STRING:
				res = reader.getString();
				break;
			case TAG_VALUE_NULL:
				res = null;
				break;
			case TAG_VALUE_UNDEFINED:
				res = Undefined.instance;
				break;
			case TAG_VALUE_REF:
				res = values.get(readUInt(reader));
				break;
			case TAG_VALUE_COMPLEX:
				switch (readUInt(reader)) {
					case COMPLEX_VALUE_ARRAY: {
						NativeArray arr = (NativeArray) context.newArray(scope, 0);
						// Added to the list before its elements are read, so indices match the
						// writer's numbering and back-references to this array resolve.
						values.add(arr);
						while (reader.next()) {
							if (reader.getCurrentTag() == TAG_VALUE_COMPLEX_END)
								return arr;

							Object element = readObjectCurrentTag(reader, values, context, scope);
							arr.put((int) arr.getLength(), arr, element);
						}
						throw new InformException("Unexpected EOS");
					}
					default:
						throw new InformException("Unsupported ABON value type: " + reader.getCurrentTag());

					case COMPLEX_VALUE_OBJECT: {
						NativeObject obj = (NativeObject) context.newObject(scope);

						String propertyName;
						// A value is held until the TAG_KEY that follows it, then defined under
						// that name and reset, mirroring the value-then-key order of writeObject.
						Object propertyValue = Undefined.instance;

						values.add(obj);
						while (reader.next()) {
							switch (reader.getCurrentTag()) {
								case TAG_VALUE_COMPLEX_END:
									return obj;
								case TAG_KEY:
									propertyName = reader.getString();
									Deserialization.define(obj, propertyName, propertyValue);
									propertyValue = Undefined.instance;
									break;
								default:
									propertyValue = readObjectCurrentTag(reader, values, context, scope);
									break;
							}
						}
						throw new InformException("Unexpected EOS");
					}
				}
			// Every complex branch returns or throws, so control never falls from the complex case
			// into this one.
			case TAG_VALUE_BOOLEAN:
				res = reader.getBoolean();
				break;
			case TAG_VALUE_DATE_DEPRECATED:
				// The older date tag carries a long passed straight to the Date constructor, while
				// the newer tag is first converted from a DateTime double.
				return context.newObject(scope, "Date", new Object[]{reader.getLong()});
			case TAG_VALUE_DATE_LOCAL:
				return context.newObject(scope, "Date", new Object[]{DateTime.toUnixTime(reader.getDouble())});
			default:
				throw new InformException("Unsupported ABON value type: " + reader.getCurrentTag());
		}
		return res;
	}

	/**
	 * The payload width sets the range. One and two bytes are masked to unsigned, so byte -1 reads
	 * as 255, and four bytes are returned as a signed int.
	 */
	private static int readUInt(TaggedReader reader) throws IOException {
		switch (reader.getCurrentTagSize()) {
			case 1:
				return reader.getByte() & 0xFF;
			case 2:
				return reader.getShort() & 0xFFFF;
			case 4:
				return reader.getInt();
			default:
				throw new InformException("Unsupported UINT tag size: " + reader.getCurrentTagSize());
		}
	}

	private static void writeUInt(TaggedWriter writer, int tag, int v) throws IOException {
		// Uses the narrowest width that holds v. 200 is stored as byte -56 and read back masked as
		// 200; 300 needs two bytes and 70000 needs four.
		if (v <= 255)
			writer.putInt08(tag, (byte) v);
		else
			if (v <= 65535)
				writer.putInt16(tag, (short) v);
			else
				writer.putInt32(tag, v);
	}

}
