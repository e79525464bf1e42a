/*
 * Builds a drawing shape from a draw element. Position and size come from svg:x, svg:y, svg:width
 * and svg:height through OdgUtils.parseSizeValue, rotation, translation and skew come from
 * draw:transform, an optional point list from draw:points, and an OdgEnhancedGeometry from a
 * draw:enhanced-geometry child. The geometry is built with this figure, so its constructor writes
 * into the figure's view box while the figure is still being constructed. Size getters scale
 * stored values by 10 and the size setters divide by 10, so a value read and written back is
 * unchanged.
 */
package inform.agent.schemes.converters.odg.content;

import inform.agent.schemes.BaseGraphic;
import inform.agent.schemes.SchemeUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A parameterized graphic object defining a shape such as a rectangle or
 * an ellipse.
 */
public class OdgFigure extends OdgGraphicObject {

    /**
     * Set only when a draw:enhanced-geometry child exists; hasGeometry tests it.
     */
    protected OdgEnhancedGeometry geometry;
    protected String tagName;
    /**
     * Stored as parsed; the getters return ten times these values.
     */
    protected double svgX;
    protected double svgY;
    protected double svgHeight;
    protected double svgWidth;
    protected double skewX;
    protected double skewY;
    protected List<BaseGraphic.RealPoint> points;
    protected boolean isProprietaryFigure;

    OdgFigure() {
    }

