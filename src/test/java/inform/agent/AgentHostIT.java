package inform.agent;

import static org.junit.jupiter.api.Assertions.*;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The start (AgentHost), the login over the client port and the server requests of J1 and J2.
 */
class AgentHostIT {

    @Test
    void adminLogsInAndGetsServerInfoAndPing() throws Exception {
        try (TestClient client = TestClient.admin()) {
            assertTrue(TestAgent.log().contains("TABLE CREATED [MTD_TREE]"), "the metabase tables were not created");
            TaggedReader info = client.request(78, 0, out -> { });
            assertTrue(info.next());
            assertTrue(info.getAnsi().startsWith("v 5.0.100r0"));

            ByteArrayOutputStream ping = new ByteArrayOutputStream();
            TaggedWriter w = new TaggedWriter(ping);
            w.putInt32(1, 300);
            w.putInt32(2, 3);
            w.flush();
            List<byte[]> chunks = client.send(1024, 0, ping.toByteArray());
            assertEquals(3, chunks.size());
            assertEquals(300, chunks.get(2).length);
            assertEquals((byte) 600, chunks.get(2)[0]);
        }
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        try (TestClient client = new TestClient("admin", "wrong")) {
            assertNotNull(client.error);
        }
    }

    @Test
    void aThirdClientIsRefusedByTheLicenceLimit() throws Exception {
        try (TestClient first = TestClient.admin(); TestClient second = TestClient.admin();
             TestClient third = new TestClient("admin", "")) {
            assertNotNull(third.error);
            assertTrue(third.error.contains("количество подключений"), third.error);
        }
    }
}
