package inform.agent.schemes;
import inform.adt.collections.DoubleList;
import inform.adt.collections.IntegerList;
import inform.agent.Core;
import inform.agent.schemes.converters.vsdx.VsdxGeometry;
import inform.agent.schemes.converters.vsdx.VsdxPage;
import inform.agent.schemes.converters.vsdx.VsdxShape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

public class VsdxReader {
    private Map<String, DoubleList> visioShapesHash;
    private Map<Double, BaseGraphic> pageShapes;
    private Map<Double, Double> parents;

    /**
     * Tries to record a connection between the shapes registered under fromSheet and toSheet by
     * giving both sides glue points that share one joinId. Strategies run in order and stop at the
     * first success: matching existing glue points, node-to-line, line-to-line, shared points,
     * then a toPoint fallback. Returns true only when a link was recorded. Every failure path logs
     * a warning and writes the same text to the state log, except the silent cases of a skipped
     * shape or a self-connection.
     */
    private boolean connectShapes(VsdxPage page, String fromSheet, String toSheet, byte flag1, byte flag2,
            String connectInfo, boolean fromDynamic, boolean toDynamic, int toPoint) {
        // Resolves entry idx to the outermost registered ancestor, following the parents map up
        // while each parent is present in pageShapes. This way glue points land on the group
        // rather than a nested child. An out-of-range idx or a null list yields null, and an id
        // missing from pageShapes also yields null when it has no parent.
        BiFunction<DoubleList, Integer, BaseGraphic> FindBaseGraphic = (entry1, idx) -> {
            if (idx < 0 || entry1 == null)
                return null;
            int size = entry1.size();
            if (idx >= size)
                return null;
            double bgID = entry1.get(idx);
            BaseGraphic bg = pageShapes.get(bgID);
            // A cycle in parents would loop here forever, so the map must stay acyclic.
            while (parents.containsKey(bgID)) {
                bgID = parents.get(bgID);
                BaseGraphic parentBG = pageShapes.get(bgID);
                if (parentBG == null) {
                    break;
                }
                bg = parentBG;
            }
            return bg;
        };

        // поиск все BaseGraphics для первой фигуры
        boolean glued = false;
        // A blank sheet id is treated like an unregistered one, so both lead to the "missing
        // shape" branch below.
        DoubleList entry1 = SchemeUtils.isEmpty(fromSheet) ? null : visioShapesHash.get(fromSheet);
        DoubleList entry2 = SchemeUtils.isEmpty(toSheet) ? null : visioShapesHash.get(toSheet);

        // Decides whether a missing-shape warning is noise. It is true for callout guide lines,
        // and for plain shapes with no text that have no visible path with at least two distinct
        // points. Anything else, including a shape not found on the page, still gets reported.
        Predicate<String> SkipConnectMessage = (shapeID) -> {
            VsdxShape[] findShapePath = page.findShapePath(shapeID);
            if (findShapePath != null && findShapePath.length > 0) {
                VsdxShape s = findShapePath[findShapePath.length - 1];
                if (s == null) {
                    return false;
                }

                // если исходная фигура - линия выноски, то исключаем сообщение
                if ("Guide".equalsIgnoreCase(s.getType())) {
                    return true;
                }

                // если исходная фигура - не имеет текста и не имеет
                // геометрии, то исключаем сообщение
                if ("Shape".equalsIgnoreCase(s.getType())) {
                    IntegerList paths = s.getVisiblePaths();
                    if (emptyText(s.getText()) && (paths == null || paths.size() == 0)) {
                        return true;
                    }

                    int cnt = paths == null ? 0 : paths.size();
                    // Only the first cnt geometries are checked, with cnt taken from the
                    // visible-path count and used as an index into getGeometries().
                    for (int k = 0; k < cnt; k++) {
                        VsdxGeometry geometry = (VsdxGeometry) s.getGeometries().get(k);
                        if (geometry != null) {
                            BaseGraphic.RealPoints points = geometry.getPoints(true, false);
                            if (points != null) {
                                // исключаем точки дублирующие друг друга
                                if (SchemeUtils.removeDuplicatePoints(points).size() >= 2) {
                                    return false;
                                }
                            }
                        }
                    }
                    return true;
                }
            }
            return false;
        };

        if (entry1 == null || entry1.empty()) {
            if (SkipConnectMessage.test(fromSheet)) {
                return false;
            }

            StringBuilder sb = new StringBuilder("Отсутствует информация о первой фигуре соединения ");
            sb.append(connectInfo).append(" для фигур ");
            sb.append(getShapeInfo(page, fromSheet, null)).append(" и ");
            BaseGraphic shape = null;
            // entry1 is reused here only to name the other shape in the message, because the
            // method returns right after.
            entry1 = visioShapesHash.get(toSheet);
            if (entry1 != null && !entry1.empty()) {
                shape = FindBaseGraphic.apply(entry1, 0);
            }
            sb.append(getShapeInfo(page, toSheet, shape));
            String message = sb.toString();
            Core.logger.warn(message);
            putStateLog(message);
            return false;
        }

        if (entry2 == null || entry2.empty()) {
            if (SkipConnectMessage.test(toSheet)) {
                return false;
            }

            StringBuilder sb = new StringBuilder("Отсутствует информация о второй фигуре соединения ");
            sb.append(connectInfo).append(" для фигур ");
            BaseGraphic shape = null;
            // entry1 is reloaded from the same key, so it can only be non-empty when toSheet is
            // the sheet that was missing.
            entry1 = visioShapesHash.get(fromSheet);
            if (entry1 != null && !entry1.empty()) {
                shape = FindBaseGraphic.apply(entry1, 0);
            }
            sb.append(getShapeInfo(page, fromSheet, shape)).append(" и ");
            sb.append(getShapeInfo(page, toSheet, null));
            String message = sb.toString();
            Core.logger.warn(message);
            putStateLog(message);
            return false;
        }

        // исключить соединени с самим собой
        if (fromSheet.equals(toSheet)) {
            return false;
        }

        double pt[] = new double[2];
        double pt1[] = new double[2];
        double pt2[] = new double[2];

        if (entry1 != null && entry2 != null) {
            int i, j;

            BaseGraphic shape1 = null;
            BaseGraphic shape2 = null;

            int count1 = entry1.size();
            int count2 = entry2.size();

            // Pairing by existing glue points is attempted only when neither end is dynamic.
            // Shapes without glue points are skipped because glueShapes would have nothing to
            // match.
            if (!fromDynamic && !toDynamic) {
                // попытка поиска соответствующих связок gluepoint
                for (i = 0; i < count1; i++) {
                    shape1 = FindBaseGraphic.apply(entry1, i);
                    if (shape1 == null) {
                        continue;
                    }

                    int gpCount1 = shape1.GluePoints == null ? 0 : shape1.GluePoints.size();
                    if (gpCount1 == 0) {
                        continue;
                    }

                    for (j = 0; j < count2; j++) {
                        shape2 = FindBaseGraphic.apply(entry2, j);
                        if (shape2 == null) {
                            continue;
                        }

                        int gpCount2 = shape2.GluePoints == null ? 0 : shape2.GluePoints.size();
                        if (gpCount2 == 0) {
                            continue;
                        }

                        // Uses a 1e-3 tolerance without the contour check. The first pair that
                        // glues wins, and later pairs are not tried.
                        glued = glueShapes(shape1, shape2, flag1, flag2, 1e-3, false);
                        if (glued) {
                            break;
                        }
                    }
                    if (glued) {
                        break;
                    }
                }
            }

            // Node-to-line pass: one of the pair must be an arc Polyline and the other a node. If
            // both are lines, line2line is set, and the later line-to-line pass runs only when
            // this pass fails.
            if (!glued) {
                // продолжить попытку - связок
                BaseGraphic node, polyline;
                boolean line2line = false;
                int gpCount2;
                boolean dynamic = false;

                for (i = 0; i < count1; i++) {
                    shape1 = FindBaseGraphic.apply(entry1, i);
                    if (shape1 == null) {
                        continue;
                    }

                    for (j = 0; j < count2; j++) {
                        shape2 = FindBaseGraphic.apply(entry2, j);
                        if (shape2 == null) {
                            continue;
                        }

                        node = null;
                        polyline = null;

                        if (shapeIsArc(shape1) && shape1 instanceof Polyline) {
                            polyline = shape1;
                        } else if (shapeIsNode(shape1)) {
                            node = shape1;
                            // dynamic is not reset between pairs, so it keeps its value from an
                            // earlier pair unless a node assignment overwrites it.
                            dynamic = fromDynamic;
                        }

                        if (shapeIsArc(shape2) && shape2 instanceof Polyline) {
                            if (polyline != null) {
                                line2line = true;
                            }
                            polyline = shape2;
                        } else if (shapeIsNode(shape2)) {
                            node = shape2;
                            dynamic = toDynamic;
                        }

                        if (node == null || polyline == null) {
                            continue;
                        }

                        // When exactly one end is dynamic and the node is not the dynamic side,
                        // the geometric test is skipped and a contour-checked glue is tried
                        // instead. A second-shape glue point count of 0 skips the pair.
                        if (dynamic || (fromDynamic == toDynamic)) {
                            // пропускаем проверку
                        } else {

                            // будем искать пересечение только с подсоединенными линиями
                            // (к которым подсоединена линия)
                            gpCount2 = shape2.GluePoints == null ? 0 : shape2.GluePoints.size();
                            if (gpCount2 == 0) {
                                continue;
                            }

                            // соединить фигуры по gluepoint с проверкой контура
                            glued = glueShapes(shape1, shape2, flag1, flag2, 1e-3, true);
                            if (glued) {
                                break;
                            }
                        }

                        pt[0] = 0;
                        pt[1] = 0;
                        // (0,0) in the node's local space mapped to page coordinates is used as
                        // the node's reference point for distance comparisons.
                        pt = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(node), pt);

                        int verticesCount = polyline.GluePoints == null ? 0 : polyline.GluePoints.size();
                        if (verticesCount > 1) {
                            // опорные точки для линии
                            BaseGraphic.GluePoint linePoint1 = polyline.GluePoints.get(0);
                            pt1[0] = linePoint1.ptX;
                            pt1[1] = linePoint1.ptY;
                            pt1 = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(polyline), pt1);

                            BaseGraphic.GluePoint linePoint2 = polyline.GluePoints.get(verticesCount - 1);
                            pt2[0] = linePoint2.ptX;
                            pt2[1] = linePoint2.ptY;
                            pt2 = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(polyline), pt2);

                            BaseGraphic.RealRect rect = node.getMinMaxRect();
                            // The node's bounding rect is grown by 10% of its larger side on every
                            // side. For example, a 40x20 node is grown by 4 on each edge, giving
                            // 48x28. This lets a line end that stops just short of the outline
                            // still count.
                            double rectSize = Math.abs(rect.Right - rect.Left);
                            double rectSize2 = Math.abs(rect.Bottom - rect.Top);
                            if (rectSize < rectSize2)
                                rectSize = rectSize2;
                            rect.Left = rect.Left - rectSize * 0.1;
                            rect.Right = rect.Right + rectSize * 0.1;
                            rect.Top = rect.Top - rectSize * 0.1;
                            rect.Bottom = rect.Bottom + rectSize * 0.1;

                            if (SchemeEngine.IsPointInRect(rect.Left, rect.Top, rect.Right, rect.Bottom, pt1[0], pt1[1])
                                    || SchemeEngine.IsPointInRect(rect.Left, rect.Top, rect.Right, rect.Bottom, pt2[0],
                                            pt2[1])) {
                                // выбираем ближайший к узлу конец линии
                                if (SchemeUtils.distance(pt[0], pt[1], pt1[0], pt1[1]) < SchemeUtils.distance(pt[0],
                                        pt[1], pt2[0], pt2[1])) {
                                    // Keeps whichever line end lies closer to the node's origin.
                                    // That end is the one that gets glued.
                                    pt2 = pt1;
                                    linePoint2 = linePoint1;
                                }

                                // преобразование координат
                                try {
                                    AffineTransform tm = SchemeEngine.GenTransform(node);
                                    tm.invert();
                                    // The line end is brought back into the node's local
                                    // coordinates, because glue points are stored relative to
                                    // their shape.
                                    pt2 = SchemeEngine.MulPointsTM(tm, pt2);
                                } catch (NoninvertibleTransformException ex) {
                                    StringBuilder sb = new StringBuilder(
                                            "Ошибка при выполнении соединения ");
                                    sb.append(connectInfo).append(" для фигур ");
                                    sb.append(getShapeInfo(page, fromSheet, shape1)).append(" и ");
                                    sb.append(getShapeInfo(page, toSheet, shape2));
                                    String message = sb.toString();

                                    Core.logger.warn(message, ex);
                                    putStateLog(message);
                                    continue;
                                }

                                // A non-dynamic spline gets a fixed glue point at the contact and
                                // goes through glueShapes. Any other line is tied to the node's
                                // single dynamic glue point.
                                if (polyline instanceof Spline && !dynamic) {
                                    node.addGluePoint(pt2[0], pt2[1]);
                                    glued = glueShapes(shape1, shape2, flag1, flag2, 1e-3, false);
                                } else {
                                    node.addDynamicGluePoint();
                                    // Reuses the node's existing joinId when it has one, so
                                    // several lines can share one dynamic point. 0 means
                                    // unassigned.
                                    double linkId = (node.DynamicGluePoint.joinId != 0) ? node.DynamicGluePoint.joinId
                                            : Core.generateId();
                                    node.DynamicGluePoint.flags = flag1;
                                    node.DynamicGluePoint.joinId = linkId;
                                    linePoint2.flags = flag2;
                                    linePoint2.joinId = linkId;
                                    glued = true;
                                }
                            }
                        }

                        if (glued) {
                            break;
                        }
                    }

                    if (glued) {
                        break;
                    }
                }

