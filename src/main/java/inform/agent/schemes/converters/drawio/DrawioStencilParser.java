/*
 * Turns a drawio cell's shape style into a painted stencil. The constructor uses Rhino to evaluate
 * a bundled stencils script once. It stores each encoded XML library in the map under a dotted
 * key. A lookup cuts the shape style back to the longest known library key and decodes that
 * library with MxFileDecoder. It then parses the result to a DOM and picks the shape element named
 * by the rest of the style.
 */
package inform.agent.schemes.converters.drawio;

import inform.adt.InformException;
import inform.agent.schemes.SchemeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Класс занимается парсингом XML файла с помощью которого формируются
 * формы объектов drawio
 */
public class DrawioStencilParser {

    /**
     * Maps keys such as "mxgraph.foo.bar" to the compressed, encoded XML of that library; it is
     * filled once by the constructor and only read afterwards.
     */
    private final HashMap<String, String> libs = new HashMap<>();
    private static DrawioStencilParser instance;

    private DrawioStencilParser() {
        initStencils();
    }

    public static DrawioStencilParser getInstance() {
        if (instance == null)
            instance = new DrawioStencilParser();
        return instance;
    }

    /**
     * Метод по коду объекта находит элементы формы
     *
     * @param shape - код объекта
     * @return элемент формы
     * @throws Exception
     */
    private Element findShapeElement(String shape) throws Exception {
        // Each missing step returns null, so callers get no stencil rather than an error; the
        // library is decoded and parsed again on every lookup.
        String libName = findLongestPrefixKey(shape);
        if (libName == null)
            return null;
        String shapeName = extractShapeName(shape, libName);
        if (shapeName == null)
            return null;
        String encodedXml = libs.get(libName);
        if (encodedXml == null)
            return null;
        String decodedXml = MxFileDecoder.decode(encodedXml);
        if (decodedXml == null)
            return null;
        byte[] content = decodedXml.getBytes(StandardCharsets.UTF_8);
        Document doc = DrawioContentParser.generateDoc(content);
        Element firstElement = SchemeUtils.getFirstElement((NodeList) doc);
        // getElementsByTagName searches all descendants, and the first shape whose name matches,
        // ignoring case, is returned.
        NodeList shapeNodes = firstElement.getElementsByTagName("shape");
        for (int i = 0; i < shapeNodes.getLength(); i++) {
            Element element = (Element) shapeNodes.item(i);
            String attrName = element.getAttribute("name");
            if (shapeName.equalsIgnoreCase(attrName))
                return element;
        }
        return null;
    }
    
    public DrawioStencil getStencil(DrawioCell cell) throws Exception {
        String shapeName = cell.getStyle("shape");
        Element element = findShapeElement(shapeName);
        if (element == null)
            return null;
        DrawioStencil stencil = new DrawioStencil(cell, element);
        stencil.paintShape();
        return stencil;
    }

    private void initStencils() {
        // Rhino needs enter and exit paired on the same thread, hence exit in finally even when
        // reading the resource fails.
        Context cx = Context.enter();
        try {
            String path = "/resources/drawio/libs/stencils.min.js";
            InputStream is = getClass().getResourceAsStream(path);
            if (is == null) {
                throw new IOException("Файл не найден: " + path);
            }
            String result = new String(is.readAllBytes(), StandardCharsets.UTF_8);
            Scriptable scope = cx.initStandardObjects();
            // The script's last expression must yield an object whose property names are XML paths
            // and whose values are encoded libraries; any other result leaves libs empty without
            // error.
            Object fObj = cx.evaluateString(scope, result, "inlineScript", 1, null);
            if (fObj instanceof Scriptable) {
                Scriptable f = (Scriptable)fObj;
                Object[] ids = f.getIds();
                for (Object o : ids) {
                    String filePath = Context.toString(o);
                    Object content = f.get(filePath, f);
                    libs.put(toResourceKey(filePath), Context.toString(content));
                }
            }
        } catch (IOException e) {
            throw new InformException("Ошибка при чтении JavaScript файла", e);
        } finally {
            Context.exit();
        }
    }

    private String extractShapeName(String shape, String libName) {
        if (shape == null || shape.isEmpty()) {
            return null;
        }
        int len = libName.length();
        // The +1 skips the dot after the library key, and underscores become spaces:
        // "mxgraph.foo.bar.my_shape" with key "mxgraph.foo.bar" gives "my shape".
        String name = shape.substring(len+1);
        return name.replace('_', ' ');
    }

    private String toResourceKey(String xmlPath) {
        final String PREFIX = "mxgraph.";
        final String XML_SUFFIX = ".xml";
        // Drops the last four characters as the extension, then joins segments with dots and
        // removes only adjacent repeats: "foo/bar/bar.xml" becomes "foo.bar.bar", then
        // "mxgraph.foo.bar".
        String path = xmlPath.substring(0, xmlPath.length() - XML_SUFFIX.length());
        String normalized = path.replace('/', '.');
        String[] parts = normalized.split("\\.");
        String prev = null;
        StringBuilder deduped = new StringBuilder();
        for (String part : parts) {
            if (!part.equals(prev)) {
                if (deduped.length() > 0) {
                    deduped.append('.');
                }
                deduped.append(part);
                prev = part;
            }
        }
        return PREFIX + deduped;
    }

    private String findLongestPrefixKey(String shapeName) {
        if (shapeName == null)
            return null;
        int index;
        // Cuts one trailing dotted segment per pass and returns the first cut that is a key, so
        // "mxgraph.foo.bar.x" tries "mxgraph.foo.bar" before "mxgraph.foo"; the full string itself
        // is never tested.
        while ((index = shapeName.lastIndexOf('.')) != -1) {
            shapeName = shapeName.substring(0, index);
            if (libs.containsKey(shapeName))
                return shapeName;
        }
        return null;
    }
}
