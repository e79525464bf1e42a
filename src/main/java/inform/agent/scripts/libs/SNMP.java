package inform.agent.scripts.libs;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.scripts.Task;
import inform.common.SmartScriptableObject;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SNMP extends SmartScriptableObject implements Closeable {
    /** Capsulate all snmp4j LogFactories. */
    static {
        // Set in the static initializer so it takes effect before snmp4j is first used by this
        // class.
        System.setProperty("snmp4j.LogFactory", SnmpLogFactory.class.getName());
    }

    private final Snmp snmp = new Snmp(new DefaultUdpTransportMapping());
    private final CommunityTarget target = new CommunityTarget();
    private String host = "127.0.0.1";
    /**
     * One address object is shared with the target, so changes to host or port apply to the next
     * request without resetting the target.
     */
    private final UdpAddress addr = new UdpAddress(161);
    private final Task task;

    /**
     * Конструктор
     *
     * @param scope контекст исполнения
     * @throws java.io.IOException
     */
    public SNMP(Task task, Scriptable scope) throws IOException {
        setParentScope(scope);
        this.task = task;
        // Starts listening at construction, so replies can arrive; the socket stays open until
        // close is called.
        snmp.listen();
        target.setCommunity(new OctetString("public"));
        target.setAddress(addr);
    }

    /**
     * Возвращает хост
     *
     * @return хост
     */
    @PropertyTag
    public String getHost() {
        return host;
    }

    /**
     * Задаёт хост
     *
     * @param host хост snmp
     * @throws java.net.UnknownHostException
     */
    public void setHost(String host) throws UnknownHostException {
        this.host = host;
        // The host name is resolved immediately; if lookup fails the exception is thrown after the
        // host field has already changed.
        addr.setInetAddress(InetAddress.getByName(host));
    }

    /**
     * Возвращает порт
     *
     * @return порт
     */
    @PropertyTag
    public int getPort() {
        return addr.getPort();
    }

    /**
     * Задаёт порт
     *
     * @param port порт
     */
    public void setPort(int port) {
        addr.setPort(port);
    }

    /**
     * Возвращает сообщество
     *
     * @return сообщество
     */
    @PropertyTag
    public String getCommunity() {
        return target.getCommunity().toString();
    }

    /**
     * Задаёт сообщество
     *
     * @param community сообщество
     */
    public void setCommunity(String community) {
        target.setCommunity(new OctetString(community));
    }

    /**
     * GET запрос
     *
     * @param args запросы
     * @return истина в случае успеха
     * @throws IOException
     */
    @FunctionTag
    public static boolean getRequest(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws IOException {
        SNMP self = (SNMP) thisObj;
        return self.executeRequest(self.prepareRequest(args, PDU.GET));
    }

    /**
     * GETNEXT запрос
     *
     * @param args запросы
     * @return истина в случае успеха
     * @throws IOException
     */
    @FunctionTag
    public static boolean getNextRequest(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws IOException {
        SNMP self = (SNMP) thisObj;
        return self.executeRequest(self.prepareRequest(args, PDU.GETNEXT));
    }

    /**
     * SET запрос
     *
     * @param args запросы
     * @return истина в случае успеха
     * @throws IOException
     * @throws ParseException
     */
    @FunctionTag
    public static boolean setRequest(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws IOException, ParseException {
        PDU pdu = new PDU();
        // Arguments are taken as OID and value pairs; an odd last argument is ignored, and every
        // value is sent as an octet string.
        int c = args.length / 2;
        for (int i = 0; i < c; i++) {
            pdu.add(new VariableBinding(
                    new OID(String.valueOf(args[i * 2 + 0])),
                    new OctetString(String.valueOf(args[i * 2 + 1]))
            ));
        }
        pdu.setType(PDU.SET);
        return ((SNMP) thisObj).executeRequest(pdu);
    }

    /**
     * Закрыть сокет
     *
     * @throws IOException
     */
    @FunctionTag
    @Override
    public void close() throws IOException {
        snmp.close();
        // The task is told only after the socket closes; if closing throws, the task keeps its
        // reference.
        task.detachCloseable(this);
    }

    private boolean sended;
    private PDU responsePDU;
    private VariableBinding[] responseVarBinds;

    /**
     * Возвращает статус ошибки ответа; -1 если запрос отправлен, а ответ не получен.
     *
     * @return статус ошибки
     */
    @PropertyTag
    public int getReplyErrorStatus() {
        if (responsePDU == null) {
            // Returns 0 before any request, and -1 once a request was sent but no reply arrived.
            return sended ? -1 : 0;
        } else {
            return responsePDU.getErrorStatus();
        }
    }

    /**
     * Возвращает индекс ошибки ответа.
     *
     * @return индекс ошибки
     */
    @PropertyTag
    public int getReplyErrorIndex() {
        return responsePDU == null ? 0 : responsePDU.getErrorIndex();
    }

    /**
     * Возвращает количество значений, полученных на SNMP запрос.
     *
     * @return количество значений
     */
    @PropertyTag
    public int getReplyValueCount() {
        return responseVarBinds == null ? 0 : responseVarBinds.length;
    }

    /**
     * Возвращает OID значения, полученного на SNMP запрос
     *
     * @param index индекс возвращаемого значения
     * @return OID значения
     */
    @FunctionTag
    public String replyValueOid(int index) {
        // The index is not checked against the reply length, so an out-of-range index throws.
        return responseVarBinds == null ? "" : responseVarBinds[index].getOid().toString();
    }

    /**
     * Возвращает значение, полученное на SNMP запрос
     *
     * @param index индекс возвращаемого значения
     * @return значение
     */
    @FunctionTag
    public String replyValue(int index) {
        if (responseVarBinds == null) {
            return "";
        }
        Variable v = responseVarBinds[index].getVariable();
        if (v instanceof OctetString) {
            byte[] data = ((OctetString) v).getValue();
            int l = data.length;
            // Trailing zero bytes are trimmed before decoding, so a padded value like "abc\0\0"
            // reads as "abc".
            while (l != 0 && data[l - 1] == 0) {
                l--;
            }
            return new String(data, 0, l, TaggedWriter.ANSI);
        } else {
            return v.toString();
        }
    }

    private PDU prepareRequest(Object[] args, int pduType) throws IOException {
        PDU pdu = new PDU();
        for (Object arg : args) {
            pdu.add(new VariableBinding(new OID(String.valueOf(arg))));
        }
        pdu.setType(pduType);
        return pdu;
    }

    private boolean executeRequest(PDU pdu) throws IOException {
        // A blocking send; a null response means the request timed out or got no reply.
        responsePDU = snmp.send(pdu, target).getResponse();
        sended = true;
        if ( responsePDU == null ) {
            responseVarBinds = null;
            return false;
        }

        responseVarBinds = responsePDU.toArray();
        // Succeeds only when a reply arrived and its error status is zero.
        return responsePDU.getErrorStatus() == 0;
    }
}
