/*
 * Renders a tree-shaped grid: a table of column captions, a hierarchy of node divs whose cells are
 * bound to datasource fields or expressions, and an optional footer table. createTypedControl
 * creates the children read from the tagged stream: a header holds nested columns, nodes hold
 * cells and further nodes, and footer children are held as WebGridCommon.Footer. Each class's
 * loadTag fills its fields. generate then walks the containers recursively and emits data-
 * attributes for client script. appendUsedDirectoriesTo reports each datasource and field that a
 * node or cell reads.
 */
package inform.agent.web.forms;

import inform.adt.Collections;
import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.agent.db.types.DataType;
import inform.agent.web.JSON;
import inform.agent.web.forms.expr.JsEvaluator;
import inform.agent.web.forms.expr.JsExpression;
import inform.common.Base64BinString;

import java.io.IOException;
import java.util.Iterator;

@JSRequire({ "WebTree", "css!WebTree", "WebGridCommon" })
@WebControlContainer.ContainsChildren(type = 508, cls = WebGridCommon.Footer.class)
public class WebTree extends WebControlContainer {
    // Child type codes: nodes may appear under the tree or under another node, while the header is
    // created only under the tree.
    private static final int WF_TREE_NODE = 505;
    private static final int WF_TREE_HEADER = 506;

    // Container of column captions; the tree hands its children to WebGridCommon.generateHeader
    // instead of rendering the header as a control.
    private static class Header extends WebControlContainer {
        static final int WF_TREE_COLUMN = 504;

        /**
         * Column extends Header, so a column can itself contain columns through the inherited
         * createTypedControl; childrenIterator exposes those sub-columns to the shared header code
         * as captions.
         */
        static class Column extends Header implements WebGridCommon.ColumnCaption {
            static final int TAG_WF_TREE_COLUMN_TEXT = 40;

            String text;

            Column(int id, int options, WebControlContainer parent) {
                super(id, options, parent);
            }

            @Override
            protected void loadTag(TaggedReader reader) throws IOException {
                switch (reader.getCurrentTag()) {

                    case TAG_WF_TREE_COLUMN_TEXT:
                        text = reader.getString();
                        break;

                    default:
                        super.loadTag(reader);
                }
            }

            @Override
            public int id() {
                return id;
            }

            @Override
            public String captionText() {
                return text;
            }

            @Override
            public void appendCaptionStyles(HtmlWriter writer, Resolver resolver) throws IOException {
                // Alignment is written as the enum constant name in lower case, and only when it
                // is not DEFAULT; it comes before the general styles.
                if (alignHorz != HorzAlign.DEFAULT)
                    writer.style("text-align", alignHorz.name().toLowerCase());
                appendStyles(writer, resolver);
            }

            @Override
            public Iterator<WebGridCommon.ColumnCaption> childrenIterator() {
                return Collections.castingIterator(controls.iterator(), WebGridCommon.ColumnCaption.class);
            }
        }

        Header(int id, int options, WebControlContainer parent) {
            super(id, parent, true);
        }

        @Override
        protected WebControl createTypedControl(int type, int id, int options) {
            switch (type) {
                case WF_TREE_COLUMN:
                    return new Column(id, options, parent);
                default:
                    return super.createTypedControl(type, id, options);
            }
        }
    }

    // One level of the tree bound to a datasource: its cells make up the row and its child nodes
    // the next level. The optional recursion settings name a current-record field, a parent-record
    // field and a parent search parameter, and all three go to the client in one attribute.
    private static class Node extends WebControlContainer implements DatasourceUsage {
        static final int WF_TREE_CELL = 507;

        static final int TAG_WF_TREE_NODE_DATASOURCE = 40;
        static final int TAG_WF_TREE_NODE_COLOR_EXPRESSION = 41;
        static final int TAG_WF_TREE_NODE_TEXT_COLOR_EXPRESSION = 42;
        static final int TAG_WF_TREE_NODE_TEXT_STYLE_EXPRESSION = 43;
        static final int TAG_WF_TREE_NODE_RECURSION = 44;

