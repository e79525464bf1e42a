/*
 * Compares a table's fields with a table of the same raw name in a reference schema reached
 * through the given connection, and reports one of three outcomes. findDifference qualifies the
 * name with the schema, fetches column metadata through TableMetadata, and returns
 * ETALONE_TABLE_NOT_FOUND when that metadata is null. It returns INTRICATE_TABLE_RESTRUCTURE when
 * a column with a matching name has a different DataType, and DIFFERENCE_LOADED otherwise.
 */
package inform.agent.replication;

import inform.adt.InformException;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ServerSideHost;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.PhenixLinks;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.types.DataType;
import inform.agent.scripts.SSContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

public class TableDifferentDataFinder{
	
	public static enum Difference{
		DIFFERENCE_LOADED,
		ETALONE_TABLE_NOT_FOUND, 
		INTRICATE_TABLE_RESTRUCTURE,
	}
	
	private final ServerSideHost ssHost;
	private final DatabaseConnection connection;
	
	public TableDifferentDataFinder(ServerSideHost ssHost, DatabaseConnection connection)
	{
		this.ssHost = ssHost;
		this.connection = connection;
	}
	
	/**
	 * Forwards to the host only when one was supplied, so the finder also works without a host.
	 */
	public void idle() {
		if(ssHost != null) ssHost.idle();
	}

	
	
	public Difference findDifference(SSContext ssContext, TaggedWriter out, TableDescriptor table, String etaloneSchemaArg) throws InformException, SQLException
	{
		Difference result = Difference.ETALONE_TABLE_NOT_FOUND;
		StringBuilder etaloneTableName = new StringBuilder();
		StringBuilder etaloneSchema = new StringBuilder();
		etaloneSchema.append(etaloneSchemaArg);
		// Adds a dot only when the schema is non-empty and lacks one. For example, "dbo" with
		// table T gives "dbo.T", "dbo." is kept as is, and an empty schema gives just "T".
		if(etaloneSchema.length() != 0 && etaloneSchema.charAt(etaloneSchema.length()-1) != '.'){
			etaloneSchema.append('.');
		}
		etaloneTableName.append(etaloneSchema).append(table.getRawName());
		ArrayList<TableMetadata.Column> etalonMetadata = TableMetadata.getMetadata(ssContext, etaloneTableName.toString(), connection);
		// TableMetadata returns null only on an SQL error and returns an empty list for a missing
		// table, so an empty list goes on and ends as DIFFERENCE_LOADED.
		if(etalonMetadata == null) return result;
		// Per-call state is reset so that one finder can be reused across tables.
		metadata_writed = false;
		links_loaded = false;
		processedRows = new DoubleSet();
		idle();
		ArrayList<String> fields = new ArrayList<String>();
		ArrayList<String> newFields = new ArrayList<String>();
		Iterator<FieldDescriptor> fi = table.getFields().iterator();
		while(fi.hasNext()){
			FieldDescriptor field = fi.next();
			int etalonMetadataFieldIndex = 0;
			while(etalonMetadataFieldIndex < etalonMetadata.size()){
				TableMetadata.Column etaloneField = etalonMetadata.get(etalonMetadataFieldIndex);
				// Names are compared case-insensitively.
				if(field.getRawName().equalsIgnoreCase(etaloneField.name)){
					if(etaloneField.phenixType != field.getType()){
						result = Difference.INTRICATE_TABLE_RESTRUCTURE;
						// This break leaves only the inner loop, so the remaining fields are still
						// scanned, and the result stays INTRICATE_TABLE_RESTRUCTURE.
						break;
					}
					// добавим поле в список
					if(etaloneField.phenixType != DataType.BLOB) fields.add(etaloneField.name);
				}
				if(etalonMetadataFieldIndex >= etalonMetadata.size()) newFields.add(field.getRawName());
				etalonMetadataFieldIndex++;
			}
		}
		table.getValidRecordIdField();
		if(result == Difference.INTRICATE_TABLE_RESTRUCTURE) return result;
		return Difference.DIFFERENCE_LOADED;
	}

	private DoubleSet     processedRows = null;
	private PhenixLinks   linked = null,
	                      elements = null;
	private boolean       metadata_writed = false,
						      links_loaded = false;
	
}
