/*
 * Turns a tagged binary grid description into an HTML grid control and its JSON setup object.
 * loadTag reads grid-wide settings such as datasource, row expressions, paging, event and heights,
 * and createTypedControl builds Column children that read their own caption, binding, format,
 * expressions and veer. Columns can nest, and only visible childless columns ("leafs") become data
 * columns, while the top-level columns drive the header. generate splits the footer from the root
 * columns and collects the leaves, then writes a scrolling layout when pageSize is negative and a
 * single paging table otherwise; generate_ adds a JSON object with the height limits.
 */
package inform.agent.web.forms;

import inform.adt.Collections;
import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.agent.db.types.DataType;
import inform.agent.scripts.format.Format;
import inform.agent.scripts.format.FormatManager;
import inform.agent.web.forms.expr.JsEvaluator;
import inform.agent.web.forms.expr.JsExpression;
import inform.agent.web.utils.Color;
import inform.common.Base64BinString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * The container annotation pairs child type 508 with the footer class, while column children of
 * type 501 are built by createTypedControl. generate tells the two apart with instanceof.
 */
@JSRequire({"WebGrid", "css!WebGrid", "WebGridCommon"})
@WebControlContainer.ContainsChildren(type = 508, cls = WebGridCommon.Footer.class)
public class WebGrid extends WebControlContainer implements DatasourceUsage {

// Both the grid and every Column build a Column for this child type, which is what lets columns
// nest into header groups.
private static final int WF_GRID_COLUMN = 501;
private static final int TAG_WEB_BORDERS = 11;
// This shares the value 0x2a with the column datasource tag, but each value is only read by its
// own loadTag, so they do not clash.
private static final int TAG_WF_GRID_DATASOURCE = 0x2a;
private static final int TAG_WF_GRID_ROW_COLOR_EXPRESSION = 0x2c;
private static final int TAG_WF_GRID_ROW_TEXT_COLOR_EXPRESSION = 0x2d;
private static final int TAG_WF_GRID_ROW_TEXT_STYLE_EXPRESSION = 0x2e;
private static final int TAG_WF_GRID_PAGING = 0x2F;
// Looked for only inside the nested stream that may follow TAG_WF_GRID_PAGING, not at grid level.
private static final int TAG_WF_GRID_PAGING_PAGESIZE = 0x01;
private static final int TAG_WF_GRID_HIDE_SELECTION = 0x30;
private static final int TAG_WF_GRID_EVENT = 0x31;
private static final int TAG_WF_GRID_MAX_HEIGHT = 0x32;
private static final int TAG_WF_GRID_MIN_HEIGHT = 0x33;

// DEFAULT is resolved in generateColumns to VARIABLE for string and unicode data types and to
// FIXED for every other type. Ordinals follow declaration order, so a loaded value 1 means FIXED.
private static enum ColRangingKind {DEFAULT, FIXED, VARIABLE}

// A grid column, which may hold nested Columns. A column with children acts as a header group, and
// only visible childless columns are rendered as data columns.
private static class Column extends WebControlContainer implements DatasourceUsage, WebGridCommon.ColumnCaption {

    static final int TAG_WF_GRID_COLUMN_CAPTION = 0x28;
    static final int TAG_WF_GRID_COLUMN_WIDTH = 0x29;
    static final int TAG_WF_GRID_COLUMN_DATASOURCE = 0x2a;
    static final int TAG_WF_GRID_COLUMN_FIELD = 0x2b;
    static final int TAG_WF_GRID_COLUMN_FORMAT = 0x2c;
    static final int TAG_WF_GRID_COLUMN_FORMAT_OPTION = 0x2d;
    static final int TAG_WF_GRID_COLUMN_DATA_TYPE = 0x2e;
    static final int TAG_WF_GRID_COLUMN_EXPRESSION = 0x2f;
    static final int TAG_WF_GRID_COLUMN_COLOR_EXPRESSION = 0x32;
    static final int TAG_WF_GRID_COLUMN_EVENT = 0x33;
    static final int TAG_WF_GRID_COLUMN_TEXT_COLOR_EXPRESSION = 0x34;
    static final int TAG_WF_GRID_COLUMN_TEXT_STYLE_EXPRESSION = 0x35;
    static final int TAG_WF_GRID_COLUMN_WORD_WRAP = 0x36;
    static final int TAG_WF_GRID_COLUMN_VEER = 0x37;
    static final int TAG_WF_GRID_COLUMN_RANGING = 0x38;

