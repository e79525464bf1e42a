package inform.agent.schemes.converters.vsdx;

import inform.agent.schemes.converters.vsdx.themes.VsdxTheme;
import inform.agent.schemes.converters.vsdx.themes.VsdxThemeParser;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Opens a Visio package (.vsdx, .vssx: a zip of XML parts tied together by relationship parts)
 * and hands out the parsers of its parts: document, masters, pages, themes, windows and comments.
 * All XML parts are parsed once, when the package is opened.
 */
public class VsdxParser {
    public static final String PATH_PAGES = "visio/pages";

    private static final String REL_NS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

    /**
     * Keys are the zip entry names as paths, e.g. visio/pages/page1.xml; lookups go through
     * resolve() or normalize(), so they must produce the same form.
     */
    private final Map<Path, byte[]> files = new HashMap<>();    // содержимое пакета по пути
    private final Map<Path, Document> docs = new HashMap<>();   // разобранные XML-части по пути

    private final Path documentPath;
    private final List<Path> themePaths = new ArrayList<>();
    private Path windowsPath;
    private Path commentsPath;

    private final List<Element> masterNodes = new ArrayList<>();    // элементы Master из masters.xml
    private final List<Path> masterPaths = new ArrayList<>();       // части с фигурами мастеров
    private final Map<String, Integer> masterIdx = new HashMap<>(); // ID мастера -> индекс
    private final Map<Integer, VsdxMasterParser> masterParsers = new HashMap<>();
    private final Map<String, VsdxMaster> parsedMasters = new HashMap<>();

    private final List<Element> pageNodes = new ArrayList<>();      // элементы Page из pages.xml
    private final List<Path> pagePaths = new ArrayList<>();         // части с фигурами страниц

    public VsdxParser(byte[] content) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // getLocalName() of the part parsers needs a namespace-aware DOM
        dbf.setNamespaceAware(true);
        // Внешние сущности и DTD не загружаются
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder builder = dbf.newDocumentBuilder();

