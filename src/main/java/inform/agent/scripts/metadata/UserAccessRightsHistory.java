/*
 * Lets scripts query the history of user access-right changes. Scripts set beginDate and,
 * optionally, endDate and userID, call execute, then read the records from entities. execute
 * builds a filter and fetches histories either for every node returned by
 * GetUserAccessRightsHistory.getNodes or for the single given user id. fillHistory turns each role
 * modification into an entity. Results accumulate across calls until clear empties the list.
 */
package inform.agent.scripts.metadata;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleList;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.mtd.request.GetUserAccessRightsHistory;
import inform.agent.scripts.SSContext;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.mozilla.javascript.ScriptableObject;

public class UserAccessRightsHistory extends ScriptableObject {
    private static String[] availJSFunctionsNames = {"execute", "clear"};
    private static String[] jsRWProperties = {"beginDate","endDate","userID"};
	private static String[] jsRProperties = {"entities"};

	/**
	 * -1 marks an unset value: beginDate must be set before execute, an unset endDate means the
	 * current time, and an unset userID means all nodes.
	 */
	private double beginDate = -1;
    private double endDate = -1;
    private double userID = -1;
	private UserAccessRightsHistoryList entities = new UserAccessRightsHistoryList();
	public final SSContext ssContext;
	
	
	UserAccessRightsHistory(SSContext ssContext) {
		this.ssContext = ssContext;
		defineFunctionProperties(availJSFunctionsNames, getClass(), 0);
		// Attribute 0 makes these properties writable from scripts, while entities is registered
		// with attribute 1 as read-only.
		for (String propertyName : jsRWProperties)
		    defineProperty(propertyName, getClass(), 0);
        for (String propertyName : jsRProperties)
            defineProperty(propertyName, getClass(), 1);
	}
	
	@Override
	public String getClassName() {
		return "UserAccessRightsHistoryObject";
	}
	
	public double getBeginDate() {
        return beginDate;
    }
	
	public void setBeginDate(double beginDate) {
        this.beginDate = beginDate;
    }
	
	public double getEndDate() {
        return endDate;
    }

    public void setEndDate(double endDate) {
        this.endDate = endDate;
    }
    
    public double getUserID() {
        return userID;
    }
    public void setUserID(double userId) {
        this.userID = userId;
    }

    public UserAccessRightsHistoryList getEntities() {
        return entities;
    }
    
    public void clear() throws InformException, SQLException, IOException, TaggedReaderException {
        entities.entities.clear();
    }

    public void execute() throws InformException, SQLException, IOException, TaggedReaderException {
        if(beginDate == -1) {
            throw new InformException("Не задана начальная дата!");
        }
        GetUserAccessRightsHistory.UserAccessRightsHistorFilter filter = new GetUserAccessRightsHistory.UserAccessRightsHistorFilter();
        filter.userId = userID;
        // Script date values are converted through DateTime.toUnixTime into Timestamps for the
        // filter.
        filter.startDate = new Timestamp(DateTime.toUnixTime(beginDate));
        Timestamp endTimestamp = endDate == -1 ? new Timestamp(System.currentTimeMillis()) : new Timestamp(DateTime.toUnixTime(endDate));
        filter.endDate = endTimestamp;
        // With no user id, a history is fetched for each node the filter yields; otherwise the
        // user id itself is passed as the node id.
        if(filter.userId == -1) {
            DoubleList nodes = GetUserAccessRightsHistory.getNodes(ssContext, filter);
            for(Cursor.Double c : nodes) {
                fillHistory(GetUserAccessRightsHistory.getNodeAccessRightsHistory(ssContext, c.value, filter, false));
            }
        } else {
            fillHistory(GetUserAccessRightsHistory.getNodeAccessRightsHistory(ssContext, filter.userId, filter, false));
        }
    }

    private void fillHistory(GetUserAccessRightsHistory.UserARsHistory hist) {
        // A null history adds nothing; otherwise one entity is added per modification, and all of
        // them share the same history object.
        if(hist == null) {
            return;
        }
        for(GetUserAccessRightsHistory.RoleModification mod : hist.mods) {
            entities.entities.add(new UserAccessRightsHistoryEntity(hist, mod));
        }
    }
}
