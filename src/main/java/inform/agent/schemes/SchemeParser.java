package inform.agent.schemes;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.NumberConverter;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.NodeType;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.scripts.SSContext;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.sql.SQLException;

public class SchemeParser {
  public AffineTransform tmpGTM; // matrix which is used to store accumulated
                                 // transformation

  public SchemeParser() {
    tmpGTM = new AffineTransform();
  }

  /*
   * parseProps parses all the objects of the scheme; graphic parts of the objects
   * are saved to the objects' BG, others are saved to the Scheme
   */
  public void parseProps(SSContext ssContext, ConnectionManager dbMgr, Scheme s, boolean exporting)
      throws IOException, InformException, SQLException {
    // The shared transform is reset so each parse pass starts from identity rather than from what
    // the last pass accumulated.
    this.tmpGTM.setToIdentity();
    int BGCount = 0;
    int BGParseCount = 0;
    long t1 = 0;
    long t2 = 0;
    t1 = System.currentTimeMillis();
    for (SchemeObject i : s.schemeObjects) { // цикл по всем элементам схемы
      // Each object is locked while its type is checked and its data parsed.
      synchronized (i) {
        if (!i.isDeleted()) {
          if (SchemeObjectsTypes.ObjTypeIsBG(i.getType())) {
            BGCount++;
          }
          if (ParseObject(ssContext, dbMgr, i, s, exporting)) { // парсим тип элемента и делаем соотв.
            BGParseCount++;
          }
        }
      }
    }
    // Bounds are invalidated and timing is logged only when at least one figure was actually
    // reparsed.
    if (BGParseCount > 0) {
      s.BoundsCalculated = false;
      t2 = System.currentTimeMillis();
      Core.logger.info("\u041f\u0430\u0440\u0441\u0438\u043d\u0433 \u0444\u0438\u0433\u0443\u0440 ({} \u0438\u0437 {}) \u0441\u0445\u0435\u043c\u044b {}: {}ms", BGParseCount, BGCount,
          NumberConverter.doubleToString(s.getSchemeId()), (t2 - t1));
    }
  }

  /*
   * ParseObject parses the binary data related to object and saves it to the appropriate memory object
   */
  private boolean ParseObject(SSContext ssContext, ConnectionManager dbMgr, SchemeObject Obj,
      Scheme s, boolean exporting) throws IOException, InformException, SQLException {
    byte[] Data;
    int ObjType;
    boolean res = false;
    BaseGraphic BG;
    if (Obj != null) {
      Data = Obj.getParams(); // parameters of the scheme's database object
      if (Data != null && Data.length > 0) {
        ObjType = Obj.getType();
        if (SchemeObjectsTypes.ObjTypeIsBG(ObjType) // object type is figure
            && (Obj.BG == null || Obj.BGChanged)) { // and it hasn't been parsed yet or has changed
          TaggedReader reader = new TaggedReader(Data);
          BG = createObject(ObjType);
          if (BG != null) { // dispatch to the object creation depending on its type
            BG.parse(this, reader); // parse currently created object
            // A bad object returns before BGChanged is cleared, so it is retried on the next pass
            // and the old graphic is kept.
            if (BG.isBadObject) {
              return false;
            }
            BG.afterParse();
            Obj.BG = BG; // save object to the scheme object
            res = true;
          }
          // Cleared even when createObject returns null for an unsupported type, so that object is
          // not retried.
          Obj.BGChanged = false;
        } else {
          switch (ObjType) { // if that's not a figure, parse it in another way
            case 116: // rich data
              loadTaggedData(s, Obj.getID(), Obj.getOrder(), Data);
              break;
            case 118: // object is diagram table
              DiagramTable.loadDiagramTable(s, Data);
              break;
            case 104: // object is a library
              double primLibId = LittleEndian.getDouble(Data, 0);
              // Id 0 and libraries already present are skipped so each library is parsed and added
              // once.
              if (primLibId != 0 && s.PrimLibraries.get(primLibId) == null) {
                PrimLibrary PrimLib = new PrimLibrary(primLibId);
                PrimLib.Parse(ssContext, dbMgr, this, s);
                s.PrimLibraries.add(PrimLib);
              }
              break;
            case 106: // it's a binding node
              double bindingId = LittleEndian.getDouble(Data, 0);
              if (bindingId != 0 && s.BindingNodes.get(bindingId) == null) {
                BindingNode Binding = new BindingNode(bindingId);
                Binding.parse(ssContext, dbMgr, s.getSchemeId());
                s.BindingNodes.add(Binding);
              }
              break;
            case 117: // object is internal primitive
              parseInternalPrim(s, Data);
              break;
            // Negative types are scheme-wide settings rather than objects; the layout loads into
            // the scheme's existing layout, keeping fields not in the data.
            case -34: // page layout
              SchemePageLayout pageLayout;
              TaggedReader plReader = new TaggedReader(Data);
              pageLayout = s.getPageLayout();
              pageLayout.load(plReader);
              break;
            case -16:
              s.BkColor = parseColor(LittleEndian.getInt(Data, 0));
              // parse background color
              break;
          }
        }
      }
    }
    return res;
  }

