package inform.agent.schemes;
import inform.agent.schemes.converters.vsdx.VsdxComment;
import inform.agent.schemes.converters.vsdx.VsdxControlPoint;
import inform.agent.schemes.converters.vsdx.VsdxShape;
import inform.agent.schemes.converters.vsdx.VsdxUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class VsdxReader {


    /**
     * Класс для хранения информации о коннекте
     */
    private static class ConnectToInfo {

        //ID шейпа
        String shapeTo;

        //номер точки к которой идет коннект
        int gluePointIdx = -1;

        String gluePointName;

        /**
         * Возвращает совпадающий элемент из списка, если есть
         */
        public static ConnectToInfo findInList(List<ConnectToInfo> list, String shape) {
            // Returns null for a null list, or a null or empty name, instead of searching.
            if ((list != null) && (shape != null) && (!shape.isEmpty())) {
                for (ConnectToInfo info : list) {
                    if (shape.equals(info.shapeTo)) {
                        return info;
                    }
                }
            }

            return null;
        }
    }

    /**
     * true, если встроенный vsdx
     */
    private boolean isEmbeddingsVsdx = false;

    //цвет по цвету слоя, определенному для шейпа
    private boolean currentLayerColor;

    //текущий коэффициент масштабирования для страницы (при чтении)
    private double currentPageScale;

    /**
     * Коэффициент для встроенных vsdx
     */
    private double koefScale = 1.0;

    //-----------------------------------------------------------------------

    /**
     * ID слоя текущего шейпа
     */
    private double currentLayerID;

    /**
     * Слои формата Phoenics в Visio
     */
    private Map<Double, PhxLayer> layers;

    /**
     * Массив соответстви. шейп -> список шейпов, к которым идет коннект
     */
    private Map<String, List<ConnectToInfo>> shapeConnects = new HashMap<>();

    /**
     * Стиль текущего шейпа
     */
    private VsdxUtils.VsdxShapeStyle currentShapeStyle = new VsdxUtils.VsdxShapeStyle();

    //-----------------------------------------------------------------------------------------

    /**
     * Применяет свойства шейпа к примитиву
     *
     * @param bg          примитив
     * @param polyline    true, если шейп - полилиния
     * @param getStyle    true, если считывать стиль, в противном случае применяется сохраненный ранее
     * @param noFill      true, если принудительно установить прозрачную заливку
     * @param noLine      true, если принудительно установить прозрачную границу
     * @param shape       шейп, из которого берется вся информация
     */
    private void applyShapeStyle(BaseGraphic bg, boolean polyline, boolean getStyle, boolean noFill, boolean noLine,
                                 VsdxShape shape) {

        //применим стиль
        if (!(bg instanceof BaseShape)) {
            return;
        }

        BaseShape shapePrim = (BaseShape) bg;

        if (getStyle) {
            //вытаскиваем настройки стиля
            //линия
            currentShapeStyle.LinePattern = shape.getLinePattern();
            currentShapeStyle.lWidth = shape.getLineWeight();
            currentShapeStyle.LineTransp = shape.getLineColorTrans();

            //заливка
            currentShapeStyle.FillPattern = shape.getFillPattern();
            currentShapeStyle.Transp = shape.getFillForegndTrans();

            // With layer colouring on, the stored line colour is left unchanged, because the layer
            // colour replaces it below.
            if (!currentLayerColor) {
                currentShapeStyle.pColor = shape.getLineColorValue();
            }

            currentShapeStyle.Color = shape.getFillForegndValue();
            currentShapeStyle.BkColor = shape.getFillBkgndValue();
        }

        // Line transparency "1" is treated as fully transparent, giving an invisible pen just like
        // noLine.
        boolean lineTransparency = "1".equals(currentShapeStyle.LineTransp);
        //линия
        shapePrim.PenPattern = VsdxUtils.convertLineStyle(currentShapeStyle.LinePattern, (noLine || lineTransparency));
        // Line cap is always read from the shape, even when getStyle is false and the saved style
        // is reused.
        shapePrim.LineCap = VsdxUtils.convertLineCap(shape.getLineCap());

        //получаем информацию по слою
        Color currLayerColor = null;
        int currLayerColorTrans = 0;
        // When the layer is unknown, the layer colour stays null and its transparency 0; in
        // layer-colour mode these values are then copied to the primitive as they are.
        if (layers != null && layers.containsKey(currentLayerID)) {
            PhxLayer curLayer = layers.get(currentLayerID);

            currLayerColor = curLayer.bColor;
            currLayerColorTrans = curLayer.Transparent;
        }

        if (!currentLayerColor) {
            shapePrim.pColor = currentShapeStyle.pColor;

        } else {
            shapePrim.pColor = currLayerColor;

            shapePrim.Transparent = currLayerColorTrans;
            shapePrim.TransparentBorder = currLayerColorTrans;
        }

        //толщина границы
        double currentScale = isEmbeddingsVsdx ? koefScale : currentPageScale;
        shapePrim.lWidth = SchemeUtils.roundWithTol(Math.abs(currentScale * inchToMM(currentShapeStyle.lWidth, shape)), 0.1, true);

        //прозрачность (у фигуры в целом!)
        double transparency = VsdxUtils.convertDouble(currentShapeStyle.Transp, shape);
        // Fraction 0..1 mapped to 0..255; e.g. 0.5 gives 127. Zero keeps the value already set,
        // including a layer transparency.
        if (transparency > 0.0) {
            ((BaseShape) bg).Transparent = (int) (255.0 * transparency);
        }

        double borderTransparency = VsdxUtils.convertDouble(currentShapeStyle.LineTransp, shape);
        if (borderTransparency > 0.0) {
            ((BaseShape) bg).TransparentBorder = (int) (255.0 * borderTransparency);
        }

        //угол закргления
        bg.setAngleRoundSize(inchToMM(shape.getRounding(), shape));

        if (!polyline) {
            //проверка на заливку GRADIENT
            if (shape.isFillGradientEnabled()) {
                // A gradient fill without layer colouring is handled completely by
                // applyGradientProperties; the return skips the brush code and arrows. With layer
                // colouring the fill becomes solid pattern "1", and that choice is kept in the
                // saved style.
                if (!currentLayerColor) {
                    applyGradientProperties(shape, shapePrim);
                    return;
                }

                currentShapeStyle.FillPattern = "1";
            }

            //заливка шейпов
            boolean transp = "1".equals(currentShapeStyle.Transp);
            shapePrim.BrushPattern = VsdxUtils.convertFillStyle(currentShapeStyle.FillPattern, ((noFill) || (transp)));
            // Patterns >= 10000 and hatch patterns (>= 2) take both colours from the layer. For
            // hatches and solid or empty fills the second colour is set to black or white to
            // contrast with a white or non-white layer colour.
            if (shapePrim.BrushPattern >= 10000) {
                shapePrim.bColor = (!currentLayerColor) ? currentShapeStyle.Color : currLayerColor;
                shapePrim.BkColor = (!currentLayerColor) ? currentShapeStyle.BkColor : currLayerColor;

            } else if (shapePrim.BrushPattern >= 2) {
                shapePrim.bColor = (!currentLayerColor) ? currentShapeStyle.Color : currLayerColor;
                shapePrim.BkColor = (!currentLayerColor) ? currentShapeStyle.BkColor
                                                         : (Color.WHITE.equals(currLayerColor) ? Color.BLACK
                                                                                               : Color.WHITE);

            } else {
                shapePrim.bColor = (!currentLayerColor) ? currentShapeStyle.Color
                                                        : (Color.WHITE.equals(currLayerColor) ? Color.BLACK
                                                                                              : Color.WHITE);
                shapePrim.BkColor = (!currentLayerColor) ? currentShapeStyle.BkColor : currLayerColor;
            }

            //стрелки
            if (bg instanceof Polyline) {
                convertArrows(shape, (Polyline) bg);
            }

        } else {
            // Polyline shapes get no fill at all; only their line and arrows are converted.
            assert bg instanceof Polyline;
            assert !(bg instanceof Polygon);

            //стрелки
            convertArrows(shape, (Polyline) bg);
        }
    }

    //--------------------------------------------------------------------------------------------------------------

    /**
     * Ищет соединение с другими шейпами
     */
    private void findShapeConnect(VsdxShape shape) {

        // * Функция находит в строке Формулы типа
        //"Super(Sheet.1!Connections.X1,Sheet.1!Connections.Y1,Sheet.1!Connections.Typ1"
        //имя шейпа (1 - это имя шейпа), к которому идет коннект

        Function<String, ConnectToInfo> FindConnect = (text) -> {

            ConnectToInfo result = null;

            if (!SchemeUtils.isEmpty(text)) {

                String findStr = "!Connections";
                int idx = text.indexOf(findStr), i;
                // Scans backwards from "!Connections" to the nearest '.' so the text between them
                // is the target shape name; e.g. "Sheet.12!Connections.X3" gives "12". The loop
                // stops at index 1, so a dot at position 0 is never found, and if "!Connections"
                // is absent idx is -1 and the loop does not run, leaving result null.
                for (i = idx - 1; i > 0; i--) {
                    //ищем имя соединяемого шейпа
                    if (text.charAt(i) == '.') {
                        result = new ConnectToInfo();
                        result.shapeTo = text.substring(i + 1, idx);
                        break;
                    }
                }

                if ((result != null) && (result.shapeTo != null) && (!result.shapeTo.isEmpty())) {
                    idx += findStr.length();

                    //ищем номер точки
                    int len = text.length();
                    // Numbered form ".X<digits>": requires at least one character after ".X".
                    // Digits are taken up to the first non-digit, so ".X3,..." yields "3" and
                    // gluePointIdx 2 (Visio numbers from 1, the index here from 0).
                    if ((idx + 3 < len) && (text.charAt(idx) == '.') && (text.charAt(idx + 1) == 'X')) {
                        i = idx + 2;
                        for (; i < len; i++) {
                            if (((text.charAt(i) < '0') || (text.charAt(i) > '9'))) {
                                break;
                            }
                        }

                        String pointStr = text.substring(idx + 2, i);
                        // An empty or overflowing digit run makes parseInt throw; the shape name
                        // is still returned and gluePointIdx stays -1. A value of 0 also leaves it
                        // at -1.
                        try {
                            int point = Integer.parseInt(pointStr);
                            if (point > 0) {
                                result.gluePointIdx = point - 1;
                            }

                            return result;

                        } catch (Exception e) {
                            return result;
                        }
                    }

                    //ищем имя точки
                    int idx2 = text.indexOf(".X", idx);
                    if (idx2 < 0) {
                        idx2 = text.indexOf(".Y", idx);
                    }

                    // Only a non-empty name is stored; otherwise the result carries just the shape
                    // name.
                    if ((idx + 1 < idx2)) {
                        result.gluePointName = text.substring(idx + 1, idx2);
                        return result;
                    }

                }
            }

            return result;
        };

        //ищем точку соединения
        assert shape != null;
        ConnectToInfo shapeToInfo = FindConnect.apply(shape.getFPinX());

        // The pin X formula is tried first; pin Y is used only when X names no target shape.
        if ((shapeToInfo == null) || (shapeToInfo.shapeTo == null) || (shapeToInfo.shapeTo.isEmpty())) {
            shapeToInfo = FindConnect.apply(shape.getFPinY());
        }

        if ((shapeToInfo == null) || (shapeToInfo.shapeTo == null) || (shapeToInfo.shapeTo.isEmpty())) {
            return;
        }

        //проверяем на наличие такого шейпа в массиве коннектов
        List<ConnectToInfo> shapesTo = shapeConnects.get(shape.getID());

        // A new list is put into the map only when something is added to it, so shapes without
        // connections never get an empty entry.
        boolean exists = (shapesTo != null);
        if (!exists) {
            shapesTo = new ArrayList<>();
        }

        //проверяем, есть ли уже такой коннект
        ConnectToInfo info = ConnectToInfo.findInList(shapesTo, shapeToInfo.shapeTo);

        if (info == null) {
            shapesTo.add(shapeToInfo);
            if (!exists) {
                shapeConnects.put(shape.getID(), shapesTo);
            }
        }

    }

    //----------------------------------------------------------------------------------------------

    /**
     * Преобразует список комментариев из Visio в внутренний класс для сохранения в определением
     *
     * @param vsdxComents комментарии из Visio
     * @return преобразованные комментарии
     */
    private SchemePageNotes convertVsdxComments(List<VsdxComment> vsdxComents) {
        if ((vsdxComents == null) || (vsdxComents.isEmpty())) {
            return null;
        }

        SchemePageNotes result;
        ArrayList<SchemePageNotes.SchemeNote> notes = new ArrayList<>();
        SchemePageNotes.SchemeNote note;

        for (VsdxComment vsdxComment : vsdxComents) {
            // Comments with empty text are dropped. If every comment is dropped the result is
            // null, not an empty notes object.
            if (SchemeUtils.isEmpty(vsdxComment.Text)) {
                continue;
            }

            note = new SchemePageNotes.SchemeNote();
            note.userName = vsdxComment.Autor;
            note.dateTime = vsdxComment.EditDate;
            note.text = vsdxComment.Text;

            notes.add(note);
        }

        if (notes.isEmpty()) {
            return null;
        }

        result = new SchemePageNotes();
        result.setNotes(notes);

        return result;
    }


    //----------------------------------------------------------------------------------------------

    /**
     * Конвертирует управлямые точки шейпа
     *
     * @param shape шейп
     * @return список управляемых вершин
     */
    private List<PrimControlPoint> convertVsdxControlPoints(VsdxShape shape) {
        if ((shape == null) || (shape.getControlPoints() == null) || (shape.getControlPoints().isEmpty())) {
            return null;
        }

        //границы шейпа
        BaseGraphic.RealPoint pin = shape.getPin();
        BaseGraphic.RealPoint locPin = shape.getLocPin();

        BaseGraphic.RealPoint p = new BaseGraphic.RealPoint();
        // A single point buffer p is reused. This relies on transformPoint returning a separate
        // point, since the buffer is overwritten on the next iteration.
        double angle = VsdxUtils.convertDouble(shape.getAngle(), shape);
        boolean flipX = shape.isFlipX();
        boolean flipY = shape.isFlipY();

        List<PrimControlPoint> result = new ArrayList<>();
        for (VsdxControlPoint vsdxPoint : shape.getControlPoints()) {
            // Rows marked deleted (Del = "1") are skipped.
            if ("1".equals(vsdxPoint.getDel())) {
                continue;
            }

            p.X = VsdxUtils.convertDouble(vsdxPoint.getX(), shape);
            p.Y = VsdxUtils.convertDouble(vsdxPoint.getY(), shape);

            BaseGraphic.RealPoint point = transformPoint(pin, locPin, angle, flipX, flipY, p);

            //добавляем точку (дюймы -> мм)
            PrimControlPoint controlPoint = new PrimControlPoint();
            controlPoint.Name = vsdxPoint.getName();
            controlPoint.Caption = vsdxPoint.getPrompt();
            // Inches to millimetres: 1 in = 25.4 mm, e.g. 2.0 in gives 50.8 mm. No page scale is
            // applied here.
            controlPoint.PtX = point.X * 25.4;
            controlPoint.PtY = point.Y * 25.4;
            controlPoint.Hidden = vsdxPoint.isHidden();

            result.add(controlPoint);
        }

        return result;
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Собирает управляемые точки примитивов группы относительно её начала
     *
     * @param block группа
     */
    private List<PrimControlPoint> getBlockContrlPoints(GraphicBlock block) {
        if ((block == null) || (block.Objects == null)) {
            return null;
        }

        List<PrimControlPoint> result;
        List<PrimControlPoint> primControlPoints;
        result = new ArrayList<>();

        for (BaseGraphic bg : block.Objects) {
            if (bg == null) {
                continue;
            }

            primControlPoints = bg.getPrimControlPoints();
            if ((primControlPoints == null) || (primControlPoints.isEmpty())) {
                continue;
            }

            for (PrimControlPoint p : primControlPoints) {
                if (p == null) {
                    continue;
                }

                // Copies are made so the primitives' own points are not shifted; coordinates
                // become relative to the block origin OrgX/OrgY.
                PrimControlPoint point = new PrimControlPoint();

                result.add(point);

                point.Name = p.Name;
                point.Caption = p.Caption;
                point.PtX = p.PtX - block.OrgX;
                point.PtY = p.PtY - block.OrgY;
                point.MoveType = p.MoveType;
                point.Hidden = p.Hidden;
            }
        }

        // Null rather than an empty list when no primitive has control points.
        return result.isEmpty() ? null : result;
    }

}
