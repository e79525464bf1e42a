/*
 * Handles a request whose body carries raw bytes, converting them with ExcelParser into a
 * DiagramTable and sending that back as a blob. execute reads the bytes through getContent,
 * releasing the connection manager even if reading throws. It reports each stage with
 * putRequestStateText. Missing input or an empty blob ends with an empty sendResult() instead of
 * data.
 */
package inform.agent.schemes;

import inform.adt.taggedio.TaggedReader;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.ConnectionManager;

public class ParseExcelBinary extends Request {
	public ParseExcelBinary(RequestHeader rq) {
		super(rq, RequestDuration.NORMAL);
	}

	@Override
	public void execute() throws Throwable {
		TaggedReader reqReader = createRequestContentReader();
		
		ConnectionManager dbMgr = new ConnectionManager(null, "rq:ParseExcelBinary");

		byte[] content;
		try {
			putRequestStateText("Получение данных");
			content = getContent(dbMgr, reqReader);
		} finally {
			dbMgr.release();
		}
		
		putRequestStateText("Данные получены");
		
		if (content == null)
		{
			sendResult();
			return;
		}
		
		putRequestStateText("Парсинг");
		ExcelParser converter = new ExcelParser();
		DiagramTable DT = converter.convertToDiagramTable(content);
		
		putRequestStateText("Парсинг в формат схемы");
		byte[] contentToSend = DiagramTable.diagramTableToBlob(DT);
		if (contentToSend.length == 0)
		{
			sendResult();
			return;
		}
		
		putRequestStateText("Отправка");
		sendResult(contentToSend);
	}
	
	private byte[] getContent(ConnectionManager dbMgr, TaggedReader reqReader)
			throws Exception {
		byte[] content = null;

		// Only a first tag of 1 carrying a non-empty raw block is accepted; an empty request, any
		// other tag or an empty block yields null.
		if (!reqReader.next()) {
			return null;
		}
		
		if (reqReader.getCurrentTag() == 1) {
			content = reqReader.getRaw();
			if (content == null || content.length == 0) {
				return null;
			}
		}
		else
		{
			return null;
		}

		return content;
	}
	
}
