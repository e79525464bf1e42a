/*
 * Parses a draw:enhanced-geometry element into values a renderer can read: the shape type, stretch
 * points, the figure's view box, adjustment modifiers, evaluated equations, path commands, glue
 * points, text areas and mirroring flags. The constructor does all the work in a fixed order.
 * Modifiers and equations are read before the path, glue points and text areas, because those
 * attributes refer to equation results as "?fN" tokens looked up in formulaValue. Equations are
 * expanded by textual substitution, checked for cycles by hasCyclicReference and evaluated by
 * OdgExpressionEvaluator, which receives this object. pathParsing turns enhanced-path tokens into
 * OdgCommand objects, and svgParsing does the same for SVG-style path data, converting relative
 * commands to absolute points.
 */
package inform.agent.schemes.converters.odg.content;

import inform.adt.collections.IntegerList;
import inform.agent.schemes.BaseGraphic;
import inform.agent.schemes.converters.odg.OdgParser;
import inform.agent.schemes.converters.odg.content.evaluator.OdgExpressionEvaluator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

public class OdgEnhancedGeometry {

    /**
     * Text-area values in attribute order, each a literal integer or an equation result; stays
     * null when the attribute is absent, which is what hasTextArea reports.
     */
    private int[] drawTextAreas;
    private String type;
    private int drawPathStretchpointX;
    private int drawPathStretchpointY;
    /**
     * Glue points, one per pair of values in draw:glue-points; empty, not null, when the attribute
     * is absent.
     */
    private List<Point> spectialPointList;
    /**
     * Commands from the enhanced path; null until a path is parsed, and replaced wholesale by
     * svgParsing.
     */
    private List<OdgCommand> drawListOdgCommand;
    /**
     * Equation results keyed by name without the leading "?" (e.g. "f0") and truncated to int;
     * filled only after every equation has evaluated, so it stays empty if formulaParsing throws.
     */
    private LinkedHashMap<String, Integer> formulaValue;
    /**
     * Adjustment values keyed "$0", "$1", ... by position; null when draw:modifiers is absent.
     */
    private LinkedHashMap<String, Double> drawModifiers;
    /**
     * Owning figure; it is assigned first in the constructor because the view-box attributes are
     * written into its svgViewBox array.
     */
    public OdgFigure figure;

    private boolean mirrorHorizontal = false;
    private boolean mirrorVertical = false;
    /**
     * True when a sub-view size replaced a view box whose width and height were both zero.
     */
    private boolean isSvgZoneEmpty = false;

    public OdgEnhancedGeometry() {
    }

    /**
     * One path step: nameCommand is the command letter, pointTo its main point (null for letters
     * without coordinates such as Z), arcEllipse the four points of an arc command, and
     * angleEllipse the integer parameters of T, U, Q and G.
     */
    public static class OdgCommand {
        public String nameCommand;
        public Point pointTo;
        public List<Point> arcEllipse = new ArrayList<>();
        public IntegerList angleEllipse = new IntegerList(10);

    }

    /**
     * Coordinate pair stored as doubles; the String constructor throws NumberFormatException on a
     * non-numeric token, such as the "null" text getArray leaves for an unknown equation name.
     */
    public static class Point {
        double x;
        double y;

        public Point(double x, double y) {
            this.x = x;
            this.y = y;
        }

        public Point(String x, String y) {
            this.x = Double.parseDouble(x);
            this.y = Double.parseDouble(y);
        }

        public BaseGraphic.RealPoint asRealPoint() {
            BaseGraphic.RealPoint point = new BaseGraphic.RealPoint();
            point.setX(x);
            point.setY(y);
            return point;
        }

        public double getX() {
            return x;
        }

        public double getY() {
            return y;
        }
    }

