package inform.agent.schemes;
import java.awt.geom.AffineTransform;
import java.util.HashMap;

/*
 * Класс конвертации путем генерации структуры
 */
public class VsdxWriter {

    private boolean _useMasterPart = false;
    private int _shapeCount = 6;

    private String _pinXStrDef = "";
    private String _pinYStrDef = "";
    private String _widthStrDef = "";

    private String _heightStrDef = "";

    private String _beginXYEndXYDef = "";

    private StringBuilder _connectionsPart = new StringBuilder(); // элементы Connect
    private boolean _isConnection = false;

    private boolean _isDynamicLine = false;

    // точки соединения по идентификатору привязки
    private final HashMap<Double, ConnPointHashEntry> _connHashTable = new HashMap<>();

    /**
     * This maps a joinId to the first shape id and its 1-based connection index that registered
     * it.
     */
    private static class ConnPointHashEntry {
        public int _shapeId;
        public int _connectionId;

        public ConnPointHashEntry(int shapeId, int connectionId) {
            _shapeId = shapeId;
            _connectionId = connectionId;
        }
    }

    /*
     * Получение данных для мастера
     */
    private String getBackgroundMastersXmlContent() {
        StringBuilder template = new StringBuilder();
        template.append("<Master ID=\"%d\"")
            .append(" NameU=\"Solid\"")
            .append(" IsCustomNameU=\"1\"")
            .append(" Name=\"Сплошная\"") //На eng - Solid
            .append(" IsCustomName=\"1\"")
            .append(" Prompt=\"\"")
            .append(" AlignName=\"2\"")
            .append(" MatchByName=\"0\"")
            .append(" UniqueID=\"{287A81FF-0004-0000-8E40-00608CF305B2}\"")
            .append(" BaseID=\"{12601577-7147-4053-8C53-D52D1119ADEA}\"")
            .append(" PatternFlags=\"0\"")
            .append(" Hidden=\"0\"")
            .append(" MasterType=\"34\">")
            .append("   <PageSheet TextStyle=\"0\" FillStyle=\"0\" LineStyle=\"0\">")
            .append("       <Cell V=\"%s\" N=\"PageWidth\" U=\"MM\"/>")
            .append("       <Cell V=\"%s\" N=\"PageHeight\" U=\"MM\"/>")
            .append("       <Section N=\"Layer\">")
            .append("           <Row IX=\"0\">")
            .append("               <Cell N=\"Name\" V=\"\"/>")
            .append("               <Cell N=\"Color\" V=\"255\"/>")
            .append("               <Cell N=\"Status\" V=\"2\"/>")
            .append("               <Cell N=\"Visible\" V=\"0\"/>")
            .append("               <Cell N=\"Print\" V=\"0\"/>")
            .append("               <Cell N=\"Active\" V=\"0\"/>")
            .append("               <Cell N=\"Lock\" V=\"0\"/>")
            .append("               <Cell N=\"Snap\" V=\"0\"/>")
            .append("               <Cell N=\"Glue\" V=\"0\"/>")
            .append("               <Cell N=\"NameUniv\" V=\"\"/>")
            .append("               <Cell N=\"ColorTrans\" V=\"0\" F=\"No Formula\"/>")
            .append("           </Row>")
            .append("       </Section>")
            .append("       <Section N=\"User\">")
            .append("           <Row N=\"msvSDContainerExcludedCategories\">")
            .append("               <Cell N=\"Value\" V=\"DoNotContain\" U=\"STR\"/>")
            .append("               <Cell N=\"Prompt\" V=\"\"/>")
            .append("           </Row>")
            .append("       </Section>")
            .append("   </PageSheet>")
            .append("   <Rel r:id=\"rId%d\"/>")
            .append("</Master>");

        // The %d and %s placeholders are returned unformatted, and the caller must supply master
        // ID, page width, page height and rel index in that order.
        return template.toString();
    }

