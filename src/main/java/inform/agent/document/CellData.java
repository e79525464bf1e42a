package inform.agent.document;

/** Extension for Tables */
public class CellData extends Data {

    /** Vertical span */
    public int rowSpan = 1;

    /** Horizontal span */
    public int colSpan = 1;

    /** Preferred width */
    public int bestWidth = 0;

    /** Preferred height */
    public int bestHeight = 0;

    /**
     * Initial background color. The border color below starts from the same value, and
     * assignAttributesFrom copies both.
     */
    public int color = 536870911;

    public int borderColor = 536870911;

    /**
     * All four borders start visible. Each side is copied separately by assignAttributesFrom.
     */
    public boolean borderLeftVisible = true;

    public boolean borderRightVisible = true;

    public boolean borderTopVisible = true;

    public boolean borderBottomVisible = true;

    /** Constructor */
    public CellData() {
        // A new cell always holds exactly one text item with style 0, paragraph 0 and empty text.
        // hasContent reports that item as no content in either mode.
        TextItem cell = new TextItem();
        cell.setStyleNo(0);
        cell.paraNo = 0;
        cell.setItemText("");
        itemList.add(cell);
    }

    /**
     * Assigns cell attributes and dimensions, if flag is set
     * 
     * @param cd       data to assign from
     * @param assSizes true if dimensions must be assigned
     * @param hDiv     horizontal divisor
     * @param vDiv     vertical divisor
     */
    public void assignAttributesFrom(CellData cd, boolean assSizes, int hDiv, int vDiv) {
        // Colors and border flags are always copied. rowSpan and colSpan are never copied here.
        color = cd.color;
        borderColor = cd.borderColor;
        borderLeftVisible = cd.borderLeftVisible;
        borderRightVisible = cd.borderRightVisible;
        borderTopVisible = cd.borderTopVisible;
        borderBottomVisible = cd.borderBottomVisible;
        if (assSizes) {
            // Integer division truncates: a best width of 100 with hDiv 3 gives 33. When assSizes
            // is true, a zero divisor throws ArithmeticException.
            bestWidth = cd.bestWidth / hDiv;
            bestHeight = cd.bestHeight / vDiv;
        }
    }

    /**
     * Returns true if the cell contains some non empty data
     * 
     * @param not_empty_testing  if false does not consider empty style
     * @return true if the cell contains some data
     */
    public boolean hasContent(boolean not_empty_testing) {
        // Two or more items always count as content, whatever they hold.
        if (itemList.size() > 1) {
            return true;
        } else if (itemList.size() == 1) {
            // With one item, strict testing also counts a nonzero style or paragraph number.
            // Otherwise only a negative style or non-empty text counts. The default cell from the
            // constructor returns false either way.
            CustomItem obj = itemList.get(0);
            if (not_empty_testing)
                return obj.styleNo() != 0 || obj.paraNo != 0 || !((TextItem) obj).itemText().isEmpty();
            else
                return obj.styleNo() < 0 || !((TextItem) obj).itemText().isEmpty();
        }
        // An empty item list means no content.
        return false;
    }
}
