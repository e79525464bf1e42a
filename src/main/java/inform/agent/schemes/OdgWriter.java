/*
 * Turns a scheme into an OpenDocument drawing. The inherited writeScheme walks the shapes and
 * calls the overridden path, text and image. These append drawing elements to the inherited out
 * buffer and register what they use: shape and text styles in autoStyles, dashes, gradients and
 * hatch bitmaps in officeStyles, and picture bytes in pictures. saveToStream then wraps the buffer
 * with page layout, layer list and styles, either as one XML document or as a zip package.
 */
package inform.agent.schemes;

import inform.agent.db.connect.ConnectionManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Экспорт чертежа в документ OpenDocument Drawing: ODG (zip-пакет) или FODG (плоский XML).
 *
 * The shapes are walked as SvgWriter walks them and written on one page as the OdgReader reads
 * them back: outlines and areas as draw:path (svg:d in whole 1/100 mm inside the shape's box,
 * lengths in cm), text lines as text frames, pictures as image frames; every shape names its
 * layer, and the layers are listed in the master styles. Fills, dashes and hatches become styles
 * of the document (hatches as 16 x 16 cell bitmaps).
 */
public class OdgWriter extends SvgWriter {

  /**
   * Namespace declarations and the ODF version put on every root element, in the flat document and
   * in each XML part of the package.
   */
  private static final String NS = " xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
      + " xmlns:style=\"urn:oasis:names:tc:opendocument:xmlns:style:1.0\""
      + " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\""
      + " xmlns:draw=\"urn:oasis:names:tc:opendocument:xmlns:drawing:1.0\""
      + " xmlns:fo=\"urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0\""
      + " xmlns:xlink=\"http://www.w3.org/1999/xlink\""
      + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
      + " xmlns:meta=\"urn:oasis:names:tc:opendocument:xmlns:meta:1.0\""
      + " xmlns:svg=\"urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0\""
      + " xmlns:config=\"urn:oasis:names:tc:opendocument:xmlns:config:1.0\""
      + " office:version=\"1.2\"";
  private static final String MIME = "application/vnd.oasis.opendocument.graphics";
  /**
   * Splits svg path data into command letters and plain or negative decimals; separators fall
   * away, so "M10,-5.5 L3 4" gives M, 10, -5.5, L, 3, 4.
   */
  private static final Pattern PATH_TOKEN = Pattern.compile("[A-Za-z]|-?[0-9.]+");
  private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

  private boolean flat;
  private final StringBuilder autoStyles = new StringBuilder();     // стили фигур и текста
  private final StringBuilder officeStyles = new StringBuilder();   // штрихи, градиенты, растры
  /**
   * Maps a style's key to its name for automatic styles, office styles and hatch bitmaps alike. A
   * new name takes the map size plus one, so numbers never repeat across prefixes.
   */
  private final Map<String, String> styleNames = new LinkedHashMap<>();
  private final Map<String, byte[]> pictures = new LinkedHashMap<>();

  public OdgWriter(Scheme scheme) {
    super(scheme);
  }

