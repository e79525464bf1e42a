/*
 * Holds a message's attachments as an ordered list that scripts reach by numeric index, through a
 * read-only count property, and through add and addFile. add appends an empty attachment and
 * returns it for the caller to fill. addFile appends one and loads it from a file through
 * MailAttachment.loadFromFile.
 */
package inform.agent.scripts;

import jakarta.mail.MessagingException;

import java.util.ArrayList;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class MailAttachmentsList extends ScriptableObject {
	 private static final String[] availJSFunctionsNames = { "add","addFile" } ;                                                      
	 private static final String[] jsRProperties =  { "count" };

	 MailAttachmentsList() {
    	this.defineFunctionProperties (availJSFunctionsNames, getClass(), 0); 
    	for (String propertyName : jsRProperties)
    		this.defineProperty(propertyName, MailAttachmentsList.class, ScriptableObject.READONLY);
	}
	 
	 
	ArrayList <MailAttachment> attc = new ArrayList<MailAttachment>();

	@Override
	public String getClassName() {
		return "MailAttachmentsList";
	}

	@Override
	public Object get(int index, Scriptable start) {
		// An index inside the list returns the attachment itself; any other index falls back to
		// the object's ordinary indexed properties.
		if (index < attc.size())
			return attc.get(index);
		else 
		    return  super.get(index, start);
		
	}
	
	
	public ArrayList<MailAttachment> getAttc() {
		return attc;
	}

	/**
	 * Replaces the backing list by reference, so later changes made through either holder are seen
	 * by the other.
	 */
	public void setAttc(ArrayList<MailAttachment> attc) {
		this.attc = attc;
	}


	public int getCount() { return attc.size(); }

	public MailAttachment add() throws MessagingException {
		MailAttachment at = new MailAttachment();
		attc.add(at);
		return at;
	}
	
	/**
	 * Returns null without adding anything when the first argument is missing or not a string;
	 * load failures are rethrown as MessagingException naming the file.
	 */
	public static MailAttachment   addFile(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws MessagingException {
		if(args.length > 0 && args[0] instanceof String) {
		    try {
	            MailAttachment at = ((MailAttachmentsList)thisObj).add();
		    	MailAttachment.loadFromFile(cx, at,args,funObj);
				return at;
			} catch(Exception e) { 
				throw new MessagingException(String.format("Ошибка при загрузке вложения из файла \"%s\"", (String)args[0]), e); 
			}
		} 
		return null;
	}

}
