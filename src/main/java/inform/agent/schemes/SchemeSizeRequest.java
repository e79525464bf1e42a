/*
 * Answers a client request for the stored size of a scheme and, for schemes kept in a database
 * field, its date. A positive node id takes the size from the metadata node's content, which stays
 * 0 in library mode. Otherwise the request names a table, record and field, and SchemesManager
 * looks up the blob size and date through a connection opened for this request. The reply holds
 * the size under tag 15 and the date under tag 17.
 */
package inform.agent.schemes;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.mtd.MtdEngine;

import java.io.IOException;

public class SchemeSizeRequest extends Request {

	public SchemeSizeRequest(RequestHeader rq) {
		super(rq, RequestDuration.NORMAL);
	}

	@Override
	public void execute() throws Throwable {
		byte[] Content;

		TaggedReader reqReader = createRequestContentReader();
		Content = getSchemeSize(reqReader);

		if (Content != null) { // если контент есть, возвращаем данные на клиент
			sendResult(Content);
		} else { // иначе отправляем пустой результат
			sendResult();
		}
	}

	private byte[] getSchemeSize(TaggedReader reqReader)
			throws InformException, IOException, TaggedReaderException, Exception {

		ByteArrayOutputStream out;
		byte[] Content = null;
		long schemeSize = 0;
		double schemeDate = 0.0;
		TaggedWriter writer;

		if (getNodeID() > 0) {
			if (Ini.libraryMode == false) {
				schemeSize = MtdEngine.getValidNode(getNodeID()).getRealNode().getContentSize();
			}
		} else {
			// location: table id, record id, field id
			byte[] locationData = new byte[20];
			// The location is 20 little-endian bytes: table id as a double at offset 0, record id
			// as a double at offset 8 and field id as an int at offset 16.
			reqReader.get(1, locationData, locationData.length);

			double tableID = LittleEndian.getDouble(locationData, 0);
			double recordID = LittleEndian.getDouble(locationData, 8);
			int fieldID = LittleEndian.getInt(locationData, 16);
			int dateFieldID = 0;
			// Moves past the location tag. If the next tag is 49, it holds keep settings whose
			// scheme date field id picks the date column; otherwise dateFieldID stays 0.
			reqReader.skipNextTag();
			if (reqReader.getCurrentTag() == 49) { // keep settings
				SchemeKeepSettings NewKeepSettings = new SchemeKeepSettings(
						reqReader.getSubStreamReader());
				if (NewKeepSettings != null)
					dateFieldID = NewKeepSettings.getSchemeDate();
			}
			ConnectionManager dbMgr = new ConnectionManager(null, "rq:SchemeSizeRequest");
			try {
				SchemesManager.SchemeSizeDate SizeDate = SchemesManager.getBlobSchemeSize(null, dbMgr,
						tableID, recordID, fieldID, dateFieldID);
				schemeSize = SizeDate.schemeSize;
				schemeDate = SizeDate.schemeDate;
			} finally {
				// The connection is released even when the lookup throws.
				dbMgr.release();
			}
		}
		out = new ByteArrayOutputStream();
		writer = new TaggedWriter(out);
		// The long size is narrowed to 32 bits for the reply, and on the node path the date stays
		// 0.0.
		writer.putInt32(15, (int) schemeSize);
		writer.putDouble(17, schemeDate);
		writer.flush();

		Content = out.toByteArray();
		return Content;
	}
}
