/*
 * Computes a cell indentation as a numeric dataset field multiplied by a shift factor. load reads
 * the datasource id, field id path and shift from tagged input. afterLoad must run next to resolve
 * them against the task's components; until then value returns 0 and setupDatamodel does nothing.
 */
package inform.agent.web.utils;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.scripts.Dataset;
import inform.agent.scripts.DatasetField;
import inform.agent.scripts.Task;
import inform.agent.web.data.Datamodel;

import java.io.IOException;

public class CellIndent {
	//--- storage ---//
	//--- load ---//
	public void load(TaggedReader in) throws IOException, TaggedReaderException {
		while (in.next())
		switch (in.getCurrentTag()) {
			case TAG_WEB_CELL_INDENT_DATASOURCE_ID: datasourceId = in.getInt(); break;
			case TAG_WEB_CELL_INDENT_FIELD_ID: fieldIdPath = LittleEndian.toIntArray(in.getRaw()); break;
			case TAG_WEB_CELL_INDENT_SHIFT: shift = in.getDouble(); break;
		}
	}
	//--- afterLoad ---//
	public void afterLoad(Task task) throws InformException {
		datasource = null;
		field = null;
		// An id of 0 or a missing path leaves both references null.
		if (datasourceId != 0 && fieldIdPath != null) {
			datasource = task.getComponents().findDatasource(datasourceId);
			if (datasource != null)
				field = datasource.findFieldPath(fieldIdPath);
		}
	}

	//--- methods: Stylization ---//
	/**
	 * Get value of indentation
	 * @return field value multiplied by shift, or 0 when no current row
	 * @throws java.lang.Exception when failed to get value of field
	 */
	public double value() throws Exception {
		// For example, a field value of 3 with shift 12.5 gives 37.5. Without a current row the
		// result is 0 and the field is not read.
		return field == null || !datasource.isCurrentRowAvailable() ? 0 : field.getAsNumber() * shift;
	}

	/** @return engine class name */
	public String getClassName() { return "CellIndent"; }

	public void setupDatamodel(Datamodel datamodel) {
		// Only a resolved field causes its dataset to be added to the datamodel.
		if (field != null)
			datamodel.add(datasource);
	}


	private int datasourceId = 0;
	private int[] fieldIdPath = null;

	private Dataset datasource = null;
	private DatasetField field = null;
	private double shift = 0;

	//--- tags ---
	private static final int
			TAG_WEB_CELL_INDENT_DATASOURCE_ID = 0x1,
			TAG_WEB_CELL_INDENT_FIELD_ID = 0x2,
			TAG_WEB_CELL_INDENT_SHIFT = 0x3;
}
