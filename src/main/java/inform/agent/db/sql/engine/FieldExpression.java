/*
 * Holds one expression as a flat list of items (fields, functions, literal values, parameters)
 * read from a tagged stream, and turns that list into parsed terms on demand. load walks the
 * stream: tag 7 starts a new item of the given kind, and loadTag applies every other tag to the
 * item started most recently. adjust parses the items into Terms once and caches them.
 * fillUsedFields reads only those cached terms, so it finds nothing before adjust has run.
 */
package inform.agent.db.sql.engine;

import inform.adt.taggedio.TaggedReader;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.types.DataType;

import java.io.IOException;
import java.util.ArrayList;

public class FieldExpression {
	public static enum Kind {
		Field(0),
		Function(1),
		Value(2),
		Parameter(3),
		SystemField(4),
		TypedValue(5); // кастинг: to_date() и подобное


		Kind(int typeId) {
			this.typeId = typeId;
		}


		public final int toInt() {
			return typeId;
		}


		/**
		 * Maps a stored kind code back to a constant by indexing values(), which works because
		 * each typeId equals its ordinal. Any code out of range, such as 7 or -1, yields Field.
		 */
		public static Kind fromInt(int typeId) {
			if (0 <= typeId && typeId < items.length) {
				return items[typeId];
			}

			return Field;
		}


		private final int typeId;
		final static Kind[] items = Kind.values();
	}
	

	public static enum TypeCast {
		NONE(0),
		Bool(1),
		Number(2);


		TypeCast(int typeId) {
			this.typeId = typeId;
		}


		public final int toInt() {
			return typeId;
		}


		/**
		 * Same lookup as Kind.fromInt, with NONE for any code outside 0..2.
		 */
		public static TypeCast fromInt(int typeId) {
			if (0 <= typeId && typeId < items.length) {
				return items[typeId];
			}

			return NONE;
		}


		private final int typeId;
		final static TypeCast[] items = TypeCast.values();	
	}


	public static class Item {
		/**
		 * Value and TypedValue items start out null and stay null until loadTag reads a tag other
		 * than 18 for them.
		 */
		public Item(Kind kind) {
			this.kind = kind;
			null_val = (kind == Kind.TypedValue) || (kind == Kind.Value);
		}


		public Item(Kind kind, boolean typedNull) {
			this.kind = kind;
			this.null_val = typedNull;
		}


		/**
		 * Integer literal; dbl_val is filled too, so 5 gives int_val 5 and dbl_val 5.0.
		 */
		public Item(int int_val) {
			this.kind = Kind.Value;
			this.dataType = DataType.INTEGER;
			this.int_val = int_val;
			this.dbl_val = int_val;
		}


		/**
		 * Copies every field, so a copied expression can be changed without touching the source
		 * items.
		 */
		public Item(Item src) {
			this.kind = src.kind;
			this.braceCount = src.braceCount;
			this.function = src.function;
			this.entryId = src.entryId;
			this.fieldId = src.fieldId;
			this.dataType = src.dataType;
			this.int_val = src.int_val;
			this.dbl_val = src.dbl_val;
			this.str_val = src.str_val;
			this.null_val = src.null_val;
			this.scale = src.scale;
			this.typeCast = src.typeCast;
			this.ignored = src.ignored;
			this.autoNotNull = src.autoNotNull;
			this.lineNo = src.lineNo;
		}


		public Kind kind;
		public int braceCount = 0;
		public Function function = Function.NONE;
		public int entryId = 0;
		public int fieldId = 0;
		public DataType dataType = DataType.NONE;
		public int int_val = 0;
		public double dbl_val = 0.;
		public String str_val = "";
		public boolean null_val = false; // флаг пустого значений
		public int scale = 0;
		public TypeCast typeCast = TypeCast.NONE;
		public boolean ignored = false; // операнд не влияет на результат
		public boolean autoNotNull = false; // NotNullValue - не будет указная в явном виде
		public int lineNo = 0;
	}


	public FieldExpression() {
	}


	/**
	 * Copies the items one by one but not the parsed terms, so the copy parses again on its first
	 * adjust call; an empty source leaves items null.
	 */
	public FieldExpression(FieldExpression source) {
		if (!source.isEmpty()) {
			items = new ArrayList<Item>(source.items.size());
			for (Item item : source.items) {
				items.add(new Item(item));
			}
		}
	}


	public boolean isEmpty() {
		return ((items == null) || items.isEmpty());
	}


	public Item newItem(Kind kind) {
		if (items == null) {
			items = new ArrayList<Item>();
		}

		Item item = new Item(kind);
		items.add(item);
		return item;
	}


