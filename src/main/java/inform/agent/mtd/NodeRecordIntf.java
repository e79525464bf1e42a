/*
 * Setter contract for filling a node record field by field, implemented by NodeRecord. Only the
 * two byte-array setters declare InformException, though NodeRecord's versions throw nothing.
 */
package inform.agent.mtd;

import inform.adt.InformException;

public interface NodeRecordIntf 
{
	void setType(int type);

	void setRawAttributes(byte[] rawAttributes) throws InformException;
	void setApplicationId(double applicationId);
	void setApplicationTime(long applicationTime);
	void setCreationTime(long creationTime);
	void setDescription(String description);
	void setIdentName(String identName);
	void setModificationAttributeTime(long modificationAttributeTime);
	void setSessionId(double sessionId);
	void setModificationContentTime(long modificationContentTime);
	void setModificationUserId(double modificationUserId);
	void setName(String name);
	void setOrderNo(int orderNo);
	void setOwnerId(double ownerId);
	void setParentId(double parentId);
	
	void setContentAttr(byte[] raw) throws InformException;
	
	/**
	 * NodeRecord.clear resets replId and replNodeId to -1 and 0.
	 */
	void setReplId(double replId);
	void setReplNodeId(double replNodeId);
}