                if (line2line) {
                    // These capture the last pair examined by the node pass, and are used only in
                    // error messages.
                    BaseGraphic bg1 = shape1;
                    BaseGraphic bg2 = shape2;
                    // Finds a connector endpoint lying on one of the shape's segments, walking the
                    // segments in order. The first hit gets a glue point on the shape at that
                    // spot, reusing an existing one at the same place, and the pair is then glued.
                    // Fewer than two vertices on either side means there is no segment and no
                    // endpoint pair.
                    BiPredicate<BaseGraphic, BaseGraphic> GlueLines = (connector, shape) -> {
                        int cntConnector = connector.getVerticesCount();
                        int cntShape = shape.getVerticesCount();
                        if (cntConnector < 2 || cntShape < 2) {
                            return false;
                        }

                        double conn1[] = new double[2];
                        double conn2[] = new double[2];
                        double p1[] = new double[2];
                        double p2[] = new double[2];
                        double point[] = null;

                        conn1[0] = connector.getVertexX(0);
                        conn1[1] = connector.getVertexY(0);
                        conn1 = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(connector), conn1);
                        conn2[0] = connector.getVertexX(cntConnector - 1);
                        conn2[1] = connector.getVertexY(cntConnector - 1);
                        conn2 = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(connector), conn2);

