/*
 * Holds the layout and formatting settings of a report table cell on top of the font and color
 * inherited from TextStyle: margins, borders, alignment, spans, text orientation, data type,
 * number formatting and suppression flags. Most settings are plain getter and setter pairs.
 * Alignment, orientation and data type are stored as objects but exchanged as int codes through
 * their create, value and id lookups. The static load method reads a tagged stream in which tag 55
 * begins a style and tag 56 finishes it, handing the style to the document's fattyCellStyles list.
 */
package inform.agent.web.reports.style;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.db.types.DataType;
import inform.agent.web.reports.document.Document;
import inform.agent.web.utils.Borders;
import inform.agent.web.utils.Font;
import inform.agent.web.utils.HorizontalAlign;
import inform.agent.web.utils.TableMargins;
import inform.agent.web.utils.TextOrientation;
import inform.agent.web.utils.VerticalAlign;

import java.io.IOException;

public class CellStyle extends TextStyle
{
    public CellStyle()
    {
    }

    public CellStyle(final Font font)
    {
        // Uses the same default color value as the no-argument TextStyle constructor, leaving
        // margins, borders and every other cell setting at their field defaults.
        super(font, 0x1FFFFFFF);
    }

    public CellStyle(final Font font, final int color, final TableMargins margins)
    {
        super(font, color);
        // The margins field is final, so the given margins are passed to its assign rather than
        // replacing the field; getMargins later returns this owned object.
        this._margins.assign(margins);
    }

    public TableMargins getMargins()
    {
        return this._margins;
    }

    public Borders getBorders()
    {
        return this._borders;
    }

    public long getHashKey()
    {
        return this._hashKey;
    }

    public int getCol_index()
    {
        return _col_index;
    }

    public void setCol_index(int col_index)
    {
        this._col_index = col_index;
    }

    public int getFormatId()
    {
        return _formatId;
    }

    public void setFormatId(int formatId)
    {
        this._formatId = formatId;
    }

    public int getFormatScale()
    {
        return _formatScale;
    }

    public void setFormatScale(int formatScale)
    {
        this._formatScale = formatScale;
    }

    public boolean getIsKeepTailZero()
    {
        return _isKeepTailZero;
    }

    public void setIsKeepTailZero(boolean isKeepTailZero)
    {
        this._isKeepTailZero = isKeepTailZero;
    }

    public boolean getIsFormatSeparateThausand()
    {
        return _isFormatSeparateThausand;
    }

    public void setIsFormatSeparateThausand(boolean isFormatSeparateThausand)
    {
        this._isFormatSeparateThausand = isFormatSeparateThausand;
    }

    /**
     * The int-based accessors for alignment, orientation and data type translate through these
     * types: setters call create or getDataTypeById with the code, and getters return value or
     * getTypeId from the stored object.
     */
    public int getVerticalAlign()
    {
        return _vAlign.value();
    }

    public void setVerticalAlign(int vAlign)
    {
        this._vAlign = VerticalAlign.create(vAlign);
    }

    public int getHorizontalAlign()
    {
        return _hAlign.value();
    }

    public void setHorizontalAlign(int hAlign)
    {
        this._hAlign = HorizontalAlign.create(hAlign);
    }

    public int getDataType()
    {
        return _dataType.getTypeId();
    }

    public void setDataType(int dataType)
    {
        this._dataType = DataType.getDataTypeById(dataType);
    }

    public int getOrientation()
    {
        return _orientation.value();
    }

    public void setOrientation(int orientation)
    {
        this._orientation = TextOrientation.create(orientation);
    }

    public double getWidth()
    {
        return _width;
    }

    public void setWidth(double width)
    {
        this._width = width;
    }

    public double getLeft()
    {
        return _left;
    }

    public void setLeft(double left)
    {
        this._left = left;
    }

    public boolean getUseParentFont()
    {
        return _useParentFont;
    }

    public void setUseParentFont(boolean useParentFont)
    {
        this._useParentFont = useParentFont;
    }

    public boolean getGrouped()
    {
        return _grouped;
    }

    public void setGrouped(boolean grouped)
    {
        this._grouped = grouped;
    }

    public boolean getSuppressblank()
    {
        return _suppressblank;
    }

    public void setSuppressblank(boolean suppressblank)
    {
        this._suppressblank = suppressblank;
    }

    public boolean getSuppresszero()
    {
        return _suppresszero;
    }

    public void setSuppresszero(boolean suppresszero)
    {
        this._suppresszero = suppresszero;
    }

    public boolean getHtmlFormatted()
    {
        return _htmlFormatted;
    }

    public void setHtmlFormatted(boolean htmlFormatted)
    {
        this._htmlFormatted = htmlFormatted;
    }

    public boolean getWord_wrap()
    {
        return _word_wrap;
    }

    public void setWord_wrap(boolean word_wrap)
    {
        this._word_wrap = word_wrap;
    }

