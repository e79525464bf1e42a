/*
 * Renders a report Document as one HTML page for a servlet response. generateBody first computes
 * element positions for every section. It then walks each section's component tree through
 * generateComponents, which appends markup to a buffer and asks a shared Css registry for a class
 * name for each styled element. The registry turns each element into a key that holds only the
 * properties affecting its CSS, so elements that would look the same share one class. Class rules
 * are only complete after the whole tree has been walked, so the body is buffered and the style
 * block is printed ahead of it.
 */
package inform.agent.web.reports.generators;

import inform.adt.InformException;
import inform.agent.web.reports.document.DocBorders;
import inform.agent.web.reports.document.DocCell;
import inform.agent.web.reports.document.DocColumn;
import inform.agent.web.reports.document.DocComponent;
import inform.agent.web.reports.document.DocImage;
import inform.agent.web.reports.document.DocParagraph;
import inform.agent.web.reports.document.DocRow;
import inform.agent.web.reports.document.DocSection;
import inform.agent.web.reports.document.DocTable;
import inform.agent.web.reports.document.DocText;
import inform.agent.web.reports.document.Document;
import inform.agent.web.reports.document.IDocumentElement;
import inform.agent.web.utils.CellPositions;
import inform.agent.web.utils.Font;
import inform.agent.web.utils.HorizontalAlign;
import inform.agent.web.utils.HtmlUtils;
import inform.agent.web.utils.TableMargins;
import inform.agent.web.utils.VerticalAlign;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * Holds the document to render; each call to generateBody builds a fresh Css registry, while image
 * registration goes through this document.
 */
public class HtmlGenerator implements WebReportGenerator {

    /**
     * Collects distinct style combinations while markup is generated and later prints them as CSS
     * rules. One instance is shared across the whole page, so equal elements in any section get
     * the same class name.
     */
    private static class Css {

        /**
         * Style key for an element: background, font and width, read once in the constructor and
         * kept in final fields. Subclasses add the properties of their element kind and extend
         * generate, equals and hashCode together, so the key stays consistent inside a HashMap.
         */
        private static class Entry {

            private final int background;
            protected final Font font;
            protected final double width;

            /**
             * Uses the effective color rather than the element's own setting, so the key reflects
             * the background that would actually be painted.
             */
            Entry(IDocumentElement e) {
                background = e.getEffectiveColor();
                font = e.getFont();
                width = e.getWidth();
            }

            /**
             * Compares the fonts field by field, including the five inheritance flags, because
             * fonts with the same face but different inherited parts produce different CSS.
             */
            private boolean fontEq(Font first, Font second) {
                return first.getName().equals(second.getName())
                        && first.getStyle() == second.getStyle()
                        && first.getSize() == second.getSize()
                        && first.getColor() == second.getColor()
                        && first.isParent() == second.isParent()
                        && first.isParentName() == second.isParentName()
                        && first.isParentSize() == second.isParentSize()
                        && first.isParentStyle() == second.isParentStyle()
                        && first.isParentColor() == second.isParentColor();
            }

            /**
             * Hashes only name, size, style and color and leaves the flags out; fontEq also
             * compares those four, so fonts it treats as equal still get equal hashes.
             */
            private int fontHash(Font f) {
                int hash = 7;
                hash = 29 * hash + f.getName().hashCode();
                hash = 29 * hash + f.getSize();
                hash = 29 * hash + f.getStyle();
                hash = 29 * hash + f.getColor();
                return hash;
            }

            @Override
            public boolean equals(Object obj) {
                // Instances of any subclass pass this check, so subclasses compare their own extra
                // fields on top of this result.
                if (obj instanceof Entry) {
                    Entry that = (Entry) obj;
                    return that.background == background
                            && fontEq(that.font, font)
                            && that.width == width;
                } else {
                    return super.equals(obj);
                }
            }

            @Override
            public int hashCode() {
                int hash = 7;
                hash = 13 * hash + background;
                hash = 13 * hash + fontHash(font);
                // Folds the 64-bit pattern of the double into an int, the same scheme
                // Double.hashCode uses.
                hash = 13 * hash + (int) (Double.doubleToLongBits(width) ^ (Double.doubleToLongBits(width) >>> 32));
                return hash;
            }

