package inform.agent.schemes;
import inform.agent.Core;
import inform.agent.schemes.converters.vsdx.VsdxShape;
import inform.agent.schemes.converters.vsdx.VsdxUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

public class VsdxReader {

    private boolean isEmbeddingsVsdx = false;

    private boolean currentLayerColor;

    private double currentPageScale;

    private double koefScale = 1D;

    private double currentLayerID;

    private Map<Double, PhxLayer> layers;

    private Map<String, BaseGraphic> containerObjects;

    private final Map<String, BaseGraphic> containerObjectsByName = new HashMap<>();

    private Map<String, VsdxShape> containerShapes;

    private VsdxUtils.VsdxShapeStyle currentShapeStyle = new VsdxUtils.VsdxShapeStyle();

    private SchemeEngine engine;

    private static class AddGPParams {
        final boolean polyline;
        final int vertIdx;
        final int contactNumber;
        final double ptX;
        final double ptY;
        final boolean isAutoGen;

        public AddGPParams(boolean polyline, int vertIdx, int contactNumber, double ptX, double ptY, boolean isAutoGen) {
            this.polyline = polyline;
            this.vertIdx = vertIdx;
            this.contactNumber = contactNumber;
            this.ptX = ptX;
            this.ptY = ptY;
            this.isAutoGen = isAutoGen;
        }
    }
    private void initContainers() {

        // Both maps are needed; when either is missing, no container, heading or relationship data
        // is applied.
        if(containerShapes == null || containerObjects == null) return;

        containerShapes.forEach((shapeId, shape)->{
            BaseGraphic shapeObj = containerObjects.get(shapeId);
            Container container = null;
            if (shapeObj instanceof Container){

                container = (Container)shapeObj;
                if(container.Objects == null) container.Objects = new ArrayList<>();
                // An empty container gets a sized rectangle of its own shape size, on the
                // container's layer, so that it has at least one child object.
                if(container.Objects.isEmpty()){
                    Rectangle rect = new Rectangle();
                    rect.PenPattern = 5;
                    rect.BrushPattern = 1;
                    BaseGraphic.RealPoint size = shape.getShapeSizeMM();
                    rect.SideX = size.X;
                    rect.SideY = size.Y;
                    rect.setEngine(this.engine);
                    rect.ID = Core.generateId();
                    rect.LayerID = container.LayerID;
                    container.Objects.add(rect);

                }
            } // Container

            if(container!=null && shape.getShapes()!=null) {
                int cntk = shape.getShapes().size();
                for (int k = 0; k < cntk; k++) {
                    VsdxShape child = shape.getShapes().get(k);
                    if (child != null && child.getContainerType() == VsdxShape.ContainerType.HEADING) {
                        Container.HeadingContainer h = new Container.HeadingContainer();
                        h.id = child.getAvesID();
                        // Heading edge codes: 1 right, 2 top, 3 bottom; any other or missing value
                        // maps to 0.
                        if ("Right".equals(child.getMsvSDContainerHeadingEdge())) h.edge = 1;
                        else if ("Top".equals(child.getMsvSDContainerHeadingEdge())) h.edge = 2;
                        else if ("Bottom".equals(child.getMsvSDContainerHeadingEdge())) h.edge = 3;
                        else h.edge = 0;

                        if (container.Headings == null) container.Headings = new ArrayList<>();
                        container.Headings.add(h);
                    }
                }
            }

            // перейдем к связям
            if (shape.getRelationships() != null && !shape.getRelationships().isEmpty()) {
                for (String[] relations : shape.getRelationships()) {
                    if (relations == null || relations.length < 2) continue;
                    String type = relations[0];
                    switch (type) {
                        case "2": // ContainedVertex
                            // тут достаем ID всех вершин которые переданы как массив и заносим их в OrderRelationshipIds
                            if (container != null) {
                                int cnt = relations.length;
                                for (int r = 1; r < cnt; r++) {
                                    String bgID = relations[r];
                                    BaseGraphic bg = containerObjects.get(bgID);
                                    // Objects with ID 0 are not added to the order list.
                                    if (bg != null && bg.ID != 0) container.OrderRelationshipIds.add(bg.ID);
                                }
                            }
                            break;
                        case "4": // ContainedObject - Используется для ассоциирования фигуры с контейнером.
                        case "5": // Contains - Используется для ассоциирования фигуры с контейнером.
                        case "6": { // ContainsNotInList - Отображает, что фигура содержится в контейнере, но не считается частью списка элементов контейнера.
                            // определяем элемент связи, который является ID контейнера
                            String containerId = relations.length == 2 ? relations[1] : findContainerId(relations);
                            if (containerId != null) {
                                
                                BaseGraphic containerObj = containerObjects.get(containerId);
                                // If the ID is not found as a Container, the name lookup is tried
                                // as a fallback. The 7/8/9 branch does not use this fallback.
                                if (!(containerObj instanceof Container)) 
                                    containerObj = containerObjectsByName.get(containerId);
                                
                                if(containerObj instanceof Container){ // нашли контейнер

                                    BaseGraphic bg = containerObjects.get(shapeId);
                                    if (bg != null) bg.ContainerID = containerObj.ID;
                                }
                            }
                            break;
                        }
                        case "7": // MemberOfContainer - Отображает, что фигура принадлежит контейнеру.
                        case "8": // MemberOfCollection - Отображает, что фигура принадлежит коллекции.
                        case "9": {// MemberOfList - Отображает, что фигура принадлежит к списку или таблице.
                            // определяем элемент связи, который является ID контейнера
                            String containerId = relations.length == 2 ? relations[1] : findContainerId(relations);
                            if (containerId != null) {
                                BaseGraphic containerObj = containerObjects.get(containerId);
                                if (containerObj instanceof Container) { // нашли контейнер
                                    BaseGraphic bg = containerObjects.get(shapeId);
                                    // Membership relations only fill an empty ContainerID, so an
                                    // assignment already made by a 4/5/6 relation on this shape is
                                    // not overwritten. A 4/5/6 relation met later still
                                    // overwrites.
                                    if (bg != null && bg.ContainerID == 0) bg.ContainerID = containerObj.ID;
                                }
                            }
                            break;
                        }
                        case "1": // AlignName - Определяет порядок ключевых слов выравнивания, которые описывают, как элементы выровнены для определенной фигуры или группы фигур.
                        case "3": // ContainerMemberList - список ключевых слов позиционирования, по одному для каждой фигуры в контейнере. Определяет порядок ключевых слов выравнивания, которые описывают, как фигуры выровнены, чтобы другие фигуры, содержащиеся в контейнере, правильно выровнялись.
                        case "10": // ListContainer - Отображает, что фигура - это список или таблица и содержит дочерние фигуры.
                        case "11": // ListMember - Отображает, что фигура является частью списка или таблицы.
                        default:
                    } // switch

                } // for
            }
        });
    }

