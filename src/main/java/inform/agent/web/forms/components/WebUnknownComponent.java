/*
 * Placeholder for component types that have no handler; its generate writes a JavaScript log.error
 * line naming the type and id, e.g. "log.error('Unsupported component type:77 id:5');", instead of
 * creating a component.
 */
package inform.agent.web.forms.components;

import inform.agent.web.forms.WebForm;

import java.io.IOException;

public class WebUnknownComponent extends WebComponent {

    private final int type;

    public WebUnknownComponent(int id, int options, WebComponentContainer parent, int type) {
        super(id, parent, true);
        this.type=type;
    }

    public void generate(Appendable out, String pad, WebForm.Task task) throws IOException {
        out.append(pad).append("log.error('Unsupported component type:").append(Integer.toString(type)).append(" id:").append(Integer.toString(id)).append("');\n");
    }

}