    private String getDynamicLineMastersXmlContent(int relIdx) {
        StringBuilder template = new StringBuilder();
        template.append("<Master ID=\"%d\"")
            .append(" NameU=\"Dynamic connector\"") //Dynamic connector
            .append(" IsCustomNameU=\"1\"")
            .append(" Name=\"Динамическая соединительная линия\"") //Динамическая соединительная линия
            .append(" IsCustomName=\"1\"")
            .append(" Prompt=\"T\"")
            .append(" AlignName=\"2\"")
            .append(" MatchByName=\"1\"")
            .append(" UniqueID=\"{002A9118-0000-0000-8E40-00608CF305B2}\"")
            .append(" BaseID=\"{F7290A45-E3AD-11D2-AE4F-006008C9F5A9}\"")
            .append(" PatternFlags=\"0\"")
            .append(" Hidden=\"0\"")
            .append(" MasterType=\"541\">")
            .append("   <PageSheet TextStyle=\"0\" FillStyle=\"0\" LineStyle=\"0\">")
            .append("       <Cell V=\"2\" N=\"PageWidth\"/>")
            .append("       <Cell V=\"1\" N=\"PageHeight\"/>")
            .append("       <Cell V=\"1\" N=\"PageScale\"/>")
            .append("       <Cell V=\"1\" N=\"DrawingScale\"/>")
            .append("       <Section N=\"Layer\">")
            .append("           <Row IX=\"0\">")
            .append("               <Cell N=\"Name\" V=\"Соединительная линия\"/>")
            .append("               <Cell V=\"255\" N=\"Color\"/>")
            .append("               <Cell V=\"0\" N=\"Status\"/>")
            .append("               <Cell V=\"1\" N=\"Visible\"/>")
            .append("               <Cell V=\"1\" N=\"Print\"/>")
            .append("               <Cell V=\"0\" N=\"Active\"/>")
            .append("               <Cell V=\"0\" N=\"Lock\"/>")
            .append("               <Cell V=\"1\" N=\"Snap\"/>")
            .append("               <Cell V=\"1\" N=\"Glue\"/>")
            .append("               <Cell N=\"NameUniv\" V=\"Connector\"/>")
            .append("               <Cell V=\"0\" N=\"ColorTrans\"/>")
            .append("           </Row>")
            .append("       </Section>")
            .append("   </PageSheet>")
            .append("   <Rel r:id=\"rId%d\"/>")
            .append("</Master>");

        // relIdx fills both the master ID and its relationship id, so the two stay equal.
        return String.format(template.toString(), relIdx, relIdx);
    }

