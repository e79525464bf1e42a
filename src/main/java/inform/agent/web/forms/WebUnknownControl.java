/*
 * Renders a div with class unsupported that shows the stored type code and id, sized in
 * millimetres when width or height is non-zero.
 */
package inform.agent.web.forms;

import java.io.IOException;

public class WebUnknownControl extends WebControlContainer {
    /**
     * Type code kept only for the message text.
     */
    private final int type;

    public WebUnknownControl(int id, int options, WebControlContainer parent, int type) {
        super(id, parent, true);
        this.type = type;
    }

    @Override
    public void generate(HtmlWriter writer, Resolver resolver) throws IOException {
        writer.tag("div").attr("class", "unsupported");
        if (width != 0)
            writer.style("width", width, "mm");
        if (height != 0)
            writer.style("height", height, "mm");
        writer.text("Unsupported control type:" + type + " id:" + id);
        writer.end();
    }
}
