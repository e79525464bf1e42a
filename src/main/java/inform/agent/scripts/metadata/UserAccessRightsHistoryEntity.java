/*
 * Presents one role modification, together with the node history it belongs to, as a read-only
 * script object. Node id, type and name come from the shared history; time, user, role, operation
 * and comment come from the modification.
 */
package inform.agent.scripts.metadata;

import inform.agent.mtd.request.GetUserAccessRightsHistory;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;

import org.mozilla.javascript.ScriptableObject;

public class UserAccessRightsHistoryEntity extends ScriptableObject {
    private static final String[] jsRProperties = {"nodeId", "nodeType", "time", "user", "role", "operation", "nodeName", "comment"};
    
    private final GetUserAccessRightsHistory.UserARsHistory hist;
    private final GetUserAccessRightsHistory.RoleModification mod;

    UserAccessRightsHistoryEntity(GetUserAccessRightsHistory.UserARsHistory hist, GetUserAccessRightsHistory.RoleModification mod) {
        this.hist = hist;
        this.mod = mod;
        // Attribute 1 registers each name as read-only; getters are found by name, so "role" reads
        // mod.group and "user" reads mod.modUserId.
        for (String propertyName : jsRProperties)
            defineProperty(propertyName, getClass(), 1);
    }

    /**
     * Java serialization of this object is blocked by throwing NotSerializableException.
     */
    private void writeObject(ObjectOutputStream s) throws IOException {
        throw new NotSerializableException("Сериализация объекта inform.agent.scripts.metadata.UserAccessRightsHistoryEntity запрещена");
    }
    
    private void readObject(ObjectOutputStream s) throws IOException {
        throw new NotSerializableException("Сериализация объекта inform.agent.scripts.metadata.UserAccessRightsHistoryEntity запрещена");
    }
    
    @Override
    public String getClassName() {
        return "UserAccessRightsHistoryEntity";
    }
    
    public double getNodeId() {
        return hist.nodeId;
    }

    public int getNodeType() {
        return hist.nodeType;
    }

    public int getOperation() {
        return mod.operation;
    }
    
    public double getRole() {
        return mod.group;
    }
    
    public double getTime() {
        return mod.modTime;
    }
    
    public double getUser() {
        return mod.modUserId;
    }
    
    public String getNodeName() {
        return hist.nodeName;
    }
    
    /**
     * A null comment is returned as an empty string, so scripts always get a string.
     */
    public String getComment() {
        return mod.comment == null ? "" : mod.comment;
    }
}