    /**
     * Header cell settings read from a nested tagged stream. Font properties that are not set fall
     * back to the grid's font and then to WebFont.DEFAULT.
     */
    private static class Caption extends WebControl {
        static final int TAG_WF_GRID_COLUMN_CAPTION_TEXT = 0x01;
        static final int TAG_WF_GRID_COLUMN_CAPTION_HALIGN = 0x02;
        static final int TAG_WF_GRID_COLUMN_CAPTION_VALIGN = 0x03;
        static final int TAG_WF_GRID_COLUMN_CAPTION_FONT = 0x04;
        static final int TAG_WF_GRID_COLUMN_CAPTION_COLOR = 0x05;
        static final int TAG_WF_GRID_COLUMN_CAPTION_BORDERS = 0x06;

        /**
         * Starts empty, so captionText gives "" rather than null when a caption exists without a
         * text tag.
         */
        String text = "";

        /**
         * Copied from the owning column when the caption tag is read. When it is still null,
         * gridEffectiveFont uses the default font.
         */
        WebGrid grid = null;

        /**
         * Filled on the first effectiveFont call and never reset here, so later changes to font or
         * to the grid font are not picked up.
         */
        private WebFont _effectiveFont = null;

        private WebFont gridEffectiveFont() {
            return grid == null
                    ? WebFont.DEFAULT
                    : grid.getFont();
        }

        // Caption font properties fall back to the grid's font, then to the default font
        @Override
        protected WebFont effectiveFont() {
            // Returns the cached font computed on an earlier call.
            if (_effectiveFont != null) {
                return _effectiveFont;
            }
            // Each property is resolved on its own. For example, a caption size of 0 with a grid
            // size of 10 gives 10, and if the grid size is also 0 the default size is used.
            String nm = font == null || font.getName() == null
                    ? gridEffectiveFont().getName()
                    : font.getName();
            nm = nm == null ? WebFont.DEFAULT.getName() : nm;

            int sz = font == null || font.getSize() <= 0
                    ? gridEffectiveFont().getSize()
                    : font.getSize();
            sz = sz <= 0 ? WebFont.DEFAULT.getSize() : sz;

            // 536870911 marks an unset colour
            int cl = font == null || font.getColor() == 536870911
                    ? gridEffectiveFont().getColor()
                    : font.getColor();
            cl = cl == 536870911 ? WebFont.DEFAULT.getColor() : cl;


            // A style of 0 counts as unset, so a caption whose own style is plain still inherits a
            // bold grid style.
            int st = font == null || font.getStyleAsInt() == 0
                    ? gridEffectiveFont().getStyleAsInt()
                    : font.getStyleAsInt();
            st = st == 0 ? WebFont.DEFAULT.getStyleAsInt() : st;

            // The owner is this caption, and the result is cached for later calls.
            return _effectiveFont = new WebFont(nm, sz, cl, st, this);
        }

        /**
         * Uses id 0 and reads the sub-stream until it ends. Tags not listed are skipped without
         * effect.
         */
        public Caption(WebControlContainer parent, TaggedReader reader, WebGrid grid) throws IOException {
            super(0, parent, true);
            this.grid = grid;
            while (reader.next()) {
                switch (reader.getCurrentTag()) {
                    case TAG_WF_GRID_COLUMN_CAPTION_TEXT:
                        text = reader.getString();
                        break;
                    case TAG_WF_GRID_COLUMN_CAPTION_HALIGN:
                        // The loaded value is used as an enum ordinal, so a value outside the enum
                        // throws ArrayIndexOutOfBoundsException.
                        alignHorz = HorzAlign.values()[reader.getInt()];
                        break;
                    case TAG_WF_GRID_COLUMN_CAPTION_VALIGN:
                        alignVert = VertAlign.values()[reader.getInt()];
                        break;
                    case TAG_WF_GRID_COLUMN_CAPTION_FONT:
                        font = new WebFont(reader.getStreamReader(), this);
                        break;
                    case TAG_WF_GRID_COLUMN_CAPTION_COLOR:
                        color = reader.getInt();
                        break;
                    case TAG_WF_GRID_COLUMN_CAPTION_BORDERS:
                        break;
                }
            }
        }
    }

