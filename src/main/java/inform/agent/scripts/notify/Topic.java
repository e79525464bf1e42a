/*
 * A notification topic that scripts fill in and send to users. store serializes the topic's fields
 * first, followed by one nested raw record per notification produced by Notification.storeAs.
 * getContent turns that output into a byte array. sendToUser delivers the bytes to one user, and
 * send delivers them to each id in the recipient set via Core.sendUserNotification. add (from
 * scripts) and createNotification (from Java) both recreate the notification list if it is null,
 * which is the case after clear.
 */
package inform.agent.scripts.notify;

import inform.adt.InformException;
import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.db.types.ValueCaster;
import inform.agent.js.Serialization;

import java.io.IOException;
import java.util.Iterator;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class Topic extends ScriptableObject
    {
    /**
     * Topic field tags; tag 5 is written once per notification.
     */
    public static final int
        TAG_SS_NTFCTN_TOPIC_KEY=1,
        TAG_SS_NTFCTN_TOPIC_TEXT=2,
        TAG_SS_NTFCTN_TOPIC_PARAM=3,
        TAG_SS_NTFCTN_TOPIC_ACTIVATION_NODE=4,
        TAG_SS_NTFCTN_TOPIC_NOTIFICATION=5,
        TAG_SS_NTFCTN_TOPIC_ACTIVATION_FUNC =6,
        TAG_SS_NTFCTN_TOPIC_ICON=7,
        TAG_SS_NTFCTN_TOPIC_ALERT_ICON =8,
        TAG_SS_NTFCTN_TOPIC_ORDER=9,
        TAG_SS_NTFCTN_TOPIC_IS_SYSTEM = 10;

    private double topicID = 0;
    private String text = "";
    /**
     * The value -1 means there is no activation node, and store then omits the field.
     */
    private double activationNode = -1;
    private double icon = 0, alertIcon=0, order=0;
    /**
     * Written as an empty marker entry, present only when true.
     */
    protected boolean isSystem = false;
    private Object activationParameter = null;
    private String activationFunction = "";

    private NotificationList notifications;
    /**
     * Stays null until the first addRecipient. clearRecipients resets it to null, and send treats
     * null as having no one to send to.
     */
    private DoubleSet recipients = null;

    /**
     * Each name is bound to the method of the same name on Topic.
     */
    private final static String[] jsMethods = new String[] { "add", "sendToUser", "clear", "send", "addRecipient", "clearRecipients" };
    private final static String[] jsReadonlyProps = new String[] { "count", "topicID" };
    private final static String[] jsProps = new String[] { "text", "activationNode", "activationFunction", "icon", "alertIcon", "order","activationParameter"};

    public Topic(double topicID)
        {
        this.topicID = topicID;

        defineFunctionProperties(jsMethods, Topic.class, 0);
        for(String propertyName:jsReadonlyProps) defineProperty(propertyName, Topic.class, READONLY);
        for(String propertyName:jsProps) defineProperty(propertyName, Topic.class, 0);
        notifications = new NotificationList(getParentScope());
        }

    /**
     * Skips all Rhino property and method definitions and leaves notifications null. The boolean
     * parameter is not read.
     */
    public Topic(double topicID, boolean scripLess)
        {
        this.topicID = topicID;
        }

    public void storeBody(TaggedWriter out) throws IOException
        {
        Serialization s = new Serialization();
        s.Serialize(activationParameter, out);
        }

    /**
     * Output order: key, text if non-empty, icon, order, alert icon, optional activation node,
     * function and parameter, the system marker, then each notification in insertion order.
     */
    public void store(TaggedWriter out) throws IOException
        {
        out.putDouble(TAG_SS_NTFCTN_TOPIC_KEY, getTopicID());
        if (text!=null && !text.isEmpty()) out.putString(TAG_SS_NTFCTN_TOPIC_TEXT, text);
        out.putDouble(TAG_SS_NTFCTN_TOPIC_ICON, getIcon());
        out.putDouble(TAG_SS_NTFCTN_TOPIC_ORDER, getOrder());
        out.putDouble(TAG_SS_NTFCTN_TOPIC_ALERT_ICON, getAlertIcon());

        if (getActivationNode()!=-1) out.putDouble(TAG_SS_NTFCTN_TOPIC_ACTIVATION_NODE,getActivationNode());
        if (!getActivationFunction().isEmpty()) out.putString(TAG_SS_NTFCTN_TOPIC_ACTIVATION_FUNC,getActivationFunction());

        if (activationParameter!=null)
            {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            TaggedWriter bodyOut = new TaggedWriter(stream);
            storeBody(bodyOut);
            bodyOut.flush();
            if (stream.size()>0) out.putRaw(TAG_SS_NTFCTN_TOPIC_PARAM, stream);
            }

        if (isSystem) out.putEmpty(TAG_SS_NTFCTN_TOPIC_IS_SYSTEM);

        if (notifications != null)
            {
            Iterator<Notification> it = notifications.getIterator();
            while (it.hasNext())
                {
                Notification n = it.next();
                n.storeAs(TAG_SS_NTFCTN_TOPIC_NOTIFICATION, out);
                }
            }
        }

    public void storeAs(int tag, TaggedWriter writer) throws IOException
        {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(stream);
        store(out);
        out.flush();
        if (stream.size()>0) writer.putRaw(tag, stream);
        }

    /**
     * Returns the full serialized topic, or null only if store wrote no bytes.
     */
    public byte[] getContent() throws IOException
        {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(stream);
        store(out);
        out.flush();
        if (stream.size()>0) return stream.toByteArray();
        else return null;
        }

    public double getTopicID() { return topicID; }
    public void setTopicID(double topicID) { this.topicID = topicID; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public double getActivationNode() { return activationNode; }
    public void setActivationNode(double activationNode) { this.activationNode = activationNode; }

    /**
     * Drops every notification and nulls text, so store then omits the text field. Icons, order,
     * activation fields and recipients are kept.
     */
    public void clear()
        {
        notifications = null;
        text = null;
        }

    public double getAlertIcon() { return alertIcon; }
    public void setAlertIcon(double alertIcon) { this.alertIcon = alertIcon; }

    public double getIcon() { return icon; }
    public void setIcon(double icon) { this.icon = icon; }

    public double getOrder() { return order; }
    public void setOrder(double order) { this.order = order; }

    public String getActivationFunction() { return activationFunction; }
    public void setActivationFunction(String activationFunction) { this.activationFunction = activationFunction; }

    public Object getActivationParameter() { return activationParameter; }
    public void setActivationParameter(Object activationParameter) { this.activationParameter = activationParameter; }

    public String getClassName()
    {
        return "Topic";
    }

    public int getCount()
        {
        if (notifications==null) return 0;
        return notifications.size();
        }

    /**
     * While notifications exist, index lookups within their count return the notification at that
     * position.
     */
    public Object get(int index, Scriptable start)
        {
        if ((notifications!=null) && (index<notifications.size())) return notifications.getByIndex(index);
        return super.get(index, start);
        }

    /**
     * With no arguments this returns null. The first argument is converted to a string key, and a
     * duplicate key makes NotificationList.put throw InformException. thisObj must be a Topic for
     * the cast to succeed.
     */
    public static Object add(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws InformException
        {
        if (args.length==0) return null;

        Topic self = (Topic)thisObj;
        String notificationKey = ValueCaster.toString(args[0]);

        Notification notification = new Notification(self, notificationKey);

        if (self.notifications==null)
            self.notifications = new NotificationList(self.getParentScope());
        self.notifications.put(notification);
        return notification;
        }

    public Notification createNotification(String notificationKey) throws InformException
        {
        Notification notification = new Notification(this, notificationKey);

        if (notifications==null) notifications = new NotificationList(getParentScope());
        notifications.put(notification);
        return notification;
        }

    /**
     * Serializes the whole topic at call time and sends it to the single user id taken from the
     * first argument. The recipient set is not used. With no arguments this does nothing.
     */
    public static void sendToUser(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws InformException, IOException
        {
        if (args.length==0) return;

        Double user = ValueCaster.toDouble(args[0]);
        Topic self = (Topic) thisObj;

        byte[] content = self.getContent();
        Core.sendUserNotification(user, content);
        }

    /**
     * Serializes once, so every recipient receives the same bytes. Changes made after this call do
     * not affect what was sent.
     */
    public void send() throws InformException, IOException
        {
        // no recipients were added (or they were cleared)
        if (recipients==null) return;
        byte[] content = getContent();
        for (Cursor.Double userId:recipients)
            {
            Core.sendUserNotification(userId.value, content);
            }
        }

    public void addRecipient(double userId)
        {
        // The set is created lazily, so a topic with no recipients keeps recipients null.
        if (recipients==null) recipients = new DoubleSet();
        recipients.add(userId);
        }

    public void clearRecipients()
        {
        recipients = null;
        }

    public DoubleSet getRecipients() { return recipients; }
    }
