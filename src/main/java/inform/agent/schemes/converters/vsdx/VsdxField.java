/*
 * Holds one text-field row of a shape (its IX, raw value, unit and format code) and turns the
 * value into display text. The constructor reads the row element, and applyProperties overlays
 * values from another field with the same IX. getText treats a numeric value as inches, converts
 * it into the stored unit and formats it by the esc(n) code.
 */
package inform.agent.schemes.converters.vsdx;

import inform.agent.Core;

import java.text.DecimalFormat;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VsdxField
{
	private String	value;
	/**
	 * Empty means no unit, in which case getText returns the raw value.
	 */
	private String	measureUnit	= "";
	private String	IX;
	private String	format;
	
	public VsdxField(String id)
	{
		IX = id;
	}
	
	public VsdxField(Element contents)
	{
		IX = contents.getAttribute("IX");
		
		NodeList cells = contents.getChildNodes();
		for (int i = 0; i < cells.getLength(); i++)
			if (cells.item(i).getNodeType() == Node.ELEMENT_NODE)
			{
				final Element cell = (Element)cells.item(i);
				final String cellValue = cell.getAttribute("V");
				switch (cell.getAttribute("N"))
				{
					case "Value":
						// The V attribute, when present, takes precedence over the cell's text
						// content.
						value = cell.getTextContent();
						if (cell.hasAttribute("V"))
							value = cellValue;
						// An absent U attribute yields an empty string, so the value is later
						// shown unconverted.
						measureUnit = cell.getAttribute("U");
						break;
					case "Format":
						format = cellValue;
						break;
					default:
				}
			}
	}

	public String getText(String pageMeasureUnits)
	{
		return parseText(measureUnit);
	}

	private String parseText(String units)
	{
		// STR, empty or null units mean the value is plain text and is returned unchanged.
		if (units == null || units.isEmpty() || units.equals("STR"))
			return value;
		
		double valueConverted = 0;
		
		try
		{
			valueConverted = Double.parseDouble(value);
		}
		catch (Exception e)
		{
			// A value that does not parse as a number is logged and returned as raw text.
			Core.logger.info("Ошибка форматирования текста " + value + "(format: " + format + ", units: " + units + ")");
			return value;
		}
		
		String unitsLocalised = "";
		
		// The number is taken as inches and scaled to the unit; for example, 2 with MM becomes 2 ×
		// 25.4 = 50.8, and with FT, 24 becomes 24 / 12 = 2. Units not listed here return the raw
		// text.
		switch (units)
		{
			case "DL":
			case "IN":
			case "IN_F":
				unitsLocalised = "дюйм";break;
			case "FT":
			case "F_I":
				valueConverted /= 12;
				unitsLocalised = "фт";break;
			case "MM":
				valueConverted *= 25.4;
				unitsLocalised = "мм";break;
			case "CM":
				valueConverted *= 2.54;
				unitsLocalised = "см";break;
			case "M":
				valueConverted *= 0.0254;
				unitsLocalised = "м";break;
			case "KM":
				valueConverted *= 0.0000254;
				unitsLocalised = "км";break;
			case "MI":
			case "MI_F":
				valueConverted *= 0.000015783;
				unitsLocalised = "ми";break;
			default:
				return value;
		}

		return formatText(valueConverted, unitsLocalised);
	}
	
	private String formatText(double value, String units)
	{
		// Without a format code the double is printed with String.valueOf, for example 50.8.
		if (format == null)
			return String.valueOf(value);
		
		// Odd esc codes append the lower-cased unit suffix and even ones do not; the pattern sets
		// the number of decimals. DecimalFormat rounds half-even and uses the default locale's
		// separator, so with esc(5), 50.8 in MM prints as 50.8 followed by мм.
		switch (format)
		{
			case "esc(0)" :
				return new DecimalFormat ("0.0").format(value);
			case "esc(1)" :
				return new DecimalFormat ("0").format(value) + units.toLowerCase();
			case "esc(2)" :
				return new DecimalFormat ("0").format(value);
			case "esc(3)" :
				return new DecimalFormat ("0").format(value) + units.toLowerCase();
			case "esc(4)" :
				return new DecimalFormat ("0.0").format(value);
			case "esc(5)" :
				return new DecimalFormat ("0.0").format(value) + units.toLowerCase();
			case "esc(6)" :
				return new DecimalFormat ("0.00").format(value);
			case "esc(7)" :
				return new DecimalFormat ("0.00").format(value) + units.toLowerCase();
			case "esc(8)" :
				return new DecimalFormat ("0.000").format(value);
			case "esc(9)" :
				return new DecimalFormat ("0.000").format(value) + units.toLowerCase();
			default:
				return new DecimalFormat ("0.00").format(value);
		}
	}
	
	/**
	 * Overlays only the other field's non-empty value, unit and format, so blanks in the other
	 * field never erase data here; both fields are expected to share the same IX.
	 */
	public void applyProperties(VsdxField other)
	{
		if (other == null)
			return;
		assert(IX != null && IX.equals(other.IX));
		
		if (other.value != null && !other.value.equals(""))
			value = other.value;
		
		if (other.measureUnit != null && !other.measureUnit.equals(""))
			measureUnit = other.measureUnit;
		
		if (other.format != null && !other.format.equals(""))
			format = other.format;
	}
	
	public String getIX()
	{
		return IX;
	}
}
