package inform.agent.schemes;
import inform.agent.Core;
import inform.agent.schemes.converters.vsdx.VsdxConnect;
import inform.agent.schemes.converters.vsdx.VsdxPage;
import inform.agent.schemes.converters.vsdx.VsdxShape;
import java.awt.geom.AffineTransform;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

/**
 * Reads the page connect records and the per-shape "connect to" lists and glues the referenced
 * shapes together, computing glue point indexes where the cell names allow it.
 */
public class VsdxReader {

    /**
     * One "connect to" target of a shape: the target shape name plus either a glue point index, or
     * a glue point name that is resolved to an index later (-1 means not yet known).
     */
    private static class ConnectToInfo {
        String shapeTo;
        int gluePointIdx = -1;
        String gluePointName;

        /**
         * Returns the first entry whose shapeTo equals to_id, or null when the list is null, to_id
         * is null or empty, or nothing matches.
         */
        public static ConnectToInfo findInList(List<ConnectToInfo> list, String to_id) {
            if (list == null || to_id == null || to_id.isEmpty()) return null;
            for (ConnectToInfo info : list)
                if (to_id.equals(info.shapeTo))
                    return info;
            return null;
        }
    }


    /**
     * Keyed by the source shape name; each list holds the shapes that source declares it is
     * connected to.
     */
    private Map<String, List<ConnectToInfo>> shapeConnects = new HashMap<>();


