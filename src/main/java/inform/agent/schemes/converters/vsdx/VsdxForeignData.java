/*
 * Carries an embedded object's raw bytes, its format and its string attributes. Typed getters read
 * the size attributes and return zero when an attribute is missing. applyProperties overlays
 * another instance onto this one, and getOleFormat classifies a file by its extension.
 */
package inform.agent.schemes.converters.vsdx;

import inform.agent.schemes.SchemeUtils;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class VsdxForeignData
{
	byte[] rawData;
	Map<String, String> attributes;
	OleFormat rawFormat;
	public enum OleFormat
	{
		EMF, VSD, VSDX, XLS, XLSX
	}

	public byte[] getRawData()
	{
		return rawData;
	}
	
	public boolean hasAttribute(String attrName)
	{
		return attributes == null ? false : attributes.containsKey(attrName);
	}
	
	public String getAttribute(String attrName)
	{
		return attributes == null ? null : attributes.get(attrName);
	}
	
	public OleFormat getRawFormat()
	{
		return rawFormat;
	}
	
	/**
	 * Copies the other's bytes into a new array, replaces the format when it is set, and merges
	 * attributes, with the other's values winning on equal keys; null parts of the other leave
	 * this object unchanged.
	 */
	void applyProperties(VsdxForeignData foreignData)
	{
		if (foreignData == null)
			return;
		
		if (foreignData.rawData != null)
			rawData = Arrays.copyOf(foreignData.rawData, foreignData.rawData.length);
		
		if (foreignData.rawFormat != null)
			rawFormat = foreignData.rawFormat;
		
		if (foreignData.attributes != null)
		{
			if (attributes == null)
				attributes = new HashMap<>();
			
			attributes.putAll(foreignData.attributes);
		}
	}

	public int getExtentX()
	{
		return hasAttribute("ExtentX") ? SchemeUtils.convertInt(getAttribute("ExtentX")) : 0;
	}
	
	public int getExtentY()
	{
		return hasAttribute("ExtentY") ? SchemeUtils.convertInt(getAttribute("ExtentY")) : 0;
	}
	
	public double getObjectWidth()
	{
		return hasAttribute("ObjectWidth") ? VsdxUtils.convertDouble(getAttribute("ObjectWidth"), null) : 0;
	}
	
	public double getObjectHeight()
	{
		return hasAttribute("ObjectHeight") ? VsdxUtils.convertDouble(getAttribute("ObjectHeight"), null) : 0;
	}

	public static OleFormat getOleFormat(Path path)
	{
		if (path != null)
		{
			// Lower-casing makes the extension check case-insensitive, so Chart.XLSX maps to XLSX;
			// a name ending in .xlsx never ends in .xls, so the order of the checks does not mix
			// the two up.
			final String filename = path.toString().toLowerCase();
			if (filename.endsWith(".vsd") || filename.endsWith(".vdw"))
				return OleFormat.VSD;
			if (filename.endsWith(".vsdx") || filename.endsWith(".vsdm") || filename.endsWith(".vstx"))
				return OleFormat.VSDX;
			if (filename.endsWith(".emf") || filename.endsWith(".wmf"))
				return OleFormat.EMF;
			if (filename.endsWith(".xls"))
				return OleFormat.XLS;
			if (filename.endsWith(".xlsx"))
				return OleFormat.XLSX;
		}
		// Unknown extensions and a null path give null.
		return null;
	}
}
