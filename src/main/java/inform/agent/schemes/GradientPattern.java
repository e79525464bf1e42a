/*
 * Lists gradient fill patterns, each paired with a fixed integer code returned by getValue:
 * horizontal, vertical and radial kinds use 10001 to 10008, and cylinder and diamond kinds use
 * 10011 to 10020.
 */
package inform.agent.schemes;

public enum GradientPattern {
    // basic
    pgtHoriz1(10001),
    pgtHoriz2(10002),

    pgtVert1(10003),
    pgtVert2(10004),

    pgtRadial1(10005),
    pgtRadial2(10006),
    pgtRadial3(10007),
    pgtRadial4(10008),

    // pattern
    pgtHorizCylinder1(10011),
    pgtHorizCylinder2(10012),
    pgtVertCylinder1(10013),
    pgtVertCylinder2(10014),

    pgtDiagCylinder1(10015),
    pgtDiagCylinder2(10016),
    pgtDiagCylinder3(10017),
    pgtDiagCylinder4(10018),

    pgtDiamond1(10019),
    pgtDiamond2(10020);

    private final int value;

    GradientPattern(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
