/*
 * Keeps the list of notes attached to a scheme page and converts it to and from a tagged stream.
 * In the stream each note starts with its text tag, followed by optional user, date-time and
 * open-state tags that load applies to the note started last. store and asBinary share the
 * instance's lock, and asBinary runs store into an in-memory writer to get the bytes.
 */
package inform.agent.schemes;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.ArrayList;

/*
 * Хранение заметок на странице
 */
public class SchemePageNotes {

	static class SchemeNote {
		public double dateTime;
		public String userName;
		public boolean isOpen = true;
		public String text;
		/**
		 * True only for a note still in its constructed state.
		 */
		public boolean isDefaultValue() {
			return isOpen && text == null && userName == null
					&& dateTime == 0;
		}
	}

	private static final int ST_NOTES_ITEM = 1;
	private static final int ST_ITEM_USER = 2;
	private static final int ST_ITEM_DATETIME = 3;
	private static final int ST_ITEM_IS_OPEN = 4;


	private ArrayList<SchemeNote> notes;

	/*
	 * load reads page notes from a tagged stream
	 */
	public void load(TaggedReader reader) throws IOException {
		// Each load replaces the whole list rather than appending to it.
		notes = new ArrayList<SchemeNote>();
		SchemeNote note = null;
		while (reader.getNextTag() != 0) {
			switch (reader.getCurrentTag()) {
				case ST_NOTES_ITEM:
					note = new SchemeNote();
					notes.add(note);
					note.text = reader.getString();
					break;
				case ST_ITEM_USER:
					// A detail tag that arrives before any text tag fails this assert when
					// assertions are on; otherwise it throws NullPointerException on note.
					assert (note != null);
					note.userName = reader.getString();
					break;
				case ST_ITEM_DATETIME:
					assert (note != null);
					note.dateTime = reader.getDouble();
					break;
				case ST_ITEM_IS_OPEN:
					assert (note != null);
					note.isOpen = reader.getBoolean();
					break;
			}
		}
	}

	/* store writes page notes to a tagged stream */
	public synchronized void store(TaggedWriter writer) throws IOException {
		if (notes == null)
			return;
		for (SchemeNote note : notes) {
			// A note with empty text is dropped together with its user, date and open state. The
			// user is omitted when empty, while date-time and open state are always written.
			if (SchemeUtils.isEmpty(note.text))
				continue;
			writer.putString(ST_NOTES_ITEM, note.text);
			if (!SchemeUtils.isEmpty(note.userName))
				writer.putString(ST_ITEM_USER, note.userName);
			writer.putDouble(ST_ITEM_DATETIME, note.dateTime);
			writer.putBool(ST_ITEM_IS_OPEN, note.isOpen);
		}
		writer.flush();
	}

	public synchronized byte[] asBinary() throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		TaggedWriter writer = new TaggedWriter(os);
		store(writer);
		return os.toByteArray();
	}

	public ArrayList<SchemeNote> getNotes() {
		return notes;
	}

	public void setNotes(ArrayList<SchemeNote> value) {
		notes = value;
	}

}
