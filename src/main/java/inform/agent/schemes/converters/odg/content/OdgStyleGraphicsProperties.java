/*
 * Builds the map of graphic style attributes that the parent class holds in `styles`, in one of
 * two directions. The constructor taking a scheme shape and its layer writes values in the
 * document's own form, such as colours, centimetre lengths, percentages and marker and dash names,
 * for export. The constructor taking a DOM element and an optional parent style reads those
 * attributes back into the numeric codes that the first constructor consumes. The two `markerOut`
 * overloads map between marker names and arrow type codes. The export path also changes the shape,
 * its layer and any inscribed paragraph while it reads them.
 */
package inform.agent.schemes.converters.odg.content;

import inform.agent.schemes.AttributeDef;
import inform.agent.schemes.BaseGraphic;
import inform.agent.schemes.BaseShape;
import inform.agent.schemes.GradientPattern;
import inform.agent.schemes.GraphicBlock;
import inform.agent.schemes.Image;
import inform.agent.schemes.Paragraph;
import inform.agent.schemes.PhxImage;
import inform.agent.schemes.PhxLayer;
import inform.agent.schemes.Polyline;
import inform.agent.schemes.Rectangle;
import inform.agent.schemes.SchemeEngine;
import inform.agent.schemes.SchemeUtils;
import inform.agent.schemes.Spline;

import java.awt.geom.AffineTransform;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Subclass of `OdgProperties` that fills the inherited `styles` map, keyed by attribute names such
 * as "draw:fill", from either a scheme shape or a DOM style element.
 */
public class OdgStyleGraphicsProperties extends OdgProperties{
        
    /**Constructor for shape with no style parent
     * @param shape1 
     * @param layer */   
    public OdgStyleGraphicsProperties(BaseShape shape1, PhxLayer layer) {
        // A scale of 1.0 leaves every stroke width, padding and arrow size at its stored value.
        this(shape1, layer, 1.0);
    }