            /**
             * Maps a border style code to one CSS declaration for the given property name: codes 1
             * to 5 go from dashed through thicker solid lines to a double line. Any other code,
             * including 0, yields an empty string, so that side gets no rule. Example: style 3
             * with name "border-top" gives "border-top:2px solid " followed by HtmlUtils.vColor of
             * the color.
             */
            private static String vBorder(int bStyle, int bColor, String name) {
                switch (bStyle) {
                    case 1:
                        return name + ":1px dashed " + HtmlUtils.vColor(bColor) + ";\n";
                    case 2:
                        return name + ":1px solid " + HtmlUtils.vColor(bColor) + ";\n";
                    case 3:
                        return name + ":2px solid " + HtmlUtils.vColor(bColor) + ";\n";
                    case 4:
                        return name + ":3px solid " + HtmlUtils.vColor(bColor) + ";\n";
                    case 5:
                        return name + ":3px double " + HtmlUtils.vColor(bColor) + ";\n";
                    default:
                        return "";
                }
            }

            /**
             * When all four sides compare equal, one shorthand "border" built from the left side's
             * style and color covers the element. Otherwise each side is written on its own, and a
             * side whose style maps to nothing is simply left out.
             */
            protected static void appendBorders(Document doc, int b, StringBuilder out) {
                if (DocBorders.left(b) == DocBorders.top(b)
                        && DocBorders.top(b) == DocBorders.right(b)
                        && DocBorders.right(b) == DocBorders.bottom(b)) {
                    out.append(vBorder(
                            DocBorders.leftStyle(b),
                            DocBorders.leftColor(doc, b),
                            "border"));
                } else {
                    
                    out.append(vBorder(
                            DocBorders.leftStyle(b),
                            DocBorders.leftColor(doc, b),
                            "border-left"));
                    out.append(vBorder(
                            DocBorders.topStyle(b),
                            DocBorders.topColor(doc, b),
                            "border-top"));
                    out.append(vBorder(
                            DocBorders.rightStyle(b),
                            DocBorders.rightColor(doc, b),
                            "border-right"));
                    out.append(vBorder(
                            DocBorders.bottomStyle(b),
                            DocBorders.bottomColor(doc, b),
                            "border-bottom"));
                }
            }

            /**
             * Locale.US keeps a dot as decimal separator whatever the server locale; 25.5 becomes
             * "width:25.50mm;" followed by the platform line separator.
             */
            protected static void appendWidth(double width, StringBuilder out) {
                out.append(String.format(Locale.US, "width:%.2fmm;%n", width));
            }

            /**
             * Writes only what the element sets itself: font parts whose parent flag is set are
             * left out, so the browser inherits them from the enclosing element.
             */
            protected void generate(StringBuilder out) {
                // these two color values mean no own background
                if (background != 16777215 && background != 536870911) {
                    out.append("background-color:").
                            append(HtmlUtils.vColor(background)).
                            append(";\n");
                }
                // isParent covers the whole font: when it is true, name, size and style are
                // skipped whatever the finer flags say, while color is still checked on its own
                // below.
                if (!font.isParent()) {
                    if (!font.isParentName()) {
                        out.append("font-family:").append(font.getName()).append(";\n");
                    }
                    if (!font.isParentSize()) {
                        out.append("font-size:").append(font.getSize()).append("pt;\n");
                    }
                    if (!font.isParentStyle()) {
                        int st = font.getStyle();
                        // style bits: 1 bold, 2 italic, 4 underline, 8 strikeout
                        out.append("font-weight:").append((font.getStyle() & 1) != 0 ? "bold" : "normal").append(";\n");
                        out.append("font-style:").append((font.getStyle() & 2) != 0 ? "italic" : "normal").append(";\n");
                        out.append("text-decoration:");
                        // 0xc masks the underline and strikeout bits together. Style 12 gives
                        // "text-decoration: underline line-through;", and style 1 gives bold with
                        // "text-decoration:none;".
                        if ((st & 0xc) != 0) {
                            if ((st & 4) != 0) {
                                out.append(" underline");
                            }
                            if ((st & 8) != 0) {
                                out.append(" line-through");
                            }
                        } else {
                            out.append("none");
                        }
                        out.append(";\n");
                    }
                }
                if (!font.isParentColor()) {
                    out.append("color:").append(HtmlUtils.vColor(font.getColor())).append(";\n");
                }
            }

            /**
             * Returns the declarations alone, without selector or braces.
             */
            @Override
            public String toString() {
                StringBuilder result = new StringBuilder();
                generate(result);
                return result.toString();
            }

        }

