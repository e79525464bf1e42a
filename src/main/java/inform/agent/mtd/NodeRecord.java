/*
 * Holds one metadata node's row as plain fields: numeric ids kept as doubles, names and
 * description, timestamps as longs, and raw attribute and content bytes. Setters replace null
 * strings with empty ones, so name, identName and description are never null. isSame relies on
 * that when it compares identity, placement, naming, order and attribute bytes. clear returns a
 * record to near its initial defaults for reuse. The attribute bytes are read back through a
 * TaggedReader built on demand.
 */
package inform.agent.mtd;

import inform.adt.taggedio.TaggedReader;
import inform.agent.mtd.request.NodeStatus;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

public class NodeRecord implements NodeRecordIntf 
{
	/* Constructor. */

	public NodeRecord()
	{
		
	}
	
	/**
	 * Keeps the given status, and every other field takes its declared default. Status has no
	 * setter and clear leaves it alone, so it stays fixed for the record's life.
	 */
	public NodeRecord(NodeStatus status)
	{
		this.status = status;
	}
	
	/**
	 * Copies every field except status, which stays null in the copy. Byte arrays are shared, not
	 * cloned, so changing an array's contents in one record shows in the other, while replacing
	 * the array through a setter does not.
	 */
	public NodeRecord(NodeRecord r) 
	{
		id = r.id;
		parentId = r.parentId;
		type = r.type;
		name = r.name;
		identName = r.identName;
		description = r.description;
		ownerId = r.ownerId;
		orderNo = r.orderNo;
		creationTime = r.creationTime;
		modificationAttributeTime = r.modificationAttributeTime;
		modificationContentTime = r.modificationContentTime;
		modificationUserId = r.modificationUserId;
		applicationTime = r.applicationTime;
		applicationId = r.applicationId;
		sessionId = r.sessionId;
		rawAttributes = r.rawAttributes;
		contentAttr = r.contentAttr;
		rawContent = r.rawContent;
		dslContent = r.dslContent;
		replId = r.replId;
		replNodeId = r.replNodeId;
	}
	
	public byte[] getRawAttributes() 
	{
		return rawAttributes;
	}

	public void setRawAttributes(byte[] raw) 
	{
		rawAttributes = raw;
	}
	
	public byte[] getContentAttr()
	{
		return contentAttr;
	}

	public void setContentAttr(byte[] raw)
	{
		contentAttr = raw;
	}

	public byte[] getRawContent() 
	{
		return rawContent;
	}
	
	public String getDslContent()
	{
		return dslContent;
	}

	/**
	 * Sets the raw bytes and the DSL text together; neither has a setter of its own.
	 */
	public void setContent(byte[] raw, String dsl)
	{
		rawContent = raw;
		dslContent = dsl;
	}

	public boolean isAttributesEmpty()
	{
		return null == rawAttributes || 0 == rawAttributes.length;
	}

	/**
	 * Wraps the attribute bytes in a new stream on each call, so every reader starts at the first
	 * byte. rawAttributes must be non-null, because ByteArrayInputStream throws
	 * NullPointerException on null; isAttributesEmpty tells whether bytes are present.
	 */
	public TaggedReader createAttributesReader() {
		ByteArrayInputStream bs = new ByteArrayInputStream(rawAttributes);
		return new TaggedReader(bs);
	}

	public double getApplicationId() 
	{
		return applicationId;
	}

	public void setApplicationId(double applicationId) 
	{
		this.applicationId = applicationId;
	}

	public long getApplicationTime() 
	{
		return applicationTime;
	}

	public void setApplicationTime(long applicationTime) 
	{
		this.applicationTime = applicationTime;
	}

	public long getCreationTime() 
	{
		return creationTime;
	}

	public void setCreationTime(long creationTime) 
	{
		this.creationTime = creationTime;
	}

	public String getDescription() 
	{
		return description;
	}

	public void setDescription(String description) 
	{
		if (null == description)
			description = "";
		this.description = description;
	}

	public double getId() 
	{
		return id;
	}

	public void setId(double id) 
	{
		this.id = id;
	}

	public String getIdentName() 
	{
		return identName;
	}

