/*
 * Exports a stored or supplied scheme into a requested file format and returns the produced bytes
 * as the request result. execute opens a ConnectionManager, runs exportScheme inside try/finally
 * so the manager is released even if export throws, and only then sends the reply; a null result
 * becomes an empty reply. exportScheme reads the tagged request in a fixed order: a scheme source,
 * then the format code under tag 102, then an optional page id, and finally dispatches to the
 * matching writer.
 */
package inform.agent.schemes;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.mtd.MtdEngine;
import inform.agent.srv.ProxyConverterService;

import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class SchemeExportRequest extends Request
{
	public SchemeExportRequest(RequestHeader rq)
	{
		super(rq, RequestDuration.COMPLEX);
	}

	@Override
	public void execute() throws Throwable
	{
		TaggedReader req_reader = createRequestContentReader();
		// One manager serves both scheme loading and the writers, which receive it in
		// saveToStream, so it must stay open until exportScheme returns.
		ConnectionManager dbMgr = new ConnectionManager(null, "rq:SchemeExportRequest");

		byte[] result = null;
		try {
			putRequestStateText("загрузка схемы");
			result = exportScheme(dbMgr, req_reader);
		} finally {
			dbMgr.release();
		}
		putRequestStateText("отправка результата");
		if (result != null)
			sendResult(result);
		else
			sendResult();
	}

	private byte[] exportScheme(ConnectionManager dbMgr, TaggedReader req_reader) throws InformException, IOException, TaggedReaderException, Exception {
		Scheme scheme = null;
		
		byte[] content = null;
		if (!req_reader.next())
			return null;
		// Scheme source is either raw content (103), a database location (1), or, for any other
		// first tag, the node of the request itself; in that last case the first tag read must
		// already be the format code 102.
		if (req_reader.getCurrentTag() == 103) {
			// scheme content is passed in the request itself
			if (!req_reader.next())
				return null;
			content = req_reader.getRaw();
			// Empty or missing content ends the export with an empty reply instead of an error.
			if (content == null || content.length == 0 )
				return null;
			SchemeKeepSettings keepSettings = null;
			if (req_reader.getNextTag() == 49) { // KeepSettings:
				keepSettings = new SchemeKeepSettings(req_reader.getSubStreamReader());
				if (!req_reader.next())
					return null;
			} 
			scheme = SchemesManager.getScheme(getNodeID(), content, dbMgr.getSSHost(), keepSettings);
		} else {
			if (req_reader.getCurrentTag() == 1) {
				// scheme location: table id, record id, field id
				byte [] locationData = new byte[20];
				// Location is 20 little-endian bytes: bytes 0–7 table id (double), 8–15 record id
				// (double), 16–19 field id (int).
				req_reader.get(1, locationData, locationData.length);
				double tableID = LittleEndian.getDouble(locationData, 0); 
				double recordID = LittleEndian.getDouble(locationData, 8);
				int fieldID = LittleEndian.getInt(locationData, 16);
				SchemeKeepSettings keepSettings = null;
				int dateFieldID = 0;
				if (req_reader.getNextTag() == 49) { // KeepSettings:
					keepSettings = new SchemeKeepSettings(req_reader.getSubStreamReader());
					// The date field stays 0 unless keep settings are supplied.
					dateFieldID = keepSettings.getSchemeDate();
					if (!req_reader.next())
						return null;
				} 
				scheme = SchemesManager.getScheme(null, dbMgr, tableID, recordID, fieldID, dateFieldID, false, true, keepSettings);
			} else
				if (getNodeID() > 0d && !Ini.libraryMode) {
					scheme = SchemesManager.getScheme(MtdEngine.getValidNode(getNodeID()).getRealNode(), false, dbMgr.getSSHost(), null);
				}
			// Only schemes loaded from the database or node are checked here; a scheme that is
			// missing, has revision 0 or less, or is not ordered yields an empty reply.
			if (scheme == null  || scheme.getRevision().get() <= 0 || !scheme.schemeOrdered())
				return null;
		}
		if (req_reader.getCurrentTag() != 102)
			return null;
		int ext = req_reader.getInt();

		if (req_reader.getNextTag() == 106) { //exportPageId
			// Page id is set on the scheme object before any writer runs.
			scheme.exportPageId = req_reader.getDouble();
		}
		
		putRequestStateText("формирование результата");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		switch (ext) {
		case 0:
			scheme.saveAll(out, null, true, false, false);
			break;
		case 1:
			{
				DxfWriter dxfWriter = new DxfWriter(scheme);
				dxfWriter.saveToStream(dbMgr, out);				
			}
			break;
		case 2:
			{
				SvgWriter svgWriter = new SvgWriter(scheme);
				svgWriter.saveToStream(dbMgr, out);
			}
			break;
		case 3:
			{
				PdfWriter pdfWriter = new PdfWriter(scheme);
				pdfWriter.saveToStream(dbMgr, out);				
			}
			break;
		case 4:
			{
				MifWriter mifWriter = new MifWriter(scheme);
				mifWriter.saveToStream(dbMgr, out);				
			}
			break;
		case 5:
			{
				VsdxWriter vsdxWriter = new VsdxWriter(scheme);
				vsdxWriter.saveToStream(dbMgr, out);				
			}
			break;
		case 7:
			//old format: VSDX -> VSD
			{
				VsdxWriter vsdxConverter = new VsdxWriter(scheme);
				vsdxConverter.saveToStream(dbMgr, out);				
				byte[] vsdxfile = out.toByteArray();
				return ProxyConverterService.convertVSDXtoVSD(this, vsdxfile);
			}
		case 8:
			{
				SvgWriter svgzWriter = new SvgWriter(scheme);
				// SvgWriter finishes the gzip stream, so out holds the whole compressed file.
				svgzWriter.saveToStream(dbMgr, new GZIPOutputStream(out));				
			}
			break;
		case 13:
		case 14:
		case 15:
			{
				OdgWriter odfWriter = new OdgWriter(scheme);
				// Codes 13, 14 and 15 share OdgWriter; the extra flag is true only for 15.
				odfWriter.saveToStream(dbMgr, out, ext == 15);				
			}
			break;
		default:
			// Unrecognised codes, including 6 and 9–12, fail the whole request with the code in
			// the message.
			throw new InformException("Неизвестный формат("+ext+") для импорта схемы");
		}
		return out.toByteArray();
	}
}
