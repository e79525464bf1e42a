/*
 * Opens a POP3 store for the receiving-mail base class, using its host, username and password
 * fields. The settings sit on top of the JVM system properties and enable STARTTLS and server
 * host-name checks. Implicit SSL is added when the port is 995. On any failure the code closes a
 * partly opened store, leaves store null and rethrows the error wrapped with host and user.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.agent.Ini;
import inform.common.SmartScriptableObject;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;

import java.util.Properties;

public class POP3Connection extends
ScriptableReceivingMailConnection
{
    private static final int KNOWN_SSL_PORT = 995;

    POP3Connection() { super("POP3"); }

    @Override
    public String getClassName() {
        return "POP3Connection";
    }

    @FunctionTag
    public void connect() throws MessagingException, InformException {
        try
        {
            Properties props = new Properties(System.getProperties());
            props.put("mail.pop3.starttls.enable", "true"); // Use STARTTLS
            props.put("mail.pop3.ssl.checkserveridentity", "true"); // Verify the server host name

            String host = this.host;
            int port = -1;
            // "host:port" is split at the first colon. Without a colon the port stays -1, so
            // JavaMail uses the protocol default; a non-numeric port throws and is wrapped below.
            int pidx = host.indexOf(':');
            if (pidx != -1) {
                port = Integer.parseInt(host.substring(pidx + 1));
                host = host.substring(0, pidx);
                if(port == KNOWN_SSL_PORT)            // known SSL port
                    props.put("mail.pop3.ssl.enable", "true");
            }

            // Any non-blank Ini.DebugMail turns on session debugging, and text containing "auth"
            // also turns on authentication debugging.
            if (!Strings.isVoid(Ini.DebugMail))
            {
                props.put("mail.debug", "true");
                if(Ini.DebugMail.contains("auth"))
                    props.put("mail.debug.auth", "true");
            }
            Session session = Session.getInstance(props, null);

            store = session.getStore("pop3");
            store.connect(host, port, username, password);
        }
        catch (Throwable e)
        {
            if(store != null)
                store.close();

            store = null;

            throw InformException.wrap(e, String.format("Ошибка при установленни соединения с POP3 сервером (host: %s, username: %s)", host, username));
        }
    }
}
