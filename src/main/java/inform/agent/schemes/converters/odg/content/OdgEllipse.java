/*
 * Reads ellipse and circle elements: their kind, their arc angles, and their svg position and
 * size. Position and size are parsed with OdgUtils.parseSizeValue into fields inherited from
 * OdgFigure. The position and size getters report the stored values multiplied by ten, and
 * hasGeometry returns false.
 */
package inform.agent.schemes.converters.odg.content;

import org.w3c.dom.Element;

public class OdgEllipse extends OdgFigure
{
    // Атрибут используется для определения типа эллипса, который будет представлен.
    private String drawKind;
    private double drawStartAngle;
    private double drawEndAngle;


    public OdgEllipse(Element element)
    {
        super(element);
        // Without draw:kind the tag name decides: draw:circle gives "circle", draw:ellipse gives
        // "ellipse", and any other tag leaves drawKind null.
        if (element.hasAttribute("draw:kind"))
        {
            drawKind = element.getAttribute("draw:kind");
        }
        else
        {
            if (element.getTagName().equals("draw:circle"))
            {
                drawKind = "circle";
            }
            else if (element.getTagName().equals("draw:ellipse"))
            {
                drawKind = "ellipse";
            }
        }

        // Absent angles stay at 0.0; a non-numeric value throws NumberFormatException from the
        // constructor.
        if (element.hasAttribute("draw:start-angle"))
        {
            drawStartAngle = Double.parseDouble(element.getAttribute("draw:start-angle"));
        }
        if (element.hasAttribute("draw:end-angle"))
        {
            drawEndAngle = Double.parseDouble(element.getAttribute("draw:end-angle"));
        }

        // These are parsed after super(element), so a value present here replaces whatever the
        // superclass set, while an absent attribute leaves it unchanged.
        if (element.hasAttribute("svg:x"))
        {
            String nodeX = element.getAttribute("svg:x");
            svgX = OdgUtils.parseSizeValue(nodeX);
        }
        if (element.hasAttribute("svg:y"))
        {
            String nodeY = element.getAttribute("svg:y");
            svgY = OdgUtils.parseSizeValue(nodeY);
        }
        if (element.hasAttribute("svg:height"))
        {
            String nodeHeight = element.getAttribute("svg:height");
            svgHeight = OdgUtils.parseSizeValue(nodeHeight);
        }
        if (element.hasAttribute("svg:width"))
        {
            String nodeWidth = element.getAttribute("svg:width");
            svgWidth = OdgUtils.parseSizeValue(nodeWidth);
        }
    }

    public String getDrawKind()
    {
        return drawKind;
    }

    public double getDrawStartAngle()
    {
        return drawStartAngle;
    }

    public double getDrawEndAngle()
    {
        return drawEndAngle;
    }

    @Override
    public double getSvgX()
    {
        // A parsed x of 1.5 is returned as 15; svgX itself keeps the unscaled value.
        return svgX*10;
    }

    @Override
    public double getSvgY()
    {
        return svgY*10;
    }

    @Override
    public double getSvgHeight()
    {
        return svgHeight*10;
    }

    @Override
    public double getSvgWidth()
    {
        return svgWidth*10;
    }

    @Override
    public boolean hasGeometry()
    {
        return false;
    }
}
