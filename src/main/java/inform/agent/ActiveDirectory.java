/*
 * Runs a server-side Active Directory login exchange one step at a time and reports the user name
 * once it completes. Each variant either forwards tokens to a remote proxy over a tagged socket,
 * pipes them through the `ntlm_auth` helper process, or feeds them to a Java SASL or GSS acceptor.
 * There are two layers of input. A frame is a tagged record holding a sequence number (tag 1) and
 * the raw token (tag 202). `process` takes frames and `processRaw` takes bare tokens. Each variant
 * implements one layer directly and builds the other by wrapping or unwrapping frames around it.
 * Callers repeat `process` or `processRaw` until `isSuccessful` is true, read `getUserName`, then
 * call `close`.
 */
package inform.agent;

import com.sun.security.auth.callback.TextCallbackHandler;

import inform.adt.IO;
import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TagReader;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.net.AgentConnection;
import inform.common.Base64BinString;
import inform.common.Empty;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.util.HashMap;

import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

@SuppressWarnings("unused")
public abstract class ActiveDirectory {

    /**
     * Exception for login failures. The two-argument form also attaches the extra text as detail
     * on the exception.
     */
    public static class Error extends InformException {
        public Error(String message) {
            super(message);
        }

        public Error(String message, String detailing) {
            super(message);
            detail(detailing);
        }
    }


    /**
     * Holds one native exchange handle. Every public method locks the instance, so concurrent
     * callers on the same object run one at a time.
     */
    private static class Windows extends ActiveDirectory {


        // Windows SSPI is not on this machine: no exchange opens, so the calls below never run.
        private long open(int authType) {
            throw new Error("Windows SSPI недоступен");
        }
        private void close(long handle) {
        }
        private static byte[] process(long handle, byte[] data) {
            throw new Error("Windows SSPI недоступен");
        }
        private boolean isSuccessful(long handle) {
            return false;
        }
        private String getUserName(long handle) {
            return null;
        }
        private static String getCompDomainName() {
            return "";
        }

        private long handle;
        /**
         * Sequence number written into each outgoing frame by `processRaw`. It starts at 0 and
         * increments per call.
         */
        private int no;


        Windows(final int authType) {
            handle = open(authType);
        }

        public void close() {
            synchronized (this) {
                close(handle);
                // The handle is zeroed after release.
                handle = 0;
            }
        }

        public byte[] process(byte[] data) {
            synchronized (this) {
                return process(handle, data);
            }
        }

        /**
         * Wraps the token in a frame (tag 1 = counter, tag 202 = token) and hands it to the native
         * step. It returns the first tag-202 field of the reply. A null reply is logged, and both
         * that case and a reply without tag 202 give an empty array.
         */
        public byte[] processRaw(byte[] data) {
            synchronized (this) {
                ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 64);
                TaggedWriter writer = new TaggedWriter(out);
                try {
                    writer.putInt32(1, no++);
                    writer.putRaw(202, data);
                    writer.flush();
                }
                catch (IOException e) {
                    throw InformException.wrap(e);
                }
                byte[] result = process(handle, out.toByteArray());

                if (result != null) {
                    TaggedReader reader = new TaggedReader(result);
                    try {
                        while (reader.next()) {
                            switch (reader.getCurrentTag()) {
                                case 202: {
                                    return reader.getRaw();
                                }
                            }
                        }
                    }
                    catch (IOException e) {
                        throw InformException.wrap(e);
                    }
                } else {
                    Core.logger.warn("ActiveDirectory.Windows.processRaw native AD process return null result");
                }
                return Empty.byteArray;
            }
        }

        public boolean isSuccessful() {
            synchronized (this) {
                return isSuccessful(handle);
            }
        }

