package inform.agent.scripts;

import static org.junit.jupiter.api.Assertions.*;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.TestClient;

import java.nio.charset.StandardCharsets;
import java.util.List;

/** Server modules (node 47) made the way a client makes them (2 AddNode, 573 DSL text) and run by 501. */
class Scripts {

    /** The DSL text of a server module: its parameters, its script and onExecute = run. */
    static String dsl(String parameters, String script) {
        // onExecute names 'run', so every script passed to module() must define a run() function.
        return "//#region SERVER PARAMETERS\nconst parameters = [" + parameters + "];\n//#endregion SERVER PARAMETERS\n"
                + "//#region SERVER COMPONENTS\nconst components = [];\n//#endregion SERVER COMPONENTS\n"
                + "//#region SERVER PROPS\nconst serverModule = MtdServer.serverModule({onExecute: 'run'});\n"
                + "//#endregion SERVER PROPS\n//#region SERVER SCRIPT\n" + script + "\n//#endregion SERVER SCRIPT\n";
    }

    /** Adds a node of the type under the parent (0: the root) with its DSL text and gives its id. */
    static double node(TestClient client, int type, double parent, String name, String dsl) throws Exception {
        // AddNode takes the type under tag 2, the parent under 3 and the name under 4, and gives
        // the new id under tag 1.
        double id = client.request(2, 0, out -> {
            out.putInt32(2, type);
            out.putDouble(3, parent);
            out.putAnsi(4, name);
        }).getDouble(1);
        // The DSL text is sent as UTF-8. A refusal gives null, and the message is kept in
        // requestError.
        assertNotNull(client.send(573, id, dsl.getBytes(StandardCharsets.UTF_8)), () -> client.requestError);
        return id;
    }

    /** Adds a table node (type 12) in the metabase database (node 10) with the fields in DSL form. */
    static double table(TestClient client, String name, String fields) throws Exception {
        // rawName is the upper-case name, so SQL in scripts must name the table in upper case.
        return node(client, 12, 10, name, "//#region TABLE FIELDS\nconst fields = [" + fields + "];\n//#endregion TABLE FIELDS\n"
                + "//#region TABLE PROPS\nconst table = { database: 10, rawName: '" + name.toUpperCase() + "', managedStructure: true };\n"
                + "//#endregion TABLE PROPS\n");
    }

    static double module(TestClient client, String name, String script) throws Exception {
        return node(client, 47, 0, name, dsl("", script));
    }

    /**
     * The writer is flushed before the bytes are taken, so no tag stays behind in its buffer.
     */
    static byte[] tagged(TestClient.TaggedWriterBody body) throws Exception {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(content);
        body.write(out);
        out.flush();
        return content.toByteArray();
    }

    /** Runs a module by 501 with the request content; gives the result, or null and the error in client.requestError. */
    static TaggedReader run(TestClient client, double id, byte[] content) throws Exception {
        // A reply may come in several chunks; they are joined and read as one tagged stream.
        List<byte[]> chunks = client.send(501, id, content);
        if (chunks == null)
            return null;
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] chunk : chunks)
            all.write(chunk);
        return new TaggedReader(all.toByteArray());
    }

    /** The string that onExecute returned (tag 3, a serialized value). */
    static String result(TaggedReader result) throws Exception {
        assertNotNull(result);
        // Returning from inside the loop leaves the reader just past tag 3, so a caller can go on
        // to read the tags after it.
        while (result.next())
            if (result.getCurrentTag() == ServerTaskRequest.TAG_SERVER_TASK_RESULT) {
                TaggedReader value = new TaggedReader(result.getRaw());
                while (value.next())
                    if (value.getCurrentTag() == 9)
                        return value.getString();
                    else
                        value.skip();
            } else
                result.skip();
        // fail never returns normally; its generic type lets the call stand as the return value.
        return fail("no string result");
    }

    /** Makes a module of the script and gives the string its run() returns. */
    static String eval(String name, String script) throws Exception {
        try (TestClient client = TestClient.admin()) {
            TaggedReader result = run(client, module(client, name, script), new byte[0]);
            assertNotNull(result, () -> client.requestError);
            return result(result);
        }
    }
}