  /**
   * flat is set before writeScheme because the shapes written during it call picture, which reads
   * it. The page and master parts are built afterwards, once every style is known.
   */
  public void saveToStream(ConnectionManager dbMgr, OutputStream out, boolean flat) throws Exception {
    this.flat = flat;
    writeScheme(dbMgr, flat ? "FODG" : "ODG");

    // Sizes are in millimetres: a 297 x 210 scheme gives a 29.7 x 21 cm page, landscape since the
    // width is larger; equal sides give portrait.
    double w = scheme.getSchemeWidth(), h = scheme.getSchemeHeight();
    String pageLayout = "<style:page-layout style:name=\"PM1\"><style:page-layout-properties fo:margin-top=\"0cm\" fo:margin-bottom=\"0cm\""
        + " fo:margin-left=\"0cm\" fo:margin-right=\"0cm\" fo:page-width=\"" + cm(w) + "\" fo:page-height=\"" + cm(h) + "\""
        + " style:print-orientation=\"" + (w > h ? "landscape" : "portrait") + "\"/></style:page-layout>";
    Color bk = backgroundColor();
    String pageStyle = "<style:style style:name=\"Mdp1\" style:family=\"drawing-page\"><style:drawing-page-properties draw:fill=\""
        + (bk == null ? "none\"" : "solid\" draw:fill-color=\"" + color(bk) + "\"") + "/></style:style>";
    // Each layer is listed under the same layerName text the shapes put in draw:layer; hidden
    // layers get display none.
    StringBuilder master = new StringBuilder("<office:master-styles><draw:layer-set>");
    for (PhxLayer l : layers)
      master.append("<draw:layer draw:name=\"").append(xml(layerName(l))).append('"').append(l.Visible ? "" : " draw:display=\"none\"").append("/>");
    master.append("</draw:layer-set><style:master-page style:name=\"Default\" style:page-layout-name=\"PM1\" draw:style-name=\"Mdp1\"/></office:master-styles>");
    StringBuilder body = new StringBuilder("<office:body><office:drawing><draw:page draw:name=\"")
        .append(xml(exportPage == null || exportPage.getCaption() == null ? "page1" : exportPage.getCaption()))
        .append("\" draw:master-page-name=\"Default\">\n");
    body.append(this.out);
    body.append("</draw:page></office:drawing></office:body>");
    String meta = "<office:meta><meta:generator>inform.agent</meta:generator></office:meta>";
    String settings = "<office:settings/>";

    String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
    // A flat document holds everything in one root, with the page layout and page style among the
    // shape styles in its automatic styles.
    if (flat) {
      String doc = head + "<office:document" + NS + " office:mimetype=\"" + MIME + "\">" + meta + settings
          + "<office:styles>" + officeStyles + "</office:styles>"
          + "<office:automatic-styles>" + pageLayout + pageStyle + autoStyles + "</office:automatic-styles>"
          + master + body + "</office:document>";
      out.write(doc.getBytes(StandardCharsets.UTF_8));
      out.flush();
    } else {
      ZipOutputStream zip = new ZipOutputStream(out);
      // mimetype - первый и несжатый элемент пакета
      byte[] mime = MIME.getBytes(StandardCharsets.US_ASCII);
      // A STORED entry needs its size and CRC before putNextEntry, or ZipOutputStream refuses it.
      ZipEntry entry = new ZipEntry("mimetype");
      entry.setMethod(ZipEntry.STORED);
      entry.setSize(mime.length);
      CRC32 crc = new CRC32();
      crc.update(mime);
      entry.setCrc(crc.getValue());
      zip.putNextEntry(entry);
      zip.write(mime);
      zip.closeEntry();

      // The manifest lists the package root with the drawing type, the four XML parts, and every
      // picture with the type mimeOf finds in its bytes.
      StringBuilder manifest = new StringBuilder(head).append("<manifest:manifest xmlns:manifest=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\" manifest:version=\"1.2\">")
          .append("<manifest:file-entry manifest:full-path=\"/\" manifest:version=\"1.2\" manifest:media-type=\"").append(MIME).append("\"/>");
      for (String part : new String[] {"content.xml", "styles.xml", "meta.xml", "settings.xml"})
        manifest.append("<manifest:file-entry manifest:full-path=\"").append(part).append("\" manifest:media-type=\"text/xml\"/>");
      for (String name : pictures.keySet())
        manifest.append("<manifest:file-entry manifest:full-path=\"").append(name).append("\" manifest:media-type=\"").append(mimeOf(pictures.get(name))).append("\"/>");
      manifest.append("</manifest:manifest>");

      putEntry(zip, "META-INF/manifest.xml", manifest.toString().getBytes(StandardCharsets.UTF_8));
      // Shape and text styles go to content.xml with the page. The page layout PM1, page style
      // Mdp1 and the master page that names them go together to styles.xml.
      putEntry(zip, "content.xml", (head + "<office:document-content" + NS + "><office:automatic-styles>" + autoStyles
          + "</office:automatic-styles>" + body + "</office:document-content>").getBytes(StandardCharsets.UTF_8));
      putEntry(zip, "styles.xml", (head + "<office:document-styles" + NS + "><office:styles>" + officeStyles + "</office:styles>"
          + "<office:automatic-styles>" + pageLayout + pageStyle + "</office:automatic-styles>" + master
          + "</office:document-styles>").getBytes(StandardCharsets.UTF_8));
      putEntry(zip, "meta.xml", (head + "<office:document-meta" + NS + ">" + meta + "</office:document-meta>").getBytes(StandardCharsets.UTF_8));
      putEntry(zip, "settings.xml", (head + "<office:document-settings" + NS + ">" + settings + "</office:document-settings>").getBytes(StandardCharsets.UTF_8));
      for (Map.Entry<String, byte[]> e : pictures.entrySet())
        putEntry(zip, e.getKey(), e.getValue());
      zip.finish();
      zip.flush();
    }
    putStateProgressPosition(scheme.SortShapes.size());
    putStateText("Статус: " + (flat ? "FODG" : "ODG") + "-файл сформирован");
  }

