/*
 * Holds the mail recipients that Java code appends with add and shows them to scripts as a list.
 * Scripts read recipients by numeric index and read the read-only count property, which Rhino
 * binds to getCount.
 */
package inform.agent.scripts;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class MailRecipientList extends ScriptableObject {
    private final List<MailRecipient> recipients = new ArrayList<>();

    public MailRecipientList() {
        for(var prop: jsRProperties)
            defineProperty(prop, MailRecipientList.class, ScriptableObject.READONLY);
    }

    @Override
    public String getClassName() {
        return "MailRecipientList";
    }

    public int getCount() {
        return recipients.size();
    }

    public void add(MailRecipient recipient) {
        recipients.add(recipient);
    }

    @Override
    public Object get(int index, Scriptable start) {
        // An index past the end falls back to the default property lookup, which in a script
        // normally gives undefined.
        if(index < recipients.size())
            return recipients.get(index);
        else
            return super.get(index, start);
    }

    private static final String[] jsRProperties = {
            "count",
    };
}
