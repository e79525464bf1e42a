/*
 * Serves a request to open a scheme and reply with its serialized bytes. execute builds a reader
 * over the request content and a connection manager, then calls openScheme. It releases the
 * manager in a finally block before sending the result. openScheme finds the scheme either by a
 * positive node ID or by a table, record and field location read from the request. It then either
 * returns stored content directly or serializes a loaded scheme object, optionally in sorted
 * order.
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

import java.io.IOException;

/**
 * Запрос на открытие схемы
 */
public class SchemeOpenRequest extends Request {

    public static final int TAG_REQ_OPEN_SCHEME_DEBUG_PARAMS = 5;
    public static final int TAG_REQ_OPEN_SCHEME_DEBUG_PARAMS_SORTED = 1;

    /**
     * The request is registered with the COMPLEX duration class.
     */
    public SchemeOpenRequest(RequestHeader rq) {
        super(rq, RequestDuration.COMPLEX);
    }

    @Override
    public void execute() throws Throwable {
        byte[] Content;
        TaggedReader reqReader = createRequestContentReader();
        ConnectionManager dbMgr = new ConnectionManager(null, "rq:SchemeOpenRequest");
        try {
            this.putRequestStateText("загрузка схемы");
            Content = openScheme(dbMgr, reqReader);
        } finally {
            // Runs even when openScheme throws, so the connection is returned before any result is
            // sent, and sending does not use it.
            dbMgr.release();
        }
        this.putRequestStateText("отправка результата");
        // When openScheme yields null, the no-argument sendResult overload is used instead of
        // sending content.
        if (Content != null) {
            sendResult(Content);
        } else {
            sendResult();
        }
    }

    private byte[] openScheme(ConnectionManager dbMgr, TaggedReader reqReader) throws InformException, IOException, TaggedReaderException, Exception {
        byte[] Content = null;
        Scheme scheme = null;
        boolean NeedParse = true;
        boolean isSorted = false;
        if (getNodeID() > 0) {//Открытие по узлу.
            // In library mode, scheme stays null, so NeedParse becomes false and the stored
            // content is read by node ID.
            if (!Ini.libraryMode) {
                scheme = SchemesManager.getScheme(MtdEngine.getValidNode(getNodeID()).getRealNode(), false, dbMgr.getSSHost(), null);
            }
            // Serialization is used only when a scheme object exists, its revision is above zero
            // and schemeOrdered returns true. For example, a loaded scheme at revision 0 falls
            // through to SchemesManager.openScheme.
            NeedParse = (scheme != null) && (scheme.getRevision().get() > 0) && scheme.schemeOrdered();
            if (!NeedParse) {
                Content = SchemesManager.openScheme(getNodeID());
            }
        } else {
            // таблица, запись (double) и поле (int)
            byte[] locationData = new byte[5 * 4];
            reqReader.get(1, locationData, locationData.length);
            double tableID = LittleEndian.getDouble(locationData, 0);
            double recordID = LittleEndian.getDouble(locationData, 8);
            int fieldID = LittleEndian.getInt(locationData, 16);
            int dateFieldID = 0;
            // параметры обработки конфликтов
            SchemeKeepSettings NewKeepSettings = null;
            // Tag 49 is optional. When it is present, its sub-stream gives keep settings whose
            // scheme date field narrows the lookup. Otherwise dateFieldID stays 0 and the settings
            // stay null.
            if (reqReader.getNextTag() == 49) {
                NewKeepSettings = new SchemeKeepSettings(reqReader.getSubStreamReader());
                if (NewKeepSettings != null) {
                    dateFieldID = NewKeepSettings.getSchemeDate();
                }
            }
            scheme = SchemesManager.getScheme(null, dbMgr, tableID, recordID, fieldID, dateFieldID, false, true, NewKeepSettings);
            NeedParse = (scheme != null) && (scheme.getRevision().get() > 0) && scheme.schemeOrdered();
            if (!NeedParse) {
                Content = SchemesManager.openScheme(null, dbMgr, tableID, recordID, fieldID);
            }
        }
        // Debug parameters are read after the location block and the optional tag 49, so they are
        // handled only in that position. Sub-tags other than 1 are skipped.
        if (reqReader.getNextTag() == TAG_REQ_OPEN_SCHEME_DEBUG_PARAMS) {
            TaggedReader subReader = reqReader.getSubStreamReader();
            while (subReader.next()) {
                switch (subReader.getCurrentTag()) {
                    case TAG_REQ_OPEN_SCHEME_DEBUG_PARAMS_SORTED:
                        isSorted = true;
                        break;
                }
            }
        }
        if (NeedParse) {
            this.putRequestStateText("формирование результата");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // isSorted affects only this serialization path; stored content returned directly is
            // not reordered.
            scheme.saveAll(out, null, true, false, isSorted);
            Content = out.toByteArray();
        }
        return Content;
    }
}