    /**
     * Export path. Defaults are put first and later steps only overwrite or remove keys, so every
     * key below except the horizontal alignment is always present in the map. Falling back to the
     * layer is done by copying the layer value into the shape, so the shape and the layer both
     * change as a side effect.
     */
    public OdgStyleGraphicsProperties(BaseShape shape1, PhxLayer layer, double scale){
        shape = shape1;
        // Stays true unless a standalone paragraph reports that its background is hidden; the flag
        // is checked only after the text and polyline steps.
        boolean isShowbackground = true;
        styles.put("draw:fill-color", "#ffffff");
        styles.put("svg:stroke-color", "#000000");
        styles.put("svg:stroke-linecap", "butt");
        styles.put("svg:stroke-width", "0cm");
        styles.put("svg:stroke-opacity", "100%");
        styles.put("draw:opacity", "100%");
        styles.put("draw:image-opacity", "100%");
        styles.put("draw:marker-start-width", "0.2cm");
        styles.put("draw:marker-end-width", "0.2cm");
        styles.put("draw:marker-start", "");
        styles.put("draw:marker-end", "");
        styles.put("draw:textarea-vertical-align", "top");
        styles.put("draw:textarea-horizontal-align", "left");
        styles.put("draw:luminance", "0%");
        styles.put("draw:contrast", "0%");
        styles.put("draw:gamma", "100%");
        styles.put("draw:line-distance", "0cm");
        styles.put("draw:start-guide", "0cm");
        styles.put("draw:end-guide", "0cm");
        styles.put("draw:auto-grow-width", "false");
        styles.put("draw:auto-grow-height", "false");
        styles.put("draw:fill", "solid");
        styles.put("draw:stroke", "solid");
        
        // Images get no fill and no stroke. The image settings are mapped from a scale centred on
        // 50 to a signed percentage: a brightness of 75 gives (75 - 50) * 2 = 50, and a gamma of
        // 1.2 gives 120.
        if (shape instanceof Image){
            styles.replace("draw:fill", "none");
            styles.replace("draw:stroke", "none");
           if (shape instanceof PhxImage){
            PhxImage image = (PhxImage)shape;
            styles.replace("draw:luminance", OdgUtils.asPercent((image.getBrightness()-50.0)*2.0));
            styles.replace("draw:contrast", OdgUtils.asPercent((image.getContrast()-50.0)*2.0));
            styles.replace("draw:gamma", OdgUtils.asPercent(image.getGamma() * 100.0)); 
           }
        }
        
        // The && binds before the ||, so this runs for any `Paragraph` and for any shape whose
        // embedded text is marked inscribe.
        if (shape instanceof Paragraph || shape.emText() && shape.getEmbeddedText().isInscribe()){
            // The embedded text wins when present; the cast is reached only when there is none,
            // which the condition above allows only for a shape that is itself a `Paragraph`.
            Paragraph paragraph = shape.getEmbeddedText() == null ? 
                    (Paragraph)shape : shape.getEmbeddedText();
            
            // Only a paragraph with no embedded text decides the background; inscribed text leaves
            // the host shape's background in place.
            if (!(shape.emText()))
            isShowbackground = paragraph.isShowBackground();
            
            // Code 1 gives bottom and 2 gives middle; any other non-zero code gives top, and 0
            // keeps the default top.
            if (paragraph.getVertAlign() != 0){
                String vertAlign;
                switch(paragraph.getVertAlign()){
                    case 1:
                        vertAlign = "bottom";
                        break;
                    case 2:
                        vertAlign = "middle";
                        break;
                    default:
                        vertAlign = "top";
                }                
                styles.put("draw:textarea-vertical-align", vertAlign);
            }
            // Code 1 gives right and 2 gives center; other codes give left, as the default already
            // does.
            if (paragraph.getAlign() != 0){
                String vert;
                switch (paragraph.getAlign()){
                    case 1:
                        vert = "right";
                        break;
                    case 2:
                        vert = "center";
                        break;
                    default:
                        vert = "left";
                }
                styles.put("draw:textarea-horizontal-align", vert);
            }
            // Auto size lets only the width grow; auto-grow-height stays "false".
            if (paragraph.isAutoSize())
                styles.put("draw:auto-grow-width", "true");

            // A paragraph containing a paragraph line gets no horizontal alignment key at all, not
            // even the default "left".
            if (paragraph.containsParagraphLine())
                styles.remove("draw:textarea-horizontal-align");
            
            // `correctSides` must run before the minimum sizes below, because it replaces the
            // paragraph sides with the bounds of the inscribing shape.
            if (shape.emText() && shape.getEmbeddedText().isInscribe())
                correctSides(paragraph);

            // The minimum width and height are written without `scale`, unlike the paddings that
            // follow.
            styles.put("fo:min-width", OdgUtils.asStringWithCentimeter(paragraph.getSideX()));
            styles.put("fo:min-height", OdgUtils.asStringWithCentimeter(paragraph.getSideY()));
            
            // Margins are scaled: a top margin of 2 at scale 0.5 is written as 1 through
            // `asStringWithCentimeter`.
            styles.put("fo:padding-top", OdgUtils.asStringWithCentimeter(paragraph.getTopMargin() * scale));
            styles.put("fo:padding-bottom", OdgUtils.asStringWithCentimeter(paragraph.getBottomMargin() * scale));
            styles.put("fo:padding-left", OdgUtils.asStringWithCentimeter(paragraph.getLeftMargin() * scale));
            styles.put("fo:padding-right", OdgUtils.asStringWithCentimeter(paragraph.getRightMargin() * scale));
        }
        
        // Images stop here, after their fill, stroke and picture settings and any inscribed text
        // settings, so none of the colour, stroke or opacity logic below touches them.
        if (shape instanceof Image)
            return;
        
        // Arrow type 0 keeps the empty marker default; any other type is named through
        // `markerOut(int)`, which returns "" for codes it does not know.
        if (shape instanceof Polyline){
            Polyline polyline = (Polyline)shape;
            if (polyline.getStartVisArrowType() != 0){
                String drawMarkerStart = markerOut(polyline.getStartVisArrowType());
                styles.put("draw:marker-start", drawMarkerStart);
            }
            
            if (polyline.getEndVisArrowType() != 0){
                String drawMarkerEnd = markerOut(polyline.getEndVisArrowType());
                styles.put("draw:marker-end", drawMarkerEnd);
            }
            if (polyline.getStartVisArrowSize() != 0){
                // The scaled size is written back into the polyline, so anything that reads the
                // arrow sizes afterwards sees the scaled value. A size of 0.4 at scale 2 becomes
                // 0.8.
                polyline.setStartVisArrowSize(polyline.getStartVisArrowSize() * scale);
                styles.put("draw:marker-start-width", 
                        OdgUtils.asStringWithCentimeter(polyline.getStartVisArrowSize()));
            }
            if (polyline.getEndVisArrowSize() != 0){
                polyline.setEndVisArrowSize(polyline.getEndVisArrowSize() * scale);
                styles.put("draw:marker-end-width", 
                        OdgUtils.asStringWithCentimeter(polyline.getEndVisArrowSize()));
            }
        }
        
        // A hidden background clears the colours and transparency on both the shape and its layer,
        // so none of the fallbacks below can restore them. Brush pattern 1 on an `AttributeDef`
        // later forces "draw:fill" to "none" in the brush pattern step.
        if (!isShowbackground){
            if (shape instanceof AttributeDef)
                shape.setBrushPattern(1);
            shape.setBkColor(null);
            shape.setpColor(null);
            shape.setbColor(null);
            layer.setBkColor(null);
            layer.setpColor(null);
            layer.setbColor(null);
            shape.setTransparent(0);
            shape.setTransparentBorder(0);
            layer.setPenPattern(-1);
            styles.put("draw:stroke", "none");
        }
        
        //fill color
        if (shape.getbColor() != null)
            styles.put("draw:fill-color", OdgUtils.getColor(shape.getbColor()));
        else if (layer.getbColor() != null){
            // The layer colour is copied into the shape because `checkGradient` reads the fill
            // colour from the shape, not from the layer.
            shape.setbColor(layer.getbColor());
            styles.put("draw:fill-color", OdgUtils.getColor(shape.getbColor()));
        }
        else if (shape instanceof Paragraph){
            // A paragraph with no fill colour on either the shape or the layer is left unfilled;
            // other shapes keep the default white fill.
            styles.put("draw:fill", "none");
        }
        
        //stroke color
        if (shape.getpColor() != null)
            styles.put("svg:stroke-color", OdgUtils.getColor(shape.getpColor()));
        else if (layer.getpColor() != null){
            // Copied into the shape so that the shape and the written stroke colour agree.
            shape.setpColor(layer.getpColor());
            styles.put("svg:stroke-color", OdgUtils.getColor(shape.getpColor()));
        }
        
        // The background colour is only inherited from the layer here; nothing in this method
        // writes it into `styles`.
        if (shape.getBkColor() == null && layer.getBkColor() != null)
            shape.setBkColor(layer.getBkColor());
        // A width of -1 means unset on both the shape and the layer; any other negative value is
        // clamped to 0. A width of 0.5 at scale 2 is written as 1.0, and a width of -3 is written
        // as 0.
        double lWidth;
        if (shape.getlWidth() != -1){
            lWidth = shape.getlWidth() > 0 ? shape.getlWidth() : 0.0;
            styles.put("svg:stroke-width", OdgUtils.asStringWithCentimeter(lWidth * scale));
        }
        else if (layer.getlWidth() != -1){
            // If both widths are -1, the default "0cm" stays in place.
            shape.setlWidth(layer.getlWidth());
            lWidth = shape.getlWidth() > 0 ? shape.getlWidth() : 0.0;
            styles.put("svg:stroke-width", OdgUtils.asStringWithCentimeter(lWidth*scale));
        }
        
        // Code 1 gives round and 2 gives square; 0 and any other code keep the default butt.
        if (shape.getLineCap() != 0){
            switch(shape.getLineCap()){
                case 1:
                    styles.put("svg:stroke-linecap", "round");
                    break;
                case 2:
                    styles.put("svg:stroke-linecap", "square");
                    break;
                default:                               
            }
        }
        
        // A transparency of 255 on either the shape or the layer turns the fill off. Otherwise a
        // shape value of 0 defers to the layer: shape 0 with layer 128 writes the layer's 128
        // through `asStringWithPercent`.
        if (shape.getTransparent() != 255 && layer.getTransparent() != 255){
            if (shape.getTransparent() == 0)
                styles.put("draw:opacity", OdgUtils.asStringWithPercent(layer.getTransparent()));
            else
                styles.put("draw:opacity", OdgUtils.asStringWithPercent(shape.getTransparent()));
        }
        else
            styles.put("draw:fill", "none");
        
         // A shape value of 0 defers to the layer's border transparency; there is no 255 special
         // case for the stroke.
         if (shape.getTransparentBorder() == 0)
            styles.put("svg:stroke-opacity", OdgUtils.asStringWithPercent(layer.getTransparentBorder()));
        else
            styles.put("svg:stroke-opacity", OdgUtils.asStringWithPercent(shape.getTransparentBorder()));
        
        // -1 means unset, and the layer's pattern is copied into the shape when the shape has
        // none. Code 5 gives no stroke, 0 gives solid, and 1 to 4 give named dashes. Any other
        // code gives "dash" with no "draw:stroke-dash" key.
        if (shape.getPenPattern() != -1 || layer.getPenPattern() != -1){
            if (shape.getPenPattern() == -1)
                shape.setPenPattern(layer.getPenPattern());
            
            switch(shape.getPenPattern()){
                case 5:
                    styles.put("draw:stroke", "none");
                    break;   
                case 0:
                    styles.put("draw:stroke", "solid");
                    break;
                default: {
                    styles.put("draw:stroke", "dash");
                    switch(shape.getPenPattern()){
                        case 1:
                             styles.put("draw:stroke-dash", "Dash");
                             break;
                         case 2:
                             styles.put("draw:stroke-dash", "Dot");
                             break;
                         case 3:
                             styles.put("draw:stroke-dash", "Dash_20_Dot");
                             break;
                         case 4:
                             styles.put("draw:stroke-dash", "Dash_20_Dot_20_Dot");
                    }
                }
            }
        }
        
        // An unset shape brush pattern defers to the layer: layer 1 turns the fill off, layer 0
        // and layer -1 leave the defaults, and any other layer code is copied into the shape and
        // checked for a gradient.
        if (shape.getBrushPattern() == -1){
            if (layer.getBrushPattern() == 1)
                styles.put("draw:fill", "none");
            else if (layer.getBrushPattern() != 0){
                shape.setBrushPattern(layer.getBrushPattern());
                checkGradient(shape);
            }

        } else if (shape.getBrushPattern() == 1){
            styles.put("draw:fill", "none");
        } else if (shape.getBrushPattern() != -1 && (shape.getBrushPattern() != 0
                || layer.getBrushPattern() != -1 && layer.getBrushPattern() != 0)){
            checkGradient(shape);
        }
    }
    
