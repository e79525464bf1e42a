/*
 * Builds ODF text style attributes in the inherited styles map, either from scheme data (a text
 * part, or a paragraph with its layer) or by reading a text-properties XML element back into
 * scheme units. The scheme-side constructors start from an 18pt size, a default font name and
 * black. They convert font heights from millimetres to points and split the font-style bit set
 * into separate ODF attributes. The element constructor does the reverse: sizes go to millimetres,
 * subscript and superscript become codes 1 and 2, and bold, italic, underline and strike-through
 * are packed into one bit set. Defaults are skipped for keys the parent style already has.
 */
package inform.agent.schemes.converters.odg.content;

import inform.agent.schemes.Paragraph;
import inform.agent.schemes.PhxLayer;
import inform.agent.schemes.RectTextLine;
import inform.agent.schemes.converters.odg.styles.OdgOfficeFontFaceDecls;

import java.util.Set;

import org.w3c.dom.Element;

public class OdgStyleTextProperties extends OdgProperties {

    /**
     * Text properties
     * 
     * fo:color                         done
     * fo:background-color              done *
     * fo:font-size                     done
     * fo:font-weight                   done
     * fo:font-style                    done
     * 
     * style:text-underline-style       done
     * style:text-line-through-style    done
     * style:font-name                  done
     */

    /**
     * Create text properties for current text part
     */
    public OdgStyleTextProperties(RectTextLine.PartTextLine part, double scale) {
        // These defaults stay unless the part supplies the matching value below.
        styles.put("fo:font-size", "18pt");
        styles.put("style:font-name", "Liberation Sans");
        styles.put("fo:color", "#000000");

        // colors
        if (part.getFontColor() != null) {
            // Masking getRGB to its low 24 bits drops alpha, and %06x zero-pads the result, so
            // 0xFF0000FF becomes "#0000ff".
            String fontColor = String.format("#%06x", part.getFontColor().getRGB() & 0x00FFFFFF);
            styles.put("fo:color", fontColor);
        }

        if (part.getFontBgColor() != null) {
            String bgFontColor = String.format("#%06x", part.getFontBgColor().getRGB() & 0x00FFFFFF);
            styles.put("fo:background-color", bgFontColor);
        }
        //fonts name & height
        if (part.getFontName() != null) {
            String fontName = part.getFontName();
            styles.put("style:font-name", fontName);
        }

        // A height of 0 keeps 18pt. Otherwise the scaled height in millimetres is divided by
        // 0.3527 mm per point, so 3.527 mm at scale 1 gives about 10 followed by "pt".
        if (part.getFontHeight() != 0.0)  {
            double size = part.getFontHeight() * scale;
            String fontSize = String.valueOf( size / 0.3527 );
            fontSize = fontSize.concat("pt");        // from mm to pt

            styles.put("fo:font-size", fontSize);
        }


        // font style: 1 - bold, 2 - italic, 4 - underline, 8 - strikeout
        byte fStyle = part.getFontStyle();

        // Each bit is tested on its own, so a style of 5 yields both bold and a solid underline.
        if ((fStyle & 1) != 0)
            styles.put("fo:font-weight", "bold");

        if ((fStyle & 2) != 0)
            styles.put("fo:font-style", "italic");

        if ((fStyle & 4) != 0)
            styles.put("style:text-underline-style", "solid");

        if ((fStyle & 8) != 0)
            styles.put("style:text-line-through-style", "solid");

        // 1 - subscript, 2 - superscript
        switch (part.getSsScript()) {
            // Code 1 lowers and code 2 raises the text; any other code writes no text position.
            case 1:
                styles.put("style:text-position", "sub 58%");
                break;

            case 2:
                styles.put("style:text-position", "super 58%");
                break;
        }
    }

    /**
     * Create text properties for current text line
     */
    public OdgStyleTextProperties(Paragraph paragraph, PhxLayer layer, double scale) {
        styles.put("fo:font-size", "18pt");
        styles.put("style:font-name", "Liberation Sans");
        styles.put("fo:color", "#000000");

        //font height
        if (paragraph.getLfHeight() != 0.0) {
            double size = paragraph.getLfHeight() * scale;
            String fontSize = String.valueOf( size / 0.3527 );                  // from mm to pt
            fontSize = fontSize.concat("pt");

            styles.put("fo:font-size", fontSize);
        }

        // Opacity is written only for non-zero transparency.
        if (paragraph.getTransparentText() != 0) {
            String opacity = OdgUtils.asStringWithPercent(paragraph.getTransparentText());
            styles.put("loext:opacity", opacity);
        }

        // The first line supplies the font name, colour and style bits for the whole paragraph.
        // This requires at least one line, a RectTextLine, with a non-null font name.
        RectTextLine keyLine = (RectTextLine) paragraph.getLines().get(0);
        if (!keyLine.getFontName().equals("Liberation Sans")) {
            String fontName = keyLine.getFontName();
            styles.put("style:font-name", fontName);
        }
        // font color
        if (keyLine.getFontColor() != null) {
            String fontColor = String.format("#%06x", keyLine.getFontColor().getRGB() & 0x00FFFFFF);
            styles.put("fo:color", fontColor);
        } else if (layer.getFontColor() != null) {
            String fontColor = String.format("#%06x", layer.getFontColor().getRGB() & 0x00FFFFFF);
            styles.put("fo:color", fontColor);
        }

        // font style: 1 - bold, 2 - italic, 4 - underline, 8 - strikeout
        byte fStyle = keyLine.getFontStyle();

        if ((fStyle & 1) != 0)
            styles.put("fo:font-weight", "bold");

        if ((fStyle & 2) != 0)
            styles.put("fo:font-style", "italic");

        if ((fStyle & 4) != 0)
            styles.put("style:text-underline-style", "solid");

        if ((fStyle & 8) != 0)
            styles.put("style:text-line-through-style", "solid");
    }