  private static void putEntry(ZipOutputStream zip, String name, byte[] data) throws Exception {
    zip.putNextEntry(new ZipEntry(name));
    zip.write(data);
    zip.closeEntry();
  }

  /**
   * Only data starting with the JPEG bytes FF D8 counts as JPEG; any other data, and data of two
   * bytes or fewer, is taken as PNG.
   */
  private static String mimeOf(byte[] data) {
    return data.length > 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8 ? "image/jpeg" : "image/png";
  }

  /**
   * A length in millimetres written in centimetres, the unit the OdgReader reads.
   */
  private static String cm(double mm) {
    return n(mm / 10) + "cm";
  }

  private double ox() {
    return scheme.getSchemeLeft();
  }

  private double oy() {
    return scheme.getSchemeTop();
  }

  /**
   * The name of an automatic style with the given family and properties, made once per distinct
   * set of properties.
   */
  private String autoStyle(String family, String prefix, String properties) {
    String key = family + properties;
    String name = styleNames.get(key);
    if (name == null) {
      name = prefix + (styleNames.size() + 1);
      styleNames.put(key, name);
      autoStyles.append("<style:style style:name=\"").append(name).append("\" style:family=\"").append(family).append("\">")
          .append(properties).append("</style:style>\n");
    }
    return name;
  }

  /**
   * Nothing to switch here, since path, text and image each write the current layer's name on
   * their own element.
   */
  @Override
  protected void layerChanged(PhxLayer next) {
    // слой указывается у каждой фигуры
  }

  /**
   * A picture of the document: its file name in Pictures/ of the package, or null in a flat
   * document, whose pictures are written inline.
   */
  private String picture(byte[] data) {
    // Each call adds an entry, even for bytes added before; the number is the count plus one, so a
    // second picture that is a JPEG becomes Pictures/image2.jpg.
    if (flat)
      return null;
    String name = "Pictures/image" + (pictures.size() + 1) + (mimeOf(data).equals("image/jpeg") ? ".jpg" : ".png");
    pictures.put(name, data);
    return name;
  }

  /**
   * Cap code 1 gives round, 2 square, others the default, and negative widths become 0. Opacities
   * below 1 become percentages, 0.5 giving n(50)%. pattern 2 to 9999 selects a hatch bitmap tiled
   * at 16 points, 16 x 25.4 / 72 = 5.644 mm. Above 10000 gives a gradient, and 0, 1, 10000 or
   * negatives a solid fill. Fill opacity is written only when there is a fill.
   */
  private String graphicStyle(Style st) throws Exception {
    StringBuilder p = new StringBuilder("<style:graphic-properties");
    if (st.stroke == null)
      p.append(" draw:stroke=\"none\"");
    else {
      p.append(" draw:stroke=\"").append(st.dash != null ? "dash" : "solid").append("\" svg:stroke-color=\"").append(color(st.stroke))
          .append("\" svg:stroke-width=\"").append(cm(Math.max(st.width, 0))).append('"');
      if (st.dash != null)
        p.append(" draw:stroke-dash=\"").append(strokeDash(st.dash)).append('"');
      if (st.cap == 1)
        p.append(" svg:stroke-linecap=\"round\"");
      else if (st.cap == 2)
        p.append(" svg:stroke-linecap=\"square\"");
      if (st.strokeOpacity < 1)
        p.append(" svg:stroke-opacity=\"").append(n(st.strokeOpacity * 100)).append("%\"");
    }
    if (st.fill == null)
      p.append(" draw:fill=\"none\"");
    else if (st.pattern > 1 && st.pattern < 10000)
      p.append(" draw:fill=\"bitmap\" draw:fill-image-name=\"").append(hatchImage(st)).append("\" style:repeat=\"repeat\"")
          .append(" draw:fill-image-width=\"").append(cm(16 * 25.4 / 72)).append("\" draw:fill-image-height=\"").append(cm(16 * 25.4 / 72)).append('"');
    else if (st.pattern > 10000)
      p.append(" draw:fill=\"gradient\" draw:fill-gradient-name=\"").append(gradient(st)).append('"');
    else
      p.append(" draw:fill=\"solid\" draw:fill-color=\"").append(color(st.fill)).append('"');
    if (st.fill != null && st.fillOpacity < 1)
      p.append(" draw:opacity=\"").append(n(st.fillOpacity * 100)).append("%\"");
    p.append("/>");
    return autoStyle("graphic", "gr", p.toString());
  }