    // поиск в массиве IDs ближайшего контейнера
    private String findContainerId(String[] relations){
        String result = null;
        if (relations == null || relations.length<2) return result;
        assert containerShapes != null && !containerShapes.isEmpty();

        HashSet<String> allIDs = new HashSet<>();
        for (int i=1;i<relations.length;i++)
            if(relations[i] != null && !relations[i].isEmpty())
                allIDs.add(relations[i]);

        HashSet<String> disabledIDs = new HashSet<>();

        // Any candidate ID that is itself contained by another candidate through relation 4, 5 or
        // 6 is disabled. The first remaining ID in the original order is taken as the nearest
        // container. If every candidate is disabled, null is returned.
        for(String id: allIDs){

            VsdxShape shape = containerShapes.get(id);
            if(shape == null) continue;

            for (String[] rels:shape.getRelationships()){

                if (rels == null || rels.length<2) continue;
                String type = rels[0];
                switch (type) {
                    case "4": // ContainedObject
                    case "5": // Contains
                    case "6": { // ContainsNotInList
                        for (int r=1;r<rels.length;r++){
                            String s = rels[r];
                            if(allIDs.contains(s)) disabledIDs.add(s);
                        }
                        break;

                    }
                    default: ;
                }

            }

        }

        for (int i=1;i<relations.length;i++){
            String s=relations[i];
            if(s != null && !s.isEmpty() && !disabledIDs.contains(s)){
                result = s;
                break;
            }
        }

        return result;
    }