    /**
     * Stays DEFAULT until generateColumns resolves it and stores the result back into this field.
     */
    ColRangingKind rangingKind = ColRangingKind.DEFAULT;

    /**
     * 0 means unbound. generateAttributes and generateStyleSheet both test for it.
     */
    int datasourceId;
    /**
     * A path of field ids decoded from little-endian raw bytes, for example 8 bytes giving two
     * ids. It stays null until the field tag is read.
     */
    int[] fieldId;
    /**
     * 0 means no explicit format, and the format is then resolved from the data binding.
     */
    int formatId;
    /**
     * Passed to FormatManager for alignment and written base64-encoded as data-format-option.
     */
    byte[] formatOption;
    /**
     * 0 is not written out, and it counts as non-string when ranging is resolved.
     */
    int dataType;
    JsEvaluator expression;
    JsEvaluator colorExpression;
    JsEvaluator textColorExpression;
    JsEvaluator textStyleExpression;
    boolean wordWrap;
    WebEvent event;
    WebGridVeer veer;
    Caption caption;

    /**
     * Set by whichever createTypedControl built this column, so nested columns share the top grid.
     */
    WebGrid grid = null;

    /**
     * In millimetres, so the default of 20 becomes mmToPx(20) = 76 px.
     */
    static final int DEFAULT_COLUMN_WIDTH = 20;

    public Column(int id, int options, WebControlContainer parent) {
        super(id, parent, true);
        // Preset so that columns without a width tag still get the default width.
        width = DEFAULT_COLUMN_WIDTH;
    }

    @Override
    public void appendUsedDirectoriesTo(Scanner out) throws IOException {
        // Only childless columns report bindings, which matches the columns generateColumns
        // renders. Header-group columns report nothing.
        if (controls.isEmpty()) {
            out.append(this, datasourceId, fieldId);
            if (expression != null) {
                expression.appendUsedDirectoriesTo(this, out);
            }
            if (colorExpression != null) {
                colorExpression.appendUsedDirectoriesTo(this, out);
            }
            if (textColorExpression != null) {
                textColorExpression.appendUsedDirectoriesTo(this, out);
            }
            if (textStyleExpression != null) {
                textStyleExpression.appendUsedDirectoriesTo(this, out);
            }
            if (veer != null) {
                // Same pairings as the veer attributes in generateColumns: veer id with the veer
                // and caption paths, data id with the data path.
                out.append(this, veer.getVeerId(), veer.getVeerFieldPath());
                out.append(this, veer.getVeerId(), veer.getCaptionDataFieldPath());
                out.append(this, veer.getDataId(), veer.getDataFieldPath());
            }
        }
    }

    @Override
    public int id() {
        return id;
    }

    @Override
    public String captionText() {
        // Null when no caption tag was loaded.
        return caption == null ? null : caption.text;
    }