    public OdgEnhancedGeometry(Element element, OdgFigure figure) {
        this.figure = figure;
        formulaValue = new LinkedHashMap<>();
        spectialPointList = new ArrayList<>();
        if (element.hasAttribute("draw:type")) {
            type = element.getAttribute("draw:type");
        }
        if (element.hasAttribute("draw:path-stretchpoint-x")) {
            drawPathStretchpointX = Integer.parseInt(element.getAttribute("draw:path-stretchpoint-x"));
        }
        if (element.hasAttribute("draw:path-stretchpoint-y")) {
            drawPathStretchpointY = Integer.parseInt(element.getAttribute("draw:path-stretchpoint-y"));
        }
        // The four space-separated integers (min x, min y, width, height) go into slots 0 to 3 of
        // the figure's array; a double space or a decimal value makes parseInt throw.
        if (element.hasAttribute("svg:viewBox")) {
            String svgViewBox = element.getAttribute("svg:viewBox");
            String[] splitValues = svgViewBox.split(" ");
            getFigure().svgViewBox[0] = Integer.parseInt(splitValues[0]);
            getFigure().svgViewBox[1] = Integer.parseInt(splitValues[1]);
            getFigure().svgViewBox[2] = Integer.parseInt(splitValues[2]);
            getFigure().svgViewBox[3] = Integer.parseInt(splitValues[3]);
        }
        // Only the width and height slots are overridden, and the emptiness check runs first so it
        // sees the viewBox values: a "0 0 0 0" viewBox with sub-view size "21600 21600" sets
        // isSvgZoneEmpty and ends as 0 0 21600 21600.
        if (element.hasAttribute("drawooo:sub-view-size")) {
            if (getFigure().svgViewBox[2] == 0 && getFigure().svgViewBox[3] == 0) {
                isSvgZoneEmpty = true;
            }
            String subViewSize = element.getAttribute("drawooo:sub-view-size");
            String[] splitValues = subViewSize.split(" ");
            getFigure().svgViewBox[2] = Integer.parseInt(splitValues[0]);
            getFigure().svgViewBox[3] = Integer.parseInt(splitValues[1]);
        }
        // Example: "10800 5400" gives $0=10800.0 and $1=5400.0.
        if (element.hasAttribute("draw:modifiers")) {
            drawModifiers = new LinkedHashMap<>();
            String[] arr = element.getAttribute("draw:modifiers").split(" ");
            for (int i = 0; i < arr.length; i++) {
                double value = Double.parseDouble(arr[i]);
                drawModifiers.put("$" + i, value);
            }
        }
        // Only direct draw:equation children are collected, keyed by draw:name in document order;
        // a repeated name keeps its first position but takes the last formula.
        if (element.hasChildNodes()) {
            LinkedHashMap<String, String> nameFormulaMap = new LinkedHashMap<>();
            List<Element> elements = OdgParser.getChildElements(element);
            for (Element el : elements) {
                if (el.getTagName().equals("draw:equation")) {
                    nameFormulaMap.put(el.getAttribute("draw:name"), el.getAttribute("draw:formula"));
                }
            }
            // A cycle or evaluation error is printed and swallowed, leaving formulaValue empty, so
            // later "?f" lookups return null.
            try {
                formulaParsing(nameFormulaMap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The path is read only when draw:enhanced-path exists; drawooo:enhanced-path then takes
        // precedence over it.
        if (element.hasAttribute("draw:enhanced-path")) {

            String attribute;
            if (element.hasAttribute("drawooo:enhanced-path")) {
                attribute = element.getAttribute("drawooo:enhanced-path");
            } else {
                attribute = element.getAttribute("draw:enhanced-path");
            }
            // getArray swaps "?fN" tokens for equation results before the command tokens are
            // parsed.
            String[] arr = getArray(attribute);
            drawListOdgCommand = new ArrayList<>();
            drawListOdgCommand = pathParsing(arr);
        }
        if (element.hasAttribute("draw:mirror-vertical")) {
            mirrorVertical = Boolean.parseBoolean(element.getAttribute("draw:mirror-vertical"));
        }
        if (element.hasAttribute("draw:mirror-horizontal")) {
            mirrorHorizontal = Boolean.parseBoolean(element.getAttribute("draw:mirror-horizontal"));
        }
        // Values are read in x,y pairs and a trailing unpaired value is ignored. A token with "?"
        // names an equation, so "?f2" looks up "f2"; a null result fails the assert when
        // assertions are on and otherwise throws when unboxed into the Point.
        if (element.hasAttribute("draw:glue-points")) {
            String drawGluePoints = element.getAttribute("draw:glue-points");
            String[] splitValues = drawGluePoints.split(" ");
            for (int i = 0; i < splitValues.length - 1; i += 2) {
                Integer firstValue;
                if (splitValues[i].contains("?")) {
                    firstValue = formulaValue.get(splitValues[i].substring(1));
                } else {
                    firstValue = Integer.parseInt(splitValues[i]);
                }
                Integer secondValue;
                if (splitValues[i + 1].contains("?")) {
                    secondValue = formulaValue.get(splitValues[i + 1].substring(1));
                } else {
                    secondValue = Integer.parseInt(splitValues[i + 1]);
                }
                assert firstValue != null && secondValue != null;
                spectialPointList.add(new Point(firstValue, secondValue));
            }
        }
        // Each token becomes one int, resolved like the glue points, so "0 0 ?f4 ?f5" gives {0, 0,
        // value of f4, value of f5}.
        if (element.hasAttribute("draw:text-areas")) {

            String[] arr = element.getAttribute("draw:text-areas").split(" ");
            drawTextAreas = new int[arr.length];
            for (int i = 0; i < arr.length; i++) {
                Integer firstValue;
                if (arr[i].contains("?")) {
                    firstValue = formulaValue.get(arr[i].substring(1));
                } else {
                    firstValue = Integer.parseInt(arr[i]);
                }
                assert firstValue != null;
                drawTextAreas[i] = firstValue;

            }
        }
    }

    /**
     * Splits on single spaces and replaces each token containing "?f" with the value stored under
     * the token minus its first character; an unknown name becomes the text "null". Example with
     * f0=300: "M 0 ?f0" gives ["M", "0", "300"].
     */
    public String[] getArray(String value) {
        String[] arr = value.split(" ");
        for (int i = 0; i < arr.length; i++) {
            if (arr[i].contains("?f")) {
                arr[i] = String.valueOf(formulaValue.get(arr[i].substring(1)));
            }
        }
        return arr;
    }

    public boolean isMirrorHorizontal() {
        return mirrorHorizontal;
    }

    public boolean isMirrorVertical() {
        return mirrorVertical;
    }

    public LinkedHashMap<String, Double> getDrawModifiers() {
        return drawModifiers;
    }

    public String getType() {
        return type;
    }

    public int[] getDrawTextAreas() {
        return drawTextAreas;
    }

    public boolean hasTextArea() {
        return getDrawTextAreas() != null;
    }

    public List<Point> getSpectialPointList() {
        return spectialPointList;
    }

    public int getDrawPathStretchpointX() {
        return drawPathStretchpointX;
    }

    public List<OdgCommand> getDrawListOdgCommand() {
        return drawListOdgCommand;
    }

    public int getDrawPathStretchpointY() {
        return drawPathStretchpointY;
    }

    public OdgFigure getFigure() {
        return figure;
    }

    /**
     * Walks the tokens once, turning each command letter and each bare coordinate group into one
     * OdgCommand, and skips a letter's operands by advancing i. Bare numbers repeat the last
     * letter, so "M 0 0 L 10 0 20 5 Z" yields M(0,0), L(10,0), L(20,5) and Z. arr must be
     * non-empty and every letter needs all its operands, or an index exception is thrown.
     */
    public List<OdgCommand> pathParsing(String[] arr) {

        ArrayList<OdgCommand> listOdgCommand = new ArrayList<>();
        String currentCommand = arr[0];
        for (int i = 0; i < arr.length; i++) {
            OdgCommand oc = new OdgCommand();
            switch (arr[i]) {
                case "M":
                case "L":
                case "C":
                case "X":
                case "Y":
                    // Two operands form the target point. C stores only its first pair here; its
                    // remaining pairs arrive through the default branch as further C commands.
                    oc.pointTo = new Point(arr[i + 1], arr[i + 2]);
                    currentCommand = arr[i];
                    i = i + 2;
                    break;

                // Letters without operands; their command keeps a null pointTo.
                case "Z":
                case "N":
                case "F":
                case "S":
                case "I":
                    currentCommand = arr[i];
                    break;

                // Six integer operands; U also reuses the first two as pointTo. A decimal operand
                // makes parseInt throw.
                case "T":
                case "U":
                    for (int j = i; j < i + 6; j++) {
                        oc.angleEllipse.add(Integer.parseInt(arr[j + 1]));
                    }
                    if (arr[i].equals("U")) {
                        oc.pointTo = new Point(arr[i + 1], arr[i + 2]);
                    }
                    currentCommand = arr[i];
                    i = i + 6;
                    break;

                // Eight operands become four points, e.g. "A 0 0 10 10 0 5 10 5" adds (0,0),
                // (10,10), (0,5) and (10,5); B and V also take the first point as pointTo.
                case "A":
                case "B":
                case "W":
                case "V":
                    for (int j = i; j < i + 8; j = j + 2) {
                        oc.arcEllipse.add(new Point(arr[j + 1], arr[j + 2]));
                    }
                    if (arr[i].equals("B") || arr[i].equals("V")) {
                        oc.pointTo = new Point(arr[i + 1], arr[i + 2]);
                    }
                    currentCommand = arr[i];
                    i = i + 8;
                    break;

                // Four integer operands.
                case "Q":
                case "G":
                    for (int j = i; j < i + 4; j++) {
                        oc.angleEllipse.add(Integer.parseInt(arr[j + 1]));
                    }
                    currentCommand = arr[i];
                    i = i + 4;
                    break;

                default:
                    assert currentCommand != null;
                    // Coordinate pairs following a move-to are implicit line-to commands.
                    if (currentCommand.equals("M")) {
                        currentCommand = "L";
                    }
                    // Point-carrying letters take the next pair; i moves onto the pair's second
                    // value and the loop step then passes it.
                    if (currentCommand.equals("X") || currentCommand.equals("Y") || currentCommand.equals("L") || currentCommand.equals("C") || currentCommand.equals("S")) {
                        oc.pointTo = new Point(arr[i], arr[i + 1]);
                        i++;
                    }
                    // A repeated G or Q reads four integers starting at the current token, so i
                    // ends on the fourth.
                    if (currentCommand.equals("G") || currentCommand.equals("Q")) {
                        for(int j = i; j < i + 4; j++){
                            oc.angleEllipse.add(Integer.parseInt(arr[j]));
                        }
                        i = i + 3;
                    }
                    break;
            }
            oc.nameCommand = currentCommand;
            listOdgCommand.add(oc);
        }
        return listOdgCommand;
    }

    /**
     * Parses SVG-style path tokens into commands, overwriting drawListOdgCommand and returning it.
     * Relative letters (h, v, l, c, s) become absolute points by adding offsets to earlier pointTo
     * values, so a relative command needs a previous command with a point, and s needs two. Every
     * name is upper-cased at the end, so the output holds only absolute letters.
     */
    public List<OdgCommand> svgParsing(String[] arr) {
        drawListOdgCommand = new ArrayList<>();
        String currentCommand = arr[0];
        // counter and current track relative cubic segments: all three points of one c segment are
        // offset from the same start point, found at list index current.
        int counter = 0;
        int current = 0;
        for (int i = 0; i < arr.length; i++) {
            OdgCommand oc = new OdgCommand();
            switch (arr[i]) {
                case "M":
                case "m":
                case "L":
                case "C":
                    currentCommand = arr[i];
                    oc.pointTo = new Point(arr[i + 1], arr[i + 2]);
                    i += 2;
                    break;

                // Adds the offset to the previous point's x and keeps its y.
                case "h":
                    currentCommand = arr[i];
                    Point lastPoint = drawListOdgCommand.get(drawListOdgCommand.size() - 1).pointTo;
                    oc.pointTo = new Point(lastPoint.getX() + Double.parseDouble(arr[i + 1]), lastPoint.getY());
                    i++;
                    break;

                case "v":
                    currentCommand = arr[i];
                    lastPoint = drawListOdgCommand.get(drawListOdgCommand.size() - 1).pointTo;
                    oc.pointTo = new Point(lastPoint.getX(), lastPoint.getY() + Double.parseDouble(arr[i + 1]));
                    i++;
                    break;

                // Starts a relative segment based on the previous point; counter=1 records that
                // the first of its three points is done.
                case "l":
                case "c":
                    currentCommand = arr[i];
                    lastPoint = drawListOdgCommand.get(drawListOdgCommand.size() - 1).pointTo;
                    oc.pointTo = new Point(lastPoint.getX() + Double.parseDouble(arr[i + 1]), lastPoint.getY() + Double.parseDouble(arr[i + 2]));
                    current = drawListOdgCommand.size() - 1;
                    counter = 1;
                    i = i + 2;
                    break;

                case "z":
                case "Z":
                    currentCommand = arr[i];
                    break;

                // Adds two S commands ahead of this one, using int-truncated points: the mirrored
                // point, then the first operand pair offset from the last point; the second pair
                // gives this command's endpoint. Example: previous (2,4), last (5,3) mirrors to
                // (8,2), and operands "1 1 4 0" give (6,4) and then (9,3).
                case "s":
                    currentCommand = "s";
                    // the first control point mirrors the previous control point around the last point
                    Point prevLastPoint = drawListOdgCommand.get(drawListOdgCommand.size() - 2).pointTo;
                    lastPoint = drawListOdgCommand.get(drawListOdgCommand.size() - 1).pointTo;
                    int xPrev = (int) prevLastPoint.getX();
                    int yPrev = (int) prevLastPoint.getY();
                    int xLast = (int) lastPoint.getX();
                    int yLast = (int) lastPoint.getY();
                    int coordX = Math.abs(xPrev - xLast);
                    int coordY = Math.abs(yPrev - yLast);
                    int x = xPrev > xLast ? xLast - coordX : xLast + coordX;
                    int y = yPrev > yLast ? yLast - coordY : yLast + coordY;
                    OdgCommand command = new OdgCommand();
                    command.nameCommand = "S";
                    command.pointTo = new Point(x, y);
                    drawListOdgCommand.add(command);
                    OdgCommand command2 = new OdgCommand();
                    command2.nameCommand = "S";
                    command2.pointTo = new Point(xLast + Double.parseDouble(arr[i + 1]), yLast + Double.parseDouble(arr[i + 2]));
                    drawListOdgCommand.add(command2);
                    oc.pointTo = new Point(xLast + Double.parseDouble(arr[i + 3]), yLast + Double.parseDouble(arr[i + 4]));
                    i = i + 4;
                    break;

                default:
                    assert currentCommand != null;
                    // Coordinate pairs following a move-to are implicit line-to commands.
                    if (currentCommand.equals("M") || currentCommand.equals("m")) {
                        currentCommand = currentCommand.equals("M") ? "L" : "l";
                    }
                    // Bare values continue the current letter; h and v take one value and the rest
                    // a pair, so i is advanced only for pairs.
                    switch (currentCommand) {
                        case "C", "L" -> {
                            oc.pointTo = new Point(arr[i], arr[i + 1]);
                            i++;
                        }
                        case "h" -> {
                            Point lastPoint1 = drawListOdgCommand.get(drawListOdgCommand.size() - 1).pointTo;
                            oc.pointTo = new Point(lastPoint1.getX() + Double.parseDouble(arr[i]), lastPoint1.getY());
                        }
                        case "v" -> {
                            Point lastPoint1 = drawListOdgCommand.get(drawListOdgCommand.size() - 1).pointTo;
                            oc.pointTo = new Point(lastPoint1.getX(), lastPoint1.getY() + Double.parseDouble(arr[i]));
                        }
                        case "l" -> {
                            Point lastPoint1 = drawListOdgCommand.get(drawListOdgCommand.size() - 1).pointTo;
                            oc.pointTo = new Point(lastPoint1.getX() + Double.parseDouble(arr[i]), lastPoint1.getY() + Double.parseDouble(arr[i + 1]));
                            i++;
                        }
                        case "c" -> {
                            // Every third point rebases on the last point added. After "c 1 1 2 2
                            // 3 3" counter has gone 1, 2, 3 with one shared base; the next pair
                            // sees counter 3 and is offset from the point made from "3 3".
                            if (counter % 3 == 0) {
                                current = drawListOdgCommand.size() - 1;
                            }
                            Point lastPoint1 = drawListOdgCommand.get(current).pointTo;
                            oc.pointTo = new Point(lastPoint1.getX() + Double.parseDouble(arr[i]), lastPoint1.getY() + Double.parseDouble(arr[i + 1]));
                            ++counter;
                            i++;
                        }
                        // Same as the s case above, but the operands start at the current token.
                        case "s" -> {
                            currentCommand = "s";
                            prevLastPoint = drawListOdgCommand.get(drawListOdgCommand.size() - 2).pointTo;
                            lastPoint = drawListOdgCommand.get(drawListOdgCommand.size() - 1).pointTo;
                            xPrev = (int) prevLastPoint.getX();
                            yPrev = (int) prevLastPoint.getY();
                            xLast = (int) lastPoint.getX();
                            yLast = (int) lastPoint.getY();
                            coordX = Math.abs(xPrev - xLast);
                            coordY = Math.abs(yPrev - yLast);
                            x = xPrev > xLast ? xLast - coordX : xLast + coordX;
                            y = yPrev > yLast ? yLast - coordY : yLast + coordY;
                            OdgCommand command3 = new OdgCommand();
                            command3.nameCommand = "S";
                            command3.pointTo = new Point(x, y);
                            drawListOdgCommand.add(command3);
                            OdgCommand command4 = new OdgCommand();
                            command4.nameCommand = "S";
                            command4.pointTo = new Point(xLast + Double.parseDouble(arr[i]), yLast + Double.parseDouble(arr[i + 1]));
                            drawListOdgCommand.add(command4);
                            oc.pointTo = new Point(xLast + Double.parseDouble(arr[i + 2]), yLast + Double.parseDouble(arr[i + 3]));
                            i = i + 3;
                        }
                    }
                    break;
            }
            // Upper-casing gives relative commands absolute names, which matches their already
            // converted points.
            oc.nameCommand = currentCommand.toUpperCase();
            drawListOdgCommand.add(oc);
        }
        return drawListOdgCommand;
    }

    /**
     * Expands and evaluates each equation in map order, then stores every result as an int. Each
     * equation is first checked for cycles, since a cycle would keep the substitution loop
     * expanding forever. Each "?fN" is replaced by the referenced entry's current text in
     * parentheses: an earlier equation is already a number, while a later one is still a formula
     * whose own references are expanded on the next passes.
     */
    private void formulaParsing(LinkedHashMap<String, String> hashMap) throws Exception {
        OdgExpressionEvaluator evaluator = new OdgExpressionEvaluator(this);

        for (Map.Entry<String, String> mas : hashMap.entrySet()) {
            if (hasCyclicReference(mas.getKey(), hashMap, new HashSet<>(), new HashSet<>())) {
                throw new Exception("Cyclic reference in formula " + mas.getKey());
            }
            StringBuilder build = new StringBuilder(mas.getValue());
            String prefix = "?f";
            int startIndex = mas.getValue().indexOf(prefix);
            while (startIndex != -1) {
                int endIndex = startIndex + prefix.length();
                while (endIndex < mas.getValue().length() && Character.isDigit(mas.getValue().charAt(endIndex))) {
                    endIndex++;
                }
                // The name keeps the "f" and drops the "?", so "?f12+1" yields "f12".
                String value = mas.getValue().substring(startIndex + 1, endIndex);
                build.replace(startIndex, endIndex, "(" + hashMap.get(value) + ")");
                // Writing back updates the entry, so getValue rereads the expanded text and the
                // next search starts over on it.
                hashMap.replace(mas.getKey(), build.toString());

                startIndex = mas.getValue().indexOf(prefix);
            }

            // Reparsing as double makes a non-numeric evaluator result throw here, and the stored
            // numeric text is what later references substitute.
            String expression = evaluator.evaluateExpression(mas.getValue());
            String revert = String.valueOf(Double.parseDouble(expression));
            hashMap.replace(mas.getKey(), revert);

        }

        for (Map.Entry<String, String> mas : hashMap.entrySet()) {
            String key = mas.getKey();
            // The cast truncates toward zero, e.g. 12.7 becomes 12 and -3.5 becomes -3.
            formulaValue.put(key, (int) Double.parseDouble(hashMap.get(key)));
        }

    }

    /**
     * Depth-first search over "?fN" references: path holds the names on the current chain, so
     * meeting one again is a cycle, while checked holds names already shown acyclic so they are
     * not walked twice. Names without a formula count as leaves. Example: f0="?f1+1" and
     * f1="?f0*2" return true for f0.
     */
    private static boolean hasCyclicReference(String name, Map<String, String> formulas, Set<String> path, Set<String> checked) {
        if (path.contains(name)) {
            return true;
        }
        if (checked.contains(name)) {
            return false;
        }
        String formula = formulas.get(name);
        if (formula != null) {
            path.add(name);
            int start = formula.indexOf("?f");
            while (start != -1) {
                int end = start + 2;
                while (end < formula.length() && Character.isDigit(formula.charAt(end))) {
                    end++;
                }
                if (hasCyclicReference(formula.substring(start + 1, end), formulas, path, checked)) {
                    return true;
                }
                start = formula.indexOf("?f", end);
            }
            // Leaving the chain lets other branches reach this name without reporting a false
            // cycle.
            path.remove(name);
        }
        checked.add(name);
        return false;
    }

    public boolean isSvgZoneEmpty() {
        return isSvgZoneEmpty;
    }
}