    public static double convertAngle(String rad, VsdxShape shape){
        // The sign is flipped, so a counterclockwise angle in radians becomes degrees in the
        // opposite direction. Example: pi/2 gives -90, which NormAngle then normalizes. The extra
        // check keeps the result strictly below 360.
        double result = -VsdxUtils.convertDouble(rad, shape)*180/Math.PI;
        result = SchemeEngine.NormAngle(result);
        if(result>=360) result -= 360;
        return result;

    }

    private static void transformBG(VsdxShape vsdxShape, BaseGraphic bg, BaseGraphic.RealPoint size, BaseGraphic.RealPoint parentSize, BaseGraphic.RealPoint centerShift){

        VsdxUtils.VsdxTransformProps props = VsdxUtils.getTransformPropsMM(vsdxShape, size, parentSize, bg instanceof Paragraph); //vsdx points -> mm
        bg.OrgX = props.OrgX;
        bg.OrgY = props.OrgY;
        if(bg.TransProps == null) bg.TransProps = new TransformProps();
        bg.TransProps.CenterX = props.CenterX + centerShift.X;
        bg.TransProps.CenterY = props.CenterY + centerShift.Y;
        // For a Paragraph, a mirrored axis is not applied as a scale; the centre is reflected
        // instead, so the text is not drawn flipped.
        if(props.ScaleX!=1){
            if(bg instanceof Paragraph)
                bg.TransProps.CenterX -= 2 * props.CenterX;
            else
                bg.TransProps.ScaleX = props.ScaleX;
        }
        if(props.ScaleY!=1){
            if(bg instanceof Paragraph)
                bg.TransProps.CenterY -= 2 * props.CenterY;
            else
                bg.TransProps.ScaleY = props.ScaleY;
        }
        bg.TransProps.Angle = props.Angle;
    }

    private void updateInscribeAttributes(GraphicBlock block){

    }

