/*
 * Starts a PostgreSQL server of its own and runs two agents against it. The server's files live in
 * a temporary folder, and it listens on a port found free at start. Setup creates the schema, two
 * sequences and a function that returns 100 times the next value of gen8. One test makes a user
 * and a folder on agent A and waits for both to appear on agent B. The other checks the ID
 * templates each agent hands out and their error past the largest. Every process is kept in
 * processes and destroyed in reverse order after all tests.
 */
package inform.agent;

import static org.junit.jupiter.api.Assertions.*;

import inform.adt.taggedio.TaggedReader;
import inform.agent.mtd.Security;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Two agents on one PostgreSQL metabase, a server of the test's own (initdb into a temporary
 * folder, postgres on a free port): the node cache kept in step between them and the id
 * templates of AsmoTemplateIDGenerator; agent A takes them from a function, agent B from
 * the sequence GEN7.
 */
class PostgresMetabaseIT {

    /**
     * The remainder keeps at most six digits, which go into the names of the user and folder this
     * run creates.
     */
    private static final String ID = Long.toString(System.nanoTime() % 1000000);
    /**
     * Kept in start order, so stop kills the agents before the server they use.
     */
    private static final List<Process> processes = new ArrayList<>();
    private static Path dir;
    /**
     * db is the part of the JDBC URL after "jdbc:postgresql:", such as
     * "//localhost:54321/postgres".
     */
    private static String db, generator;
    /**
     * Client ports of the two agents; 0 means that agent stopped before binding one.
     */
    private static int a, b;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("pg");
        // Binding port 0 gets a free port from the OS; the socket is closed at once so postgres
        // can take that port.
        try (ServerSocket free = new ServerSocket(0)) {
            db = "//localhost:" + free.getLocalPort() + "/postgres";
        }
        // Password file read by initdb for the agent superuser.
        Files.writeString(dir.resolve("pw"), "secret");
        // initdb makes the cluster in dir/data with superuser agent and password login.
        postgres("initdb", "-D", "data", "-U", "agent", "-A", "scram-sha-256", "--pwfile=pw", "-E", "UTF8", "--no-locale", "--no-sync").waitFor();
        // The regex extracts the port from db, so "//localhost:54321/postgres" gives "54321"; an
        // empty -k turns off Unix-domain sockets, leaving only TCP on localhost.
        Process server = postgres("postgres", "-D", "data", "-p", db.replaceAll(".*:(\\d+)/.*", "$1"), "-k", "", "-c", "listen_addresses=localhost");
        // Retries up to 300 times at 100 ms, about 30 s, until the server accepts a connection;
        // the first success also creates the objects the agents need.
        for (int i = 0; i < 300 && sql("create schema agent; create sequence gen7; create sequence gen8;"
                + " create function template_no() returns bigint language sql as 'select 100 * nextval(''gen8'')'") != 0; i++) {
            // Stops waiting at once if the server exited, and shows its output.
            assertTrue(server.isAlive(), () -> log(dir.resolve("postgres.txt")));
            Thread.sleep(100);
        }
        // ID-generator settings shared by every agent this class starts.
        generator = "ServerIdGeneratorDBKind=8\nServerIdGeneratorDB=" + db + "\nServerIdGeneratorSchem=agent\nServerIdGeneratorPassword=secret\n";
        a = agent("a", generator + "ServerIdGeneratorFunction=template_no");
        b = agent("b", generator + "ServerIdGeneratorNo=7");
        // If either agent stopped, the message carries both consoles.
        assertTrue(a != 0 && b != 0, () -> log(dir.resolve("a/console.txt")) + log(dir.resolve("b/console.txt")));
    }

    @AfterAll
    static void stop() throws Exception {
        for (int i = processes.size(); --i >= 0; ) {
            processes.get(i).destroy();
            processes.get(i).waitFor(30, TimeUnit.SECONDS);
        }
        // Reverse order lists files before the folders that hold them, so each folder is empty
        // when it is deleted.
        try (Stream<Path> files = Files.walk(dir)) {
            files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }

    @Test
    void aUserAndANodeMadeOnOneAgentAreSeenByTheOther() throws Exception {
        String user = "u" + ID;
        double folder;
        try (TestClient c = new TestClient(a, "admin", "")) {
            assertNull(c.error);
            // The id read from tag 1 of the result is the node of the next request, which sets
            // that user's password.
            double id = c.request(537, 0, w -> { w.putDouble(3, 2); w.putAnsi(33, user); }).getDouble(1);
            byte[] salt = { 1, 2, 3, 4, 5, 6, 7, 8 };
            // Sends the salt with H1 of the user, "pw" and that salt; B's login later derives H1
            // again from the salt it sends.
            c.request(106, id, w -> { w.putRaw(31, salt); w.putRaw(30, Security.calculateH1(user, "pw", salt)); });
            folder = c.request(2, 0, w -> { w.putInt32(2, 0); w.putAnsi(4, "Cache " + ID); }).getDouble(1);
        }
        // the login reads the user straight from the metabase; the node comes with the MtdUpdater's sync
        try (TestClient c = new TestClient(b, user, "pw"); TestClient admin = new TestClient(b, "admin", "")) {
            // The login succeeding on B shows that the user made through A is in the shared
            // metabase.
            assertNull(c.error);
            // Polls up to 900 times at 100 ms, about 90 s, until request 1 on the folder succeeds
            // on B.
            for (int i = 0; i < 900 && admin.send(1, folder, new byte[0]) == null; i++)
                Thread.sleep(100);
            assertNotNull(admin.send(1, folder, new byte[0]), "the node of agent A did not reach agent B");
        }
    }

    @Test
    void idTemplatesComeFromTheSequenceOrTheFunction() throws Exception {
        // c is on B, which uses the sequence; f is on A, which uses the function.
        try (TestClient c = new TestClient(b, "admin", ""); TestClient f = new TestClient(a, "admin", "")) {
            List<Double> seen = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                TaggedReader r = c.request(118, 0, w -> { });
                double t = r.getDouble(1);
                // Each sequence template must lie between 7E11 and 8E11, be a multiple of 100 and
                // differ from those before it.
                assertTrue(t > 7E11 && t < 8E11 && t % 100 == 0 && !seen.contains(t), "template " + t);
                seen.add(t);
                assertEquals(99, r.getInt(2));
            }
            // The function returns 100, 200, 300 and so on.
            double t = f.request(118, 0, w -> { }).getDouble(1);
            // The check accepts 100, 10100, 20100 and so on, all below 1E11.
            assertTrue(t < 1E11 && t % 10000 == 100, "function template " + t);

            // past the largest template the buffered ones run out with an error; they come back below it
            sql("alter sequence gen7 restart 999999999");
            for (int i = 0; i < 100 && c.send(118, 0, new byte[0]) != null; i++)
                Thread.sleep(100);
            // The error must say that the largest template value was exceeded.
            assertTrue(c.requestError.contains("превышено максимальное значение шаблона"), c.requestError);
            sql("alter sequence gen7 restart 5000");
            // After the restart at 5000, polls until requests succeed again.
            for (int i = 0; i < 100 && c.send(118, 0, new byte[0]) == null; i++)
                Thread.sleep(100);
            t = c.request(118, 0, w -> { }).getDouble(1);
            // A new template must lie above 7E11 + 5000 * 100 = 7.005E11.
            assertTrue(t > 7E11 + 5000 * 100, "template " + t);
        }
        // a sequence and a function at once: the agent does not start
        assertEquals(0, agent("c", generator + "ServerIdGeneratorNo=7\nServerIdGeneratorFunction=template_no"));
        // The log must report a conflict between the generator types.
        assertTrue(log(dir.resolve("c/run/log/agent.log")).contains("Конфликт типов генератопов ID"));
    }

    /**
     * Starts a program of the PostgreSQL server in dir, as the user postgres when run by root (the
     * server refuses root). The programs are on the PATH or in Debian's /usr/lib/postgresql/N/bin.
     */
    private static Process postgres(String... command) throws Exception {
        // The first PATH folder that has an executable initdb.
        Path bin = Stream.of(System.getenv("PATH").split(File.pathSeparator)).map(Path::of)
                .filter(p -> Files.isExecutable(p.resolve("initdb"))).findFirst().orElse(null);
        if (bin == null && Files.isDirectory(Path.of("/usr/lib/postgresql")))
            try (Stream<Path> versions = Files.list(Path.of("/usr/lib/postgresql"))) {
                // Otherwise the highest numeric version folder under /usr/lib/postgresql that has
                // initdb; 15 beats 13.
                bin = versions.map(v -> v.resolve("bin")).filter(p -> Files.isExecutable(p.resolve("initdb")))
                        .max(Comparator.comparing(p -> Integer.parseInt(p.getParent().getFileName().toString()))).orElse(null);
            }
        assertNotNull(bin, "PostgreSQL is not installed (Debian: postgresql-15)");
        List<String> line = new ArrayList<>();
        // As root, gives every file under dir to postgres, then runs the program through setpriv
        // as that user.
        if (System.getProperty("user.name").equals("root")) {
            UserPrincipalLookupService users = dir.getFileSystem().getUserPrincipalLookupService();
            try (Stream<Path> files = Files.walk(dir)) {
                for (Path f : (Iterable<Path>) files::iterator)
                    Files.setOwner(f, users.lookupPrincipalByName("postgres"));
            }
            line.addAll(List.of("setpriv", "--reuid=postgres", "--regid=postgres", "--init-groups"));
        }
        // The first argument names the program in bin; the rest are passed as they are.
        line.add(bin.resolve(command[0]).toString());
        line.addAll(List.of(command).subList(1, command.length));
        // Runs in dir, so "data" and "pw" resolve there; initdb and server output are both
        // appended to postgres.txt.
        Process p = new ProcessBuilder(line).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(dir.resolve("postgres.txt").toFile())).start();
        // Kills the program if the JVM ends before stop runs.
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        processes.add(p);
        return p;
    }

    /** Runs SQL on the metabase as the agents' login; 1 if the server refused. */
    private static int sql(String sql) {
        // Logs in as the agents' superuser.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql:" + db, "agent", "secret")) {
            c.createStatement().execute(sql);
            return 0;
        } catch (Exception e) {
            // Any failure, such as a server not yet accepting connections, gives 1, which the
            // setup loop retries on.
            return 1;
        }
    }

    /** Starts an agent in dir/name on the metabase with the shipped settings and more; its client port, 0 if it stopped. */
    private static int agent(String name, String settings) throws Exception {
        Path home = dir.resolve(name);
        // Removes the shipped metabase and mount.data lines, then appends the PostgreSQL metabase,
        // the agent's own ID and the extra settings; a later line cannot clash with a removed one.
        Process agent = TestAgent.launch(home, TestAgent.settings()
                .replaceAll("(?m)^(MetabaseDB.*|MetabaseLogin.*|MetabasePassword.*|mount\\.data.*)$", "").replace("AgentID=agent1", "AgentID=" + name)
                + "\nMetabaseDBTypeName=POSTGRESQL\nMetabaseDB=" + db + "\nMetabaseLogin=agent\nMetabasePassword=secret\n" + settings + "\n");
        processes.add(agent);
        return TestAgent.clientPort(home, agent);
    }

    /**
     * Empty when the file is missing or unreadable, so assertion messages never throw.
     */
    private static String log(Path file) {
        try {
            return Files.exists(file) ? Files.readString(file) : "";
        } catch (Exception e) {
            return "";
        }
    }
}