    /**
     * Glues shapes in two passes: first the page connect records, then any pair from shapeConnects
     * that the first pass did not already join.
     */
    private void gluePageShapes(VsdxPage page) {
        // Nothing to do when the page is null, or when it has no connect records and no shape
        // declares targets.
        if (page == null || (page.getConnects() == null && shapeConnects.isEmpty())) return;

        final byte gpfMoveWithObject = 1;
        final byte gpfMoveWithGluedObject = 4;

        String pageInfo = " (" + page.getName() + " [" + page.getID() + "]) ";

        // Registered pairs are only needed to skip duplicates in the second pass, so the map is
        // only created when shapeConnects has entries.
        Map<String, Set<String>> connected = shapeConnects.isEmpty() ? null : new HashMap<>();

        // The pair is looked up in both directions, so A->B registered in pass one also suppresses
        // a declared B->A.
        BiPredicate<String, String> CheckConnected = (s1, s2) -> {
            if (connected == null) return false;
            Set<String> shapes = connected.get(s1);
            if (shapes != null && shapes.contains(s2)) return true;
            shapes = connected.get(s2);
            return shapes != null && shapes.contains(s1);
        };

        // A part value counts as non-dynamic only when, after trimming, it has at least three
        // characters and parses as an integer of 100 or more; null, short, non-numeric or smaller
        // values are treated as dynamic.
        Predicate<String> CheckDynamic = (val) -> {
            // если непустое поле содержит целое число >= 100, то считаем что это не динамическая ссылка
            if (val != null) {
                val = val.trim();
                // Values of two characters or fewer never reach the parse, so "99" and even "100 "
                // trimmed to fewer digits stay dynamic.
                if (val.length() > 2)
                    try {
                        return Integer.parseInt(val) < 100;
                    } catch (Exception ignore) {
                    }
            }
            return true;
        };

        final String findStr = "Connections.";

        // 1. Список связных объектов, созданный для объектов на странице

        int cnt = page.getConnects() == null ? 0 : page.getConnects().size();
        for (int i = 0; i < cnt; i++) {
            VsdxConnect c = (VsdxConnect) page.getConnects().get(i);
            if (c == null) continue;

            boolean fromDyn = CheckDynamic.test(c.FromPart);
            boolean toDyn = CheckDynamic.test(c.ToPart);

            int toCellIdx = -1;
            // ищем номер точки привязки в ToCell
            if (c.ToCell != null && c.ToCell.startsWith(findStr)) {
                int idx1, idx2;
                idx1 = findStr.length();
                // Prefers ".X" over ".Y" when both appear after the prefix.
                idx2 = c.ToCell.indexOf(".X", idx1);
                if (idx2 < 0)
                    idx2 = c.ToCell.indexOf(".Y", idx1);
                // A non-empty text between the prefix and ".X"/".Y" is taken as a connection point
                // name, e.g. "Connections.Row_1.X" yields "Row_1", resolved on the last shape of
                // the ToSheet path.
                if (idx2 > idx1) { // есть '.XN'/'.YN' - ищем имя привязки
                    String n = c.ToCell.substring(idx1, idx2);
                    VsdxShape[] sh = page.findShapePath(c.ToSheet);
                    if (sh != null && sh.length > 0) {
                        VsdxShape s = sh[sh.length - 1];
                        toCellIdx = s.getConnectionPointIndexByName(n);
                    }
                } else {  // есть 'N'
                    // Otherwise the character right after the prefix must be X or Y and the rest a
                    // one-based number, e.g. "Connections.X3" gives index 2; zero or a non-number
                    // leaves the index unchanged.
                    idx1++;
                    if (idx1 < c.ToCell.length()) {
                        char ch = c.ToCell.charAt(idx1 - 1);
                        if (ch == 'X' || ch == 'Y') {  // если есть .XN (или .YN)
                            String s = c.ToCell.substring(idx1);
                            try {
                                int point = Integer.parseInt(s);
                                if (point > 0) toCellIdx = point - 1;
                            } catch (Exception ignore) {
                            }
                        }
                    }
                }
                // номер точки привязки в ToCell вида "Connections.X3"
                String s = c.ToCell.substring("Connections.X".length());
                try {
                    int point = Integer.parseInt(s);
                    if (point > 0) toCellIdx = point - 1;
                } catch (Exception ignore) {
                }
            }

            // Pass-one links use the move-with-glued-object flag on both ends; links that fail to
            // connect are not registered, so pass two may retry them from shapeConnects.
            if (!connectShapes(page, c.FromSheet, c.ToSheet, gpfMoveWithGluedObject, gpfMoveWithGluedObject, (i + 1) + pageInfo, fromDyn, toDyn, toCellIdx))
                continue;

            // Records FromSheet -> ToSheet, reusing the existing set when the source already has
            // one.
            if (connected != null) {  // регистрируем установленную связь
                Set<String> shapes = connected.get(c.FromSheet);
                boolean exists = shapes != null;
                if (!exists) shapes = new HashSet<>();
                shapes.add(c.ToSheet);
                if (!exists)
                    connected.put(c.FromSheet, shapes);
            }
        }

        // 2. связи, установленные в объектах по "Connect To ID"
        if (connected == null) return;

        for (Map.Entry<String, List<ConnectToInfo>> e : shapeConnects.entrySet()) {
            String shapeFrom = e.getKey();
            List<ConnectToInfo> shapes = e.getValue();
            assert shapes != null;
            for (ConnectToInfo shapeToInfo : shapes) {
                if (CheckConnected.test(shapeFrom, shapeToInfo.shapeTo))
                    continue;

                // в элементе шейпа был задан список связных объектов :  "ShapeName" -> "Gluepoint"
                // эта связь не зарегистрирована - требуется установить ее вручную;
                // если требуется, ищем индекс точки привязки по ее имени

                if (shapeToInfo.gluePointIdx < 0 && shapeToInfo.gluePointName != null && !shapeToInfo.gluePointName.isEmpty()) {
                    VsdxShape[] sh = page.findShapePath(shapeToInfo.shapeTo);
                    if (sh != null && sh.length > 0) {
                        VsdxShape s = sh[sh.length - 1];
                        shapeToInfo.gluePointIdx = s.getConnectionPointIndexByName(shapeToInfo.gluePointName);
                    }
                }

                // Declared links glue the source with the move-with-object flag and the target
                // with the move-with-glued-object flag, with both ends non-dynamic.
                connectShapes(page, shapeFrom, shapeToInfo.shapeTo, gpfMoveWithObject, gpfMoveWithGluedObject, pageInfo, false, false, shapeToInfo.gluePointIdx);
            }
        }
    }


    /**
     * A node is a rectangle, polygon or region, or a block that does not qualify as an arc.
     */
    private boolean shapeIsNode(BaseGraphic p) {
        if (p == null) return false;
        if (p instanceof GraphicBlock)  //  блок, являющийся стрелкой, узлом не считается
            return !shapeIsArc(p);
        return p instanceof Rectangle || p instanceof Polygon || p instanceof Region;
    }

