/*
 * Exposes a drawable ARGB image to Rhino scripts as a JavaScript object with width and height
 * properties and a set of drawing functions. One BufferedImage and the Graphics2D drawing into it
 * are shared by every call. Outlines, text and single pixels use currentColor and currentStroke,
 * while fills use currentPaint, which may be a solid colour or a gradient. Each draw method sets
 * the paint, colour or stroke it needs on g2d just before drawing, so no setter has to be called
 * in any particular order. Script colours are packed as ABGR, with alpha in the top byte and red
 * in the low byte. loadGraphics replaces the image with a node's decoded content, and getImage or
 * getImageFile encode the image through a file on disk.
 */
package inform.agent.scripts;

import inform.agent.Core;
import inform.agent.db.types.ValueCaster;
import inform.agent.scripts.metadata.MetadataLibrary;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class WebCanvas extends ScriptableObject {

  /**
   * Each name needs a matching public getter, getWidth or getHeight, which defineProperty locates
   * by name; there are no setters, so scripts can only read these.
   */
  private static final String[] availJSPropertiesNames = {
      "width",
      "height",
  };

  /**
   * Every name must match a public method of this class. The static ones with the (Context,
   * Scriptable, Object[], Function) signature receive the raw script argument array, which is how
   * they accept a variable number of arguments.
   */
  private static final String[] availJSFunctionsNames = {
      "getImage",
      "getTextWidth",
      "getTextHeight",
      "drawRect", "fillRect", "strokeRect",
      "setFillColor", "setFillGradient", "setStrokeColor", "loadGraphics", "setFont",
      "drawEllipse", "fillEllipse", "strokeEllipse",
      "strokePolyline",
      "drawImage",
      "drawText",
      "drawPolygon", "fillPolygon", "strokePolygon",
      "drawArc", "fillArc", "strokeArc",
      "setPixel"
  };

  /**
   * The defaults are opaque black for both strokes and fills, 12-point Arial Black and a one-pixel
   * BasicStroke. They reach g2d only when a draw method applies them.
   */
  public WebCanvas(Scriptable scope, int width, int height) {
    setParentScope(scope);
    for (String s : availJSPropertiesNames) {
      defineProperty(s, WebCanvas.class, 0);
    }
    defineFunctionProperties(availJSFunctionsNames, getClass(), 0);
    currentPaint = new Color(0, 0, 0, 255);
    currentColor = new Color(0, 0, 0, 255);
    currentFont = new Font("Arial Black", Font.PLAIN, 12);
    currentStroke = new BasicStroke();

    // A new TYPE_INT_ARGB image starts with every pixel zero, so the canvas begins fully
    // transparent.
    img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    g2d = img.createGraphics();
  }

  @Override
  public String getClassName() {
    return "WebCanvas";
  }

  BufferedImage img;
  Graphics2D g2d;
  Color currentColor;
  Paint currentPaint;
  Font currentFont;
  transient BasicStroke currentStroke;

  /**
   * nodeid is a double because script numbers arrive as doubles. If decoding fails or throws, the
   * old image is kept, but g2d is still rebuilt at the end. A loaded image brings its own size and
   * pixel type, so width and height can change after this call.
   */
  public void loadGraphics(double nodeid) {
    try {
      BinaryObject data = MetadataLibrary._getNodeContent(nodeid);

      File f = File.createTempFile("img", null);
      // Only the bare name is kept, so the stream below writes to that name resolved against the
      // working directory, not inside the temp directory.
      String filename = f.getName();
      try (FileOutputStream fileOutputStream = new FileOutputStream(filename);
          OutputStream output = new BufferedOutputStream(fileOutputStream)) {

        output.write(data.getInternalBuffer(), 0, data.getSize());

      } // try with resources закрывает OutputStream
      File ff = new File(filename);
      // ImageIO.read returns null when no registered reader recognises the bytes; that case is
      // only logged.
      BufferedImage loaded = ImageIO.read(ff);
      if (loaded != null) {
        img = loaded;
      } else {
        Core.logger.debug("Внимание: формат изображения узла " + nodeid + " не распознан");
      }
      // Two File objects are deleted because the created temp file and the file written under its
      // bare name are different paths.
      if (!f.delete()) {
        Core.logger.debug("Внимание: временный файл " + f.getName() + " не удалось удалить");
      }
      if (!ff.delete()) {
        Core.logger.debug("Внимание: временный файл " + ff.getName() + " не удалось удалить");
      }
    } catch (IOException ie) {
      ie.printStackTrace();
    }
    // Without this, g2d would keep drawing into the replaced image. The fresh Graphics2D has none
    // of the earlier settings, which the draw methods reapply anyway.
    g2d = img.createGraphics();
  }

  /**
   * getImageFile picks the file name and encodes the image; this method reads that file back whole
   * and then removes it.
   */
  public BinaryObject getImage(String format) throws Exception {
    byte[] data = null;
    try {
      String filename = getImageFile(format);
      File f = new File(filename);
      InputStream input = new BufferedInputStream(new FileInputStream(filename));
      data = new byte[(int) f.length()];
      try {
        int ln = input.read(data, 0, (int) f.length());
        // A single read call may return fewer bytes than the file holds, and that short read is
        // reported as an error rather than returning a truncated image.
        if (ln != f.length()) {
          throw new Exception("getImage не совпадает количество прочитанных(" + ln
              + ") байт с размером(" + f.length() + ") файла");
        }
      } finally { // обязательно закрываем
        input.close();
      }
      if (!f.delete()) {
        Core.logger.debug("Внимание: временный файл " + f.getName() + " не удалось удалить");
      }
    } catch (IOException ie) {
      throw ie;
    }
    // An IOException is passed on to the caller, so data is filled when the BinaryObject is built.
    return new BinaryObject(data);
  }

  /**
   * Загрузить img в файл
   */
  public String getImageFile(String format) {
    // An IOException inside is printed and swallowed, and the name is still returned, so the
    // caller finds out only when it tries to read the file.
    String filename = "";
    try {
      File f = File.createTempFile("png", null);
      filename = f.getName();
      // The temp file serves only to reserve a unique name, and it is deleted before the image is
      // written under that bare name in the working directory.
      if (!f.delete()) {
        Core.logger.debug("Внимание: временный файл " + f.getName() + " не удалось удалить");
      }

      // JPEG cannot store alpha, so the ARGB pixels are first converted into a plain RGB copy of
      // the same size.
      if ("jpg".equalsIgnoreCase(format) || "jpeg".equalsIgnoreCase(format)) {
                            // create a blank, RGB, image of the same size
        BufferedImage _img = new BufferedImage(img.getWidth(), img.getHeight(),
            BufferedImage.TYPE_INT_RGB);

                            // convert from high-res to 24-bit
        ColorConvertOp op = new ColorConvertOp(null);
        op.filter(img, _img);

        ImageIO.write(_img, format, new File(filename));
      } else {
        ImageIO.write(img, format, new File(filename));
      }
    } catch (IOException ie) {
      ie.printStackTrace();
    }
    return filename;
  }

  /**
   * Example: 0xFF0000FF gives red 255 from the low byte, green 0, blue 0 and alpha 255, which is
   * opaque red.
   */
  public void setFillColor(int ABGR) {
    currentPaint = new Color((ABGR) & 255, (ABGR >>> 8) & 255, (ABGR >>> 16) & 255, (ABGR >>> 24));
    g2d.setPaint(currentPaint);
  }

  public int getWidth() {
    return img.getWidth();
  }

  public int getHeight() {
    return img.getHeight();
  }

  /**
   * Both end colours use the same ABGR unpacking as setFillColor. With cycled true, the gradient
   * repeats beyond the two points instead of holding the end colours. The gradient becomes the
   * fill for every later fill call.
   */
  public void setFillGradient(int x0, int y0, int ABGR0, int x1, int y1, int ABGR1, boolean cycled) {
    currentPaint = new GradientPaint(x0, y0,
        new Color(ABGR0 & 255, ABGR0 >>> 8 & 255, ABGR0 >>> 16 & 255, ABGR0 >>> 24), x1, y1,
        new Color(ABGR1 & 255, ABGR1 >>> 8 & 255, ABGR1 >>> 16 & 255, ABGR1 >>> 24), cycled);
    g2d.setPaint(currentPaint);
  }

  public static void setStrokeColor(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
    WebCanvas Obj = (WebCanvas) thisObj;
    int n = args.length;
    if (n != 1 && n != 3) {
      throw new Exception("Аргументы должны быть (color, width, [m0, m1, ...])");
    }
    // Going through double and then long keeps values above Integer.MAX_VALUE, such as 0xFF0000FF,
    // intact, because scripts pass these as plain numbers.
    double _ABGR = ValueCaster.toDouble(args[0]);
    long ABGR = (long) _ABGR;
    int A = (int) (ABGR >>> 24);
    int B = (int) ((ABGR >>> 16) & 0xFF);
    int G = (int) ((ABGR >>> 8) & 0xFF);
    int R = (int) (ABGR & 0xFF);

    // The bytes are repacked as ARGB for Color(int, true). Example: 0x80FF0000 gives A=0x80,
    // B=0xFF, G=0, R=0, which is half-transparent blue.
    Obj.currentColor = new Color((A << 24) | (R << 16) | (G << 8) | B, true);  //  ARGB

    Obj.g2d.setColor(Obj.currentColor);
    // With one argument only the colour changes and the current stroke stays. With three
    // arguments, the third must be a script array of dash lengths.
    if (n > 1) {
      int width = ValueCaster.toInt(args[1]);
      NativeArray mm = (NativeArray) args[2];
      int mn = (int) mm.getLength();
      float[] m = new float[mn];
      for (int i = 0; i < mn; i++) {
        // Each dash length goes through toInt, so fractional lengths are truncated.
        m[i] = ValueCaster.toInt(mm.get(i, mm));
      }
      // The join is JOIN_MITER with the miter limit equal to the width, so BasicStroke rejects a
      // width below 1. It also rejects an empty dash array or one whose lengths are all zero.
      Obj.currentStroke = new BasicStroke(width, BasicStroke.CAP_SQUARE, 0, width, m, 0);
      Obj.g2d.setStroke(Obj.currentStroke);
    }
  }

  /**
   * Style bit 1 means bold and bit 2 means italic, so 3 gives bold italic; any other bits are
   * ignored.
   */
  public void setFont(String name, int size, int style) {
    int _style = 0;
    if ((style & 1) != 0) {
      _style |= Font.BOLD;
    }
    if ((style & 2) != 0) {
      _style |= Font.ITALIC;
    }

    currentFont = new Font(name, _style, size);
    g2d.setFont(currentFont);
  }

  /**
   * Вывести текст
   */
  public void drawText(int x, int y, String S, int angle) {
    g2d.setFont(currentFont);
    g2d.setColor(currentColor);
    // At angle 0, (x, y) is the text baseline start.
    if (angle == 0) {
      g2d.drawString(S, x, y);
    } else {
      double PI = 3.14159265358979323846;
      FontRenderContext _frc = g2d.getFontRenderContext();
      // TextLayout rejects an empty string, so empty text with a nonzero angle throws, while at
      // angle 0 it draws nothing.
      TextLayout _layout = new TextLayout(S, currentFont, _frc);
      Rectangle2D _bounds = _layout.getBounds();
      int lx = (int) _bounds.getWidth();
      int ly = (int) _bounds.getHeight();

      // The scratch square is three times the larger text dimension and at least 10 pixels, so the
      // text stays inside it.
      int _size = Math.max(10, (3 * Math.max(lx, ly)));
      BufferedImage _img = new BufferedImage(_size, _size, BufferedImage.TYPE_INT_ARGB);

      Graphics2D _g2d = _img.createGraphics();
      _g2d.setFont(currentFont);
      _g2d.setColor(currentColor);

      int baseX = (_size - lx) / 2;
      int baseY = (_size - ly) / 2;

      _g2d.drawString(S, baseX, baseY);
      // These transforms are applied after the text is drawn, so they only build the matrix used
      // below. The translate moves the scratch point (baseX, baseY) onto (x, y), and the rotation
      // pivots about that point.
      _g2d.translate(x - baseX, y - baseY);
      // 360 - angle turns counterclockwise on screen. Example: angle 90 gives 270 degrees, so the
      // text reads bottom to top.
      _g2d.rotate(PI * (360 - angle) / 180.0, baseX, baseY);

      g2d.drawImage(_img, _g2d.getTransform(), null);
    }
  }

  /**
   * These are the bounds of the visible glyphs rather than the advance. Like drawText, this throws
   * on an empty string.
   */
  public Rectangle2D getTextBounds(String S) {
    g2d.setFont(currentFont);
    FontRenderContext _frc = g2d.getFontRenderContext();
    TextLayout _layout = new TextLayout(S, currentFont, _frc);
    return _layout.getBounds();
  }

  public int getTextWidth(String S) {
    return (int) (getTextBounds(S).getWidth());
  }

  public int getTextHeight(String S) {
    return (int) (getTextBounds(S).getHeight());
  }

  public void strokeRect(int x0, int y0, int w, int h) {
    g2d.setStroke(currentStroke);
    g2d.setColor(currentColor);
    // Java2D outlines cover w+1 by h+1 pixels.
    g2d.drawRect(x0, y0, w, h);
  }

  public void fillRect(int x0, int y0, int w, int h) {
    g2d.setPaint(currentPaint);
    g2d.fillRect(x0, y0, w, h);
  }

  /**
   * The fill goes first so that the outline is painted over its edge; drawEllipse, drawArc and
   * drawPolygon use the same order.
   */
  public void drawRect(int x0, int y0, int w, int h) {
    fillRect(x0, y0, w, h);
    strokeRect(x0, y0, w, h);
  }

  public void strokeEllipse(int xc, int yc, int rx, int ry) {
    // Centre and radii become a bounding box. Example: xc=50, yc=40, rx=10, ry=5 gives the box at
    // (40,35), 20 by 10.
    Ellipse2D.Double E = new Ellipse2D.Double(xc - rx, yc - ry, 2 * rx, 2 * ry);
    g2d.setStroke(currentStroke);
    g2d.setColor(currentColor);
    g2d.draw(E);
  }

  public void fillEllipse(int xc, int yc, int rx, int ry) {
    Ellipse2D.Double E = new Ellipse2D.Double(xc - rx, yc - ry, 2 * rx, 2 * ry);
    g2d.setPaint(currentPaint);
    g2d.fill(E);
  }

  public void drawEllipse(int xc, int yc, int rx, int ry) {
    fillEllipse(xc, yc, rx, ry);
    strokeEllipse(xc, yc, rx, ry);
  }

  public void strokeArc(int xc, int yc, int rx, int ry, double start, double extent) {
    int x0 = xc - rx;
    int y0 = yc - ry;
    // start and extent are in degrees, measured counterclockwise from the three o'clock direction.
    Arc2D.Double A = new Arc2D.Double(x0, y0, 2 * rx, 2 * ry, start, extent, Arc2D.OPEN);
    g2d.setStroke(currentStroke);
    g2d.setColor(currentColor);
    g2d.draw(A);
  }

  public void fillArc(int xc, int yc, int rx, int ry, double start, double extent) {
    int x0 = xc - rx;
    int y0 = yc - ry;
    // Filling an OPEN arc closes it with a straight chord, so the result is a segment of the
    // ellipse, not a pie slice.
    Arc2D.Double A = new Arc2D.Double(x0, y0, 2 * rx, 2 * ry, start, extent, Arc2D.OPEN);
    g2d.setPaint(currentPaint);
    g2d.fill(A);
  }

  public void drawArc(int xc, int yc, int rx, int ry, double start, double extent) {
    fillArc(xc, yc, rx, ry, start, extent);
    strokeArc(xc, yc, rx, ry, start, extent);
  }

  public void setPixel(int x, int y) {
    // A zero-length line with a one-pixel default stroke colours exactly one pixel. This replaces
    // the stroke set on g2d, which the stroke methods restore from currentStroke before drawing.
    g2d.setStroke(new BasicStroke());
    g2d.setColor(currentColor);
    g2d.drawLine(x, y, x, y);
  }

  /**
   * The image is translated, then rotated about its centre by 360 - rot, the same inversion
   * drawText uses, then scaled. The resulting transform of the image's own Graphics2D places its
   * pixels on this canvas.
   */
  public void drawImage(WebImage WI, int x, int y, double rot, double sx, double sy) {
    WI.translate(x, y);
    WI.rotate(360 - rot, WI.getWidth() / 2, WI.getHeight() / 2);
    WI.scale(sx, sy);
    g2d.drawImage(WI.img, WI.g2d.getTransform(), null);
  }

  public static void strokePolygon(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
    WebCanvas Obj = (WebCanvas) thisObj;
    int np = args.length;
    int i;
    int x, y;
    // Arguments are either a flat x, y list or one script array. Example: (0,0,10,0,5,8) gives a
    // triangle. A single argument that is not an array fails the cast below.
    if (np == 0 || (np > 1 && np % 2 != 0)) {
      throw new Exception("Аргументы должны быть (x, y, x, y, ...)");
    }
    Polygon poly = new Polygon();
    if (np > 1) {
      for (i = 0; i < np / 2; i++) {
        x = ValueCaster.toInt(args[2 * i]);
        y = ValueCaster.toInt(args[2 * i + 1]);
        poly.addPoint(x, y);
      }
    } else {
      NativeArray xy = (NativeArray) args[0];
      int l = (int) xy.getLength();
      if (l % 2 != 0) {
        throw new Exception("Количество координат x и y должно совпадать");
      }
      for (i = 0; i < l / 2; i++) {
        int xx = ValueCaster.toInt(xy.get(2 * i, xy));
        int yy = ValueCaster.toInt(xy.get(2 * i + 1, xy));
        poly.addPoint(xx, yy);
      }
    }
    Obj.g2d.setStroke(Obj.currentStroke);
    Obj.g2d.setColor(Obj.currentColor);
    // Polygon closes the outline back to the first point.
    Obj.g2d.draw(poly);
  }

  public static void fillPolygon(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
    WebCanvas Obj = (WebCanvas) thisObj;
    int np = args.length;
    int i;
    int x, y;
    if (np == 0 || (np > 1 && np % 2 != 0)) {
      throw new Exception("Аргументы должны быть (x, y, x, y, ...)");
    }
    Polygon poly = new Polygon();
    if (np > 1) {
      for (i = 0; i < np / 2; i++) {
        x = ValueCaster.toInt(args[2 * i]);
        y = ValueCaster.toInt(args[2 * i + 1]);
        poly.addPoint(x, y);
      }
    } else {
      NativeArray xy = (NativeArray) args[0];
      int l = (int) xy.getLength();
      if (l % 2 != 0) {
        throw new Exception("Количество координат x и y должно совпадать");
      }
      for (i = 0; i < l / 2; i++) {
        int xx = ValueCaster.toInt(xy.get(2 * i, xy));
        int yy = ValueCaster.toInt(xy.get(2 * i + 1, xy));
        poly.addPoint(xx, yy);
      }
    }
    Obj.g2d.setPaint(Obj.currentPaint);
    Obj.g2d.fill(poly);
  }

  public static void drawPolygon(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
    WebCanvas Obj = (WebCanvas) thisObj;
    int np = args.length;
    int i;
    int x, y;
    if (np == 0 || (np > 1 && np % 2 != 0)) {
      throw new Exception("Аргументы должны быть (x, y, x, y, ...)");
    }
    Polygon poly = new Polygon();
    if (np > 1) {
      for (i = 0; i < np / 2; i++) {
        x = ValueCaster.toInt(args[2 * i]);
        y = ValueCaster.toInt(args[2 * i + 1]);
        poly.addPoint(x, y);
      }
    } else {
      NativeArray xy = (NativeArray) args[0];
      int l = (int) xy.getLength();
      if (l % 2 != 0) {
        throw new Exception("Количество координат x и y должно совпадать");
      }
      for (i = 0; i < l / 2; i++) {
        int xx = ValueCaster.toInt(xy.get(2 * i, xy));
        int yy = ValueCaster.toInt(xy.get(2 * i + 1, xy));
        poly.addPoint(xx, yy);
      }
    }
    // The fill is done before the outline here too, so the outline stays on top.
    Obj.g2d.setPaint(Obj.currentPaint);
    Obj.g2d.fill(poly);

    Obj.g2d.setStroke(Obj.currentStroke);
    Obj.g2d.setColor(Obj.currentColor);
    Obj.g2d.draw(poly);
  }

  public static void strokePolyline(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
    WebCanvas Obj = (WebCanvas) thisObj;
    int np = args.length;
    int i;
    if (np == 0 || (np > 1 && np % 2 != 0)) {
      throw new Exception("Аргументы должны быть (x, y, x, y, ...)");
    }
    int[] xx;
    int[] yy;
    if (np > 1) {
      xx = new int[np / 2];
      yy = new int[np / 2];
      for (i = 0; i < np / 2; i++) {
        xx[i] = ValueCaster.toInt(args[2 * i]);
        yy[i] = ValueCaster.toInt(args[2 * i + 1]);
      }
    } else {
      NativeArray xy = (NativeArray) args[0];
      int l = (int) xy.getLength();
      if (l % 2 != 0) {
        throw new Exception("Количество координат x и y должно совпадать");
      }
      xx = new int[l / 2];
      yy = new int[l / 2];
      for (i = 0; i < l / 2; i++) {
        xx[i] = ValueCaster.toInt(xy.get(2 * i, xy));
        yy[i] = ValueCaster.toInt(xy.get(2 * i + 1, xy));
      }
    }
    Obj.g2d.setStroke(Obj.currentStroke);
    Obj.g2d.setColor(Obj.currentColor);
    // Consecutive points are joined without closing the shape, so a single point or an empty list
    // draws nothing.
    for (i = 0; i < xx.length - 1; i++) {
      Obj.g2d.drawLine(xx[i], yy[i], xx[i + 1], yy[i + 1]);
    }
  }
}
