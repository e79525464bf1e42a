/*
 * Container component that adds nothing beyond its WebComponentContainer base.
 */
package inform.agent.web.forms.components;

public class WebFolder extends WebComponentContainer
{
    public WebFolder(int id, int options, WebComponentContainer parent)
    {
        super(id, parent, false);
    }
}