    private boolean shapeIsArc(BaseGraphic p) {
        if (p == null) return false;
        // A block is an arc only if every child is an attribute definition or a two-vertex plain
        // polyline, with at most one such line; an empty block also counts as an arc.
        if (p instanceof GraphicBlock) {  //  если блок содержит не более одной линии (и атрибуты) - считаем его стрелкой
            GraphicBlock b = (GraphicBlock) p;
            int linesCount = 0, childrenCount = b.Objects == null ? 0 : b.Objects.size();
            for (int i = 0; i < childrenCount; i++) {
                BaseGraphic bg = b.Objects.get(i);
                boolean isLine = bg instanceof Polyline && bg.getVerticesCount() == 2 && !(bg instanceof Spline) && !(bg instanceof Polygon) && !(bg instanceof Region);
                if (isLine) linesCount++;
                // A second line, or any other child type, makes the block not an arc.
                if ((isLine || bg instanceof AttributeDef) && linesCount <= 1) continue;
                return false;
            }
            return true;
        }
        // Splines are polylines here, so a plain spline counts as an arc; polygons and regions
        // never do.
        return p instanceof Polyline && !(p instanceof Polygon) && !(p instanceof Region);
    }


    /**
     * Adds the glue points of p and its nested children, in world coordinates, to out_pts; open
     * polylines also add their first and last vertices to out_arrow_pts.
     */
    private void fillGroupPoints(BaseGraphic p, AffineTransform tm, List<BaseGraphic.RealPoint> out_pts, List<BaseGraphic.RealPoint> out_arrow_pts) {
        // рассчитываем координаты точек привязки группы,
        // с учетом матрицы TM - смещения/поворота/размеров,
        // вычисленных для групповой фигуры

        AffineTransform tm_;
        if (tm == null)
            tm_ = SchemeEngine.GenTransform(p);
        else {
            // The parent matrix is cloned before concatenation so the caller's transform is left
            // unchanged for sibling shapes.
            tm_ = (AffineTransform) tm.clone();
            tm_.concatenate(SchemeEngine.GenTransform(p));
        }

        double[] pt = new double[2];

        if (p.GluePoints != null) {
            int cnt = p.GluePoints.size();
            for (int i = 0; i < cnt; i++) {
                BaseGraphic.GluePoint gp = p.GluePoints.get(i);
                pt[0] = gp.ptX;
                pt[1] = gp.ptY;
                pt = SchemeEngine.MulPointsTM(tm_, pt);
                out_pts.add(new BaseGraphic.RealPoint(pt[0], pt[1]));
            }
        }

        if (p instanceof Polyline && !(p instanceof Polygon) && !(p instanceof Region)) {
            int verticesCount = p.getVerticesCount();
            if (verticesCount > 1) {
                pt[0] = p.getVertexX(0);
                pt[1] = p.getVertexY(0);
                pt = SchemeEngine.MulPointsTM(tm_, pt);
                out_arrow_pts.add(new BaseGraphic.RealPoint(pt[0], pt[1]));

                pt[0] = p.getVertexX(verticesCount - 1);
                pt[1] = p.getVertexY(verticesCount - 1);
                pt = SchemeEngine.MulPointsTM(tm_, pt);
                out_arrow_pts.add(new BaseGraphic.RealPoint(pt[0], pt[1]));
            }
        }

        if (p instanceof GraphicBlock && ((GraphicBlock) p).Objects != null) {
            for (BaseGraphic bg : ((GraphicBlock) p).Objects)
                fillGroupPoints(bg, tm_, out_pts, out_arrow_pts);
        }
    }