        /**
         * Key for text spans; it also records whether the span's parent is a table cell, because
         * that changes how the width is written.
         */
        private static class EntryTxt extends Entry {

            private final boolean inTable;

            public EntryTxt(DocText t) {
                super(t);
                inTable = t.getParent() instanceof DocCell;
            }

            @Override
            protected void generate(StringBuilder out) {
                super.generate(out);
                // Only a positive width turns the span into an inline block; zero or negative
                // leaves it plain inline. Inside a cell the width is left automatic so the column
                // governs, and elsewhere the stored width in millimetres is written.
                if (width > 0d) {
                    out.append("display:inline-block;");
                    if (inTable) {
                        out.append("width:auto;");
                    } else {
                        appendWidth(width, out);
                    }
                }
            }

            @Override
            public boolean equals(Object obj) {
                // Unlike the base class, this side reports anything that is not a text key as
                // unequal.
                if (obj instanceof EntryTxt) {
                    EntryTxt that = (EntryTxt) obj;
                    return super.equals(obj) && that.inTable == inTable;
                } else {
                    return false;
                }
            }

            @Override
            public int hashCode() {
                // Mixes the in-table flag into the base hash, so keys that differ only in that
                // flag also differ in hash.
                int hash = super.hashCode();
                hash = 97 * hash + (this.inTable ? 1 : 0);
                return hash;
            }

        }

        /**
         * Key for paragraphs; it adds horizontal alignment and the borders resolved against the
         * document.
         */
        private static class EntryP extends Entry {

            private final HorizontalAlign alignH;
            private final int borders;
            private final Document doc;

            EntryP(DocParagraph p) {
                super(p);
                alignH = p.align();
                doc = p.getDocument();
                // DocBorders.assign turns the paragraph's border setting into the int that the
                // DocBorders accessors decode. The document is kept because border colors are
                // looked up through it when the CSS is written.
                borders = DocBorders.assign(doc, p.getBorders());
            }

            @Override
            protected void generate(StringBuilder out) {
                super.generate(out);
                // Browsers give p elements a default vertical margin, and setting it to 0 stacks
                // paragraphs without extra gaps.
                out.append("margin:0;\n");
                if (alignH != HorizontalAlign.DEFAULT) {
                    // The constant's name in lower case becomes the CSS value. DEFAULT writes
                    // nothing, so alignment is inherited.
                    out.append("text-align:").append(alignH.name().toLowerCase()).append(";\n");
                }
                if (width != 0d) {
                    appendWidth(width, out);
                }
                appendBorders(doc, borders, out);
                // border-box makes the declared width include the borders, so a bordered paragraph
                // does not grow past its width. The -moz- line is the prefixed form of the same
                // property.
                out.append("box-sizing: border-box;\n -moz-box-sizing: border-box;\n");
            }

            @Override
            public boolean equals(Object obj) {
                if (obj instanceof EntryP) {
                    EntryP that = (EntryP) obj;
                    return super.equals(obj)
                            && that.alignH == alignH
                            && that.borders == borders;
                } else {
                    return false;
                }
            }

            @Override
            public int hashCode() {
                int hash = super.hashCode();
                hash = 53 * hash + alignH.hashCode();
                hash = 53 * hash + borders;
                return hash;
            }

        }

        /**
         * Key for tables; it adds the resolved borders and the bottom margin.
         */
        private static class EntryT extends Entry {

            private final int borders;
            private final double bottomMargin;
            private final Document doc;

            EntryT(DocTable t) {
                super(t);
                doc = t.getDocument();
                // Uses the table's effective borders and resolves them with DocBorders.assign, as
                // paragraphs do.
                borders = DocBorders.assign(doc, t.effectiveBorders());
                bottomMargin = t.bottomMargin();
            }

            @Override
            protected void generate(StringBuilder out) {
                super.generate(out);
                // Collapsed borders merge adjacent cell and table borders into single lines. Fixed
                // layout makes the browser take column widths from the col elements rather than
                // from cell content.
                out.append("border-collapse:collapse;\n");
                out.append("table-layout:fixed;\n");
                // The base generate skipped the size because it is marked inherited; here the
                // resolved size is written anyway, so every table rule states its font size
                // explicitly.
                if (font.isParentSize()) {
                    out.append("font-size:").append(font.getSize()).append("pt;\n");
                }
                // Only a positive margin is written; a margin of 5 gives "margin-bottom:5.00mm;".
                if (bottomMargin > 0d) {
                    out.append(String.format(Locale.US, "margin-bottom:%.2fmm;%n", bottomMargin));
                }
                appendBorders(doc, borders, out);
                if (width != 0d) {
                    appendWidth(width, out);
                }
            }

