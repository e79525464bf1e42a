/*
 * Turns a form control's serialized settings into the HTML and the script setup the browser needs
 * to build that control. Settings are read from a tagged stream: load passes each tag to loadTag,
 * and a nested WebFont reads its own sub-stream. On output, the final generate method nests
 * optional script wrappers around the control: Indent for margins, then SizeConstrain for sizes,
 * then Align for alignment, and finally a Wrapper whose item is cbi(id). Font values are inherited
 * down the parent chain through a cached effective font, which the font setters clear.
 */
package inform.agent.web.forms;

import inform.adt.LittleEndian;
import inform.adt.Strings;
import inform.adt.collections.IntegerHash;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Ini;
import inform.agent.db.types.DataType;
import inform.agent.web.forms.components.WebMenu;
import inform.agent.web.forms.expr.JsEvaluator;
import inform.agent.web.utils.Color;
import inform.agent.web.utils.HtmlUtils;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

/**
 * The four modules listed here share their names with the wrapper objects that generate,
 * generateConstrained, generateAligned and generate_ write through json.underscore.
 */
@JSRequire({
    "static.wcl.controls.Wrapper",
    "static.wcl.Align",
    "static.wcl.SizeConstrain",
    "static.wcl.Utils"
})
public abstract class WebControl extends SmartScriptableObject implements IntegerHash.Entry, JsonWriter.JsonPropable {

    // Callback that writes script text to out for a given argument list and owning task.
    interface JSGenerator {

        void generate(Appendable out, String argument_list, WebForm.Task owner) throws IOException;
    }

    // Font settings for a control, scriptable through its PropertyTag getters; every setter clears
    // the owner's cached effective font so that it is rebuilt on next use.
    public static class WebFont extends SmartScriptableObject {

        /**
         * Root of font inheritance: parentEffectiveFont falls back to this when a control has no
         * parent. It has no owner, and its colour 0 counts as a real colour rather than the unset
         * marker.
         */
        static final WebFont DEFAULT = new WebFont("Arial", 10, 0, 0, null);

        public static final int FS_BOLD = 0x01;
        public static final int FS_ITALIC = 0x02;
        public static final int FS_UNDERLINE = 0x04;
        public static final int FS_STRIKEOUT = 0x08;

        public static final String S_FS_BOLD = "fsBold";
        public static final String S_FS_ITALIC = "fsItalic";
        public static final String S_FS_UNDERLINE = "fsUnderline";
        public static final String S_FS_STRIKEOUT = "fsStrikeOut";

        private static final int TAG_WEB_FONT_NAME = 1;
        private static final int TAG_WEB_FONT_STYLE = 2;
        private static final int TAG_WEB_FONT_COLOR = 3;
        private static final int TAG_WEB_FONT_SIZE = 4;

        private final WebControl owner;

        /**
         * A null name, a size of 0 or less, a colour of 0x1fffffff and a style of 0 each mean "not
         * set". Output methods skip unset values, and effectiveFont takes the parent's value in
         * their place.
         */
        private String name;
        private int size;
        private int color;

        /**
         * bit 0 weight = 400; if bit == 1 weight = 700;
         * bit 1 italic = 0;
         * bit 2 underline = 0; if bit == 1 underline = 1
         * bit 3 strikeout = 0; if bit == 1 strikeout = 1
         */
        private int style;

        public WebFont(String name, int size, int color, int style, WebControl owner) {
            this.name = name;
            this.size = size;
            this.color = color;
            this.style = style;
            this.owner = owner;
        }

        /**
         * Reads tags until the sub-stream ends and ignores tags it does not know. Any field whose
         * tag is absent keeps its unset value.
         */
        public WebFont(TaggedReader reader, WebControl owner) throws IOException {
            this.owner = owner;
            String _name = null;
            int _size = 0;
            int _color = 0x1fffffff;
            int _style = 0;
            while (reader.next()) {
                switch (reader.getCurrentTag()) {
                    case TAG_WEB_FONT_NAME:
                        _name = reader.getString();
                        break;
                    case TAG_WEB_FONT_STYLE:
                        // The high bits make a loaded style nonzero even when no style flag is
                        // set. toCss then still writes explicit normal weight, style and
                        // decoration, and effectiveFont does not inherit the parent's style.
                        _style = reader.getInt() | 0xf0000000;
                        break;
                    case TAG_WEB_FONT_COLOR:
                        _color = reader.getInt();
                        break;
                    case TAG_WEB_FONT_SIZE:
                        _size = reader.getInt();
                        break;
                }
            }
            name = _name;
            size = _size;
            color = _color;
            style = _style;
        }

