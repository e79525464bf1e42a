package inform.agent;

import inform.agent.am.AMRequest;
import inform.agent.am.Telemeter;
import inform.agent.db.connect.DatabaseType;
import inform.agent.web.HttpServer;
import inform.common.Empty;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Starts the agent as its native host did: fills Ini from a settings file, then calls Core.init,
 * JNI_startAgent, the HTTP server, JNI_agentMainThread and JNI_inMainLoop until the agent stops.
 * With AgentManagerPort above 0 it also passes the agent manager's packets to AMRequest.
 * <p>
 * The settings are a properties file: a key named as an Ini field sets that field; "mount.NAME",
 * "blob.NAME" and "sharedBlob.NAME" give the mount and blob points (a path), "jwt.ORIGIN" a JWT
 * trusted source (json); "http.port" (0 = no HTTP server) and "http.secure" start the HTTP server.
 * <p>
 * Usage: java inform.agent.AgentHost agent.properties
 */
public class AgentHost {

    /**
     * Pause of the main loop between two JNI_inMainLoop calls, in milliseconds.
     */
    private static final int MAIN_LOOP_INTERVAL = 250;

    /**
     * Main-loop turns between two telemetry passes, asked for as the agent manager did: the pass
     * also disconnects idle clients and cancels jobs over their timeout.
     */
    private static final int TELEMETRY_TURNS = 4;

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: AgentHost <settings file>");
            System.exit(2);
        }
        Properties settings = new Properties();
        // Read through a UTF-8 Reader, so non-ASCII values need no escapes in the file.
        try (Reader in = Files.newBufferedReader(Path.of(args[0]), StandardCharsets.UTF_8)) {
            settings.load(in);
        }
        setIni(settings);
        Core.init(points(settings, "mount.", true), points(settings, "blob.", true),
                points(settings, "sharedBlob.", true), points(settings, "jwt.", false));
        if (!Core.JNI_startAgent()) {
            // JNI_stopAgent needs what a failed start did not make
            Core.JNI_beginStopAgent("start failed");
            System.exit(1);
        }
        if (Ini.AgentManagerPort > 0)
            serveManager(new ServerSocket(Ini.AgentManagerPort, 1, InetAddress.getLoopbackAddress()));
        Core.logger.info("client port: {}", Ini.ClientConnectionPort);
        // A missing http.port means 0 and no HTTP server; a value that is not a number stops
        // start-up.
        int httpPort = Integer.parseInt(settings.getProperty("http.port", "0").trim());
        if (httpPort > 0)
            HttpServer.JNI_startMaster(httpPort, Boolean.parseBoolean(settings.getProperty("http.secure", "false").trim()));
        // Registered only after a successful start, so the System.exit(1) above never runs stop().
        Runtime.getRuntime().addShutdownHook(new Thread(AgentHost::stop, "stop"));
        Core.JNI_agentMainThread();
        // turn starts at 0, so telemetry runs on the first turn and then every fourth one, roughly
        // once a second at 250 ms a turn.
        for (int turn = 0; !Core.isAgentStopped(); turn++) {
            Core.JNI_inMainLoop();
            if (turn % TELEMETRY_TURNS == 0)
                Telemeter.JNI_gatherTelemetry();
            Thread.sleep(MAIN_LOOP_INTERVAL);
        }
    }

    /**
     * One daemon thread serves the agent manager's connections on the loopback, one at a time. A
     * packet is a 4-byte little-endian length, then the packet AMRequest.JNI_execute reads; the
     * answer is the length and the bytes it returned, length 0 when it threw.
     */
    private static void serveManager(ServerSocket server) {
        Thread thread = new Thread(() -> {
            // After a connection ends, for whatever reason, the next one is accepted.
            while (true) {
                try (Socket link = server.accept()) {
                    DataInputStream in = new DataInputStream(new BufferedInputStream(link.getInputStream()));
                    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(link.getOutputStream()));
                    while (true) {
                        // readInt is big-endian, so reversing turns the little-endian prefix into
                        // the count: bytes 10 00 00 00 give 16. A negative length throws, is
                        // logged below and drops the connection.
                        byte[] packet = new byte[Integer.reverseBytes(in.readInt())];
                        in.readFully(packet);
                        byte[] answer;
                        try {
                            answer = AMRequest.JNI_execute(packet);
                        } catch (Throwable x) {
                            // An empty answer tells the manager that the request failed; the
                            // connection stays open for the next packet.
                            answer = Empty.byteArray;
                        }
                        // writeInt is big-endian, so the length is reversed to go out
                        // little-endian like the request.
                        out.writeInt(Integer.reverseBytes(answer.length));
                        out.write(answer);
                        out.flush();
                    }
                } catch (EOFException x) {
                    // the manager closed the connection
                } catch (Exception x) {
                    Core.logger.error(null, x);
                }
            }
        }, "agent manager");
        // Daemon, so this thread does not keep the JVM alive once the main loop ends.
        thread.setDaemon(true);
        thread.start();
    }

    private static void stop() {
        try {
            Core.JNI_beginStopAgent("shutdown");
            HttpServer.JNI_stop();
            Core.JNI_stopAgent();
        } catch (Throwable x) {
            Core.logger.error(null, x);
        }
    }

    /**
     * Every String field of Ini starts as "" (the host's strings were never null), then each
     * setting named as a field is set; MetabaseDBKind follows MetabaseDBTypeName.
     */
    private static void setIni(Properties settings) throws IllegalAccessException {
        for (Field field : Ini.class.getFields()) {
            int modifiers = field.getModifiers();
            // Only static, non-final fields are settings.
            if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers))
                continue;
            String value = settings.getProperty(field.getName());
            // An absent int or boolean setting keeps the field's initial value; fields of any
            // other type are never set.
            if (field.getType() == String.class)
                field.set(null, value != null ? value.trim() : "");
            else if (value == null)
                continue;
            else if (field.getType() == int.class)
                field.setInt(null, Integer.parseInt(value.trim()));
            else if (field.getType() == boolean.class)
                field.setBoolean(null, Boolean.parseBoolean(value.trim()));
        }
        // valueOf needs the exact constant name and throws otherwise; the ordinal is stored, so
        // reordering DatabaseType changes MetabaseDBKind.
        if (!Ini.MetabaseDBTypeName.isEmpty())
            Ini.MetabaseDBKind = DatabaseType.valueOf(Ini.MetabaseDBTypeName).ordinal();
        Ini.ProcessID = (int) ProcessHandle.current().pid();
        Ini.Unix = true;
        Core.serverVersionMajor = AgentJARVersion.MAJOR;
        Core.serverVersionMinor = AgentJARVersion.MINOR;
        Core.serverVersionRelease = AgentJARVersion.RELEASE;
        // 64 when the property is absent or not a number.
        Core.platformVersion = Integer.getInteger("sun.arch.data.model", 64);
    }

    /**
     * The settings under prefix as "name=value"; a path value is made absolute.
     */
    private static String[] points(Properties settings, String prefix, boolean paths) throws IOException {
        List<String> result = new ArrayList<>();
        // The property names come in no fixed order, so neither do the points.
        for (String key : settings.stringPropertyNames()) {
            if (!key.startsWith(prefix))
                continue;
            String value = settings.getProperty(key).trim();
            if (paths) {
                File path = new File(value).getAbsoluteFile();
                // Missing directories are created so that Core.init gets existing paths; a path
                // that is a file, or any I/O failure, stops start-up.
                Files.createDirectories(path.toPath());
                value = path.getPath();
            }
            // "mount.data" with the value "store", run from /srv, gives "data=/srv/store".
            result.add(key.substring(prefix.length()) + "=" + value);
        }
        return result.toArray(new String[0]);
    }
}