	public void setIdentName(String identName) 
	{
		if (null == identName)
			identName = "";
		this.identName = identName;
	}

	public long getModificationAttributeTime() 
	{
		return modificationAttributeTime;
	}

	public void setModificationAttributeTime(long modificationAttributeTime)
	{
		this.modificationAttributeTime = modificationAttributeTime;
	}

	public double getSessionId() 
	{
		return sessionId;
	}

	public void setSessionId(double sessionId) 
	{
		this.sessionId = sessionId;
	}

	public long getModificationContentTime() 
	{
		return modificationContentTime;
	}

	public void setModificationContentTime(long modificationContentTime) 
	{
		this.modificationContentTime = modificationContentTime;
	}

	public double getModificationUserId() 
	{
		return modificationUserId;
	}

	public void setModificationUserId(double modificationUserId) 
	{
		this.modificationUserId = modificationUserId;
	}

	public String getName() 
	{
		return name;
	}

	public void setName(String name) 
	{
		if (null == name)
			name = "";
		this.name = name;
	}

	public int getOrderNo() 
	{
		return orderNo;
	}

	public void setOrderNo(int orderNo) 
	{
		this.orderNo = orderNo;
	}

	public double getOwnerId() 
	{
		return ownerId;
	}

	public void setOwnerId(double ownerId) 
	{
		this.ownerId = ownerId;
	}

	public double getParentId() 
	{
		return parentId;
	}

	public void setParentId(double parentId) 
	{
		this.parentId = parentId;
	}

	public int getType() 
	{
		return type;
	}

	public void setType(int type) 
	{
		this.type = type;
	}
	
	/**
	 * Compares only id, parentId, type, name, identName, description, orderNo and attribute bytes.
	 * Owner, timestamps, session, application, content and repl fields are ignored, so two records
	 * that differ only in modification time count as the same. Arrays.equals treats two null
	 * attribute arrays as equal.
	 */
	public boolean isSame(NodeRecord r)
	{
		if (r.id != id)
			return false;

		if (r.parentId != parentId)
			return false;

		if (r.type != type)
			return false;

		if (!r.name.equals(name))
			return false;

		if (!r.identName.equals(identName))
			return false;

		if (!r.description.equals(description))
			return false;

		if (r.orderNo != orderNo)
			return false;

		if (!Arrays.equals(r.rawAttributes, rawAttributes))
			return false;

		return true;
	}

	/**
	 * Resets to the field defaults except replId, which becomes -1 where its initializer gives 0;
	 * status is left as it is.
	 */
	public void clear() 
	{
		id = -1.0;
		parentId = 0.0;
		type = -1;
		name = "";
		identName = "";
		description = "";
		ownerId = 0.0;
		orderNo = 0;
		creationTime = 0;
		modificationAttributeTime = 0;
		modificationContentTime = 0;
		modificationUserId = 0.0;
		applicationTime = 0;
		applicationId = 0.0;
		sessionId = 0.0;
		rawAttributes = null;
		rawContent = null;
		dslContent = null;
	    contentAttr = null;
	    replId = -1;
	    replNodeId = 0;
	}
	
	public NodeStatus getStatus()
	{
		return status;
	}
	
	public double getReplId() 
	{
		return replId;
	}

	public void setReplId(double replId) 
	{
		this.replId = replId;
	}

	public double getReplNodeId() 
	{
		return replNodeId;
	}

	public void setReplNodeId(double replNodeId) 
	{
		this.replNodeId = replNodeId;
	}
	private double id = -1.0;
	private double parentId = 0.0;
	private int type = -1;
	private String name = "";
	private String identName = "";
	private String description = "";
	private double ownerId = 0.0;
	private int orderNo = 0;
	private long creationTime = 0;
	private long modificationAttributeTime = 0;
	private long modificationContentTime = 0;
	private double modificationUserId = 0.0;
	private long applicationTime = 0;
	private double applicationId = 0.0;
	private double sessionId = 0.0;
	private byte[] rawAttributes = null;
	private byte[] rawContent = null;
	private String dslContent = null;
    private NodeStatus status = null;
    private byte[] contentAttr = null;
    private double replId = 0;
    private double replNodeId = 0;
}
