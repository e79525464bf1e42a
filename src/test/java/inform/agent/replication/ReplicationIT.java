package inform.agent.replication;

import static org.junit.jupiter.api.Assertions.*;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.TestClient;

import org.junit.jupiter.api.Test;

/**
 * Replication and metadata exchange (J21) over the client port: the pex export and import, and
 * the refusals of a replication run. A replica needs a replication journal table set up.
 */
class ReplicationIT {

    @Test
    void pexExportImportsANodeBack() throws Exception {
        try (TestClient client = TestClient.admin()) {
            String name = "repl" + System.nanoTime();
            double module = addNode(client, 47, name, out -> out.putAnsi(1, "function exported() {}"));
            TaggedReader pex = client.request(66, module, out -> { });
            byte[] attributes = null;
            while (pex.next()) {
                if (pex.getCurrentTag() == 2)
                    attributes = pex.getRaw();
            }
            assertNotNull(attributes);
            content(client, module, out -> out.putAnsi(1, "function changed() {}"));
            byte[] exported = attributes;
            client.request(67, module, out -> out.putRaw(2, exported));
            String now = new String(client.send(10, module, new byte[0]).get(0), "cp1251");
            assertTrue(now.contains("function exported() {}"), now);

            // a replication run needs its channel (53) and its replication node (22)
            assertNull(client.send(511, 0, body(out -> out.putDouble(2, module))));
            assertTrue(client.requestError.startsWith("Не задан канал репликаций"), client.requestError);
            double receiver = addNode(client, 23, name + "in", out -> { });
            double chanel = addNode(client, 53, name + "c", out -> {
                out.putEmpty(29);
                out.putDouble(151, receiver);
            });
            assertNull(client.send(511, 0, body(out -> { out.putDouble(1, chanel); out.putDouble(2, module); })));
            assertTrue(client.requestError.startsWith("Не найден узел настройки репликаций"), client.requestError);
        }
    }

    static byte[] body(TestClient.TaggedWriterBody body) throws Exception {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(content);
        body.write(out);
        out.flush();
        return content.toByteArray();
    }

    static void content(TestClient client, double id, TestClient.TaggedWriterBody body) throws Exception {
        assertNotNull(client.send(11, id, body(body)), client.requestError);
    }

    static double addNode(TestClient client, int type, String name, TestClient.TaggedWriterBody body) throws Exception {
        TaggedReader added = client.request(2, 0, out -> {
            out.putInt32(2, type);
            out.putAnsi(4, name);
        });
        assertTrue(added.next());
        double id = added.getDouble();
        content(client, id, body);
        return id;
    }
}