        /**
         * Sub-tags inside the recursion block, read from its own nested stream.
         */
        static final int TAG_WF_TREE_NODE_RECURSION_CURRENT_RECORD_FIELD = 1;
        static final int TAG_WF_TREE_NODE_RECURSION_PARENT_RECORD_FIELD = 2;
        static final int TAG_WF_TREE_NODE_RECURSION_PARENT_SEARCH_PARAM = 3;

        /**
         * One displayed value in a node row. Its content comes from an expression, a datasource
         * field or literal text, and its type and format are either given explicitly or resolved
         * from the bound field.
         */
        static class Cell extends WebControl implements DatasourceUsage {
            static final int TAG_WF_TREE_CELL_DATASOURCE = 41;
            static final int TAG_WF_TREE_CELL_FIELD = 42;
            static final int TAG_WF_TREE_CELL_DATA_TYPE = 43;
            static final int TAG_WF_TREE_CELL_EXPRESSION = 44;
            static final int TAG_WF_TREE_CELL_COLOR_EXPRESSION = 45;
            static final int TAG_WF_TREE_CELL_TEXT_COLOR_EXPRESSION = 46;
            static final int TAG_WF_TREE_CELL_TEXT_STYLE_EXPRESSION = 47;
            static final int TAG_WF_TREE_CELL_FORMAT = 48;
            static final int TAG_WF_TREE_CELL_FORMAT_OPTION = 49;
            static final int TAG_WF_TREE_CELL_TEXT = 52;

            String text;
            int dsid;
            int[] fpath;
            JsEvaluator expression;
            JsEvaluator exColor;
            JsEvaluator exTextColor;
            JsEvaluator exTextStyle;
            int dataType;
            int formatId;
            /**
             * Raw option bytes for the format, sent Base64-encoded only when a format id is known.
             */
            byte[] formatOption;

            Cell(int id, int options, WebControlContainer parent) {
                super(id, parent, true);
            }

            @Override
            protected void loadTag(TaggedReader reader) throws IOException {
                switch (reader.getCurrentTag()) {

                    case TAG_WF_TREE_CELL_DATASOURCE:
                        dsid = reader.getInt();
                        break;
                    case TAG_WF_TREE_CELL_FIELD:
                        fpath = LittleEndian.toIntArray(reader.getRaw());
                        break;
                    case TAG_WF_TREE_CELL_DATA_TYPE:
                        dataType = reader.getInt();
                        break;
                    case TAG_WF_TREE_CELL_EXPRESSION:
                        // Expressions are compiled as they are loaded, so generate only turns them
                        // into strings through expr2str.
                        expression = JsExpression.loadAndCompile(reader.getStreamReader());
                        break;
                    case TAG_WF_TREE_CELL_COLOR_EXPRESSION:
                        exColor = JsExpression.loadAndCompile(reader.getStreamReader());
                        break;
                    case TAG_WF_TREE_CELL_TEXT_COLOR_EXPRESSION:
                        exTextColor = JsExpression.loadAndCompile(reader.getStreamReader());
                        break;
                    case TAG_WF_TREE_CELL_TEXT_STYLE_EXPRESSION:
                        exTextStyle = JsExpression.loadAndCompile(reader.getStreamReader());
                        break;
                    case TAG_WF_TREE_CELL_FORMAT:
                        formatId = reader.getInt();
                        break;
                    case TAG_WF_TREE_CELL_FORMAT_OPTION:
                        formatOption = reader.getRaw();
                        break;
                    case TAG_WF_TREE_CELL_TEXT:
                        text = reader.getString();
                        break;

                    default:
                        super.loadTag(reader);

                }
            }

