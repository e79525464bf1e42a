/*
 * Copies a MailRecipient's display name, bare address and Unicode form into a scriptable value,
 * exposing them to scripts as personal, address and toString. The values are taken once at
 * construction, so later changes to the InternetAddress do not show. Each getter returns an empty
 * string instead of null.
 */
package inform.agent.scripts;

import org.mozilla.javascript.ScriptableObject;

public class MailRecipientAddress extends ScriptableObject {
    
    private static final String[] availJSFunctionsNames = {"toString"};
    private static final String[] availJsNames = {"address", "personal"};
        
    private final String toString;
    private final String address;
    private final String personal;    
    
    public MailRecipientAddress(final MailRecipient address) {
        defineFunctionProperties(availJSFunctionsNames, this.getClass(), 0);
        for (final String propertyName : availJsNames) {
            defineProperty(propertyName, MailRecipientAddress.class, 0);
        }
        // All three values come from the same InternetAddress. personal is null when the address
        // has no display name, and its getter maps that null to "".
        personal = address.getInternetAddress().getPersonal();
        this.address = address.getInternetAddress().getAddress();
        toString = address.getInternetAddress().toUnicodeString();
    }
    
    @Override
    public String toString() {
        return toString != null ? toString : "";
    }
    
    public String getAddress() {
        return address != null ? address : "";
    }
    
    public String getPersonal() {
        return personal != null ? personal : "";
    }
    
    @Override
    public String getClassName() {
        return "MailRecipientAddress";
    }
}
