/*
 * Reads the messages in a mail store's INBOX for scripts and applies deletions when the connection
 * closes. getMessages opens the folder read-write on first use and caches one list of wrapped
 * messages. Scripts mark entries deleted, and close sets the DELETED flag on them and closes the
 * folder with expunge. It then closes the store and clears the cached state.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.agent.Core;
import inform.common.SmartScriptableObject;

import jakarta.mail.Flags;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Store;

import java.util.ArrayList;

/*
 * Класс соединения с почтовым сервером
 * 
 */
public class ScriptableReceivingMailConnection extends ScriptableMailConnection
{
    protected Store store=null;
    protected MailMessagesList msgs;
    private final String connectionType;
    protected jakarta.mail.Folder _inbox;

    ScriptableReceivingMailConnection(String type) {
        connectionType = type;
    }

    /**
     * Looks up INBOX once and reopens it read-write whenever it is found closed; store must
     * already be set.
     */
    private jakarta.mail.Folder inbox() throws MessagingException {
        if (_inbox == null)
            _inbox = store.getFolder("INBOX");

        if (!_inbox.isOpen())
            _inbox.open(jakarta.mail.Folder.READ_WRITE);

        return _inbox;
    }

    @PropertyTag
    public MailMessagesList getMessages() throws Exception
    {
    	// The list is built once, so later calls return the same objects even if the mailbox has
    	// changed.
    	if(msgs!=null)
    		return msgs;
    	
        jakarta.mail.Folder inbox = inbox();
        try{
            Message[] inboxMsgs;
            inboxMsgs=inbox.getMessages();
            msgs=new MailMessagesList();
            for (int i=0; i<inboxMsgs.length;i++) {
                Message inMsg=inboxMsgs[i];
                MailMessage msg=new MailMessage(inMsg);
                
                MailMessage.dumpEnvelope(inMsg,msg);

                msgs.getMsgs().add(msg);
            }
        }
        catch (Exception e)
        {
            // Any failure while fetching is wrapped in an error naming the connection type and
            // host.
            throw InformException.wrap(e, String.format("Ошибка при получении писем с %s сервера (host: %s)", connectionType, host));
        }

        return msgs;
    }

    /**
     *
     * @return Набор помеченных для удаления сообщений, или
     *         <code>null</code>, если таких сообщений нет
     */
    @SuppressWarnings("ManualArrayCopy")
    Message[] getDeletedMessages()
    {
        // Counts first so the array can be sized exactly, then fills it in list order; msgs must
        // already be loaded.
        int len = 0;
        for (MailMessage m : msgs.getMsgs()) {
            if (m.isDeleted()) len++;
        }
        if (len == 0) return null;

        Message[] result = new Message[len];

        ArrayList<MailMessage> list = msgs.getMsgs();
        for (int i = 0, ri = 0; i < list.size(); i++) {
            MailMessage m = list.get(i);
            if (m.isDeleted()) {
                result[ri++] = m.internalMessage();
            }
        }

        return result;
    }

    @FunctionTag
    public void close() throws Exception {
        if (store == null) return;
        try {
            try {
                if (msgs != null) {
                    Message[] deleted = getDeletedMessages();
                    if (deleted != null) {
                        try {
                            inbox().setFlags(deleted, new Flags(Flags.Flag.DELETED), true);
                        } catch (Exception e) {
                            Core.logger.error("deleting messages", e);
                        }
                    }
                }

                if (_inbox != null) {
                    // Passing true expunges the messages flagged DELETED as the folder closes.
                    _inbox.close(true);
                    _inbox = null;
                }
            } finally {
                store.close();
                store = null;
                msgs = null;
            }
        } catch (Throwable e) {
            throw InformException.wrap(e, "Ошибка при закрытии " + connectionType + " соединения");
        }
    }
}
