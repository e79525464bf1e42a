/*
 * Wraps one paragraph of a Word document for scripts. It can create paragraphs at a body position,
 * append text, tab and picture runs, clear runs, replace text and report the paragraph's position.
 * insert builds the wrapper, places a new XWPFParagraph through an XmlCursor on a neighbouring
 * body element, and applies the WordStyle's paragraph settings. That style is kept so later add
 * calls can fall back to its font. Run-level methods work on the runs of the wrapped paragraph,
 * and text replacement sees text only within a single run. The parent WordDocument supplies both
 * the script scope and the body element list used by insert and getIndex.
 */
package inform.agent.scripts.textdocuments.word;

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
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.xmlbeans.XmlCursor;
import org.mozilla.javascript.Undefined;

public class WordParagraph extends SmartScriptableObject
{
    /**
     * Messages passed to InformException; the ones containing %s are filled by String.format with
     * a field type or a file name.
     */
    private static final String MESSAGE_CREATEPARAGRAPH_ERROR = "Не удалось создать параграф";
    private static final String MESSAGE_CREATECURSOR_ERROR = "Невозможно найти элемент с такой позицией в документе";
    private static final String MESSAGE_BADINDEX_ERROR = "Задан некорректный индекс";
    private static final String MESSAGE_BADPARAMETRS = "Введены неверные параметры";
    private static final String MESSAGE_EMPTYBINARY = "Невозможно прочитать картинку из пустого бинарного объекта";
    private static final String MESSAGE_UNKNOWNFILE = "Неизвестный формат картинки";
    private static final String MESSAGE_UNKNOWNCONTENT = "Неизвестный тип содержимого";
    private static final String MESSAGE_EMPTYFIELD = "Невозможно прочитать картинку из пустого поля источника данных";
    private static final String MESSAGE_BADFIELDTYPE_READ = "Невозможно прочитать картинку из поля источника данных c типом '%s'";
    private static final String MESSAGE_MISSINGFILE = "Не удалось найти файл '%s'. Проверьте правильность указания имени и месторасположения файла.";

    @Override
    public String getClassName()
    {
        return "WordParagraph";
    }

    @PropertyTag
    public int getType()
    {
        return 1;
    }

    //region constructors

    private WordParagraph(WordDocument _document)
    {
        setParentScope(_document);
        this.wordDocument = _document;
    }

    /**
     * A null style leaves paragraphStyle null, so insert applies no paragraph settings and add has
     * no fallback font.
     */
    private WordParagraph(WordDocument _document, WordStyle _style)
    {
        setParentScope(_document);
        this.wordDocument = _document;

        if(_style != null)
            this.paragraphStyle = _style;
    }

    /**
     * Wraps an existing paragraph without a style, so runs added later get no fallback font.
     */
    public WordParagraph(WordDocument _document, XWPFParagraph _paragraph)
    {
        setParentScope(_document);
        this.wordDocument = _document;
        this.paragraph = _paragraph;
    }

    //endregion

    //region static methods