            @Override
            public boolean equals(Object obj) {
                if (obj instanceof EntryT) {
                    EntryT that = (EntryT) obj;
                    return super.equals(obj)
                            && that.borders == borders
                            && that.bottomMargin == bottomMargin;
                } else {
                    return super.equals(obj);
                }
            }

            @Override
            public int hashCode() {
                int hash = super.hashCode();
                hash = 97 * hash + borders;
                hash = 97 * hash + (int) (Double.doubleToLongBits(bottomMargin) ^ (Double.doubleToLongBits(bottomMargin) >>> 32));
                return hash;
            }

        }

        /**
         * Key for rows; it adds the row height. A zero height writes nothing and leaves the height
         * to the content.
         */
        private static class EntryR extends Entry {

            private final double height;

            EntryR(DocRow r) {
                super(r);
                height = r.height();
            }

            @Override
            protected void generate(StringBuilder out) {
                super.generate(out);
                if (height != 0d) {
                    out.append(String.format(Locale.US, "height:%.2fmm%n", height));
                }
            }

            @Override
            public boolean equals(Object obj) {
                if (obj instanceof EntryR) {
                    EntryR that = (EntryR) obj;
                    return super.equals(obj)
                            && that.height == height;
                } else {
                    return super.equals(obj);
                }
            }

            @Override
            public int hashCode() {
                int hash = super.hashCode();
                hash = 89 * hash + (int) (Double.doubleToLongBits(height) ^ (Double.doubleToLongBits(height) >>> 32));
                return hash;
            }

        }

        /**
         * Key for cells: alignment on both axes, padding from the cell margins, and the border
         * value exactly as borders() returns it, with no DocBorders.assign step.
         */
        private static class EntryC extends Entry {

            private final HorizontalAlign alignH;
            private final VerticalAlign alignV;
            private final TableMargins padding;
            private final int borders;
            private final Document doc;

            EntryC(DocCell c) {
                super(c);
                doc = c.getDocument();
                alignH = c.horizontalAlign();
                alignV = c.verticalAlign();
                padding = c.getCellMargins();
                borders = c.borders();
            }

            @Override
            protected void generate(StringBuilder out) {
                super.generate(out);
                appendBorders(doc, borders, out);
                out.append("box-sizing: border-box;\n -moz-box-sizing: border-box;\n");
                // The CSS padding shorthand runs top, right, bottom, left, so the getters are
                // passed in that order; margins 1, 2, 1, 2 give "padding:1.00mm 2.00mm 1.00mm
                // 2.00mm;".
                out.append(String.format(Locale.US, "padding:%.2fmm %.2fmm %.2fmm %.2fmm;%n",
                        padding.getTop(), padding.getRight(), padding.getBottom(), padding.getLeft()));
                if (alignH != HorizontalAlign.DEFAULT) {
                    out.append("text-align:").append(alignH.name().toLowerCase()).append(";\n");
                }
                if (alignV != VerticalAlign.DEFAULT) {
                    out.append("vertical-align:").append(alignV.name().toLowerCase()).append(";\n");
                }
                if (width != 0d) {
                    appendWidth(width, out);
                }
            }

            @Override
            public boolean equals(Object obj) {
                if (obj instanceof EntryC) {
                    EntryC that = (EntryC) obj;
                    // Padding uses TableMargins equals and hashCode, so two cells share a class
                    // only when TableMargins treats their margins as equal.
                    return super.equals(obj)
                            && that.alignH == alignH
                            && that.alignV == alignV
                            && that.padding.equals(padding)
                            && that.borders == borders;
                } else {
                    return super.equals(obj);
                }
            }

            @Override
            public int hashCode() {
                int hash = super.hashCode();
                hash = 31 * hash + alignH.hashCode();
                hash = 31 * hash + alignV.hashCode();
                hash = 31 * hash + this.padding.hashCode();
                hash = 31 * hash + borders;
                return hash;
            }

        }

        /**
         * Key for sections, which are written as body elements; it adds padding taken from the
         * section margins, so those margins become the body's inner spacing.
         */
        private static class EntryS extends Entry {

            private final TableMargins padding;

