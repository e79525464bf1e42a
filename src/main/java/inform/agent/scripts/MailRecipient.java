/*
 * Wraps one mail address as a scriptable object. The constructor casts to InternetAddress, so any
 * other Address type fails with ClassCastException.
 */
package inform.agent.scripts;

import jakarta.mail.Address;
import jakarta.mail.internet.InternetAddress;

import org.mozilla.javascript.ScriptableObject;

public class MailRecipient extends ScriptableObject {
	
	private final InternetAddress address;
	
	public MailRecipient(Address address) {
		this.address = (InternetAddress)address;
	}
	
	public InternetAddress getInternetAddress() {
		return address;
	}

	@Override
	public String getClassName() {
		return "MailRecipient";
	}
}