    private boolean glueContour(BaseGraphic.GluePoint gp, byte flag, BaseGraphic.GluePoint ptRel, BaseGraphic p) {
        // рассчитываем координаты для точки привязки к контуру (border)
        // параметры:
        //  gp -   точка привязки, помеченная на привязку
        //  flag - флаг точки привязки для привязки
        //  ptRel -       точка, к которой привязываемся
        //  p -           базовый объект, на контуре которого будет находится привязка

        assert gp != null;
        assert ptRel != null;
        assert p != null;

        // Only points with autoGen 1 can be glued to a contour; a success sets autoGen to 2, so
        // each such point is used once.
        if (ptRel.autoGen != 1)
            return false;

        int verticesCount = p.getVerticesCount();
        if (verticesCount < 1)
            return false;

        int shapeType = p.shapeType();
        // Ellipse, rectangle, polygon and polyline are told apart by these shape type codes; other
        // types produce no contour glue.
        boolean isEllipse = shapeType == 215 || shapeType == 216,
                isRectangle = shapeType == 214,
                isPolygon = shapeType == 211,
                isPolyline = shapeType == 210;

        int snapVertIdx = -2;
        BaseGraphic.RealPoint rel = null;


        if (isEllipse) { // эллипс

            assert p instanceof Ellipse;
            Ellipse ellipse = (Ellipse) p;

            // For an ellipse the relative position is the point divided by the half sides, e.g.
            // (5, 2) on a 20 by 8 ellipse gives (0.5, 0.5).
            double radiusX = ellipse.getSideX() / 2.0, radiusY = ellipse.getSideY() / 2.0;
            if (SchemeUtils.isEqual(radiusX, 0.) || SchemeUtils.isEqual(radiusY, 0.))
                return false;
            rel = new BaseGraphic.RealPoint(ptRel.ptX / radiusX, ptRel.ptY / radiusY);

        } else if (isPolyline || isPolygon || isRectangle) {
            // многоугольник

            Polyline polyline = null;
            // A rectangle is always treated as one closed section of four vertices.
            if (isRectangle)
                verticesCount = 4;
            else if (p instanceof Polyline)
                polyline = (Polyline) p;

            //  область может состоять из нескольких кусков со своими массивами точек
            int[] counts = (polyline == null || polyline.PointsCounts == null || polyline.PointsCounts.length == 0) ? new int[]{verticesCount} : polyline.PointsCounts;
            int sectFirst = 0, sectCount, sectLast = -1;

            BaseGraphic.RealPoint pt1 = new BaseGraphic.RealPoint(), pt2 = new BaseGraphic.RealPoint(),
                    tmpPt = new BaseGraphic.RealPoint(ptRel.ptX, ptRel.ptY),
                    resultPt = new BaseGraphic.RealPoint();

            for (int sectIdx = 0; sectIdx < counts.length; sectIdx++) {  // для каждого куска - свои данные
                assert counts[sectIdx] >= 0;
                sectCount = counts[sectIdx];
                sectLast += sectCount;

                int i = sectFirst;
                pt1.X = p.getVertexX(i);
                pt1.Y = p.getVertexY(i);
                // сначала пробуем найти точную (целиком) на вершинах
                if (SchemeUtils.isEqual(pt1, tmpPt)) {
                    snapVertIdx = i;
                    rel = new BaseGraphic.RealPoint();
                    break;
                }

                for (i++; i <= sectLast; i++) {
                    pt2.X = p.getVertexX(i);
                    pt2.Y = p.getVertexY(i);

                    if (SchemeUtils.isEqual(pt2, tmpPt)) {
                        snapVertIdx = i;
                        rel = new BaseGraphic.RealPoint();
                        break;
                    }

                    // если не нашли, ищем на одном из сегментов
                    double d1, d2, d3;
                    d1 = SchemeUtils.distance(pt1, tmpPt);
                    d2 = SchemeUtils.distance(tmpPt, pt2);
                    d3 = SchemeUtils.distance(pt1, pt2);
                    // The point lies on a segment when the distances to its ends add up to the
                    // segment length; rel.X is the segment start index plus the fraction along it,
                    // e.g. 1.25 is a quarter of the way from vertex 1 to 2.
                    if (!SchemeUtils.isEqual(d3, 0.) && SchemeUtils.isEqual(d1 + d2, d3)) {
                        rel = new BaseGraphic.RealPoint((i - 1) + (SchemeUtils.isEqual(d3, 0.) ? 0. : d1 / d3), resultPt.Y);
                        break;
                    }
                    pt1.X = pt2.X;
                    pt1.Y = pt2.Y;
                }
                if (rel != null)
                    break;

                // Closed shapes also test the segment from the last vertex back to the first in
                // the section.
                if (isPolygon || isRectangle) {  // для полигона - замыкающий сегмент

                    pt2.X = p.getVertexX(sectFirst);
                    pt2.Y = p.getVertexY(sectFirst);

                    double d1, d2, d3;
                    d1 = SchemeUtils.distance(pt1, tmpPt);
                    d2 = SchemeUtils.distance(tmpPt, pt2);
                    d3 = SchemeUtils.distance(pt1, pt2);
                    if (!SchemeUtils.isEqual(d3, 0.) && SchemeUtils.isEqual(d1 + d2, d3)) {
                        rel = new BaseGraphic.RealPoint((i - 1) + (SchemeUtils.isEqual(d3, 0.) ? 0. : d1 / d3), resultPt.Y);
                        break;
                    }
                }
                if (rel != null)
                    break;

                sectFirst += sectCount;
            }
        }

        if (rel != null) {  // заполняем параметры привязки

            // Bit 128 marks a contour glue on top of the caller's flag.
            gp.flags = (byte) (128 + flag);
            gp.snapPrm = new BaseGraphic.SnapParams();
            gp.snapPrm.snapBgId = p.ID;
            gp.snapPrm.snapBgChildId = p.ID;
            gp.snapPrm.snapBgChildIdx = -1;
            gp.snapPrm.snapVertIdx = snapVertIdx;
            gp.snapPrm.rel = rel;

            ptRel.autoGen = 2;  // помечаем точку, что она уже используется
            return true;
        }
        return false;
    }