            EntryS(DocSection c) {
                super(c);
                padding = c.margins();
            }

            @Override
            protected void generate(StringBuilder out) {
                super.generate(out);
                out.append(String.format(Locale.US, "padding:%.2fmm %.2fmm %.2fmm %.2fmm;%n",
                        padding.getTop(), padding.getRight(), padding.getBottom(), padding.getLeft()));
                if (width != 0d) {
                    appendWidth(width, out);
                }
            }

            @Override
            public boolean equals(Object obj) {
                if (obj instanceof EntryS) {
                    EntryS that = (EntryS) obj;
                    return super.equals(obj)
                            && that.padding.equals(padding);
                } else {
                    return super.equals(obj);
                }
            }

            @Override
            public int hashCode() {
                int hash = super.hashCode();
                hash = 31 * hash + padding.hashCode();
                return hash;
            }

        }

        /**
         * One map per element kind, each from style key to class name. Separate maps give each
         * kind its own prefix and counter, and let generate qualify selectors by tag.
         */
        private final Map<Entry, String> entries = new HashMap<>();
        private final Map<Entry, String> entriesP = new HashMap<>();
        private final Map<Entry, String> entriesT = new HashMap<>();
        private final Map<Entry, String> entriesR = new HashMap<>();
        private final Map<Entry, String> entriesC = new HashMap<>();
        private final Map<Entry, String> entriesS = new HashMap<>();

        /**
         * Builds the key for the element and returns the class of an equal key already stored.
         * Otherwise it registers a new class named prefix plus the map size before insertion.
         * Entries are never removed, so names in one map run p0, p1, p2 without reuse, and a
         * paragraph equal to the first one registered gets p0 again.
         */
        private String gen(IDocumentElement el) {
            Map<Entry, String> map;
            Entry e;
            String pfx;
            if (el instanceof DocSection) {
                map = entriesS;
                e = new EntryS((DocSection) el);
                pfx = "s";
            } else if (el instanceof DocParagraph) {
                map = entriesP;
                e = new EntryP((DocParagraph) el);
                pfx = "p";
            } else if (el instanceof DocTable) {
                map = entriesT;
                e = new EntryT((DocTable) el);
                pfx = "t";
            } else if (el instanceof DocRow) {
                map = entriesR;
                e = new EntryR((DocRow) el);
                pfx = "r";
            } else if (el instanceof DocCell) {
                map = entriesC;
                e = new EntryC((DocCell) el);
                pfx = "c";
            } else {
                // Every element that is not a section, paragraph, table, row or cell shares the
                // "x" map. Text spans get the richer EntryTxt key.
                map = entries;
                if (el instanceof DocText) {
                    e = new EntryTxt((DocText) el);
                } else {
                    e = new Entry(el);
                }
                pfx = "x";
            }
            // The lookup relies on the key classes' equals and hashCode. A field that affects
            // generate but is missing from either method would merge styles that differ, and a
            // field present in only one of them would break the lookup.
            String cssClass = map.get(e);
            if (cssClass == null) {
                cssClass = pfx + map.size();
                map.put(e, cssClass);
            }
            return cssClass;
        }

        /**
         * Writes one rule per registered key. Paragraph, table, row and cell rules are qualified
         * by tag, for example "td.c0 { ... }", while text and section classes use a bare class
         * selector. HashMap iteration order is unspecified, so rules do not appear in creation
         * order.
         */
        void generate(StringBuilder out) {
            for (Map.Entry<Entry, String> e : entries.entrySet()) {
                out.append('.').append(e.getValue()).append(" {\n");
                e.getKey().generate(out);
                out.append("}\n");
            }
            for (Map.Entry<Entry, String> e : entriesP.entrySet()) {
                out.append("p.").append(e.getValue()).append(" {\n");
                e.getKey().generate(out);
                out.append("}\n");
            }
            for (Map.Entry<Entry, String> e : entriesS.entrySet()) {
                out.append('.').append(e.getValue()).append(" {\n");
                e.getKey().generate(out);
                out.append("}\n");
            }
            for (Map.Entry<Entry, String> e : entriesT.entrySet()) {
                out.append("table.").append(e.getValue()).append(" {\n");
                e.getKey().generate(out);
                out.append("}\n");
            }
            for (Map.Entry<Entry, String> e : entriesR.entrySet()) {
                out.append("tr.").append(e.getValue()).append(" {\n");
                e.getKey().generate(out);
                out.append("}\n");
            }
            for (Map.Entry<Entry, String> e : entriesC.entrySet()) {
                out.append("td.").append(e.getValue()).append(" {\n");
                e.getKey().generate(out);
                out.append("}\n");
            }
        }

    }