  /**
   * A dash of the document: the first dash and gap of the pattern, and its second dash when it
   * differs from the first.
   */
  private String strokeDash(float[] dash) {
    // dash must hold at least one value, in millimetres. [2, 1] gives dots1 2 mm and distance 1
    // mm, and [2] uses 2 for the gap too. [3, 1, 1, 1] adds dots2 of 1 mm since 1 differs from 3.
    double d1 = dash[0], gap = dash.length > 1 ? dash[1] : dash[0];
    double d2 = dash.length > 2 && dash[2] != dash[0] ? dash[2] : 0;
    String def = " draw:style=\"rect\" draw:dots1=\"1\" draw:dots1-length=\"" + cm(d1) + "\""
        + (d2 > 0 ? " draw:dots2=\"1\" draw:dots2-length=\"" + cm(d2) + "\"" : "") + " draw:distance=\"" + cm(gap) + "\"";
    return officeStyle("draw:stroke-dash", "Dash_", def, "");
  }

  private String officeStyle(String element, String prefix, String attributes, String content) {
    String key = element + attributes + content.hashCode();
    String name = styleNames.get(key);
    if (name == null) {
      name = prefix + (styleNames.size() + 1);
      styleNames.put(key, name);
      officeStyles.append('<').append(element).append(" draw:name=\"").append(name).append('"').append(attributes)
          .append(content.isEmpty() ? "/>" : ">" + content + "</" + element + ">").append('\n');
    }
    return name;
  }

  /**
   * The brush code's gradient; the angle follows the direction PdfWriter gives the code.
   */
  private String gradient(Style st) {
    // A missing background colour counts as white. Codes 10019 and 10020 give radial gradients,
    // 10019 from the background colour to the brush colour and 10020 the other way.
    int p = st.pattern;
    Color c1 = st.fill, c2 = st.bkColor != null ? st.bkColor : Color.WHITE;
    if (p == 10019 || p == 10020)
      return officeStyle("draw:gradient", "Gradient_", " draw:style=\"radial\" draw:cx=\"50%\" draw:cy=\"50%\" draw:start-color=\""
          + color(p == 10019 ? c2 : c1) + "\" draw:end-color=\"" + color(p == 10019 ? c1 : c2) + "\" draw:border=\"0%\"", "");
    boolean fromBrush = p == 10001 || p == 10003 || p == 10005 || p == 10008;
    double dx = 1, dy = 1;
    switch (p) {
      case 10001: case 10002: case 10011: case 10012:
        dy = 0;
        break;
      case 10003: case 10004: case 10013: case 10014:
        dx = 0;
        break;
      case 10005: case 10006:
        dx = -1;
        break;
    }
    // The angle is in tenths of a degree from atan2(dx, dy). Codes left at 1, 1 give 450, dy 0
    // gives 900 and dx 0 gives 0. dx -1 gives -450, which becomes 3150 by adding 3600.
    long angle = Math.round(Math.toDegrees(Math.atan2(dx, dy)) * 10);
    if (angle < 0)
      angle += 3600;
    return officeStyle("draw:gradient", "Gradient_", " draw:style=\"linear\" draw:start-color=\"" + color(fromBrush ? c1 : c2)
        + "\" draw:end-color=\"" + color(fromBrush ? c2 : c1) + "\" draw:angle=\"" + angle + "\" draw:border=\"0%\"", "");
  }

  /**
   * The hatch as a bitmap: PdfWriter's 16 x 16 cell pattern in the brush colour over the
   * background colour.
   */
  private String hatchImage(Style st) throws Exception {
    String cells = PdfWriter.getPatternStringById(st.pattern);
    Color bk = st.bkColor != null ? st.bkColor : Color.WHITE;
    BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
    // The pattern is read column by column: idx is x times 16 plus y, so character 17 is pixel (1,
    // 1), and an X there takes the brush colour; a missing pattern leaves every pixel in the
    // background.
    for (int x = 0, idx = 0; x < 16; x++)
      for (int y = 0; y < 16; y++, idx++)
        img.setRGB(x, y, (cells != null && cells.charAt(idx) == 'X' ? st.fill : bk).getRGB());
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(img, "png", png);
    byte[] data = png.toByteArray();
    // The PNG's base64 text is the key, so equal hatches share one Bitmap_ style and one picture;
    // a flat document embeds that same text as binary data.
    String key = Base64.getEncoder().encodeToString(data);
    String name = styleNames.get(key);
    if (name == null) {
      String file = picture(data);
      name = officeStyle("draw:fill-image", "Bitmap_", file == null ? "" : " xlink:href=\"" + file + "\" xlink:type=\"simple\" xlink:show=\"embed\" xlink:actuate=\"onLoad\"",
          file == null ? "<office:binary-data>" + key + "</office:binary-data>" : "");
      styleNames.put(key, name);
    }
    return name;
  }