       /**Constructor for shape with style parent
     * @param element
     * @param odgParentStyle */
    public OdgStyleGraphicsProperties(Element element, OdgParentStyle odgParentStyle) {
        //getting style attributes from parent
        Set<String> parentAttrs = null;
        // Import path. The key set comes from the parent's own property map, and each default
        // below is put only for a key the parent does not define, so those keys stay absent here
        // unless the element sets them.
        if (odgParentStyle != null && odgParentStyle.style != null){
             OdgProperties graphicsProperties = odgParentStyle.style.getStyleProperty();
             parentAttrs = graphicsProperties.styles.keySet();
        }
        /*draw:fill-color    -   '#RRGGBB'*/
        if (parentAttrs == null || !parentAttrs.contains("draw:fill-color"))
            styles.put("draw:fill-color", "#729fcf");
        
        /*svg:stroke-color    -   '#RRGGBB'*/
        if (parentAttrs == null || !parentAttrs.contains("svg:stroke-color"))
            styles.put("svg:stroke-color", "#3465a4");
        
        /*svg:stroke-linecap    -   "butt" | "round" | "square" | n*/
        if (parentAttrs == null || !parentAttrs.contains("svg:stroke-linecap"))
            styles.put("svg:stroke-linecap", "1");
        
        /*svg:stroke-width    -   <length>*/
        if (parentAttrs == null || !parentAttrs.contains("svg:stroke-width"))
            styles.put("svg:stroke-width", "0");
        
        if (parentAttrs == null || !parentAttrs.contains("svg:stroke-opacity"))
            styles.put("svg:stroke-opacity", "0");

        if (parentAttrs == null || !parentAttrs.contains("draw:opacity"))
            styles.put("draw:opacity", "0");
        
         /*draw:stroke    -   "none" | "solid" | "dash" | 0 - 5*/
        if (parentAttrs == null || !parentAttrs.contains("draw:stroke"))
            styles.put("draw:stroke", "0");
        
        if (parentAttrs == null || !parentAttrs.contains("draw:image-opacity"))
            styles.put("draw:image-opacity", "0");
        
        /*draw:marker-start-width    -   <length>*/
        if (parentAttrs == null || !parentAttrs.contains("draw:marker-start-width"))
            styles.put("draw:marker-start-width", "0.2");
        
        /*draw:marker-end-width    -   <length>*/
        if (parentAttrs == null || !parentAttrs.contains("draw:marker-end-width"))
            styles.put("draw:marker-end-width", "0.2");
        
        if (parentAttrs == null || !parentAttrs.contains("draw:marker-start"))
            styles.put("draw:marker-start", "0");
        
        if (parentAttrs == null || !parentAttrs.contains("draw:marker-end"))
            styles.put("draw:marker-end", "0");
        
         /*draw:textarea-vertical-align    -   "top" | "middle" | "bottom" | 0 | 1 | 2*/
        if (parentAttrs == null || !parentAttrs.contains("draw:textarea-vertical-align"))
            styles.put("draw:textarea-vertical-align", "0");
        
        /*draw:textarea-horizontal-align    -   "left" | "right" | "center" | "justified" | -1 | 0 | 1 | 2*/
        if (parentAttrs == null || !parentAttrs.contains("draw:textarea-horizontal-align"))
            styles.put("draw:textarea-horizontal-align", "-1");
        
        /*draw:luminance    -   -100% ... +100%*/
        if (parentAttrs == null || !parentAttrs.contains("draw:luminance"))
            styles.put("draw:luminance", "50");
        
        /*draw:contrast    -   -100% ... +100%*/
        if (parentAttrs == null || !parentAttrs.contains("draw:contrast"))
            styles.put("draw:contrast", "50");
        
        if (parentAttrs == null || !parentAttrs.contains("draw:gamma"))
            styles.put("draw:gamma", "1");
        
        /*draw:line-distance    -   <length>*/
        if (parentAttrs == null || !parentAttrs.contains("draw:line-distance"))
            styles.put("draw:line-distance", "0");
        
        /*draw:start-guide    -   <length>*/
        if (parentAttrs == null || !parentAttrs.contains("draw:start-guide"))
            styles.put("draw:start-guide", "0");
        
        /*draw:end-guide    -   <length>*/
        if (parentAttrs == null || !parentAttrs.contains("draw:end-guide"))
            styles.put("draw:end-guide", "0");
        
        /*fo:padding-top    -   <length>*/
        if (parentAttrs == null || !parentAttrs.contains("fo:padding-top"))
            styles.put("fo:padding-top", "1.25");
        
        /*fo:padding-bottom   -   <length>*/
        if (parentAttrs == null || !parentAttrs.contains("fo:padding-bottom"))
            styles.put("fo:padding-bottom", "1.25");
        
        /*fo:padding-left    -   <length>*/
        if (parentAttrs == null || !parentAttrs.contains("fo:padding-left"))
            styles.put("fo:padding-left", "2.5");
        
        /*fo:padding-right    -   <length>*/
        if (parentAttrs == null || !parentAttrs.contains("fo:padding-right"))
            styles.put("fo:padding-right", "2.5");
        
        // Attributes on the element always overwrite the defaults, whether or not the parent
        // defines them.
        if (element.hasAttribute("draw:fill-color"))
            styles.put("draw:fill-color", element.getAttribute("draw:fill-color"));
        
        if (element.hasAttribute("svg:stroke-color"))
            styles.put("svg:stroke-color", element.getAttribute("svg:stroke-color"));
        
        if (element.hasAttribute("draw:fill")){
            String draw_fill = element.getAttribute("draw:fill");
            styles.put("draw:fill", draw_fill);
            // The gradient name is copied only when the fill is "gradient"; other fill kinds leave
            // that key out.
            if (draw_fill.equals("gradient"))
                styles.put("draw:fill-gradient-name", element.getAttribute("draw:fill-gradient-name"));
        }
            
        if (element.hasAttribute("svg:stroke-opacity")){
            String svg_stroke_opacity = element.getAttribute("svg:stroke-opacity");
            // A percentage opacity becomes a 0 to 255 transparency with the direction inverted:
            // 100% gives 0, and 25% gives 191.25, which the int cast truncates to 191.
            double res_stroke_opacity = 255.0 * (100.0 - OdgUtils.parsePercentValue(svg_stroke_opacity)) / 100.0;
            styles.put("svg:stroke-opacity", String.valueOf((int)res_stroke_opacity));
        }
        
        if (element.hasAttribute("draw:opacity")){
            String draw_opacity = element.getAttribute("draw:opacity");
            // Same inversion as the stroke opacity: 60% gives 255 * 40 / 100 = 102.
            double res_opacity = 255.0 * (100.0 - OdgUtils.parsePercentValue(draw_opacity)) / 100.0;
            styles.put("draw:opacity", String.valueOf((int)res_opacity));
        }
        
        if (element.hasAttribute("svg:stroke-width")){
            String svg_stroke_width = element.getAttribute("svg:stroke-width");
            // The parsed size is multiplied by ten and stored as a decimal string, so a parsed
            // value of 0.05 is stored as "0.5".
            double svg_stroke_width_val = OdgUtils.parseSizeValue(svg_stroke_width) * 10.0;
            styles.put("svg:stroke-width", String.valueOf(svg_stroke_width_val));
        }
        
        if (element.hasAttribute("svg:stroke-linecap")){
            String linecap = element.getAttribute("svg:stroke-linecap");
            int svg_stroke_linecap;
            // Codes match those read by the shape constructor: round gives 1, square gives 2, and
            // butt or anything else gives 0.
            if (linecap.equals("round"))
                svg_stroke_linecap = 1;
            else
                svg_stroke_linecap = linecap.equals("square") ? 2 : 0;
            styles.put("svg:stroke-linecap", String.valueOf(svg_stroke_linecap));
        }
        
        if (element.hasAttribute("draw:stroke")){
            String draw_stroke_value = element.getAttribute("draw:stroke");
            int draw_stroke;
            // These are the inverse of the pen pattern codes used on export: none gives 5, dash
            // gives 1 to 4 by dash name, and solid or any other value gives 0.
            switch(draw_stroke_value){
                case "none":
                    draw_stroke = 5;
                    break;
                case "dash": {
                    // A missing "draw:stroke-dash" attribute comes back from `getAttribute` as an
                    // empty string, which falls through to code 1. Several document dash names
                    // share one code, so "Long_20_Dot" and "Dot" both give 2.
                    String draw_stroke_dash_value = element.getAttribute("draw:stroke-dash");
                    switch (draw_stroke_dash_value) {
                        case "Dash_20_Dot":
                        case "Double_20_Dash_20_Dot":
                            draw_stroke = 3;
                            break;
                        case "Dash_20_Dot_20_Dot":
                            draw_stroke = 4;
                            break;
                        case "Dot":
                        case "Long_20_Dot":
                            draw_stroke = 2;
                            break;
                        default:
                            draw_stroke = 1; //dashed only
                            break;
                    }
                    break;
                }
                default:
                    draw_stroke = 0; //solid
            }
            styles.put("draw:stroke", String.valueOf(draw_stroke));
        }
        
        if (element.hasAttribute("draw:marker-start")){
            String marker_start = element.getAttribute("draw:marker-start");
            // Names are turned into arrow codes through `markerOut(String)`: an empty name gives 0
            // and an unknown name gives 17.
            int draw_marker_start = markerOut(marker_start);
            styles.put("draw:marker-start", String.valueOf(draw_marker_start));
        }
        
        if (element.hasAttribute("draw:marker-end")){
            String marker_end = element.getAttribute("draw:marker-end");
            int draw_marker_end = markerOut(marker_end);
            styles.put("draw:marker-end", String.valueOf(draw_marker_end));
        }
        
        // `markerWidthOut` turns an empty width into the same "0.2" default used when the
        // attribute is absent.
        if (element.hasAttribute("draw:marker-start-width")){
            String marker_width = element.getAttribute("draw:marker-start-width");
            styles.put("draw:marker-start-width", markerWidthOut(marker_width));
        }
        
        if (element.hasAttribute("draw:marker-end-width")){
            String marker_width = element.getAttribute("draw:marker-end-width");
            styles.put("draw:marker-end-width", markerWidthOut(marker_width));
        }
        
        if (element.hasAttribute("draw:textarea-vertical-align")){
            String vertical_align = element.getAttribute("draw:textarea-vertical-align");
            int draw_textarea_vertical_align;
            // Bottom gives 1, middle gives 2, and top or any other value gives 0, the same codes
            // the shape constructor reads when it picks a vertical alignment.
            switch(vertical_align){
                case "bottom":
                    draw_textarea_vertical_align = 1;
                    break;
                case"middle":
                    draw_textarea_vertical_align = 2;
                    break;
                default:                  //top
                    draw_textarea_vertical_align = 0;
            }
            styles.put("draw:textarea-vertical-align", String.valueOf(draw_textarea_vertical_align));
        }
        
        if (element.hasAttribute("draw:textarea-horizontal-align")){
            String horizontal_align = element.getAttribute("draw:textarea-horizontal-align");
            int draw_textarea_horizontal_align;
            // Left gives 0, right gives 1 and center gives 2; "justified" or any other value gives
            // -1.
            switch(horizontal_align){
                case "left":
                    draw_textarea_horizontal_align = 0;
                    break;
                case "right":
                    draw_textarea_horizontal_align = 1;
                    break;
                case "center":
                    draw_textarea_horizontal_align = 2;
                    break;
                default:
                    draw_textarea_horizontal_align = -1;
            }
            styles.put("draw:textarea-horizontal-align", String.valueOf(draw_textarea_horizontal_align));
        }
        
        if (element.hasAttribute("draw:luminance")){
            String luminance_value = element.getAttribute("draw:luminance");
            // This is the inverse of the brightness mapping on export: -100% to +100% becomes 0 to
            // 100, so 50% gives 50 + 25 = 75. The int cast truncates toward zero, so -15% gives
            // 42.
            int draw_luminance = (int)(50.0 + OdgUtils.parsePercentValue(luminance_value)/2.0);
            styles.put("draw:luminance", String.valueOf(draw_luminance));
        }
        
        if (element.hasAttribute("draw:contrast")){
            String contrast_value = element.getAttribute("draw:contrast");
            // Same mapping as luminance: -40% gives 50 - 20 = 30.
            int draw_contrast = (int)(50.0 + OdgUtils.parsePercentValue(contrast_value)/2.0);
            styles.put("draw:contrast", String.valueOf(draw_contrast));
        }
        
        if (element.hasAttribute("draw:gamma")){
            String draw_gamma_value = element.getAttribute("draw:gamma");
            // A percentage becomes a factor: 120% gives 1.2. Anything above 970% is capped, so
            // 1500% is stored as 9.7.
            double draw_gamma = OdgUtils.parsePercentValue(draw_gamma_value) / 100.0;
            if (draw_gamma > 9.7)
                draw_gamma = 9.7;
            
            styles.put("draw:gamma", String.valueOf(draw_gamma));
        }
        
        if (element.hasAttribute("draw:image-opacity")){
            String draw_image_opacity = element.getAttribute("draw:image-opacity");
            // Same inverted 0 to 255 scale as the other opacities: 0% gives 255 and 100% gives 0.
            int res_image_opacity = (int) (255.0 * (100.0 - OdgUtils.parsePercentValue(draw_image_opacity)) / 100.0);
            styles.put("draw:image-opacity", String.valueOf(res_image_opacity));
        }
        
        if (element.hasAttribute("draw:line-distance")){
            String draw_line_distance_value = element.getAttribute("draw:line-distance");
            // Line distance and both guides use the same times-ten conversion as the stroke width.
            String draw_line_distance_val = String.valueOf(OdgUtils.parseSizeValue(draw_line_distance_value) * 10.0);
            styles.put("draw:line-distance", draw_line_distance_val);
        }
        
        if (element.hasAttribute("draw:start-guide")){
            String draw_start_guide_value = element.getAttribute("draw:start-guide");
            String draw_start_guide_val = String.valueOf(OdgUtils.parseSizeValue(draw_start_guide_value) * 10.0);
            styles.put("draw:start-guide", draw_start_guide_val);
        }
        
        if (element.hasAttribute("draw:end-guide")){
            String draw_end_guide_value = element.getAttribute("draw:end-guide");
            String draw_end_guide_val = String.valueOf(OdgUtils.parseSizeValue(draw_end_guide_value) * 10.0);
            styles.put("draw:end-guide", draw_end_guide_val);
        }
        
        // All four paddings are converted the same way; without the attribute they keep the 1.25
        // and 2.5 defaults, or stay absent when the parent defines them.
        if (element.hasAttribute("fo:padding-top")){
            String fo_padding_top_value = element.getAttribute("fo:padding-top");
            String fo_padding_top = String.valueOf(OdgUtils.parseSizeValue(fo_padding_top_value) * 10.0);
            styles.put("fo:padding-top", fo_padding_top);
        }
        
        if (element.hasAttribute("fo:padding-bottom")){
            String fo_padding_bottom_value = element.getAttribute("fo:padding-bottom");
            String fo_padding_bottom = String.valueOf(OdgUtils.parseSizeValue(fo_padding_bottom_value) * 10.0);
            styles.put("fo:padding-bottom", fo_padding_bottom);
        }
        
        if (element.hasAttribute("fo:padding-left")){
            String fo_padding_left_value = element.getAttribute("fo:padding-left");
            String fo_padding_left = String.valueOf(OdgUtils.parseSizeValue(fo_padding_left_value) * 10.0);
            styles.put("fo:padding-left", fo_padding_left);
        }
        
         if (element.hasAttribute("fo:padding-right")){
            String fo_padding_right_value = element.getAttribute("fo:padding-right");
            String fo_padding_right = String.valueOf(OdgUtils.parseSizeValue(fo_padding_right_value) * 10.0);
            styles.put("fo:padding-right", fo_padding_right);
        }
         
         // The clip value is copied unchanged, and there is no default for it.
         if (element.hasAttribute("fo:clip")){
            String fo_clip = element.getAttribute("fo:clip");
            styles.put("fo:clip", fo_clip);
        }
    }
    