    /**
     * The document being rendered; generateBody also changes it, because images are registered on
     * it during generation.
     */
    private final Document doc;

    public HtmlGenerator(Document doc) {
        this.doc = doc;
    }

    /**
     * Recursive walk that appends markup for each component. Paragraphs and cells recurse into
     * their own components, so the HTML nesting follows the document tree, and the css registry is
     * passed down so the whole page shares one set of classes.
     */
    private void generateComponents(Iterable<? extends DocComponent> components, StringBuilder out, Css css) throws InformException {
        for (DocComponent cm : components) {
            switch (cm.getType()) {
                case PARAGRAPH:
                    DocParagraph p = (DocParagraph) cm;
                    out.append("<p class='").append(css.gen(p)).append("'>");
                    generateComponents(p.components(), out, css);
                    out.append("</p>");
                    break;
                case TABLE:
                    DocTable t = (DocTable) cm;
                    HorizontalAlign al = t.align();
                    // A non-default alignment wraps the table in a div whose align attribute is
                    // the lower-case constant name; the same condition closes the div after the
                    // table.
                    if (al != HorizontalAlign.DEFAULT) {
                        out.append("<div align='").append(al.name().toLowerCase()).append("'>\n");
                    }
                    out.append("<table class='").append(css.gen(t)).append("'>\n");
                    // Writes one col per visible column, with width and min-width both set to the
                    // column width in millimetres; with fixed table layout these set the column
                    // sizes. Hidden columns get no col.
                    for (DocColumn c : t.getColumns().values()) {
                        if (c.isVisible()) {
                            out.append(String.format(Locale.US, "<col style=\"width:%.2fmm;min-width:%.2fmm\"/>",
                                    c.getWidth(), c.getWidth()));
                        }
                    }
                    // Per-column counters of how many rows, the current one included, are still
                    // covered by a cell spanning down from above. The array is sized by the column
                    // count, so the cell index ci must stay below it. cs does the same job across
                    // the current row and restarts at 1 on every row.
                    int[] rowSpans = new int[t.getColumns().size()];
                    int rowIndex = 0;
                    for (DocRow r : t.rows()) {
                        out.append("<tr class='").append(css.gen(r)).append("'>");
                        int cs = 1;
                        int ci = 0;
                        // ci advances on every path, skips included, so it always equals the
                        // cell's position in the row and indexes rowSpans correctly.
                        for (DocCell c : r.getCells()) {
                            // This check runs before the span checks, so an invisible cell inside
                            // a colspan is skipped without using up cs.
                            if (!c.isVisible()) {
                                ci++;
                                continue;
                            }
                            // Trace for a cell in column 0 with colSpan 2 and rowSpan 2: in its
                            // row it is written, cs becomes 2 and rowSpans[0] becomes 2, and the
                            // next cell sees cs 2, lowers it to 1 and is skipped. In the next row
                            // the column 0 cell sees rowSpans[0] at 2, lowers it to 1 and is
                            // skipped. rowSpans[1] was never set, so the column 1 cell goes on to
                            // the isGenerated check.
                            if (cs > 1) {
                                cs--;
                                ci++;
                                continue;
                            }
                            if (rowSpans[ci] > 1) {
                                rowSpans[ci]--;
                                ci++;
                                continue;
                            }
                            if (!c.isGenerated()) {
                                ci++;
                                continue;
                            }
                            // Both counters are overwritten whenever a cell is written. A span of
                            // 1 stores 1, which is not above 1, so it skips nothing.
                            cs = c.colSpan();
                            rowSpans[ci] = c.rowSpan();
                            out.append("<td class='").append(css.gen(c)).append("'");
                            if (cs > 1) {
                                out.append(" colspan='").append(cs).append('\'');
                            }
                            if (rowSpans[ci] > 1) {
                                out.append(" rowspan='").append(rowSpans[ci]).append('\'');
                            }
                            out.append('>');
                            // The cell's own value is escaped and written first, and any nested
                            // components follow it inside the same td. An empty value goes through
                            // htmlEnquote with null, so what appears in that case is up to
                            // HtmlUtils.
                            if (!c.isCellValueEmpty()) {
                                out.append(HtmlUtils.htmlEnquote(c.getCellValue().asText()));
                            } else {
                                out.append(HtmlUtils.htmlEnquote(null));
                            }
                            generateComponents(c.components(), out, css);
                            out.append("</td>");
                            ci++;
                        }
                        out.append("</tr>\n");
                        rowIndex++;
                    }
                    out.append("</table>\n");
                    if (al != HorizontalAlign.DEFAULT) {
                        out.append("</div>\n");
                    }
                    break;
                case TEXT:
                    DocText t1 = (DocText) cm;
                    String text = t1.getText();
                    // Text marked as HTML-formatted is inserted unchanged; all other text is
                    // escaped so its characters show literally.
                    if (!t1.getHtmlFormatted()) {
                        text = HtmlUtils.htmlEnquote(text);
                    }
                    out.append("<span class='").append(css.gen(t1)).
                            append("'>").
                            append(text).
                            append("</span>");
                    break;
                case IMAGE:
                    DocImage im = (DocImage) cm;
                    String baseURL = doc.getImageBaseURL();
                    // addImage has to run before getLastImageId is read, so that both src and alt
                    // carry this image's id.
                    doc.addImage(im);
                    // An empty base URL gives a relative path under "files/". Otherwise the id is
                    // appended directly to the base URL, so any separator between them must
                    // already end the base URL.
                    if (baseURL.length() == 0) {
                        out.append("<img src=\"files/").
                                append(doc.getLastImageId()).
                                append("\" style=\"width:").
                                append("" + im.getWidth()).
                                append("mm;height:").
                                append("" + im.getHeight()).
                                append("mm;\" alt=\"").
                                append(doc.getLastImageId()).
                                append("\"/>");
                    } else {
                        out.append("<img src=\"").
                                append(baseURL).
                                append(doc.getLastImageId()).
                                append("\" style=\"width:").
                                append("" + im.getWidth()).
                                append("mm;height:").
                                append("" + im.getHeight()).
                                append("mm;\" alt=\"").
                                append(doc.getLastImageId()).
                                append("\"/>");
                    }
                    break;
                // Any other component type produces no output.
                default:
                    break;
            }
        }
    }

