package inform.agent.schemes;

/**
 * Builds VSDX XML parts from text templates passed to String.format. Any literal percent sign
 * added to a template must be written as %% or formatting fails.
 */
public class VsdxWriter {

    /**
     * Filled only by fillVisioPagesPageTemplate, and it stays empty until that runs.
     */
    private final StringBuilder _visioPagesPageTemplate = new StringBuilder(); // начало содержимого страницы: заголовок PageContents и открытие Shapes

    /** Шаблон для фигуры в Masters.xml: образец обычной линии. */
    private String getVisioMastersDynamicLineMasterTemplate() {
        StringBuilder t = new StringBuilder();
        // Fixed master with no placeholders: V values are in inches, while U="MM" only sets the
        // display unit. For example, 1.57480317325747 in is 40 mm (40 / 25.4) and 0.19685 in is 5
        // mm. Keep EndX, Width and the LineTo X equal, or the line and its size disagree. The
        // GUARD formulas derive Pin and Width from Begin/End so that moving the endpoints keeps
        // them consistent.
        t.append("<Shape ID=\"5\" OriginalID=\"0\" Type=\"Shape\" LineStyle=\"0\" FillStyle=\"0\" TextStyle=\"0\">")
                .append("   <Cell N=\"PinX\" V=\"0.7874015866287351\" U=\"MM\" F=\"GUARD((BeginX+EndX)/2)\"/>")
                .append("   <Cell N=\"PinY\" V=\"0\" U=\"MM\" F=\"GUARD((BeginY+EndY)/2)\"/>")
                .append("   <Cell N=\"Width\" V=\"1.57480317325747\" U=\"MM\" F=\"GUARD(EndX-BeginX)\"/>")
                .append("   <Cell N=\"Height\" V=\"0.1968503937007874\" F=\"GUARD(0.19685039370079DL)\"/>")
                .append("   <Cell N=\"LocPinX\" V=\"0.7874015866287351\" U=\"MM\" F=\"GUARD(Width*0.5)\"/>")
                .append("   <Cell N=\"LocPinY\" V=\"0.09842519685039369\" F=\"GUARD(Height*0.5)\"/>")
                .append("   <Cell N=\"Angle\" V=\"0\" F=\"GUARD(0DA)\"/>")
                .append("   <Cell N=\"FlipX\" V=\"0\" F=\"GUARD(FALSE)\"/>")
                .append("   <Cell N=\"FlipY\" V=\"0\" F=\"GUARD(FALSE)\"/>")
                .append("   <Cell N=\"ResizeMode\" V=\"0\"/>")
                .append("   <Cell N=\"BeginX\" V=\"0\" U=\"MM\"/>")
                .append("   <Cell N=\"BeginY\" V=\"0\" U=\"MM\"/>")
                .append("   <Cell N=\"EndX\" V=\"1.57480317325747\"/>")
                .append("   <Cell N=\"EndY\" V=\"0\" U=\"MM\"/>")
                .append("   <Cell N=\"TxtPinX\" V=\"0.7874015569686889\" F=\"SETATREF(Controls.TextPosition)\"/>")
                .append("   <Cell N=\"TxtPinY\" V=\"0.09842519462108612\" F=\"SETATREF(Controls.TextPosition.Y)\"/>")
                .append("   <Cell N=\"TxtWidth\" V=\"0.8333333333333333\" F=\"MAX(TEXTWIDTH(TheText),5*Char.Size)\"/>")
                .append("   <Cell N=\"TxtHeight\" V=\"0.2\" F=\"TEXTHEIGHT(TheText,TxtWidth)\"/>")
                .append("   <Cell N=\"TxtLocPinX\" V=\"0.4166666666666666\" F=\"TxtWidth*0.5\"/>")
                .append("   <Cell N=\"TxtLocPinY\" V=\"0.1\" F=\"TxtHeight*0.5\"/>")
                .append("   <Cell N=\"TxtAngle\" V=\"0\"/>")
                .append("   <Cell N=\"LockHeight\" V=\"1\"/>")
                .append("   <Cell N=\"LockCalcWH\" V=\"1\"/>")
                .append("   <Cell N=\"NoAlignBox\" V=\"1\"/>")
                .append("   <Cell N=\"DynFeedback\" V=\"2\"/>")
                .append("   <Cell N=\"GlueType\" V=\"2\"/>")
                .append("   <Cell N=\"BegTrigger\" V=\"1\" F=\"_XFTRIGGER(EventXFMod)\"/>")
                .append("   <Cell N=\"EndTrigger\" V=\"1\" F=\"_XFTRIGGER(EventXFMod)\"/>")
                .append("   <Cell N=\"ObjType\" V=\"2\"/>")
                .append("   <Cell N=\"NoLiveDynamics\" V=\"1\"/>")
                .append("   <Cell N=\"ConFixedCode\" V=\"3\"/>")
                .append("   <Cell N=\"ShapeSplittable\" V=\"1\"/>")
                .append("   <Cell N=\"LayerMember\" V=\"0\"/>")
                .append("   <Section N=\"Control\">")
                .append("       <Row N=\"TextPosition\">")
                .append("           <Cell N=\"X\" V=\"0.7874015569686889\"/>")
                .append("           <Cell N=\"Y\" V=\"0.09842519462108612\"/>")
                .append("           <Cell N=\"XDyn\" V=\"0.7874015569686889\" F=\"Controls.TextPosition\"/>")
                .append("           <Cell N=\"YDyn\" V=\"0.09842519462108612\" F=\"Controls.TextPosition.Y\"/>")
                .append("           <Cell N=\"XCon\" V=\"5\"/>")
                .append("           <Cell N=\"YCon\" V=\"0\"/>")
                .append("           <Cell N=\"CanGlue\" V=\"0\"/>")
                .append("           <Cell N=\"Prompt\" V=\"Reposition Text\"/>")
                .append("       </Row>")
                .append("   </Section>")
                .append("   <Section N=\"Geometry\" IX=\"0\">")
                .append("       <Cell N=\"NoFill\" V=\"1\"/>")
                .append("       <Cell N=\"NoLine\" V=\"0\"/>")
                .append("       <Cell N=\"NoShow\" V=\"0\"/>")
                .append("       <Cell N=\"NoSnap\" V=\"0\"/>")
                .append("       <Cell N=\"NoQuickDrag\" V=\"0\"/>")
                .append("       <Row T=\"MoveTo\" IX=\"1\">")
                .append("           <Cell N=\"X\" V=\"0\"/>")
                .append("           <Cell N=\"Y\" V=\"0.09842519685039369\"/>")
                .append("       </Row>")
                .append("       <Row T=\"LineTo\" IX=\"2\">")
                .append("           <Cell N=\"X\" V=\"1.57480317325747\"/>")
                .append("           <Cell N=\"Y\" V=\"0.09842519685039369\"/>")
                .append("       </Row>")
                .append("   </Section>")
                .append("</Shape>");
        return t.toString();
    }