                        p1[0] = shape.getVertexX(0);
                        p1[1] = shape.getVertexY(0);
                        p1 = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(shape), p1);

                        for (int idx = 1; idx < cntShape && point == null; idx++) {
                            p2[0] = shape.getVertexX(idx);
                            p2[1] = shape.getVertexY(idx);
                            p2 = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(shape), p2);

                            // The start endpoint of the connector is tested before the end on each
                            // segment, so the start wins when both lie on the same segment.
                            if (SchemeUtils.isPointOnLine(p1[0], p1[1], p2[0], p2[1], conn1[0], conn1[1])) {
                                point = conn1;
                            } else if (SchemeUtils.isPointOnLine(p1[0], p1[1], p2[0], p2[1], conn2[0], conn2[1])) {
                                point = conn2;
                            } else {
                                p1[0] = p2[0];
                                p1[1] = p2[1];
                            }
                        }

                        if (point != null) {
                            // преобразование координат
                            try {
                                AffineTransform tm = SchemeEngine.GenTransform(shape);
                                tm.invert();
                                point = SchemeEngine.MulPointsTM(tm, point);

                            } catch (NoninvertibleTransformException ex) {
                                StringBuilder sb = new StringBuilder(
                                        "Ошибка при выполнении соединения ");
                                sb.append(connectInfo).append(" для фигур ");
                                sb.append(getShapeInfo(page, fromSheet, bg1)).append(" и ");
                                sb.append(getShapeInfo(page, toSheet, bg2));
                                String message = sb.toString();

                                Core.logger.warn(message, ex);
                                putStateLog(message);
                                // This returns from the lambda, not connectShapes, and the outer
                                // loop goes on to the next pair.
                                return false;
                            }

                            if (shape.getGluePoint(point[0], point[1]) == null) {
                                shape.addGluePoint(point[0], point[1]);
                            }

                            if (glueShapes(shape, connector, flag1, flag2, 1e-3, false)) {
                                return true;
                            }
                        }
                        return false;
                    };

                    for (i = 0; i < count1; i++) {
                        shape1 = FindBaseGraphic.apply(entry1, i);
                        if (shape1 == null) {
                            continue;
                        }

                        for (j = 0; j < count2; j++) {
                            shape2 = FindBaseGraphic.apply(entry2, j);
                            if (shape2 != null && (shapeIsArc(shape1) && shape1 instanceof Polyline)
                                    && (shapeIsArc(shape2) && shape2 instanceof Polyline)) {
                                glued = GlueLines.test(shape1, shape2);
                                if (glued) {
                                    break;
                                }
                                // The roles are tried both ways, since either line may be the one
                                // ending on the other.
                                glued = GlueLines.test(shape2, shape1);
                                if (glued) {
                                    break;
                                }
                            }
                        }

                        if (glued) {
                            break;
                        }
                    }
                }
            }

            // Last resort is coincident points in page coordinates, within 1e-6. The order of
            // preference is glue-glue, then glue-vertex, then vertex-glue, then vertex-vertex.
            if (!glued) {
                // поиск пересечения только по точкам (GluePoint и vertex)
                BiFunction<List<BaseGraphic.RealPoint>, List<BaseGraphic.RealPoint>, BaseGraphic.RealPoint> findPoint = (list1, list2) -> {
                    if (list1 == null || list2 == null) {
                        return null;
                    }

                    BaseGraphic.RealPoint foundPoint = null;
                    for (BaseGraphic.RealPoint p1 : list1) {
                        for (BaseGraphic.RealPoint p2 : list2) {
                            if (SchemeUtils.isEqual(p1, p2, 1e-6)) {
                                foundPoint = p1;
                                break;
                            }
                        }
                        if (foundPoint != null)
                            break;
                    }

                    return foundPoint;
                };

                for (i = 0; i < count1; i++) {
                    shape1 = FindBaseGraphic.apply(entry1, i);
                    if (shape1 == null) {
                        continue;
                    }

                    List<BaseGraphic.RealPoint> gluePoints1 = new ArrayList<BaseGraphic.RealPoint>();
                    List<BaseGraphic.RealPoint> vertices1 = new ArrayList<BaseGraphic.RealPoint>();
                    fillGroupPoints(shape1, null, gluePoints1, vertices1);

                    for (j = 0; j < count2; j++) {
                        shape2 = FindBaseGraphic.apply(entry2, j);
                        if (shape2 == null) {
                            continue;
                        }

                        List<BaseGraphic.RealPoint> gluePoints2 = new ArrayList<BaseGraphic.RealPoint>();
                        List<BaseGraphic.RealPoint> vertices2 = new ArrayList<BaseGraphic.RealPoint>();
                        fillGroupPoints(shape2, null, gluePoints2, vertices2);

                        BaseGraphic.RealPoint p = findPoint.apply(gluePoints1, gluePoints2);
                        if (p == null) {
                            p = findPoint.apply(gluePoints1, vertices2);
                            if (p == null) {
                                p = findPoint.apply(vertices1, gluePoints2);
                            }

                            if (p == null) {
                                p = findPoint.apply(vertices1, vertices2);
                            }
                        }

                        if (p == null) {
                            // With no coincidence found, the toPoint-th glue point of the second
                            // shape is used as the contact, in page coordinates. A negative or
                            // out-of-range toPoint skips this step.
                            if (shape2.GluePoints != null && toPoint >= 0 && toPoint < shape2.GluePoints.size()) {
                                BaseGraphic.GluePoint gp = shape2.GluePoints.get(toPoint);
                                if (gp != null) {
                                    AffineTransform tm = SchemeEngine.GenTransform(shape2);
                                    double pnt[] = new double[2];
                                    pnt[0] = gp.ptX;
                                    pnt[1] = gp.ptY;
                                    pnt = SchemeEngine.MulPointsTM(tm, pnt);
                                    p = new BaseGraphic.RealPoint(pnt[0], pnt[1]);
                                }
                            }
                        }

                        if (p != null) {
                            // Returns the shape's glue point at the given local position, creating
                            // the list and appending a point if none matches. This relies on
                            // addGluePoint appending at the end so that index cnt is the new
                            // point.
                            BiFunction<BaseGraphic, BaseGraphic.RealPoint, BaseGraphic.GluePoint> GetGluePoint = (shape, point) -> {
                                if (shape == null) {
                                    return null;
                                }

                                if (shape.GluePoints == null) {
                                    shape.GluePoints = new ArrayList<BaseGraphic.GluePoint>();
                                } else {
                                    for (BaseGraphic.GluePoint gp : shape.GluePoints) {
                                        if (SchemeUtils.isEqual(point.X, gp.ptX)
                                                && SchemeUtils.isEqual(point.Y, gp.ptY)) {
                                            return gp;
                                        }
                                    }
                                }

                                int cnt = shape.GluePoints.size();
                                shape.addGluePoint(point.X, point.Y);
                                return shape.GluePoints.get(cnt);
                            };

                            double pnt[] = new double[2];
                            BaseGraphic.GluePoint gp1 = null;
                            BaseGraphic.GluePoint gp2 = null;

                            try {
                                AffineTransform tm = SchemeEngine.GenTransform(shape1);
                                tm.invert();
                                pnt[0] = p.X;
                                pnt[1] = p.Y;
                                pnt = SchemeEngine.MulPointsTM(tm, pnt);

                                // добавить если необходимо глюе-точку
                                gp1 = GetGluePoint.apply(shape1, new BaseGraphic.RealPoint(pnt[0], pnt[1]));

                                tm = SchemeEngine.GenTransform(shape2);
                                tm.invert();
                                pnt[0] = p.X;
                                pnt[1] = p.Y;
                                pnt = SchemeEngine.MulPointsTM(tm, pnt);

                                // добавить если необходимо глюе-точку
                                gp2 = GetGluePoint.apply(shape2, new BaseGraphic.RealPoint(pnt[0], pnt[1]));

                            } catch (NoninvertibleTransformException ex) {
                                StringBuilder sb = new StringBuilder(
                                        "Ошибка при выполнении соединения ");
                                sb.append(connectInfo).append(" для фигур ");
                                sb.append(getShapeInfo(page, fromSheet, shape1)).append(" и ");
                                sb.append(getShapeInfo(page, toSheet, shape2));
                                String message = sb.toString();

                                Core.logger.warn(message, ex);
                                putStateLog(message);
                            }

                            if (gp1 != null && gp2 != null) {
                                // An existing joinId on either side is reused, the first shape's
                                // id first, so that this connection merges into a link already in
                                // place. Otherwise a new id is generated.
                                double linkId = (gp1.joinId != 0) ? gp1.joinId
                                        : (gp2.joinId != 0) ? gp2.joinId : Core.generateId();
                                gp1.flags = flag1;
                                gp1.joinId = linkId;
                                gp2.flags = flag2;
                                gp2.joinId = linkId;
                                glued = true;
                            }
                        }

                        if (glued) {
                            break;
                        }
                    }

                    if (glued) {
                        break;
                    }
                }
            }

            if (!glued) {
                // в случае если не удалось соединить фигуры
                if (shape1 == null) {
                    StringBuilder sb = new StringBuilder("Отсутствует первая фигура соединения ");
                    sb.append(connectInfo).append(" для фигур ");
                    sb.append(getShapeInfo(page, fromSheet, shape1)).append(" и ");
                    sb.append(getShapeInfo(page, toSheet, shape2));
                    String message = sb.toString();
                    Core.logger.warn(message);
                    putStateLog(message);

                } else if (shape2 == null) {
                    StringBuilder sb = new StringBuilder("Отсутствует вторая фигура соединения ");
                    sb.append(connectInfo).append(" для фигур ");
                    sb.append(getShapeInfo(page, fromSheet, shape1)).append(" и ");
                    sb.append(getShapeInfo(page, toSheet, shape2));
                    String message = sb.toString();
                    Core.logger.warn(message);
                    putStateLog(message);
                } else {
                    StringBuilder sb = new StringBuilder("Не удалось выполнить соединение ");
                    sb.append(connectInfo).append(" для фигур ");
                    sb.append(getShapeInfo(page, fromSheet, shape1)).append(" и ");
                    sb.append(getShapeInfo(page, toSheet, shape2));
                    String message = sb.toString();
                    Core.logger.warn(message);
                    putStateLog(message);
                }
            }

        }

        return glued;
    }

}
