/*
 * Wraps one ODF text paragraph for scripts: insert creates a styled paragraph in the document
 * body, and the instance methods append text spans, pictures and tabs, clear the paragraph,
 * replace its text or report its position. Every new node is built on the content DOM of the
 * owning OdtDocument, which is also the parent scope. Paragraph properties come from an OdtStyle
 * at insert time. Text spans take their font from the style passed to add or, failing that, from
 * the style kept since insert. Pictures are stored in the document package under Pictures/ and
 * referenced from a draw:frame inside a span.
 */
package inform.agent.scripts.textdocuments.odt;

import inform.adt.InformException;
import inform.agent.Core;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.types.DataType;
import inform.agent.scripts.BinaryObject;
import inform.agent.scripts.BlobFileField;
import inform.agent.scripts.DatasourceField;
import inform.common.SmartScriptableObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Undefined;
import org.odftoolkit.odfdom.dom.OdfContentDom;
import org.odftoolkit.odfdom.dom.element.style.StyleParagraphPropertiesElement;
import org.odftoolkit.odfdom.dom.element.style.StyleTextPropertiesElement;
import org.odftoolkit.odfdom.dom.element.text.TextTabElement;
import org.odftoolkit.odfdom.incubator.doc.text.OdfTextParagraph;
import org.odftoolkit.odfdom.incubator.doc.text.OdfTextSpan;
import org.odftoolkit.odfdom.pkg.OdfPackage;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class OdtParagraph extends SmartScriptableObject {

    /**
     * User-facing error texts; those containing %s are filled by String.format, the others are
     * thrown as they are.
     */
    private static final String MESSAGE_CREATEPARAGRAPH_ERROR = "Не удалось создать параграф";
    private static final String MESSAGE_BADINDEX_ERROR = "Задан некорректный индекс";
    private static final String MESSAGE_BADPARAMETRS = "Введены неверные параметры";
    private static final String MESSAGE_UNKNOWNFILE = "Неизвестный формат картинки";
    private static final String MESSAGE_UNKNOWNCONTENT ="Неизвестный тип содержимого";
    private static final String MESSAGE_EMPTYFIELD = "Невозможно прочитать картинку из пустого поля источника данных";
    private static final String MESSAGE_BADFIELDTYPE_READ = "Невозможно прочитать картинку из поля источника данных c типом '%s'";
    private static final String MESSAGE_MISSINGFILE = "Не удалось найти файл '%s'. Проверьте правильность указания имени и месторасположения файла.";

    private final OdtDocument odtDocument;
    /**
     * Set by insert or the public constructor; the editing methods all work on this element.
     */
    OdfTextParagraph paragraph;
    /**
     * Only the private constructor used by insert sets this; add falls back to its font when the
     * call passes no font.
     */
    OdtStyle odtStyle;

    private OdtParagraph(OdtDocument odtDocument) {
        setParentScope(odtDocument);
        this.odtDocument = odtDocument;
    }

    private OdtParagraph(OdtDocument odtDocument, OdtStyle odtStyle) {
        setParentScope(odtDocument);
        this.odtDocument = odtDocument;
        if (odtStyle != null) {
            this.odtStyle = odtStyle;
        }
    }

    public OdtParagraph(OdtDocument odtDocument, OdfTextParagraph paragraph) {
        setParentScope(odtDocument);
        this.odtDocument = odtDocument;
        this.paragraph = paragraph;
    }

    @Override
    public String getClassName() {
        return "OdtParagraph";
    }

    @PropertyTag
    public int getType() {
        return 1;
    }

    /**
     * Builds a paragraph whose automatic style holds the xsl-fo properties of odtStyle, then
     * places it right after the body child at childIndex. The index counts every child node of the
     * content root, not only paragraphs, and an index past the end is clamped to the last child:
     * with 3 children, childIndex 5 selects item 2 and the paragraph lands at the end. childIndex
     * 0 puts it after the first child, not before it.
     */
    public static OdtParagraph insert(OdtDocument odtDocument, int childIndex, OdtStyle odtStyle) throws Exception {
        if (childIndex < 0) {
            throw new InformException(String.format(MESSAGE_BADINDEX_ERROR));
        }
        OdtParagraph newOdtParagraph = new OdtParagraph(odtDocument, odtStyle);

        newOdtParagraph.paragraph = new OdfTextParagraph(odtDocument.textDocument.getContentDom());
        // стиль для параграфа
        OdfContentDom contentOdfDom = odtDocument.textDocument.getContentDom();
        // The properties element is attached even when odtStyle is null, giving the paragraph an
        // automatic style with no attributes.
        StyleParagraphPropertiesElement paragraphPropertiesElem = new StyleParagraphPropertiesElement(contentOdfDom);

        if (odtStyle != null) {
            Map<String, String> properties = odtStyle.getPropertiesStyle();
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                String propertyName = entry.getKey();
                String propertyValue = entry.getValue();
                String namespaceURI = "urn:oasis:names:tc:opendocument:xmlns:xsl-fo:1.0";
                paragraphPropertiesElem.setAttributeNS(namespaceURI, propertyName, propertyValue);
            }
        }

        // The properties go into an automatic style belonging to this paragraph alone, so they do
        // not change other paragraphs.
        newOdtParagraph.paragraph.getOrCreateUnqiueAutomaticStyle().appendChild(paragraphPropertiesElem);
        Node parentNode = odtDocument.textDocument.getContentRoot();
        Node indexNode;
        if (childIndex >= odtDocument.textDocument.getContentRoot().getChildNodes().getLength()) {
            int lastIndex = odtDocument.textDocument.getContentRoot().getChildNodes().getLength() - 1;
            indexNode = parentNode.getChildNodes().item(lastIndex);
        } else {
            indexNode = parentNode.getChildNodes().item(childIndex);
        }
        // новый параграф вставляется после узла с заданным индексом
        if (indexNode != null) {
            // Inserting before the following sibling places the paragraph directly after
            // indexNode; when indexNode is the last child, appendChild has the same effect.
            Node nextNode = indexNode.getNextSibling();
            if (nextNode != null) {
                parentNode.insertBefore(newOdtParagraph.paragraph, nextNode);
            } else {
                parentNode.appendChild(newOdtParagraph.paragraph);
            }
        }


        if (newOdtParagraph.paragraph == null) {
            throw new InformException(String.format(MESSAGE_CREATEPARAGRAPH_ERROR));
        }
        return newOdtParagraph;
    }

    @FunctionTag
    public void add(Object content, OdtStyle odtStyle, int pictureType, Object width, Object height) throws Exception {
        if (content instanceof String && pictureType == 0 && width instanceof Undefined && height instanceof Undefined) {
            OdfTextSpan span = new OdfTextSpan(odtDocument.textDocument.getContentDom());
            span.setTextContent(content.toString());
            StyleTextPropertiesElement textPropertiesElem = new StyleTextPropertiesElement(odtDocument.textDocument.getContentDom());

            // A font in the style passed to this call wins over the paragraph's own style from
            // insert; with neither, the span gets an automatic style with no text properties.
            if (odtStyle != null&&odtStyle.getFont()!=null) {
                Map<String, String> properties = odtStyle.getFont().getPropertiesFont();
                for (Map.Entry<String, String> entry : properties.entrySet()) {
                    String propertyName = entry.getKey();
                    String propertyValue = entry.getValue();
                    String namespaceURI = "urn:oasis:names:tc:opendocument:xmlns:xsl-fo:1.0";
                    textPropertiesElem.setAttributeNS(namespaceURI, propertyName, propertyValue);
                }
            } else if (this.odtStyle != null&&this.odtStyle.getFont()!=null) {
                Map<String, String> properties = this.odtStyle.getFont().getPropertiesFont();
                for (Map.Entry<String, String> entry : properties.entrySet()) {
                    String propertyName = entry.getKey();
                    String propertyValue = entry.getValue();
                    String namespaceURI = "urn:oasis:names:tc:opendocument:xmlns:xsl-fo:1.0";
                    textPropertiesElem.setAttributeNS(namespaceURI, propertyName, propertyValue);
                }
            }

            // Each span gets its own automatic style, so the formatting set here stays with this
            // run of text.
            span.getOrCreateUnqiueAutomaticStyle().appendChild(textPropertiesElem);

            paragraph.appendChild(span);
        } else {

            InputStream inputStream=null;

            // Each accepted picture source becomes an InputStream that the finally block below
            // closes; unsupported content or field types fail before any stream is opened.
            if (content instanceof BinaryObject) {
                BinaryObject binaryObject = (BinaryObject) content;
                inputStream = new ByteArrayInputStream(binaryObject.toByteArray());

            } else if (content instanceof String) {
                // The script's path is resolved through Core.mountfs before the existence check.
                File readFile = Core.mountfs.resolve(new File(content.toString()));
                if (!readFile.exists()) {
                    throw new InformException(String.format(MESSAGE_MISSINGFILE, content.toString()));
                }
                inputStream=new FileInputStream(readFile);

            } else if(content instanceof DatasourceField) {

                DatasourceField datasourceField = (DatasourceField) content;
                if (datasourceField.getIsNull()) {
                    throw new InformException(MESSAGE_EMPTYFIELD);
                }

                // Only FILE fields and BLOB fields whose raw type is BINARY can supply image
                // bytes; the error names the rejected type, adding the raw type in parentheses for
                // BLOB.
                switch (datasourceField.getDataType()){
                    case FILE:
                        BlobFileField objFileField = (BlobFileField)datasourceField;
                        inputStream = objFileField.openFileStream();
                        break;
                    case BLOB:
                        if(datasourceField.getDescriptor().getBlobRawType()==FieldDescriptor.BlobRawType.BINARY){
                            BinaryObject binaryObject = datasourceField.getAsBinary();
                            assert binaryObject != null;
                            inputStream = new ByteArrayInputStream(binaryObject.toByteArray());
                        }
                        else{
                            throw new InformException(String.format(MESSAGE_BADFIELDTYPE_READ, DataType.BLOB + "("+datasourceField.getDescriptor().getBlobRawType() +")" ));
                        }
                        break;
                    default:
                        // остальные типы полей не поддерживаются
                        throw new InformException(String.format(MESSAGE_BADFIELDTYPE_READ, datasourceField.getDataType()));
                }

            }
            else {
                throw new InformException(MESSAGE_UNKNOWNCONTENT);
            }

            assert inputStream != null;
            // The picture type and size are checked after the stream is opened, so the finally
            // block also closes it when those checks throw.
            try {
            String pictureProperty;
            // 1 selects .png and 2 selects .jpeg as the stored file's extension; any other value,
            // 0 included, is rejected here.
            switch (pictureType){
                case 1://картинка в формате png
                    pictureProperty=".png";
                    break;
                case 2://картинка в формате jpeg
                    pictureProperty=".jpeg";
                    break;
                default:
                    throw new InformException(MESSAGE_UNKNOWNFILE);
            }
            int wcm=0;
            int hcm=0;
            if(width instanceof Number&&height instanceof Number){
                // Integer division by 38 truncates: a width of 400 gives 10 cm, and anything below
                // 38 gives 0 cm.
                wcm = ((Number) width).intValue()/38;
                hcm = ((Number) height).intValue()/38;
            }
            else{
                throw new InformException(MESSAGE_BADPARAMETRS);
            }
            // A random UUID keeps each stored picture name distinct, so inserting the same source
            // twice does not overwrite the earlier entry in the package.
            String fileName = "image_" + UUID.randomUUID() + pictureProperty;
            String imagePath="Pictures/" + fileName;
            OdfPackage odfPackage = odtDocument.textDocument.getPackage();
            odfPackage.insert(inputStream, imagePath, null);
            OdfTextSpan span = new OdfTextSpan(odtDocument.textDocument.getContentDom());
            // The frame carries the size and the image element points at the package path, so the
            // picture is embedded from the package instead of linking to the original source.
            Element frameElement = span.getOwnerDocument().createElementNS("urn:oasis:names:tc:opendocument:xmlns:drawing:1.0", "draw:frame");
            frameElement.setAttributeNS("urn:oasis:names:tc:opendocument:xmlns:svg:1.0", "svg:width", wcm+"cm");
            frameElement.setAttributeNS("urn:oasis:names:tc:opendocument:xmlns:svg:1.0", "svg:height", hcm+"cm");
            frameElement.setAttributeNS("urn:oasis:names:tc:opendocument:xmlns:drawing:1.0", "draw:name", "ExampleImage");

            Element imageElement = span.getOwnerDocument().createElementNS("urn:oasis:names:tc:opendocument:xmlns:drawing:1.0", "draw:image");
            imageElement.setAttributeNS("urn:oasis:names:tc:opendocument:xmlns:xlink:1.0", "xlink:href", imagePath);
            imageElement.setAttributeNS("urn:oasis:names:tc:opendocument:xmlns:xlink:1.0", "xlink:type", "simple");
            imageElement.setAttributeNS("urn:oasis:names:tc:opendocument:xmlns:xlink:1.0", "xlink:show", "embed");
            imageElement.setAttributeNS("urn:oasis:names:tc:opendocument:xmlns:xlink:1.0", "xlink:actuate", "onLoad");
            imageElement.setAttributeNS("urn:oasis:names:tc:opendocument:xmlns:drawing:1.0", "draw:mime-type", "image/png");

            frameElement.appendChild(imageElement);
            span.appendChild(frameElement);

            // добавляем объект со вставкой
            paragraph.appendChild(span);
            } finally {
                inputStream.close();
            }
        }
    }

    @FunctionTag
    public void clear(){
        Node node;
        while ((node = paragraph.getFirstChild()) != null){
            paragraph.removeChild(node);
        }
    }


    @FunctionTag
    public void addTab() throws Exception {
        OdfTextSpan span = new OdfTextSpan(odtDocument.textDocument.getContentDom());

        TextTabElement textTabElement = span.newTextTabElement();
        span.appendChild(textTabElement);

        paragraph.appendChild(span);
    }

    @FunctionTag
    public boolean replaceText(Object replacedText, Object replaceText){
        if (replacedText instanceof String && replaceText instanceof String) {
            String replacedStr = replacedText.toString();
            String replaceStr = replaceText.toString();

            // getTextContent flattens the paragraph, and setTextContent below replaces all child
            // nodes, spans and pictures included, with one plain text node.
            String originalText = paragraph.getTextContent();

            // Both texts are taken literally, and only the first occurrence is replaced.
            String replacedText_ = originalText.replaceFirst(Pattern.quote(replacedStr), Matcher.quoteReplacement(replaceStr));

            // Returns false when the text was not found or the replacement produced identical
            // text.
            if (!replacedText_.equals(paragraph.getTextContent())) {
                paragraph.setTextContent(replacedText_);
                return true;
            } else {
                return false;
            }
        } else {
            throw new InformException(String.format(MESSAGE_BADPARAMETRS));
        }
    }

    @FunctionTag
    public boolean replaceTextAll(Object replacedText, Object replaceText){
        if (replacedText instanceof String && replaceText instanceof String) {
            String replacedStr = replacedText.toString();
            String replaceStr = replaceText.toString();

            String originalText = paragraph.getTextContent();

            // Same literal texts and loss of child formatting as replaceText, applied to every
            // occurrence.
            String replacedText_ = originalText.replace(replacedStr, replaceStr);

            // Example: with paragraph text a-b-a, replacing a with c gives c-b-c and returns true,
            // while replacing x returns false and leaves the paragraph untouched.
            if (!replacedText_.equals(paragraph.getTextContent())) {
                paragraph.setTextContent(replacedText_);
                return true;
            } else {
                return false;
            }

        } else {
            throw new InformException(String.format(MESSAGE_BADPARAMETRS));
        }

    }

    @PropertyTag
    public int getIndex() throws Exception {
        int index = 0;
        Node node = odtDocument.textDocument.getContentRoot().getFirstChild();
        while (node != null){
            if (node instanceof OdfTextParagraph){
                if (paragraph.equals((OdfTextParagraph)node)){
                    return index-1;
                }
            }
            index++;
            node = node.getNextSibling();
        }
        return -1;
    }
}
