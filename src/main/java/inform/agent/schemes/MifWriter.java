/*
 * Exports a parsed scheme as one pair of MIF and MID texts for each exportable layer, then writes
 * them to a tagged binary stream. saveToStream fixes the order of work: parse and sort the scheme,
 * collect attribute columns from every insert, write each layer's header into its own builders,
 * then walk the sorted shapes. Each shape's geometry lines go to the builders of its layer, chosen
 * through currentLayerIdx. writeShape recurses through blocks, inserts and embedded text,
 * composing transforms on the shared SchemeEngine GTM and restoring it after each shape. Each
 * written non-block shape adds one MID row holding its id, its owning object id and its attribute
 * values, and progress is reported to an optional ServerSideHost.
 */
package inform.agent.schemes;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.db.connect.ConnectionManager;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MifWriter {
  
  /**
   * Tags for the output stream: each exported layer writes its name under tag 1, then its MIF
   * bytes under tag 2 and its MID bytes under tag 3, in that order.
   */
  private static final int TAG_MIF_LAYER_NAME = 1;
  private static final int TAG_MIF_FILE = 2;
  private static final int TAG_MID_FILE = 3;
  
  /**
   * Mutable coordinate pair; assign copies both coordinates from another point.
   */
  public static class RealPoint {
    private double x, y;

    public RealPoint(double x, double y) {
      this.x=0.0; this.y=0.0;
      this.x=x; this.y=y;
    }

    public void assign(RealPoint source) {
      this.x=source.x;
      this.y=source.y;
    }
  }
  
  /**
   * Lookup table indexed by the scheme's brush pattern; getBrushStyle reads it and treats indexes
   * outside the table as solid fill.
   */
  private static final int[] BRUSH_STYLES = {
    2, 1, 8, 7, 5, 6, 4, 3, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22,
    23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39,
    40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56,
    57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71};
  
  private static final String COL_ID_SHAPE="ID_SHAPE";
  private static final String COL_ID_OBJ="ID_OBJ";

  private final Scheme scheme;
  private final SchemeEngine engine;

  /**
   * Per-layer MIF and MID text, indexed by the layer's position in SortLayers; slots stay null for
   * layers that writeLayers skips.
   */
  private StringBuilder[] sbMifs=null;
  private StringBuilder[] sbMids=null;
  /**
   * Column block shared by every layer header, built once by collectColumns before writeLayers
   * copies it in.
   */
  private final StringBuilder sbCols=new StringBuilder();
  /**
   * Uppercased attribute caption mapped to the widest trimmed value seen, which becomes the
   * column's Char width. Its iteration order fixes both the header column order and the MID value
   * order, so the map must not change once the header is built.
   */
  private final HashMap<String, Integer> columnsHash=new HashMap<>();
  private String[] layerNames;
  /**
   * Index into sbMifs/sbMids for the layer being written; -1 makes writeLine and writeMidLine drop
   * their output.
   */
  private int currentLayerIdx=-1;
  /**
   * True while the contents of an insert are being written; nested shapes then keep the insert's
   * attribute values and skip attribute children.
   */
  private boolean insertMode=false;

  /**
   * Object id of the root shape being written, shared by every MID row that shape produces,
   * including nested ones; 0 leaves the ID_OBJ field empty.
   */
  private double currentObjId=0.0;
  private String currentAttValues="";
  /**
   * Lazily built row of empty quoted values, one for each column in columnsHash, used for shapes
   * that are not inserts.
   */
  private String emptyAttValues="";
  private ServerSideHost stateHost;
  
  /**
   * The engine carries the transform, accumulated angle and cached layer shared by all write
   * methods, so its temporary properties are initialised before any export.
   */
  public MifWriter(Scheme scheme) {
    this.scheme=scheme;
    this.engine=new SchemeEngine(this.scheme);
    this.engine.InitTmpProps();
  }
  
  public void saveToStream(ConnectionManager dbMgr, OutputStream out) throws Exception {
    putStateCaption("Выполняется экспорт схемы");
    putStateText("Статус: осуществляется подготовка к экспорту");
    // Parsing and sorting must come first: SortLayers and SortShapes, the bounds used in every
    // header, and the shapes scanned for columns all come from them.
    this.scheme.parse(dbMgr, true);
    this.scheme.sortObjects();
    // With no layers nothing is written to out, not even an empty tagged stream.
    if(this.scheme.SortLayers.isEmpty()) return;
    int count=this.scheme.SortLayers.size();
    this.scheme.calcSchemeBounds();
    this.layerNames=new String[count];
    this.sbMifs=new StringBuilder[count];
    this.sbMids=new StringBuilder[count];
    // Columns are collected before the layers because every layer header embeds the finished
    // column block.
    collectColumns(null);
    putStateText("Статус: экспортируются слои");
    writeLayers();
    putStateProgressMax(this.scheme.SortShapes.size());
    putStateText("Статус: экспортируются фигуры");
    writeShapes();
    TaggedWriter tw=new TaggedWriter(out);
    // Layers skipped by writeLayers have no name and no builders, so the name check keeps the null
    // builders from being appended.
    for(int i=0; i<count; ++i) {
      if((layerNames[i]==null) || layerNames[i].isEmpty()) continue;
      tw.putString(TAG_MIF_LAYER_NAME, layerNames[i]);
      ByteArrayOutputStream mifStream=new ByteArrayOutputStream();
      ByteArrayOutputStream midStream=new ByteArrayOutputStream();
      // The text is encoded as Cp1251, matching the WindowsCyrillic charset declared in each MIF
      // header.
      PrintWriter pwMif = new PrintWriter(new OutputStreamWriter(mifStream, "Cp1251"), true);
      PrintWriter pwMid = new PrintWriter(new OutputStreamWriter(midStream, "Cp1251"), true);
      try {
        pwMif.append(this.sbMifs[i]);
        pwMid.append(this.sbMids[i]);
      } finally {
        // Closing the writers flushes the encoded bytes into the byte streams before their size is
        // read; only the first size() bytes of each buffer are tagged.
        pwMif.close();
        pwMid.close();
      }
      mifStream.flush();
      tw.putRaw(TAG_MIF_FILE, mifStream.internalBuffer(), mifStream.size());
      midStream.flush();
      tw.putRaw(TAG_MID_FILE, midStream.internalBuffer(), midStream.size());
    }
    tw.flush();
    putStateProgressPosition(this.scheme.SortShapes.size());
    putStateText("Статус: экспорт завершён");
  }
  
  /**
   * Appends one CRLF-terminated line to the current layer's MIF text, or drops it when no layer is
   * selected.
   */
  private void writeLine(String value) {
    if(currentLayerIdx<0) return;
    StringBuilder sb=this.sbMifs[currentLayerIdx];
    sb.append(value).append("\r\n");
  }

  /**
   * Builds one MID row: quoted shape id, quoted object id, then the attribute values. For shape
   * 15, object 0 and values "A" the row is "15","","A".
   */
  private void writeMidLine(double shapeId) {
    if(currentLayerIdx<0) return;
    StringBuilder sb=this.sbMids[currentLayerIdx];
    // %.0f prints the ids as whole numbers with no fraction or exponent.
    sb.append('"').append(String.format("%.0f", shapeId)).append('"');
    sb.append(",\"");
    if(currentObjId!=0) sb.append(String.format("%.0f", currentObjId));
    sb.append('"');
    if(!currentAttValues.isEmpty()) sb.append(',').append(currentAttValues);
    sb.append("\r\n");
  }

  // Соответствие шаблонов пера стилям линий MIF
  private static int getPenStyle(int pPattern) {
    switch(pPattern) {
      case 0: return 2;
      case 1: return 6;
      case 2: return 3;
      case 3: return 23;
      case 4: return 24;
      case 5: return 1;
      default: return 0;
    }
  }

  /**
   * Widths are clamped to the range 1 to 7 and otherwise rounded, so 2.6 gives 3 and 9.0 gives 7.
   */
  private static long getPenWidth(double lWidth) {
    if(lWidth<1e-12) return 1; // минимальная ширина
    if(lWidth>7.0) return 7; // максимальная ширина
    return Math.round(lWidth);
  }
  
  private static int getBrushStyle(int bPattern) {
    if((bPattern>=0) && (bPattern<BRUSH_STYLES.length)) return BRUSH_STYLES[bPattern];
    return 2; // по умолчанию однотонная заливка (Solid)
  }

  /**
   * Packs red, green and blue into one 24-bit integer and drops alpha; Color(255,128,0) gives
   * 16711680+32768+0 = 16744448.
   */
  private int getColor(Color c) {
    return (c.getRed()<<16)|(c.getGreen()<<8)|c.getBlue();
  }

  /**
   * index and count are measured in points, not array slots, so point k is read from pts[2k] and
   * pts[2k+1]. The y value is negated to match the negated bounds in the header.
   */
  private void writePoints(double[] pts, int index, int count) {
    for(int i=0; i<count; ++i) {
      int idx=2*(index+i);
      writePoint(pts[idx], -pts[idx+1]);
    }
  }

  private void writePoint(double x, double y) {
    writeLine(String.valueOf(x)+" "+y);
  }

  private void writePen(double lWidth, int pPattern, Color color) {
    String penSpec="PEN("+getPenWidth(lWidth)+","+getPenStyle(pPattern)+","+
            getColor(color)+")";
    writeLine(penSpec);
  }

  private void writeBrush(int bPattern, Color color, Color bkColor) {
    String brushSpec="BRUSH("+getBrushStyle(bPattern)+","+getColor(color)+
            ","+getColor(bkColor)+")";
    writeLine(brushSpec);
  }

  private void writeStyle(BaseShape bg) {
    writePenStyle(bg);
    writeBrushStyle(bg);
  }

  /**
   * Each raw property passes through the engine's getActual methods before writing, and those
   * results decide the pen actually written.
   */
  private void writePenStyle(BaseShape bg) {
    int pPattern=this.engine.getActualPenPattern(bg.PenPattern);
    Color pColor=this.engine.getActualPColor(bg.pColor);
    double lWidth=this.engine.getActualLWidth(bg.lWidth);
    writePen(lWidth, pPattern, pColor);
  }

  private void writeBrushStyle(BaseShape bg) {
    int bPattern=this.engine.getActualBrushPattern(bg.BrushPattern);
    Color bColor=this.engine.getActualBColor(bg.bColor);
    Color bkColor=this.engine.getActualBkColor(bg.BkColor);
    writeBrush(bPattern, bColor, bkColor);
  }

  /**
   * A caption that is empty after trimming, or that contains a character rejected by
   * checkSpecSymb, is replaced by the layer id; caption "Net/Main" on layer 12 becomes
   * Phx_Layer_12.
   */
  private String getLayerName(PhxLayer layer) {
    if(layer==null) return "";
    String layerName="";
    if((layer.StringProps!=null) && (layer.StringProps.Caption!=null))
      layerName=layer.StringProps.Caption.trim();
    if(layerName.isEmpty() || checkSpecSymb(layerName))
      layerName="Phx_Layer_"+layer.ID;
    return layerName;
  }
  
  private static boolean checkSpecSymb(String value) {
    int len=value.length();
    for(int i=0; i<len; ++i) {
      char ch=value.charAt(i);
      if((ch=='<') || (ch=='>') || (ch=='/') || (ch=='\\') || (ch=='"') ||
        (ch==':') || (ch==';') || (ch=='?') || (ch=='*') || (ch=='|') ||
        (ch==',') || (ch=='=') || (ch=='`')) return true;
    }
    return false;
  }

  /**
   * Called with null, it scans every sorted shape and then builds the column header; called with a
   * block, it only recurses into that block's children to collect their attributes.
   */
  private void collectColumns(GraphicBlock block) {
    if(block==null) {
      List<SchemeObject> sShapes=this.scheme.SortShapes;
      int count=sShapes.size();
      for(int i=0; i<count; ++i) {
        SchemeObject o=sShapes.get(i);
        if(o==null) continue;
        synchronized(o) {
          collectAttributes(o.BG);
        }
      }
      // The count adds the two fixed id columns to the collected ones, and each collected column's
      // width is the longest value found.
      sbCols.append("Columns ").append(2+columnsHash.size());
      sbCols.append("\r\n").append(COL_ID_SHAPE).append(" Char(")
              .append(10).append(')');
      sbCols.append("\r\n").append(COL_ID_OBJ).append(" Char(")
              .append(10).append(')');
      for(Map.Entry<String, Integer> entry : columnsHash.entrySet()) {
        sbCols.append("\r\n").append(entry.getKey()).append(" Char(").append(entry.getValue()).append(')');
      }
    } else {
      if((block.Objects==null) || block.Objects.isEmpty()) return;
      int count=block.Objects.size();
      for(int i=0; i<count; ++i) {
        collectAttributes(block.Objects.get(i));
      }
    }
  }

  /**
   * Only invisible attributes of inserts become columns; nested blocks that are not inserts are
   * searched recursively. A caption that is empty or equals one of the two fixed id columns is
   * ignored, and so is an empty value.
   */
  private void collectAttributes(BaseGraphic bg) {
    if(!(bg instanceof GraphicBlock)) return;
    if(bg instanceof PhxGraphicInsert) {
      PhxGraphicInsert insert=(PhxGraphicInsert)bg;
      int attCount=insert.Attributes!=null ? insert.Attributes.size() : 0;
      for(int i=0; i<attCount; ++i) {
        AttributeRef att=(AttributeRef)insert.Attributes.get(i);
        if((att==null) || !att.invisible() ||
                (att.StringProps==null) || (att.StringProps.Caption==null)) continue;
        String attCap=att.StringProps.Caption.trim().toUpperCase();
        if(attCap.isEmpty() || attCap.equals(COL_ID_SHAPE) ||
                attCap.equals(COL_ID_OBJ)) continue;
        String attValue=getText(att).trim();
        if(attValue.isEmpty()) continue;
        int attSize=attValue.length();
        // Keeps the maximum: a caption seen first with value length 3 and later with 7 ends with
        // width 7.
        if(!columnsHash.containsKey(attCap) || columnsHash.get(attCap)<attSize)
          columnsHash.put(attCap, attSize);
      }
    } else {
      collectColumns((GraphicBlock)bg);
    }
  }

  /**
   * Returns the quoted, comma-separated values in columnsHash order; a column the insert has no
   * invisible attribute for gets "". With no columns it returns an empty string, so writeMidLine
   * adds nothing after the ids.
   */
  private String getAttValues(BaseGraphic bg) {
    if(columnsHash.isEmpty()) return "";
    // With three columns the cached empty row is "","","".
    if(emptyAttValues.isEmpty()) {
      StringBuilder emptyAttStr=new StringBuilder();
      int count=columnsHash.size();
      for(int i=0; i<count; ++i) {
        if(i>0) emptyAttStr.append(',');
        emptyAttStr.append("\"\"");
      }
      emptyAttValues=emptyAttStr.toString();
    }
    if(!(bg instanceof PhxGraphicInsert)) return emptyAttValues;
    StringBuilder attStr=new StringBuilder();
    PhxGraphicInsert insert=(PhxGraphicInsert)bg;
    int idx=0;
    for(Map.Entry<String, Integer> entry : columnsHash.entrySet()) {
      int attCount=insert.Attributes!=null ? insert.Attributes.size() : 0;
      String attValue="";
      for(int i=0; i<attCount; ++i) {
        AttributeRef att=(AttributeRef)insert.Attributes.get(i);
        if((att==null) || !att.invisible() ||
                (att.StringProps==null) || (att.StringProps.Caption==null))
          continue;
        String attCap=att.StringProps.Caption.trim().toUpperCase();
        // The first matching invisible attribute wins, and captions match after trimming and
        // uppercasing, the same way collectAttributes keyed them.
        if(attCap.isEmpty() || !attCap.equals(entry.getKey())) continue;
        attValue=getText(att).trim();
        break;
      }
      if(idx>0) attStr.append(',');
      attStr.append('"').append(attValue).append('"');
      ++idx;
    }
    return attStr.toString();
  }

  private void writeLayers() {
    // With the invisible page selected no layer gets builders, so saveToStream then writes no
    // layer at all.
    if(this.scheme.exportPageId==Scheme.INVISIBLE_PAGE_ID) return;
    List<SchemeObject> sLayers=this.scheme.SortLayers;
    int count=sLayers.size();
    SchemePage currentPage=null;
    // When the scheme has pages, only layers on the page being exported get output; the same page
    // test is repeated in writeShapes so that shapes never target a layer skipped here.
    if(!this.scheme.Pages.empty())
      currentPage=this.scheme.getPageById(this.scheme.exportPageId, true);
    for(int i=0; i<count; ++i) {
      SchemeObject o=sLayers.get(i); if(o==null) {
        Core.logger.info("MifWriter.writeLayers: not found object by index {}. saveToStream(scheme:{}).",
          i, this.scheme.getSchemeId());
        continue;
      }
      synchronized(o) {
        if(o.BG==null) {
          Core.logger.info("MifWriter.writeLayers: object {} not parsed. saveToStream(scheme:{}).",
            o.getID(), this.scheme.getSchemeId());
          continue;
        }
        assert(o.BG instanceof PhxLayer);
        PhxLayer layer=(PhxLayer)o.BG;
        if(!(layer.Exportable && layer.Visible) ||
             (currentPage!=null) && (currentPage.getNormalizeId()!=layer.PageId))
        continue;
        // Allocating the builders here is what later lets writeShapes write into slot i.
        this.layerNames[i]=getLayerName(layer);
        this.sbMifs[i]=new StringBuilder();
        this.sbMids[i]=new StringBuilder();
        currentLayerIdx=i;
        writeLine("Version 650");
        writeLine("Charset \"WindowsCyrillic\"");
        writeLine("Delimiter \",\"");
        // The bounds use -bottom and -top because every y coordinate written to the MIF is
        // negated.
        String boundsStr="CoordSys NonEarth Units \"m\" Bounds ("+this.scheme.getSchemeLeft()+", "+
                (-this.scheme.getSchemeBottom())+") ("+this.scheme.getSchemeRight()+", "+(-this.scheme.getSchemeTop())+")";
        writeLine(boundsStr);
        // writeLine adds the final CRLF; the column block carries its own line breaks between
        // entries.
        writeLine(sbCols.toString());
        writeLine("Data");
      }
    }
  }

  /**
   * Walks the sorted shapes, finds each shape's layer and writes the shape into that layer's
   * builders when the layer passes the same tests as in writeLayers.
   */
  private void writeShapes() throws Exception {
    if(this.scheme.exportPageId==Scheme.INVISIBLE_PAGE_ID) return;
    List<SchemeObject> sShapes=this.scheme.SortShapes;
    int shapesCount=sShapes.size();
    currentLayerIdx=-1;
    SchemePage currentPage=null;
    if(!this.scheme.Pages.empty())
      currentPage=this.scheme.getPageById(this.scheme.exportPageId, true);

    for(int i=0; i<shapesCount; ++i) {
      SchemeObject o=sShapes.get(i); if(o==null) {
        Core.logger.info("MifWriter.writeShapes: not found object by index {}. saveToStream(scheme:{}).",
          i, this.scheme.getSchemeId());
        continue;
      }
      synchronized(o) {
        BaseGraphic bg=o.BG; if(bg==null) {
          Core.logger.info("MifWriter.writeShapes: object {} not parsed. saveToStream(scheme:{}).",
            o.getID(), this.scheme.getSchemeId());
          continue;
        }
        // The layer lookup is cached in engine.tmpLayer and redone only when a shape's LayerID
        // differs from the previous shape's. The layer's SortIndex then selects the builder slot.
        if((engine.tmpLayer==null) || (engine.tmpLayer.ID!=bg.LayerID)) {
          engine.setTmpLayer(bg.LayerID);
          currentLayerIdx=(engine.tmpLayer!=null) ? engine.tmpLayer.SortIndex : -1;
        }
        if((engine.tmpLayer==null) || !engine.tmpLayer.Exportable ||
             (currentLayerIdx<0) || !engine.tmpLayer.Visible ||
             (currentPage!=null) && (currentPage.getNormalizeId()!=engine.tmpLayer.PageId))
          continue;
                
        writeShape(bg, true);
        // Progress is reported only for shapes actually written; skipped shapes do not move it.
        putStateProgressPosition(i);
      }
    }
  }

  /**
   * Writes one shape, recursing into containers, and returns true when anything was written; root
   * marks a top-level shape whose object id is looked up for the MID rows.
   */
  private boolean writeShape(BaseGraphic bg, boolean root) {
    // A hidden shape writes nothing, not even its embedded text.
    if(bg.Hidden) return false;
    double oldScaleX=(bg.TransProps!=null) ? bg.TransProps.ScaleX : 1;
    double oldScaleY=(bg.TransProps!=null) ? bg.TransProps.ScaleY : 1;
    // Scale compensation applies only to non-text shapes with a parent and a transform, and only
    // when the parent is top-level or its own parent reports shape type 207.
    if((bg.ParentGB!=null) && (bg.TransProps!=null) && !SchemeObjectsTypes.ObjTypeIsText(bg.shapeType())) {
      boolean inInsert=(bg.ParentGB.ParentGB!=null) && (bg.ParentGB.ParentGB.shapeType()==207);
      if(inInsert || (bg.ParentGB.ParentGB==null)) {
        // компенсация масштаба родителя при фиксированном масштабе фигуры
        double parentScaleX=1, parentScaleY=1;
        double angle=bg.TransProps.Angle;
        // The check passes only when the angle is within 0.5 degrees of a multiple of 90;
        // rotations in between leave the scale untouched. For angle 90.3, 90*round(90.3/90) is 90
        // and the difference 0.3 passes.
        if(Math.abs(angle-90*Math.round(angle/90))<=0.5) {
          // For the type-207 case the grandparent supplies the scale, otherwise the direct parent
          // does.
          BaseGraphic parent=inInsert ? bg.ParentGB.ParentGB : bg.ParentGB;
          // An angle near 90 or 270 swaps the axes, so the parent's X scale compensates the
          // shape's Y scale and vice versa. For 270, 270-180*2 is -90, which is over 0.5, so the
          // shape counts as vertical.
          boolean vert=(Math.abs(angle-180*Math.round(angle/180))>0.5);
          if(!vert) {
            if(bg.FixScaleX && (parent.TransProps!=null)) parentScaleX=parent.TransProps.ScaleX;
            if(bg.FixScaleY && (parent.TransProps!=null)) parentScaleY=parent.TransProps.ScaleY;
          } else {
            if(bg.FixScaleX && (parent.TransProps!=null)) parentScaleY=parent.TransProps.ScaleX;
            if(bg.FixScaleY && (parent.TransProps!=null)) parentScaleX=parent.TransProps.ScaleY;
          }
          // This divides the shape's own TransProps in place; the finally block restores them.
          bg.TransProps.ScaleX/=parentScaleX;
          bg.TransProps.ScaleY/=parentScaleY;
        }
      }
    }
    // The engine's global transform and accumulated angle are saved so the finally block can undo
    // this shape's changes after the shape and all its children have been written.
    boolean res=false;
        AffineTransform OldGTM=new AffineTransform();
        OldGTM.setTransform(engine.GTM);
        double OldAngle=engine.tmpAngle;
        // tmpAngle accumulates rotation down the nesting chain; writeParagraph reads it to write
        // the text angle.
        if((bg.TransProps!=null) && (bg.TransProps.Angle!=0.0))
          engine.tmpAngle+=bg.TransProps.Angle;

        try
        {
          engine.GTM.concatenate(SchemeEngine.GenTransform(bg));
          // Only top-level shapes refresh the object id; nested shapes keep the one set by their
          // root.
          if(root) currentObjId=scheme.objIDByShapeID(bg.ID);
          // Inside an insert the values are not recomputed, so every shape under the insert
          // carries the insert's own attribute values.
          if(!insertMode) currentAttValues=getAttValues(bg);
          if(bg instanceof PhxGraphicInsert) res=writeInsert((PhxGraphicInsert)bg);
          else if(bg instanceof GraphicBlock) res=writeBlock((GraphicBlock)bg);
          else if(bg instanceof Polygon) res=writePolygon((Polygon)bg);
          else if(bg instanceof Region) res=writeRegion((Region)bg);
          else if(bg instanceof Spline) res=writeSpline((Spline)bg);
          else if(bg instanceof Polyline) res=writePolyline((Polyline)bg, OldGTM);
          else if(bg instanceof Pie) res=writePie((Pie)bg);
          else if(bg instanceof Ellipse) res=writeEllipse((Ellipse)bg);
          else if(bg instanceof AttributeDef) res=writeAttributeDef((AttributeDef)bg);
          else if(bg instanceof AttributeRef) res=writeAttributeRef((AttributeRef)bg);
          else if(bg instanceof Paragraph) res=writeParagraph((Paragraph)bg);
          else if(bg instanceof Image) res=writeImage((Image)bg);
          else if(bg instanceof Rectangle) res=writeRectangle((Rectangle)bg);
          // Blocks get no MID row of their own; each written leaf shape gets one, matching its one
          // MIF object.
          if(res && !(bg instanceof GraphicBlock)) writeMidLine(bg.ID);          
          // Embedded text is written with the same root flag, under the transform this shape just
          // composed.
          if(bg.emText()) writeShape(bg.EmbeddedText, root);
        }
        finally
        {
          engine.GTM.setTransform(OldGTM);
          engine.tmpAngle=OldAngle;
          if(bg.TransProps!=null) {
            bg.TransProps.ScaleX=oldScaleX;
            bg.TransProps.ScaleY=oldScaleY;
          }
        }
        return res;
  }

  /**
   * parentGTM is the transform in effect before this shape's own transform was composed, used for
   * PointsWithJump.
   */
  private boolean writePolyline(Polyline bg, AffineTransform parentGTM) {
    int pCount=bg.Points!=null ? bg.Points.length/2 : 0;
    if(pCount<2) return false;
    double[] pts=this.engine.MulPoints(bg.Points);
    // Inside an insert, pen pattern -1 becomes 0. Outside an insert, a line whose actual primitive
    // id is positive is written with pattern 0 as given; other patterns go through
    // getActualPenPattern.
    int pPattern=(this.insertMode && (bg.PenPattern==-1)) ? 0 :
            bg.PenPattern;
    boolean isSpec=!this.insertMode && (this.engine.getActualPrimID(pPattern,
            bg.PrimID)>0);
    pPattern=isSpec ? 0 : this.engine.getActualPenPattern(pPattern);
    int[] pointsCounts=bg.PointsCounts;
    if((pointsCounts!=null) && (pointsCounts.length>0)) {
      // PointsWithJump holds the sub-lines back to back, already in the parent's coordinates, so
      // only the parent's transform applies. Each non-zero entry of PointsCounts slices off that
      // many points and writes them as a separate PLINE.
      double[] arr=SchemeEngine.MulPointsTM(parentGTM, bg.PointsWithJump);
      int bias=0;
      boolean first=true;
      for(int pointsCount: pointsCounts) {
        if(pointsCount==0) continue;
        // A MID row is written before every part after the first; it belongs to the previous part,
        // and writeShape adds the last part's row, so each PLINE gets one row. With counts
        // {3,0,2}, points 0 to 2 form one line, the zero is skipped, and points 3 to 4 form the
        // next.
        if(!first) writeMidLine(bg.ID);
        first=false;
        pCount=pointsCount;
        pts=new double[pCount*2];
        System.arraycopy(arr, bias, pts, 0, pCount*2);
        writePoly(bg, pts, 0, pCount, pPattern);
        bias+=pCount*2;
      }
    } else {
      // Without PointsCounts but with PointsWithJump, those points replace the ones already
      // transformed from Points, and pCount follows them.
      if(bg.PointsWithJump!=null) {
        pCount=bg.PointsWithJump.length/2;
        pts=SchemeEngine.MulPointsTM(parentGTM, bg.PointsWithJump);
      }
      writePoly(bg, pts, 0, pCount, pPattern);
    }
    return true;
  }
  
  /**
   * Writes a PLINE header, the points and a pen with the given pattern, which is not run through
   * getActualPenPattern again.
   */
  private boolean writePoly(BaseShape bg, double[] pts, int index, int count,
          int pPattern) {
    Color pColor=this.engine.getActualPColor(bg.pColor);
    double lWidth=this.engine.getActualLWidth(bg.lWidth);
    writeLine("PLINE "+count);
    writePoints(pts, index, count);
    writePen(lWidth, pPattern, pColor);
    return true;
  }
  
  private boolean writePoly(BaseShape bg, double[] pts, int index, int count) {
    int pPattern=this.engine.getActualPenPattern(bg.PenPattern);
    return writePoly(bg, pts, index, count, pPattern);
  }

  private boolean writeSpline(Spline bg) {
    double[] points=bg.calcPoints();
    int pCount=points!=null ? points.length/2 : 0;
    if(pCount<2) return false;
    double[] pts=this.engine.MulPoints(points);
    writePoly(bg, pts, 0, pCount);
    return true;
  }

  private boolean writePolygon(Polygon bg) {
    return writeAsPolygon(bg, this.engine.MulPoints(bg.Points), bg.Counts);
  }

  /**
   * counts null means one section holding every point. With several sections each count is clamped
   * to the points left: 10 points with counts {4,8} give sections of 4 and 6. With a single count
   * the section takes all points whatever that count says.
   */
  private boolean writeAsPolygon(BaseShape bg, double[] pts, int[] counts) {
    int pCount=pts!=null ? pts.length/2 : 0;
    if(pCount<2) return false;
    int sectCount=counts!=null ? counts.length : 1;
    int vCount=pCount;
    int counter=0;
    writeLine("REGION "+sectCount);
    for(int i=0; i<sectCount; ++i) {
      if(sectCount>1) vCount=(counter+counts[i]<=pCount) ? counts[i] :
              (pCount-counter);
      writeLine(Integer.toString(vCount));
      writePoints(pts, counter, vCount);
      counter+=vCount;
    }
    writeStyle(bg);
    return true;
  }
  
  /**
   * Each section's points come from calcPoints, and only sections with at least two points are
   * counted in the header.
   */
  private boolean writeRegion(Region bg) {
    int sectCount=bg.Counts!=null ? bg.Counts.length : 1;
    double[][] sects=new double[sectCount][];
    int validCount=0;
    for(int i=0; i<sectCount; ++i) {
      double[] points=bg.calcPoints(i);
      if((points!=null) && (points.length/2>=2)) {
        sects[i]=points;
        ++validCount;
      }
    }
    if(validCount==0) return false;
    writeLine("REGION "+validCount);
    for(int i=0; i<sectCount; ++i) {
      double[] points=sects[i];
      int pCount=points!=null ? points.length/2 : 0;
      // A section with fewer than 2 points is skipped, and the header count written above leaves
      // it out.
      if(pCount<2) continue;
      double[] pts=this.engine.MulPoints(points);
      writeLine(Integer.toString(pCount));
      writePoints(pts, 0, pCount);
    }
    writeStyle(bg);
    return true;
  }
  
  /**
   * When checkRect accepts the four transformed corners, a RECT is written from corner 0 and the x
   * of corner 1 and y of corner 2; otherwise the corners go out as a one-section region.
   */
  private boolean writeRectangle(Rectangle bg) {
    double[] points=bg.getRectPoints();
    double[] pts=this.engine.MulPoints(points);
    if(SchemeEngine.checkRect(pts[0], pts[1], pts[2], pts[3], pts[4], pts[5],
            pts[6], pts[7])) {
      String rectLine="RECT "+pts[0]+" "+(-pts[1])+" "+pts[2]+
              " "+(-pts[5]);
      writeLine(rectLine);
      writeStyle(bg);
      return true;
    } else {
      return writeAsPolygon(bg, pts, null);
    }
  }

  /**
   * An image is exported only as its frame, using the rectangle logic.
   */
  private boolean writeImage(Image bg) {
    return writeRectangle(bg);
  }
  
  /**
   * When checkRect rejects the transformed corners, the ellipse is rebuilt as a polygon from
   * SidesToEllipse with bg.Slices, transformed, and written as a region.
   */
  private boolean writeEllipse(Ellipse bg) {
    double[] points=bg.getRectPoints();
    double[] pts=this.engine.MulPoints(points);
    if(SchemeEngine.checkRect(pts[0], pts[1], pts[2], pts[3], pts[4], pts[5],
            pts[6], pts[7])) {
      String ellipseLine="ELLIPSE "+pts[0]+" "+(-pts[1])+" "+pts[2]+
              " "+(-pts[5]);
      writeLine(ellipseLine);
      writeStyle(bg);
      return true;
    } else {
      points=SchemeEngine.SidesToEllipse(bg.SideX, bg.SideY, bg.Slices);
      pts=this.engine.MulPoints(points);
      return writeAsPolygon(bg, pts, null);
    }
  }
  
  private boolean writePie(Pie bg) {
    byte pieType=bg.PieType;
    // Angles are converted from radians to degrees and mirrored to match the negated y axis;
    // StartAngle pi/2 gives 360-90 = 270.
    double startAngle=360-180*bg.StartAngle/Math.PI;
    double endAngle=360-180*bg.EndAngle/Math.PI;
    double[] points=bg.getRectPoints();
    double[] pts=this.engine.MulPoints(points);
    // Only pie type 0 with a rectangle accepted by checkRect becomes an ARC with a pen and no
    // brush; other cases are built from SidesToPie points.
    if((pieType==0) && SchemeEngine.checkRect(pts[0], pts[1], pts[2], pts[3], pts[4],
            pts[5], pts[6], pts[7])) {
      String arcLine="ARC "+pts[0]+" "+(-pts[1])+" "+pts[2]+" "+(-pts[5]);
      writeLine(arcLine);
      writeLine(String.valueOf(startAngle)+" "+endAngle);
      writePenStyle(bg);
      return true;
    } else {
      double sideX=Math.abs(bg.SideX);
      double sideY=Math.abs(bg.SideY);
      points=SchemeEngine.SidesToPie(sideX, sideY, bg.Slices+1, pieType,
              bg.StartAngle, bg.EndAngle);
      int pCount=points.length/2;
      // The generated points are mirrored in y before transforming, and type 0 then stays an open
      // PLINE while other types are closed into a region.
      for(int i=0; i<pCount; ++i) {
        int idx=2*i+1;
        points[idx]=-points[idx];
      }
      pts=this.engine.MulPoints(points);
      if(pieType==0) {
        return writePoly(bg, pts, 0, pCount);
      } else {
        return writeAsPolygon(bg, pts, null);
      }
    }
  }

  /**
   * Writes TEXT with the joined lines, a bounding box, the first line's font, the alignment and
   * the accumulated angle; no lines or empty text write nothing.
   */
  private boolean writeParagraph(Paragraph bg) {
    if((bg.Lines==null) || bg.Lines.isEmpty()) return false;
    String text=getText(bg);
    if(text.isEmpty()) return false;
    writeLine("TEXT \""+text+"\"");
    double w=Math.abs(bg.SideX);
    double h=Math.abs(bg.SideY);
    double xl=-0.5*w;
    double yt=-0.5*h;
    double xPropCenterX=(bg.TransProps==null) ? 0.0 :
            bg.TransProps.CenterX;
    double xPropCenterY=(bg.TransProps==null) ? 0.0 :
            bg.TransProps.CenterY;
    double xPropScaleX=(bg.TransProps==null) ? 1.0 :
            bg.TransProps.ScaleX;
    double xPropScaleY=(bg.TransProps==null) ? 1.0 :
            bg.TransProps.ScaleY;
    // The box's top-left corner is shifted by the transform centre times the absolute scale and
    // then transformed, while width and height are added untransformed.
    xl-=xPropCenterX*Math.abs(xPropScaleX);
    yt+=xPropCenterY*Math.abs(xPropScaleY);
    double[] points=new double[2];
    points[0]=xl; points[1]=yt;
    double[] pts=this.engine.MulPoints(points);
    String boundsStr=String.valueOf(pts[0])+" "+(-pts[1])+" "+(pts[0]+w)+
            " "+(-pts[1]-h);
    writeLine(boundsStr);
    RectTextLine line=(RectTextLine)bg.Lines.get(0);
    // The font comes from the first line only; an empty name falls back to Arial and a negative
    // size is written as 0.
    String fontName=((line.FontName==null) || line.FontName.isEmpty()) ?
            "Arial" : line.FontName.trim();
    Color fontColor=this.engine.getActualFontColor(line.FontColor);
    String fontStr="FONT (\""+fontName+"\","+line.FontStyle+","+
            Math.max(line.FontSize, 0)+","+getColor(fontColor)+")";
    writeLine(fontStr);
    // Align 1 and 2 add a justification line; any other value adds none.
    if(bg.Align==1) writeLine(" Justify Right");
    else if(bg.Align==2) writeLine(" Justify Center");
    // For an accumulated angle of 30 the line is Angle 330.0.
    if(this.engine.tmpAngle!=0.0)
      writeLine("Angle "+(360.0-this.engine.tmpAngle));
    return true;
  }
  
  /**
   * Lines are joined with a backslash followed by n, two characters, and double quotes are
   * doubled; lines A and B"C give A\nB""C.
   */
  private String getText(Paragraph bg) {
    if((bg.Lines==null) || bg.Lines.isEmpty()) return "";
    int count=bg.Lines.size();
    StringBuilder text=new StringBuilder();
    for(int i=0; i<count; ++i) {
      if(i>0) text.append("\\n");
      RectTextLine line=(RectTextLine)bg.Lines.get(i);
      text.append((line.Text!=null) ? line.Text : "");
    }
    return text.toString().replace("\"", "\"\"");
  }
  
  private boolean writeAttributeDef(AttributeDef bg) {
    if(bg.invisible()) return false;
    return writeParagraph(bg);
  }
  
  private boolean writeAttributeRef(AttributeRef bg) {
    if(bg.invisible()) return false;
    return writeParagraph(bg);
  }
  
  /**
   * Returns true if any child wrote. Inside an insert the block's attribute children are skipped,
   * and writeInsert writes the insert's own attributes instead.
   */
  private boolean writeBlock(GraphicBlock block) {
    if((block.Objects==null) || block.Objects.isEmpty()) return false;
    boolean res=false;
    int count=block.Objects.size();
    for(int i=0; i<count; ++i) {
      BaseGraphic bg=block.Objects.get(i); if(bg==null) continue;
      if(insertMode && ((block.Objects.get(i) instanceof AttributeRef) ||
              (block.Objects.get(i) instanceof AttributeDef))) continue;
      if(writeShape(bg, false)) res=true;
    }
    return res;
  }

  /**
   * Writes the library primitive's block, or the insert's internal block when it has one, under
   * the insert's transform, then writes the insert's visible attributes.
   */
  private boolean writeInsert(PhxGraphicInsert insert) {
    Primitive prim=scheme.findPrimInLibsById(insert.SourceID, insert.LibID);
    if((prim==null) || (prim.BG==null)) return false;
    GraphicBlock block=(GraphicBlock)prim.BG;
    if(insert.getInternalPrimGraphicBlock()!=null)
      block=insert.getInternalPrimGraphicBlock();
    if((block==null) || (block.Objects==null) || block.Objects.isEmpty())
      return false;
    // insertMode is restored in finally, because nested writeShape calls rely on it.
    boolean oldInsertMode=this.insertMode;
    this.insertMode=true;
    boolean res;
    try {
      res=writeBlock(block);
      int attCount=insert.Attributes!=null ? insert.Attributes.size() : 0;
      for(int i=0; i<attCount; ++i) {
        Attribute att=(Attribute)insert.Attributes.get(i);
        if((att==null) || att.invisible()) continue;
        // Inscribed attributes are fitted to the block. When that widens them, their transform
        // centre and origin are reset so the text is centred, with the origin divided by the
        // insert's scale.
        if(att.Inscribe) {
          if(att.getEngine()==null) att.setEngine(this.engine);
          double oldSideX=att.SideX;
          att.setInscribeExt(block, true, false, false);
          if(oldSideX<att.SideX) {
            double scaleX=(insert.TransProps==null) ? 1.0 :
                    insert.TransProps.ScaleX;
            double scaleY=(insert.TransProps==null) ? 1.0 :
                    insert.TransProps.ScaleY;
            double attCenterX=att.SideX*0.5;
            double attCenterY=att.SideY*0.5;
            if(att.TransProps!=null) {
              att.TransProps.CenterX=attCenterX;
              att.TransProps.CenterY=attCenterY;
            }
            att.OrgX=-attCenterX/scaleX;
            att.OrgY=-attCenterY/scaleY;
          }
        }
        if(writeShape(att, false)) res=true;
      }
    } finally {
      this.insertMode=oldInsertMode;
    }
    return res;
  }

  public void setStateHost(ServerSideHost host) {
    this.stateHost=host;
  }

  /**
   * Each state helper does nothing when no host is set.
   */
  private void putStateCaption(String caption) throws Exception {
    if(stateHost==null) return;
    stateHost.putRequestStateCaption(caption);
  }

  private void putStateText(String value) throws Exception {
    if(stateHost==null) return;
    stateHost.putRequestStateText(value);
  }

  private void putStateInstruction(String value) throws Exception {
    if(stateHost==null) return;
    stateHost.putRequestStateInstruction(value);
  }

  /**
   * Unlike the other helpers, a failure here is logged and not passed on to the caller.
   */
  private void putStateLog(String value) {
    if(stateHost==null) return;
    try {
      stateHost.putRequestStateLog(value);
    } catch(Exception ex) {
      Core.logger.error("", ex);
    }
  }

  private void putStateProgressMin(int value) throws Exception {
    if(stateHost==null) return;
    stateHost.putRequestStateProgressMin(value);
  }

  private void putStateProgressMax(int value) throws Exception {
    if(stateHost==null) return;
    stateHost.putRequestStateProgressMax(value);
  }

  private void putStateProgressPosition(int value) throws Exception {
    if(stateHost==null) return;
    stateHost.putRequestStateProgressPosition(value);
  }
}
