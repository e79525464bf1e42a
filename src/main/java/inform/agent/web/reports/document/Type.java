/*
 * Element kinds with numeric codes 1 to 9; create finds the kind for a code by linear search and
 * returns PARAGRAPH for an unknown code.
 */
package inform.agent.web.reports.document;

public enum Type {
    DOCUMENT(1),
    SECTION(2),
    PARAGRAPH(3),
    TABLE(4),
    ROW(5),
    CELL(6),
    TEXT(7),
    IMAGE(8),
    PageBreak(9);
    
    private int value;

    Type(int value){
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static Type create(int value){
        for (Type ot : Type.values()) {
            if (ot.value == value){
                 return ot;
            }
        }
        return PARAGRAPH;
    }
}