            @Override
            public void generate(HtmlWriter writer, Resolver resolver) throws IOException {
                writer.tag("span");
                writer.attr("id", id);
                // Only one content source is written, in this order of priority: compiled
                // expression, datasource binding (which needs both dsid and fpath), then literal
                // text as a constant expression; e.g. text Total gives val("Total").
                if (expression != null)
                    writer.attr("data-expression", expr2str(expression, resolver));
                else if (dsid != 0 && fpath != null) {
                    appendDataBindingsAsExpressionTo(writer, dsid, fpath);
                }
                else if (text != null)
                    writer.attr("data-expression", "val(" + JSON.toString(text) + ")");
                // An explicit data type id wins; otherwise the type is looked up through the
                // resolver only when hasdb reports a binding, and it stays null if not.
                DataType dt;
                if (dataType != 0)
                    dt = DataType.getDataTypeById(dataType);
                else if (hasdb(dsid, fpath))
                    dt = resolver.resolveDataType(dsid, fpath);
                else dt = null;
                // An explicit format id likewise wins over one resolved from the field; a result
                // of 0 means no format, and then the format option is not written either.
                int fmtid = formatId;
                if (fmtid == 0 && hasdb(dsid, fpath))
                    fmtid = resolver.resolveFormatId(dsid, fpath);
                if (fmtid != 0) {
                    writer.attr("data-format", fmtid);
                    if (formatOption != null)
                        writer.attr("data-format-option", Base64BinString.Encode(formatOption));
                }
                // The explicit id is written as read, not taken from the DataType looked up above.
                if (dataType != 0)
                    writer.attr("data-datatype", dataType);
                else if (dt != null)
                    writer.attr("data-datatype", dt.getTypeId());
                if (exColor != null)
                    writer.attr("data-color-expression", expr2str(exColor, resolver));
                if (exTextColor != null)
                    writer.attr("data-textcolor-expression", expr2str(exTextColor, resolver));
                if (exTextStyle != null)
                    writer.attr("data-textstyle-expression", expr2str(exTextStyle, resolver));
                writer.end();
            }

            @Override
            public void appendUsedDirectoriesTo(DatasourceUsage.Scanner out) throws IOException {
                // The direct field binding is reported first, then any datasource use found inside
                // each compiled expression.
                out.append(this, dsid, fpath);
                if (expression != null)
                    expression.appendUsedDirectoriesTo(this, out);
                if (exColor != null)
                    exColor.appendUsedDirectoriesTo(this, out);
                if (exTextColor != null)
                    exTextColor.appendUsedDirectoriesTo(this, out);
                if (exTextStyle != null)
                    exTextStyle.appendUsedDirectoriesTo(this, out);
            }
        }

        int dsid;
        /**
         * Stays -1 unless the recursion block sets it; the recursion attribute depends only on
         * reParent, so a block without a current-record field sends -1.
         */
        int reCurrent = -1;
        int reParent;
        int reParentParam;
        JsEvaluator exColor;
        JsEvaluator exTextColor;
        JsEvaluator exTextStyle;

        Node(int id, int options, WebControlContainer parent) {
            super(id, parent, true);
        }

        @Override
        protected void loadTag(TaggedReader reader) throws IOException {
            switch (reader.getCurrentTag()) {

                case TAG_WF_TREE_NODE_DATASOURCE:
                    dsid = reader.getInt();
                    break;
                case TAG_WF_TREE_NODE_COLOR_EXPRESSION:
                    exColor = JsExpression.loadAndCompile(reader.getStreamReader());
                    break;
                case TAG_WF_TREE_NODE_TEXT_COLOR_EXPRESSION:
                    exTextColor = JsExpression.loadAndCompile(reader.getStreamReader());
                    break;
                case TAG_WF_TREE_NODE_TEXT_STYLE_EXPRESSION:
                    exTextStyle = JsExpression.loadAndCompile(reader.getStreamReader());
                    break;
                case TAG_WF_TREE_NODE_RECURSION:
                    // The recursion block is a nested tagged stream read to its end; unknown
                    // sub-tags are skipped without error, and fields that are absent keep their
                    // defaults.
                    TaggedReader r = reader.getSubStreamReader();
                    while (r.next()) {
                        switch (r.getCurrentTag()) {

                            case TAG_WF_TREE_NODE_RECURSION_CURRENT_RECORD_FIELD:
                                reCurrent = r.getInt();
                                break;
                            case TAG_WF_TREE_NODE_RECURSION_PARENT_RECORD_FIELD:
                                reParent = r.getInt();
                                break;
                            case TAG_WF_TREE_NODE_RECURSION_PARENT_SEARCH_PARAM:
                                reParentParam = r.getInt();
                                break;

                        }
                    }
                    break;

                default:
                    super.loadTag(reader);

            }
        }