    public static WordParagraph insert(WordDocument _document, int _index, WordStyle _paragraphStyle) throws Exception
    {
        // The index counts every body element, tables included, the same way getIndex does. For a
        // body [p0, t1, p2], index 1 puts the new paragraph before the table and gives it index 1.
        // Index 3 or more anchors on p2 and moves the cursor past it, so the new paragraph comes
        // last.
        WordParagraph paragraph = new WordParagraph(_document, _paragraphStyle);
        List<IBodyElement> bodyElements = _document.document.getBodyElements();

        IBodyElement element = null;
        // A negative index is rejected before the body list is read.
        if(_index < 0)
            throw new InformException(String.format(MESSAGE_BADINDEX_ERROR));

        if(_index >= bodyElements.size())
        {
            int lastIndex = bodyElements.size() - 1;
            element = bodyElements.get(lastIndex);
        }
        else
            element = bodyElements.get(_index);

        XmlCursor cursor = null;
        if(element instanceof XWPFParagraph)
        {
            XWPFParagraph p = (XWPFParagraph) element;
            cursor = p.getCTP().newCursor();
        }
        else if(element instanceof XWPFTable)
        {
            XWPFTable t = (XWPFTable) element;
            cursor = t.getCTTbl().newCursor();
        }

        // Only paragraphs and tables can anchor the cursor; any other kind of body element stops
        // here.
        if(cursor == null)
            throw new InformException(String.format(MESSAGE_CREATECURSOR_ERROR));

        // index past the end: insert after the last element
        if(_index >= bodyElements.size())
            cursor.toNextSibling();

        // insertNewParagraph places the paragraph at the cursor, which is before the anchor
        // element unless the cursor was moved past it. The style's alignment, indentation and
        // spacing are then written to the new paragraph.
        paragraph.paragraph = _document.document.insertNewParagraph(cursor);
        paragraph.applyStyleToParagraph(paragraph.paragraph, _paragraphStyle);

        if(paragraph.paragraph == null)
            throw new InformException(String.format(MESSAGE_CREATEPARAGRAPH_ERROR));

        return paragraph;
    }

    //endregion

    //region methods

    @FunctionTag
    public void add(Object _content, WordStyle _style, int _imageFormat, Object _width, Object _height) throws Exception
    {
        // The run is created first and then receives either text or a picture; font styling is
        // applied to it at the end.
        XWPFRun run = this.paragraph.createRun();

        // Plain text is used only when every picture argument is absent: format 0 and both sizes
        // undefined. A String given with any picture argument is read instead as an image file
        // path.
        if(_content instanceof String && _imageFormat == 0 && _width instanceof Undefined && _height instanceof Undefined)
            run.setText((String)_content);
        else
        {
            InputStream pictureStream = null;
            int pictureType;

            if(_content instanceof BinaryObject)
            {
                BinaryObject binary = (BinaryObject)_content;
                if(binary.getSize() == 0)
                    throw new InformException(MESSAGE_EMPTYBINARY);

                pictureStream = new ByteArrayInputStream(binary.toByteArray());
            }
            else if(_content instanceof String)
            {
                // The path is resolved through Core.mountfs before the existence check, while the
                // error message quotes the path as the script gave it.
                File file = Core.mountfs.resolve(new File(_content.toString()));
                if (!file.exists())
                    throw new InformException(String.format(MESSAGE_MISSINGFILE, _content.toString()));

                pictureStream = new FileInputStream(file);
            }
            else if(_content instanceof DatasourceField)
            {
                DatasourceField field = (DatasourceField)_content;
                if(field.getIsNull())
                    throw new InformException(MESSAGE_EMPTYFIELD);

                // FILE fields are streamed directly. BLOB fields are accepted only when their raw
                // type is BINARY, and the error message names the rejected raw type. Every other
                // data type is rejected.
                switch(field.getDataType())
                {
                    case FILE:
                        pictureStream = ((BlobFileField) field).openFileStream();
                        break;
                    case BLOB:
                    {
                        if(field.getDescriptor().getBlobRawType() != FieldDescriptor.BlobRawType.BINARY)
                            throw new InformException(String.format(MESSAGE_BADFIELDTYPE_READ, DataType.BLOB + "(" + field.getDescriptor().getBlobRawType() + ")"));

                        BinaryObject bin = field.getAsBinary();
                        assert bin != null;
                        pictureStream = new ByteArrayInputStream(bin.toByteArray());
                    }
                        break;
                    default:
                        throw new InformException(String.format(MESSAGE_BADFIELDTYPE_READ, field.getDataType()));
                }
            }
            else
                throw new InformException(MESSAGE_UNKNOWNCONTENT);

	        assert pictureStream != null;
	        try {
	        // Format 1 is PNG and 2 is JPEG. Any other value, including 0 when sizes were given,
	        // fails here, and the finally block still closes the stream.
	        switch (_imageFormat)
            {
                case 1:
                {
                    pictureType = Document.PICTURE_TYPE_PNG;
                    break;
                }
                case 2:
                {
                    pictureType = Document.PICTURE_TYPE_JPEG;
                    break;
                }
                default:
                    throw new InformException(MESSAGE_UNKNOWNFILE);
            }

            // Both sizes must be numbers. They are truncated to int and converted from points to
            // EMUs at 12,700 per point, so a width of 100 becomes 1,270,000 EMUs.
            if(_width instanceof Number && _height instanceof Number)
                run.addPicture(pictureStream, pictureType, "", Units.toEMU(((Number)_width).intValue()), Units.toEMU(((Number)_height).intValue()));
            else
                throw new InformException(MESSAGE_BADPARAMETRS);
            } finally {
                pictureStream.close();
            }
        }

        // An explicit style wins. Otherwise the style given to insert is used only when it carries
        // a font, because applyStyleToRun changes nothing without one.
        if (_style != null)
            applyStyleToRun(run, _style);
        else {
            if ((this.paragraphStyle != null) && (this.paragraphStyle.getFont() != null))
                applyStyleToRun(run, this.paragraphStyle);
        }
    }

