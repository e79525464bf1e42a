/*
 * Stores a geometry value tagged with a format version and converts it to and from tagged binary
 * data. deserialize reads the version from the first tagged record and hands the same reader on to
 * the matching subclass. serialize writes the version first and then lets the subclass store its
 * own records, so both sides must agree on record order. WkbGeometry keeps raw WKB bytes, and
 * serializeWkb rewrites any subclass in that format.
 */
package inform.agent.db.types;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.common.Empty;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

public abstract class Geometry {

	/**
	 * An empty array means no geometry and yields null; a non-empty array with no first record, or
	 * with an unknown version, throws.
	 */
	public static Geometry deserialize(byte[] array) throws IOException, TaggedReaderException {
		if (array.length == 0)
			return null;

		TaggedReader reader = new TaggedReader(array);
		if (!reader.next())
			throw new IllegalArgumentException("Невозможно десериализовать геометрию");

		int version = reader.getInt(TAG_VERSION);

		switch (version) {
			case VER_ORAOLD: return new inform.agent.db.connect.oracle.Geometry.Old(reader);
			case VER_ORACLE: return new inform.agent.db.connect.oracle.Geometry.New(reader);
			case VER_POSTGRESQL: return new inform.agent.db.connect.postgresql.Geometry(reader);
			case VER_WKB: return new WkbGeometry(reader);
			default:
				throw new UnsupportedOperationException("Неподдерживаямая версия геометрии: " + version);
		}
	}

	public static class WkbGeometry extends Geometry {

		WkbGeometry(TaggedReader reader) throws IOException, TaggedReaderException {
			super(VER_WKB);
			// A missing data record means empty WKB, which matches store, since store writes
			// nothing when data is empty.
			data = reader.next() ? reader.getRaw(TAG_DATA) : Empty.byteArray;
		}

		public WkbGeometry(byte[] wkb) {
			super(VER_WKB);
			data = wkb;
		}

		@Override
		protected void store(TaggedWriter out) throws IOException {
			if (data.length != 0)
				out.putRaw(TAG_DATA, data);
		}

		@Override
		public byte[] toWKB() {
			return data;
		}

		private final byte[] data;
	}

	public final void serialize(OutputStream output) throws IOException {
		TaggedWriter out = new TaggedWriter(output);
		out.putInt32(TAG_VERSION, version);
		store(out);
		out.flush();
	}

	/**
	 * The output is tagged VER_WKB whatever this object's own version is, so deserializing the
	 * result returns a WkbGeometry.
	 */
	public final void serializeWkb(ByteArrayOutputStream output) throws IOException, SQLException {
	    TaggedWriter out = new TaggedWriter(output);
	    out.putInt32(TAG_VERSION, VER_WKB);

	    byte[] wkb = toWKB();
	    if (wkb.length != 0)
		    out.putRaw(TAG_DATA, wkb);
	    out.flush();
    }

    public abstract byte[] toWKB() throws SQLException;

    public Geometry(int version) {
		this.version = version;
	}

	protected abstract void store(TaggedWriter out) throws IOException;

	@Override
	public String toString() {
		// The version is printed in hex, e.g. VER_WKB gives G[3].
		return String.format("G[%1X]", version);
	}

	protected static final int VER_ORAOLD = 0;
	protected static final int VER_ORACLE = 1;
	protected static final int VER_POSTGRESQL = 2;
	protected static final int VER_WKB = 3;

	private static final int TAG_VERSION = 1;
	protected static final int TAG_DATA = 2;

	private final int version;
}
