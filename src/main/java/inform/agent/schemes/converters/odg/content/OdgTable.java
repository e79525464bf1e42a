/*
 * Parses a drawing table element into column and row objects, with each row holding its cells,
 * their spans, styles and paragraph text. The table constructor reads the template name and its
 * style map, records which first, last and banding flags are set, then walks the direct children
 * in document order, building an OdgTableColumn for each table:table-column and an OdgTableRow for
 * each table:table-row. Rows and cells are inner classes so they can reuse the table's style
 * lookups, which try automatic styles and OdgOfficeStyles in an order that differs per caller. The
 * two nested property classes either build fixed column widths and row heights from a size and
 * scale or read them back from a style element.
 */
package inform.agent.schemes.converters.odg.content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * All lists and flags are filled in the constructor; the getters hand out the live lists and map
 * rather than copies.
 */
public class OdgTable extends OdgFrame {

    /*
     * =========================================================================
     *  #Class members
     * =========================================================================
     */
    public static class TableStyle {
        /**
         * Each flag stays false unless checkTableStyles finds the matching table:use-...-styles
         * attribute and it parses as true.
         */
        public boolean useFirstRow;
        public boolean useLastRow;
        public boolean useFirstColumn;
        public boolean useLastColumn;
        public boolean useBandingRows;
        public boolean useBandingColumns;
    }

    /**
     * Non-static so its constructor can call the enclosing table's getTableStyle and
     * getDefaultTableStyle. Cells and covered cells go into one list in document order, so
     * positions hidden by a spanning cell still keep their place in the sequence.
     */
    public class OdgTableRow {
        public List<OdgTableCell> tableCells = new ArrayList<>();
        /**
         * Looked up through automatic styles only; stays null when the row has no table:style-name
         * attribute.
         */
        public OdgStyleStyle style;
        /**
         * Row-level default cell style, found in office styles first and automatic styles second;
         * null when the attribute is absent.
         */
        public OdgStyleStyle defaultStyle;

