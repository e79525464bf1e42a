/*
 * Holds an ordered list of MailMessage objects for scripts, which read them by numeric index and
 * through a read-only count property.
 */
package inform.agent.scripts;

import java.util.ArrayList;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class MailMessagesList extends ScriptableObject {
    
    private static final String[] jsROProperties = {"count"};

    MailMessagesList() {
        for (final String propertyName : jsROProperties) {
            defineProperty(propertyName, MailMessagesList.class, ScriptableObject.READONLY);
        }
    }
    
    ArrayList<MailMessage> msgs = new ArrayList<>();

    @Override
    public String getClassName() {
        return "MailMessagesList";
    }

    @Override
    public Object get(final int index, final Scriptable start) {
        // An index past the end falls back to ordinary ScriptableObject lookup instead of the
        // list.
        if (index < msgs.size()) {
            return msgs.get(index);
        } else {
            return super.get(index, start);
        }
    }
    
    public ArrayList<MailMessage> getMsgs() {
        return msgs;
    }
    
    /**
     * Replaces the backing list, so later count and index reads reflect the new list.
     */
    public void setMsgs(ArrayList<MailMessage> msgs) {
        this.msgs = msgs;
    }

    public int getCount() {
        return msgs.size();
    }
}
