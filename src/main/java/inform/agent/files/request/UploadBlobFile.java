/*
 * Receives a blob file into the temp area of a blob field. The request content gives the size,
 * digest and field, and the temp file named after the digest is opened and sized in advance. The
 * chunked input that follows carries positioned pieces that processInputChunk writes in place.
 * execute sets file, blobPath and fileSize, which the chunk handler and getLog then read, so
 * execute must run first. Upload is refused once the finished ".blob" file exists.
 */
package inform.agent.files.request;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Core;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.files.BFS;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Служебный класс для сервисной прогрузки файлов
 */
public class UploadBlobFile extends Request {
	public UploadBlobFile(RequestHeader rq) {
		super(rq, RequestDuration.COMPLEX);
		setChunkedInput();
	}

	@Override
	public void execute() throws Throwable {
		TableDescriptor table = TableDescriptor.get(getNodeID());

		int fieldId = 0;
		byte digest[] = null;
		fileSize = 0;

		TaggedReader r = createRequestContentReader();
		while (r.next())
			switch (r.getCurrentTag()) {
			case 1:
				fileSize = r.getLong();
				break;
			case 3:
				digest = r.getRaw();
				break;
			case 4:
				fieldId = r.getInt();
				break;
			}

		FieldDescriptor field = table.getExistingFieldDescriptor(fieldId);
		BFS.checkBlobFSField(table, field);
		blobPath = field.getBlobFS() + ":/" + BFS.getFullTempPath(table, field, digest);
		File fixedFile = new File(Core.blobfs.resolvePath(blobPath + ".blob"));
		if (fixedFile.exists())
			throw new InformException("Попытка загрузки уже загруженного файла");

		File f = new File(Core.blobfs.resolvePath(blobPath));
		// Mode "rw" creates the file if absent and keeps existing bytes, so a repeated upload
		// writes over the earlier temp file.
		file = new RandomAccessFile(f, "rw");

		try {
			// Sizing the file in advance lets pieces land at their absolute offsets in any order.
			// The file is closed even if chunk handling throws.
			file.setLength(fileSize);
			processChunkedInput();
		} finally {
			file.close();
		}
	}

	private void getLog(StringBuilder msg) throws IOException {

		msg.append("файл ").append(blobPath).append(" размер ").append(fileSize).append(" текущая позиция ").append(file.getFilePointer());
	}

	@Override
	protected void processInputChunk(byte[] chunk) throws Throwable {
		TaggedReader r = new TaggedReader(chunk);
		// Each piece is a tag 7 position followed by tag 6 data; other tags are ignored.
		long absPos = 0;
		file.seek(absPos);
		while (r.next())
			switch (r.getCurrentTag()) {
			case 7:
				absPos = r.getLong();
				file.seek(absPos);
				if (file.getFilePointer() != absPos) {
					StringBuilder msg = new StringBuilder();
					msg.append("Не устанавливается позиция ").append(absPos);
					getLog(msg);

					throw new InformException("Ошибка загрузки файла").detail(msg.toString());
				}
				byte[] fleChunk = r.getRaw(6);

				// Rejects data past the declared size. With fileSize 100, position 90 and 20
				// bytes, the end is 110, which exceeds 100, so the write is refused. A piece
				// ending exactly at 100 is accepted.
				if (absPos + fleChunk.length > fileSize) {
					StringBuilder msg = new StringBuilder();
					msg.append("Записывается за пределами файла с ").append(absPos).append(" по ").append(absPos + fleChunk.length);
					getLog(msg);

					throw new InformException("Ошибка загрузки файла").detail(msg.toString());
				}
				file.write(fleChunk);
				break;
			}
	}

	private RandomAccessFile file = null;
	private String blobPath;
	private long fileSize;
}
