/*
 * Builds Rhino objects, arrays and plain values from a tagged layout different from ABON's. Tag 1
 * opens an object and 2 closes it, tag 3 opens an array and 4 closes it, and tag 5 holds one
 * scalar field. Inside an object, the string payload of tags 1, 3 and 5 is the member name. The
 * readers recurse into each other by opening tag. Tag 7 gives an object an index kept in
 * objectsTable, so a later object with the same index resolves to the first one.
 */
package inform.agent.js;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.collections.IntHashMap;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;

import java.io.IOException;
import java.util.ArrayList;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptRuntime;

public class Deserialization {

	/**
	 * Never cleared, so indices can link objects across several calls on one instance.
	 */
	private final IntHashMap<NativeObject> objectsTable = new IntHashMap<>();
// Метод принимает на вход реадер, проверяет каждый тег, и если он объект,массив и тд. - вызывает навстречу нужную функцию


	private Context context;
	private Scriptable scope;


	public Deserialization(Context context, Scriptable scope) {
		this.context = context;
		this.scope = scope;
	}

	/**
	 * Skips ahead to the first recognised opening tag and returns its value. If tag 0 comes first,
	 * a plain Java Object is returned.
	 */
	public Object Deserialize(TaggedReader reader) throws IOException, TaggedReaderException {
		while (reader.getNextTag() != 0) {
			switch (reader.getCurrentTag()) {
				case 1:
					return ReadObject(reader);
				case 3:
					return ReadArray(reader);
				case 5:
					return ReadField(reader);
			}
		}
		return new Object();
	}

	public Object DeserializeCurrent(TaggedReader reader) throws IOException, TaggedReaderException {
		switch (reader.getCurrentTag()) {
			case 1:
				return ReadObject(reader);
			case 3:
				return ReadArray(reader);
			case 5:
				return ReadField(reader);
		}
		throw new InformException("Unexpected tag: " + reader.getCurrentTag());
	}


	private Object ReadField(TaggedReader reader) throws IOException, TaggedReaderException {
		{
			// Reads the value tag after the field tag: 10 is a number, 11 a boolean, 9 a string,
			// 12 a date and 15 a null. Any other tag falls to the single skip below and yields
			// null.
			switch (reader.getNextTag()) {
				case 10:
					double number = reader.getDouble();
					reader.skip();
					return number;
				case 11:
					boolean bool = reader.getBoolean();
					reader.skip();
					return bool;
				case 9:
					String text = reader.getString();
					reader.skip();
					return text;
				case 12:
					double date = reader.getDouble();
					reader.skip();
					return context.newObject(scope, "Date", new Object[] { Long.valueOf(DateTime.toUnixTime(date)) });
				case 15:
					// Tag 15 is skipped twice, where the other value cases read their value and
					// skip once.
					reader.skip();
					reader.skip();
					return null;
			}
		}
		reader.skip(); //Не до конца дошли до ENDITEM
		return null;
	}

	private Object ReadArray(TaggedReader reader) throws IOException, TaggedReaderException {
		ArrayList<Object> arr = new ArrayList<>();
		// Tags other than the three openers are passed over until the array end tag 4.
		while (reader.getNextTag() != 4) {
			switch (reader.getCurrentTag()) {
				case 1:
					arr.add(ReadObject(reader));
					continue;
				case 3:
					arr.add(ReadArray(reader));
					continue;
				case 5:
					arr.add(ReadField(reader));
					continue;
			}
		}
		Object result = context.newArray(scope, arr.toArray());
		reader.skip(); //Не до конца дошли до ENDITEM
		return result;
	}

	private Object ReadObject(TaggedReader reader) throws IOException, TaggedReaderException {
		NativeObject nativeObj = (NativeObject)context.newObject(scope);
		String fieldName = "";
		Object obj = null;
		int index = -1;
		while (reader.getNextTag() != 2) {
			switch (reader.getCurrentTag()) {
				case 1:
					fieldName = reader.getString(); //Имя поля
					define(nativeObj, fieldName, ReadObject(reader)); //Специально отдельное значение, чтобы читало со своего тега
					continue;
				case 3:
					fieldName = reader.getString(); //Имя поля
					define(nativeObj, fieldName, ReadArray(reader));
					continue;
				case 5:
					fieldName = reader.getString(); //Имя поля
					define(nativeObj, fieldName, ReadField(reader));
					continue;
				case 7: {
					index = reader.getInt();
					// A repeated index returns the object first stored under it. The object built
					// in this call, with any members already read into it, is dropped.
					if (objectsTable.contains(index)) {
						reader.skip();
						return objectsTable.get(index);
					}
					objectsTable.put(index, nativeObj);
					continue;
				}
			}
		}
		reader.skip();
		return nativeObj;
	}

	/**
	 * A name such as "1" goes to index 1, where obj[1] looks.
	 */
	static void define(NativeObject obj, String name, Object value) {
		ScriptRuntime.StringIdOrIndex id = ScriptRuntime.toStringIdOrIndex(name);
		// A null string id means the name parsed as an index, so it is stored as an indexed
		// element. Other names become ordinary properties with attribute flags 0.
		if (id.getStringId() == null)
			obj.put(id.getIndex(), obj, value);
		else
			obj.defineProperty(name, value, 0);
	}
}