        /**
         * Builds an inline CSS string with the font family HTML-quoted. For style 0x0C the
         * decoration is "underline line-through"; for 0x08 alone it is just "line-through". When
         * neither bit is set, "none" is written.
         */
        public String toCss() {
            StringBuilder result = new StringBuilder();
            if (name != null) {
                result.append("font-family:").append(HtmlUtils.htmlEnquote(name)).append(';');
            }
            if (size > 0) {
                result.append("font-size:").append(size).append("pt;");
            }
            if (style != 0) {
                result.append("font-weight:").append((style & 1) != 0 ? "bold" : "normal").append(';');
                result.append("font-style:").append((style & 2) != 0 ? "italic" : "normal").append(';');
                result.append("text-decoration:");
                if ((style & 0xc) != 0) {
                    if ((style & 4) != 0) {
                        result.append("underline");
                    }
                    if ((style & 8) != 0) {
                        if ((style & 4) != 0) {
                            result.append(' ');
                        }
                        result.append("line-through");
                    }
                } else {
                    result.append("none");
                }
                result.append(';');
            }
            if (color != 0x1fffffff) {
                result.append("color:").append(Color.toHtml(color)).append(';');
            }
            return result.toString();
        }

        /**
         * Same rules as toCss, but sends each property through the writer. The family name goes in
         * unquoted, and strikeout alone yields the value " line-through".
         */
        public void appendCssTo(HtmlWriter writer) throws IOException {
            if (name != null) {
                writer.style("font-family", name);
            }
            if (size > 0) {
                writer.style("font-size", size, "pt");
            }
            if (style != 0) {
                writer.style("font-weight", (style & 1) != 0 ? "bold" : "normal")
                        .style("font-style", (style & 2) != 0 ? "italic" : "normal");
                String td = "";
                if ((style & 0xc) != 0) {
                    if ((style & 4) != 0) {
                        td = "underline";
                    }
                    if ((style & 8) != 0) {
                        td += " line-through";
                    }
                } else {
                    td = "none";
                }
                writer.style("text-decoration", td);
            }
            if (color != 0x1fffffff) {
                writer.style("color", Color.toHtml(color));
            }
        }

        /**
         * JSON form of the font. Unlike the CSS forms, it writes only the set style flags and no
         * "normal" values. The decoration string is trimmed, so strikeout alone gives
         * "line-through".
         */
        public JsonWriter appentTo(JsonWriter json) throws IOException {
            if (name != null) {
                json.prop("font-family").val(name);
            }
            if (size > 0) {
                json.prop("font-size").val(String.valueOf(size).concat("pt"));
            }
            if (style != 0) {
                if ((style & 1) != 0) {
                    json.prop("font-weight").val("bold");
                }
                if ((style & 2) != 0) {
                    json.prop("font-style").val("italic");
                }
                if ((style & 0xc) != 0) {
                    String td = "";
                    if ((style & 4) != 0) {
                        td = "underline";
                    }
                    if ((style & 8) != 0) {
                        td += " line-through";
                    }
                    json.prop("text-decoration").val(td.trim());
                }
            }
            if (color != 0x1fffffff) {
                json.prop("color").val(Color.toHtml(color));
            }
            return json;
        }

        @PropertyTag
        public String getName() {
            return name;
        }

        /**
         * owner is dereferenced without a check, so the setters need a font created with an owner.
         */
        public void setName(String name) {
            this.name = name;
            owner.invalidateEffectiveFont();
        }

        @PropertyTag
        public int getSize() {
            return size;
        }

        public void setSize(int size) {
            this.size = size;
            owner.invalidateEffectiveFont();
        }

        @PropertyTag
        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
            owner.invalidateEffectiveFont();
        }

        public int getStyleAsInt() {
            return style;
        }

