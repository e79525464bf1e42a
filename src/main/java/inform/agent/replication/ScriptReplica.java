/*
 * Script-visible object with class name "Replica" that collects replication settings as properties
 * and runs one replication with them when execute is called. execute chooses the channel: blob
 * when blobReplica is set, otherwise a file channel when fileName is non-empty, otherwise a
 * network channel that uses loginID. It then copies the collected options onto a Replication and
 * records its size and id. Constants are loaded per channel on first read and cached until the
 * channel changes. Options stored in the source node's content are read once by loadProps and are
 * read again after the source id changes.
 */
package inform.agent.replication;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Core;
import inform.agent.CoreConsts;
import inform.agent.NodeType;
import inform.agent.ServerSideHost;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.request.GetActualConstantsForAccount;
import inform.agent.scripts.Constants;
import inform.agent.scripts.SSContext;
import inform.common.SmartScriptableObject;

import java.io.IOException;

import org.mozilla.javascript.Scriptable;

public class ScriptReplica extends SmartScriptableObject
{
	
	public final SSContext ssContext;
	private final ServerSideHost ssHost;
	
	public ScriptReplica(Scriptable aScope, ServerSideHost ssHost, SSContext ssContext)
	{
		setParentScope(aScope);
		this.ssHost = ssHost;
		this.ssContext = ssContext;
	}
	
	@Override
	public String getClassName()
	{
		return "Replica";
	}

	/**
	 * Both getChanelID and getChannelID read and write the same channelId field, so scripts may
	 * use either spelling.
	 */
	@PropertyTag
	public double getChanelID()
	{
		return     channelId;
	}

	public void setChanelID(double anID)
	{
		// Dropping the cached constants makes the next getConstants call load them for the new
		// channel.
		if(     channelId != anID) constants = null;
		this.   channelId  = anID;
	}

	@PropertyTag
	public double getChannelID()
	{
		return     channelId;
	}

	public void setChannelID(double anID)
	{
		if(     channelId != anID) constants = null;
		this.   channelId  = anID;
	}
	
