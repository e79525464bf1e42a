package inform.agent.schemes;

import inform.adt.Strings;
import inform.adt.collections.DoubleDoubleMap;
import inform.adt.collections.DoubleIntegerMap;
import inform.agent.schemes.converters.vsdx.VsdxPage;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class VsdxWriter {

  private final Scheme _scheme;

  private ZipOutputStream _zipOutputStream = null;
  private double _schemeScale = 1.0;
  private double _scaleFloat = 1.0;
  private double _pageWidth = 8.26771653543307;
  private double _pageHeight = 11.69291338582677;
  private double _posPageX = 4.1207350731691;
  private double _posPageY = 5.8442697003757;
  private double _posPageXFirst = 4.1207350731691;
  private double _posPageYFirst = 5.8442697003757;
  private double offsetPosX;
  private double offsetPosY;
  private boolean _firstPosSetted = false;
  private boolean _useContentTypeMaster = false;
  private int _shapeCount = 6;
  private boolean _relationshipTestMode = false;
  private int _pageLayerIndex = 0;
  private double _currentPageId = 0;
  private String _printSettingsStr = "";
  private StringBuilder _connectionsPart = new StringBuilder();
  private boolean _isConnection = false;

  private final StringBuilder _visioMastersMasterTemplate = new StringBuilder();
  private final StringBuilder _visioPagesPageTemplate = new StringBuilder();
  private final StringBuilder _contentTypeMastersPart = new StringBuilder();
  private final StringBuilder _contentTypePagePart = new StringBuilder();
  private final StringBuilder _visioPagesPagesPart = new StringBuilder();
  private final StringBuilder _visioPagesRelsPagesXmlRelsPart = new StringBuilder();
  private final StringBuilder _visioRelsDocumentXmlRelsMastersPart = new StringBuilder();
  private final StringBuilder _visioMastersMastersPart = new StringBuilder();
  private final StringBuilder _visioMastersRelsMastersXmlRelsPart = new StringBuilder();

  private StringBuilder _visioPagesPage1Part = new StringBuilder();
  private StringBuilder _visioPagesRelsPage1XmlRelsPart = new StringBuilder();
  private final DoubleIntegerMap _relationshipHashTable = new DoubleIntegerMap();
  private final DoubleDoubleMap _pageIdHashTable = new DoubleDoubleMap();

  private final List<VSDXItem> _pageList = new ArrayList<VSDXItem>();
  private final List<VSDXItem> _pageXmlRelsList = new ArrayList<VSDXItem>();
  private final List<VSDXItem> _masterList = new ArrayList<VSDXItem>();

  private static class VSDXItem {
    public VSDXItem() {}

    public String _name = null;
    public byte[] _bytes = null;
  }

  private void writePage(SchemePage page) throws Exception {
    putStateText(String.format("Статус: экспортируется страница '%s'", page == null ? "Страница 1" : page.getCaption()));
    int i;

    if (page != null) {
      double sw = page.SchemePageWidth;
      double sh = page.SchemePageHeight;
      _schemeScale = 1.0;
      _posPageX = 4.1207350731691;
      _posPageY = 5.8442697003757;
      SchemePageLayout pageLayout = (page.pageLayout == null) ? _scheme.getPageLayout() : page.pageLayout;
      _scaleFloat = pageLayout.getScaleFloat();

      // Pages wider or taller than 2000 are scaled down by the longer side, e.g. 4000 x 1000 gives
      // a scale of 0.5. An active page layout overrides this value.
      if (sw > 2000 || sh > 2000)
        _schemeScale = sw > sh ? 2000.0 / sw : 2000.0 / sh;

      if (pageLayout.getActive()) {
        _schemeScale = getPageScaleByPageLayout(pageLayout);
        // Inverse of the scale in millimetres, passed to calcPageDimensions so page size is
        // measured in drawing units.
        double scale = 1.0 / SchemeUtils.inchToMM(_schemeScale);

        page.calcPageDimensions(pageLayout, scale);

        _pageWidth = mmToInch(page.getPageWidth());
        _pageHeight = mmToInch(page.getPageHeight());

        offsetPosX = page.getPageLeft();
        // Visio measures from the bottom edge, so the vertical offset is taken from the page
        // bottom, top plus height.
        offsetPosY = page.getPageTop() + page.getPageHeight();

        if (pageLayout.getFitOnPages()) {
          _printSettingsStr = String.format(getPrintSettingsTemplate(),
              getTrueFloatValStr(mmToInch(pageLayout.getLeftField())),
              getTrueFloatValStr(mmToInch(pageLayout.getRightField())),
              getTrueFloatValStr(mmToInch(pageLayout.getTopField())),
              getTrueFloatValStr(mmToInch(pageLayout.getBottomField())),
              pageLayout.getHPageCount(), pageLayout.getVPageCount(),
              2 - (pageLayout.getPortrait() ? 1 : 0),
              pageFormatToVSDX(pageLayout.getFormat()));
        } else {
          _printSettingsStr = String.format(getPrintSettingsLiteTemplate(),
              getTrueFloatValStr(mmToInch(pageLayout.getLeftField())),
              getTrueFloatValStr(mmToInch(pageLayout.getRightField())),
              getTrueFloatValStr(mmToInch(pageLayout.getTopField())),
              getTrueFloatValStr(mmToInch(pageLayout.getBottomField())),
              2 - (pageLayout.getPortrait() ? 1 : 0),
              pageFormatToVSDX(pageLayout.getFormat()));
        }
      }

      // Only positions outside a 210 x 297 mm sheet replace the default pin; positions inside keep
      // the defaults reset above.
      if (page.SchemePageLeft < 0 || page.SchemePageLeft > 210)
        _posPageX = mmToInch(page.SchemePageLeft);

      if (page.SchemePageBottom < 0 || page.SchemePageBottom > 297)
        _posPageY = mmToInch(297.0 - page.SchemePageBottom);

      // Remembers the pin of the first page written, set only once for the whole export.
      if (_firstPosSetted == false) {
        _posPageXFirst = _posPageX;
        _posPageYFirst = _posPageY;
        _firstPosSetted = true;
      }
    }

    int lineJumpType = 1;
    int lineJumpCode = 5;
    // Jump size is divided by 0.6667, the same factor written below as the jump ratios, so the
    // value Visio scales back gives the intended size in millimetres.
    double defSize = VsdxPage.LINE_JUMP_DEF_SIZE / 0.6667;

    if (page != null) {
      defSize = page.LineJumpSize / 0.6667;
      lineJumpType = page.LineJumpType;
      if (!page.LineJumpEnable)
        lineJumpCode = 0;
    }
    // Maps the scheme line-jump type to the Visio value: 0 becomes 2, 1 stays 1, and any other
    // value is shifted up by one, e.g. 2 becomes 3.
    if (lineJumpType == 0)
      lineJumpType = 2;
    else if (lineJumpType != 1) {
      lineJumpType++;
    }
    double lineJumpSize = mmToInch(defSize);

    Color bkColor = (page == null) ? _scheme.BkColor : page.BkColor;
    boolean useBackgroundPage = bkColor != null && !bkColor.equals(Color.WHITE);
    // A page that already points to another page as its background cannot also get a generated
    // colour background.
    if (page != null && page.backPageId >= 0)
      useBackgroundPage = false; // Фон для страниц со ссылкой не поддерживается.
    String backPage = useBackgroundPage ? String.format(" BackPage=\"%d\"", _pageLayerIndex) : "";
    if (page != null && page.backPageId >= 0) {
      SchemePage p = _scheme.Pages.get(page.backPageId);
      // Index of the referenced page as recorded in _pageIdHashTable; -1 means it was not written
      // yet, and the BackPage attribute is then left as computed.
      int buffPageId = (int) _pageIdHashTable.get(page.backPageId, -1);
      if (buffPageId != -1) {
        // если белый фон, то возвращаем ссылку как было, если не белый, значит +1.
        backPage = String.format(" BackPage=\"%d\"", p.BkColor.equals(Color.WHITE) ? buffPageId : buffPageId + 1);
      }
    }
    // >>>>> Страница
    VSDXItem item = new VSDXItem();
    // With a background page, the background takes the lower file number and is added to _pageList
    // afterwards under "page" + size, so the foreground is shifted by one. Example: empty list
    // with background gives page2.xml here and page1.xml for the background.
    item._name = "page" + (_pageList.size() + (useBackgroundPage ? 2 : 1)) + ".xml";
    _pageList.add(item);
    _zipOutputStream.putNextEntry(new ZipEntry("visio/pages/" + item._name));
    _zipOutputStream.write(_visioPagesPageTemplate.toString().getBytes(StandardCharsets.UTF_8));
    // Relationship and content-type index for the foreground page; it skips one slot when a
    // background page is emitted, keeping it in step with the file number chosen above.
    int xRelIndex;
    if (useBackgroundPage)
      xRelIndex = _pageLayerIndex + 2;
    else
      xRelIndex = _pageLayerIndex + 1;
    _currentPageId = page == null ? 0 : page.getNormalizeId();
    _contentTypePagePart.append(String.format(
        "<Override PartName=\"/visio/pages/page%d.xml\" ContentType=\"application/vnd.ms-visio.page+xml\"/>", xRelIndex));
    _visioPagesRelsPagesXmlRelsPart.append(String.format(
        "<Relationship Id=\"rId%d\" Type=\"http://schemas.microsoft.com/visio/2010/relationships/page\" Target=\"page%d.xml\"/>",
        xRelIndex, xRelIndex));
    final String FIRST_PAGE = "Страница 1";
    double offsetX = SchemeUtils.mmToInch(-offsetPosX);
    double offsetY = SchemeUtils.mmToInch(-offsetPosY);

    _visioPagesPagesPart.append(String.format(getPageHeaderTemplate(),
        useBackgroundPage ? (_pageLayerIndex + 1) : (_pageLayerIndex), (page == null) ? FIRST_PAGE : correctText(page.getCaption()),
        page == null ? 0 : (page.isBackPage ? 1 : 0), getTrueFloatValStr(_posPageX), getTrueFloatValStr(_posPageY),
        backPage, getTrueFloatValStr(_pageWidth), getTrueFloatValStr(_pageHeight), getTrueFloatValStr(_schemeScale),
        _printSettingsStr, lineJumpCode, lineJumpType, getTrueFloatValStr(0.6667), getTrueFloatValStr(0.6667),
        getTrueFloatValStr(lineJumpSize), getTrueFloatValStr(lineJumpSize), offsetX, offsetY, offsetX, offsetY));
    int index = 0;
    int cnt;
    _visioPagesPagesPart.append("<Section N=\"Layer\">");
    // Per-page buffers are recreated so relationships and content from the previous page do not
    // carry over.
    _visioPagesPage1Part = new StringBuilder();
    _visioPagesRelsPage1XmlRelsPart = new StringBuilder();
    resetAllUsedMasterHashEntries();
    cnt = _scheme.SortLayers.size();
    for (i = 0; i < cnt; i++) {
      PhxLayer layer = (PhxLayer) _scheme.SortLayers.get(i).BG;
      if (layer.PageId == _currentPageId && layer.Exportable) {
        writeLayer(layer, index);
        index++;
      }
    }
    putStateText("Статус: экспортируются фигуры");

    int shapeCount = _scheme.SortShapes.size();
    if (shapeCount == 0)
      ;
    else {
      SchemeObject xShapeObj, xLayerObj;
      BaseGraphic xBG;
      putStateProgressMax(shapeCount);

      // First pass runs every shape in test mode only to count connections per shape in
      // _relationshipHashTable, so the second pass can assign correct first connection indexes;
      // its output must not be kept, which is why _shapeCount is reset to 6 before the real pass.
      _relationshipTestMode = true;
      _relationshipHashTable.clear();
      // Первый проход в режиме тестирования на предмет
      // определения
      // количеству связей для фигур - для правильного
      // расчета первых индексов соединений, если они
      // еще не созданы
      for (i = 0; i < shapeCount; i++) {
        xShapeObj = _scheme.SortShapes.get(i);
        if (xShapeObj.BG == null)
          continue;
        xBG = xShapeObj.BG;
        xLayerObj = _scheme.layerById(xBG.LayerID);
        if (xLayerObj == null || !(xLayerObj.BG instanceof PhxLayer))
          continue;
        if (page != null && ((PhxLayer) xLayerObj.BG).PageId != page.getNormalizeId())
          continue;
        writeShape(xBG, 0, 0.0, 0.0, 1.0, 1.0);
      }
      // Must match the field's initial value so shape ids in the real pass start from the same
      // number the test pass assumed.
      _shapeCount = 6;
      _relationshipTestMode = false;
      for (i = 0; i < shapeCount; i++) {
        xShapeObj = _scheme.SortShapes.get(i);
        if (xShapeObj.BG == null)
          continue;
        xBG = xShapeObj.BG;
        xLayerObj = _scheme.layerById(xBG.LayerID);
        if (xLayerObj == null || !(xLayerObj.BG instanceof PhxLayer))
          continue;
        if (page != null && ((PhxLayer) xLayerObj.BG).PageId != page.getNormalizeId())
          continue;
        putStateProgressPosition(i + 1);
        writeShape(xBG, 0, 0.0, 0.0, 1.0, 1.0);
      }
    }
    // Closes the Shapes element opened by the page template written at the start of this entry.
    _zipOutputStream.write("   </Shapes>".getBytes(StandardCharsets.UTF_8));

    // Connects is emitted only if some shape recorded a connection; the buffer and flag are reset
    // so the next page starts empty.
    if (_isConnection) {
      _zipOutputStream.write(
          String.format("<Connects>%s</Connects>", _connectionsPart.toString()).getBytes(StandardCharsets.UTF_8));

      _connectionsPart = new StringBuilder();
      _isConnection = false;
    }
    _zipOutputStream.write("</PageContents>".getBytes(StandardCharsets.UTF_8));
    // <<<<< Страница
    _visioPagesPagesPart.append("</Section>");
    _visioPagesPagesPart.append(String.format(getPageFooterTemplate(), xRelIndex));
    // Rels file numbers follow _pageXmlRelsList's own count, one per call, independent of the page
    // file names above.
    VSDXItem fileStream = addVsdxItem(_pageXmlRelsList, "page", ".xml.rels");
    fileStream._bytes = String.format(getPageXmlRelsTemplate(), _visioPagesRelsPage1XmlRelsPart.toString()).getBytes(StandardCharsets.UTF_8);

    int xBGRelIndex = _pageLayerIndex + 1;

    if (useBackgroundPage) {
      SchemePageLayout pageLayout;
      double bpw, bph;
      double pinX, pinY;
      pageLayout = page.pageLayout == null ? _scheme.getPageLayout() : page.pageLayout;
      if (pageLayout.getActive()) {
        // A page with no shapes is given a fixed one-sheet range so the background pin still gets
        // computed.
        if (page.noShapes()) {
          page.i1x = 0;
          page.i1y = -1;
          page.i2x = 1;
          page.i2y = 0;
        }
        bpw = page.getPageWidth();
        bph = page.getPageHeight();
        pinX = page.i1x * pageLayout.getWidth() + bpw / 2;
        pinY = page.i1y * pageLayout.getHeight() + bph / 2.0;

        double fieldsX = pageLayout.getLeftField() + pageLayout.getRightField();
        double fieldsY = pageLayout.getTopField() + pageLayout.getBottomField();

        if (page.i1x != 0) {
          pinX -= fieldsX * page.i1x;
        }
        // Top margin is subtracted twice from the vertical pin.
        pinY -= pageLayout.getTopField() * 2;
        if (page.i1y != 0) {
          pinY -= fieldsY * page.i1y;
        }
      } else {
        bpw = _scheme.getSchemeWidth();
        bph = _scheme.getSchemeHeight();
        pinX = page.SchemePageLeft + page.SchemePageWidth / 2.0;
        pinY = page.SchemePageTop + page.SchemePageHeight / 2.0;
      }

      bpw = mmToInch(bpw);
      bph = mmToInch(bph);
      pinX = mmToInch(pinX);
      // Y is negated because scheme coordinates grow downward while Visio's grow upward.
      pinY = mmToInch(-pinY);
      // >>>>> bkMaster
      VSDXItem bkItem = new VSDXItem();
      // Uses the list size before adding, so the background page takes the number one below the
      // foreground page chosen above.
      bkItem._name = "page" + _pageList.size() + ".xml";
      _pageList.add(bkItem);
      {
        // >>>>> master<N>.xml
        StringBuilder xContentTypeMastersPartTemplate = new StringBuilder();
        // The masters part and its document relationship are written only when
        // _useContentTypeMaster is false.
        if (!_relationshipTestMode) {
          if (!_useContentTypeMaster) {
            xContentTypeMastersPartTemplate.append("<Override PartName=\"/visio/masters/masters.xml\" ")
                .append("ContentType=\"application/vnd.ms-visio.masters+xml\"/>");
          }
        }

        StringBuilder xVisioRelsDocumentXmlRelsMasterPartTemplate = new StringBuilder();
        if (!_relationshipTestMode) {
          if (!_useContentTypeMaster) {
            // Fixed relationship id rId4 for masters.xml within document.xml.rels.
            xVisioRelsDocumentXmlRelsMasterPartTemplate.append("<Relationship Id=\"rId4\"")
                .append(" Type=\"http://schemas.microsoft.com/visio/2010/relationships/masters\"")
                .append(" Target=\"masters/masters.xml\"/>");
          }
        }

        _visioRelsDocumentXmlRelsMastersPart.append(xVisioRelsDocumentXmlRelsMasterPartTemplate);
        _contentTypeMastersPart.append(xContentTypeMastersPartTemplate);

        VSDXItem bkMasterItem = addVsdxItem(_masterList, "master", ".xml");
        String bkMaster = String.format(getVisioBackgroundMasterTemplate(), getTrueFloatValStr(pinX),
            getTrueFloatValStr(pinY), getTrueFloatValStr(bpw), getTrueFloatValStr(bph), getTrueFloatValStr(bpw * 0.5),
            getTrueFloatValStr(bph * 0.5));

        bkMasterItem._bytes = String.format(_visioMastersMasterTemplate.toString(), bkMaster).getBytes(StandardCharsets.UTF_8);

        StringBuilder xRelationshipMasterTemplate = new StringBuilder();
        xRelationshipMasterTemplate.append("<Relationship Id=\"rId%d\"")
            .append(" Type=\"http://schemas.microsoft.com/visio/2010/relationships/master\"")
            .append(" Target=\"%s\"/>");

        // The master relationship reuses the foreground page index as its id, so each background
        // master gets a distinct rId.
        String relMaster = String.format(xRelationshipMasterTemplate.toString(), xRelIndex, bkMasterItem._name);
        String backgroundMaster = String.format(getBackgroundMastersXmlContent(), xRelIndex, getTrueFloatValStr(bpw),
            getTrueFloatValStr(bph), xRelIndex);
        String contentType = String.format(
            "<Override PartName=\"/visio/masters/%s\" ContentType=\"application/vnd.ms-visio.master+xml\"/>",
            bkMasterItem._name);
        _contentTypeMastersPart.append(contentType);
        _visioMastersRelsMastersXmlRelsPart.append(relMaster);
        _visioMastersMastersPart.append(backgroundMaster);
      }

      // >>>>> pageN.xml
      _zipOutputStream.putNextEntry(new ZipEntry("visio/pages/" + bkItem._name));
      _zipOutputStream.write(
          String.format(getVisioPagesPageBackgroundTemplate(), xRelIndex, getTrueFloatValStr(pinX), getTrueFloatValStr(pinY),
              getTrueFloatValStr(bpw), getTrueFloatValStr(bph), getTrueFloatValStr(bpw * 0.5), getTrueFloatValStr(bph * 0.5),
              getColorCode(bkColor))
              .getBytes(StandardCharsets.UTF_8));

      String contentTypePage = String.format(
          "<Override ContentType=\"application/vnd.ms-visio.page+xml\" PartName=\"/visio/pages/page%d.xml\"/>",
          xBGRelIndex);
      // The background page is registered under xBGRelIndex, which is one below xRelIndex,
      // matching its file name.
      _contentTypePagePart.append(contentTypePage);

      String relPage = String.format(
          "<Relationship Id=\"rId%d\" Type=\"http://schemas.microsoft.com/visio/2010/relationships/page\" Target=\"page%d.xml\"/>",
          xBGRelIndex, xBGRelIndex);
      _visioPagesRelsPagesXmlRelsPart.append(relPage);

      _visioPagesPagesPart.append(String.format(getPageBackgroundHeaderFooterTemplate(), _pageLayerIndex,
          getTrueFloatValStr(-bpw * 0.5), getTrueFloatValStr(-bph * 0.5), getTrueFloatValStr(bpw), getTrueFloatValStr(bph),
          _pageLayerIndex, _printSettingsStr, getTrueFloatValStr(_schemeScale), xBGRelIndex));
    }

    // Each written page uses one layer index, plus one more for its background page; later indexes
    // and file numbers depend on this count.
    if (useBackgroundPage)
      _pageLayerIndex++;
    _pageLayerIndex++;
  }

  private VSDXItem addVsdxItem(List<VSDXItem> items, String fileNamePreffix, String fileNameExt) {
    VSDXItem item = new VSDXItem();
    // Names are numbered from 1 by list size, e.g. the third master becomes master3.xml.
    item._name = fileNamePreffix + (items.size() + 1) + fileNameExt;
    items.add(item);
    return item;
  }

  private void writeLayer(PhxLayer layer, int index) {
    String xLayerCaption = (layer.StringProps == null) ? null : layer.StringProps.Caption;
    // Layers without a caption are named by their position among exported layers on this page.
    if (Strings.isVoid(xLayerCaption))
      xLayerCaption = "Слой" + index;
    xLayerCaption = correctText(xLayerCaption);
    // The caption appears twice in the template; Locked is the inverse of Selectable.
    _visioPagesPagesPart
        .append(String.format(getPagesLayerTemplate(), index, xLayerCaption, layer.Visible ? 1 : 0, layer.Selectable ? 0 : 1,
            xLayerCaption));
  }
}