    @FunctionTag
    public void addTab()
    {
        XWPFRun run = this.paragraph.createRun();
        run.addTab();
    }

    @FunctionTag
    public void clear()
    {
        // Runs are removed from the last index down, so each removeRun leaves the indices still to
        // be visited unchanged.
        List<XWPFRun> runs = this.paragraph.getRuns();
        if(runs != null)
            for (int i = runs.size() - 1; i >= 0; i--)
                this.paragraph.removeRun(i);
    }

    /**
     * Writes every font attribute onto the run, overwriting the run's own values; a style with no
     * font leaves the run as it was.
     */
    private void applyStyleToRun(XWPFRun _run, WordStyle _style) throws Exception
    {
        if(_style.getFont() != null)
        {
            WordFont font = _style.getFont();
            _run.setBold(font.getBold());
            _run.setCapitalized(font.getIsCapitalized());
            _run.setItalic(font.getIsItalic());
            _run.setFontFamily(font.getFontFamily());
            _run.setFontSize(font.getFontSize());
            _run.setColor(font.getColor());

            // Only codes 1 to 18 reach UnderlinePatterns.valueOf, and the underline colour is set
            // only with them. Zero or an out-of-range code keeps the run's current underline.
            if(font.getUnderline() > 0 && font.getUnderline() < 19)
            {
                _run.setUnderline(UnderlinePatterns.valueOf(font.getUnderline()));
                _run.setUnderlineColor(font.getUnderlineColor());
            }

            _run.setStrikeThrough(font.getIsStrikeThrough());
            _run.setTextHighlightColor(font.getTextHighlightColor());
            _run.setVanish(font.getIsVanish());
        }
    }

    private void applyStyleToParagraph(XWPFParagraph _paragraph, WordStyle _style) throws Exception
    {
        if(_style != null)
        {
            // Alignment codes 1 to 12 are mapped through ParagraphAlignment.valueOf, and other
            // values leave alignment as it is. Line spacing is set only when positive, while
            // indentation and before/after spacing are always written, zero included.
            if(_style.getParagraphAlignment() > 0 && _style.getParagraphAlignment() < 13)
                _paragraph.setAlignment(ParagraphAlignment.valueOf(_style.getParagraphAlignment()));

            _paragraph.setIndentationLeft(_style.getIndentationLeft());
            _paragraph.setIndentationRight(_style.getIndentationRight());

            if(_style.getSpacingBetween() > 0)
                _paragraph.setSpacingBetween(_style.getSpacingBetween());

            _paragraph.setSpacingBefore(_style.getSpacingBefore());
            _paragraph.setSpacingAfter(_style.getSpacingAfter());
        }
    }