  /**
   * Expects numbers only as x y pairs in scheme millimetres. Each pair is moved to the page origin
   * and scaled to 1/100 mm. The bounding box, floored and ceiled and at least 1 wide and high,
   * becomes the frame and the viewBox, and svg:d holds rounded offsets from its top-left corner.
   */
  @Override
  protected void path(String d, Style st) throws Exception {
    if (d.isEmpty())
      return;
    List<String> tokens = new ArrayList<>();
    Matcher m = PATH_TOKEN.matcher(d);
    while (m.find())
      tokens.add(m.group());
    double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
    List<double[]> pairs = new ArrayList<>();
    for (int i = 0; i < tokens.size(); i++) {
      if (Character.isLetter(tokens.get(i).charAt(0)))
        continue;
      double x = (Double.parseDouble(tokens.get(i)) - ox()) * 100, y = (Double.parseDouble(tokens.get(++i)) - oy()) * 100;
      pairs.add(new double[] {x, y});
      minX = Math.min(minX, x);
      minY = Math.min(minY, y);
      maxX = Math.max(maxX, x);
      maxY = Math.max(maxY, y);
    }
    if (pairs.isEmpty())
      return;
    // Trace: points (1.234, 2) and (3, 2) from the scheme's left and top give x 123.4 and 300, y
    // 200. That is left 123, top 200, width 177, height 1, and the points become 0 0 and 177 0.
    long left = (long) Math.floor(minX), top = (long) Math.floor(minY);
    long width = Math.max(1, (long) Math.ceil(maxX) - left), height = Math.max(1, (long) Math.ceil(maxY) - top);
    StringBuilder svgD = new StringBuilder();
    int k = 0;
    // Second pass: k counts numbers, an even k writes pair k/2 and an odd k skips the y already
    // written with it.
    for (String t : tokens) {
      if (Character.isLetter(t.charAt(0)))
        svgD.append(svgD.length() == 0 ? "" : " ").append(t);
      else if (k % 2 == 0) {
        double[] xy = pairs.get(k / 2);
        svgD.append(' ').append(Math.round(xy[0]) - left).append(' ').append(Math.round(xy[1]) - top);
        k++;
      } else
        k++;
    }
    out.append("<draw:path draw:style-name=\"").append(graphicStyle(st)).append("\" draw:layer=\"").append(xml(layerName(layer)))
        .append("\" svg:x=\"").append(cm(left / 100.0)).append("\" svg:y=\"").append(cm(top / 100.0))
        .append("\" svg:width=\"").append(cm(width / 100.0)).append("\" svg:height=\"").append(cm(height / 100.0))
        .append("\" svg:viewBox=\"0 0 ").append(width).append(' ').append(height).append("\" svg:d=\"").append(svgD).append("\"/>\n");
  }

  /**
   * The point where a frame of size w x h whose top-left corner lies at (dx, dy) from (x, y) in
   * a frame turned by angle degrees ends up, as the position attributes of an ODF frame.
   */
  private String position(double x, double y, double dx, double dy, double w, double h, double angle) {
    double a = Math.toRadians(angle), cos = Math.cos(a), sin = Math.sin(a);
    double px = x + dx * cos - dy * sin - ox(), py = y + dx * sin + dy * cos - oy();
    String size = " svg:width=\"" + cm(w) + "\" svg:height=\"" + cm(h) + "\"";
    if (Math.abs(angle) < 1e-9)
      return size + " svg:x=\"" + cm(px) + "\" svg:y=\"" + cm(py) + "\"";
    return size + " draw:transform=\"rotate (" + String.format(Locale.ROOT, "%.6f", -a) + ") translate (" + cm(px) + " " + cm(py) + ")\"";
  }

