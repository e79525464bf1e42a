/*
 * Escapes text for HTML element content or for attribute values, and converts color ints into CSS
 * color strings.
 */
package inform.agent.web.utils;

import inform.adt.Strings;

import java.io.IOException;

public class HtmlUtils {
    public static String htmlEnquote(String s)
    {
        // Void input returns a one-character placeholder rather than an empty string.
        if(Strings.isVoid(s))
            return " ";

        StringBuilder tmp = new StringBuilder();
        char lc = 0;

        for(int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);

            switch (c) {
                case '<':
                    tmp.append("&lt;");
                    break;
                case '>':
                    tmp.append("&gt;");
                    break;
                case '\"':
                    tmp.append("&quot;");
                    break;
                case '&':
                    tmp.append("&amp;");
                    break;
                // A \r already wrote a <br/>, so the \n of a CRLF pair is skipped. "a\r\nb"
                // becomes "a<br/>b", and a lone \n or \r each becomes one <br/>.
                case '\n':
                    if (lc != '\r')
                        tmp.append("<br/>");
                    break;
                case '\r':
                    tmp.append("<br/>");
                    break;
                case '\t':
                    tmp.append(" ");
                    break;
                default:
                    tmp.append(c);
            }

            lc = c;
        }

        return tmp.toString();
    }

    /**
     * Only the quote character q is escaped; the other quote passes through unchanged. Line breaks
     * become the two characters backslash and n, not a <br/>. s must not be null.
     */
    public static void enquoteAttribute(String s, char q, Appendable out) throws IOException
    {
        char lc = 0;
        for(int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);

            switch (c) {
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '\"':
                case '\'':
                    if(c != q) {
                        out.append(c);
                    } else {
                        if(c == '\"')
                          out.append("&quot;");
                        else
                            out.append("&apos;");
                    }
                    break;
                case '&':
                    out.append("&amp;");
                    break;
                case '\n':
                    // A \n that follows \r is skipped. Otherwise it falls through into the \r
                    // case, so a CRLF pair gives a single backslash-n.
                    if(lc == '\r')
                        break;
                case '\r':
                    out.append("\\n");
                    break;
                default:
                    out.append(c);
            }

            lc = c;
        }
    }

    /**
     * Black and white get their names; other values become "#RRGGBB" with red taken from the low
     * byte, so 0x0000FF gives "#FF0000".
     */
    public static String vColor(int c)
    {
        if(c == Color.clBlack)
            return "black";
        if(c == Color.clWhite)
            return "white";

        // For negative values, the low byte selects "white" (5) or "black" (8). Any other negative
        // value falls through to hex formatting of its low three bytes.
        if(c < 0) {
            switch (c & 0xFF) {
                case 5:
                    return "white";
                case 8:
                    return "black";
            }
        }

        return String.format("#%02X%02X%02X",
                (c & 0xFF),
                (c >> 8) & 0xFF,
                (c >> 16) & 0xFF);
    }
}