    /**
     * Вычисление секции Connections и ConnectionPoints для фигуры
     * @param shape фигура для которой вычисляем
     * @param shapeId внутренний идентификатор фигуры (при -1 берется счетчик фигур)
     * @return возвращает true если фигура привязана к ранее найденной точке соединения
     */
    private boolean getConnPointDef(BaseGraphic shape, int shapeId) {
        // This is cleared first so that an early return never leaves the previous shape's begin
        // and end cells.
        _beginXYEndXYDef = "";

        // если это внутренний кадр блока.. выходим
        if (shape.ParentGB instanceof GraphicBlock && !(shape.ParentGB instanceof PhxLayer))
            return false;

        // если это компонент мастера
        if (_useMasterPart)
            return false;

        // нет точек соединения - выходим
        if (shape.GluePoints == null && shape.DynamicGluePoint == null)
            return false;
        int count = (shape.GluePoints == null) ? 0 : shape.GluePoints.size();
        if (count == 0 && shape.DynamicGluePoint == null)
            return false;

        // Shape types 210 and 212 are treated as lines, and any other type is treated as a placed
        // shape.
        boolean isLine = ((shape.shapeType() == 210) || shape.shapeType() == 212);

        // порядковый номер фигуры
        if (shapeId == -1)
            shapeId = _shapeCount;

        // снимем вращение
        double angle = (shape.TransProps == null) ? 0 : shape.TransProps.Angle;
        // The rotation is cleared so that GenTransform yields unrotated points. Angle must be
        // restored on every path out of the loop, because the shape object is changed in place.
        if (angle != 0.0)
            shape.TransProps.Angle = 0.0; // восстановим ниже

        // матрица трансформации для точек измеряемых в мм.
        AffineTransform xMatrix = SchemeEngine.GenTransform(shape);

        boolean isBegin = false;
        boolean isEnd = false;

        ConnPointHashEntry xConnHashEntry = null;
        ConnPointHashEntry xConnHashEntry2 = null;

        // свободные линии
        boolean isFreeLineBegin = false;

        // работаем
        String buf1 = null, buf2 = null, buf3 = null, buf4 = null, buf5 = null, buf6 = null;
        String connStr1 = null, connStr2 = null;

        double[] gpss = new double[2];
        double[] gpts;
        double x, y;
        int connId = 1;
        // Runs one step past the last static glue point, so index count stands for the dynamic
        // glue point; the GluePoints list is never read at that index.
        for (int i = 0; i <= count; i++) {
            BaseGraphic.GluePoint xGP = null;
            if (i < count && shape.GluePoints != null)
                xGP = shape.GluePoints.get(i);
            else if (i == count && shape.DynamicGluePoint != null)
                xGP = shape.DynamicGluePoint;
            // A point with joinId 0 has nothing to attach to and is skipped, except on lines,
            // where every point still supplies an end coordinate.
            if (xGP != null && (xGP.joinId != 0.0 || isLine)) {
                gpss[0] = xGP.ptX;
                gpss[1] = xGP.ptY;
                gpts = SchemeEngine.MulPointsTM(xMatrix, gpss);
                x = mmToInch(gpts[0]);       // переводим в КООРДИНАТЫ visio: дюймы и оси -x;y
                y = -mmToInch(gpts[1]);
                // The first shape that has a given joinId is only registered; a later shape that
                // finds it takes the else branch and is glued to the registered point.
                xConnHashEntry = _connHashTable.get(xGP.joinId);
                // точки привязки не было
                if (xConnHashEntry == null) {
                    // добавим точку в хэш - если есть к чему прилепить
                    if (xGP.joinId != 0.0) {
                        // Connection ids are 1-based (i + 1) and are stored under joinId, so a
                        // later shape with the same joinId glues to this shape's point instead of
                        // registering its own.
                        xConnHashEntry = new ConnPointHashEntry(shapeId, i + 1);
                        _connHashTable.put(xGP.joinId, xConnHashEntry);
                    }
                    // свободные концы - если это линия конвертим в обычную линию
                    if (isLine) {
                        if (!isFreeLineBegin) {
                            double beginX = x;
                            double beginY = y;
                            // <Cell V="" N="BeginX"/>
                            buf1 = String.format("<Cell V=\"%s\" N=\"BeginX\"/>", getTrueFloatValStr(beginX));
                            // <Cell V="" N="BeginY"/>
                            buf2 = String.format("<Cell V=\"%s\" N=\"BeginY\"/>", getTrueFloatValStr(beginY));
                            isFreeLineBegin = true;
                        } else {
                            double endX = x;
                            double endY = y;
                            // <Cell V="" N="EndX"/>
                            buf3 = String.format("<Cell V=\"%s\" N=\"EndX\"/>", getTrueFloatValStr(endX));
                            // <Cell V="" N="EndY"/>
                            buf4 = String.format("<Cell V=\"%s\" N=\"EndY\"/>", getTrueFloatValStr(endY));
                        }
                    }
                } else {
                    // точка привязки уже есть - соединяем
                    xConnHashEntry2 = xConnHashEntry;
                    // Only the last matched point is kept here; the pin formula for a non-line
                    // shape uses just this id and the last matched entry.
                    connId = i + 1;
                    // The first matched point becomes the begin end and every later one overwrites
                    // the end, so a line with three or more matches keeps only its last match as
                    // the end.
                    if (!isBegin) {
                        double beginX = x;
                        double beginY = y;
                        // <Cell V="" N="BeginX"/>
                        if (isLine)
                            buf1 = String.format("<Cell V=\"%s\" N=\"BeginX\" F=\"_WALKGLUE(BegTrigger,EndTrigger,WalkPreference)\"/>", getTrueFloatValStr(beginX));
                        else
                            buf1 = String.format("<Cell V=\"%s\" N=\"BeginX\" F=\"PAR(PNT(Sheet.%d!Connections.X%d,Sheet.%d!Connections.Y%d))\"/>",
                                    getTrueFloatValStr(beginX), xConnHashEntry2._shapeId, xConnHashEntry2._connectionId, xConnHashEntry2._shapeId, xConnHashEntry2._connectionId);
                        // <Cell V="" N="BeginY"/>
                        if (isLine)
                            buf2 = String.format("<Cell V=\"%s\" N=\"BeginY\" F=\"_WALKGLUE(BegTrigger,EndTrigger,WalkPreference)\"/>", getTrueFloatValStr(beginY));
                        else
                            buf2 = String.format("<Cell V=\"%s\" N=\"BeginY\" F=\"PAR(PNT(Sheet.%d!Connections.X%d,Sheet.%d!Connections.Y%d))\"/>",
                                    getTrueFloatValStr(beginY), xConnHashEntry2._shapeId, xConnHashEntry2._connectionId, xConnHashEntry2._shapeId, xConnHashEntry2._connectionId);
                        // <Cell V="2" N="BegTrigger" F="_XFTRIGGER(Sheet.nn!EventXFMod)"/> nn - номер фигуры
                        buf5 = String.format("<Cell V=\"2\" N=\"BegTrigger\" F=\"_XFTRIGGER(Sheet.%d!EventXFMod)\"/>", xConnHashEntry2._shapeId);
                        // <Connects>
                        connStr1 = String.format("<Connect ToPart=\"%d\" ToCell=\"Connections.X%d\" ToSheet=\"%d\" FromPart=\"9\" FromCell=\"BeginX\" FromSheet=\"%d\"/>",
                                100 + xConnHashEntry2._connectionId - 1, xConnHashEntry2._connectionId, xConnHashEntry2._shapeId, shapeId);
                        isBegin = true;
                    } else {
                        double endX = x;
                        double endY = y;
                        // <Cell V="" N="EndX"/>
                        if (isLine)
                            buf3 = String.format("<Cell V=\"%s\" N=\"EndX\" F=\"_WALKGLUE(EndTrigger,BegTrigger,WalkPreference)\"/>", getTrueFloatValStr(endX));
                        else
                            buf3 = String.format("<Cell V=\"%s\" N=\"EndX\" F=\"PAR(PNT(Sheet.%d!Connections.X%d,Sheet.%d!Connections.Y%d))\"/>",
                                    getTrueFloatValStr(endX), xConnHashEntry2._shapeId, xConnHashEntry2._connectionId, xConnHashEntry2._shapeId, xConnHashEntry2._connectionId);
                        // <Cell V="" N="EndY"/>
                        if (isLine)
                            buf4 = String.format("<Cell V=\"%s\" N=\"EndY\" F=\"_WALKGLUE(EndTrigger,BegTrigger,WalkPreference)\"/>", getTrueFloatValStr(endY));
                        else
                            buf4 = String.format("<Cell V=\"%s\" N=\"EndY\" F=\"PAR(PNT(Sheet.%d!Connections.X%d,Sheet.%d!Connections.Y%d))\"/>",
                                    getTrueFloatValStr(endY), xConnHashEntry2._shapeId, xConnHashEntry2._connectionId, xConnHashEntry2._shapeId, xConnHashEntry2._connectionId);
                        // <Cell V="2" N="EndTrigger" F="_XFTRIGGER(Sheet.nn!EventXFMod)"/> nn - номер фигуры
                        buf6 = String.format("<Cell V=\"2\" N=\"EndTrigger\" F=\"_XFTRIGGER(Sheet.%d!EventXFMod)\"/>", xConnHashEntry2._shapeId);
                        // <Connects>
                        connStr2 = String.format("<Connect ToPart=\"%d\" ToCell=\"Connections.X%d\" ToSheet=\"%d\" FromPart=\"12\" FromCell=\"EndX\" FromSheet=\"%d\"/>",
                                100 + xConnHashEntry2._connectionId - 1, xConnHashEntry2._connectionId, xConnHashEntry2._shapeId, shapeId);
                        isEnd = true;
                    }
                }
            }
        }

        // вернем угол вращения
        if (angle != 0.0)
            shape.TransProps.Angle = angle;

        // нет соединений - делаем обычную линию (только для линий)
        if (xConnHashEntry2 == null) {
            if (isLine) {
                prepareDynamicLineMaster();
                _isDynamicLine = true;
                StringBuilder buff = new StringBuilder();
                buff.append(buf1).append(buf2).append(buf3).append(buf4);
                _beginXYEndXYDef = buff.toString();
            }
            // This returns false even for a line, but it has already set _beginXYEndXYDef and
            // _isDynamicLine for the caller.
            return false;
        }

        // These defaults are reset only when a match exists, so after an early return they keep
        // the values from the previous shape.
        _pinXStrDef = "";
        _pinYStrDef = "";
        _widthStrDef = "";

        // у линии соединены оба конца - делаем соединительную линию
        if (isLine && isBegin && isEnd) {
            // если мастера нет подготовим
            prepareDynamicLineMaster();

            _isDynamicLine = true;

            // зафиксировано соединение
            _isConnection = true;

            // добавление в секцию
            _connectionsPart.append(connStr1);
            _connectionsPart.append(connStr2);

            StringBuilder buff = new StringBuilder();
            buff.append(buf1).append(buf2).append(buf3).append(buf4).append(buf5).append(buf6);
            // The cast needs every shape of type 210 or 212 to be a Polyline.
            Polyline poly = (Polyline)shape;
            // ConnectorView 2 or 3 and type 212 both get fixed routing and differ only in
            // ConLineRouteExt. Other lines get ShapeRouteStyle 16 with ConFixedCode 0.
            if (poly.ConnectorView == 2 || poly.ConnectorView == 3) {
                buff.append("<Cell V=\"3\" N=\"ConFixedCode\"/>");
                buff.append("<Cell V=\"1\" N=\"ShapeRouteStyle\"/>");
                buff.append("<Cell V=\"1\" N=\"ConLineRouteExt\"/>");
            }
            else {
                if (shape.shapeType() == 212) {
                    buff.append("<Cell V=\"3\" N=\"ConFixedCode\"/>");
                    buff.append("<Cell V=\"1\" N=\"ShapeRouteStyle\"/>");
                    buff.append("<Cell V=\"2\" N=\"ConLineRouteExt\"/>");
                }
                else {
                    buff.append("<Cell V=\"0\" N=\"ConFixedCode\"/>");
                    buff.append("<Cell V=\"16\" N=\"ShapeRouteStyle\"/>");
                    buff.append("<Cell V=\"1\" N=\"ConLineRouteExt\"/>");
                }
            }

            _beginXYEndXYDef = buff.toString();

            // Width and height are guarded formulas that follow the glued end points.
            // _heightStrDef is not reset above, so it keeps this value for later shapes.
            _widthStrDef = " F=\"GUARD(EndX-BeginX)\"";
            _heightStrDef = " F=\"GUARD(EndY-BeginY)\"";
        } else {

            // инициализируем формулы привязочной точки:
            // положение фигуры вычисляется от точки соединения, к которой она привязана
            StringBuilder xFBuilder = new StringBuilder();
            // The pin is placed at the target connection point, minus this shape's own connection
            // point, plus its local pin, so the two points stay on top of each other when the
            // target moves.
            xFBuilder.append(" F=\"");
            xFBuilder.append("PNT(");
            xFBuilder.append("PNTX(PAR(PNT(Sheet.%d!Connections.X%d, Sheet.%d!Connections.Y%d)))");
            xFBuilder.append(" - ");
            xFBuilder.append("PNTX(PAR(PNT(Connections.X%d, Connections.Y%d)))");
            xFBuilder.append(" + PNTX(PAR(PNT(LocPinX, LocPinY)))");
            xFBuilder.append(", ");
            xFBuilder.append("PNTY(PAR(PNT(Sheet.%d!Connections.X%d, Sheet.%d!Connections.Y%d)))");
            xFBuilder.append(" - ");
            xFBuilder.append("PNTY(PAR(PNT(Connections.X%d, Connections.Y%d)))");
            xFBuilder.append(" + PNTY(PAR(PNT(LocPinX, LocPinY)))");
            xFBuilder.append(")\"");

            /**
             * PNT(PNTX(PAR(PNT(Sheet.1!Connections.X2, Sheet.1!Connections.Y2))) - PNTX(PAR(PNT(Connections.X7, Connections.Y7))) + PNTX(PAR(PNT(LocPinX, LocPinY))),
             *     PNTY(PAR(PNT(Sheet.1!Connections.X2, Sheet.1!Connections.Y2))) - PNTY(PAR(PNT(Connections.X7, Connections.Y7))) + PNTY(PAR(PNT(LocPinX, LocPinY))))
             */

            String xF = String.format(xFBuilder.toString(),
                    xConnHashEntry2._shapeId, xConnHashEntry2._connectionId, xConnHashEntry2._shapeId, xConnHashEntry2._connectionId,
                    connId, connId, xConnHashEntry2._shapeId, xConnHashEntry2._connectionId, xConnHashEntry2._shapeId, xConnHashEntry2._connectionId,
                    connId, connId);

            // PinX and PinY share one PNT formula, and the caller is left to pick the X or Y part.
            _pinXStrDef = xF;
            _pinYStrDef = xF;
        }

        return true;
    }