        // The whole package is unpacked into memory at once, and every later lookup is served from
        // these maps.
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(content))) {
            ZipEntry zipEntry;
            while ((zipEntry = zis.getNextEntry()) != null) {
                // Directory entries carry no content.
                if (zipEntry.isDirectory())
                    continue;
                Path path = Paths.get(zipEntry.getName());
                // Reads the current entry up to its end, not the rest of the stream.
                byte[] bytes = zis.readAllBytes();
                files.put(path, bytes);
                String name = zipEntry.getName();
                // Only XML and relationship parts are parsed; media and other entries are kept as
                // raw bytes. A part that is not well-formed XML makes the constructor throw.
                if (name.endsWith(".xml") || name.endsWith(".rels"))
                    docs.put(path, builder.parse(new ByteArrayInputStream(bytes)));
            }
        }

        // The package relationships name the document part, the document's relationships name
        // every other part; a relationship is told by the last segment of its type.
        Path document = null;
        // With several document relationships, the last one wins.
        for (Element rel : getRelationshipNodes("", ".rels"))
            if (rel.getAttribute("Type").endsWith("/document"))
                document = resolve(null, rel.getAttribute("Target"));
        // Falls back to the usual location when the package has no root relationships or no
        // document relationship in them.
        documentPath = document != null ? document : Paths.get("visio", "document.xml");

        Path mastersPath = null, pagesPath = null;
        // The document's relationships live beside it in _rels, e.g. visio/_rels/document.xml.rels
        // for visio/document.xml.
        for (Element rel : getRelationshipNodes(dirOf(documentPath), documentPath.getFileName() + ".rels")) {
            Path target = resolve(documentPath.getParent(), rel.getAttribute("Target"));
            String type = rel.getAttribute("Type");
            // E.g. a type ending in "/relationships/masters" gives "masters". Themes accumulate in
            // document order; for the other kinds the last relationship wins, and unknown kinds
            // are ignored.
            switch (type.substring(type.lastIndexOf('/') + 1)) {
                case "theme" -> themePaths.add(target);
                case "masters" -> mastersPath = target;
                case "pages" -> pagesPath = target;
                case "windows" -> windowsPath = target;
                case "comments" -> commentsPath = target;
                default -> { }
            }
        }

        if (mastersPath != null)
            readContentsList(mastersPath, "Master", masterNodes, masterPaths);
        // With a duplicate ID, the later master's index is kept.
        for (int i = 0; i < masterNodes.size(); i++)
            masterIdx.put(masterNodes.get(i).getAttribute("ID"), i);
        if (pagesPath != null)
            readContentsList(pagesPath, "Page", pageNodes, pagePaths);
    }

    /**
     * Reads a list part (masters.xml or pages.xml): its entries and, through the Rel child of each
     * entry, the part holding the entry's shapes (null when it has none).
     */
    private void readContentsList(Path listPath, String entryName, List<Element> nodes, List<Path> paths) {
        Document list = docs.get(listPath);
        if (list == null)
            return;
        Map<String, String> rels = getPartRelationships(listPath);
        for (Element node : getElementsByLocalName(list.getDocumentElement(), entryName)) {
            List<Element> rel = getElementsByLocalName(node, "Rel");
            // The Rel child points at its part through its r:id attribute in the relationships
            // namespace; a missing Rel, relationship part or id leaves the entry without a shapes
            // part.
            String target = rel.isEmpty() || rels == null ? null : rels.get(rel.get(0).getAttributeNS(REL_NS, "id"));
            nodes.add(node);
            // Kept index-aligned with nodes, so getMaster and getPageParser can pair them by
            // position.
            paths.add(target == null ? null : resolve(listPath.getParent(), target));
        }
    }

    /**
     * A part at the package root gives "", so the relationships path becomes _rels/<name>.rels.
     */
    private static String dirOf(Path part) {
        return part.getParent() == null ? "" : part.getParent().toString();
    }

    /**
     * A target starting with '/' is taken from the package root, any other from the folder of the
     * part that refers to it.
     */
    private static Path resolve(Path dir, String target) {
        // E.g. "/visio/pages/page1.xml" gives visio/pages/page1.xml; "../media/image1.png" from
        // visio/pages gives visio/media/image1.png.
        if (target.startsWith("/"))
            return Paths.get(target.substring(1)).normalize();
        return (dir == null ? Paths.get(target) : dir.resolve(target)).normalize();
    }

    private List<Element> getRelationshipNodes(String dir, String relsFileName) {
        Document rels = docs.get(Paths.get(dir, "_rels", relsFileName));
        return rels == null ? new ArrayList<>() : getElementsByLocalName(rels.getDocumentElement(), "Relationship");
    }

    private Map<String, String> getPartRelationships(Path part) {
        return getRelationships(dirOf(part), part.getFileName() + ".rels");
    }

    /**
     * Relationship targets by id, in document order, from the relationship part relsFileName in
     * dir/_rels; null when there is no such part.
     */
    public Map<String, String> getRelationships(String dir, String relsFileName) {
        // Null rather than an empty map, so callers can tell a missing relationship part from one
        // with no entries.
        if (!docs.containsKey(Paths.get(dir, "_rels", relsFileName)))
            return null;
        Map<String, String> result = new LinkedHashMap<>();
        for (Element rel : getRelationshipNodes(dir, relsFileName))
            result.put(rel.getAttribute("Id"), rel.getAttribute("Target"));
        return result;
    }

    /**
     * Raw content of the package entry, or null when there is none.
     */
    public byte[] getFileFromPath(Path path) {
        return files.get(path.normalize());
    }

    public VsdxDocumentParser getDocumentParser() {
        Document document = docs.get(documentPath);
        return document == null ? null : new VsdxDocumentParser(this, document);
    }

    public VsdxWindowsParser getWindowsParser() {
        Document windows = windowsPath == null ? null : docs.get(windowsPath);
        return windows == null ? null : new VsdxWindowsParser(this, windows);
    }

    public VsdxCommentsParser getCommentsParser() {
        Document comments = commentsPath == null ? null : docs.get(commentsPath);
        return comments == null ? null : new VsdxCommentsParser(this, comments);
    }

    public int countThemes() {
        return themePaths.size();
    }

    public VsdxTheme parseTheme(int index) {
        return new VsdxThemeParser(docs.get(themePaths.get(index))).getTheme();
    }

    public int countMasters() {
        return masterNodes.size();
    }

    /**
     * The parser of each master is made once and then handed out again; null for an index out of
     * range.
     */
    public VsdxMasterParser getMaster(int index) {
        if (index < 0 || index >= masterNodes.size())
            return null;
        // Cached by index, so repeated calls return the same parser instance.
        return masterParsers.computeIfAbsent(index, i -> {
            Path path = masterPaths.get(i);
            return new VsdxMasterParser(this, masterNodes.get(i), path == null ? null : docs.get(path), path == null ? null : getPartRelationships(path));
        });
    }

    /**
     * Parser of the master with the given ID, or null for an empty or unknown ID.
     */
    public VsdxMasterParser getMaster(String masterID) {
        Integer index = masterID == null || masterID.isEmpty() ? null : masterIdx.get(masterID);
        return index == null ? null : getMaster(index);
    }

    /**
     * Shapes of a master are parsed once per document; every shape using the master shares the
     * result.
     */
    public VsdxMaster parseMasterShapes(Vsdx vsdx, String masterID, VsdxMasterParser masterParser) {
        // The cache is keyed by masterID only; a later call for the same ID ignores the
        // masterParser it is given. A null result is parsed again on the next call.
        VsdxMaster master = parsedMasters.get(masterID);
        if (master == null) {
            master = masterParser.getVsdxMaster(vsdx);
            parsedMasters.put(masterID, master);
        }
        return master;
    }

    public int countPages() {
        return pageNodes.size();
    }

    public VsdxPageParser getPageParser(int index) {
        if (index < 0 || index >= pageNodes.size())
            return null;
        Path path = pagePaths.get(index);
        // Unlike masters, a new page parser is built on every call.
        return new VsdxPageParser(this, pageNodes.get(index), path == null ? null : docs.get(path), path == null ? null : getPartRelationships(path));
    }

    /**
     * Child elements of node with the given local name, in document order; deeper levels are not
     * searched.
     */
    public static List<Element> getElementsByLocalName(Element node, String localName) {
        List<Element> result = new ArrayList<>();
        // Only direct children are visited. getLocalName() is null for nodes from a DOM that is
        // not namespace-aware, and such nodes never match.
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
            if (child.getNodeType() == Node.ELEMENT_NODE && localName.equals(child.getLocalName()))
                result.add((Element) child);
        return result;
    }

    /**
     * Child elements of node with the given local name and, when attrName is given, with attribute
     * attrName equal to attrValue.
     */
    public List<Element> getElements(Element node, String localName, String attrName, String attrValue) {
        List<Element> result = getElementsByLocalName(node, localName);
        // DOM getAttribute returns "" for a missing attribute, so attrValue "" also keeps elements
        // that lack the attribute.
        if (attrName != null)
            result.removeIf(e -> !e.getAttribute(attrName).equals(attrValue));
        return result;
    }

    /**
     * Cell child of node named name (attribute N), or null.
     */
    private static Element getCell(Element node, String name) {
        // When several cells share a name, the first one wins.
        for (Element cell : getElementsByLocalName(node, "Cell"))
            if (name.equals(cell.getAttribute("N")))
                return cell;
        return null;
    }

    public boolean hasCellAttribute(Element node, String name) {
        return getCell(node, name) != null;
    }

    /**
     * Value (attribute V) of the named cell; null when node has no such cell.
     */
    public String getCellValue(Element node, String name) {
        Element cell = getCell(node, name);
        // A cell without V gives "" rather than null.
        return cell == null ? null : cell.getAttribute("V");
    }

    /**
     * A missing, empty or themed value reads as 0.
     */
    public double getCellNumberValue(Element node, String name) {
        return VsdxUtils.convertDouble(getCellValue(node, name), null);
    }

    /**
     * Formula (attribute F) of the named cell; null when node has no such cell.
     */
    public String getCellFunction(Element node, String name) {
        Element cell = getCell(node, name);
        return cell == null ? null : cell.getAttribute("F");
    }

    /**
     * Unit (attribute U) of the named cell; null when node has no such cell.
     */
    public String getCellUnit(Element node, String name) {
        Element cell = getCell(node, name);
        return cell == null ? null : cell.getAttribute("U");
    }
}