	@PropertyTag
	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String aFileName)
	{
		fileName = aFileName;
	}

	@PropertyTag
	public double getSourceID()
	{
		return     sourceNodeId;
	}

	public void setSourceID(double anID)
	{
		// Clearing propsLoaded makes the next loadProps call read the new node's content.
		if(     sourceNodeId != anID) propsLoaded = false;
		this.   sourceNodeId  = anID;
	}

	@PropertyTag
	public String getAgentName()
	{
		return agentName;
	}

	public void setAgentName(String anAgentName)
	{
		agentName = anAgentName;
	}
	
	@PropertyTag
	public double getLoginID()
	{
		return     userId;
	}

	public void setLoginID(double anId)
	{
		this.   userId  = anId;
	}
	
	@PropertyTag
	public boolean getCancelIfNoData()
	{
		return cancelIfNoData; 
	}

	public void setCancelIfNoData(boolean aCancelIfNoData)
	{
		cancelIfNoData = aCancelIfNoData;
	}

	@PropertyTag
	public boolean getEnableAudit()
	{
		return enableAudit; 
	}

	public void setEnableAudit(boolean anEnableAudit)
	{
		enableAudit = anEnableAudit;
	}

	@PropertyTag
	public boolean getFullReplica()
	{
		// Reports true when syncMetadata alone is set, matching execute, which turns on full
		// replica for either flag.
		return fullReplica || syncMetadata; 
	}

	public void setFullReplica(boolean aFullReplica)
	{
		fullReplica = aFullReplica;
	}

	@PropertyTag
	public boolean getUseFieldChanges()
	{
		return useFieldChanges; 
	}

	public void setUseFieldChanges(boolean anUseFieldChanges)
	{
		useFieldChanges = anUseFieldChanges;
	}

	@PropertyTag
	public boolean getSyncMetadata()
	{
		return syncMetadata; 
	}

	public void setSyncMetadata(boolean anSyncMetadata)
	{
		syncMetadata = anSyncMetadata;
	}

	@PropertyTag
	public boolean getReplaceData()
	{
		return replaceData; 
	}

	public void setReplaceData(boolean aReplaceData)
	{
		replaceData = aReplaceData;
	}
	
	@PropertyTag
	public String getServerName()
	{
		return serverName;
	}

	public void setServerName(String anServerName)
	{
		serverName = anServerName;
	}
	
	@PropertyTag
	public String getLogin()
	{
		return remoteLogin;
	}

	public void setLogin(String aLogin)
	{
		remoteLogin = aLogin;
	}
	
	@PropertyTag
	public String getPassword()
	{
		return remotePassword;
	}

	public void setPassword(String aLogin)
	{
		remotePassword = aLogin;
	}
	
	@PropertyTag
	public double getBackReceivingID()
	{
		return     backReceivingId;
	}

	public void setBackReceivingId(double anId)
	{
		this.   backReceivingId  = anId;
	}

	@PropertyTag
	public double getReceivingID()
	{
		return     receivingId;
	}

	public void setReceivingId(double anId)
	{
		this.   receivingId  = anId;
	}

	@PropertyTag
	public double getSliceDateBegin()
	{
		return     sliceDateBegin;
	}

	public void setSliceDateBegin(double aSliceDateBegin)
	{
		this.   sliceDateBegin = aSliceDateBegin;
	}

	@PropertyTag
	public double getSliceDateEnd()
	{
		return     sliceDateEnd;
	}

	public void setSliceDateEnd(double aSliceDateEnd)
	{
		this.   sliceDateEnd = aSliceDateEnd;
	}

	@PropertyTag
	public boolean getBlobReplica()
	{
		return blobReplication; 
	}

	public void setBlobReplica(boolean aBlobReplication)
	{
		blobReplication = aBlobReplication;
	}	
	
	@PropertyTag
	public int getMaxChunkSize()
	{
		return maxChunkSize;
	}

	public void setMaxChunkSize(int aMaxChunkSize)
	{
		maxChunkSize = aMaxChunkSize;
	}
	
	@PropertyTag
	public Constants getConstants() throws InformException, IOException
	{
		// The cache is rebuilt when it is empty or was built for another channel. For example,
		// with channel 5 the first call loads and records 5, later calls return the cached object,
		// and after switching to 7 the next call reloads. A zero channel throws before anything is
		// loaded.
		if(constants == null || constantsChannelId != channelId){
			if(channelId == 0) throw new InformException("Не задан канал репликации");
			constantsChannelId = channelId;
			constants = new Constants(0);
			constants.loadFromUser(0, 
					MtdEngine.getNodeContent(CoreConsts.CONSTANTS_NODE_ID), 
					GetActualConstantsForAccount.getActualConstants(channelId, ssHost));
		}
		return constants;
	}

	@PropertyTag
	public boolean getShowReplicaLog()
	{
		return showReplicationLog;
	}

	public void setShowReplicaLog(boolean aShowReplicationLog)
	{
		showReplicationLog = aShowReplicationLog;
	}
	
	@PropertyTag
	public long getReplicaSize()
	{
		return replicaSize;
	}

	@PropertyTag
	public double getReplicaID()
	{
		return replicaId;
	}
	
	@PropertyTag
	public boolean getIgnoreNoneAuditTables()
	{
		return ignoreNoneAuditTables;
	}

	public void setIgnoreNoneAuditTables(boolean aIgnoreNoneAuditTables)
	{
		ignoreNoneAuditTables = aIgnoreNoneAuditTables;
	}

	@PropertyTag
	public double getMaxRange()
	{
		return     maxRange;
	}

	public void setMaxRange(double aMaxRange)
	{
		this.   maxRange = aMaxRange;
	}
	
	@PropertyTag
	public boolean getDeferredCheckConstraints() throws IOException
	{
		loadProps();
		return deferredCheckConstraints;
	}

	public void setDeferredCheckConstraints(boolean aDeferredCheckConstraints)
	{
		deferredCheckConstraints = aDeferredCheckConstraints;
	}

	@FunctionTag
	public void execute() throws Throwable
	{
		ReplicationChannel replicaChannel;
		// Blob takes precedence over a file name. A null or empty file name falls through to the
		// network channel.
		if(blobReplication){
			replicaChannel = new BlobChannel(channelId, ssHost);
		}else{
			if(fileName != null && !fileName.isEmpty()){
				replicaChannel = new FileChannel(channelId, Core.mountfs.resolvePath(fileName), ssHost);
			}else{
				replicaChannel = new NetChannel(channelId, ssHost, userId);
				// A network channel always clears cancelIfNoData, and the cleared value stays on
				// this object for later runs.
				cancelIfNoData = false;
			}
		}
		// The channel must be loaded before the overrides below are applied.
		replicaChannel.load();
		// Constants reach the channel only if the script read them through getConstants first,
		// because that is the only place they are created.
		if(constants != null) replicaChannel.setModifiedConstants(constants);
		if(replicaChannel instanceof NetChannel){
			// Each null check keeps the value the channel loaded unless the script set its own.
			if(serverName     != null) ((NetChannel) replicaChannel).setServer(serverName);
			if(agentName      != null) ((NetChannel) replicaChannel).setAgent(agentName);
			if(remoteLogin    != null) ((NetChannel) replicaChannel).setLogin(remoteLogin);
			if(remotePassword != null) ((NetChannel) replicaChannel).setPassword(remotePassword);
		}
		// Zero means the id was not set, so the channel keeps its own value.
		if(receivingId != 0) replicaChannel.setReceivingId(receivingId);
		if(backReceivingId != 0) replicaChannel.setBackReceivingId(backReceivingId);
		// Node options must be loaded before the flag is passed to the replication below.
		loadProps();
		Replication replica = new Replication(ssContext, ssHost, sourceNodeId, replicaChannel);
		if(fullReplica || syncMetadata) replica.setFullReplica();
		if(syncMetadata)              replica.setSyncMetadata();
		if(cancelIfNoData)            replica.setCancelIfNoData();
		if(!enableAudit)              replica.setDisableAudit();
		if(replaceData)               replica.setReplaceData();
		if(useFieldChanges) replica.setUseFieldChanges(2);
		// The default of -1 leaves the chunk size to the replication. Zero and positive values are
		// passed on.
		if(maxChunkSize >= 0) replica.setMaxChunkSize(maxChunkSize);
		if(ignoreNoneAuditTables)     replica.setIgnoreNoneAuditTables();
		// Only a positive range is applied.
		if(maxRange > 0)replica.setMaxRange(maxRange);
		replica.setDeferrableCheckConstraints(deferredCheckConstraints);
		replica.setRequestStateLogEnabled(showReplicationLog);
		// The size is stored only when the run succeeds. The id is stored and the replica closed
		// even when execute throws.
		try{
			 replica.execute(sliceDateBegin,     sliceDateEnd);
			 replicaSize   = replica.getReplicaSize();
		}finally{
			 replicaId     = replica.getReplicaId();
			 replica.close();
		}
	}
	
	/**
	 * Numeric ids default to zero, which the code above treats as not set.
	 */
	private double channelId      = 0;
	private double constantsChannelId = 0;
	private double sourceNodeId   = 0;
	private String fileName       = null;
	private double sliceDateBegin = 0;
	private double sliceDateEnd   = 0;
	private String serverName     = null;
	private String agentName      = null;
	private String remoteLogin    = null;
	private String remotePassword = null;
	private double receivingId    = 0;
	private double backReceivingId = 0;
	private double userId         = 0;
	private boolean enableAudit   = true;
	private boolean replaceData   = false;
	private boolean cancelIfNoData = false;
	private boolean fullReplica   = false;
	private boolean syncMetadata  = false;
	private Constants constants   = null;
	private boolean useFieldChanges = false;
	private boolean showReplicationLog = true;
	private boolean blobReplication    = false;
	private int     maxChunkSize = -1;
	private boolean ignoreNoneAuditTables = false;
	private double  maxRange = 0;
	private boolean deferredCheckConstraints = false;
	
	/**
	 * Guards loadProps so the node content is parsed at most once per source id.
	 */
	private boolean propsLoaded = false;
	private long replicaSize = 0;
	protected double replicaId = 0;

	/**
	 * Marks the properties as loaded before any check, so with no source node the method returns
	 * at once and leaves deferredCheckConstraints as the setter left it. Otherwise the node must
	 * be of type REPLICA, or throwDetailError is called. Its content is then scanned tag by tag.
	 */
	private void loadProps() throws IOException
	{
		if(propsLoaded) return;
		propsLoaded = true;
		if(sourceNodeId   == 0) {
			return;
		}
		// Resetting to false first means only the presence of the tag in the node content turns
		// the flag on.
		deferredCheckConstraints = false;
		Node options = MtdEngine.getValidNode(sourceNodeId);
		if(options.getType() != NodeType.REPLICA) {
			MtdEngine.throwDetailError("Не найден узел репликации", sourceNodeId);
		}
		byte[] optionsContent = MtdEngine.getNodeContent(sourceNodeId);
		TaggedReader in = new TaggedReader(optionsContent);
		while(in.next()){
			switch(in.getCurrentTag()){
				// тег отложенной проверки ограничений
				case 33: deferredCheckConstraints = true; break;
			}
		}
	}

}