    /**
     * Maps a document marker name to an arrow type code. An empty name gives 0 and any
     * unrecognised name gives 17. Several names share a code, such as "Diamond" and "Square_20_45"
     * both giving 21, so going back through `markerOut(int)` returns only one of them
     * ("Square_20_45").
     */
    private int markerOut(String value){
        switch(value){
                case "":                    //empty
                    return 0;
                case "Arrow":
                    return 3;
                case "Line_20_short":
                case "Dimension_20_Line":
                    return 5;
                case "Reversed_20_Arrow":
                    return 12;
                case "Square":
                    return 10;
                case "Square_20_45":
                case "Diamond":
                    return 21;
                case "Half_20_Circle":
                case "Circle":
                    return 7;
                case "Triangle_20_unfilled":
                    return 1;
                case "Half_20_Circle_20_unfilled":
                case "Circle_20_unfilled":
                    return 8;
                case "Dimension_20_Lines":
                    return 9;
                case "Square_20_unfilled":
                    return 11;
                case "Square_20_45_20_unfilled":
                case "Diamond_20_unfilled":
                    return 22;
                case "Arrowheads_20_18":
                    return 18;
                case "CF_20_One":
                    return 19;
                case "CF_20_Many":
                    return 20;
                case "CF_20_Only_20_One":
                    return 25;
                case "CF_20_Zero_20_One":
                    return 26;
                case "CF_20_Zero_20_Many":
                    return 27;
                case "CF_20_Many_20_One":
                    return 28;

                default:
                    return 17;
            }
    }
    /**
     * Maps an arrow type code to a single marker name, the reverse of `markerOut(String)` for one
     * name per code. Codes without a case, including 0 and 17, give the empty name.
     */
    private String markerOut(int visArrowType) {
        String drawMarker;
        switch (visArrowType) {
            case 3:
                drawMarker = "Arrow";
                break;
            case 5:
                drawMarker = "Dimension_20_Line";
                break;
            case 12:
                drawMarker = "Reversed_20_Arrow";
                break;
            case 10:
                drawMarker = "Square";
                break;
            case 21:
                drawMarker = "Square_20_45";
                break;
            case 7:
                drawMarker = "Circle";
                break;
            case 1:
                drawMarker = "Triangle_20_unfilled";
                break;
            case 8:
                drawMarker = "Circle_20_unfilled";
                break;
            case 9:
                drawMarker = "Dimension_20_Lines";
                break;
            case 11:
                drawMarker = "Square_20_unfilled";
                break;
            case 22:
                drawMarker = "Square_20_45_20_unfilled";
                break;
            case 18:
                drawMarker = "Arrowheads_20_18";
                break;
            case 19:
                drawMarker = "CF_20_One";
                break;
            case 20:
                drawMarker = "CF_20_Many";
                break;
            case 25:
                drawMarker = "CF_20_Only_20_One";
                break;
            case 26:
                drawMarker = "CF_20_Zero_20_One";
                break;
            case 27:
                drawMarker = "CF_20_Zero_20_Many";
                break;
            case 28:
                drawMarker = "CF_20_Many_20_One";
                break;
            default:
                drawMarker = "";            //empty
        }
        return drawMarker;
    }
    /**
     * An empty width gives the "0.2" default; otherwise the parsed size is multiplied by ten, so a
     * parsed 0.03 gives "0.3".
     */
    private String markerWidthOut(String value){
        return value.equals("") ? "0.2" : String.valueOf(OdgUtils.parseSizeValue(value) * 10.0);
    }
    
