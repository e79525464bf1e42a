/*
 * Wraps one section element of a shape's XML and reads its Row child elements once, at
 * construction, through VsdxParser.getElements. Section-level accessors read the section's own
 * attributes and cells and assert that the section is non-null. Row accessors take a row index and
 * treat any out-of-range index as a miss, returning false, "" or null. When the section is null,
 * every index is out of range. Cell reads for both the section and its rows go to the shared
 * VsdxParser, and subclasses build on the cached rows.
 */
package inform.agent.schemes.converters.vsdx;

import java.util.List;

import org.w3c.dom.Element;

public class VsdxRowsSectionParser {
    private final VsdxParser    vsdxParser;
    private final Element       sectionNode;
    private final List<Element> rows;

    VsdxRowsSectionParser(VsdxParser vsdxParser, Element sectionNode) {
        this.vsdxParser = vsdxParser;
        this.sectionNode = sectionNode;
        // A null section leaves rows null rather than empty; countRows turns that into 0, so every
        // row accessor stays guarded.
        this.rows = (this.sectionNode == null) ? null : vsdxParser.getElements(this.sectionNode, "Row", null, null);
    }

    public VsdxParser getVsdxParser() {
        return vsdxParser;
    }

    public Element getSectionNode() {
        return sectionNode;
    }

    public List<Element> getRows() {
        return rows;
    }

    public String getAttribute(String name) {
        assert this.sectionNode != null;
        return this.sectionNode.getAttribute(name);
    }

    public boolean hasAttribute(String name) {
        assert this.sectionNode != null;
        return this.sectionNode.hasAttribute(name);
    }

    public String getCellValue(String name) {
        assert this.sectionNode != null;
        return vsdxParser.getCellValue(this.sectionNode, name);
    }

    public double getCellNumberValue(String name) {
        assert this.sectionNode != null;
        return vsdxParser.getCellNumberValue(this.sectionNode, name);
    }

    public boolean hasCell(String name) {
        assert this.sectionNode != null;
        return vsdxParser.hasCellAttribute(this.sectionNode, name);
    }

    public int countRows() {
        return this.rows == null ? 0 : this.rows.size();
    }

    public boolean hasRowAttribute(int rowIndex, String name) {
        // The bounds check goes through countRows, so it also covers a null rows list.
        if (rowIndex < 0 || rowIndex >= countRows()) return false;

        Element row = this.rows.get(rowIndex);
        assert row != null;
        return row.hasAttribute(name);
    }

    public String getRowAttribute(int rowIndex, String name) {
        if (rowIndex < 0 || rowIndex >= countRows()) return "";

        Element row = this.rows.get(rowIndex);
        assert row != null;
        return row.getAttribute(name);
    }

    public boolean hasRowCell(int rowIndex, String cellName) {
        return rowIndex < 0 || rowIndex >= countRows() ? false : vsdxParser.hasCellAttribute(this.rows.get(rowIndex), cellName);
    }

    public String getRowCellValue(int rowIndex, String cellName) {
        return rowIndex < 0 || rowIndex >= countRows() ? "" : vsdxParser.getCellValue(this.rows.get(rowIndex), cellName);
    }

    public String getRowCellFunction(int rowIndex, String cellName) {
        return rowIndex < 0 || rowIndex >= countRows() ? "" : vsdxParser.getCellFunction(this.rows.get(rowIndex), cellName);
    }

    /**
     * A missing value and an out-of-range index both give "" and so 0; for example, index 5 on a
     * 3-row section gives 0. A non-numeric string makes Double.parseDouble throw
     * NumberFormatException.
     */
    public double getRowCellNumberValue(int rowIndex, String cellName) {
        String s = getRowCellValue(rowIndex, cellName);
        return (s == null || s.isEmpty()) ? 0 : Double.parseDouble(s);
    }

    /**
     * Returns null where the other row accessors return "" or false.
     */
    public Element getRowByIndex(int index) {
        return index < 0 || index >= countRows() ? null : rows.get(index);
    }

}
