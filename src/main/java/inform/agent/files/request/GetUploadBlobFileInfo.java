/*
 * Answers a query about an uploaded blob file in the temp area of a blob field. It reads the size,
 * block size, digest and field from the request, finds the temp file named after the digest, and
 * streams it back block by block with a SHA-1 hash per block. It then finishes with the byte count
 * and the SHA-1 of the whole file. When hard links are enabled, a finished ".blob" copy takes
 * precedence and must match both the sent size and the sent digest. A missing file yields an empty
 * result.
 */
package inform.agent.files.request;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.files.BFS;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Служебный класс для сервисной прогрузки файлов
 */
public class GetUploadBlobFileInfo extends Request {
	public GetUploadBlobFileInfo(RequestHeader rq) {
		super(rq, RequestDuration.COMPLEX);
	}

	@Override
	public void execute() throws Throwable {
		TableDescriptor table = TableDescriptor.get(getNodeID());

		int fieldId = 0;
		byte digest[] = null;
		long srcFileSize = 0;
		int chunkSize = 0;

		TaggedReader r = createRequestContentReader();
		while (r.next())
			switch (r.getCurrentTag()) {
			case 1:
				srcFileSize = r.getLong();
				break;
			case 2:
				chunkSize = r.getInt();
				break;
			case 3:
				digest = r.getRaw();
				break;
			case 4:
				fieldId = r.getInt();
				break;
			}

		// dmd5 is read out with digest() after each block, and digest() resets it, so each sent
		// hash covers only that block. fdmd5 is read only at the end, so it covers the whole file.
		MessageDigest dmd5 = MessageDigest.getInstance("SHA-1");
		MessageDigest fdmd5 = MessageDigest.getInstance("SHA-1");
		FieldDescriptor field = table.getExistingFieldDescriptor(fieldId);
		BFS.checkBlobFSField(table, field);
		String blobFSPath = field.getBlobFS() + ":/" + BFS.getFullTempPath(table, field, digest);
		String path = Core.blobfs.resolvePath(blobFSPath);
		String pathBaked = path + ".blob";

		// Set only when the finished ".blob" file is chosen, and only then is the final hash
		// compared with the sent digest.
		Boolean suffix = false;
		File f;
		if (BFS.useHardLink) {
			File baked = new File(pathBaked);
			if (baked.exists()) {
				f = baked;
				suffix = true;
				if (baked.length() != srcFileSize)
					throw (new InformException("Контрольная сумма блоб-файла не совпадает с переданной")).detail(pathBaked);
			} else
				f = new File(path);
		} else
			f = new File(path);

		// This check comes before the block-size check, so a missing file gets an empty result
		// even when chunkSize is invalid.
		if (!f.exists()) {
			sendResult(); // выслать файл отсутствующим
			return;
		}

		ByteArrayOutputStream bb = new ByteArrayOutputStream();
		TaggedWriter w = new TaggedWriter(bb);

		if (chunkSize <= 0)
			throw (new InformException("Недопустимый размер блока")).detail(String.valueOf(chunkSize));

		long pos = 0;
		// The block is chunkSize capped by the file length, but at least 1 byte. A chunkSize of
		// 65536 on a 1000-byte file gives 1000 bytes. An empty file gives 1 byte; the first read
		// returns -1 and pos stays 0.
		byte[] block = new byte[(int) Math.max(1, Math.min(chunkSize, f.length()))];
		FileInputStream s = new FileInputStream(f);
		try {
			for (;;) {
				int read = s.read(block);
				if (read < 0)
					break;
				else
					if (read == 0)
						continue;
				pos += read;
				fdmd5.update(block, 0, read);
				dmd5.update(block, 0, read);
				byte[] calculatedHash = dmd5.digest(); // в команде требуется расчитанный хеш
				w.putRaw(5, calculatedHash);

				// Each block's hash goes out as its own chunk, and the buffer and writer are then
				// reset so the next chunk and the final result start empty.
				w.flush();
				sendChunk(bb.internalBuffer(), bb.size());
				bb.reset();
				w.reset(bb);
			}
		} finally {
			s.close();
		}
		byte[] calculatedHash = fdmd5.digest(); // в команде требуется расчитанный хеш
		
		if(suffix && !Arrays.equals(digest, calculatedHash)) //если буфр отсутствует, то проверку не проводим
			throw (new InformException("Контрольная сумма блоб-файла не совпадает с переданной")).detail(pathBaked);

		w.putLong(1, pos);
		w.putRaw(3, calculatedHash);

		w.flush();
		sendResult(bb.internalBuffer(), bb.size());
	}
}
