/*
 * Read-only, index-addressable script view of access-rights history entities, filled directly
 * through the public entities list by UserAccessRightsHistory.
 */
package inform.agent.scripts.metadata;

import java.util.ArrayList;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class UserAccessRightsHistoryList extends ScriptableObject {
	private static String[] jsRProperties = {"count"};

    UserAccessRightsHistoryList() {
        for (String propertyName : jsRProperties)
            defineProperty(propertyName, getClass(), 1);
    }

	public ArrayList<UserAccessRightsHistoryEntity> entities = new ArrayList<UserAccessRightsHistoryEntity>();

	@Override
	public String getClassName() {
		return "UserAccessRightsHistoryList";
	}
	
	@Override
	public Object get(int index, Scriptable start) {
		if (index < entities.size())
			return entities.get(index);
		else
			return super.get(index, start);
	}
	
	/**
	 * Backs the read-only "count" property.
	 */
	public int getCount() {
		return entities.size();
	}
	
}