        public OdgTableRow(Element item) {

            if (item.hasAttribute("table:style-name")) {
                style = getTableStyle(item);
            }

            if (item.hasAttribute("table:default-cell-style-name")) {
                defaultStyle = getDefaultTableStyle(item);
            }

            // Only direct element children are considered; whitespace text nodes and elements with
            // other names are skipped.
            NodeList nodeList = item.getChildNodes();
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {

                    String name = node.getNodeName();

                    if (name.equals("table:table-cell")) {
                        tableCells.add(new OdgTableCell((Element) node));
                    }

                    // Covered cells are kept as entries flagged isCoveredCell rather than dropped,
                    // so the row's list still reflects every position.
                    if (name.equals("table:covered-table-cell")) {
                        tableCells.add(new OdgTableCell((Element) node, true));
                    }
                }
            }
        }
    }

    public class OdgTableColumn {
        public OdgStyleStyle style;

        /**
         * Unlike rows and cells, the style lookup here runs without first checking for a
         * table:style-name attribute.
         */
        public OdgTableColumn(Element item) {
            style = getTableStyle(item);
        }
    }

    public class OdgTableCell {
        /**
         * Spans default to 1 so a cell without span attributes covers only its own row and column;
         * parsed values replace them via Integer.parseInt, which throws NumberFormatException on
         * non-numeric text.
         */
        public int tableNumberRowsSpanned = 1;
        public int tableNumberColumnsSpanned = 1;
        public OdgText text;
        public OdgStyleStyle style;
        public boolean isCoveredCell;

        public OdgTableCell(Element item) {
            this(item, false);
        }

        public OdgTableCell(Element item, boolean isCoveredCell) {

            this.isCoveredCell = isCoveredCell;

            // Paragraphs are parsed for covered cells too, so a covered cell with no text:p
            // children simply yields an empty run list.
            text = new OdgText(item);

            if (item.hasAttribute("table:style-name")) {

                //Try getTableStyle if not try from OdgOfficeStyles
                OdgStyleStyle style = getTableStyle(item);
                // Automatic styles win; only when that lookup returns null is the same name looked
                // up in OdgOfficeStyles, and that result is stored as it comes.
                if (style != null) {
                    this.style = style;
                } else {
                    String styleName = item.getAttribute("table:style-name");
                    this.style = OdgOfficeStyles.getStyle(styleName);
                }
            }

            // For example table:number-rows-spanned="3" gives tableNumberRowsSpanned 3, while the
            // column span keeps its default 1 if its own attribute is missing.
            if (item.hasAttribute("table:number-rows-spanned")) {
                String value = item.getAttribute("table:number-rows-spanned");
                tableNumberRowsSpanned = Integer.parseInt(value);
            }

            if (item.hasAttribute("table:number-columns-spanned")) {
                String value = item.getAttribute("table:number-columns-spanned");
                tableNumberColumnsSpanned = Integer.parseInt(value);
            }
        }
    }

    /**
     * Column properties are kept in the inherited styles map under their ODF attribute names.
     */
    public static class OdgStyleTableColumnProperties extends OdgProperties {

        /**
         * Builds a fixed width: width times scale goes to asStringWithCentimeter, which divides by
         * 10, so width 40 at scale 1.5 stores "6.0cm"; optimal width is always written as "false".
         */
        public OdgStyleTableColumnProperties(double width, double scale) {

            styles.put("style:use-optimal-column-width", "false");
            styles.put("style:column-width", OdgUtils.asStringWithCentimeter(width * scale));

        }

        /**
         * Reads the width back as a bare centimetre number without unit, e.g. "2in" becomes
         * "5.08", unlike the other constructor which stores a "cm" suffix; the optimal-width flag
         * is copied verbatim.
         */
        public OdgStyleTableColumnProperties(Element element) {
            if (element.hasAttribute("style:column-width")) {
                String value = element.getAttribute("style:column-width");
                double columnWidth = OdgUtils.parseSizeValue(value);
                styles.put("style:column-width", String.valueOf(columnWidth));
            }
            if (element.hasAttribute("style:use-optimal-column-width")) {
                String value = element.getAttribute("style:use-optimal-column-width");
                styles.put("style:use-optimal-column-width", value);
            }
        }
    }

    public static class OdgStyleTableRowProperties extends OdgProperties {

        /**
         * Same scheme as the column constructor: height 10 at scale 2 becomes "2.0cm", and optimal
         * height is always written as "false".
         */
        public OdgStyleTableRowProperties(double height, double scale) {

            styles.put("style:use-optimal-row-height", "false");
            styles.put("style:row-height", OdgUtils.asStringWithCentimeter(height * scale));

        }

        /**
         * Stores the row height as a centimetre number without unit, e.g. "12pt" gives about
         * 0.423; the optimal-height flag is copied unchanged.
         */
        public OdgStyleTableRowProperties(Element element) {
            if (element.hasAttribute("style:row-height")) {
                String value = element.getAttribute("style:row-height");
                double rowHeight = OdgUtils.parseSizeValue(value);
                styles.put("style:row-height", String.valueOf(rowHeight));
            }
            if (element.hasAttribute("style:use-optimal-row-height")) {
                String value = element.getAttribute("style:use-optimal-row-height");
                styles.put("style:use-optimal-row-height", value);
            }
        }
    }
    /*
     * =========================================================================
     *  #Egde checker
     * =========================================================================
     */

    public void checkTableStyles(Element element) {

        // A fresh TableStyle is created on every call, so calling this again resets flags whose
        // attributes are missing to false rather than keeping earlier values.
        tableStyle = new TableStyle();

        // asBoolean goes through Boolean.parseBoolean, so only "true" in any letter case sets a
        // flag; any other text leaves it false.
        if (element.hasAttribute("table:use-first-row-styles")) {
            String value = element.getAttribute("table:use-first-row-styles");
            tableStyle.useFirstRow = OdgUtils.asBoolean(value);
        }
        if (element.hasAttribute("table:use-last-row-styles")) {
            String value = element.getAttribute("table:use-last-row-styles");
            tableStyle.useLastRow = OdgUtils.asBoolean(value);
        }
        if (element.hasAttribute("table:use-first-column-styles")) {
            String value = element.getAttribute("table:use-first-column-styles");
            tableStyle.useFirstColumn = OdgUtils.asBoolean(value);
        }
        if (element.hasAttribute("table:use-last-column-styles")) {
            String value = element.getAttribute("table:use-last-column-styles");
            tableStyle.useLastColumn = OdgUtils.asBoolean(value);
        }
        if (element.hasAttribute("table:use-banding-rows-styles")) {
            String value = element.getAttribute("table:use-banding-rows-styles");
            tableStyle.useBandingRows = OdgUtils.asBoolean(value);
        }
        if (element.hasAttribute("table:use-banding-columns-styles")) {
            String value = element.getAttribute("table:use-banding-columns-styles");
            tableStyle.useBandingColumns = OdgUtils.asBoolean(value);
        }
    }

    /*
     * =========================================================================
     *  #Class members
     * =========================================================================
     */
    private boolean isDefaultTemplate;
    /**
     * Set by checkTableStyles, which the constructor calls, so it is non-null once construction
     * finishes.
     */
    private TableStyle tableStyle;
    /**
     * One entry per table:table-column element, in document order.
     */
    private final List<OdgTableColumn> columnList = new ArrayList<>();
    private final List<OdgTableRow> rowList = new ArrayList<>();
    /**
     * Style map for the table's template, fetched once from OdgOfficeStyles by template name and
     * returned as is by getTemplateStyleList.
     */
    private final HashMap<String, OdgStyleStyle> styleList;

    /*
     * =========================================================================
     *  #Init members
     * =========================================================================
     */
    public OdgTable(Element element) {

        String templateName = element.getAttribute("table:template-name");
        // Only the exact name "default" sets the flag; any other template name leaves it false.
        if (templateName.equals("default")) {
            isDefaultTemplate = true;
        }
        // The template name is passed on unchanged, whatever it is, to fetch that template's
        // styles.
        styleList = OdgOfficeStyles.getTableStyles(templateName);
        /*
         * --------------------------------------------------------------------
         *  #Get table style
         * --------------------------------------------------------------------
         */
        checkTableStyles(element);

        /*
         * --------------------------------------------------------------------
         *  #Gets columns and rows
         * --------------------------------------------------------------------
         */
        NodeList nodeList = element.getChildNodes();
        // Only direct children are read, so wrapper elements around rows or columns are not
        // descended into and their contents are ignored.
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);

            if (node.getNodeType() == Node.ELEMENT_NODE) {

                String name = node.getNodeName();
                switch (name) {
                case "table:table-column":
                    columnList.add(new OdgTableColumn((Element) node));
                    break;

                case "table:table-row":
                    // Each row parses its own cells immediately, using this table's style lookups.
                    rowList.add(new OdgTableRow((Element) node));
                    break;
                }
            }
        }
    }

    /*
     * =========================================================================
     *  #Getters
     * =========================================================================
     */
    public OdgStyleStyle getTableStyle(Element el) {
        // A new OdgAutomaticStyles is built on each call, keyed by the same name that is then
        // requested from it; this method keeps no cache of its own.
        String styleName = el.getAttribute("table:style-name");
        OdgAutomaticStyles style = new OdgAutomaticStyles(styleName);
        return style.getStyleByName(styleName);
    }

    /**
     * Lookup order here is the reverse of OdgTableCell's, where automatic styles come first, so a
     * row's default cell style prefers an office style of the same name.
     */
    public OdgStyleStyle getDefaultTableStyle(Element el) {
        String styleName = el.getAttribute("table:default-cell-style-name");
        OdgStyleStyle style = OdgOfficeStyles.getStyle(styleName); //Get cascade style

        //If null get style from automatic styles
        if (style == null) {
            OdgAutomaticStyles automaticStyle = new OdgAutomaticStyles(styleName);
            style = automaticStyle.getStyleByName(styleName);
        }

        return style;
    }

    /**
     * Returns the stored map itself, so callers see and share the same instance.
     */
    public HashMap<String, OdgStyleStyle> getTemplateStyleList() {
        return styleList;
    }

    public TableStyle getTableStyle() {
        return tableStyle;
    }

    /**
     * Both list getters return the live lists, so changes made by callers alter this table.
     */
    public List<OdgTableColumn> getColumnList() {
        return columnList;
    }

    public List<OdgTableRow> getRowList() {
        return rowList;
    }

    /**
     * Counts table:table-column elements, not cells; a row may hold more or fewer cells than this.
     */
    public int getColumnSize() {
        return columnList.size();
    }

    public int getRowSize() {
        return rowList.size();
    }

    public boolean isDefaultTemplate() {
        return isDefaultTemplate;
    }


}
