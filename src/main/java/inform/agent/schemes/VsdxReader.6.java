package inform.agent.schemes;
import inform.adt.InformException;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleList;
import inform.adt.collections.IntegerList;
import inform.agent.Core;
import inform.agent.schemes.converters.vsdx.VsdxChart;
import inform.agent.schemes.converters.vsdx.VsdxForeignData;
import inform.agent.schemes.converters.vsdx.VsdxGeometry;
import inform.agent.schemes.converters.vsdx.VsdxGeometryRow;
import inform.agent.schemes.converters.vsdx.VsdxProperty;
import inform.agent.schemes.converters.vsdx.VsdxShape;
import inform.agent.schemes.converters.vsdx.VsdxShapeParser;
import inform.agent.schemes.converters.vsdx.VsdxUtils;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

public class VsdxReader {
  private boolean isFromOldFormat = false;
  private boolean importHiddenPaths; // импортировать ли невидимые пути
  private boolean currentLayerColor; // флаг того, что слой окрашен
  private double currentLayerID; // слой текущей фигуры
  private double currentPageLayerID; // слой страницы
  private Map<String, Double> layerIDs; // ключи - visio_id слоев, значения - id в avesinform
  private Map<String, String> layerColors; // ключи - visio_id слоев, значения - цвета слоев в avesinform
  private Map<String, DoubleList> visioShapesHash; // key - VisioShape.ID; value - shape ID BaseShape
  private DoubleHash<SchemeObject> pageObjects; // Хеш для объектов страницы
  private Map<Double, BaseGraphic> pageShapes; // Хеш всех БПО на странице
  private Map<Double, Double> parents; // Родительские GraphicBlock для вложенных фигур
  private Map<String, Double> primsHash; // primsHash key - baseID, value - block ID
  private Map<String, BaseGraphic> containerObjects;  // key - VisioShape ID, value - BaseGraphic, созданный на определённом слое иерархии
  private final Map<String, BaseGraphic> containerObjectsByName = new HashMap<>();
  private Map<String, VsdxShape> containerShapes; // key - VisioShape ID, value - VisioShape, созданный на определённом слое иерархии
  private Scheme scheme;
  private SchemeEngine engine;
  private int orderIndex = 0;

  private static class ConvertShapeLocal {
    ArrayList<BaseGraphic> schemeObjects;
    int AddCount;
    int AddIdx;
    boolean IsPolylines;
    boolean GPDone;
    String ShapeId;
    int FirstShapeIdx;
  }

  public static class AddPolyParams {
    public final Polyline poly;
    public final boolean noFill;
    public final boolean noLine;
    public final BaseGraphic.RealPoints pts;

    public AddPolyParams(Polyline poly, boolean noFill, boolean noLine, BaseGraphic.RealPoints pts) {
      this.poly = poly;
      this.noFill = noFill;
      this.noLine = noLine;
      this.pts = pts;
    }
  }

  private static class AddStyleGlueChildParams {
    public final int shapeType;
    public final BaseGraphic shape;
    public final boolean noFill;
    public final boolean noLine;

    public AddStyleGlueChildParams(BaseGraphic shape, int shapeType, boolean noFill, boolean noLine) {
      this.shape = shape;
      this.shapeType = shapeType;
      this.noFill = noFill;
      this.noLine = noLine;
    }
  }

