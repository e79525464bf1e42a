package inform.agent.scripts;

import inform.agent.db.FieldDescriptor;
import inform.agent.db.RowsetAccessor;
import inform.agent.files.BFS;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Представление поля-вложения (BLOB-файл). As read from the database the row holds the path of
 * the file in the field's blob storage; a value set by a script (BinaryObject or text) is the new
 * content, written to the storage when the record is saved.
 */
public class BlobFileField extends BlobField
{

	protected BlobFileField(FieldDescriptor desc, RowsetAccessor ra)
	{
		super(desc, ra);
	}

	/**
	 * Storage path of the current value, or null when the value is new content or NULL.
	 */
	private String storedPath()
	{
		Object value = getObject();
		// A BlobRef already points into the storage.
		if (value instanceof BFS.BlobRef)
			return ((BFS.BlobRef)value).ref;
		// A String is a storage path only while the field is unmodified; text set by a script is
		// content.
		if (value instanceof String && !ra.getCurrentRow().getModFlag(desc.getIndex()))
			return (String)value;
		return null;
	}

	@Override
	public BinaryObject getAsBinary() throws IOException
	{
		String path = storedPath();
		// The stored file is read into memory in full.
		return path != null ? new BinaryObject(BFS.getFileBytes(desc, path)) : super.getAsBinary();
	}

	/**
	 * Stream over the content; null for a NULL value.
	 */
	public InputStream openFileStream() throws IOException
	{
		String path = storedPath();
		if (path != null)
			return BFS.getFileStream(desc, path);
		BinaryObject binary = super.getAsBinary();
		// Streams the internal buffer, limited to getSize() bytes.
		return binary == null ? null : new ByteArrayInputStream(binary.getInternalBuffer(), 0, binary.getSize());
	}

	/**
	 * The stored file itself; content not yet saved is written to a temporary file. Null for a
	 * NULL value.
	 */
	public File getBlobFile() throws IOException
	{
		String path = storedPath();
		if (path != null)
			return new File(BFS.getResolvedFilePath(desc, path));
		BinaryObject binary = super.getAsBinary();
		if (binary == null)
			return null;
		// Each call creates a new temporary file, removed when the JVM exits.
		File file = File.createTempFile("blob_file", null);
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(binary.getInternalBuffer(), 0, binary.getSize());
		}
		return file;
	}

	@Override
	public String getClassName()
	{
		return "BlobFileField";
	}
}
