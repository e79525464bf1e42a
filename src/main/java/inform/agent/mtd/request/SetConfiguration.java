/*
 * Saves the request content as a per-user configuration blob for the request node and a
 * configuration type, updating the existing row or inserting a new one. The type comes from tag 1
 * of the extra params and is 0 when absent. The update and the insert share one metabase
 * connection and commit together.
 */
package inform.agent.mtd.request;

import inform.adt.taggedio.TaggedReader;
import inform.agent.Core;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.mtd.MetadataNodeReader;

public class SetConfiguration extends Request {

    public SetConfiguration(RequestHeader rq) {
        super(rq, RequestDuration.NORMAL);
    }

    private int confType = 0;

    void parseExtraParams() throws Throwable {
        TaggedReader reader = createRequestExtraParamsReader();
        while (reader.next()) {
            switch (reader.getCurrentTag()) {
                case 1:
                    confType = reader.getInt();
                    break;
            }
        }
    }

    @Override
    public void execute() throws Throwable {
        Connector.Metabase db = new Connector.Metabase();
        try {
            parseExtraParams();
            double nodeId = rq.nodeId;
            double userId = getUserID();
            byte[] confContent = getRequestContent();
            PreparedStatement stmt = db.connection().prepareStatement("SetConfiguration",
                    "UPDATE " + MetadataNodeReader.mtdConfTableName +
                    " SET conf_content=? WHERE conf_user=? AND node_id=? AND conf_type=?");
            try {
                stmt.setBlob(1, confContent);
                stmt.setDouble(2, userId);
                stmt.setDouble(3, nodeId);
                stmt.setInt(4, confType);
                int uc = stmt.executeUpdate(null);
                // No row exists yet for this user, node and type, so one is inserted with a new id
                // from Core.generateId.
                if (uc == 0) {
                    // The update statement is closed before the variable is reused; the finally
                    // block then closes the insert statement.
                    stmt.close();
                    stmt = db.connection().prepareStatement("SetConfiguration",
                            "INSERT INTO " + MetadataNodeReader.mtdConfTableName +
                            "(id, conf_user, node_id, conf_type, conf_content) VALUES(?,?,?,?,?)");
                    double recId = Core.generateId();
                    stmt.setDouble(1, recId);
                    stmt.setDouble(2, userId);
                    stmt.setDouble(3, nodeId);
                    stmt.setInt(4, confType);
                    stmt.setBlob(5, confContent);
                    stmt.executeUpdate(null);
                }
            } finally {
                stmt.close();
            }
            // Commit runs only after the update or insert succeeds; an exception skips it and
            // db.close still runs.
            db.commit();
        } finally {
            db.close();
        }
    }

}
