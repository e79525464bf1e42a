/*
 * Enumerates the shape kinds a parsed figure can be classified as; the constants carry no data or
 * behaviour.
 */
package inform.agent.schemes.converters.odg.content;

public enum FigureType {
    POLYLINE,
    POLYGON,
    SPLINE,
    REGION,
    RECTANGLE,
    PARAGRAPH,
    ELLIPSE,
    IMAGE,
    GRAPHICBLOCK,
    ATTRIBUTEDEF,
    CONTAINER,
    DIMENSION,
    TABLE,
    TABLECELL,
    UNDEFINED
}