    /**
     * Glues the first glue point pair found closer than dist, checking p1 points in order against
     * p2 points; at most one pair is joined per call.
     */
    private boolean glueShapes(BaseGraphic p1, BaseGraphic p2, byte flags1, byte flags2, double dist, boolean contour_first) {
        // связываем базовые объекты в том случае, если расстояние между их точками привязки меньше dist
        // например, можно установить расстояние в радиус кружочка точки привязки

        if (p1 == null || p1.GluePoints == null || p1.GluePoints.isEmpty())
            return false;
        if (p2 == null || p2.GluePoints == null || p2.GluePoints.isEmpty())
            return false;

        double[] pt1 = new double[2], pt2 = new double[2];

        for (int i = 0; i < p1.GluePoints.size(); i++) {
            BaseGraphic.GluePoint gp1 = p1.GluePoints.get(i);
            if (gp1 == null) continue;
            pt1[0] = gp1.ptX;
            pt1[1] = gp1.ptY;
            pt1 = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(p1), pt1);

            for (int j = 0; j < p2.GluePoints.size(); j++) {
                BaseGraphic.GluePoint gp2 = p2.GluePoints.get(j);
                if (gp2 == null) continue;
                pt2[0] = gp2.ptX;
                pt2[1] = gp2.ptY;
                pt2 = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(p2), pt2);

                if (SchemeUtils.distance(pt1[0], pt1[1], pt2[0], pt2[1]) < dist) {
                    // сначала пробуем привязку к контуру, затем - привязку "к точке"
                    if (glueContour(gp1, flags1, gp2, p2))
                        return true;
                    if (glueContour(gp2, flags2, gp1, p1))
                        return true;

                    // An existing join id on either point is reused, p1 first, so points already
                    // in a group keep it; a new id is generated only when both are zero.
                    double linkId = gp1.joinId != 0 ? gp1.joinId : (gp2.joinId != 0 ? gp2.joinId : Core.generateId());

                    gp1.flags = flags1;
                    gp1.joinId = linkId;

                    gp2.flags = flags2;
                    gp2.joinId = linkId;

                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Returns one more than the number of attribute definitions in the block, i.e. the one-based
     * index for the next one; 1 for a null or empty block.
     */
    private int getNextAttIdx(GraphicBlock block) {
        int idx = 0;
        if (block != null && block.Objects != null)
            for (BaseGraphic oi : block.Objects)
                if (oi instanceof AttributeDef)
                    idx++;
        return idx + 1;
    }

    /**
     * Maps pt from local coordinates to parent coordinates, with the Y axis reversed by the
     * subtraction: optional flips and a rotation about loc_pin, then a shift by pin minus loc_pin.
     */
    private BaseGraphic.RealPoint transformPoint(BaseGraphic.RealPoint pin, BaseGraphic.RealPoint loc_pin, double local_angle, boolean flip_x, boolean flip_y, BaseGraphic.RealPoint pt) {
        BaseGraphic.RealPoint out_pt = new BaseGraphic.RealPoint(0, 0);

        double dx_loc, dy_loc, dx, dy;

        dx_loc = pin.X - loc_pin.X;
        dy_loc = loc_pin.Y - pin.Y;

        double sin = 0., cos = 1.;
        // Angles within the float tolerance of zero are treated as no rotation, which allows the
        // plain shift below.
        boolean rotate = Math.abs(local_angle) > BaseGraphic.FloatTolerance;

        if (rotate) {
            cos = Math.cos(local_angle);
            sin = Math.sin(local_angle);
        }

        if (!rotate && !flip_x && !flip_y) {
            // нет поворота и отражения
            // рассчитываем координаты простым смещением на вектор dx_loc:dy_loc
            out_pt.X = dx_loc + pt.X;
            out_pt.Y = dy_loc - pt.Y;
        } else {
            dx = flip_x ? (loc_pin.X - pt.X) : (pt.X - loc_pin.X);
            dy = flip_y ? (loc_pin.Y - pt.Y) : (pt.Y - loc_pin.Y);

            // поворот вокруг loc_pin
            double tx = loc_pin.X + dx * cos - dy * sin,
                    ty = loc_pin.Y + dx * sin + dy * cos;

            out_pt.X = dx_loc + tx;
            out_pt.Y = dy_loc - ty;
        }

        return out_pt;
    }

}