    @Override
    public void generateHeaders(HttpServletResponse resp) throws Exception {
        // Declares the response as windows-1251 HTML. The bytes are encoded by
        // generateBody(OutputStream, String) with whatever encoding its caller passes in.
        resp.setCharacterEncoding("WINDOWS-1251");
        resp.setContentType("text/html");
    }

    /**
     * Head and title go straight to the writer, but the body is built in a buffer first, because
     * the style block in the head is only complete once every section has been passed through
     * css.gen.
     */
    public void generateBody(PrintWriter pw) throws Exception {
        pw.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 3.2 Final//RU\">");
        pw.println("<html>");
        pw.println("<head>");
        pw.append("<title>").append(doc.getClassName()).println("</title>");
        doc.prepareStore();
        // прогоняем документ по сечениям с калькулятором
        // чтобы расчитать позиции элементов
        CellPositions positions = new CellPositions();
        // One CellPositions instance is carried through all sections, and this pass finishes
        // before any markup is produced.
        for (DocSection s : doc.sections()) {
            s.calculate(positions);
        }
        Css css = new Css();
        StringBuilder body = new StringBuilder();
        // Each section becomes its own body element with its section class, so a document with
        // several sections yields several body elements in sequence.
        for (DocSection s : doc.sections()) {
            body.append("<body class='").append(css.gen(s)).append("'>");
            generateComponents(s.elements(), body, css);
            body.append("</body>");
        }
        pw.println("<style type='text/css'>");
        StringBuilder tmp = new StringBuilder();
        // Runs only after the body loop, when every class has been registered; called earlier, it
        // would print a stylesheet missing classes that the body still uses.
        css.generate(tmp);
        pw.println(tmp);
        pw.println("</style>");
        pw.println("</head>");
        pw.println(body);
        pw.println("</html>");
    }

    @Override
    public void generateBody(OutputStream out, String encoding) throws Exception {
        // Autoflush makes each println flush the writer. The last call is a println, so all output
        // reaches the stream even though the writer is never flushed explicitly or closed, which
        // leaves the stream open for the caller.
        PrintWriter pw = new PrintWriter(new OutputStreamWriter(out, encoding), true);
        generateBody(pw);
    }

}