    /**
     * Scans the keys one by one with `equals`; a null attribute name never matches and so gives
     * false.
     */
    public boolean hasAttributes(String attr){
        for (Map.Entry<String, String> entry : styles.entrySet()){
            String key = entry.getKey();
            if (key.equals(attr))
                return true;
        }
        return false;
    }
    
    /**
     * True when any `GradientPattern` constant reports the given code from `getValue`.
     */
    public boolean isGradientPattern(int typePattern){
        for (GradientPattern gradP :GradientPattern.values()){
            if (typePattern == gradP.getValue())
                return true;
        }
        return false;    
    }
    
    /**
     * Gradient codes switch the fill to "gradient". Code 0 writes the shape's own fill colour,
     * which is why layer colours are copied into the shape first. Any other code leaves the fill
     * settings unchanged.
     */
    public void checkGradient(BaseShape shape){
        if (isGradientPattern(shape.getBrushPattern()))
            styles.put("draw:fill", "gradient");
        else if (shape.getBrushPattern() == 0)
            styles.put("draw:fill-color", OdgUtils.getColor(shape.getbColor()));
    }
    
    /**
     * Replaces the paragraph's sides with the size of the shape that holds it. A `GraphicBlock`
     * with a minimum x of 10 and a maximum x of 50 gives a width of 40.
     */
    public void correctSides(Paragraph paragraph){
        BaseGraphic parentGB = paragraph.getParentGB();
        if (parentGB instanceof GraphicBlock){
            GraphicBlock gb = (GraphicBlock) parentGB;
            // A graphic block's size comes from its extreme points.
            paragraph.setSideX(gb.getMaxPtX() - gb.getMinPtX());
            paragraph.setSideY(gb.getMaxPtY() - gb.getMinPtY());
        }
        else if (parentGB instanceof Rectangle){
            Rectangle rect = (Rectangle) parentGB;
            // A rectangle's sides are copied directly.
            paragraph.setSideX(rect.getSideX());
            paragraph.setSideY(rect.getSideY());
        }
        else{
            // For every other parent, the bounding rectangle is taken first. For a spline that has
            // an engine, it is then recomputed from the spline's points after they are transformed
            // by the engine's `GTM`.
            BaseGraphic.RealRect rr = parentGB.getMinMaxRect();
            if (parentGB instanceof Spline){
                Spline spline = (Spline) parentGB;
                SchemeEngine engine = spline.getEngine();
                if (engine != null){
                    AffineTransform tm = engine.GTM;
                    double[] pts = SchemeEngine.MulPointsTM(tm, spline.calcPoints());
                    rr = SchemeUtils.getMinMaxPts(pts);
                }
            }
            
            // Width is right minus left and height is bottom minus top of whichever bounds were
            // chosen.
            paragraph.setSideX(rr.getRight()-rr.getLeft());
            paragraph.setSideY(rr.getBottom()-rr.getTop());
        } 
    }
}
