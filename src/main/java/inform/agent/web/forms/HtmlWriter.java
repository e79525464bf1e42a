/*
 * Writes HTML elements through a fluent API that keeps open tags on a stack. tag() opens an
 * element head, and attr and style calls are valid only while that head is open. Style entries are
 * buffered and written as one style attribute when the head closes. Writing content or a child tag
 * closes the head with >. end() pops the tag and writes /> for an empty element unless its name is
 * in FULLTAGS; otherwise it writes a closing tag.
 */
package inform.agent.web.forms;

import inform.agent.web.utils.HtmlUtils;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

public class HtmlWriter
{
    /**
     * Elements that always get an explicit closing tag even when empty, so an empty div is written
     * as <div></div>.
     */
    private static final String[] FULLTAGS = {"script", "style", "div", "span", "textarea", "table"};
    private final Appendable out;
    private final Deque<String> tags = new ArrayDeque<>();
    private final StringBuilder style = new StringBuilder();
    private boolean head;

    public HtmlWriter(Appendable out)
    {
        this.out = out;
    }

    public HtmlWriter tag(String name) throws IOException
    {
        if (head)
        {
            closeHead();
        }
        out.append('<').append(name);
        tags.push(name);
        head = true;
        // Clearing the buffer loses nothing, because closeHead above has already written the
        // previous head's styles.
        style.setLength(0);
        return this;
    }

    public HtmlWriter attr(String name) throws IOException
    {
        checkHead();
        out.append(' ').append(name);
        return this;
    }

    public HtmlWriter attr(String name, Object value) throws IOException
    {
        checkHead();
        String val = String.valueOf(value);
        out.append(' ').append(name).append("='");
        // The value is wrapped in single quotes, and enquoteAttribute is given that same quote
        // character.
        HtmlUtils.enquoteAttribute(val, '\'', out);
        out.append('\'');
        return this;
    }

    public HtmlWriter style(String name, Object value) throws IOException
    {
        checkHead();
        style.append(name).append(':').append(value).append(';');
        return this;
    }

    public HtmlWriter style(String name, Object value, String unit) throws IOException
    {
        checkHead();
        // Example: style("width",10,"px") followed by style("color","red") produces
        // style='width:10px;color:red;' when the head closes.
        style.append(name).append(':').append(value).append(unit).append(';');
        return this;
    }

    public HtmlWriter text(Object value) throws IOException
    {
        // Only & and < are replaced, so "a<b&c" is written as a&lt;b&amp;c.
        return html(String.valueOf(value).replace("&","&amp;").replace("<","&lt;"));
    }

    public HtmlWriter html(Object value) throws IOException
    {
        if (head)
        {
            closeHead();
        }
        out.append(String.valueOf(value));
        return this;
    }

    public HtmlWriter end() throws IOException
    {
        // Each end() must match an earlier tag(); popping an empty ArrayDeque throws
        // NoSuchElementException.
        String tag = tags.pop();
        if (head)
        {
            // Styles are written through attr while head is still true, because attr requires an
            // open head.
            if (style.length() > 0)
                attr("style", style);
            head = false;
            // These tags must not be self-closed
            for (String s : FULLTAGS)
            {
                if (s.equals(tag))
                {
                    out.append(">");
                    out.append("</").append(tag).append('>');
                    return this;
                }
            }
            out.append("/>");
        } else
            out.append("</").append(tag).append('>');
        return this;
    }

    private void checkHead()
    {
        if (!head)
        {
            throw new IllegalStateException("not in head");
        }
    }

    private void closeHead() throws IOException
    {
        if (style.length() > 0)
            attr("style", style);
        out.append('>');
        head = false;
    }
}
