/*
 * Launcher that differs from WebLauncher only by marking its JavaScript object with type "query".
 */
package inform.agent.web.forms.components;

import java.io.IOException;

public class WebQueryLauncher extends WebLauncher {

    public WebQueryLauncher(int id, int options, WebComponentContainer parent) { super(id,parent); }

    @Override
    protected void appendExtraProperties(Appendable out, String pad) throws IOException {
        out.append('\n').append(pad).append("\t,type:\"query\"");
    }
}
