/*
 * Sniffs the first bytes of each new connection and rebuilds the Netty pipeline for the protocol
 * it finds: the five-byte signature checked by isAsmo, TLS, HTTP served by WebSocketSession, or,
 * by default, plain TCP served by ClientSession. decode waits for two bytes and picks a switch
 * method. Each switch method adds new handlers, removes this decoder and lets the buffered bytes
 * flow on to them. For TLS, a new instance of this handler sits behind an SslHandler, so the
 * decrypted stream is sniffed again. The SSLContext is built once from the configured key store
 * and shared by all instances.
 */
package inform.agent.net;

import inform.adt.Strings;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Ini;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.handler.codec.frame.FrameDecoder;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.ssl.SslHandler;

public class MultiProtocolServerHandler extends FrameDecoder
{
    protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer) throws Exception
    {
        // Will use the first two bytes to detect a protocol.
        if (buffer.readableBytes() < 2)
        {
            // Returning null makes FrameDecoder keep the bytes and call again once more data
            // arrives.
            return null;
        }

        final int magic1 = buffer.getUnsignedByte(buffer.readerIndex());
        final int magic2 = buffer.getUnsignedByte(buffer.readerIndex() + 1);
        // The signature is tested only when more than five bytes are buffered; shorter input falls
        // through to the two-byte checks.
        if (buffer.readableBytes() > 5) // ASMO protocol
        {
            final int header1 = buffer.getUnsignedByte(buffer.readerIndex() + 2);
            final int header2 = buffer.getUnsignedByte(buffer.readerIndex() + 3);
            final int header3 = buffer.getUnsignedByte(buffer.readerIndex() + 4);
            if (isAsmo(magic1, magic2, header1, header2, header3))
            {
                switchToTCP(ctx);
                return buffer.readBytes(buffer.readableBytes());
            }
        }

        // SSL is tested before HTTP and TCP; with no key store configured, isSsl is false, so
        // those bytes go to TCP instead.
        if (isSsl(magic1))
        {
            switchToSsl(ctx);
        }
        else if (isHttp(magic1, magic2))
        {
            switchToHttp(ctx);
        }
        else
        {
            switchToTCP(ctx);
        }

        // Forward the current read buffer as is to the new handlers.
        return buffer.readBytes(buffer.readableBytes());
    }

    public static boolean isAsmo(int magic1, int magic2, int header1, int header2, int header3)
    {
        return magic1 == 201 && magic2 == 6 && header1 == 116 && header2 == 105 && header3 == 111;
    }

    /**
     * Masking with 0xFF turns signed Java bytes into the 0..255 values the int overload compares,
     * and arrays shorter than five bytes never match.
     */
    public static boolean isAsmo(byte[] magic)
    {
        return magic.length >= 5 &&
               isAsmo(magic[0] & 0xFF, magic[1] & 0xFF, magic[2] & 0xFF, magic[3] & 0xFF, magic[4] & 0xFF);
    }

    /**
     * Writes the signature, then tag 7 with value 10 and tag 14 with ClientConnectionPort. Write
     * errors are only logged, so the caller gets no signal of them.
     */
    public static void getRedirectClientToTCPResponse(OutputStream stream) // SWITCH_TO_CLIENT_PORT_RESPONSE
    {
        final TaggedWriter out = new TaggedWriter(stream);
        try
        {
            out.putSignature();
            out.putInt32(7, 10);
            out.putInt32(14, Ini.ClientConnectionPort);

            out.flush();
        }
        catch (IOException e)
        {
            Core.logger.error(null, e);
        }
    }

    /**
     * Accepts the TLS record content types 20 to 23, 255, or any first byte with the high bit set,
     * as in SSLv2-style headers. Everything is rejected while no key store is configured.
     */
    public static boolean isSsl(int magic1)
    {
        if (Strings.isVoid(Ini.KeyStore))
            return false;
        switch (magic1)
        {
            case 20: // Change Cipher Spec
            case 21: // Alert
            case 22: // Handshake
            case 23: // Application Data
            case 255: // SSL 2 Client Hello
                return true;
            default:
                return magic1 >= 128;
        }
    }

    /**
     * Matches the first two letters of each method name, e.g. P and O for POST; POST, PUT and
     * PATCH share P and differ only in the second byte.
     */
    public static boolean isHttp(int magic1, int magic2)
    {
        return
                magic1 == 71 && magic2 == 69 || // GET
                magic1 == 80 && magic2 == 79 || // POST
                magic1 == 80 && magic2 == 85 || // PUT
                magic1 == 72 && magic2 == 69 || // HEAD
                magic1 == 79 && magic2 == 80 || // OPTIONS
                magic1 == 80 && magic2 == 65 || // PATCH
                magic1 == 68 && magic2 == 69 || // DELETE
                magic1 == 84 && magic2 == 82 || // TRACE
                magic1 == 67 && magic2 == 79 ;  // CONNECT
    }

    /**
     * On first use, loads the PKCS12 key store and creates a TLS SSLContext under the class lock.
     * A load failure is logged and leaves the context null, so this connection falls back to TCP,
     * and the next SSL connection tries the load again.
     */
    private void switchToSsl(ChannelHandlerContext ctx) throws Exception
    {
        if (_sslContext == null)
        {
            if (Strings.isVoid(Ini.KeyStore))
            {
                switchToTCP(ctx);
                return;
            }
            synchronized (MultiProtocolServerHandler.class)
            {
                try
                {
                    // The key manager algorithm comes from the security property, or is SunX509
                    // when that is unset.
                    String algorithm = java.security.Security.getProperty("ssl.KeyManagerFactory.algorithm") == null ?
                            "SunX509" : java.security.Security.getProperty("ssl.KeyManagerFactory.algorithm");
                    // key store setting has the form "path@password"
                    String[] iniKs = Ini.KeyStore.split("@");
                    String ksPath = iniKs[0];
                    // A setting without @ uses an empty password.
                    String ksP = iniKs.length > 1 ? iniKs[1] : "";
                    final KeyStore ks = KeyStore.getInstance("PKCS12");

                    // The stream is closed in finally, so a wrong password or corrupt file does
                    // not leave the file open.
                    FileInputStream fin = new FileInputStream(ksPath);
                    try
                    {
                        ks.load(fin, ksP.toCharArray());
                    }
                    finally
                    {
                        fin.close();
                        fin = null;
                    }

                    KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm);
                    kmf.init(ks, ksP.toCharArray());

                    _sslContext = SSLContext.getInstance("TLS");
                    _sslContext.init(kmf.getKeyManagers(), null, null);
                }
                catch (Exception e)
                {
                    Core.logger.error(null, e);
                    _sslContext = null;
                }
            }
        }

        if (_sslContext == null)
        {
            switchToTCP(ctx);
            return;
        }

        final ChannelPipeline pipeline = ctx.getPipeline();
        final SSLEngine engine = _sslContext.createSSLEngine();
        // Server mode: this side answers the client's handshake.
        engine.setUseClientMode(false);

        // Add SSL handler first to encrypt and decrypt everything.
        pipeline.addLast("ssl", new SslHandler(engine));
        // The new handler after SslHandler receives decrypted bytes and chooses the protocol for
        // them.
        pipeline.addLast("multi", new MultiProtocolServerHandler());
        pipeline.remove(this);
    }

    private void switchToHttp(ChannelHandlerContext ctx) throws Exception
    {
        final ChannelPipeline pipeline = ctx.getPipeline();
        // The decoder and encoder go in before the session so it receives parsed HTTP requests;
        // initConnection runs only after this decoder is removed.
        pipeline.addLast("decoder", new HttpRequestDecoder());
        pipeline.addLast("encoder", new HttpResponseEncoder());
        final ClientSession session = new WebSocketSession();
        pipeline.addLast("handler", session);
        pipeline.remove(this);
        session.initConnection(ctx);
    }

    /**
     * Used for the signature, for unrecognized bytes, and for SSL when no context can be built.
     */
    private void switchToTCP(ChannelHandlerContext ctx) throws Exception
    {
        final ChannelPipeline pipeline = ctx.getPipeline();
        final ClientSession session = new ClientSession();
        pipeline.addLast("handler", session);
        pipeline.remove(this);
        session.initConnection(ctx);
    }

    /**
     * Shared by all instances and connections; written only in switchToSsl.
     */
    private static SSLContext _sslContext = null;
}
