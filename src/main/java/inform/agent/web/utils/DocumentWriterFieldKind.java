/*
 * Integer codes for field kinds: none, page, and number of pages.
 */
package inform.agent.web.utils;

public class DocumentWriterFieldKind {
    public static final int None = 0;
    public static final int Page = 1;
    public static final int NumPages = 2;
}
