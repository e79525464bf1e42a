/*
 * Reads the page margins, page size and print orientation from one page layout properties element.
 * OdgUtils.parseSizeValue converts each size attribute that is present and the result is stored.
 * An absent size leaves its field at 0, and an absent orientation leaves it null. The size getters
 * return the stored number multiplied by 10.
 */
package inform.agent.schemes.converters.odg.styles;

import inform.agent.schemes.converters.odg.content.OdgUtils;

import org.w3c.dom.Element;

public class OdgStylePageLayoutProperties {

    private double foMarginTop;
    private double foMarginBottom;
    private double foMarginLeft;
    private double foMarginRight;
    private double foPageWidth;
    private double foPageHeight;
    private String printOrientation;

    public OdgStylePageLayoutProperties(Element element) {
        // Each attribute is checked with hasAttribute first, so parseSizeValue never receives the
        // empty string that getAttribute returns for a missing attribute.
        if (element.hasAttribute("fo:margin-top")) {
            String value = element.getAttribute("fo:margin-top");
            this.foMarginTop = OdgUtils.parseSizeValue(value);
        }
        if (element.hasAttribute("fo:margin-bottom")) {
            String value = element.getAttribute("fo:margin-bottom");
            this.foMarginBottom = OdgUtils.parseSizeValue(value);
        }
        if (element.hasAttribute("fo:margin-left")) {
            String value = element.getAttribute("fo:margin-left");
            this.foMarginLeft = OdgUtils.parseSizeValue(value);
        }
        if (element.hasAttribute("fo:margin-right")) {
            String value = element.getAttribute("fo:margin-right");
            this.foMarginRight = OdgUtils.parseSizeValue(value);
        }
        if (element.hasAttribute("fo:page-width")) {
            String value = element.getAttribute("fo:page-width");
            this.foPageWidth = OdgUtils.parseSizeValue(value);
        }
        if (element.hasAttribute("fo:page-height")) {
            String value = element.getAttribute("fo:page-height");
            this.foPageHeight = OdgUtils.parseSizeValue(value);
        }
        if (element.hasAttribute("style:print-orientation")) {
            this.printOrientation = element.getAttribute("style:print-orientation");
        }
    }

    /**
     * For example, a stored 2.5 is returned as 25, and a margin that was absent returns 0.
     */
    public double getFoMarginTop() {
        return this.foMarginTop * 10;
    }

    public double getFoMarginBottom() {
        return this.foMarginBottom * 10;
    }

    public double getFoMarginLeft() {
        return this.foMarginLeft * 10;
    }

    public double getFoMarginRight() {
        return this.foMarginRight * 10;
    }

    public double getFoPageWidth() {
        return this.foPageWidth * 10;
    }

    public double getFoPageHeight() {
        return this.foPageHeight * 10;
    }

    /**
     * Returned exactly as written in the file, with no check against allowed values.
     */
    public String getPrintOrientation() {
        return this.printOrientation;
    }

}