        public String getUserName() {
            synchronized (this) {
                return getUserName(handle);
            }
        }
    }

    /**
     * Sends each step to a remote proxy over one socket. The socket is opened lazily on the first
     * `process` call and kept for the rest of the exchange. Success and the user name arrive
     * inside the proxy's replies rather than being queried separately.
     */
    private static class ADProxy extends ActiveDirectory {

        private final InetSocketAddress address;
        private AgentConnection.TaggedSocket socket = null;
        private int no = 0;
        private boolean successful = false;
        /**
         * Stays null until a reply carries tag 3. That same reply also sets `successful`.
         */
        private String userName = null;

        private final static int TAG_AD_PROXY_DATA = 1;
        private final static int TAG_AD_PROXY_ERROR = 2;
        private final static int TAG_AD_PROXY_USER_NAME = 3;


        public ADProxy(final InetSocketAddress address) {
            this.address = address;
        }

        @Override
        public void close() {
            if (socket != null) {
                // The field is cleared before closing, so a failed close still leaves the proxy
                // without a socket. The next `process` call would then reconnect.
                AgentConnection.TaggedSocket s = socket;
                socket = null;
                try {
                    s.close();
                }
                catch (IOException e) {
                    Core.logger.error(null, e);
                }
            }
        }

        @Override
        public byte[] process(byte[] data) {
            try {
                // The first call performs the handshake. It sends the signature, tag 7 with value
                // 10, and the frame in tag 130, then expects the signature back and a tag 7 reply
                // that must also equal 10. Otherwise the exchange fails.
                if (socket == null) {
                    socket = new AgentConnection.TaggedSocket(null, address);
                    socket.out.putSignature();
                    socket.out.putInt32(7, 10); // 10 - AD Proxy
                    socket.out.putRaw(130, data);
                    socket.out.flush();
                    socket.waitTag().getSignature();
                    int version = socket.waitTag(7).getInt();
                    if (version != 10)
                        throw new InformException(String.format("Несовпадение версий протокола взаимодействия текущего(%d) и удаленного сервера(%d)", 10, version));
                }
                else {
                    socket.out.putRaw(130, data);
                    socket.out.flush();
                }
                // If the reply has no data field, the result stays empty.
                data = Empty.byteArray;
                boolean processing = true;
                // Waits for tags until a tag-130 reply arrives. Tag 13 aborts with its text as the
                // message. Any other tag is skipped and the loop waits again.
                while (processing) {
                    TagReader reader = socket.waitTag();
                    switch (reader.getTag()) {
                        case 130 : {
                            // The nested stream may carry data (1), an error (2) or the
                            // authenticated user name (3). With several data fields, the last one
                            // read is returned.
                            TaggedReader streamReader = reader.getStreamReader();
                            while (streamReader.next()) {
                                switch (streamReader.getCurrentTag()) {
                                    case TAG_AD_PROXY_DATA: {
                                        data = streamReader.getRaw();
                                        break;
                                    }
                                    case TAG_AD_PROXY_ERROR: {
                                        throw new InformException(streamReader.getString());
                                    }
                                    case TAG_AD_PROXY_USER_NAME: {
                                        userName = streamReader.getString();
                                        successful = true;
                                        break;
                                    }
                                }
                            }
                            processing = false;
                            break;
                        }
                        case 13:
                            throw new InformException(reader.getString());
                    }
                }
                return data;
            }
            catch (Exception e) {
                throw InformException.wrap(e);
            }
        }

        @Override
        public byte[] processRaw(byte[] data) {
            // Uses the same frame wrapping as the native variant: counter in tag 1, token in tag
            // 202. The reply's first tag-202 field is returned, or an empty array if there is
            // none.
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 64);
            TaggedWriter writer = new TaggedWriter(out);
            try {
                writer.putInt32(1, no++);
                writer.putRaw(202, data);
                writer.flush();
            }
            catch (IOException e) {
                throw InformException.wrap(e);
            }
            byte[] result = process(out.toByteArray());

            TaggedReader reader = new TaggedReader(result);
            try {
                while (reader.next()) {
                    switch (reader.getCurrentTag()) {
                        case 202: {
                            return reader.getRaw();
                        }
                    }
                }
            }
            catch (IOException e) {
                throw InformException.wrap(e);
            }
            return Empty.byteArray;
        }

        @Override
        public boolean isSuccessful() {
            return successful;
        }

        @Override
        public String getUserName() {
            return userName;
        }
    }

    /**
     * Talks to the `ntlm_auth` process started in the constructor. Each request is one line on its
     * stdin and each reply is one line on its stdout. The process lives until `close` destroys it.
     */
    private static class Unix extends ActiveDirectory {

        private Unix() {
            try {
                // The process is started on construction. A launch failure is wrapped, so
                // construction itself throws.
                handle = Runtime.getRuntime().exec(CMD_ARRAY);
                input = new BufferedReader(new InputStreamReader(handle.getInputStream()));
                error = handle.getErrorStream();
                output = new OutputStreamWriter(handle.getOutputStream());

                if (_logAD) {
                    Core.logger.info("AD: launch process {} {}", (Object[]) CMD_ARRAY);
                }
            } catch (Throwable e) {
                throw InformException.wrap(e);
            }
        }


        static String[] CMD_ARRAY = new String[] {"ntlm_auth", "--helper-protocol=gss-spnego"};

        final Process handle;
        final BufferedReader input;
        final InputStream error;
        final Writer output;
        int no;
        boolean initialized;
        /**
         * Set only by an `AF` reply; it is what makes `isSuccessful` true.
         */
        String fineUserName;


        @Override
        public void close() {
            handle.destroy();
            if (_logAD) {
                Core.logger.info("AD: close process {}", (Object) CMD_ARRAY);
            }
        }

        @Override
        public byte[] process(byte[] data) {
            try {
                TaggedReader reader = new TaggedReader(data);
                while (reader.next()) {
                    // the frame number comes first, the authorization data right after it
                    if (reader.getCurrentTag() == 1) {
                        // The incoming frame number is discarded, and the reply gets this object's
                        // own counter. The first reply is numbered 0.
                        reader.skipInt();
                        data = reader.getRaw(202);
                        data = processRaw(data);
                        ByteArrayOutputStream result = new ByteArrayOutputStream();
                        TaggedWriter writer = new TaggedWriter(result);
                        writer.putInt32(1, no++);
                        writer.putRaw(202, data);
                        writer.flush();
                        return result.toByteArray();
                    }
                }
            }
            catch (IOException e) {
                throw InformException.wrap(e);
            }
            // Reached when the frame contains no tag 1 at all.
            throw  new Error("TAG_ADA_ATHORIZATION_DATA not found");
        }

        @Override
        public byte[] processRaw(byte[] data) {

            try {
                final String rq;
                // The first request of the exchange is sent as `YR` and every later one as `KK`.
                // Each line is the two-letter code, a space, then the Base64 token.
                if (!initialized) {
                    initialized = true;
                    rq = "YR ";
                } else {
                    rq = "KK ";
                }

                Core.logger.info("ad-rq: {}[length={}]", rq, data.length);
                output.append(rq);
                output.append(Base64BinString.Encode(data)).append('\n').flush();

                if (_logAD) {
                    Core.logger.info("AD: {} << [length={}]", CMD_ARRAY[0], data.length);
                }

                // Blocks until the helper answers one line. A null line means the process closed
                // its output.
                String line = input.readLine();

                if (line == null)
                    throw new Error("Unexpected end of stream");

                if (_logAD) {
                    Core.logger.info("AD: {} >> {}", CMD_ARRAY[0], line);
                }

                // A reply shorter than two characters throws here, and the catch below reports it.
                // `substring(3)` skips the code and its separating space.
                String key = line.substring(0, 2);
                String value = line.length() > 2 ? line.substring(3) : "";

                Core.logger.info("ad-rs: {} [length={}]", key, value.length());

                if ("AF".equals(key)) {
                    fineUserName = line.split("\\\\")[1];
                    return Base64BinString.Decode(value.split(" ")[0]);
                } else if ("TT".equals(key)) {
                   return Base64BinString.Decode(value);
                } else {
                    throw new Error(line);
                }
            }
            catch (Exception e) {
                // On any failure, whatever the helper has already written to stderr is read
                // without waiting. When there is some, it is attached to the exception as detail.
                ByteArrayOutputStream tail = new ByteArrayOutputStream();
                try {
                    IO.readAvailable(error, tail);
                }
                catch (Exception e1) {
                    Core.logger.error("read-error-stream", e1);
                }
                if (tail.size() != 0)
                    throw InformException.detail(e, "tail='" + new String(tail.internalBuffer(), 0, tail.size()) + "'");
                else
                    throw InformException.wrap(e);
            }
        }

        @Override
        public boolean isSuccessful() {
            return fineUserName != null;
        }

        @Override
        public String getUserName() {
            return fineUserName;
        }
    }

    /**
     * Accepts NTLM through the Java SASL server for the given domain. Each raw step is one
     * `evaluateResponse` call.
     */
    private static class SaslNtlm extends ActiveDirectory {
        final String domain;
        final SaslServer server;
        /**
         * Starts at -1 because it is pre-incremented, so the first outgoing frame is numbered 0.
         */
        int frameNo = -1;


        @SuppressWarnings("unchecked")
        SaslNtlm(final String domainName) {
            // Sets a JVM-wide system property, which affects every NTLM use in the process, not
            // just this instance.
            System.setProperty("ntlm.debug", "true");
            HashMap props = new HashMap();
            props.put("com.sun.security.sasl.ntlm.version", "LMv2/NTLMv2");
            // An empty argument makes `domain` fall back to the configured computer domain.
            this.domain = Strings.isVoid(domainName) ? Ini.ComputerDomainName : domainName;
            try {
                server = Sasl.createSaslServer("NTLM", "pl/PL." + domainName, domainName, null,
                        new TextCallbackHandler());
            }
            catch (SaslException e) {
                throw InformException.wrap(e);
            }
        }

        @Override
        public void close() {
            try {
                server.dispose();
            }
            catch (SaslException e) {
                throw InformException.wrap(e);
            }
        }

        @Override
        public byte[] process(byte[] data) {
            try {
                TaggedReader reader = new TaggedReader(data);
                while (reader.next()) {
                    if (reader.getCurrentTag() == 1) {
                        reader.skipInt();
                        data = reader.getRaw(202);
                        data = processRaw(data);
                        ByteArrayOutputStream result = new ByteArrayOutputStream();
                        TaggedWriter writer = new TaggedWriter(result);
                        // The input frame's number is skipped, and the reply gets this object's
                        // own sequence.
                        writer.putInt32(1, ++frameNo);
                        writer.putRaw(202, data);
                        writer.flush();
                        return result.toByteArray();
                    }
                }
            }
            catch (IOException e) {
                throw InformException.wrap(e);
            }
            throw  new Error("TAG_AD_ATHORIZATION_DATA not found");
        }

        @Override
        public byte[] processRaw(final byte[] data) {
            try {
                // Returns the challenge to send back. Completion is checked separately through
                // `isSuccessful`.
                return server.evaluateResponse(data);
            }
            catch (SaslException e) {
                throw InformException.wrap(e);
            }
        }

        @Override
        public boolean isSuccessful() {
            return server.isComplete();
        }

        @Override
        public String getUserName() {
            // Standard SASL raises an error if this is called before the exchange is complete.
            return server.getAuthorizationID();
        }
    }

    /**
     * Uses the same frame handling as the NTLM variant, but with the SASL GSSAPI mechanism for a
     * service name built from the given domain.
     */
    private static class SaslGSSAPI extends ActiveDirectory {
        final String domain;
        final SaslServer server;
        int frameNo = -1;


        SaslGSSAPI(final String domainName) {
            this.domain = Strings.isVoid(domainName) ? Ini.ComputerDomainName : domainName;
            try {
                server = Sasl.createSaslServer(
                        "GSSAPI",
                        "ppp@" + domainName,
                        null,
                        null,
                        new TextCallbackHandler());
            }
            catch (SaslException e) {
                throw InformException.wrap(e);
            }
        }

        @Override
        public void close() {
            try {
                server.dispose();
            }
            catch (SaslException e) {
                throw InformException.wrap(e);
            }
        }

        @Override
        public byte[] process(byte[] data) {
            try {
                TaggedReader reader = new TaggedReader(data);
                while (reader.next()) {
                    if (reader.getCurrentTag() == 1) {
                        reader.skipInt();
                        data = reader.getRaw(202);
                        data = processRaw(data);
                        ByteArrayOutputStream result = new ByteArrayOutputStream();
                        TaggedWriter writer = new TaggedWriter(result);
                        writer.putInt32(1, ++frameNo);
                        writer.putRaw(202, data);
                        writer.flush();
                        return result.toByteArray();
                    }
                }
            }
            catch (IOException e) {
                throw InformException.wrap(e);
            }
            throw  new Error("TAG_AD_ATHORIZATION_DATA not found");
        }

        @Override
        public byte[] processRaw(final byte[] data) {
            try {
                return server.evaluateResponse(data);
            }
            catch (SaslException e) {
                throw InformException.wrap(e);
            }
        }

        @Override
        public boolean isSuccessful() {
            return server.isComplete();
        }

        @Override
        public String getUserName() {
            return server.getAuthorizationID();
        }
    }
    /**
     * Accepts the token exchange directly through a GSS context whose acceptor credential is tied
     * to the named domain.
     */
    private static class SaslGss extends ActiveDirectory {

        final String domain;
        final GSSManager manager;
        final GSSContext context;
        String userName = "";
        int frameNo = -1;


        SaslGss(final String domainName) {
            this.domain = domainName;
            try {
                manager = GSSManager.getInstance();

                Oid krb5Oid = new Oid("1.2.840.113554.1.2.2");
                Oid spnegoOid = new Oid("1.3.6.1.5.5.2");
                Oid krb5UserToUserOid = new Oid("1.2.840.113554.1.2.2.3");
                Oid ntlmsspOid = new Oid("1.3.6.1.4.1.311.2.2.10");

                Oid[] mechs = null;

                GSSName name = manager.createName(domainName, null);
                // The credential is limited to accepting, with the default lifetime, for the
                // mechanism given by `ntlmsspOid`.
                GSSCredential credential =
                        manager.createCredential(name, GSSCredential.DEFAULT_LIFETIME, ntlmsspOid, GSSCredential.ACCEPT_ONLY);
                context = manager.createContext(credential);
            }
            catch (GSSException e) {
                throw InformException.wrap(e);
            }
        }


        @Override
        public void close() {
            try {
                context.dispose();
            }
            catch (GSSException e) {
                throw InformException.wrap(e);
            }
        }

        @Override
        public byte[] process(byte[] data) {
            try {
                TaggedReader reader = new TaggedReader(data);
                while (reader.next()) {
                    if (reader.getCurrentTag() == 1) {
                        reader.skipInt();
                        data = reader.getRaw(202);
                        data = processRaw(data);
                        ByteArrayOutputStream result = new ByteArrayOutputStream();
                        TaggedWriter writer = new TaggedWriter(result);
                        // The counter starts at -1 and is pre-incremented, so replies are numbered
                        // 0, 1, 2 and so on.
                        writer.putInt32(1, ++frameNo);
                        writer.putRaw(202, data);
                        writer.flush();
                        return result.toByteArray();
                    }
                }
            }
            catch (IOException e) {
                throw InformException.wrap(e);
            }
            throw  new Error("TAG_AD_ATHORIZATION_DATA not found");
        }

        @Override
        public byte[] processRaw(final byte[] data) {
            try {
                // Per GSS, this returns the token to send back, or null when there is nothing to
                // send.
                return context.acceptSecContext(data, 0, data.length);
            }
            catch (GSSException e) {
                throw InformException.wrap(e);
            }
        }

        @Override
        public boolean isSuccessful() {
            return context.isEstablished();
        }

        @Override
        public String getUserName() {
            try {
                // The initiator's name, as reported by the context.
                return context.getSrcName().toString();
            }
            catch (GSSException e) {
                throw InformException.wrap(e);
            }
        }
    }

    /**
     * On a non-Unix host with no configured domain, the name comes from the native call. Otherwise
     * the configured value is returned, even when it is empty.
     */
    public static String getComputerDomainName() {
        if (!Ini.Unix && Strings.isVoid(Ini.ComputerDomainName)) {
            return Windows.getCompDomainName();
        } else {
            return Ini.ComputerDomainName;
        }
    }

    /**
     * A configured proxy is used when its address resolves; an unresolved one falls through.
     * Otherwise, on Unix, type 0 gets the `ntlm_auth` helper and any other type gets the native
     * variant. Non-Unix hosts always get the native variant.
     */
    public static ActiveDirectory createInstance(int authorizationType) {
        if (!Strings.isVoid(Ini.ADProxy)) {
            InetSocketAddress address = AgentConnection.s2a(Ini.ADProxy);
            if (!address.isUnresolved()) {
                return new ADProxy(address);
            }
        }
        if (Ini.Unix) {
            if (authorizationType == 0)
                return new Unix();
            else
                return new Windows(authorizationType);
        } else {
            return new Windows(authorizationType);
        }
    }

    public static ActiveDirectory createInstance() {
        return createInstance(0);
    }

    public abstract void close();

    // in, out - AD frame
    public abstract byte[] process(byte[] data);

    // in, out - AD raw data
    public abstract byte[] processRaw(byte[] data);

    public abstract boolean isSuccessful();

    public abstract String getUserName();

    /**
     * Controls the extra process and traffic logging in the helper variant. The `ad-rq` and
     * `ad-rs` lines are logged regardless of this flag.
     */
    protected boolean _logAD = true;
}