  /*
   *  creates new object depending on its type
   */
  public BaseGraphic createObject(int Type) {
    BaseGraphic BG = null;
    switch (Type) {
      case 217:
        BG = new Image();
        break;
      case 210:
        BG = new Polyline();
        break;
      case 211:
        BG = new Polygon();
        break;
      case 214:
        BG = new Rectangle();
        break;
      case 231:
        BG = new Dimension();
        break;
      case 233:
        BG = new Table();
        break;
      case 222:
        BG = new RectTextLine();
        break;
      case 215:
        BG = new Ellipse();
        break;
      case 216:
        BG = new Pie();
        break;
      case 202:
        BG = new GraphicBlock();
        break;
      case 207:
        BG = new PhxGraphicInsert();
        break;
      case 212:
        BG = new Spline();
        break;
      case 213:
        BG = new Region();
        break;
      case 218:
        BG = new PhxImage();
        break;
      case 204:
        BG = new PhxLayer();
        break;
      case 234:
        BG = new Guide();
        break;
      case 223:
        BG = new Paragraph();
        break;
      case 235:
        BG = new Diagram();
        break;
      case 232:
        BG = new Container();
        break;
      case 225:
        BG = new AttributeDef();
        break;
      case 226:
        BG = new AttributeRef();
        break;
      default:
        Core.logger.info("\u0421\u043e\u0437\u0434\u0430\u043d\u0438\u0435 \u0433\u0440\u0430\u0444\u0438\u0447\u0435\u0441\u043a\u043e\u0433\u043e \u043e\u0431\u044a\u0435\u043a\u0442\u0430: \u043d\u0435\u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u043c\u044b\u0439 \u0442\u0438\u043f " + Type);
        break;
    }
    return BG;
  }

  /*
   * loadTaggedData parser of rich data
   */
  private void loadTaggedData(Scheme s, double id, int order, byte[] data) throws IOException {
    // Pages may be created here before their data arrives, or updated in place, taking the order
    // from this object.
    SchemePage page = s.Pages.get(id);
    if (page == null) { // page is not registered yet
      page = new SchemePage(id, order);
      s.Pages.add(page);
    } else {
      page.setOrder(order);
    }
    TaggedReader pageReader = new TaggedReader(data);
    while (pageReader.getNextTag() != 0) {
      switch (pageReader.getCurrentTag()) {
        case 1: // caption
          page.setCaption(pageReader.getString());
          break;
        case 2: { // Layout config
          byte[] content = pageReader.getRaw();
          // Empty layout content leaves any existing page layout untouched.
          if (content.length != 0) {
            if (page.pageLayout == null) {
              page.pageLayout = new SchemePageLayout();
            }
            TaggedReader pageLayoutReader = new TaggedReader(content);
            page.pageLayout.load(pageLayoutReader);
          }
          break;
        }
        case 4: // background color
          page.BkColor = parseColor(pageReader.getInt()); // parse color
          break;
        case 5:
          page.isBackPage = pageReader.getBoolean();
          break;
        case 6:
          page.backPageId = pageReader.getDouble(); // saved id of the backing page
          break;
        case 9: { // line jumps settings
          page.LineJumpEnable = true;
          // Skips one element before reading the raw payload of the jump settings; jumps are
          // enabled even when that payload is empty.
          pageReader.skip();
          byte[] jumpsData = pageReader.getRaw();
          if (jumpsData.length == 0) {
            break;
          }
          TaggedReader jumpsReader = new TaggedReader(jumpsData);
          while (jumpsReader.next()) {
            switch (jumpsReader.getCurrentTag()) {
              case 2:
                page.LineJumpType = jumpsReader.getInt();
                break;
              case 3:
                page.LineJumpSize = jumpsReader.getDouble();
                break;
            }
          }
          break;
        }
        case 11: { // page notes
          byte[] content = pageReader.getRaw();
          if (content.length == 0) {
            break;
          }
          if (page.pageNotes == null) {
            page.pageNotes = new SchemePageNotes();
          }
          page.pageNotes.load(new TaggedReader(content));
          break;
        }
      }
    }
  }

  /*
   * parses the internal primitive and saves it to the library
   */
  private void parseInternalPrim(Scheme s, byte[] data) throws IOException {
    if (data == null || data.length == 0) {
      return;
    }
    assert (s != null);
    if (s.internalLib == null) {
      s.internalLib = new PrimLibrary(0); // library id = 0
    }
    Primitive prim = new Primitive();
    prim.parse(this, new TaggedReader(data));
    assert (s.internalLib.Primitives != null);
    s.internalLib.Primitives.put(prim.key(), prim);
  }

  /*
   * isGZip checks whether the array of bytes is GZip format
   */
  public static boolean isGZip(byte[] data) {
    // Checks the two-byte GZip magic number; arrays shorter than two bytes return false.
    return (data.length > 1) && (data[0] == 0x1F) && (data[1] == (byte) 0x8B);
  }

  /*
   * parses the color from int; 0x1FFFFFFF means no color
   */
  public static Color parseColor(int color) {
    if (color != 0x1FFFFFFF) {
      // Bytes are unpacked low to high as red, green, blue; for example 0x0000FF gives pure red.
      return new Color(color & 0xFF, color >> 8 & 0xFF, color >> 16 & 0xFF);
    } else {
      return null;
    }
  }

  /*
   * Parses the KeepSettings
   */
  public static SchemeKeepSettings parseKeepSettings(byte[] data) throws IOException {
    Node node;
    BasicNode n;
    byte[] nodeData;
    double schemeID = 0;
    TaggedReader reader;

    reader = new TaggedReader(data);
    while (reader.getNextTag() != 0) {
      if (reader.getCurrentTag() == 151) {
        schemeID = reader.getDouble();
      }
    }
    // Only tag 151 is kept, the last one winning; library mode and a missing id both yield null.
    if (schemeID == 0 || Ini.libraryMode)
      return null; // nothing to do
    node = MtdEngine.getNode(schemeID);
    // Only nodes of type 52 carry keep settings content.
    if ((node == null) || (node.getType() != NodeType.SCHEME_KEEP_SETTINGS))
      return null;
    n = node.getRealNode();
    if (n == null)
      return null;
    nodeData = n.getContent();
    return new SchemeKeepSettings(new TaggedReader(nodeData));
  }

}