    @Override
    public void appendCaptionStyles(HtmlWriter writer, Resolver resolver) throws IOException {
        // Writes nothing when there is no caption, so the header cell keeps its inherited styles.
        if (caption != null) {
            String fontName = caption.effectiveFont().getName();
            int fontSize = caption.effectiveFont().getSize();
            int fontStyle = caption.effectiveFont().getStyleAsInt();
            int fontColor = caption.effectiveFont().getColor();
            writer.style("font-family", fontName);
            writer.style("font-size", fontSize, "pt");
            // style bits: 1 bold, 2 italic, 4 underline, 8 strikeout
            writer.style("font-weight", (fontStyle & 1) != 0 ? "bold" : "normal");
            writer.style("font-style", (fontStyle & 2) != 0 ? "italic" : "normal");
            // Style 12 gives "underline line-through". Style 8 alone gives " line-through" with a
            // leading space. With neither bit set the value is "none".
            String td = "";
            if ((fontStyle & 0xc) != 0) {
                if ((fontStyle & 4) != 0) {
                    td = "underline";
                }
                if ((fontStyle & 8) != 0) {
                    td += " line-through";
                }
            }
            else {
                td = "none";
            }
            writer.style("text-decoration", td);
            writer.style("color", Color.toHtml(fontColor));
            // Alignment is written only when not DEFAULT, as the lower-cased enum name.
            if (caption.alignHorz != HorzAlign.DEFAULT) {
                writer.style("text-align", caption.alignHorz.name().toLowerCase());
            }
            // The background is set only when the caption colour is not the unset marker.
            if (caption.color != 536870911) {
                writer.style("background-color", Color.toHtml(caption.color));
            }
        }
    }

    @Override
    public Iterator<WebGridCommon.ColumnCaption> childrenIterator() {
        // Child columns are presented as captions so the shared header builder can descend into
        // header groups.
        return Collections.castingIterator(controls.iterator(), WebGridCommon.ColumnCaption.class);
    }

    @Override
    protected void loadTag(TaggedReader reader) throws IOException {
        switch (reader.getCurrentTag()) {
            case TAG_WF_GRID_COLUMN_CAPTION:
                // Hands this column's grid reference to the caption as it stands when this tag is
                // read.
                caption = new Caption(this, reader.getSubStreamReader(), grid);
                break;
            case TAG_WF_GRID_COLUMN_WIDTH:
                width = reader.getDouble();
                break;
            case TAG_WF_GRID_COLUMN_DATASOURCE:
                datasourceId = reader.getInt();
                break;
            case TAG_WF_GRID_COLUMN_FIELD:
                fieldId = LittleEndian.toIntArray(reader.getRaw());
                break;
            case TAG_WF_GRID_COLUMN_FORMAT:
                formatId = reader.getInt();
                break;
            case TAG_WF_GRID_COLUMN_FORMAT_OPTION:
                formatOption = reader.getRaw();
                break;
            case TAG_WF_GRID_COLUMN_DATA_TYPE:
                dataType = reader.getInt();
                break;
            case TAG_WF_GRID_COLUMN_EXPRESSION:
                // Expressions are compiled once at load time and turned into strings later through
                // expr2str during generation.
                expression = JsExpression.loadAndCompile(reader.getStreamReader());
                break;
            case TAG_WF_GRID_COLUMN_COLOR_EXPRESSION:
                colorExpression = JsExpression.loadAndCompile(reader.getStreamReader());
                break;
            case TAG_WF_GRID_COLUMN_EVENT:
                event = new WebEvent(reader.getRaw());
                break;
            case TAG_WF_GRID_COLUMN_TEXT_COLOR_EXPRESSION:
                textColorExpression = JsExpression.loadAndCompile(reader.getStreamReader());
                break;
            case TAG_WF_GRID_COLUMN_TEXT_STYLE_EXPRESSION:
                textStyleExpression = JsExpression.loadAndCompile(reader.getStreamReader());
                break;
            case TAG_WF_GRID_COLUMN_WORD_WRAP:
                // A flag tag: its presence alone turns wrapping on, and no payload is read.
                wordWrap = true;
                break;
            case TAG_WF_GRID_COLUMN_VEER:
                veer = new WebGridVeer(reader.getSubStreamReader());
                break;
            case TAG_WF_GRID_COLUMN_RANGING:
                // Ordinal into ColRangingKind, so 0 is DEFAULT, 1 FIXED and 2 VARIABLE. Any other
                // value throws.
                rangingKind = ColRangingKind.values()[reader.getInt()];
                break;
            default:
                // Any other tag is left to the container base class.
                super.loadTag(reader);
        }
    }