    public int getRowspan()
    {
        return _rowspan;
    }

    /**
     * Stores the value that getRowspan returns.
     */
    public void set(int rowspan)
    {
        this._rowspan = rowspan;
    }

    public int getColspan()
    {
        return _colspan;
    }

    public void setColspan(int colspan)
    {
        this._colspan = colspan;
    }

    /**
     * Reads tags from in until next returns false and dispatches on each tag number; unknown tags
     * fall to default and are skipped. Value tags write straight into the fields of the style
     * created by the most recent tag 55, so a value only reaches a style when it arrives after
     * that style's opening tag.
     */
    public static void load(final Document document, final TaggedReader in) throws IOException, TaggedReaderException
    {
        CellStyle cs = null;
        TaggedReader reader;
        // The flag is set before any tag is read, so it is set even when the stream holds no
        // styles.
        document.useHashedCellStyle = true;
        while (in.next())
        {
            switch (in.getCurrentTag())
            {
            case 2:
                // Borders, fonts and margins arrive as nested tagged streams read through a
                // sub-stream reader, while the other tags carry a single int or double read from
                // in.
                cs._borders.load(in.getSubStreamReader());
                break;
            case 3:
                cs._hAlign = HorizontalAlign.create(in.getInt());
                break;
            case 4:
                cs._vAlign = VerticalAlign.create(in.getInt());
                break;
            case 5:
                cs._width = in.getDouble();
                break;

            case 8:
                reader = in.getSubStreamReader();
                Font font = cs.getFont();
                font.load(reader);
                // An explicit font tag means the style no longer takes its font from the parent;
                // getFont returns the style's own Font, which is loaded in place before setFont is
                // called with it.
                cs._useParentFont = false;
                cs.setFont(font);
                break;
            case 9:
                cs.setColor(in.getInt());
                break;
            case 40:
                reader = in.getSubStreamReader();
                cs._margins.load(reader);
                cs._margins.update();
                break;
            case 41:
                cs._colspan = in.getInt();
                break;
            case 42:
                cs._rowspan = in.getInt();
                break;
            case 43:
                // The value is a bit mask: bit 0x1 suppresses zeros and bit 0x2 suppresses blanks,
                // so 3 sets both flags and 2 sets only suppressblank.
                int suppress = in.getInt();
                cs._suppresszero = ((suppress & 0x1) != 0);
                cs._suppressblank = ((suppress & 0x2) != 0);
                break;
            case 44:
                // Word wrap, thousand separators and keeping trailing zeros are presence flags:
                // the tag carries no value read here and only turns the setting on, so an absent
                // tag leaves the default false.
                cs._word_wrap = true;
                break;
            case 45:
                cs._orientation = TextOrientation.create(in.getInt());
                break;
            case 46:
                assert (cs != null);
                cs._col_index = in.getInt();
                break;
            case 48:
                cs._dataType = DataType.getDataTypeById(in.getInt());
                break;
            case 49:
                cs._isFormatSeparateThausand = true;
                break;
            case 50:
                cs._formatScale = in.getInt();
                break;
            case 51:
                cs._isKeepTailZero = true;
                break;
            case 52:
                cs._formatId = in.getInt();
                break;
            case 53:
                cs._left = in.getDouble();
                break;
            case 55:
                // start of a new cell style
                cs = new CellStyle();
                // The hash key from the stream is kept in a long field and exposed by getHashKey.
                cs._hashKey = in.getUnsignedInt();
                break;
            case 56:
                // end of the current cell style
                if (cs != null)
                    document.fattyCellStyles.add(cs);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Margins and borders are final owned objects that the constructor and load change in place
     * rather than replace.
     */
    private final TableMargins _margins = new TableMargins();
    private final Borders _borders = new Borders(null);
    private long _hashKey = 0;
    private int _colspan = 0;
    private int _rowspan = 0;
    private boolean _word_wrap = false;
    /**
     * Holds -1 until a tag 46 or setCol_index supplies a column index.
     */
    private int _col_index = -1;
    private boolean _htmlFormatted = false;
    private double _left = 0.0;
    private double _width = 0.0;
    private boolean _suppresszero = false;
    private boolean _suppressblank = false;
    private boolean _grouped = false;
    /**
     * Stays true until load reads a font tag, which sets it false.
     */
    private boolean _useParentFont = true;
    private TextOrientation _orientation = TextOrientation.LEFT_RIGHT;
    private DataType _dataType = DataType.NONE;
    private boolean _isFormatSeparateThausand = false;
    private boolean _isKeepTailZero = false;
    /**
     * Holds -1 until a tag 50 or setFormatScale supplies a scale; formatId likewise starts at 0.
     */
    private int _formatScale = -1;
    private int _formatId = 0;
    private HorizontalAlign _hAlign = HorizontalAlign.DEFAULT;
    private VerticalAlign _vAlign = VerticalAlign.DEFAULT;
}