    /**
     * Reads only each run's first text element, so a match split across runs is not found. With
     * _all, every matching run is rewritten with String.replace, and true is returned if any run
     * matched. Otherwise the first matching run gets one literal replaceFirst, with pattern and
     * replacement quoted so characters such as $ or . stay literal. It returns true once the
     * rewritten text differs from the search string.
     */
    public static boolean replaceTextInParagraph(final String _sourceText, final String _newText, XWPFParagraph _paragraph, boolean _all)
    {
        List<XWPFRun> runs = _paragraph.getRuns();
        boolean result = false;

        if(runs != null)
        {
            for (XWPFRun run : runs)
            {
                String text = run.getText(0);
                if(text != null && text.contains(_sourceText))
                {
                    if(_all)
                        text = text.replace(_sourceText, _newText);
                    else
                        text = text.replaceFirst(Pattern.quote(_sourceText), Matcher.quoteReplacement(_newText));

                    run.setText(text, 0);

                    if(!text.equals(_sourceText) && !_all)
                        return true;

                    if(_all)
                        result = true;
                }
            }
        }
        else
            return false;

        return result;
    }

    /**
     * Applies the single-replacement branch of replaceTextInParagraph to this paragraph. Both
     * arguments must be strings, or InformException is thrown.
     */
    @FunctionTag
    public boolean replaceText(Object _sourceText, Object _newText)
    {
        if((_sourceText instanceof String) && (_newText instanceof String))
        {
            String sourceText = _sourceText.toString();
            String newText = _newText.toString();

            List<XWPFRun> runs = this.paragraph.getRuns();
            boolean result = false;

            if(runs != null)
            {
                for (XWPFRun run : runs)
                {
                    String text = run.getText(0);
                    if(text != null && text.contains(sourceText))
                    {
                        text = text.replaceFirst(Pattern.quote(sourceText), Matcher.quoteReplacement(newText));
                        run.setText(text, 0);

                        if(!text.equals(sourceText))
                            return true;
                    }
                }
            }
            else
                return false;

            return result;
        }
        else
            throw new InformException(String.format(MESSAGE_BADPARAMETRS));
    }

    /**
     * Replaces every occurrence in each run's first text element and returns true if any run
     * contained the search string. Matches that cross run boundaries are missed.
     */
    @FunctionTag
    public boolean replaceTextAll(Object _sourceText, Object _newText)
    {
        if((_sourceText instanceof String) && (_newText instanceof String))
        {
            String sourceText = _sourceText.toString();
            String newText = _newText.toString();

            List<XWPFRun> runs = this.paragraph.getRuns();
            boolean result = false;

            if(runs != null)
            {
                for (XWPFRun run : runs)
                {
                    String text = run.getText(0);
                    if(text != null && text.contains(sourceText))
                    {
                        text = text.replace(sourceText, newText);
                        run.setText(text, 0);
                        result = true;
                    }
                }
            }
            else
                return false;

            return result;
        }
        else
            throw new InformException(String.format(MESSAGE_BADPARAMETRS));
    }

    //endregion

    //region properties

    @PropertyTag
    public int getIndex()
    {
        // The counter also advances for tables, so the result is the paragraph's position among
        // all body elements, the numbering insert uses. It returns -1 when the paragraph is not
        // among the body elements.
        List<IBodyElement> bodyElements = this.wordDocument.document.getBodyElements();
        int currentIndex = 0;

        for(IBodyElement bodyElement: bodyElements)
        {
            if(bodyElement instanceof XWPFParagraph)
            {
                if(bodyElement.equals(this.paragraph))
                    return currentIndex;
            }

            currentIndex ++;
        }

        return -1;
    }

    /**
     * Package-visible wrapped paragraph, set by insert after construction or by the public
     * constructor. The run methods expect it to be set.
     */
    XWPFParagraph paragraph;

    //endregion

    //region fields

    WordStyle paragraphStyle;
    /**
     * Owning document; it is the parent scope and supplies the body list read by getIndex.
     */
    private final WordDocument wordDocument;

    //endregion
}
