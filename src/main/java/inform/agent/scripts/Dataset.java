/*
 * Extends a selectable dataset with its data link id, record id, optional parent relation and
 * field lookup by index path.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.agent.replication.SelectableDataset;
import inform.agent.scripts.util.DatasourceRelation;

public interface Dataset extends SelectableDataset
{
	int getDataLinkId();

	boolean hasRelation();

	double getRecordID();

	DatasourceRelation getRelation();

	Dataset getParentDataset();

	DatasetField findFieldPath(int[] path) throws InformException;
}