    /**
     * parent constructor
     * @param textEl
     * @param parentStyle
     */
    public OdgStyleTextProperties(Element textEl, OdgParentStyle parentStyle) {
        // parentKeys stays null without a resolved parent style, and then every default is
        // written. The default size of 6.3486 equals 18 times 0.3527, the 18pt default of the
        // other constructors expressed in millimetres.
        Set<String> parentKeys = null;

        // get parent property & their keys
        if (parentStyle != null && parentStyle.style != null) {

            OdgProperties parentFontProperty = parentStyle.style.getStyleProperty();
            parentKeys = parentFontProperty.styles.keySet();
        }

        // defaults
        if (parentKeys == null || !parentKeys.contains("fo:font-size"))
            styles.put("fo:font-size", "6.3486");

        if (parentKeys == null || !parentKeys.contains("style:font-name"))
            styles.put("style:font-name", "Liberation Sans");

        if (parentKeys == null || !parentKeys.contains("style:text-position"))
            styles.put("style:text-position", "0");

        if (parentKeys == null || !parentKeys.contains("fo:color"))
            styles.put("fo:color", "#000000");


        // text styles
        if (textEl.hasAttribute("fo:font-size")) {
            // The size in points is converted to millimetres, so "12pt" parsed as 12 is stored as
            // about 4.2324.
            String fontSysSize = textEl.getAttribute("fo:font-size");
            double size = OdgUtils.parseParagraphValue(fontSysSize);
            size = size * 0.3527;                                       // to mm
            styles.put("fo:font-size", String.valueOf(size));
        }

        if (textEl.hasAttribute("style:font-name")) {
            String fontName = textEl.getAttribute("style:font-name");
            // The stored name is the font family looked up through OdgOfficeFontFaceDecls from the
            // style's font name.
            styles.put("style:font-name", OdgOfficeFontFaceDecls.getFontFamily(fontName));
        }

        // 0 - normal, 1 - subscript, 2 - superscript
        if (textEl.hasAttribute("style:text-position")) {
            String fontScript = textEl.getAttribute("style:text-position");
            // "sub" is tested before "super"; any other position, such as "0%", is stored as 0.
            if (fontScript.contains("sub")) {
                styles.put("style:text-position", "1");
            }  else if (fontScript.contains("super")) {
                styles.put("style:text-position", "2");
            } else {
                styles.put("style:text-position", "0");
            }
        }

        // fo background color
        if (textEl.hasAttribute("fo:background-color")) {
            // Both colours are copied verbatim as ODF colour strings.
            String mBgcolor = textEl.getAttribute("fo:background-color");
            styles.put("fo:background-color", mBgcolor);
        }

        if (textEl.hasAttribute("fo:color")) {
            String mColor = textEl.getAttribute("fo:color");
            styles.put("fo:color", mColor);
        }

        // Packs bold 1, italic 2, underline 4 and strike-through 8 into one number, so bold with
        // underline is stored as "5". The value is written even when it is 0.
        byte fontStyle = 0;

        if (textEl.hasAttribute("fo:font-weight")) {
            if (textEl.getAttribute("fo:font-weight").equals("bold")) {
                fontStyle ++;
            }
        }
        if (textEl.hasAttribute("fo:font-style")) {
            if (textEl.getAttribute("fo:font-style").equals("italic")) {
                fontStyle = (byte)(fontStyle + 2);
            }
        }
        if (textEl.hasAttribute("style:text-underline-style")) {
            if (!textEl.getAttribute("style:text-underline-style").equals("none")) {
                fontStyle = (byte)(fontStyle + 4);
            }
        }

        if (textEl.hasAttribute("style:text-line-through-style")) {
            if (!textEl.getAttribute("style:text-line-through-style").equals("none")) {
                fontStyle = (byte)(fontStyle + 8);
            }
        }

        styles.put("fo:font-style", String.valueOf(fontStyle));
    }

}
