package inform.agent.schemes;

import inform.adt.Strings;
import inform.adt.collections.DoubleIntegerMap;

import java.awt.Color;

public class VsdxWriter {
    
    private double _schemeScale = 1.0;
    private boolean _isHidden = false;
    private boolean _useMasterPart = false;
    private boolean _usePageMasterDefMode = false;
    private int _shapeCount = 6;
    private boolean _relationshipTestMode = false;
    PhxGraphicInsert _curInsert = null;
    
    private StringBuilder _visioPagesPage1Part = new StringBuilder ();
    private StringBuilder _visioMastersMasterPart = new StringBuilder ();
    private StringBuilder _pageMasterDef = new StringBuilder ();
    private final DoubleIntegerMap _relationshipHashTable = new DoubleIntegerMap ();
    
    /**
     * Appends one text block (the object's EmbeddedText) for textShape to the current XML part.
     * When only relationship IDs are being collected, nothing is written. Only a GraphicBlock
     * keeps the parent size it was given; for every other shape the parent width and height are
     * forced to zero before the styles are filled.
     */
    private void writeTextShape (BaseGraphic textShape, int parentId, double parentWidth, double parentHeight,
                                 double parentWidthCoeff, double parentHeightCoeff) {
        if (!(textShape instanceof GraphicBlock))
            parentWidth = parentHeight = 0;
        
        assert textShape != null;
        Attribute paragraph = textShape.EmbeddedText;
        assert paragraph != null;
        
        // In relationship test mode the paragraph ID is mapped to the current shape count, and
        // only when ContainerID is non-zero. Nothing is appended in this mode, so this check has
        // to stay ahead of any output.
        if (_relationshipTestMode) {
            if (paragraph.ContainerID != 0)
                _relationshipHashTable.put(paragraph.ID, _shapeCount);
            return;
        }
        
        // 25.4 is the number of millimetres per inch. With a scheme scale of 2, for example, the
        // factor is 50.8. Inside a master part the factor is forced to 1, so master text stays
        // unscaled.
        double xSchemeScale = _schemeScale * 25.4;
        
        if (_useMasterPart) xSchemeScale = 1;
        
        double
                scaleX,
                scaleY;
        
        String xTxtWidthFStr,
                xTxtHeightFStr,
                xTxtPinXFStr,
                xTxtPinYFStr,
                xTxtLocPinXFStr,
                xTxtLocPinYFStr;
        
        ShapeStyle xShapeStyle, xTextShapeStyle;
        
        double pinX, pinY;
        
        // A paragraph with no lines produces no output at all. The first line is used later to
        // take the font name, the size fallback and the colour.
        if (paragraph.Lines == null || paragraph.Lines.isEmpty())
            return;
        
        RectTextLine line = (RectTextLine) paragraph.Lines.get(0);
        
        // Text whose first line uses the "symbol" font is skipped entirely, whatever the later
        // lines contain.
        if (line.FontName.equalsIgnoreCase ("symbol"))
            return;
        
        int xLayerIndex = getLayerIndex (paragraph);
        xShapeStyle = new ShapeStyle ();
        // If lfHeight is effectively zero, the font size becomes two thirds of the first line's
        // SideY, divided by the number of lines. For example, SideY 9 mm with 3 lines gives
        // 9·2/3/3 = 2 mm. This value is used only on the container path; the part path recomputes
        // the size for each part.
        String xFontSize = getTrueFloatValStr (mmToInch (paragraph.lfHeight < 1E-12 ? (2.0 * line.SideY / 3.0 / paragraph.Lines.size ()) : paragraph.lfHeight) * xSchemeScale);
        
        double angle = paragraph.TransProps == null ? 0 : paragraph.TransProps.Angle;
        
        fillShapeStyle (paragraph, xShapeStyle, parentId, parentWidth, parentHeight,
                parentWidthCoeff, parentHeightCoeff, angle, null);
        
        xTextShapeStyle = new ShapeStyle ();
        double shapeAngle = textShape.TransProps == null ? 0 : textShape.TransProps.Angle;
        
        if (textShape instanceof BaseShape)
            fillShapeStyle ((BaseShape) textShape, xTextShapeStyle, parentId, parentWidth, parentHeight,
                    parentWidthCoeff, parentHeightCoeff, shapeAngle, null);
        // Both styles are already filled at this point, but in PageMaster definition mode an
        // insert's text is never written.
        if (_curInsert != null && _usePageMasterDefMode)
            return;  // в режиме определения PageMaster текст вставки не записывается
        
        // Избавляемся от фона
        if (!paragraph.ShowBackground) {
            xShapeStyle.fillPattern = "0";
            xShapeStyle.linePattern = "0";
        }

        // выбираем, куда записывать фрагмент XML
        StringBuilder xCurrentPart;
        // In the master part the layer index is reset to 0. The branch order matters: the master
        // part takes priority over both the page part and the PageMaster part.
        if (_useMasterPart) { // как часть Masters-раздела
            xCurrentPart = _visioMastersMasterPart;
            xLayerIndex = 0;
        } else if (_curInsert == null || !_usePageMasterDefMode) //если не в режиме определения как PageMaster и не Insert
            xCurrentPart = _visioPagesPage1Part; // как часть Pages-раздела
        else
            xCurrentPart = _pageMasterDef; // как определение PageMaster
        
        scaleX = 1;
        scaleY = 1;
        pinX = xShapeStyle.pinXN;
        pinY = xShapeStyle.pinYN;
        
        // Skew shifts the pin along the other axis by the tangent of the skew angle. For example,
        // SkewX 45° with pinYN 10 moves pinX left by 10. Scaling and the half-size offset of the
        // owning shape are applied only after this shift.
        if (textShape.TransProps != null) {
            scaleX = textShape.TransProps.ScaleX;
            scaleY = textShape.TransProps.ScaleY;
            if (!SchemeUtils.isEqual( textShape.TransProps.SkewX, 0))
                pinX -= xShapeStyle.pinYN * Math.tan (textShape.TransProps.SkewX * Math.PI / 180.0);
            if (!SchemeUtils.isEqual (textShape.TransProps.SkewY, 0))
                pinY -= xShapeStyle.pinXN * Math.tan (textShape.TransProps.SkewY * Math.PI / 180.0);
        }
        
        pinX = pinX * scaleX + xTextShapeStyle.widthN / 2;
        pinY = pinY * scaleY + xTextShapeStyle.heightN / 2;
        
        // Each formula expresses the text box relative to the owning shape or to its own text
        // size. It is left empty when the divisor is zero, which avoids dividing by zero and
        // writes a plain value instead. For example, a text width of 20 inside a shape width of 40
        // gives F="Width*0.5".
        xTxtWidthFStr = SchemeUtils.isEqual (xTextShapeStyle.widthN, 0) ? "" : " F=\"Width*" + getTrueFloatValStr (xShapeStyle.widthN / xTextShapeStyle.widthN) + "\"";
        xTxtHeightFStr = SchemeUtils.isEqual (xTextShapeStyle.heightN, 0) ? "" : " F=\"Height*" + getTrueFloatValStr (xShapeStyle.heightN / xTextShapeStyle.heightN) + "\"";
        xTxtPinXFStr = SchemeUtils.isEqual (xTextShapeStyle.widthN, 0) ? "" : " F=\"Width*" + getTrueFloatValStr (pinX / xTextShapeStyle.widthN) + "\"";
        xTxtPinYFStr = SchemeUtils.isEqual (xTextShapeStyle.heightN, 0) ? "" : " F=\"Height*" + getTrueFloatValStr (pinY / xTextShapeStyle.heightN) + "\"";
        xTxtLocPinXFStr = SchemeUtils.isEqual (xShapeStyle.widthN, 0) ? "" : " F=\"TxtWidth*" + getTrueFloatValStr (xShapeStyle.locPinXN / xShapeStyle.widthN) + "\"";
        xTxtLocPinYFStr = SchemeUtils.isEqual (xShapeStyle.heightN, 0) ? "" : " F=\"TxtHeight*" + getTrueFloatValStr (xShapeStyle.locPinYN / xShapeStyle.heightN) + "\"";
        
        // добавляем текст к shape
        xCurrentPart.append (
                String.format (getShapeTextBlockTemplate (),
                        getTrueFloatValStr (pinX), xTxtPinXFStr,
                        getTrueFloatValStr (pinY), xTxtPinYFStr,
                        xShapeStyle.width, xTxtWidthFStr,
                        xShapeStyle.height, xTxtHeightFStr,
                        xShapeStyle.locPinX, xTxtLocPinXFStr,
                        xShapeStyle.locPinY, xTxtLocPinYFStr,
                        xShapeStyle.angle));
        
        xCurrentPart.append(String.format(getMargnsTemplate(),
                getTrueFloatValStr(SchemeUtils.mmToInch(paragraph.LeftMargin) * xSchemeScale),
                getTrueFloatValStr(SchemeUtils.mmToInch(paragraph.RightMargin) * xSchemeScale),
                getTrueFloatValStr(SchemeUtils.mmToInch(paragraph.TopMargin) * xSchemeScale),
                getTrueFloatValStr(SchemeUtils.mmToInch(paragraph.BottomMargin) * xSchemeScale)));

        if (!_useMasterPart) {
            // обрабатываем вертикальное выравнивание    
            boolean hasInscribe = paragraph.Inscribe;
            boolean hasAutoSize = paragraph.AutoSize;
            boolean hasParentGB = paragraph.ParentGB != null;
            boolean parentIsNotLayer = hasParentGB && !SchemeObjectsTypes.ObjTypeIsLayer(paragraph.ParentGB.shapeType());
            // VerticalAlign is written unless the paragraph is inscribed, auto-sized, and has a
            // parent GB that is not a layer. All four conditions must hold to suppress it.
            if (!hasInscribe || !hasAutoSize || !hasParentGB || !parentIsNotLayer)
                xCurrentPart.append(String.format("<Cell V=\"%d\" N=\"VerticalAlign\"/>", getVisioVAlign (paragraph.VertAlign)));
            
            xCurrentPart.append (getShapeRelationshipContent (paragraph));
        }
        
        if (_isHidden) xCurrentPart.append ("<Cell V=\"1\" N=\"HideText\"/>");
        
        // если это не контейнер со специфическим фоновым цветом, добавляем изменение цвета фона
        if ((paragraph.isPart ()) &&
                paragraph.isFontBgColorSetted &&
                paragraph.fontBgColor != null)
            xCurrentPart.append(
                    String.format( "<Cell N=\"TextBkgnd\" V=\"%s\"/>", getColorCode( paragraph.fontBgColor )));
        
        // событие DblClick для Page
        if (!_useMasterPart && !_usePageMasterDefMode && parentId != 0)
            xCurrentPart.append ("<Cell V=\"0\" N=\"EventDblClick\" F=\"OPENTEXTWIN()\"/>");
        
        // если это контейнер  
        if (!paragraph.isPart ()) {
            // требуемые параметры для стиля
            String xFontName = repairFontName (line.FontName);
            String xFontColor = xShapeStyle.fontColor;
            
            int xBuffInt = 0;
            // Only bits 1, 2 and 4 of FontStyle are copied into the Visio style value. Bit 8 is
            // mapped to Strikethru, and any higher bits are dropped.
            if ((line.FontStyle & 1) != 0) xBuffInt |= 1;
            if ((line.FontStyle & 2) != 0) xBuffInt |= 2;
            if ((line.FontStyle & 4) != 0) xBuffInt |= 4;
            
            String xFontStyle = String.valueOf (xBuffInt);
            String xFontStrikethru = "0";
            if ((line.FontStyle & 8) != 0) xFontStrikethru = "1";
            String xFontScale = getTrueFloatValStr( paragraph.WidthScale );
            
            Color fontColor = line.FontColor;
            xCurrentPart.append ("<Section N=\"Tabs\"><Row IX=\"0\"/></Section>");
            xCurrentPart.append ("<Section N=\"Character\">")
                    .append (String.format (getAttribChrSectnTemplate(), 0,
                            xFontName, xFontColor, getThemeGuard(fontColor), xFontStyle, xFontSize, xFontStrikethru, xFontScale, 0,
                            getTrueFloatValStr (paragraph.TransparentText / 255.0)))
                    .append ("</Section>");
            xCurrentPart.append (
                    String.format ("<Section N=\"Paragraph\"><Row IX=\"0\"><Cell V=\"-%s\" N=\"SpLine\"/><Cell V=\"%d\" N=\"HorzAlign\"/></Row></Section>",
                            getTrueFloatValStr(Math.abs(paragraph.LineSpacing)), getVisioHAlign (paragraph.Align)));
            
            xCurrentPart.append ("<Text>");
            
            String xText = "";
            if (paragraph.Lines.size() > 1) {
                for (int i = 0; i < paragraph.Lines.size(); i++) {
                    if (i == 0) xText = correctText (((RectTextLine) paragraph.Lines.get(i)).Text);
                    else xText += "\n" + correctText (((RectTextLine) paragraph.Lines.get(i)).Text);
                }
            } else
                xText = correctText (((RectTextLine) paragraph.Lines.get(0)).Text);
            
            // добавляем текст как подстроку в <Text>
            xCurrentPart.append (
                    String.format (getAttribTextCellTemplate (), 0, 0, 0, xText));
            xCurrentPart.append ("</Text>");
        } else {
            // Обрабатываем случай, когда это reference
            xCurrentPart.append ("<Section N=\"Tabs\"><Row IX=\"0\">");
            xCurrentPart.append (String.format ("<Cell N=\"Position0\" V=\"%s\"/><Cell N=\"Alignment0\" V=\"0\"/>", getTrueFloatValStr (mmToInch (paragraph.TabStopPosition) * xSchemeScale)));
            xCurrentPart.append ("</Row></Section>");
            xCurrentPart.append (String.format ("<Section N=\"Paragraph\"><Row IX=\"0\"><Cell V=\"-%s\" N=\"SpLine\"/><Cell V=\"%d\" N=\"HorzAlign\"/>",
                    getTrueFloatValStr (Math.abs (paragraph.LineSpacing)),
                    getVisioHAlign (paragraph.Align)));
            
            if (!paragraph.Lines.isEmpty()) {
                line = (RectTextLine) paragraph.Lines.get(0);
                if (line != null) {
                    RectTextLine.ParagraphLine pLine = line.paragraphLine;
                    if (pLine != null)
                        xCurrentPart.append (String.format ("<Cell N=\"IndFirst\" V=\"%s\"/><Cell N=\"IndLeft\" V=\"%s\"/>" +
                                        "<Cell N=\"IndRight\" V=\"%s\"/><Cell N=\"SpBefore\" V=\"%s\"/><Cell N=\"SpAfter\" V=\"%s\"/>",
                                getTrueFloatValStr (mmToInch (pLine.firstIndent) * xSchemeScale),
                                getTrueFloatValStr (mmToInch (pLine.leftIndent) * xSchemeScale),
                                getTrueFloatValStr (mmToInch (pLine.rightIndent) * xSchemeScale),
                                getTrueFloatValStr (mmToInch (pLine.spaceBefore) * xSchemeScale),
                                getTrueFloatValStr (mmToInch (pLine.spaceAfter) * xSchemeScale)));
                }
            }
            
            xCurrentPart.append ("</Row>");
            xCurrentPart.append ("</Section>");
            
            // добавляем секцию стилей текста
            xCurrentPart.append ("<Section N=\"Character\">");
            // Character rows and text cells are numbered by the same running idx. Both loops must
            // skip exactly the same parts (null lines, null parts, void text) or the indices will
            // no longer line up.
            int idx = 0;
            
            for (int i = 0; i < paragraph.Lines.size(); i++) {
                line = (RectTextLine) paragraph.Lines.get(i);
                if (line != null) {
                    for (int j = 0; j < line.Parts.size(); j++) {
                        RectTextLine.PartTextLine part = line.Parts.get(j);
                        
                        if (part == null) continue;
                        if (Strings.isVoid (part.text)) continue;
                        
                        String xFontName = repairFontName (part.fontName);
                        String xFontColor = getColorCode( part.fontColor );
                        xFontSize = getTrueFloatValStr (mmToInch (part.fontHeight) * xSchemeScale);
                        
                        int xBuffInt = 0;
                        if ((part.fontStyle & 1) != 0) xBuffInt |= 1;
                        if ((part.fontStyle & 2) != 0) xBuffInt |= 2;
                        if ((part.fontStyle & 4) != 0) xBuffInt |= 4;
                        
                        String xFontStyle = String.valueOf (xBuffInt);
                        String xFontStrikethru = "0";
                        if ((part.fontStyle & 8) != 0) xFontStrikethru = "1";
                        String xFontScale = getTrueFloatValStr( paragraph.WidthScale );
                        
                        int pos = 0;
                        // ssScript 1 maps to position 2 and ssScript 2 maps to position 1. Any
                        // other value stays at 0.
                        if (part.ssScript == 1) pos = 2;
                        if (part.ssScript == 2) pos = 1;
                        
                        Color fontColor = part.fontColor;
                        xCurrentPart.append (
                                String.format (
                                        getAttribChrSectnTemplate(), idx,
                                        xFontName, xFontColor, getThemeGuard(fontColor), xFontStyle, xFontSize, xFontStrikethru, xFontScale, pos,
                                        getTrueFloatValStr (paragraph.TransparentText / 255.0)));
                        idx++;
                    }
                }
            }
            xCurrentPart.append ("</Section>");
            
            xCurrentPart.append ("<Text>");
            
            idx = 0;
            for (int i = 0; i < paragraph.Lines.size(); i++) {
                line = (RectTextLine) paragraph.Lines.get(i);
                
                if (line == null) continue;
                
                // The newline is added even when a line turns out to contribute no visible parts,
                // so line breaks still follow the original line count. A null line adds no
                // newline.
                if (i > 0) xCurrentPart.append ("\n");
                
                for (int j = 0; j < line.Parts.size(); j++) {
                    RectTextLine.PartTextLine part = line.Parts.get(j);
                    if (part == null) continue;
                    
                    if (Strings.isVoid(part.text)) continue;
                    
                    xCurrentPart.append (String.format (getAttribTextCellTemplate(), idx, 0, 0, correctText (part.text)));
                    idx++;
                }
            }
            xCurrentPart.append ("</Text>");
        }
    }
    
    /**
     * Relationship entry for an image file. The format arguments are a numeric rId followed by the
     * media file name.
     */
    private String getRelationshipMediaTemplate () {
        StringBuilder template = new StringBuilder ();
        template.append ("<Relationship Id=\"rId%d\"")
                .append (" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/image\"")
                .append (" Target=\"../media/%s\"/>");
        
        return template.toString ();
    }

    /**
     * Reads an unsigned 16-bit little-endian value starting at offs, so the result is always
     * between 0 and 65535. offs+1 must lie within data.
     */
    private int getShortLittleEndian (byte[] data, int offs) {
        return (data[offs] & 0xFF) | ((data[offs + 1] & 0xFF) << 8);
    }
}