    /**
     * Appends to the field rather than replacing it, so each call adds another header. It should
     * run once per builder. The resulting text opens PageContents and Shapes but closes neither;
     * the caller must append shapes and both closing tags.
     */
    private void fillVisioPagesPageTemplate() {
        _visioPagesPageTemplate.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append("<PageContents xmlns=\"http://schemas.microsoft.com/office/visio/2012/main\" ")
                .append("\t\t  xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"")
                .append("\t\t  xml:space=\"preserve\">")
                .append("   <Shapes>");
    }

    /** Верстка изображения. */
    private String getVisioPagesPageImageTemplate() {
        StringBuilder t = new StringBuilder();
        // Format template with placeholders in strict order: shape ID, then each "V=\"%s\"%s" pair
        // takes a value and a second string that is appended inside the tag (an attribute such as
        // a formula or unit, or an empty string). Angle and LayerMember follow, then two free
        // slots (for example a text block or style cells), then the ForeignData attributes and the
        // relationship number. A wrong argument count or order raises an exception or shifts every
        // value after it.
        t.append("<Shape ID=\"%d\" Type=\"Foreign\" LineStyle=\"2\" FillStyle=\"2\" TextStyle=\"2\">")
                .append("   <Cell N=\"PinX\" V=\"%s\"%s/>") // Координаты точки привязки фигуры
                .append("   <Cell N=\"PinY\" V=\"%s\"%s/>")
                .append("   <Cell N=\"Width\" V=\"%s\"%s/>") // Прямоугольная зона фигуры
                .append("   <Cell N=\"Height\" V=\"%s\"%s/>")
                .append("   <Cell N=\"LocPinX\" V=\"%s\"%s/>") // Точка на фигуре, которая совпадает с ее координатами
                .append("   <Cell N=\"LocPinY\" V=\"%s\"%s/>")
                .append("   <Cell N=\"ImgOffsetX\" V=\"%s\"%s/>") // Начальная точка отсчета вставки изображения относительно точки вставки фигуры
                .append("   <Cell N=\"ImgOffsetY\" V=\"%s\"%s/>")
                .append("   <Cell N=\"ImgWidth\" V=\"%s\"%s/>") // Размер образа
                .append("   <Cell N=\"ImgHeight\" V=\"%s\"%s/>")
                .append("   <Cell N=\"Angle\" V=\"%s\"/>") // Угол наклона фигуры
                .append("   <Cell N=\"LayerMember\" V=\"%d\"/>")
                .append("   %s%s")
                // Контур изображения в относительных координатах
                .append("   <Section N=\"Geometry\" IX=\"0\">")
                .append("       <Row IX=\"1\" T=\"RelMoveTo\">") // Перемещение в начальную точку
                .append("           <Cell N=\"X\" V=\"0\"/>")
                .append("           <Cell N=\"Y\" V=\"0\"/>")
                .append("       </Row>")
                .append("       <Row IX=\"2\" T=\"RelLineTo\">")
                .append("           <Cell N=\"X\" V=\"1\"/>")
                .append("           <Cell N=\"Y\" V=\"0\"/>")
                .append("       </Row>")
                .append("       <Row IX=\"3\" T=\"RelLineTo\">")
                .append("           <Cell N=\"X\" V=\"1\"/>")
                .append("           <Cell N=\"Y\" V=\"1\"/>")
                .append("       </Row>")
                .append("       <Row IX=\"4\" T=\"RelLineTo\">")
                .append("           <Cell N=\"X\" V=\"0\"/>")
                .append("           <Cell N=\"Y\" V=\"1\"/>")
                .append("       </Row>")
                .append("       <Row IX=\"5\" T=\"RelLineTo\">")
                .append("           <Cell N=\"X\" V=\"0\"/>")
                .append("           <Cell N=\"Y\" V=\"0\"/>")
                .append("       </Row>")
                .append("   </Section>")
                // Данные изображения и ссылка на его связь
                .append("   <ForeignData %s>")
                .append("   <Rel r:id=\"rId%d\"/>")
                .append("   </ForeignData>")
                .append("</Shape>");
        return t.toString();
    }

    /** Верстка группы фигур. */
    private String getVisioPagesPageGroupMainTemplate() {
        StringBuilder t = new StringBuilder();
        // The Shape element is deliberately left open and ends with two free slots. The caller
        // must append the member shapes and the closing tags itself, otherwise the page XML is
        // malformed. FlipX and FlipY take a string, so "0" or "1" must be passed as text or a
        // number that formats to it.
        t.append("<Shape ID=\"%d\" Type=\"Group\" LineStyle=\"3\" FillStyle=\"3\" TextStyle=\"3\">")
                .append("   <Cell N=\"PinX\" V=\"%s\"%s/>")
                .append("   <Cell N=\"PinY\" V=\"%s\"%s/>")
                .append("   <Cell N=\"Width\" V=\"%s\"%s/>")
                .append("   <Cell N=\"Height\" V=\"%s\"%s/>")
                .append("   <Cell N=\"LocPinX\" V=\"%s\"%s/>")
                .append("   <Cell N=\"LocPinY\" V=\"%s\"%s/>")
                .append("   <Cell N=\"FlipX\" V=\"%s\"/>")
                .append("   <Cell N=\"FlipY\" V=\"%s\"/>")
                .append("   <Cell N=\"ResizeMode\" V=\"0\"/>")
                .append("   <Cell N=\"Angle\" V=\"%s\"/>")
                .append("   <Cell N=\"LayerMember\" V=\"%s\"/>")
                .append("   %s")
                .append("   %s");
        return t.toString();
    }

    /** Верстка для градиента заливки. */
    private String getShapeFillGradientPartTempalte() {
        StringBuilder t = new StringBuilder();
        // Fragment for a shape's free slot. The arguments are direction, angle in degrees, start
        // color, middle color, middle position, and end color. The start stop has no position, and
        // the end stop is fixed at position 1, so the middle position should lie between 0 and 1
        // to keep the stops in order.
        t.append("<Cell N=\"FillGradientEnabled\" V=\"1\"/>") //Включена градиентная заливка
                .append("<Cell N=\"FillGradientDir\" V=\"%s\"/>")// Направление градиента
                .append("<Cell N=\"FillGradientAngle\" V=\"%s\" U=\"DEG\"/>") // угол градиента в градусах
                .append("<Section N=\"FillGradient\">")
                .append("   <Row IX=\"0\">") // Цвет в начальной точке
                .append("       <Cell N=\"GradientStopColor\" V=\"%s\"/>")// Цвет начальной точки
                .append("   </Row>")
                .append("   <Row IX=\"1\">") // Цвет в середине
                .append("       <Cell N=\"GradientStopColor\" V=\"%s\"/>")// цвет серединной точки
                .append("       <Cell N=\"GradientStopColorTrans\" V=\"0\"/>")// прозрачность градиента
                .append("       <Cell N=\"GradientStopPosition\" V=\"%s\"/>")// позиция серединной точки
                .append("   </Row>")
                .append("   <Row IX=\"2\">") // Цвет в конечной точке
                .append("       <Cell V=\"%s\" N=\"GradientStopColor\"/>") // цвет в конечной точке
                .append("       <Cell V=\"0\" N=\"GradientStopColorTrans\"/>") // прозрачность цвета в конечной точке
                .append("       <Cell V=\"1\" N=\"GradientStopPosition\"/>") // позиция конечной точки
                .append("   </Row>")
                .append("</Section>");
        return t.toString();
    }

    /** Верстка для градиента линии. */
    private String getShapeLineGradientPartTemplate() {
        StringBuilder t = new StringBuilder();
        // Same argument order and stop layout as the fill gradient, applied to the line instead of
        // the fill.
        t.append("<Cell N=\"LineGradientEnabled\" V=\"1\"/>")  //Включен градиент линии
                .append("<Cell N=\"LineGradientDir\" V=\"%s\"/>")
                .append("<Cell N=\"LineGradientAngle\" V=\"%s\" U=\"DEG\"/>")
                .append("<Section N=\"LineGradient\">")
                .append("   <Row IX=\"0\">") // Цвет в начальной точке
                .append("       <Cell N=\"GradientStopColor\" V=\"%s\"/>")// Цвет начальной точки
                .append("   </Row>")
                .append("   <Row IX=\"1\">") // Цвет в середине
                .append("       <Cell N=\"GradientStopColor\" V=\"%s\"/>")// цвет серединной точки
                .append("       <Cell N=\"GradientStopColorTrans\" V=\"0\"/>")// прозрачность градиента
                .append("       <Cell N=\"GradientStopPosition\" V=\"%s\"/>")// позиция серединной точки
                .append("   </Row>")
                .append("   <Row IX=\"2\">") // Цвет в конечной точке
                .append("       <Cell V=\"%s\" N=\"GradientStopColor\"/>") // цвет в конечной точке
                .append("       <Cell V=\"0\" N=\"GradientStopColorTrans\"/>") // прозрачность цвета в конечной точке
                .append("       <Cell V=\"1\" N=\"GradientStopPosition\"/>") // позиция конечной точки
                .append("   </Row>")
                .append("</Section>");
        return t.toString();
    }

    /** Верстка описания фигуры. */
    private String getShapePageShapeBaseTemplate() {
        StringBuilder t = new StringBuilder();
        // Like the group template, this does not close the Shape. The two trailing slots take the
        // text block, gradient or geometry sections, and the caller closes the element. LineCap
        // and LayerMember are %d and need integer arguments; passing a double raises
        // IllegalFormatConversionException.
        t.append("<Shape ID=\"%d\" Type=\"Shape\" LineStyle=\"3\" FillStyle=\"3\" TextStyle=\"3\">")
                .append("   <Cell N=\"PinX\" V=\"%s\"%s/>")
                .append("   <Cell N=\"PinY\" V=\"%s\"%s/>")
                .append("   <Cell N=\"Width\" V=\"%s\"%s/>")
                .append("   <Cell N=\"Height\" V=\"%s\"%s/>")
                .append("   <Cell N=\"LocPinX\" V=\"%s\"%s/>")
                .append("   <Cell N=\"LocPinY\" V=\"%s\"%s/>")
                .append("   <Cell N=\"Angle\" V=\"%s\"/>")
                .append("   <Cell N=\"FlipX\" V=\"0\"/>")
                .append("   <Cell N=\"FlipY\" V=\"0\"/>")
                .append("   <Cell N=\"ResizeMode\" V=\"0\"/>")
                .append("   <Cell N=\"LayerMember\" V=\"%d\"/>")
                .append("   <Cell N=\"FillForegnd\" V=\"%s\"/>")
                .append("   <Cell N=\"FillBkgnd\" V=\"%s\"/>")
                .append("   <Cell N=\"LineColor\" V=\"%s\"/>")
                .append("   <Cell N=\"LineWeight\" V=\"%s\" U=\"MM\"/>")
                .append("   <Cell N=\"LinePattern\" V=\"%s\"/>")
                .append("   <Cell N=\"LineCap\" V=\"%d\"/>")
                .append("   <Cell N=\"FillPattern\" V=\"%s\"/>")
                .append("%s")
                .append("%s");
        return t.toString();
    }

    /** Блок описания текста фигуры. */
    private String getShapeTextBlockTemplate() {
        StringBuilder t = new StringBuilder();
        // A fragment of cells with no enclosing element. It is meant to fill a free slot of a
        // shape template, and each "%s%s" pair again takes a value plus an optional extra
        // attribute string.
        t.append("   <Cell N=\"TxtPinX\" V=\"%s\"%s/>") // Координаты центра текстового блока
                .append("   <Cell N=\"TxtPinY\" V=\"%s\"%s/>")
                .append("   <Cell N=\"TxtWidth\" V=\"%s\"%s/>") // ширина блока
                .append("   <Cell N=\"TxtHeight\" V=\"%s\"%s/>")
                .append("   <Cell N=\"TxtLocPinX\" V=\"%s\"%s/>") // Смещение точки привязки от центра блока
                .append("   <Cell N=\"TxtLocPinY\" V=\"%s\"%s/>")
                .append("   <Cell N=\"TxtAngle\" V=\"%s\"/>");
        return t.toString();
    }

    /** Верстка описания Guide-фигуры. */
    private String getShapePageGuideTemplate() {
        StringBuilder t = new StringBuilder();
        // Guide shape built from an InfiniteLine row. Its A cell falls back to a small fixed
        // length when Width is not positive, so a zero width still yields a drawable guide. The
        // argument after LineCap is a free slot placed before Geometry, and the last %s is the
        // value for A, normally the same as Width.
        t.append("<Shape ID=\"%d\" Type=\"Guide\" LineStyle=\"4\" FillStyle=\"4\" TextStyle=\"4\">\n")
                .append("   <Cell N=\"PinX\" V=\"%s\"/>\n")
                .append("   <Cell N=\"PinY\" V=\"%s\"/>\n")
                .append("   <Cell N=\"Width\" V=\"%s\"/>\n")
                .append("   <Cell N=\"Height\" V=\"0\"/>\n")
                .append("   <Cell N=\"LocPinX\" V=\"%s\" F=\"Width*0.5\"/>\n")
                .append("   <Cell N=\"LocPinY\" V=\"0\" F=\"Height*0.5\"/>\n")
                .append("   <Cell N=\"Angle\" V=\"%s\"/>\n")
                .append("   <Cell N=\"FlipX\" V=\"0\"/>\n")
                .append("   <Cell N=\"FlipY\" V=\"0\"/>\n")
                .append("   <Cell N=\"ResizeMode\" V=\"0\"/>\n")
                .append("   <Cell N=\"LayerMember\" V=\"%d\"/>\n")
                .append("   <Cell N=\"LineColor\" V=\"%s\"/>\n")
                .append("   <Cell N=\"LineWeight\" V=\"%s\"/>")
                .append("   <Cell N=\"LinePattern\" V=\"%s\"/>")
                .append("   <Cell N=\"LineCap\" V=\"%s\"/>")
                .append("%s")
                .append("   <Section N=\"Geometry\" IX=\"0\">\n")
                .append("      <Cell N=\"NoFill\" V=\"1\"/>\n")
                .append("      <Cell N=\"NoLine\" V=\"0\"/>\n")
                .append("      <Cell N=\"NoShow\" V=\"0\"/>\n")
                .append("      <Cell N=\"NoSnap\" V=\"0\"/>\n")
                .append("      <Cell N=\"NoQuickDrag\" V=\"0\"/>\n")
                .append("      <Row T=\"InfiniteLine\" IX=\"1\">\n")
                .append("         <Cell N=\"X\" V=\"0\" F=\"Width*0\"/>\n")
                .append("         <Cell N=\"Y\" V=\"0\" F=\"Height*0.5\"/>\n")
                .append("         <Cell N=\"A\" V=\"%s\" U=\"DL\" F=\"IF(Width>0,Width,0.039370078740157DL)\"/>\n")
                .append("         <Cell N=\"B\" V=\"0\" U=\"DL\" F=\"Height*0.5\"/>\n")
                .append("      </Row>\n")
                .append("   </Section>\n")
                .append("</Shape>\n");
        return t.toString();
    }

    /** Содержимое страницы фона: сплошная заливка на всю страницу. */
    private String getVisioPagesPageBackgroundTemplate() {
        StringBuilder t = new StringBuilder();
        // Full page part with a single shape that inherits its geometry from the master given by
        // %d, so that ID must exist in the masters part. The remaining arguments are Pin, Width,
        // Height and LocPin values, then the fill color. Unlike the page template there is no XML
        // declaration.
        t.append("<PageContents xmlns=\"http://schemas.microsoft.com/office/visio/2012/main\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" xml:space=\"preserve\">")
                .append("   <Shapes>")
                .append("      <Shape ID=\"1\" NameU=\"Solid\" Name=\"\u0421\u043f\u043b\u043e\u0448\u043d\u0430\u044f\" Type=\"Shape\" Master=\"%d\">")
                .append("        <Cell N=\"PinX\" V=\"%s\" U=\"MM\" F=\"Inh\"/>")
                .append("        <Cell N=\"PinY\" V=\"%s\" U=\"MM\" F=\"Inh\"/>")
                .append("        <Cell N=\"Width\" V=\"%s\" U=\"MM\" F=\"Inh\"/>")
                .append("        <Cell N=\"Height\" V=\"%s\" U=\"MM\" F=\"Inh\"/>")
                .append("        <Cell N=\"LocPinX\" V=\"%s\" U=\"MM\" F=\"Inh\"/>")
                .append("        <Cell N=\"LocPinY\" V=\"%s\" U=\"MM\" F=\"Inh\"/>")
                .append("        <Cell N=\"EventDrop\" V=\"0\"/>")
                .append("        <Cell N=\"EffectSchemeIndex\" V=\"59\"/>")
                .append("        <Cell N=\"FillForegnd\" V=\"%s\"/>")
                .append("        <Section N=\"User\">")
                .append("          <Row N=\"msvVisioCreated\">")
                .append("            <Cell N=\"Value\" V=\"0\"/>")
                .append("            <Cell N=\"Prompt\" V=\"\"/>")
                .append("          </Row>")
                .append("        </Section>")
                .append("        <Section N=\"Geometry\" IX=\"0\">")
                .append("          <Cell N=\"NoFill\" V=\"0\"/>")
                .append("          <Cell N=\"NoLine\" V=\"0\"/>")
                .append("          <Cell N=\"NoShow\" V=\"0\"/>")
                .append("          <Cell N=\"NoSnap\" V=\"0\"/>")
                .append("          <Cell N=\"NoQuickDrag\" V=\"0\"/>")
                .append("          <Row T=\"RelMoveTo\" IX=\"1\">")
                .append("            <Cell N=\"X\" V=\"0\"/>")
                .append("            <Cell N=\"Y\" V=\"0\"/>")
                .append("          </Row>")
                .append("          <Row T=\"RelLineTo\" IX=\"2\">")
                .append("            <Cell N=\"X\" V=\"1\"/>")
                .append("            <Cell N=\"Y\" V=\"0\"/>")
                .append("          </Row>")
                .append("          <Row T=\"RelLineTo\" IX=\"3\">")
                .append("            <Cell N=\"X\" V=\"1\"/>")
                .append("            <Cell N=\"Y\" V=\"1\"/>")
                .append("          </Row>")
                .append("          <Row T=\"RelLineTo\" IX=\"4\">")
                .append("            <Cell N=\"X\" V=\"0\"/>")
                .append("            <Cell N=\"Y\" V=\"1\"/>")
                .append("          </Row>")
                .append("          <Row T=\"RelLineTo\" IX=\"5\">")
                .append("            <Cell N=\"X\" V=\"0\"/>")
                .append("            <Cell N=\"Y\" V=\"0\"/>")
                .append("         </Row>")
                .append("      </Section>")
                .append("    </Shape>")
                .append("  </Shapes>")
                .append("</PageContents>");
        return t.toString();
    }

    /** Заголовок блока Geometry для описания сложной фигуры. */
    private String getShapePageShapeGeometryHeaderTemplate() {
        StringBuilder t = new StringBuilder();
        // Only the header of a Geometry section. The caller appends Row elements and the closing
        // Section tag. IX is the section index and must differ between sections of one shape.
        // NoShow is %d and needs an int, while NoFill is %s.
        t.append("<Section N=\"Geometry\" IX=\"%d\">") // номер секции Geometry
                .append("   <Cell N=\"NoFill\" V=\"%s\"/>")
                .append("   <Cell N=\"NoLine\" V=\"0\"/>")
                .append("   <Cell N=\"NoShow\" V=\"%d\"/>")
                .append("   <Cell N=\"NoSnap\" V=\"0\"/>")
                .append("   <Cell N=\"NoQuickDrag\" V=\"0\"/>");
        return t.toString();
    }

    /** Межстрочный интервал и горизонтальное выравнивание абзаца. */
    private String getShapePageShapeParagraphHeaderTemplate() {
        StringBuilder t = new StringBuilder();
        t.append("<Section N=\"Paragraph\">")
                .append("   <Row IX=\"0\">")
                .append("       <Cell N=\"SpLine\" V=\"-%s\"/>")
                .append("       <Cell N=\"HorzAlign\" V=\"%d\"/>")
                .append("   </Row>")
                .append("</Section>");
        return t.toString();
    }

}
