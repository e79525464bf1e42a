/*
 * Holds which table, field and row a message during extraction refers to, and renders them as a
 * bracketed fragment for log text. The row is named either by a numeric row id or by a list of
 * primary-key values; each constructor fills one form and leaves the other at 0 or null. In
 * toString a non-zero rowId wins over pkValues.
 */
package inform.agent.scripts.textutils;

import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.replication.ReplicationRecord;

import java.util.ArrayList;

/**
 * Вспомогательный класс для обращения к полям на этапе извлечения
 * 
 */
public class ExtractionDataInfo {
	/**
	 * Row named by numeric id; pkValues stays null, so toString prints nothing about the row if
	 * rowId is 0.
	 */
	public ExtractionDataInfo(TableDescriptor td, FieldDescriptor fd, double rowId) {
		this.td = td;
		this.fd = fd;
		this.rowId = rowId;
		this.pkValues = null;
	}
	
	/**
	 * rowId is set to 0 so that toString falls through to printing the key list.
	 */
	public ExtractionDataInfo(TableDescriptor td, FieldDescriptor fd, ArrayList<ReplicationRecord.Value> pkValues) {
		this.td = td;
		this.fd = fd;
		this.rowId = 0;
		this.pkValues = pkValues;
	}
	
	@Override
	public String toString() {
	    // Without a table or a field nothing is printed, so callers can append the result
	    // unconditionally.
	    if (td == null || fd == null)
	        return "";
		StringBuilder sb = new StringBuilder();
		sb.append(" ("); //$NON-NLS-1$
		sb.append(td.toString());
		sb.append(" "); //$NON-NLS-1$
		fd.toLogString(sb);
        if (rowId != 0) {
            sb.append(" rowId="); //$NON-NLS-1$
            sb.append(rowId);
        } else if (pkValues != null){
            // The separator is written before every value after the first, even a null one, so
            // keys 1, null, "x" print as "pKey=1,,x" and keep their positions.
            String dlm = ""; //$NON-NLS-1$
            sb.append(" pKey="); //$NON-NLS-1$
            for (ReplicationRecord.Value pk : pkValues) {
                sb.append(dlm);
                dlm = ","; //$NON-NLS-1$
                if (pk.isNull()) {
                    continue;
                }
                // Each known type uses its typed getter; any other type is printed through
                // getString.
                switch (pk.getType()) {
                    case INTEGER:
                        sb.append(pk.getInteger());
                        break;
                    case BOOLEAN:
                        sb.append(pk.getAsBoolean());
                        break;
                    case DOUBLE:
                        sb.append(pk.getDouble());
                        break;
                    case DATE_TIME:
                        sb.append(pk.getDateTime());
                        break;
                    case TIMESTAMP:
                        sb.append(pk.getTimestamp());
                        break;
                    default:
                        sb.append(pk.getString());
                        break;
                }
            }
        }
		sb.append(" )"); //$NON-NLS-1$
		return sb.toString();
	}

	private final TableDescriptor td;
	private final FieldDescriptor fd;
	private final double rowId;
    private final ArrayList <ReplicationRecord.Value> pkValues;
}
