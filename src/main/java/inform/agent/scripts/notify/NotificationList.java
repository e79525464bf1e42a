/*
 * An ordered collection of a topic's notifications, indexed by key. The list keeps insertion order
 * for iteration and index access, and the map gives lookup by key. put keeps the two in step and
 * rejects duplicate keys. Scripts can index the collection like an array.
 */
package inform.agent.scripts.notify;

import inform.adt.InformException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class NotificationList extends ScriptableObject
    {
    private ArrayList<Notification> list = new ArrayList<Notification>();
    private HashMap<String,Notification> hash = new HashMap<String,Notification>();

    NotificationList(Scriptable scope)
        {
        setParentScope(scope);
        }

    Iterator<Notification> getIterator() { return list.iterator(); }

    public Notification get(String notificationKey)
        {
        return hash.get(notificationKey);
        }

    /**
     * The duplicate check runs before any insertion, so a rejected key leaves both the list and
     * the map unchanged. An accepted notification inherits this list's parent scope.
     */
    public void put(Notification topic) throws InformException
        {
        String key = topic.getKey();

        if (hash.get(key)!=null)
            {
            throw new InformException("Оповещение с таким ключом '"+key+"' уже существует");
            }

        list.add(topic);
        hash.put(key, topic);

        topic.setParentScope(this.getParentScope());
        }

    public int size() { return list.size(); }
    public Notification getByIndex(int index) { return list.get(index); }

	public String getClassName()
	{
		return "NotificationList";
	}

    /**
     * An index below size returns that notification. Any other index falls back to
     * ScriptableObject's own indexed properties.
     */
    public Object get(int index, Scriptable start)
        {
        if (index<list.size()) return list.get(index);
        return super.get(index, start);
        }
    }