    @Override
    protected WebControl createTypedControl(int type, int id, int options) {
        // Nested columns inherit the grid reference, so captions deep in header groups still fall
        // back to the grid font.
        if (type == WF_GRID_COLUMN) {
            Column c = new Column(id, options, this);
            c.grid = grid;
            return c;
        }
        return super.createTypedControl(type, id, options);
    }

    /**
     * Collects visible childless columns depth-first in child order, and an invisible column hides
     * its whole subtree. For example, a visible group holding B and an invisible C yields only B.
     */
    private void leafs(Collection<Column> leafs) {
        if (!visible) {
            return;
        }
        if (controls.isEmpty()) {
            leafs.add(this);
        }
        else {
            for (WebControl i : controls) {
                ((Column) i).leafs(leafs);
            }
        }
    }
}

// 0 means the grid has no datasource of its own, and then no data-datasource attribute is written.
private int datasourceId;
// -1 means no paging and selects the scrolling layout in generate. The paging tag raises it to 0
// or to the nested size.
private int pageSize = -1;
private JsEvaluator rowColorExpression;
private JsEvaluator rowTextColorExpression;
private JsEvaluator rowTextStyleExpression;
private WebEvent event;
// minHeight and maxHeight are only passed on through the JSON object in generate_.
private int minHeight;
private int maxHeight;
// When set, the "showsel" class is left off the outer div.
private boolean hideSelection;

public WebGrid(int id, int options, WebControlContainer parent) {
    super(id, parent, false);
}

@Override
protected void loadTag(TaggedReader reader) throws IOException {
    switch (reader.getCurrentTag()) {
        case TAG_WF_GRID_DATASOURCE:
            datasourceId = reader.getInt();
            break;
        case TAG_WF_GRID_ROW_COLOR_EXPRESSION:
            rowColorExpression = JsExpression.loadAndCompile(reader.getStreamReader());
            break;
        case TAG_WF_GRID_ROW_TEXT_COLOR_EXPRESSION:
            rowTextColorExpression = JsExpression.loadAndCompile(reader.getStreamReader());
            break;
        case TAG_WF_GRID_ROW_TEXT_STYLE_EXPRESSION:
            rowTextStyleExpression = JsExpression.loadAndCompile(reader.getStreamReader());
            break;
        case TAG_WF_GRID_PAGING:
            // Set to 0 first so paging is on even when no page size follows.
            pageSize = 0;
            // Peeks at the following tag. If it is 202, the page size is read from that nested
            // stream.
            if (reader.getNextTag() == 202) {
                TaggedReader r = reader.getStreamReader();
                while (r.next()) {
                    if (r.getCurrentTag() == TAG_WF_GRID_PAGING_PAGESIZE) {
                        pageSize = r.getInt();
                    }
                }
            }
            else {
                // Pushes the peeked tag back so the main load loop reads it as usual.
                reader.tagback();
            }
            break;
        case TAG_WF_GRID_HIDE_SELECTION:
            hideSelection = true;
            break;
        case TAG_WF_GRID_EVENT:
            event = new WebEvent(reader.getRaw());
            break;
        case TAG_WF_GRID_MAX_HEIGHT:
            maxHeight = reader.getInt();
            break;
        case TAG_WF_GRID_MIN_HEIGHT:
            minHeight = reader.getInt();
            break;
        default:
            super.loadTag(reader);
    }
}

@Override
public void generate(HtmlWriter writer, Resolver resolver) throws IOException {

    Collection<Column> roots = new ArrayList<>();
    WebGridCommon.Footer footer = null;
    Collection<Column> leafs = new ArrayList<>();
    // Sorts top-level children: a footer is kept (the last one wins), and each Column is kept as a
    // root and expanded into its visible leaves.
    for (WebControl i : controls) {
        if (i instanceof WebGridCommon.Footer) {
            footer = (WebGridCommon.Footer) i;
        }
        else if (i instanceof Column) {
            roots.add((Column) i);
            ((Column) i).leafs(leafs);
        }
    }

    // The class is "grid showsel" unless hideSelection is set.
    writer.tag("div").attr("id", id).attr("class", "grid" + (hideSelection ? "" : " showsel"));

    // A negative page size selects the scrolling layout, with separate body, head and optional
    // foot blocks.
    if (pageSize < 0) {
        if (width > 0) {
            writer.style("width", width, "mm");
        }
        if (height > 0) {
            writer.style("height", height, "mm");
        }
        appendStyles(writer, resolver);
        appendAttributes(writer, resolver);
        // The per-column CSS goes inside the outer div and runs before generateColumns, so ranging
        // may still be DEFAULT here.
        generateStyleSheet(writer, resolver, leafs);
        // The body div is closed straight away and is sized like the outer div.
        writer.tag("div").attr("class", "gbody");
        if (width > 0) {
            writer.style("width", width, "mm");
        }
        if (height > 0) {
            writer.style("height", height, "mm");
        }
        effectiveFont().appendCssTo(writer);
        writer.end();
        // Four nested elements, which the four end() calls below close. The table gets the col
        // elements and then the header.
        writer.tag("div").attr("class", "ghead").
                tag("div").attr("class", "cutter").
                tag("div").attr("class", "rester").
                tag("table").attr("id", id).attr("class", "grid");
        effectiveFont().appendCssTo(writer);
        generateAttributes(writer, resolver);
        generateColumns(writer, resolver, leafs);
        // The header is built from the root columns, not the leaves, so the nesting of header
        // groups reaches the shared builder.
        WebGridCommon.generateHeader(writer, resolver, Collections.castingIterator(roots.iterator(), WebGridCommon.ColumnCaption.class), true);
        writer.end().end().end().end();
        if (footer != null) {
            // The footer block repeats the head's cutter and rester nesting around its own table.
            writer.tag("div").attr("class", "gfoot").
                    tag("div").attr("class", "cutter").
                    tag("div").attr("class", "rester").
                    tag("table").attr("id", id).attr("class", "grid");
            WebGridCommon.generateFooter(writer, resolver, footer, true, true);
            writer.end().end().end().end();
        }
    }
    else {
        if (width > 0) {
            writer.style("width", width, "mm");
        }
        if (height > 0) {
            // In paging mode the height becomes a minimum, so the table can grow with a page of
            // rows.
            writer.style("min-height", height, "mm");
        }
        appendStyles(writer, resolver);
        appendAttributes(writer, resolver);
        generateStyleSheet(writer, resolver, leafs);
        writer.tag("table").attr("id", id).attr("class", "grid paging");
        // The page size is 0 when the paging tag carried no size.
        writer.attr("data-pagesize", pageSize).style("margin-bottom", "4px");
        effectiveFont().appendCssTo(writer);
        generateAttributes(writer, resolver);
        generateColumns(writer, resolver, leafs);
        writer.tag("thead").attr("class", "tlb").tag("tr").
                tag("td").attr("colspan", leafs.size() + 1).end().
                end().end();
        WebGridCommon.generateHeader(writer, resolver, Collections.castingIterator(roots.iterator(), WebGridCommon.ColumnCaption.class), true);
        // The body starts empty, with an "empty" class.
        writer.tag("tbody").attr("class", "empty").end();
        writer.end();
    }

    // Closes the outer div opened at the top.
    writer.end();
}

@Override
protected void generate_(HtmlWriter html, JsonWriter json, Resolver resolver) throws IOException {
    generate(html, resolver);
    // The HTML goes first, then one JSON object with the height limits and an item expression
    // built from the grid id.
    json.object().
        underscore("WebGrid.WclControl", this).
            prop("minh").val(minHeight).
            prop("maxh").val(maxHeight).
            prop("item").js("cbi(" + id + ")").
        end();
}

private void generateAttributes(HtmlWriter writer, Resolver resolver) throws IOException {
    // Each attribute is written only when its value is set, and all of them go on the grid table.
    if (datasourceId != 0) {
        writer.attr("data-datasource", datasourceId);
    }
    if (rowColorExpression != null) {
        writer.attr("data-color-expression", expr2str(rowColorExpression, resolver));
    }
    if (rowTextColorExpression != null) {
        writer.attr("data-textcolor-expression", expr2str(rowTextColorExpression, resolver));
    }
    if (rowTextStyleExpression != null) {
        writer.attr("data-textstyle-expression", expr2str(rowTextStyleExpression, resolver));
    }
    if (event != null) {
        writer.attr("data-action", event.toValue());
    }
}

// The name is followed directly by the size, so name N with size 10 gives "N10". It is empty when
// the column has no font of its own, since the grid font is not used here.
private String getColumnFontDescription(Column col) {
    StringBuilder descr = new StringBuilder();
    if (col.font == null) {
        return "";
    }
    descr.append(col.font.getName()).append(col.font.getSize());
    return descr.toString();
}

private void generateColumns(HtmlWriter writer, Resolver resolver, Iterable<Column> leafs) throws IOException {
    // A blank leading col comes before one col per leaf, and the header colspan counts it.
    writer.tag("col").end();
    for (Column c : leafs) {
        writer.tag("col");
        writer.attr("id", c.id);
        int fmtid = c.formatId;
        // The column's own format wins. Otherwise the format is resolved from the binding, but
        // only when hasdb accepts it.
        if (fmtid == 0) {
            if (hasdb(c.datasourceId, c.fieldId)) {
                fmtid = resolver.resolveFormatId(c.datasourceId, c.fieldId);
            }
        }
        if (fmtid != 0) {
            writer.attr("data-format", fmtid);
            // Format options are written only alongside a nonzero format id.
            if (c.formatOption != null) {
                writer.attr("data-format-option", Base64BinString.Encode(c.formatOption));
            }
        }
        // An explicit expression takes the place of the binding-as-expression attribute, but the
        // binding attributes below are written either way.
        if (c.expression != null) {
            writer.attr("data-expression", expr2str(c.expression, resolver));
        }
        else {
            appendDataBindingsAsExpressionTo(writer, c.datasourceId, c.fieldId);
        }
        if (c.colorExpression != null) {
            writer.attr("data-color-expression", expr2str(c.colorExpression, resolver));
        }
        if (c.textColorExpression != null) {
            writer.attr("data-textcolor-expression", expr2str(c.textColorExpression, resolver));
        }
        if (c.textStyleExpression != null) {
            writer.attr("data-textstyle-expression", expr2str(c.textStyleExpression, resolver));
        }
        if (c.dataType != 0) {
            writer.attr("data-datatype", c.dataType);
        }
        appendDataBindingsTo(writer, c.datasourceId, c.fieldId);
        if (c.event != null) {
            writer.attr("data-action", c.event.toValue());
        }
        if (c.wordWrap) {
            writer.attr("data-wordwrap");
        }
        // Resolving DEFAULT writes the result back into the column, so later calls, including
        // generateStyleSheet on the next render, see FIXED or VARIABLE.
        if (c.rangingKind == ColRangingKind.DEFAULT) {
            if (c.dataType == DataType.STRING.toInt() || c.dataType == DataType.UNICODE.toInt()) {
                c.rangingKind = ColRangingKind.VARIABLE;
            }
            else {
                c.rangingKind = ColRangingKind.FIXED;
            }
        }
        writer.attr("data-ranging", c.rangingKind.name().toLowerCase());
        // In pixels, for example 20 mm gives round(76.0) = 76.
        writer.attr("start-width", mmToPx(c.width));
        writer.attr("font-descr", getColumnFontDescription(c));
        if (c.veer != null) {
            appendDataBindingsToWithSuffix(writer, c.veer.getVeerId(), c.veer.getVeerFieldPath(), "-veer");
            appendDataBindingsToWithSuffix(writer, c.veer.getDataId(), c.veer.getDataFieldPath(), "-veer-data");
            appendDataBindingsToWithSuffix(writer, c.veer.getVeerId(), c.veer.getCaptionDataFieldPath(), "-veer-caption");
            int vfmtid = c.veer.getCaptionFormatId();
            byte[] vfmtopt = c.veer.getCaptionFormatOptions();
            // Caption format options are written only when the veer has a caption format id.
            if (vfmtid != 0) {
                writer.attr("data-veer-caption-format", vfmtid);
                if (vfmtopt != null) {
                    writer.attr("data-veer-caption-format-option", Base64BinString.Encode(vfmtopt));
                }
            }
        }
        writer.end();
    }
}

// roughly 3.8 px per millimetre at 96 dpi
private long mmToPx(double width) {
    // Math.round rounds half up, so 12.5 mm gives 47.5 and then 48.
    return Math.round(width * 3.8);
}
// One rule per leaf, scoped by grid id and column class. For example, grid 7 and column 12 give
// .grid[id='7'] .c12{...}.
private void generateStyleSheet(HtmlWriter writer, Resolver resolver, Iterable<Column> leafs) throws IOException {
    writer.tag("style").attr("type", "text/css");
    for (Column c : leafs) {
        String rid = ".grid[id='" + id + "'] .c" + c.id;
        writer.html(rid + "{");
        if (c.alignVert != VertAlign.DEFAULT) {
            writer.html("vertical-align:" + c.alignVert.name().toLowerCase() + ";");
        }
        // FIXED caps the width, and every column also gets a matching width and min-width.
        if (c.rangingKind == ColRangingKind.FIXED) {
            writer.html("max-width:" + mmToPx(c.width) + "px;");
        }
        writer.html("width:" + mmToPx(c.width) + "px;").
               html("min-width:" + mmToPx(c.width) + "px;");
        // Covers columns whose ranging is still DEFAULT because this runs before generateColumns
        // on the first render. Non-string types get the same cap as FIXED.
        if (c.rangingKind == ColRangingKind.DEFAULT && c.dataType != DataType.STRING.toInt() && c.dataType != DataType.UNICODE.toInt()) {
            writer.html("max-width:" + mmToPx(c.width) + "px;");
        }
        if (c.alignHorz != HorzAlign.DEFAULT) {
            writer.html("text-align:" + c.alignHorz.name().toLowerCase() + ";");
        }
        else if (c.datasourceId != 0 && c.fieldId != null) {
            int fmtid = c.formatId;
            if (fmtid == 0) {
                // Unlike generateColumns, no hasdb check is made before resolving the format here.
                fmtid = resolver.resolveFormatId(c.datasourceId, c.fieldId);
            }
            DataType dt = resolver.resolveDataType(c.datasourceId, c.fieldId);
            Format fmt = FormatManager.createFormat(fmtid, dt, c.formatOption);
            writer.html("text-align:" + fmt.getAlignment().name().toLowerCase() + ";");
        }
        if (c.font != null) {
            writer.html(c.font.toCss());
        }
        if (c.wordWrap) {
            // !important keeps wrapping on over any nowrap rule from other stylesheets.
            writer.html("white-space:pre-wrap !important;");
        }
        writer.html('}');
    }
    writer.end();

}

@Override
protected WebControl createTypedControl(int type, int id, int options) {
    if (type == WF_GRID_COLUMN) {
        // Top-level columns point at this grid, and Column.createTypedControl passes the reference
        // down to nested ones.
        Column c = new Column(id, options, this);
        c.grid = this;
        return c;
    }
    return super.createTypedControl(type, id, options);
}

@Override
public void appendUsedDirectoriesTo(Scanner out) throws IOException {
    // The grid datasource is always reported, even when it is 0, with an empty field path,
    // followed by whichever row expressions exist.
    out.append(this, datasourceId, new int[0]);
    if (rowColorExpression != null) {
        rowColorExpression.appendUsedDirectoriesTo(this, out);
    }
    if (rowTextColorExpression != null) {
        rowTextColorExpression.appendUsedDirectoriesTo(this, out);
    }
    if (rowTextStyleExpression != null) {
        rowTextStyleExpression.appendUsedDirectoriesTo(this, out);
    }
}

}