    private String getGluePointsContent(BaseGraphic shape, double pinX, double pinY, double locPinX, double locPinY) {
        StringBuilder result = new StringBuilder();

        // если это внутренний кадр блока.. выходим
        if (shape.ParentGB instanceof GraphicBlock && !(shape.ParentGB instanceof PhxLayer))
            return result.toString();

        // нет точек соединения - выходим
        if (shape.GluePoints == null && shape.DynamicGluePoint == null)
            return result.toString();
        int count = (shape.GluePoints == null) ? 0 : shape.GluePoints.size();
        if (count == 0 && shape.DynamicGluePoint == null)
            return result.toString();

        // снимем вращение
        double angle = (shape.TransProps == null) ? 0 : shape.TransProps.Angle;
        if (angle != 0.0)
            shape.TransProps.Angle = 0.0; // восстановим ниже

        // матрица трансформации для точек измеряемых в мм.
        AffineTransform xMatrix = SchemeEngine.GenTransform(shape);
        double[] gpss = new double[2];
        double[] gpts;
        double x, y;

        result.append("<Section N=\"Connection\">");
        // The row index here is the 0-based i, while getConnPointDef refers to the same point as i
        // + 1, because the Connections.Xn cells are 1-based.
        for (int i = 0; i <= count; i++) {
            BaseGraphic.GluePoint xGP = null;
            if (i < count && shape.GluePoints != null)
                xGP = shape.GluePoints.get(i);
            else if (i == count && shape.DynamicGluePoint != null)
                xGP = shape.DynamicGluePoint;
            if (xGP != null) {
                gpss[0] = xGP.ptX;
                gpss[1] = xGP.ptY;
                gpts = SchemeEngine.MulPointsTM(xMatrix, gpss);
                // The Connection rows are relative to the shape's local origin, so the offset is
                // turned from page inches into local inches by adding LocPin and subtracting Pin.
                x = mmToInch(gpts[0]) + locPinX - pinX; // мили - в дюймы
                y = -mmToInch(gpts[1]) + locPinY - pinY; // за вычетом "местоположение штыря"

                String xXFStr = "";
                String xYFStr = "";
                // Relative formulas are written only when both local pins are positive, which
                // keeps the division below free of zero. Dynamic lines keep absolute values.
                if (locPinX > BaseGraphic.FloatTolerance && locPinY > BaseGraphic.FloatTolerance && !_isDynamicLine) {
                    // Since LocPin is half the size, this ratio is x / width; for example x 0.5
                    // with LocPinX 1 gives Width*0.25.
                    xXFStr = String.format(" F=\"Width*%s\"", getTrueFloatValStr(x / (locPinX + locPinX)));
                    xYFStr = String.format(" F=\"Height*%s\"", getTrueFloatValStr(y / (locPinY + locPinY)));
                }

                // <Row IX="0">
                //     <Cell N="X" V="0.002943030832588499" U="IN" F="(Width)*(0.5)" />
                //     <Cell N="Y" V="0.2527760885957582" U="IN" F="(Height)*(1)" />
                // </Row>

                result.append(String.format(getGPTemplate(), i, getTrueFloatValStr(x), xXFStr, getTrueFloatValStr(y), xYFStr));
            }
        }

        // вернем угол вращения
        if (angle != 0.0)
            shape.TransProps.Angle = angle;

        // The section is always written, even when every point is null, and it is then empty.
        result.append("</Section>");
        return result.toString();
    }

}
