/*
 * Reads which shapes and glue points a connector line is attached to at its two ends, from draw:
 * attributes, in addition to what OdgLine reads. Each missing attribute leaves its field at -1.
 */
package inform.agent.schemes.converters.odg.content;

import org.w3c.dom.Element;

public class OdgConnector extends OdgLine
{
    private int     drawStartShape = -1;
    private int     drawEndShape = -1;
    private int     drawStartGluePoints = -1;
    private int     drawEndGluePoints = -1;


    OdgConnector(Element element)
    {
        super(element);
        if (element.hasAttribute("draw:start-shape"))
        {
            String start = element.getAttribute("draw:start-shape");
            // The first two characters are dropped and the rest is parsed as an integer, so "id12"
            // gives 12; a remainder that is not a number throws NumberFormatException out of the
            // constructor.
            drawStartShape = Integer.parseInt(start.substring(2));
        }

        if (element.hasAttribute("draw:end-shape"))
        {
            String end = element.getAttribute("draw:end-shape");
            drawEndShape = Integer.parseInt(end.substring(2));
        }

        if (element.hasAttribute("draw:start-glue-point"))
        {
            String start = element.getAttribute("draw:start-glue-point");
            // Glue point values are parsed whole, with no prefix removed.
            drawStartGluePoints = Integer.parseInt(start);
        }

        if (element.hasAttribute("draw:end-glue-point"))
        {
            String end = element.getAttribute("draw:end-glue-point");
            drawEndGluePoints = Integer.parseInt(end);
        }
    }

    public int getDrawStartShape()
    {
        return drawStartShape;
    }

    public int getDrawEndShape()
    {
        return drawEndShape;
    }


    public int getDrawStartGluePoints()
    {
        return drawStartGluePoints;
    }

    public int getDrawEndGluePoints()
    {
        return drawEndGluePoints;
    }

    @Override
    public int[] getSvgViewBox()
    {
        return svgViewBox;
    }
}