    OdgFigure(Element element) {
        super(element);
        tagName = element.getTagName();
        if (element.hasAttribute("svg:x")) {
            String nodeX = element.getAttribute("svg:x");
            svgX = OdgUtils.parseSizeValue(nodeX);
        }
        if (element.hasAttribute("svg:y")) {
            String nodeY = element.getAttribute("svg:y");
            svgY = OdgUtils.parseSizeValue(nodeY);
        }
        if (element.hasAttribute("svg:height")) {
            String nodeHeight = element.getAttribute("svg:height");
            svgHeight = OdgUtils.parseSizeValue(nodeHeight);
        }
        if (element.hasAttribute("svg:width")) {
            String nodeWidth = element.getAttribute("svg:width");
            svgWidth = OdgUtils.parseSizeValue(nodeWidth);
        }
        // Each transform part is located by its first occurrence in the attribute; a missing part
        // leaves its default.
        if (element.hasAttribute("draw:transform")) {
            String attribute = element.getAttribute("draw:transform");
            int indexRotate = attribute.indexOf("rotate");
            if (indexRotate != -1) {
                // The offset 8 skips "rotate" plus two characters, so the value starts after a
                // form like "rotate (" and ends at the next ")": "rotate (0.5)" gives "0.5", which
                // SchemeUtils.convertAngle turns into rotateAngle.
                int startIndex = attribute.indexOf("rotate") + 8;
                int endIndex = attribute.indexOf(")", startIndex);
                String rotateValue = attribute.substring(startIndex, endIndex);
                double radian = Double.parseDouble(rotateValue);
                rotateAngle = SchemeUtils.convertAngle(radian);
            }
            int indexTranslate = attribute.indexOf("translate");
            if (indexTranslate != -1) {
                // The loop advances i while a ")" remains at or after i, so it stops just past the
                // last ")" in the whole attribute, not the one closing translate. values[0] has
                // its first character dropped, and both values must carry a size unit.
                int i = indexTranslate + 10;
                while (attribute.indexOf(")", i) != -1) {
                    i++;
                }
                // Example: "translate (1cm 2cm)" gives "(1cm 2cm)", so values is ["(1cm", "2cm)"],
                // x reads "1cm" and y is cut at ")" to "2cm".
                String value = attribute.substring(indexTranslate + 10, i);
                String[] values = value.split(" ");
                // This overrides svg:x/svg:y, storing the value converted like svg:x/svg:y.
                String valueY = values[1];
                int endY = valueY.indexOf(")");
                if (endY != -1) {
                    valueY = valueY.substring(0, endY);
                }
                svgX = OdgUtils.parseSizeValue(values[0].substring(1));
                svgY = OdgUtils.parseSizeValue(valueY);
            }
            int indexSkewX = attribute.indexOf("skewX");
            if (indexSkewX != -1) {
                // Same pattern as rotate: +7 skips "skewX" and two more characters, as in "skewX
                // (0.1)".
                int startIndex = attribute.indexOf("skewX") + 7;
                int endIndex = attribute.indexOf(")", startIndex);
                String skewXValue = attribute.substring(startIndex, endIndex);
                double radian = Double.parseDouble(skewXValue);
                skewX = SchemeUtils.convertAngle(radian);
            }
            int indexSkewY = attribute.indexOf("skewY");
            if (indexSkewY != -1) {
                int startIndex = attribute.indexOf("skewY") + 7;
                int endIndex = attribute.indexOf(")", startIndex);
                String skewYValue = attribute.substring(startIndex, endIndex);
                skewY = Double.parseDouble(skewYValue);
                double radian = Double.parseDouble(skewYValue);
                skewY = SchemeUtils.convertAngle(radian);
            }
        }

        // Pairs are "x,y" separated by single spaces, e.g. "0,0 100,50"; each value goes through
        // Integer.parseInt, so a decimal coordinate throws.
        if (element.hasAttribute("draw:points")) {
            String[] coordinates = element.getAttribute("draw:points").split(" ");
            List<BaseGraphic.RealPoint> points = new ArrayList<>();
            for (String coordinate : coordinates) {
                String[] values = coordinate.split(",");
                double x = Integer.parseInt(values[0]);
                double y = Integer.parseInt(values[1]);
                BaseGraphic.RealPoint realPoint = new BaseGraphic.RealPoint(x, y);
                points.add(realPoint);
            }
            this.points = points;
        }

        // Only direct children are scanned; with several enhanced geometries the last one is kept,
        // and any one marks the figure as proprietary.
        if (element.hasChildNodes()) {
            NodeList nodeList = element.getChildNodes();
            Node node;
            for (int i = 0; i < nodeList.getLength(); i++) {
                node = nodeList.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element el = (Element) node;
                    if (el.getTagName().equals("draw:enhanced-geometry")) {
                        isProprietaryFigure = true;
                        geometry = new OdgEnhancedGeometry(el, this);
                    }
                }
            }
        }
    }

    public boolean isPath() {
        return tagName.equals("draw:path");
    }

    public boolean isPolygon() {
        return tagName.equals("draw:polygon");
    }

    public boolean isPolyline() {
        return tagName.equals("draw:polyline");
    }

    public boolean isRect() {
        return tagName.equals("draw:rect");
    }

    public List<BaseGraphic.RealPoint> getPoints() {
        return points;
    }

    /**
     * Scales the stored value by 10, e.g. a stored 2.5 reads as 25.
     */
    public double getSvgX() {
        return svgX * 10;
    }

    public double getSvgY() {
        return svgY * 10;
    }

    public double getSvgHeight() {
        return svgHeight * 10;
    }

    public double getSvgWidth() {
        return svgWidth * 10;
    }

    public double getSkewX() {
        return skewX;
    }

    public double getSkewY() {
        return skewY;
    }

    @Override
    public String getDrawName() {
        return drawName;
    }

    @Override
    public OdgEnhancedGeometry getGeometry() {
        return geometry;
    }

    @Override
    public boolean hasGeometry() {
        return geometry != null;
    }

    /**
     * Divides by 10 so getSvgHeight returns the value passed in: 25 is stored as 2.5.
     */
    public void setSvgHeight(double svgHeight) {
        this.svgHeight = svgHeight / 10;
    }

    public void setSvgWidth(double svgWidth) {
        this.svgWidth = svgWidth / 10;
    }

    public boolean isProprietaryFigure() {
        return isProprietaryFigure;
    }
}
