package inform.agent.scripts;

import inform.agent.ServerSideHost;
import inform.common.SmartScriptableObject;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;

/**
 * Script-visible "Mail" object: new messages, connections for sending (SMTP) and receiving
 * (IMAP, POP3), and parsing of address lists.
 */
public class MailLibrary extends SmartScriptableObject {

    private final ServerSideHost ssHost;

    MailLibrary(Scriptable scope, ServerSideHost ssHost) {
        this.ssHost = ssHost;
        setParentScope(scope);
    }

    @Override
    public String getClassName() {
        return "Mail";
    }

    /**
     * An empty message to fill and send through an SMTP connection.
     */
    @FunctionTag
    public MailMessage createMessage() {
        MailMessage result = new MailMessage(null);
        // Each created object gets this library as parent scope, through which it reaches the
        // script's top-level scope.
        result.setParentScope(this);
        return result;
    }

    @FunctionTag
    public SMTPConnection createSMTPConnection() {
        SMTPConnection result = new SMTPConnection();
        result.setParentScope(this);
        return result;
    }

    @FunctionTag
    public IMAPConnection createIMAPConnection() {
        IMAPConnection result = new IMAPConnection();
        result.setParentScope(this);
        return result;
    }

    @FunctionTag
    public POP3Connection createPOP3Connection() {
        POP3Connection result = new POP3Connection();
        result.setParentScope(this);
        return result;
    }

    /**
     * One address, as "Name <box@host>" or "box@host".
     */
    @FunctionTag
    public MailRecipientAddress parseAddress(String address) throws AddressException {
        // A malformed address throws AddressException, which the script sees as an error.
        MailRecipientAddress result = new MailRecipientAddress(new MailRecipient(new InternetAddress(address)));
        result.setParentScope(this);
        return result;
    }

    /**
     * A comma-separated list of addresses, as an array of addresses.
     */
    @FunctionTag
    public NativeArray parseAddressList(String addresses) throws AddressException {
        InternetAddress[] parsed = InternetAddress.parse(addresses);
        Object[] result = new Object[parsed.length];
        for (int i = 0; i < parsed.length; i++) {
            // Each parsed address gets its own wrapper, parented to this library like the other
            // created objects.
            MailRecipientAddress address = new MailRecipientAddress(new MailRecipient(parsed[i]));
            address.setParentScope(this);
            result[i] = address;
        }
        return new NativeArray(result);
    }
}