    private void convertGluePoints(VsdxShape vsdxShape, BaseGraphic bg, boolean root, boolean polyline) {
        Consumer<AddGPParams> AddGP = prm -> {
            assert prm != null;
            double lPtX = prm.ptX;
            double lPtY = prm.ptY;
            // A vertex index of 0 or more takes the coordinates from that vertex of bg, ignoring
            // ptX/ptY. An index of -1 uses the explicit point.
            if (prm.vertIdx >= 0) {
                lPtX = bg.getVertexX(prm.vertIdx);
                lPtY = bg.getVertexY(prm.vertIdx);
            }
            if (prm.polyline && bg instanceof Polyline)
                ((Polyline) bg).addGluePointToVertex(lPtX, lPtY, prm.vertIdx);
            else
                bg.addGluePoint(lPtX, lPtY);

            // The glue point just added is assumed to be last in GluePoints, so its attributes can
            // be set here.
            int gPIdx = bg.GluePoints.size() - 1;
            BaseGraphic.GluePoint gp = bg.GluePoints.get(gPIdx);

            if (prm.vertIdx >= 0) gp.vertIdx = prm.vertIdx;

            if (prm.contactNumber >= 0) gp.contactNumber = prm.contactNumber;

            if (prm.isAutoGen) gp.autoGen = 1;

        };

        // The polyline parameter is always overwritten here from the shape type (210 or 212), so
        // the value passed in by the caller is never used.
        polyline = bg.shapeType() == 210 || bg.shapeType() == 212;

        // TODO если Polyline развернут и находится под углом - то пока не определяем точки привязки
        boolean checkAngle = bg.TransProps == null || SchemeUtils.isEqual(bg.TransProps.Angle, 0);

        List<VsdxShape.VsdxConnectionPoint> connectionPoints =
                vsdxShape.getConnectionPoints(false, checkAngle, bg);

        // Root polylines with at most 4 vertices, or with fewer than two connection points, get
        // glue points only at the first and last vertex, with contacts 1 and 2.
        if(
                root && polyline &&
                        (bg.getVerticesCount() <= 4 || connectionPoints == null || connectionPoints.size() < 2) )
        {
            // по умолчанию все полилинии встают линкером на старт и на энд, но под углом это может нарушаться
            AddGP.accept(new AddGPParams(true, 0, 1,0,0,
                    false));
            AddGP.accept(new AddGPParams(true,
                    bg.getVerticesCount() - 1, 2,0,0,
                    false));

        } else if (connectionPoints !=null){
            for (VsdxShape.VsdxConnectionPoint cp: connectionPoints){
                AddGP.accept(new AddGPParams(false,
                        -1, cp.getContactNumber(), cp.getX(), cp.getY(), cp.isIsAutoGen()));
            }
        
        }

        // For a block, glue points are lifted after all of them are added.
        if(bg instanceof GraphicBlock) SchemeUtils.liftGluePoints((GraphicBlock)bg);

    }
    private void convertArrows(VsdxShape shape, Polyline poly) {

        //begin
        poly.StartVisArrowType = VsdxUtils.convertArrowType(shape.getBeginArrow());
        poly.EndVisArrowType = VsdxUtils.convertArrowType(shape.getEndArrow());

        double lineWidth = poly.lWidth;
        // A width of -1 means the line takes its width from the current layer. It stays -1 if
        // there is no such layer.
        if(lineWidth == -1){
            PhxLayer layer = layers == null ? null : layers.get(currentLayerID);
            if(layer != null) lineWidth = layer.lWidth;
        }

        // Embedded drawings size arrows with koefScale instead of the page scale.
        double currentScale = isEmbeddingsVsdx ? koefScale : currentPageScale;
        poly.StartVisArrowSize =
                VsdxUtils.convertArrowSize(shape.getBeginArrowSize(), poly.StartVisArrowType, lineWidth, currentScale);

        //end
        poly.EndVisArrowSize =
                VsdxUtils.convertArrowSize(shape.getEndArrowSize(), poly.EndVisArrowType, lineWidth, currentScale);
    }

    private void applyGradientProperties(VsdxShape vsdxShape, BaseShape shape){
        // The foreground colour comes from the current style only when the layer does not supply
        // the colour. This is set before the gradient check, so it applies even to shapes without
        // a gradient.
        shape.bColor = !currentLayerColor ? currentShapeStyle.Color : null;
        if (vsdxShape.getFillGradient() == null) return;
        List<String[]> gradientPoints = new ArrayList<>();
        for (var row : vsdxShape.getFillGradient().rows)
            if (row != null && !"1".equals(row.Del)) { // пропускаем удалённые строки
                String color = row.GradientStopColor;
                if (color == null) color = "1";
                String pos = row.GradientStopPosition;
                gradientPoints.add(new String[]{color, pos});
            }


        if(gradientPoints.isEmpty()) return;
        String firstPointColor = gradientPoints.get(0)[0];
        String lastPointColor = gradientPoints.get(gradientPoints.size() - 1)[0];
        int gradientDirection = SchemeUtils.convertInt(vsdxShape.getFillGradientDir());
        double angle = VsdxUtils.convertDouble(vsdxShape.getFillGradientAngle(), vsdxShape);

        // A gradient with more than two stops, a linear direction and the same colour at both ends
        // is treated as symmetric. The middle stop becomes the foreground colour, and a cylinder
        // pattern is chosen instead of a one-way gradient.
        if (gradientPoints.size() > 2 && gradientDirection == 0 && Objects.equals(firstPointColor, lastPointColor)) {
            shape.BkColor = vsdxShape.parseColor(firstPointColor);
            shape.bColor = vsdxShape.parseColor(getMiddlePointColor(gradientPoints));
            shape.BrushPattern = getGradientPattern(gradientDirection, true, angle).getValue();
        } else {
            shape.BkColor = vsdxShape.parseColor(firstPointColor);
            shape.bColor = vsdxShape.parseColor(lastPointColor);
            shape.BrushPattern = getGradientPattern(gradientDirection, false, angle).getValue();
        }
    }

