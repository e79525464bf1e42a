/*
 * Settings for applying an upload. The receiving id and target account are fixed at construction,
 * while the replica id and the flags stay mutable and default to zero or false.
 */
package inform.agent.replication;

import inform.agent.mtd.nodes.AccountNode;

public class UploadParams
{

	public final double receivingId;	
	public final AccountNode applyAccount;
	public double replicaId = 0;
	public boolean  replaceData = false;
	public boolean  insertData = false;
	public boolean  auditData = false;
	public boolean  detailedAuditData = false;
	public boolean recreateIndexes;
	public boolean deferredCheckConstraints = false;
	public boolean verbose = false;

	public UploadParams(double receivingId, AccountNode applyAccount)
	{
		this.receivingId = receivingId;
		this.applyAccount = applyAccount;
	}

}