        /**
         * Joins the set flag names with commas in bold, italic, underline, strikeout order; for
         * example, style 5 gives "fsBold,fsUnderline", and 0 gives "".
         */
        @PropertyTag
        public String getStyle() {
            StringBuilder out = new StringBuilder();
            boolean nc = false;
            if ((style & FS_BOLD) != 0) {
                out.append(S_FS_BOLD);
                nc = true;
            }
            if ((style & FS_ITALIC) != 0) {
                if (nc) {
                    out.append(',');
                }
                out.append(S_FS_ITALIC);
                nc = true;
            }
            if ((style & FS_UNDERLINE) != 0) {
                if (nc) {
                    out.append(',');
                }
                out.append(S_FS_UNDERLINE);
                nc = true;
            }
            if ((style & FS_STRIKEOUT) != 0) {
                if (nc) {
                    out.append(',');
                }
                out.append(S_FS_STRIKEOUT);
            }
            return out.toString();
        }

        /**
         * Replaces every style bit. Tokens are compared exactly and are not trimmed, so
         * "fsBold,fsItalic" gives 3, while "fsBold, fsItalic" gives only 1; unknown tokens are
         * ignored.
         */
        public void setStyle(String style) {
            int st = 0;
            for (String s : style.split(",")) {
                if (S_FS_BOLD.equals(s)) {
                    st |= FS_BOLD;
                } else if (S_FS_ITALIC.equals(s)) {
                    st |= FS_ITALIC;
                } else if (S_FS_UNDERLINE.equals(s)) {
                    st |= FS_UNDERLINE;
                } else if (S_FS_STRIKEOUT.equals(s)) {
                    st |= FS_STRIKEOUT;
                }
            }
            this.style = st;
            owner.invalidateEffectiveFont();
        }
    }

    // Event payload decoded from little-endian bytes into ints that are read as pairs.
    protected static class WebEvent {

        private final int[] data;

        public WebEvent(byte[] data) {
            this.data = LittleEndian.toIntArray(data);
        }

        /**
         * Formats the pairs as "a:b;c:d"; an odd trailing int is left out because the loop runs
         * length / 2 times.
         */
        public String toValue() {
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < data.length / 2; i++) {
                if (i != 0) {
                    result.append(';');
                }
                result.append(data[i * 2 + 0]).append(':').append(data[i * 2 + 1]);
            }
            return result.toString();
        }

        /**
         * True only when the payload is a single pair whose first int resolves to a WebMenu
         * component.
         */
        protected boolean isDropdown(Resolver resolver) {
            return data.length == 2 && resolver.resolveComponent(data[0]) instanceof WebMenu;
        }
    }

    public static final int TAG_WEB_WIDTH = 2;
    public static final int TAG_WEB_HEIGHT = 3;
    public static final int TAG_WEB_HORZ_ALIGN = 4;
    public static final int TAG_WEB_VERT_ALIGN = 5;
    public static final int TAG_WEB_FONT = 6;
    public static final int TAG_WEB_COLOR = 7;
    public static final int TAG_WEB_INVISIBLE = 8;
    public static final int TAG_WEB_SPLIT_ARRANGE = 16;
    public static final int TAG_WEB_DISABLED = 17;
    public static final int TAG_WEB_READONLY = 19;
    public static final int TAG_WEB_CONTROL_NAME = 20;
    public static final int TAG_WEB_DESCRIPTION = 21;
    public static final int TAG_WEB_MAX_WIDTH = 24;
    public static final int TAG_WEB_MAX_HEIGHT = 25;
    public static final int TAG_WEB_MARGINS = 26;
    // The margin sub-tags are numbered inside the TAG_WEB_MARGINS sub-stream, so their values
    // overlap the top-level tags without clashing.
    public static final int TAG_WEB_MARGINS_LEFT = 1;
    public static final int TAG_WEB_MARGINS_RIGHT = 2;
    public static final int TAG_WEB_MARGINS_TOP = 3;
    public static final int TAG_WEB_MARGINS_BOTTOM = 4;
    public static final int TAG_WEB_MARGINS_VERTICAL = 5;
    public static final int TAG_WEB_MARGINS_HORIZONTAL = 6;
    public static final int TAG_WEB_SCRIPT_TAG = 27;

    public enum VertAlign {
        DEFAULT, TOP, BOTTOM, MIDDLE, BASELINE, JUSTIFY
    };

    public enum HorzAlign {
        DEFAULT, LEFT, CENTER, RIGHT, JUSTIFY
    };

    // Key returned by key() for the integer hash. It also goes into cbi(id) in the generated
    // script, and the value 0 marks the root in commonProp.
    protected final int id;
    protected final boolean isSubControl;
    protected WebControlContainer parent;

    private String name;

    protected String description;

    protected double width;
    protected double height;
    protected double maxWidth;
    protected double maxHeight;
    protected WebFont font;

    // 0x1fffffff is the unset marker here as well: while color holds it, no background colour is
    // written.
    protected int color = 0x1fffffff;
    protected boolean visible = true;
    protected boolean readonly;
    protected boolean splitArrange = false;
    private boolean _enabled = true;
    protected VertAlign alignVert = VertAlign.DEFAULT;
    protected HorzAlign alignHorz = HorzAlign.DEFAULT;
    protected double indentLeft;
    protected double indentRight;
    protected double indentTop;
    protected double indentBottom;
    // Script tag text; it starts empty rather than null, so getTag never returns null for a
    // control that was not given one.
    protected String tag = "";

    // Cache built by effectiveFont and cleared by invalidateEffectiveFont.
    private WebFont _effectiveFont;

    public WebControl(int id, WebControlContainer parent, boolean isSubControl) {
        this.id = id;
        this.isSubControl = isSubControl;
        this.parent = parent;
        // Makes the parent container the script parent scope of this control.
        setParentScope(parent);
    }

    public void setHAlign(HorzAlign al) {
        alignHorz = al;
    }

    public HorzAlign getHAlign() {
        return alignHorz;
    }

    public String name() {
        return name;
    }

    /**
     * loading deserialization
     *
     * @param reader
     * @throws IOException
     */
    public void load(TaggedReader reader) throws IOException {
        while (reader.next()) {
            loadTag(reader);
        }
    }

    // Hidden controls get display:none, and a background colour is added only when color is set.
    protected HtmlWriter appendStyles(HtmlWriter writer, Resolver resolver) throws IOException {
        if (!visible) {
            writer.style("display", "none");
        }
        if (color != 0x1fffffff) {
            writer.style("background-color", Color.toHtml(color));
        }
        return writer;
    }

    // A control counts as enabled only if every ancestor is enabled, checked recursively.
    // getEnabled, by contrast, reports only this control's own flag.
    protected boolean isEnabled() {
        if (parent != null && !parent.isEnabled()) {
            return false;
        }
        return _enabled;
    }

    protected HtmlWriter appendAttributes(HtmlWriter writer, Resolver resolver) throws IOException {
        if (!isEnabled()) {
            writer.attr("disabled");
        }
        if (readonly) {
            writer.attr("readonly");
        }
        return writer;
    }

    // Empty hook that subclasses override to write their HTML; generate_ calls it before writing
    // the Wrapper object.
    public void generate(HtmlWriter writer, Resolver resolver) throws IOException {
    }

    // Innermost step of the wrapper chain: writes the control's HTML, then a Wrapper object whose
    // item is the script call cbi(id).
    protected void generate_(HtmlWriter html, JsonWriter json, Resolver resolver) throws IOException {
        generate(html, resolver);
        json.object().underscore("Wrapper", this).prop("item").js("cbi(" + id + ")").end();
    }

    // Adds a SizeConstrain wrapper only if at least one size is nonzero, and writes only the
    // nonzero bounds. A width of 12.5 becomes "12.5mm", and 12 becomes "12.0mm" because it is a
    // double.
    private final void generateConstrained(HtmlWriter html, JsonWriter json, Resolver resolver) throws IOException {
        if (width == 0 && maxWidth == 0 && height == 0 && maxHeight == 0) {
            generateAligned(html, json, resolver);
        } else {
            json.object().underscore("SizeConstrain", this);
            if (width != 0) {
                json.prop("minx").val(width + "mm");
            }
            if (height != 0) {
                json.prop("miny").val(height + "mm");
            }
            if (maxWidth != 0) {
                json.prop("maxx").val(maxWidth + "mm");
            }
            if (maxHeight != 0) {
                json.prop("maxy").val(maxHeight + "mm");
            }
            generateAligned(html, json.prop("item"), resolver);
            json.end();
        }
    }

    // Entry point for output. Once any margin is nonzero, all four are written, zeros included, as
    // "0.0mm"; the rest of the chain is then written under the wrapper's item property.
    public final void generate(HtmlWriter html, JsonWriter json, Resolver resolver) throws IOException {
        if (indentLeft == 0 && indentRight == 0 && indentTop == 0 && indentBottom == 0) {
            generateConstrained(html, json, resolver);
        } else {
            json.object().underscore("Utils.Indent", this);
            json.prop("lm").val(indentLeft + "mm");
            json.prop("rm").val(indentRight + "mm");
            json.prop("tm").val(indentTop + "mm");
            json.prop("bm").val(indentBottom + "mm");
            generateConstrained(html, json.prop("item"), resolver);
            json.end();
        }
    }

    // Maps alignment to a two-bit code used by calcFlowType. DEFAULT and LEFT map to 0, as do TOP
    // and BASELINE in the vertical version below.
    private static int horzAlignToInt(HorzAlign align) {
        switch (align) {
            case CENTER:
                return 1;
            case RIGHT:
                return 2;
            case JUSTIFY:
                return 3;
            default:
                return 0;
        }
    }

    private static int vertAlignToInt(VertAlign align) {
        switch (align) {
            case MIDDLE:
                return 1;
            case BOTTOM:
                return 2;
            case JUSTIFY:
                return 3;
            default:
                return 0;
        }
    }

    // Packs alignment and arrangement into one int. If bit 1 of pad is clear, the horizontal code
    // goes in bits 0-1 and the vertical code in bits 4-5; if it is set, the two swap. Example: pad
    // 2, RIGHT, DEFAULT gives 3 | 0x20 | 8, which is 43.
    static int calcFlowType(int pad, HorzAlign ha, VertAlign va) {
        if (ha == HorzAlign.DEFAULT) {
            ha = HorzAlign.JUSTIFY;
        }
        if (va == VertAlign.DEFAULT) {
            va = VertAlign.JUSTIFY;
        }
        int flowType = 0;
        int ftah = horzAlignToInt(ha);
        int ftav = vertAlignToInt(va);
        if ((pad & 2) == 0) {
            flowType = ((ftah & 0x03) | ((ftav << 4) & 0x30));
        } else {
            flowType = ((ftav & 0x03) | ((ftah << 4) & 0x30));
        }
        // arrange direction bits go to bits 2..3
        flowType |= (pad << 2) & 0x0c;
        return flowType;
    }

    public void commonProp(JsonWriter json) throws IOException {
        // The control with id 0 is treated as the root and gets no flow type or debug properties.
        if (id == 0) {// root 
            return;
        }
        int flowType = calcFlowType(getParentArrangeDirections(), alignHorz, alignVert);
        json.prop("flowType").val(flowType);
        // With the debug setting on, the id, and the name if it is not void, are added for
        // inspection in the browser.
        if (Ini.WebDebugInfo) {
            json.prop("wdiID").val(id);
            if (!Strings.isVoid(name)) {
                json.prop("wdiNAME").val(name);
            }
        }
    }

    // Only top-level controls on forms that have a script get this. The name is written only when
    // it is not void, and formScript is written as a bare script identifier, not as a string.
    void addScriptProp(JsonWriter json, Resolver resolver) throws IOException {
        if (!isSubControl && resolver.hasFormScript) {
            if (!Strings.isVoid(name)) {
                json.prop("scriptName").val(name);
            }
            json.prop("formScript").js("formScript");
        }
    }

    // Subclasses can override these two methods to change the alignment used by generateAligned,
    // without changing the stored fields.
    protected HorzAlign getEffectiveHorzAlign() {
        return alignHorz;
    }

    protected VertAlign getEffectiveVertAlign() {
        return alignVert;
    }

    // A DEFAULT horizontal alignment becomes JUSTIFY only inside an arranging panel. The vertical
    // alignment becomes JUSTIFY if it is DEFAULT or if bit 1 of pad is set. The Align wrapper is
    // skipped only when both end up JUSTIFY, so a DEFAULT control outside a panel still gets
    // Align.HORZ.DEFAULT.
    private void generateAligned(HtmlWriter html, JsonWriter json, Resolver resolver) throws IOException {
        int pad = getParentArrangeDirections();
        HorzAlign ha = getEffectiveHorzAlign();
        if (ha == HorzAlign.DEFAULT && pad != 0) {
            ha = HorzAlign.JUSTIFY;
        }
        VertAlign va = getEffectiveVertAlign();
        if (va == VertAlign.DEFAULT || (pad & 2) != 0) {
            va = VertAlign.JUSTIFY;
        }
        if (ha != HorzAlign.JUSTIFY || va != VertAlign.JUSTIFY) {
            json.object().underscore("Align", this).prop("horz").js("Align.HORZ.").js(ha.name())
                    .prop("vert").js("Align.VERT.").js(va.name());
            generate_(html, json.prop("item"), resolver);
            json.end();
        } else {
            generate_(html, json, resolver);
        }
    }

    // Returns a one-hot bit for the parent panel's arrange direction (direction 1 gives 2), or 0
    // when the parent is not a WebPanel.
    protected int getParentArrangeDirections() {
        if (parent instanceof WebPanel) {
            return 1 << ((WebPanel) parent).arrangeDirection;
        }
        return 0;
    }

    // Reads only the four side margins from the sub-stream; any other tag is skipped.
    private void loadIndentation(TaggedReader reader) throws IOException {
        while (reader.next()) {
            switch (reader.getCurrentTag()) {
                case TAG_WEB_MARGINS_LEFT:
                    indentLeft = reader.getDouble();
                    break;
                case TAG_WEB_MARGINS_RIGHT:
                    indentRight = reader.getDouble();
                    break;
                case TAG_WEB_MARGINS_TOP:
                    indentTop = reader.getDouble();
                    break;
                case TAG_WEB_MARGINS_BOTTOM:
                    indentBottom = reader.getDouble();
                    break;
            }
        }
    }

    protected void loadTag(TaggedReader reader) throws IOException {
        switch (reader.getCurrentTag()) {
            case TAG_WEB_MARGINS:
                loadIndentation(reader.getSubStreamReader());
                break;
            case TAG_WEB_MAX_WIDTH:
                maxWidth = reader.getDouble();
                break;
            case TAG_WEB_WIDTH:
                width = reader.getDouble();
                break;
            case TAG_WEB_MAX_HEIGHT:
                maxHeight = reader.getDouble();
                break;
            case TAG_WEB_HEIGHT:
                height = reader.getDouble();
                break;
            case TAG_WEB_FONT:
                font = new WebFont(reader.getStreamReader(), this);
                break;
            case TAG_WEB_COLOR:
                color = reader.getInt();
                break;
            // Flag tags such as invisible, readonly, split arrange and disabled are set by their
            // mere presence; no value is read for them.
            case TAG_WEB_INVISIBLE:
                visible = false;
                break;
            case TAG_WEB_READONLY:
                readonly = true;
                break;
            case TAG_WEB_HORZ_ALIGN:
                // The stored int is used as an ordinal, so 2 means CENTER; a value outside the
                // enum range throws ArrayIndexOutOfBoundsException.
                alignHorz = HorzAlign.values()[reader.getInt()];
                break;
            case TAG_WEB_VERT_ALIGN:
                alignVert = VertAlign.values()[reader.getInt()];
                break;
            case TAG_WEB_SPLIT_ARRANGE:
                splitArrange = true;
                break;
            case TAG_WEB_DISABLED:
                _enabled = false;
                break;
            case TAG_WEB_CONTROL_NAME:
                name = reader.getString();
                break;
            case TAG_WEB_DESCRIPTION:
                description = reader.getString();
                break;
            case TAG_WEB_SCRIPT_TAG:
                tag = reader.getString();
                break;
        }
    }

    // Merges the font one field at a time: each unset field of this control's font is taken from
    // the parent's effective font, which recurses up to WebFont.DEFAULT. For example, with only
    // size 12 set and no parent, the result is Arial 12 with colour 0. The result is cached until
    // invalidated.
    protected WebFont effectiveFont() {
        if (_effectiveFont != null) {
            return _effectiveFont;
        }
        String nm = font != null && font.name != null ? font.name : parentEffectiveFont().name;
        int sz = font != null && font.size > 0 ? font.size : parentEffectiveFont().size;
        int cl = font != null && font.color != 0x1fffffff ? font.color : parentEffectiveFont().color;
        int st = font != null && font.style != 0 ? font.style : parentEffectiveFont().style;
        return _effectiveFont = new WebFont(nm, sz, cl, st, this);
    }

    // Returns whether a cached font was dropped. It clears only this control's cache; children
    // keep their own caches.
    protected boolean invalidateEffectiveFont() {
        if (_effectiveFont == null) {
            return false;
        }
        _effectiveFont = null;
        return true;
    }

    private WebFont parentEffectiveFont() {
        return null == parent ? WebFont.DEFAULT : parent.effectiveFont();
    }

    // Joins the ints with commas and no spaces, so [3, 7] gives "3,7" and an empty array gives "".
    protected String iarr2str(int[] array) {
        StringBuilder result = new StringBuilder();
        boolean nc = false;
        for (int f : array) {
            if (nc) {
                result.append(',');
            }
            result.append(f);
            nc = true;
        }
        return result.toString();
    }

    // A dsid of 0 means no data source, and a null fid means no field. Each attribute is written
    // independently of the other.
    protected void appendDataBindingsTo(HtmlWriter to, int dsid, int fid[]) throws IOException {
        if (dsid != 0) {
            to.attr("data-datasource", dsid);
        }
        if (fid != null) {
            to.attr("data-datafield", iarr2str(fid));
        }
    }

    // Same as appendDataBindingsTo, but with the suffix added to both attribute names, for
    // controls that carry more than one binding.
    protected void appendDataBindingsToWithSuffix(HtmlWriter to, int dsid, int fid[], String suffix) throws IOException {
        if (dsid != 0) {
            to.attr("data-datasource".concat(suffix), dsid);
        }
        if (fid != null) {
            to.attr("data-datafield".concat(suffix), iarr2str(fid));
        }
    }

    // Writes the binding as a script expression only when both parts are present. Arrays.toString
    // adds brackets and spaces, so dsid 5 with fields [3, 7] gives "fld(5,[3, 7])".
    protected void appendDataBindingsAsExpressionTo(HtmlWriter to, int dsid, int fid[]) throws IOException {
        if (dsid == 0 || fid == null) {
            return;
        }
        to.attr("data-expression", "fld(" + dsid + "," + Arrays.toString(fid) + ")");
    }

    // A binding needs a nonzero data source and at least one field; an empty array counts as
    // unbound here.
    protected boolean hasdb(int dsid, int fid[]) {
        return dsid != 0 && fid != null && fid.length > 0;
    }

    // Builds the same fld text as appendDataBindingsAsExpressionTo but does no checks, so callers
    // test hasdb first.
    protected String db2expr(int dsid, int fid[]) {
        return "fld(" + dsid + "," + Arrays.toString(fid) + ")";
    }

    // Collects the text of the expression's generated script into a String.
    protected String expr2str(JsEvaluator expression, Resolver resolver) throws IOException {
        StringBuilder result = new StringBuilder();
        expression.generate(result, resolver);
        return result.toString();
    }

    @PropertyTag
    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @PropertyTag
    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @PropertyTag
    public boolean getVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @PropertyTag
    public boolean getEnabled() {
        return _enabled;
    }

    public void setEnabled(boolean enabled) {
        this._enabled = enabled;
    }

    // Reports only this control's own font colour; with no font it returns the unset marker, not
    // the inherited colour.
    @PropertyTag
    public int getTextColor() {
        return font == null ? 0x1fffffff : font.color;
    }

    public void setTextColor(int v) {
        getFont().setColor(v);
    }

    // When no font is set, the resolved effective font becomes the control's own font. From then
    // on it holds fixed values and no longer follows later changes in the parent's font.
    @PropertyTag
    public WebFont getFont() {
        if (font == null) {
            font = effectiveFont();
        }
        return font;
    }

    // The base class does not support copying; subclasses that can be copied override this.
    WebControl clone(WebControlContainer parent) {
        throw new UnsupportedOperationException();
    }

    public int key() {
        return id;
    }

    // The base control has no data type to resolve for a field path, so this returns null.
    DataType resolveDataType(int... fpath) {
        return null;
    }

    // Creates the set only when there is a non-void event to add; a void event returns the
    // argument unchanged, which may be null. Callers must keep the returned set.
    static HashSet<String> addScriptEvent(HashSet<String> events, String event) {
        if (Strings.isVoid(event)) {
            return events;
        }
        if (events == null) {
            events = new HashSet<>();
        }
        events.add(event);
        return events;
    }
}
