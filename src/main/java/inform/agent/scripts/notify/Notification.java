/*
 * A notification that belongs to a topic and is exposed to JavaScript through Rhino properties:
 * key and topic are read-only, while text, icon, order and the activation fields are writable.
 * store writes the notification into a tagged stream. Optional fields are written only when they
 * differ from their defaults. storeAs wraps that output as a single raw entry under a tag chosen
 * by the caller, which lets Topic.store nest one record per notification.
 */
package inform.agent.scripts.notify;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.js.Serialization;

import java.io.IOException;

import org.mozilla.javascript.ScriptableObject;

public class Notification extends ScriptableObject
	{
	/**
	 * Tag numbers are separate from Topic's own tags: here 2 is the notification key, while in
	 * Topic 2 is the topic text.
	 */
	public static final int
		TAG_SS_NTFCTN_TOPIC_KEY=1,
		TAG_SS_NTFCTN_KEY=2,
		TAG_SS_NTFCTN_TEXT=3,
		TAG_SS_NTFCTN_PARAM=4,
		TAG_SS_NTFCTN_ICON=5,
		TAG_SS_NTFCTN_ORDER=6,
		TAG_SS_NTFCTN_ACTIVATION_NODE=7,
		TAG_SS_NTFCTN_ACTIVATION_FUNC=8;

	private Topic topic;
	private String key, text;

	private double icon = 0, order = 0;
	private Object activationParameter = null;
	private String activationFunction = "";
	/**
	 * The value -1 means there is no activation node, and store then omits the field.
	 */
	private double activationNode = -1;

	private final static String[] jsReadonlyProps = new String[] { "key", "topic" };
	private final static String[] jsProps = new String[] { "text", "icon", "order", "activationNode", "activationFunction", "activationParameter"};

	public Notification(Topic topic, String key)
		{
		this.topic = topic;
		this.key = key;

		// defineProperty with Notification.class binds each name to the matching getX/setX pair.
		// READONLY names reject writes from scripts.
		for(String propertyName:jsReadonlyProps) defineProperty(propertyName, Notification.class, READONLY);
		for(String propertyName:jsProps) defineProperty(propertyName, Notification.class, 0);
		}

	public String getKey() { return key; }
	public String getText() { return text; }
	public void setText(String text) { this.text = text; }

	public Topic getTopic() { return topic; }

	/**
	 * Serializes only the activation parameter into the given writer. store calls this on a
	 * scratch writer and embeds the resulting bytes as the PARAM entry.
	 */
	public void storeBody(TaggedWriter out) throws IOException
		{
		Serialization s = new Serialization();
		s.Serialize(activationParameter, out);
		}

	public double getIcon() { return icon; }
	public void setIcon(double icon) { this.icon = icon; }
	public double getOrder() { return order; }
	public void setOrder(double order) { this.order = order; }
	public String getActivationFunction() { return activationFunction; }
	public void setActivationFunction(String activationFunction) { this.activationFunction = activationFunction; }
	public double getActivationNode() { return activationNode; }
	public void setActivationNode(double activationNode) { this.activationNode = activationNode; }
	public Object getActivationParameter() { return activationParameter; }
	public void setActivationParameter(Object activationParameter) { this.activationParameter = activationParameter; }

	/**
	 * The topic key, notification key, icon and order are always written. Text is written only
	 * when non-null and non-empty, the activation node only when not -1, and the activation
	 * function only when non-empty. The parameter is written only when non-null and its
	 * serialization produced bytes. Both topic and activationFunction must be non-null here.
	 */
	public void store(TaggedWriter out) throws IOException
		{
		out.putDouble(TAG_SS_NTFCTN_TOPIC_KEY, topic.getTopicID());
		out.putString(TAG_SS_NTFCTN_KEY, key);
		out.putDouble(TAG_SS_NTFCTN_ICON, getIcon());
		out.putDouble(TAG_SS_NTFCTN_ORDER, getOrder());

		if (text!=null && !text.isEmpty()) out.putString(TAG_SS_NTFCTN_TEXT, text);
		if (getActivationNode()!=-1) out.putDouble(TAG_SS_NTFCTN_ACTIVATION_NODE,getActivationNode());
		if (!getActivationFunction().isEmpty()) out.putString(TAG_SS_NTFCTN_ACTIVATION_FUNC,getActivationFunction());

		if (activationParameter!=null)
			{
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			TaggedWriter bodyOut = new TaggedWriter(stream);
			storeBody(bodyOut);
			// Flushing before the size check makes sure buffered bytes are counted and copied.
			bodyOut.flush();
			if (stream.size()>0) out.putRaw(TAG_SS_NTFCTN_PARAM, stream );
			}
		}

	/**
	 * Runs store into a scratch buffer and emits the result as one raw entry under tag, so a
	 * reader sees one nested record. Nothing is emitted if store wrote zero bytes.
	 */
	public void storeAs(int tag, TaggedWriter writer) throws IOException
		{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(stream);
		store(out);
		out.flush();
		if (stream.size()>0) writer.putRaw(tag, stream);
		}

	public String getClassName()
	{
		return "Notification";
	}
	}
