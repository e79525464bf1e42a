/*
 * Exposes a list of IPv4 addresses to Rhino scripts as an indexed object, holding each address as
 * a packed int with the first octet in the low byte. Index reads format an entry as dotted text,
 * while index writes and add parse text back into an int. Each successful change calls
 * setModified, which reports the owning node's attribute tag as modified.
 */
package inform.agent.scripts.metadata;

import inform.adt.InformException;
import inform.adt.collections.IntegerList;
import inform.agent.Core;
import inform.agent.db.types.ValueCaster;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class InetAddList extends ScriptableObject {
    private static final String MSG_IVALID_IP_ADDRESS = "Неправильный ip адрес (%s)";
    private ScriptNode node;
    private IntegerList ips;
    private int tag;

    public InetAddList(ScriptNode node,  int tag, IntegerList ips) {
        setParentScope(node);
        // The names in jsMethods must match public methods of this class; "count" is given
        // read-only access through getCount.
        defineFunctionProperties(jsMethods, InetAddList.class, 0);
        for (String propertyName : jsReadonlyProperties) {
            defineProperty(propertyName, InetAddList.class, 1);
        }
        this.node = node;
        this.tag = tag;
        if (ips == null) {
            this.ips = new IntegerList(4);
        } else {
            this.ips = new IntegerList(ips);
        }
    }

    private void setModified() {
        node.setAttrTagModified(tag);
    }

    private String ipToString(int ip) {
        return String.format("%d.%d.%d.%d", ip & 0xff, (ip & 0xff00) >> 8, (ip & 0xff0000) >> 16,(ip & 0xff000000) >>> 24);
    }

    private int stringToIP(String ip) throws IOException {
        final String s = ip.replace('.',':');
        final StreamTokenizer parser = new StreamTokenizer(new StringReader(s));
        parser.resetSyntax();
        parser.parseNumbers();
        parser.ordinaryChar('.');
        parser.ordinaryChar('-');
        int ret = 0;
        // first octet
        if (parser.nextToken() == StreamTokenizer.TT_NUMBER && parser.nval <= 255)
            ret |= 0xff & (int) parser.nval;
        else
            throw new InformException(String.format(MSG_IVALID_IP_ADDRESS,ip));
        // skip dot
        parser.nextToken();
        if (parser.nextToken() == StreamTokenizer.TT_NUMBER && parser.nval <= 255)
            ret |= (0xff & (int) parser.nval) << 8;
        else
            throw new InformException(String.format(MSG_IVALID_IP_ADDRESS,ip));
        // skip dot
        parser.nextToken();
        if (parser.nextToken() == StreamTokenizer.TT_NUMBER && parser.nval <= 255)
            ret |= (0xff & (int) parser.nval) << 16;
        else
            throw new InformException(String.format(MSG_IVALID_IP_ADDRESS,ip));
        // skip dot
        parser.nextToken();
        if (parser.nextToken() == StreamTokenizer.TT_NUMBER && parser.nval <= 255)
            ret |= (0xff & (int) parser.nval) << 24;
        else
            throw new InformException(String.format(MSG_IVALID_IP_ADDRESS,ip));
        // Extra text after the fourth octet is never read.
        return  ret;
    }

    @Override
    public Object get(int index, Scriptable start) {
        if (index >= 0 && index < ips.size())
            return ipToString(ips.get(index));
        // Indexes outside the list fall through to NOT_FOUND, so the script sees undefined.
        return Scriptable.NOT_FOUND;
    }

    @Override
    public void put(int index, Scriptable start, Object value) {
        // Writes can only replace existing entries and never grow the list; an out-of-range index
        // is silently ignored.
        if (index >= 0 && index < ips.size()) {
            try {
                ips.set(index,stringToIP(ValueCaster.toString(value)));
                setModified();
            } catch (Throwable ex) {
                Core.logger.error(null,ex);
                Context.reportError(ex.toString());
            }
        }
    }

    public void add(String value) throws IOException {
        ips.add(stringToIP(value));
        setModified();
    }

    public void clear() {
        // Clearing an already empty list does not mark the tag modified.
        if (ips.empty())
            return;
        else
            ips.clear();
        setModified();
    }

    public int getCount() {
        return ips.size();
    }

    public IntegerList getIps() {
        // An empty list is reported as null, not as an empty list.
        if (ips.empty())
            return null;
        return new IntegerList(ips);
    }

    private static final String[] jsMethods = {
            "add",
            "clear"
    };

    private static final String[] jsReadonlyProperties = {
            "count"
    };

    @Override
    public String getClassName() {
        return "InetAddList";
    }
}