    private String getMiddlePointColor(List<String[]> gradientPoints) {
        double positionDelta = 1;
        String color = "";
        // Only inner stops are scanned, so the first and last stops never become the middle
        // colour. If no inner stop is closer than 1 to position 0.5, the empty string is returned.
        // Example: stops at 0.3 and 0.55 pick the 0.55 colour (delta 0.05).
        for (int i = 1; i < gradientPoints.size() - 1; i++) {
            double position = VsdxUtils.convertDouble(gradientPoints.get(i)[1], null);
            if (Math.abs(position - 0.5) < positionDelta) {
                positionDelta = Math.abs(position - 0.5);
                color = gradientPoints.get(i)[0];
            }
        }
        return color;
    }

    private GradientPattern getGradientPattern(int dir, boolean hasMiddle, double radians) {
        switch (dir) {
            case 0 -> {
                return getLinearGradientPattern(hasMiddle, radians);
            }
            case 1, 8 -> {
                return hasMiddle ? GradientPattern.pgtDiagCylinder3 : GradientPattern.pgtRadial4;
            }
            case 2, 9 -> {
                return hasMiddle ? GradientPattern.pgtDiagCylinder1 : GradientPattern.pgtRadial1;
            }
            case 3, 10, 13 -> {
                return GradientPattern.pgtDiamond2;
            }
            case 6, 11 -> {
                return hasMiddle ? GradientPattern.pgtDiagCylinder1 : GradientPattern.pgtRadial2;
            }
            case 7, 12 -> {
                return hasMiddle ? GradientPattern.pgtDiagCylinder3 : GradientPattern.pgtRadial3;
            }
            default -> {
                return GradientPattern.pgtHoriz1;
            }
        }
    }

    private GradientPattern getLinearGradientPattern(boolean hasMiddle, double radians) {

        // Math.toDegrees(radians) % 360 keeps the sign, so a negative angle gives a negative
        // section and falls to the default pattern. For example, 100 degrees gives section 2
        // (vertical), and -30 degrees gives section 0 because the int cast truncates toward zero.
        double degree = Math.toDegrees(radians) % 360;
        double sectionSize = 45;
        int degSection = (int) (degree / sectionSize);

        switch (degSection) {
            case 0 -> {
                return hasMiddle ? GradientPattern.pgtHorizCylinder1 : GradientPattern.pgtHoriz2; //ToRight
            }
            case 1 -> {
                return hasMiddle ? GradientPattern.pgtDiagCylinder3 : GradientPattern.pgtRadial3;
            }
            case 2 -> {
                return hasMiddle ? GradientPattern.pgtVertCylinder1 : GradientPattern.pgtVert2; // ToDown
            }
            case 3 -> {
                return hasMiddle ? GradientPattern.pgtDiagCylinder1 : GradientPattern.pgtRadial2;
            }
            case 4 -> {
                return hasMiddle ? GradientPattern.pgtHorizCylinder1 : GradientPattern.pgtHoriz1; //ToLeft
            }
            case 5 -> {
                return hasMiddle ? GradientPattern.pgtDiagCylinder3 : GradientPattern.pgtRadial4;
            }
            case 6 -> {
                return hasMiddle ? GradientPattern.pgtVertCylinder1 : GradientPattern.pgtVert1; //ToUp
            }
            case 7 -> {
                return hasMiddle ? GradientPattern.pgtDiagCylinder1 : GradientPattern.pgtRadial1;
            }
            default -> {
                return  GradientPattern.pgtHorizCylinder1;
            }
        }

    }

}