	public Item newField(int entryId, int fieldId) {
		if (items == null) {
			items = new ArrayList<Item>();
		}

		Item item = new Item(Kind.Field);
		items.add(item);

		item.entryId = entryId;
		item.fieldId = fieldId;

		return item;
	}


	/**
	 * Applies one tag to item. Every tag except 18 clears null_val first, so tag 14 ends with
	 * null_val true. Tag 18 (data type id) can give a typed null: a Value item that gets only tag
	 * 18 keeps null_val true.
	 */
	public void loadTag(TaggedReader in, Item item) throws IOException {
		assert(item != null);
		if (in.getCurrentTag() != 18) {
			item.null_val = false; // при наличии значения, значение не null
		}

		switch (in.getCurrentTag()) {
		case 3:
			item.braceCount = in.getInt();
			break;
		case 4:
			item.entryId = in.getInt();
			break;
		case 5:
			item.fieldId = in.getInt();
			break;
		case 6:
			item.function = Function.fromInt(in.getInt());
			break;
		case 10:
			// A BOOLEAN type set earlier, for example by tag 18, is kept, so the integer is read
			// as a boolean.
			if (item.dataType != DataType.BOOLEAN) {
				item.dataType = DataType.INTEGER;
			}

			item.int_val = in.getInt();
			break;
		case 11:
			// INTERVAL and FLOAT keep their type; any other type becomes FLOAT.
			switch (item.dataType) {
			case INTERVAL:
			case FLOAT:
				break;
			default:
				item.dataType = DataType.FLOAT;
			}
			
			item.dbl_val = in.getDouble();
			break;
		case 12:
			item.dataType = DataType.STRING;
			item.str_val = in.getString();
			break;
		case 13:
			item.dataType = DataType.DATE_TIME;
			item.dbl_val = in.getDouble();
			break;
		case 14:
			item.null_val = true;
			break;
		case 15:
			item.scale = in.getInt();
			break;
		case 16:
			// Tag 16 gives a field with entryId -1 instead of a field of a numbered entry.
			item.entryId = -1;
			item.fieldId = in.getInt();
			break;
		case 17:
			item.typeCast = TypeCast.fromInt(in.getInt());
			break;
		case 18:
			item.dataType = DataType.getDataTypeById(in.getInt());
			break;
		}
	}


	/**
	 * Replaces any earlier items. The stream must send tag 7 before the other tags of each item,
	 * since those tags go to the item made last.
	 */
	public void load(TaggedReader in) throws IOException {
		items = new ArrayList<Item>();

		Item item = null;
		while (in.next()) {
			if (in.getCurrentTag() == 7) {
				item = newItem(Kind.fromInt(in.getInt()));
			} else {
				loadTag(in, item);
			}
		}		
	}


	/**
	 * Records in dataEntry every field argument of this expression that belongs to that entry;
	 * fields of other entries, functions and values are skipped.
	 */
	public void fillUsedFields(SearchEntry dataEntry) {
		if ((terms != null) && !terms.isEmpty()) {
			for (Term term : terms) {
				if ((term.token == Token.Argument) && (term.item.kind == Kind.Field)
					&&(term.item.entryId == dataEntry.entryId))
				{
					dataEntry.addUsedField(term.item.fieldId);
				}
			}
		}
	}


	enum Token {
		Operator, 
		Argument, 
		Function, 
		OpenBrace, 
		CloseBrace, 
		SoftBrace, // внутренние скобки (, для которых уже задан param_count
		CloseSoftBrace, 
		Inline,
	    Concat
	}


	static class Term {
		final Token token;
		final Item  item;


		Term(Token token, Item item) {
			this.token = token;
			this.item = item;			
		}
	}


	/**
	 * Term list with a read cursor; save and reset(int) let a parser return to an earlier
	 * position. current throws IndexOutOfBoundsException unless valid() holds.
	 */
	static class Terms extends ArrayList<Term> {
		public void reset() {
			this.index = 0;
		}


		public void reset(int index) {
			this.index = index;
		}


		public int save() {
			return index;
		}


		public boolean valid() {
			return (0 <= index) && (index < size());
		}


		public Term current() {
			return get(index);
		}


		public void next() {
			index++;
		}


		private int index = 0;
	}


	/**
	 * Parses the items only on the first call; later calls return the cached terms and ignore
	 * their arguments.
	 */
	Terms adjust(Search search, DatabaseCaps caps, SearchField field) {
		if (terms == null) {
			terms = GenerateFieldExpression.parse(search, caps,field, items);
		}

		return terms;
	}	


	ArrayList<Item> items;
	Terms terms;
}
