/*
 * Holds the rows of a fill gradient, keyed by each row's ID. Each row is a stop with colour,
 * transparency and position stored as strings.
 */
package inform.agent.schemes.converters.vsdx;

import java.util.ArrayList;
import java.util.List;

public class VsdxGradientStops
{
	static public class VsdxGradientStopsRow
	{
		public String ID = "";
		public String Del;
		public String GradientStopColor;
		public String GradientStopColorTrans;
		public String GradientStopPosition;
	}
	
	public List<VsdxGradientStopsRow> rows = new ArrayList<>();
	
	public void addRow(VsdxGradientStopsRow row)
	{
		rows.add(row);
	}
	
	public VsdxGradientStopsRow findRowById(String id)
	{
		// Searches linearly and returns the first row with a matching ID, or null when there is
		// none or id is null.
		if (id == null || rows == null)
			return null;
		for (VsdxGradientStopsRow r : rows)
			if (id.equals(r.ID))
				return r;
		return null;
	}
	
	void applyProperties(VsdxGradientStops gradient)
	{
		if (gradient == null || gradient.rows == null)
			return;
		if (rows == null)
			rows = new ArrayList<>();
		
		// When this list starts empty, every incoming row is appended without a lookup, so
		// incoming rows sharing an ID both stay; otherwise, rows with a known ID are updated in
		// place.
		boolean isEmpty = rows.isEmpty();
		
		for (VsdxGradientStopsRow gradientRow : gradient.rows)
		{
			VsdxGradientStopsRow row = isEmpty ? null : findRowById(gradientRow.ID);
			if (row == null)
			{
				row = new VsdxGradientStopsRow();
				row.ID = gradientRow.ID;
				rows.add(row);
			}
			
			// Only non-null incoming values overwrite a stop's fields.
			if (gradientRow.Del != null)
				row.Del = gradientRow.Del;
			if (gradientRow.GradientStopColor != null)
				row.GradientStopColor = gradientRow.GradientStopColor;
			if (gradientRow.GradientStopColorTrans != null)
				row.GradientStopColorTrans = gradientRow.GradientStopColorTrans;
			if (gradientRow.GradientStopPosition != null)
				row.GradientStopPosition = gradientRow.GradientStopPosition;
		}
	}
}