  /**
   * Each span is measured at font size 100 and scaled, so a 50-unit string at size 4 adds 2 mm,
   * plus its offset. Sizes go from millimetres to points, 4 mm giving about 11.34 pt. Style bits:
   * 1 bold, 2 italic, 4 underline, 8 strike-through. ssScript 1 is subscript and 2 superscript,
   * and a span with an offset gets a tab before it.
   */
  @Override
  protected void text(double x, double y, double angle, double widthScale, int align, List<Span> spans, double opacity) throws Exception {
    double width = 0, size = 0;
    StringBuilder p = new StringBuilder();
    for (Span s : spans) {
      int fontStyle = ((s.style & 1) != 0 ? Font.BOLD : 0) | ((s.style & 2) != 0 ? Font.ITALIC : 0);
      width += s.dx + new Font(s.font, fontStyle, 100).getStringBounds(s.text, FRC).getWidth() / 100 * s.size;
      size = Math.max(size, s.size);
      String props = "<style:text-properties fo:font-family=\"" + xml(s.font) + "\" fo:font-size=\"" + n(s.size * 72 / 25.4) + "pt\""
          + " fo:color=\"" + color(s.color) + "\""
          + ((s.style & 1) != 0 ? " fo:font-weight=\"bold\"" : "") + ((s.style & 2) != 0 ? " fo:font-style=\"italic\"" : "")
          + ((s.style & 4) != 0 ? " style:text-underline-style=\"solid\"" : "") + ((s.style & 8) != 0 ? " style:text-line-through-style=\"solid\"" : "")
          + (s.ssScript == 1 ? " style:text-position=\"sub 58%\"" : s.ssScript == 2 ? " style:text-position=\"super 58%\"" : "") + "/>";
      if (s.dx != 0)
        p.append("<text:tab/>");
      p.append("<text:span text:style-name=\"").append(autoStyle("text", "T", props)).append("\">").append(xml(s.text)).append("</text:span>");
    }
    // A widthScale of 0 or less leaves the measured width. align 1 shifts the frame left by the
    // whole width, 2 by half, others not at all. Its top lies the largest size above y, and its
    // height is 1.2 times that size.
    width *= widthScale > 0 ? widthScale : 1;
    double shift = align == 1 ? width : align == 2 ? width / 2 : 0;
    String frameStyle = autoStyle("graphic", "gr", "<style:graphic-properties draw:stroke=\"none\" draw:fill=\"none\" draw:auto-grow-width=\"false\""
        + " draw:auto-grow-height=\"false\" fo:padding-top=\"0cm\" fo:padding-bottom=\"0cm\" fo:padding-left=\"0cm\" fo:padding-right=\"0cm\""
        + " draw:textarea-vertical-align=\"top\" fo:wrap-option=\"no-wrap\"/>");
    String paraStyle = autoStyle("paragraph", "P", "<style:paragraph-properties fo:text-align=\"start\"/>");
    out.append("<draw:frame draw:style-name=\"").append(frameStyle).append("\" draw:layer=\"").append(xml(layerName(layer))).append('"')
        .append(position(x, y, -shift, -size, width, size * 1.2, angle))
        .append("><draw:text-box><text:p text:style-name=\"").append(paraStyle).append("\">").append(p).append("</text:p></draw:text-box></draw:frame>\n");
  }

  @Override
  protected void image(byte[] data, String mime, double x, double y, double w, double h, double angle, double opacity) throws Exception {
    // In a flat document picture returns null and the bytes go inline as base64; in a package the
    // frame links the file. The given mime is written as is, while the file name comes from
    // mimeOf.
    String file = picture(data);
    String style = autoStyle("graphic", "gr", "<style:graphic-properties draw:stroke=\"none\" draw:fill=\"none\""
        + (opacity < 1 ? " draw:image-opacity=\"" + n(opacity * 100) + "%\"" : "") + "/>");
    out.append("<draw:frame draw:style-name=\"").append(style).append("\" draw:layer=\"").append(xml(layerName(layer))).append('"')
        .append(position(x, y, 0, 0, w, h, angle)).append('>');
    if (file != null)
      out.append("<draw:image xlink:href=\"").append(file).append("\" xlink:type=\"simple\" xlink:show=\"embed\" xlink:actuate=\"onLoad\" draw:mime-type=\"")
          .append(mime).append("\"/>");
    else
      out.append("<draw:image draw:mime-type=\"").append(mime).append("\"><office:binary-data>").append(Base64.getEncoder().encodeToString(data))
          .append("</office:binary-data></draw:image>");
    out.append("</draw:frame>\n");
  }
}