  /**
   * Converts one shape and, recursively, its child shapes into scheme graphics. With a parent,
   * results go into parent.Objects; without one, they go into vars.schemeObjects and pageObjects.
   * With local set, the same shape's own geometry is converted into an enclosing block, and
   * nothing is written to visioShapesHash or glue points.
   */
  private void convertVsdxShape(VsdxShape shape, GraphicBlock parent, boolean root, boolean inMaster, boolean local, int localCount, BaseGraphic.RealPoint parentSize) throws IOException {
    ConvertShapeLocal vars = new ConvertShapeLocal();
    vars.AddCount = 0;
    vars.AddIdx = -1;
    vars.IsPolylines = false;
    vars.GPDone = false;
    vars.ShapeId = "";
    String shapeType = shape.getType();
    boolean oneD = shape.isOneD();
    List<VsdxShape> shapes = shape.getVsdxShapes();
    int count = shapes == null ? 0 : shapes.size();
    boolean isLibMaster = "TypePage".equals(shapeType);
    boolean isMaster = isLibMaster;
    boolean isOnlyText = shape.onlyText();
    if(!isLibMaster && !inMaster) {
      isMaster = shape.hasMaster() && !isOnlyText;
    }

    BiConsumer<String, Double> AddVisioShapesHash = (visioShapeId, shapeId) -> {
      if(!local) {
        DoubleList entry = visioShapesHash.get(visioShapeId);
        if(entry == null) {
          entry = new DoubleList(2);
          visioShapesHash.put(visioShapeId, entry);
        }
        entry.add(shapeId);
      }
    };

    // Shapes marked deleted are skipped before any registration.
    if("1".equals(shape.getDel())) return;
    findShapeConnect(shape);
    boolean hasRelationships = shape.getRelationships() != null && !shape.getRelationships().isEmpty();

    if(!local) {
      vars.ShapeId = shape.getID();
    }

    //Запоминаем фигуры с ContainerProperties либо с Relationships
    VsdxShape.ContainerType containerType = shape.getContainerType();
    // Heading containers are remembered below but do not become Container blocks.
    final boolean isContainer = (containerType != null) && (containerType != VsdxShape.ContainerType.HEADING);
    if(((containerType != null) || hasRelationships) && !shape.isMaster()) {
      containerShapes.put(shape.getID(), shape);
    }

    // Null, an empty string and "0" all count as an unset property.
    Predicate<String> EmptyProperty = (s) -> s == null || s.isEmpty() || "0".equals(s);

    Consumer<BaseGraphic> ApplyContainerProperties = (bg) -> {
      if(bg == null) return;
      if(EmptyProperty.test(shape.getMsvShapeCategories()) == false) {
        bg.Categories = shape.getMsvShapeCategories();
      }

      if(!(bg instanceof Container)) return;
      Container container = (Container)bg;

      if(EmptyProperty.test(shape.getMsvSDContainerLocked()) == false) {
        container.Locked = true;
      }
      if(EmptyProperty.test(shape.getMsvSDContainerMargin()) == false) {
        container.Margin = inchToMM(shape.getMsvSDContainerMargin(), shape);
      }
      if(shape.getMsvSDContainerResize() != null && !shape.getMsvSDContainerResize().isEmpty()) {
        container.AutomaticResize = (byte)VsdxUtils.convertDouble(shape.getMsvSDContainerResize(), shape);
      }
      if(EmptyProperty.test(shape.getMsvSDContainerRequiredCategories()) == false) {
        container.RequiredCategories = shape.getMsvSDContainerRequiredCategories();
      }
      if(EmptyProperty.test(shape.getMsvSDContainerExcludedCategories()) == false) {
        container.ExcludedCategories = shape.getMsvSDContainerExcludedCategories();
      }
      if(containerType == VsdxShape.ContainerType.LIST) {
        container.AsList = true;
        if(EmptyProperty.test(shape.getMsvSDListRequiredCategories()) == false) {
          container.ListRequiredCategories = shape.getMsvSDListRequiredCategories();
        }
        if(EmptyProperty.test(shape.getMsvSDListExcludedCategories()) == false) {
          container.ListExcludedCategories = shape.getMsvSDListExcludedCategories();
        }
        if(shape.getMsvSDListAlignment() != null && !shape.getMsvSDListAlignment().isEmpty()) {
          container.ListAlignment = (byte)VsdxUtils.convertDouble(shape.getMsvSDListAlignment(), shape);
        }
        if(shape.getMsvSDListDirection() != null && !shape.getMsvSDListDirection().isEmpty()) {
          container.ListDirection = (byte)VsdxUtils.convertDouble(shape.getMsvSDListDirection(), shape);
        }
      }
    };

    //Определение метода обработки фигур из внешней библиотеки
    Consumer<BaseGraphic> ApplyImportPrimitive = (bg) -> {
      if(!(bg instanceof PhxGraphicInsert)) return;
      VsdxShape masterShape = shape.getMasterVsdxShape();
      String baseID = masterShape == null ? null : masterShape.getMasterBaseID();
      if(SchemeUtils.isEmpty(baseID) == false) {
        PhxGraphicInsert insert = (PhxGraphicInsert) bg;
        if(insert.Objects != null) {
          for(BaseGraphic g : insert.Objects) {
            if(g instanceof Attribute == false) continue;
            AttributeRef ref = new AttributeRef();
            try {
              g.assign(ref);
            }
            catch(Exception e1) {
              throw new InformException("Ошибка импорта атрибутов вставки примитива", e1);
            }
            // Only the first insert for a base ID gets fresh attribute-ref IDs. Repeated inserts
            // keep the IDs copied from the objects.
            if(primsHash.containsKey(baseID) == false) ref.ID = Core.generateId();// если первое вхождение ссылки, то атрибут - ссылочный
            if(insert.Attributes == null) insert.Attributes = new ArrayList<>();
            insert.Attributes.add(ref);
          }
        }

        double primId;
        if(primsHash.containsKey(baseID)) {// Проверяем была ли уже загружена фигура
          primId = primsHash.get(baseID);
        }
        else {
          primId = Core.generateId();
          GraphicBlock block = new GraphicBlock();
          block.setEngine(engine);
          block.ID = primId;
          block.Objects = insert.Objects;
          insert.Objects = null;
          primsHash.put(baseID, primId);
          if(scheme.internalLib == null) scheme.internalLib = new PrimLibrary(0);
          Primitive prim = new Primitive();
          prim.setID(primId);
          prim.ImportID = baseID;
          prim.Imported = true;
          scheme.internalLib.Primitives.put(primId, prim);
          block.calcOrgAndAjust(BaseGraphic.NO_POINT, true);
          prim.BG = block;
          prim.Caption = "Примитив " + scheme.internalLib.Primitives.size();
        }
        GraphicBlock block = (GraphicBlock) bg;
        block.LibID = scheme.internalLib.key();
        block.SourceID = primId;
      }
    };

    // Glue points are converted once for the non-polyline shapes of this call, and for every
    // polyline. The graphic is also mapped from the Visio shape ID.
    BiConsumer<BaseGraphic, Boolean> AddGluePoints = (bg, isPoly) -> {
      if(!(bg instanceof BaseShape)) return;
      if(local) return;
      if(isPoly || !vars.GPDone) {
        convertGluePoints(shape, bg, root, isPoly);
      }
      if(!isPoly) {
        vars.GPDone = true;
      }
      if(bg.ID == 0) bg.ID = Core.generateId();
      AddVisioShapesHash.accept(shape.getID(), bg.ID);
    };

    // The layer counts as coloured only when it is known in both maps and its colour is not "255".
    currentLayerColor = !SchemeUtils.isEmpty(shape.getLayerMember()) &&
            (layerIDs != null && layerIDs.containsKey(shape.getLayerMember())) &&
            (layerColors != null && layerColors.containsKey(shape.getLayerMember())) &&
            !"255".equals(layerColors.get(shape.getLayerMember()));
    // Falls back to the page layer when the member layer is empty or unknown.
    currentLayerID = (!SchemeUtils.isEmpty(shape.getLayerMember()) && layerIDs != null && layerIDs.containsKey(shape.getLayerMember())) ?
            layerIDs.get(shape.getLayerMember()) : currentPageLayerID;

    // Registers a converted graphic: caption, ID, page hash, layer, parent or page placement,
    // container maps, comments and control points. It adds nothing if the shape is marked invalid.
    // Graphic inserts (207) take their library link instead of the current layer.
    BiConsumer<BaseGraphic, Integer> AddChild = (bg, bgType) -> {
      if(shape.isInvalidConverting()) {
        return;
      }
      assert bg != null && bgType != null;
      if(bg.StringProps == null) bg.StringProps = new TextProps();
      bg.StringProps.Caption = shape.getName();
      if(bg.ID == 0) {
        bg.ID = Core.generateId();
      }
      shape.setAvesID(bg.ID);
      pageShapes.put(bg.ID, bg);
      // Type 207 is the graphic insert, which gets its primitive link instead of a layer.
      if(bgType == 207) { // cvGraphicInsert
        ApplyImportPrimitive.accept(bg);
      }
      else {
        bg.LayerID = currentLayerID;
      }
      vars.AddCount++;
      if(parent != null) {
        if(parent.Objects == null) {
          parent.Objects = new ArrayList<>();
        }
        // AddIdx remembers where this call's first child went, so the text wrapping below can find
        // the batch.
        if(vars.AddIdx < 0) {
          vars.AddIdx = parent.Objects.size();
        }
        parent.Objects.add(bg);
        parents.put(bg.ID, parent.ID);
      }
      else {
        assert bgType != 0;
        SchemeObject obj = new SchemeObject(bg.ID, bgType);
        if(vars.schemeObjects == null) {
          vars.schemeObjects = new ArrayList<>();
        }
        if(vars.AddIdx < 0) {
          vars.AddIdx = vars.schemeObjects.size();
        }
        vars.schemeObjects.add(bg);
        obj.setOrder(orderIndex++);
        pageObjects.add(obj);
      }
      if(bgType == 232 || hasRelationships) { //cvContainer
        if(!shape.isMaster()) {
          containerObjects.put(shape.getID(), bg);
          containerObjectsByName.put(shape.getName(), bg);
        }
      }
      //комментарии и контрольные точки
      bg.setBgNotes(convertVsdxComments(shape.getComments()));
      bg.setPrimControlPoints(convertVsdxControlPoints(shape));
    };

    Consumer<AddStyleGlueChildParams> AddStyleGlueChild = (prm) -> {
      assert prm != null && prm.shape != null && prm.shapeType != 0;
      boolean polyline = prm.shapeType == 210; // cvPolyline
      applyShapeStyle(prm.shape, polyline, vars.AddCount == 0, prm.noFill, prm.noLine, shape);
      AddGluePoints.accept(prm.shape, polyline);
      AddChild.accept(prm.shape, prm.shapeType);
    };

    Consumer<AddPolyParams> AddPoly = prm -> {
      assert prm != null && prm.poly != null && prm.pts != null;
      int type = 210;       // cvPolyline
      if(prm.poly instanceof Region) type = 213; // cvRegion;
      else if(prm.poly instanceof Spline) type = 212; // cvSpline;
      else if(prm.poly instanceof Polygon) type = 211; // cvPolygon;
      if(type == 210 || type == 212) { // cvPolyline, cvSpline
        vars.IsPolylines = true;
      }
      prm.poly.Points = prm.pts.getPoints();
      prm.poly.calcOrgAndAjust(BaseGraphic.NO_POINT, true);
      AddStyleGlueChild.accept(new AddStyleGlueChildParams(prm.poly, type, prm.noFill, prm.noLine));
      // The origin is moved by half the parent size on X and Y, in opposite signs because Y is
      // negated in scheme coordinates.
      prm.poly.OrgX -= 0.5 * parentSize.X;
      prm.poly.OrgY += 0.5 * parentSize.Y;
    };

    Predicate<GraphicBlock> CheckIsGeom = (block) -> {
      if(block == null || block.Objects == null) return false;
      for(BaseGraphic g : block.Objects) {
        if(g.Hidden || g instanceof Attribute) continue;
        return true;
      }
      return false;
    };

    Predicate<GraphicBlock> CheckHasAttribute = (block) -> {
      if(block == null || block.Objects == null) return false;
      for(BaseGraphic g : block.Objects) {
        if(g instanceof Attribute) return true;
      }
      return false;
    };

    BaseGraphic.RealPoint shapeSize = shape.getShapeSizeMM();
    BaseGraphic.RealPoint centerShift = new BaseGraphic.RealPoint();

    if(parent != null) {
      if(root) {
        for(VsdxProperty property : shape.getProperties()) {
          if(property.isDel()) continue;
          boolean showInContextMenu = shape.getActions().stream().filter(a -> a.getActionFormula() != null).anyMatch(a -> a.getActionFormula().contains(property.getName()));
          if(!property.isVisible() && !showInContextMenu) continue;
          PrimParam param = property.createPrimParam();
          param.setShowInContextMenu(showInContextMenu);
          parent.BlockParams.add(param);
        }
      }
    }


    boolean isGroup = "Group".equals(shapeType);

    if(isFromOldFormat) {
      VsdxShapeParser.correctShape(shape);
    }

    int allPathsCount = shape.getVisiblePaths() == null ? 0 : shape.getVisiblePaths().size();
    allPathsCount += shape.getHiddenPaths() == null ? 0 : shape.getHiddenPaths().size();
    // Several paths with at most one fill are grouped into a block.
    boolean putGeometriesInGroup = allPathsCount > 1 && shape.getFillArr().size() <= 1;

    String text = shape.getText();
    boolean hasText = !emptyText(text);
    // A block is built for containers, groups, shapes with children, two-dimensional master shapes
    // and multi-path shapes with one fill. Foreign shapes never get a block here because they go
    // to the OLE and image branch. Local calls never reach this branch, so recursion on the same
    // shape stops after one level.
    if(!local && (isContainer || isGroup || count > 0 || (isMaster && !oneD) || (putGeometriesInGroup && !isOnlyText)) && !"Foreign".equals(shapeType)) { // для группы и есть дочерние фигуры и прочих фигур с мастером
      BaseGraphic.RealPoint scalePrimitive = new BaseGraphic.RealPoint();
      boolean insertPrimitive = false;
      GraphicBlock block;
      if(isContainer) block = new Container();
      else block = insertPrimitive ? new PhxGraphicInsert() : new GraphicBlock();
      ApplyContainerProperties.accept(block);
      //Для базовых фигур с базой в фрейме
      if(shape.isMasterBase()) {
        if(shape.getVsdx().baseShapes != null) {
          VsdxShape libShape = shape.getVsdx().baseShapes.get(shape.getMasterBaseID());
          if(libShape != null) {
            if(scheme != null && scheme.internalLib != null) {
              block.LibID = scheme.internalLib.key();
              block.SourceID = libShape.getAvesID();
            }
          }
        }
      }
      if(root) {
        for(VsdxProperty property : shape.getProperties()) {
          if(property.isDel()) continue;
          boolean visible = property.isVisible();
          if(!visible) {
            visible = shape.getActions() != null && shape.getActions().stream()
                    .filter(a -> a.getActionFormula() != null)
                    .anyMatch(a -> a.getActionFormula().contains(property.getName()));
          }
          if(visible == false) continue;
          PrimParam param = property.createPrimParam();
          block.BlockParams.add(param);
        }
      }
      convertEffects(shape, block);
      block.setEngine(engine);
      block.ID = Core.generateId();
      pageShapes.put(block.ID, block);
      BaseGraphic.RealPoint lSize = new BaseGraphic.RealPoint();
      String groupDisplayMode = shape.getDisplayMode() != null ? shape.getDisplayMode() : "2"; //по умолчанию 2
      vars.FirstShapeIdx = -1;

      if(!isLibMaster) { //  shapeType != "TypePage"
        lSize = shapeSize;
        if("1".equals(groupDisplayMode)) {
          // With display mode "1" the shape's own geometry is added before its children, so it is
          // drawn beneath them. With mode "2" further down, it is added after them. Any other
          // value adds no own geometry.
          convertVsdxShape(shape, block, false, isMaster || inMaster, true, count, lSize);
        }
      }

      // Records the index of the last object already in the block (for example 3 objects gives 2),
      // or -1 when the block is empty. If it is -1, the loop below sets it once the first child
      // object lands.
      vars.FirstShapeIdx = (block.Objects == null ? 0 : block.Objects.size()) - 1;

      double parentLayerId = currentLayerID;
      for(int i = 0; i < count; i++) {
        VsdxShape childShape = shapes.get(i);
        if(childShape != null) {
          convertVsdxShape(childShape, block, isLibMaster, isMaster || inMaster, false, 0, lSize);
          if(vars.FirstShapeIdx < 0 && (block.Objects == null ? 0 : block.Objects.size()) == 1) {
            vars.FirstShapeIdx = i + 1;
          }
        }
      }
      // Child conversions overwrite the shared field currentLayerID, so the parent's layer is
      // restored before the parent's own geometry and text are added.
      currentLayerID = parentLayerId;
      boolean isGeom = CheckIsGeom.test(block);

      if(!isLibMaster) { //  shapeType != "TypePage"
        if("2".equals(groupDisplayMode)) {
          convertVsdxShape(shape, block, false, isMaster || inMaster, true, count, lSize);
          isGeom = CheckIsGeom.test(block);
        }

        if(isGeom || hasText) {
          if(isGeom || (block instanceof Container)) {
            block.calcOrgAndAjust(BaseGraphic.NO_POINT, true);
          }
          // Text can be inscribed only when the block origin is still at zero after adjusting.
          // This is checked before transformBG, which moves the origin.
          boolean canInscribe = SchemeUtils.isEqual(block.OrgX, 0.0, 1e-6) && SchemeUtils.isEqual(block.OrgY, 0.0, 1e-6);
          transformBG(shape, block, lSize, parentSize, new BaseGraphic.RealPoint(block.OrgX, block.OrgY));
          if(hasText || !CheckHasAttribute.test(block)) {
            BaseGraphic txtShape = (containerType == null && hasText && enableEmbeddedText(block, parent)) ? block : null;
            convertText(shape, text, block, true, false, !isGeom, canInscribe, false, new BaseGraphic.RealPoint(), new BaseGraphic.RealPoint(), txtShape);
          }
          isGeom = isGeom || CheckIsGeom.test(block);
          if(isGeom) {
            updateInscribeAttributes(block);
            convertGluePoints(shape, block, root, false);
            AddVisioShapesHash.accept(vars.ShapeId, block.ID);
          }
        }
        else if(block instanceof Container) {
          block.calcOrgAndAjust(BaseGraphic.NO_POINT, true);
          transformBG(shape, block, lSize, parentSize, new BaseGraphic.RealPoint(block.OrgX, block.OrgY));
        }
      }
      else if(isGeom) {
        block.calcOrgAndAjust(BaseGraphic.NO_POINT, true);
        updateInscribeAttributes(block);
      }
      // insertPrimitive is fixed to false above, so this scaling and the PhxGraphicInsert choice
      // only run if that flag is changed.
      if(insertPrimitive && (scalePrimitive.X != 1 || scalePrimitive.Y != 1)) {
        if(block.TransProps == null) block.TransProps = new TransformProps();
        block.TransProps.ScaleX = scalePrimitive.X;
        block.TransProps.ScaleY = scalePrimitive.Y;
        // обрабатываем дочерние фигуры примитива
        AffineTransform TM = new AffineTransform();
        // The block is scaled by (X, Y) and its children are scaled by the inverse. For example, a
        // scale of 2 sets child factors to 0.5, so the drawn size of the children stays the same.
        TM.scale(1 / scalePrimitive.X, 1 / scalePrimitive.Y);
        transformPrimitive(TM, block);
      }
      // A block is added only when it holds visible non-attribute geometry or is a container. A
      // group of only hidden paths or attributes is dropped, but its ID remains in pageShapes.
      if(isGeom || isContainer) {
        AddChild.accept(block, isContainer ? 232 : (insertPrimitive ? 207 : 202));
      }
    }
    else if("Guide".equals(shapeType)) {
      double angle = SchemeUtils.convertAngle(shape.getAngleValue());
      byte direct = 0;
      if(SchemeUtils.isEqual(angle, 0) || SchemeUtils.isEqual(angle, 180.0)) {
        direct = 2; //гайд повернут по X
      }
      else if(SchemeUtils.isEqual(angle, 90) || SchemeUtils.isEqual(angle, 270)) {
        direct = 1; //гайд повернут по Y
      }
      if(direct != 0 && shape.getGeometries() != null && !shape.getGeometries().isEmpty() && !shape.getGeometries().get(0).isNoLine()) {
        Guide guide = new Guide();
        guide.Direct = direct;
        guide.OrgX = SchemeUtils.inchToMM(VsdxUtils.convertDouble(shape.getPinX(), shape));
        guide.OrgY = -SchemeUtils.inchToMM(VsdxUtils.convertDouble(shape.getPinY(), shape));
        if(!local) transformBG(shape, guide, shapeSize, parentSize, centerShift);
        applyShapeStyle(guide, false, vars.AddCount == 0, true, false, shape);
        AddChild.accept(guide, 234);
      }
    }
    else {// shapeType != "Group" & "Guide"
      int visiblePathsCount = shape.getVisiblePaths().size();
      IntegerList hiddenPaths = shape.getHiddenPaths();
      // Hidden paths count only when importing them is enabled.
      int hiddenPathsCount = importHiddenPaths && hiddenPaths != null ? hiddenPaths.size() : 0;
      if(visiblePathsCount + hiddenPathsCount > 0) {
        // Дополнительная функция для формирования полилинии
        BiFunction<IntegerList, Boolean, Polyline> CreatePoly = (aCntList, asRegion) -> {
          Polyline poly = null;
          if(aCntList != null && !aCntList.empty()) {
            if(Boolean.TRUE.equals(asRegion)) {
              Region region = new Region();
              region.Counts = aCntList.toArray();
              poly = region;
            }
            else {
              Polygon polygon = new Polygon();
              polygon.Counts = aCntList.toArray();
              poly = polygon;
            }
            poly.ID = Core.generateId();
            poly.setEngine(engine);
          }
          return poly;
        };

        // singlePath is computed but not read anywhere below.
        boolean singlePath = localCount <= 0 && visiblePathsCount == 1;
        IntegerList fillArr = shape.getFillArr();
        int fillCount = fillArr.size();
        // With more than one filled geometry, all filled paths are merged into one polygon or
        // region, and the no-line paths into a second one. The per-path loop below then handles a
        // single fill only in pass 0.
        boolean isPolyPolygon = fillCount > 1;
        if(isPolyPolygon) {
          boolean asBezier = false;
          // One path that cannot be Bezier forces the whole set to straight segments, even if
          // earlier paths were Bezier.
          for(int i = 0; i < fillCount; i++) {
            final int pathIdx = fillArr.get(i);
            //пока что считаем, что если хоть один путь безьей, то все говорим что безье
            final VsdxGeometry geometry = shape.getGeometries().get(pathIdx);
            int cntBezier = geometry.countBezier();
            if(cntBezier > 0) {
              asBezier = true;
            }
            else if(cntBezier < 0) { //если хоть один путь не умеет безье, все пути строим без безье
              asBezier = false;
              break;
            }
          }
          BaseGraphic.RealPoints pointList = new BaseGraphic.RealPoints();
          BaseGraphic.RealPoints pointListNoLine = new BaseGraphic.RealPoints();
          IntegerList cntList = new IntegerList(2);
          IntegerList cntListNoLine = new IntegerList(2);
          for(int i = 0; i < fillCount; i++) {
            final int pathIdx = fillArr.get(i);
            final VsdxGeometry geometry = shape.getGeometries().get(pathIdx);
            final BaseGraphic.RealPoints points = geometry.getPoints(local, asBezier, shape.isFlipX(), shape.isFlipY());
            // Paths that have fewer than 2 distinct points after duplicate removal are skipped, so
            // they add nothing to either count list.
            if(SchemeUtils.removeDuplicatePoints(points).size() < 2) { //не полигоны не имеет смысла создавать
              continue;
            }
            final int pointsCount = points.size();
            final IntegerList moveArr = geometry.getMoveArr(asBezier);
            int lastMove = 0;
            if(geometry.isNoLine()) { //делаем отдельным полигоном подрезку
              pointListNoLine.addAll(points);
              // Each count is the length of one subpath, taken as the difference of consecutive
              // move-to indices. For example, moves at 0, 4 and 7 in 10 points give counts 4, 3
              // and 3.
              for(int j = 1; j < moveArr.size(); j++) {
                final int curMove = moveArr.get(j);
                cntListNoLine.add(curMove - lastMove);
                lastMove = curMove;
              }
              cntListNoLine.add(pointsCount - lastMove);
            }
            else { //не отделяем полигоны по геометриям, но однточечные участки ломают полигон, потому для них повторяем последнюю точку
              for(int j = 1; j < moveArr.size(); j++) {
                final int curMove = moveArr.get(j);
                int cntMove = curMove - lastMove;
                // A one-point subpath is padded by repeating its previous point, so every count is
                // at least 2. Inserting at curMove shifts later points, but later counts are still
                // taken from the original move indices.
                if(cntMove == 1) {
                  cntMove++;
                  points.add(curMove, new BaseGraphic.RealPoint(points.get(curMove - 1)));
                }
                cntList.add(cntMove);
                lastMove = curMove;
              }
              int cntMove = pointsCount - lastMove;
              if(cntMove == 1) {
                cntMove++;
                final int countPoints = points.size();
                points.add(new BaseGraphic.RealPoint(points.get(countPoints - 1)));
              }
              cntList.add(cntMove);
              pointList.addAll(points);
            }
          }
          Polyline poly = CreatePoly.apply(cntList, asBezier);
          if(poly != null) convertEffects(shape, poly);
          if(poly != null && !pointList.isEmpty()) {
            AddPoly.accept(new AddPolyParams(poly, false, false, pointList));
          }

          poly = CreatePoly.apply(cntListNoLine, asBezier);
          if(poly != null && !pointListNoLine.isEmpty()) {
            AddPoly.accept(new AddPolyParams(poly, false, true, pointListNoLine));
          }
        }
        int pathIdx; //индекс геометрии

        IntegerList lineArr = shape.getLineArr();
        int lineCount = lineArr.size();
        int pathsCount = lineCount + 1;
        // Pass 0 is the single filled geometry. Passes 1..lineCount are line-only geometries with
        // noFill set. Passes from pathsCount onward are hidden paths, and they run only when
        // importHiddenPaths is set.
        for(int i = 0; i < pathsCount + hiddenPathsCount; i++) {
          boolean noFill = i != 0 && i < pathsCount;
          boolean isFill = !noFill && !shape.checkEmptyFill();
          boolean hidden = false;
          if(i == 0) { // нулевой проход - единственная геометрия с заливкой
            // When fillCount is 0 there is nothing to fill. When fillCount is greater than 1, the
            // polypolygon block above has already emitted the filled paths.
            if(fillCount != 1) {
              continue;
            }
            pathIdx = fillArr.get(0);
          }
          else if(i < pathsCount) {
            pathIdx = lineArr.get(i - 1);
          }
          else {//скрытые геометрии
            hidden = true;
            pathIdx = hiddenPaths.get(i - pathsCount);
          }
          VsdxGeometry geometry = shape.getGeometries().get(pathIdx);
          boolean asBezier = geometry.countBezier() > 0;
          BaseGraphic.RealPoints points = geometry.getPoints(local, asBezier);
          // Bezier point lists keep duplicates because control points may coincide. Other lists
          // are counted after duplicate removal.
          int pointsCount = asBezier ? points.size() : SchemeUtils.removeDuplicatePoints(points).size();
          IntegerList moveToIdxs = geometry.getMoveArr(asBezier);
          boolean closed = geometry.getClosed() > 0;
          boolean isEllipse = !asBezier && geometry.isEllipse();
          boolean isRect = !asBezier && geometry.isRect();
          if(!(isEllipse || isRect) && pointsCount < 2) {
            continue;
          }
          // A no-line flag is honoured only for the fill pass. Line-only passes always keep their
          // stroke.
          boolean noLine = (i == 0) && geometry.isNoLine();

          if(isEllipse || isRect) {
            Rectangle ellipseRect = null;
            int bsType = 214;                 //cvRectangle;
            boolean ellipseRow = false;
            VsdxUtils.EllipseRowInfo ellipseInfo = new VsdxUtils.EllipseRowInfo();
            if(isEllipse) {
              ellipseRect = new Ellipse();
              ((Ellipse) ellipseRect).Slices = 60;
              bsType = 215;                                        //cvEllipse;
              assert geometry.getRows() != null && !geometry.getRows().isEmpty();
              VsdxGeometryRow geometryRow = geometry.getRows().get(0);
              ellipseRow = VsdxUtils.calcEllipseRow(shape, geometryRow, ellipseInfo);
            }
            else {
              ellipseRect = new Rectangle();
            }
            if(ellipseRow) {
              ellipseRect.SideX = ellipseInfo.radiusX * 2.0;
              ellipseRect.SideY = ellipseInfo.radiusY * 2.0;
              // centerShift is declared outside the path loop and is not reset. An offset set by
              // one ellipse row stays in effect for later paths and for the foreign-object
              // transforms of this shape.
              centerShift.X = ellipseInfo.offsetX;
              centerShift.Y = ellipseInfo.offsetY;
            }
            else {
              ellipseRect.SideX = shapeSize.X;
              ellipseRect.SideY = shapeSize.Y;
            }
            convertEffects(shape, ellipseRect);
            ellipseRect.setEngine(engine);
            ellipseRect.ID = Core.generateId();
            ellipseRect.Hidden = hidden;

            if(!local) {
              transformBG(shape, ellipseRect, shapeSize, parentSize, centerShift);
            }
            else {
              if(centerShift.X != 0.0 || centerShift.Y != 0.0) {
                if(ellipseRect.TransProps == null) ellipseRect.TransProps = new TransformProps();
                ellipseRect.TransProps.CenterX = centerShift.X;
                ellipseRect.TransProps.CenterY = centerShift.Y;
              }
            }
            // поворот эллипса, заданного строкой геометрии
            if(ellipseRow && !SchemeUtils.isEqual(ellipseInfo.angle, 0.0)) {
              if(ellipseRect.TransProps == null) ellipseRect.TransProps = new TransformProps();
              ellipseRect.TransProps.Angle += ellipseInfo.angle;
              // The angle is added in radians and wrapped to less than one full turn before
              // convertAngle. The centre offset is then folded into the origin so the rotation
              // happens about the new origin.
              ellipseRect.TransProps.Angle %= 2.0 * Math.PI;
              ellipseRect.TransProps.Angle = SchemeUtils.convertAngle(ellipseRect.TransProps.Angle);
              ellipseRect.OrgX += ellipseRect.TransProps.CenterX;
              ellipseRect.OrgY += ellipseRect.TransProps.CenterY;
              ellipseRect.TransProps.CenterX = 0.0;
              ellipseRect.TransProps.CenterY = 0.0;
            }
            AddStyleGlueChild.accept(new AddStyleGlueChildParams(ellipseRect, bsType, noFill, noLine));
          }
          else {            //полилинии
            BaseGraphic.RealPoints arrPoints = geometry.getPoints(local, asBezier, shape.isFlipX(), shape.isFlipY());
            int moveToIdxsCount = moveToIdxs.size();
            int moveToCount = moveToIdxsCount;
            Function<Integer, BaseGraphic.RealPoints> GetPointsByMoveToIdx = (moveToIdx) -> {
              // When there is at most one move-to, the full point list is used as is, without
              // duplicate removal.
              if(moveToCount <= 1) {
                return arrPoints;
              }
              if(moveToIdx < 0 || moveToIdx >= moveToCount) {
                return null;
              }
              int idx1 = moveToIdxs.get(moveToIdx);
              // A subpath runs from its move index up to the point before the next move, or up to
              // the last point. For example, moves at 0 and 5 in 8 points give ranges 0..4 and
              // 5..7.
              int idx2 = (moveToIdx < moveToCount - 1 ? moveToIdxs.get(moveToIdx + 1) : arrPoints.size()) - 1;
              int cnt2 = idx2 - idx1 + 1;
              if(cnt2 <= 0) return null;
              BaseGraphic.RealPoints result = new BaseGraphic.RealPoints();
              for(int p = 0; p < cnt2; p++) {
                result.add(arrPoints.get(idx1 + p));
              }
              return asBezier ? result : SchemeUtils.removeDuplicatePoints(result);
            };

            // A closed, filled multi-subpath geometry becomes one polygon or region with one count
            // per subpath. This keeps holes inside the fill instead of producing separate
            // polylines.
            if(closed && moveToCount > 1 && isFill) {
              IntegerList cntList = new IntegerList(2);
              int lastMove = 0;
              for(int j = 1; j < moveToIdxs.size(); j++) {
                int curMove = moveToIdxs.get(j);
                int cntMove = curMove - lastMove;
                cntList.add(cntMove);
                lastMove = curMove;
              }
              // The tail count is added only when points follow the last move. CreatePoly returns
              // null for an empty list, and the next line does not guard against that.
              if(lastMove < arrPoints.size()) cntList.add(arrPoints.size() - lastMove);
              Polyline polyline = CreatePoly.apply(cntList, asBezier);
              convertEffects(shape, polyline);
              polyline.setEngine(engine);
              polyline.ID = Core.generateId();
              polyline.Hidden = hidden;
              AddPoly.accept(new AddPolyParams(polyline, noFill, noLine, arrPoints));
            }
            else {
              for(int j = 0; j < moveToCount; j++) {
                BaseGraphic.RealPoints pts = GetPointsByMoveToIdx.apply(j);
                int ptsLength = (pts == null) ? 0 : pts.size();
                if(ptsLength < 2) {
                  continue;
                }
                Polyline polyline = null;
                // Only closed subpaths with more than 2 points become polygons, and only when the
                // geometry is filled or has a single subpath. The rest stay open polylines or
                // splines.
                if(closed && ptsLength > 2 && (isFill || moveToCount == 1)) {
                  if(asBezier) {
                    polyline = new Region();
                    ((Region) polyline).Counts = new int[]{pts.size()};
                  }
                  else {
                    polyline = new Polygon();
                    ((Polygon) polyline).Counts = new int[]{pts.size()};
                  }
                }
                else {
                  if(asBezier) {
                    polyline = new Spline();
                  }
                  else {
                    polyline = new Polyline();
                    if(shape.isLineRoute()) {
                      if(shape.isStraightLineRoute()) {
                        // ConnectorView takes the value 1 for a straight route, 3 for a repair
                        // route and 2 otherwise. It is set only for non-Bezier line-route shapes.
                        polyline.ConnectorView = 1;
                      }
                      else {
                        polyline.ConnectorView = shape.isRepairLineRoute() ? 3 : 2;
                      }
                    }
                  }
                }
                convertEffects(shape, polyline);
                polyline.setEngine(engine);
                polyline.ID = Core.generateId();
                polyline.Hidden = hidden;
                AddPoly.accept(new AddPolyParams(polyline, noFill, noLine, pts));
              }
            }
          }
        }
      }
      if("Foreign".equals(shapeType) && shape.getForeignData() != null && shape.getForeignData().hasAttribute("ForeignType")) {
        shapeSize = shape.getShapeSizeMM();
        String foreignType = shape.getForeignData().getAttribute("ForeignType");
        PhxImage image = null;
        VsdxForeignData.OleFormat oleFormat = shape.getForeignData().getRawFormat();
        if(oleFormat == VsdxForeignData.OleFormat.VSD || oleFormat == VsdxForeignData.OleFormat.VSDX) {
          try {
            GraphicBlock block = convertEmbeddingsVsdx(shape, currentPageLayerID);
            if(block != null) {
              block.ID = Core.generateId();
              updateInscribeAttributes(block);
              if(!local) {
                transformBG(shape, block, shapeSize, parentSize, centerShift);
                double angle = convertAngle(shape.getAngle(), shape);
                // transformBG leaves the rotation centre in TransProps. It is rotated by the shape
                // angle and moved into the origin, then cleared so the block is not offset twice.
                BaseGraphic.RealPoint p = SchemeUtils.rotatePoint(block.TransProps.CenterX, block.TransProps.CenterY, angle);
                block.OrgX += p.X;
                block.OrgY += p.Y;
                block.TransProps.CenterX = 0;
                block.TransProps.CenterY = 0;
              }
              AddGluePoints.accept(block, false);
              AddChild.accept(block, 202);
            }
          }
          catch(Exception e) {
            String message = "Ошибка при конвертации вложенного OLE объекта";
            Core.logger.error(message, e);
            putStateLog(message + ": " + e.getMessage());
          }
        }
        else if(shape.getCharts().size() == 1) {    // диаграмма
          VsdxChart chart = shape.getCharts().get(0);
          byte serieType = 0;
          if(chart.getChartType() != null) {
            switch(chart.getChartType()) {
              case BAR:
                serieType = 4;
                break;
              case LINE:
                serieType = 1;
                break;
              case PIE:
                serieType = 2;
                break;
              case AREA:
                // AREA uses the same series type as PIE.
                serieType = 2;
                break;
            }
          }
          Diagram diag = new Diagram();
          // SeriesList is checked in case Diagram starts without a list, so a fresh diagram always
          // has one to add to.
          if(diag.SeriesList == null) {
            diag.SeriesList = new ArrayList<>();
          }
          if(scheme.diagTables == null) {
            scheme.diagTables = new ArrayList<>();
          }
          int cntk = chart.getChartSeries() == null ? 0 : chart.getChartSeries().size();
          for(int k = 0; k < cntk; k++) {
            VsdxChart.VsdxChartSeries vsdxSeries = chart.getChartSeries().get(k);
            if(vsdxSeries == null) continue;
            DiagramTable table = new DiagramTable();
            table.ID = Core.generateId();
            table.Name = SchemeUtils.isEmpty(vsdxSeries.getTitle()) ? "Таблица " + (k + 1) : vsdxSeries.getTitle();
            DiagramTable.DiagramColumn colX = new DiagramTable.DiagramColumn();
            colX.Name = "Ось X";
            colX.ValueType = 3;//cvntNumValue
            table.Columns.add(colX);
            DiagramTable.DiagramColumn colY = new DiagramTable.DiagramColumn();
            colY.Name = "Ось Y";
            colY.ValueType = 3;//cvntNumValue
            table.Columns.add(colY);
            DiagramTable.DiagramColumn colT = new DiagramTable.DiagramColumn();
            colT.Name = "Текст";
            colT.ValueType = 5;//cvntStrValue
            table.Columns.add(colT);

            Diagram.Serie serie = new Diagram.Serie();
            serie.SType = serieType;
            serie.TableId = table.ID;
            serie.XFieldIndex = 0;
            serie.YFieldIndex = 1;
            serie.StrFieldIndex = 2;
            diag.SeriesList.add(serie);

            int cnt = vsdxSeries.getCells() == null ? 0 : vsdxSeries.getCells().size();
            for(int i = 0; i < cnt; i++) {
              VsdxChart.VsdxChartCell cell = vsdxSeries.getCells().get(i);
              // X values are the cell indices 0, 1, 2 and so on, not values from the file. Labels
              // fill a separate column, so its length can differ from the X and Y columns.
              colX.Values.add(DiagramTable.DiagramValue.createNumValue(i));
              colY.Values.add(DiagramTable.DiagramValue.createNumValue(cell.getNumValue()));
            }
            int cnt1 = vsdxSeries.getCategoryLabels() == null ? 0 : vsdxSeries.getCategoryLabels().size();
            for(int i = 0; i < cnt1; i++) {
              String lbl = vsdxSeries.getCategoryLabels().get(i);
              colT.Values.add(DiagramTable.DiagramValue.createStrValue(lbl != null ? lbl : ""));
            }
            scheme.diagTables.add(table);
          }
          diag.setEngine(engine);
          diag.ID = Core.generateId();
          diag.SideX = shapeSize.X;
          diag.SideY = shapeSize.Y;
          if(!local) {
            transformBG(shape, diag, shapeSize, parentSize, centerShift);
          }
          else if(centerShift.X != 0.0 || centerShift.Y != 0.0) {
            if(diag.TransProps == null) diag.TransProps = new TransformProps();
            diag.TransProps.CenterX = centerShift.X;
            diag.TransProps.CenterY = centerShift.Y;
          }
          AddStyleGlueChild.accept(new AddStyleGlueChildParams(diag, 235, false, false));
          // The brush pattern is reset after styling, so the diagram ends up with pattern 0
          // regardless of the shape fill.
          diag.BrushPattern = 0;
        } //cvDiagram
        else if(oleFormat == VsdxForeignData.OleFormat.XLS || oleFormat == VsdxForeignData.OleFormat.XLSX) {
          ExcelParser excel = new ExcelParser(engine);
          try {
            Table table = excel.convertToTable(shape.getForeignData().getRawData(), shapeSize.X, shapeSize.Y);
            if(table != null) {
              table.ID = Core.generateId();
              if(!local) {
                transformBG(shape, table, shapeSize, parentSize, centerShift);
                double angle = convertAngle(shape.getAngle(), shape);
                BaseGraphic.RealPoint p = SchemeUtils.rotatePoint(table.TransProps.CenterX, table.TransProps.CenterY, angle);
                table.OrgX += p.X;
                table.OrgY += p.Y;
                table.TransProps.CenterX = 0;
                table.TransProps.CenterY = 0;
              }
              AddGluePoints.accept(table, false);
              AddChild.accept(table, 233);
            }
          }
          catch(Exception e) {
            String message = "Ошибка при конвертации вложенного OLE объекта";
            Core.logger.error(message, e);
            putStateLog(message + ": " + e.getMessage());
          }
        }
        else if("MetaFile".equals(foreignType) || "EnhMetaFile".equals(foreignType) || "Object".equals(foreignType)) {
          try {
            image = convertEmfImage(shape);
          }
          catch(Exception e) {
            String message = "Ошибка при конвертации EMF изображения";
            Core.logger.error(message, e);
            putStateLog(message + ": " + e.getMessage());
          }
          if(image != null) {
            image.SideX = shapeSize.X;
            image.SideY = shapeSize.Y;
            image.initClipPoints();
          }
          else if("Object".equals(foreignType)) {
            image = convertBitmapShape(shape, shapeSize);
          }
        }
        else if("Bitmap".equals(foreignType)) {
          image = convertBitmapShape(shape, shapeSize);
        }
        if(image != null) {
          double transparency = VsdxUtils.convertDouble(shape.getTransparency(), shape);
          if(transparency > 0) {
            // Transparency is read as a fraction and scaled to 0..255. For example, 0.5 gives 127
            // after truncation.
            image.Transparent = (int)(255 * transparency);
          }
          if(!local) {
            // Any origin set by the image converter is kept as an offset on top of the placement
            // from transformBG.
            double shiftX = image.OrgX;
            double shiftY = image.OrgY;
            transformBG(shape, image, shapeSize, parentSize, centerShift);
            image.OrgX += shiftX;
            image.OrgY += shiftY;
          }
          convertEffects(shape, image);
          if(!SchemeUtils.isEmpty(shape.getContrast())) {
            image.Contrast = 100.0 * VsdxUtils.convertDouble(shape.getContrast(), shape);
          }
          if(!SchemeUtils.isEmpty(shape.getBrightness())) {
            image.Brightness = 100.0 * VsdxUtils.convertDouble(shape.getBrightness(), shape);
          }
          if(!SchemeUtils.isEmpty(shape.getGamma())) {
            image.Gamma = VsdxUtils.convertDouble(shape.getGamma(), shape);
          }
          AddGluePoints.accept(image, false);
          AddChild.accept(image, 218);
        }
      }

      if(!local && hasText) {
        if(vars.AddIdx >= 0 && vars.AddCount > 0) {
          // A single added child gets the text embedded directly when it allows it. This avoids
          // wrapping it in a block.
          if(vars.AddCount == 1) {
            BaseGraphic bg = parent == null ? vars.schemeObjects.get(vars.schemeObjects.size() - 1) : parent.Objects.get(parent.Objects.size() - 1);
            assert bg != null;
            if(enableEmbeddedText(bg, parent) && !shape.onlyText()) {
              convertText(shape, text, parent, false, false, true, true, true, parentSize, new BaseGraphic.RealPoint(), bg);
              hasText = false;
            }
          }
          // Open polylines never get a wrapper block. Their text falls through to the parent
          // below.
          if(hasText && !vars.IsPolylines) {
            GraphicBlock block = new GraphicBlock();
            block.setEngine(engine);
            block.ID = Core.generateId();
            block.Objects = new ArrayList<>();
            // The last AddCount entries are moved into a new block. This relies on this call's own
            // objects being the most recent ones appended to the parent or to schemeObjects.
            // Top-level entries are also taken off pageObjects, so the block is registered there
            // alone.
            for(int i = 0; i < vars.AddCount; i++) {
              BaseGraphic bg = parent == null ? vars.schemeObjects.remove(vars.schemeObjects.size() - 1) : parent.Objects.remove(parent.Objects.size() - 1);
              assert bg != null;
              if(parent == null) {
                pageObjects.remove(bg.ID);
              }
              block.Objects.add(bg);
              parents.put(bg.ID, block.ID);
            }
            block.calcOrgAndAjust(BaseGraphic.NO_POINT, true);
            if(root) {
              SchemeUtils.liftGluePoints(block);
            }
            AddVisioShapesHash.accept(vars.ShapeId, block.ID);
            double angle = SchemeUtils.convertAngle(shape.getAngleValue());
            if(angle != 0) {
              rotateWithoutChildren(block, angle);
            }
            BaseGraphic txtShape = (containerType == null && hasText && enableEmbeddedText(block, parent) && !shape.onlyText()) ? block : null;
            convertText(shape, text, block, false, false, !CheckIsGeom.test(block), true, true, parentSize, new BaseGraphic.RealPoint(block.OrgX, block.OrgY), txtShape);
            AddChild.accept(block, 202);
            hasText = false;
          }
        }
        if(hasText) {
          // Text goes in as a paragraph for layers, for parents without visible geometry, and for
          // non-group shapes that have visible paths.
          boolean asPar = (parent instanceof PhxLayer) || !CheckIsGeom.test(parent) || (!isGroup && shape.getVisiblePaths().size() > 0); // растрирующаяся фигура или фигура с текстом, но без геометрии
          BaseGraphic txtShape = (containerType == null && enableEmbeddedText(parent, parent) && !shape.onlyText() && parent != null && parent.Objects != null && !parent.Objects.isEmpty()) ? parent : null;
          convertText(shape, text, parent, false, vars.AddCount == 0, asPar, false, false, parentSize, new BaseGraphic.RealPoint(), txtShape);
        }
      }
    }
  }

}