        @Override
        public void generate(HtmlWriter writer, Resolver resolver) throws IOException {
            writer.tag("div").attr("class", "nd");
            writer.attr("id", id);
            if (dsid != 0)
                writer.attr("data-datasource", dsid);
            if (reParent != 0) {
                // For example reCurrent 3, reParent 5 and reParentParam 0 give
                // data-recursion="3:5:0".
                writer.attr("data-recursion", reCurrent + ":" + reParent + ":" + reParentParam);
            }
            if (exColor != null)
                writer.attr("data-color-expression", expr2str(exColor, resolver));
            if (exTextColor != null)
                writer.attr("data-textcolor-expression", expr2str(exTextColor, resolver));
            if (exTextStyle != null)
                writer.attr("data-textstyle-expression", expr2str(exTextStyle, resolver));
            // Cells are written before child nodes whatever their order in controls, so the row
            // comes before the nested level; other child types are not rendered here.
            for (WebControl i : controls) {
                if (i instanceof Cell)
                    i.generate(writer, resolver);
            }
            for (WebControl i : controls) {
                if (i instanceof Node)
                    i.generate(writer, resolver);
            }
            writer.end();
        }

        @Override
        protected WebControl createTypedControl(int type, int id, int options) {
            switch (type) {
                case WF_TREE_NODE:
                    return new Node(id, options, parent);
                case WF_TREE_CELL:
                    return new Cell(id, options, parent);
                default:
                    return super.createTypedControl(type, id, options);
            }
        }

        @Override
        public void appendUsedDirectoriesTo(DatasourceUsage.Scanner out) throws IOException {
            // The datasource itself is reported with an empty field path; when recursion is set,
            // the two linking fields are reported as single-field uses too.
            out.append(this, dsid, new int[0]);
            if (reParent != 0) {
                out.append(this, dsid, reCurrent);
                out.append(this, dsid, reParent);
            }
            if (exColor != null)
                exColor.appendUsedDirectoriesTo(this, out);
            if (exTextColor != null)
                exTextColor.appendUsedDirectoriesTo(this, out);
            if (exTextStyle != null)
                exTextStyle.appendUsedDirectoriesTo(this, out);
        }
    }

    // Set by createTypedControl when a header child is created; a later header replaces an earlier
    // one.
    private Header header;

    public WebTree(int id, int options, WebControlContainer parent) {
        super(id, parent, false);
    }

    @Override
    public void generate(HtmlWriter writer, Resolver resolver) throws IOException {
        // Size is written in millimetres only for positive values. The header table is closed
        // before any node is written, so nodes are divs after the table and not rows in it.
        writer.tag("div").attr("class", "grid tree").attr("id", id);
        appendAttributes(writer, resolver);
        appendStyles(writer, resolver);
        if (width > 0)
            writer.style("width", width, "mm");
        if (height > 0)
            writer.style("height", height, "mm");
        writer.tag("table").attr("id", id).attr("class", "grid");
        // header is set only when a WF_TREE_HEADER child was created, so captions are written only
        // then.
        if (header != null)
            WebGridCommon.generateHeader(writer, resolver, Collections.castingIterator(header.controls.iterator(), WebGridCommon.ColumnCaption.class), false);
        writer.end();
        // Footer children are not rendered in list order; the last one found is kept and written
        // after all nodes.
        WebGridCommon.Footer footer = null;
        for (WebControl i : controls) {
            if (i instanceof Node)
                i.generate(writer, resolver);
            else if (i instanceof WebGridCommon.Footer)
                footer = (WebGridCommon.Footer)i;
        }
        if (footer != null) {
            // The footer gets its own table nested inside three divs; the four end calls then
            // close the table, rester, cutter and gfoot in that order.
            writer.tag("div").attr("class", "gfoot").tag("div").attr("class", "cutter").tag("div").attr("class", "rester").tag("table").attr("id", id).attr("class", "grid");
            WebGridCommon.generateFooter(writer, resolver, footer, false, true);
            writer.end().end().end().end();
        }
        writer.end();
    }

    @Override
    protected WebControl createTypedControl(int type, int id, int options) {
        switch (type) {
            case WF_TREE_NODE:
                return new Node(id, options, parent);
            case WF_TREE_HEADER:
                return header = new Header(id, options, parent);
            default:
                return super.createTypedControl(type, id, options);
        }
    }
}
