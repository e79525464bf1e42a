/*
 * Turns the bytes of a drawing into DOM documents and hands them to the section parsers. The
 * constructor does all input work at once. A flat XML file becomes one document. A zip package is
 * walked entry by entry: XML entries are parsed into a map keyed by entry path, and entries whose
 * names contain "Picture" are kept as raw bytes. Each parse method builds a fresh section parser
 * per call, using the flat document when one exists and otherwise the package entry of the
 * matching name.
 */
package inform.agent.schemes.converters.odg;

import inform.agent.Core;
import inform.agent.LogContext;
import inform.agent.net.Client;
import inform.agent.schemes.SchemeImportRequest;
import inform.agent.schemes.converters.odg.content.OdgContent;
import inform.agent.schemes.converters.odg.content.OdgContentParser;
import inform.agent.schemes.converters.odg.meta.OdgMeta;
import inform.agent.schemes.converters.odg.meta.OdgMetaParser;
import inform.agent.schemes.converters.odg.settings.OdgSettings;
import inform.agent.schemes.converters.odg.settings.OdgSettingsParser;
import inform.agent.schemes.converters.odg.styles.OdgStyles;
import inform.agent.schemes.converters.odg.styles.OdgStylesParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OdgParser
{
    /**
     * Parsed package entries keyed by their path inside the archive; this map is filled only in
     * package mode and stays empty in flat mode.
     */
    private final Map<Path, Document> docs = new HashMap<>();
    /**
     * Set only in flat mode; each parse method tests it against null to choose between the flat
     * document and a package entry lookup.
     */
    private Document flatDoc;

    private final byte[] content;

    /**
     * Picture bytes keyed by bare file name, so entries with the same file name in different
     * folders overwrite one another and the last one read wins.
     */
    private final Map<String, byte[]> picture = new HashMap<>();

    public OdgParser(byte[] content, boolean isFlatXml) throws Exception
    {
        this.content = content;

        if (isFlatXml) {
            parseFlatDocument();
        }
        else {
            parseDocuments();
        }
    }

    public OdgContent parseContent ()
    {
        OdgContentParser contentParser;
        if (flatDoc == null)
        {
            // Keys are built with Paths.get, so only an entry stored at the archive root exactly
            // as "content.xml" is found; a missing entry yields null, which is passed on as is.
            String contentFileName = "content.xml";
            Document content = docs.get(Paths.get(contentFileName));
            contentParser = new OdgContentParser(content);
        }
        else
        {
            contentParser = new OdgContentParser(flatDoc);
        }

        return contentParser.getContent();
    }

    public OdgMeta parseMeta () throws XPathExpressionException
    {
        OdgMetaParser metaParser;
        if (flatDoc == null)
        {
            String metaFileName = "meta.xml";
            Document meta = docs.get(Paths.get(metaFileName));
            metaParser = new OdgMetaParser(meta);
        }
        else
        {
            metaParser = new OdgMetaParser(flatDoc);
        }

        return metaParser.getMeta();

    }

    public OdgStyles parseStyles ()
    {
        OdgStylesParser stylesParser;
        if (flatDoc == null)
        {
            String stylesFileName = "styles.xml";
            Document styles = docs.get(Paths.get(stylesFileName));
            stylesParser = new OdgStylesParser(styles);
        }
        else
        {
            stylesParser = new OdgStylesParser(flatDoc);
        }

        return stylesParser.getStyles();
    }

    public OdgSettings parseSettings ()
    {
        OdgSettingsParser settingsParser;
        if (flatDoc == null)
        {
            String settingsFileName = "settings.xml";
            Document setting = docs.get(Paths.get(settingsFileName));
            settingsParser = new OdgSettingsParser(setting);
        }
        else
        {
            settingsParser = new OdgSettingsParser(flatDoc);
        }

        return settingsParser.getSettings();
    }

    /**
     * Returns the live map, not a copy; it is empty in flat mode because only the package walk
     * fills it.
     */
    public Map<String, byte[]> getPictures()
    {
        return picture;
    }

    private void parseFlatDocument() throws Exception
    {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setIgnoringElementContentWhitespace(true);
        // Coalescing folds CDATA sections into the neighbouring text, so section parsers see one
        // text node per run.
        dbf.setCoalescing(true);
        dbf.setNamespaceAware(true);
        // Внешние сущности и DTD не загружаются
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder builder = dbf.newDocumentBuilder();
        flatDoc = builder.parse(new ByteArrayInputStream(content));
    }

    private void parseDocuments() throws Exception
    {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setIgnoringElementContentWhitespace(true);
        dbf.setCoalescing(true);
        dbf.setNamespaceAware(true);
        // Внешние сущности и DTD не загружаются
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder builder = dbf.newDocumentBuilder();

        // A ZipException thrown anywhere in the walk leaves the loop, so entries after the broken
        // one are never read, while entries already parsed stay in docs and picture.
        try(ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(content))) {
            ZipEntry zipEntry;
            byte[] buffer = new byte[100000];
            while ((zipEntry = zis.getNextEntry()) != null)
            {

                byte[] byteContent;
                try (ByteArrayOutputStream os = new ByteArrayOutputStream())
                {
                    int len;
                    // zis.read returns -1 at the end of the current entry, not of the archive, so
                    // this drains exactly one entry before getNextEntry moves on.
                    while ((len = zis.read(buffer)) != -1)
                    {
                        os.write(buffer, 0, len);
                    }
                    byteContent = os.toByteArray();
                }

                // The XML check and the picture check below are independent, so an entry matching
                // both is stored in both maps.
                if (zipEntry.getName().endsWith(".xml"))
                {
                    try
                    {
                        docs.put(Paths.get(zipEntry.getName()), builder.parse(new ByteArrayInputStream(byteContent)));
                    }
                    catch (Exception e)
                    {
                        SchemeImportRequest currentRequest = (SchemeImportRequest) LogContext.CURRENT.get();
                        if (currentRequest != null)
                        {
                            currentRequest.putRequestStateLog("Ошибка чтения файла " + zipEntry.getName() + ": " + e.getMessage());
                        }
                        Core.logger.error("Ошибка чтения файла " + zipEntry.getName(), e);
                    }
                }
                if (zipEntry.getName().contains("Picture"))
                {
                    // Only the last path component is kept as the key, e.g. "Pictures/a.png" is
                    // stored under "a.png".
                    picture.put(Paths.get(zipEntry.getName()).getFileName().toString(), byteContent);
                }
            }
        }
        catch (ZipException e)
        {
            SchemeImportRequest currentRequest = (SchemeImportRequest) LogContext.CURRENT.get();
            if (currentRequest != null)
            {
                currentRequest.putRequestStateText("Статус: прервано");
                Client client = currentRequest.client();
                client.sendError(currentRequest.getRequestHeader(), null, "Не удалось открыть файл");
            }
        }
    }

    /**
     * Returns the element children of root in document order, skipping text, comments and other
     * node types; null for a null root, and an empty list when root has no element children.
     */
    public static List<Element> getChildElements(Element root)
    {
        if (root == null)
        {
            return null;
        }

        NodeList nodes = root.getChildNodes();
        List<Element> result = new ArrayList<>();
        int cnt = nodes.getLength();

        for (int i = 0; i < cnt; i++)
        {
            Node item = nodes.item(i);
            if (item.getNodeType() == Node.ELEMENT_NODE)
            {
                Element e = (Element)item;
                result.add(e);
            }
        }
        return result;
    }
}
