/*
 * Builds server modules and a server-side table through the agent and runs them. Request 501 with
 * a node id runs that module's onExecute handler, and 501 with node 0 runs an inline script
 * carried in the request. Request 504 runs a server-side table script and streams the rows it
 * appends. Each test opens an admin client and creates its nodes with the Scripts helpers. It then
 * reads back either the result string or the error text left in client.requestError.
 */
package inform.agent.scripts;

import static inform.agent.scripts.Scripts.*;
import static org.junit.jupiter.api.Assertions.*;

import inform.adt.taggedio.TaggedReader;
import inform.agent.TestClient;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * 501 ServerTaskRequest runs a server module node made through the agent, with input
 * parameters, and returns the onExecute result and the returning parameters; 504 runs the script
 * of a server-side table and sends the rows it appends.
 */
class ServerTaskIT {

    @Test
    void moduleRunsWithParametersAndReturnsItsResult() throws Exception {
        try (TestClient client = TestClient.admin()) {
            // the DSL text is run in the smaller DSL scope, which has Strings too
            double id = node(client, 47, 0, "task_module", dsl("MtdServer.parameter({id: 1, name: Strings.lower('X'), dataType: 'string', returning: true})",
                    "function run() { var old = parameters.x.value; parameters.x.value = old + '!'; return 'got ' + old + ' ' + moduleID; }"));
            // Input values go under tag 153 as a raw block: tag 1 is the parameter id, matching id
            // 1 in the DSL, and tag 6 is its string value.
            TaggedReader result = run(client, id, tagged(out -> {
                out.putEmpty(153);
                out.putRaw(202, tagged(values -> {
                    values.putInt32(1, 1);
                    values.putString(6, "in");
                }));
            }));
            // The long cast drops the fraction of the whole-number node id, so it matches the
            // moduleID the script appends.
            assertEquals("got in " + (long) id, result(result));
            // then the returning parameters: 153 and a stream of id, name and value
            assertTrue(result.next());
            assertEquals(153, result.getCurrentTag());
            TaggedReader values = result.getSubStreamReader();
            // The name comes back as lower-case x because Strings.lower ran when the DSL text was
            // evaluated. The value carries the '!' that run appended.
            assertEquals(1, values.getInt(1));
            assertEquals("x", values.getString(14));
            assertEquals("in!", values.getString(6));

            // a unicode value comes in under its own tag, and assign with two values gives both
            double unicode = node(client, 47, 0, "task_unicode", dsl("MtdServer.parameter({id: 1, name: 'u', dataType: 'unicode'})",
                    "function run() { var old = parameters.u.value; parameters.u.assign('a', 'b'); return old + ' ' + parameters.u.asArray.length"
                    + " + parameters.u.valueByIndex(0) + parameters.u.valueByIndex(1); }"));
            // The expected text is the old value, a space, then the length 2 concatenated with the
            // two assigned values a and b.
            assertEquals("Привет 2ab", result(run(client, unicode, tagged(out -> {
                out.putEmpty(153);
                out.putRaw(202, tagged(v -> { v.putInt32(1, 1); v.putUnicode(11, "Привет"); }));
            }))));
        }
    }

    @Test
    void taskWithoutHandlerOrWithFailingScriptIsRefused() throws Exception {
        try (TestClient client = TestClient.admin()) {
            // Removing the onExecute option from the DSL leaves the module without a handler, so
            // 501 fails with the error checked below.
            double noHandler = node(client, 47, 0, "task_no_handler", dsl("", "function run() { return 1; }").replace("{onExecute: 'run'}", ""));
            assertNull(run(client, noHandler, new byte[0]));
            assertTrue(client.requestError.startsWith("Не назначен обработчик события onExecute"), client.requestError);

            double failing = module(client, "task_failing", "function run() { throw new Error('task failure'); }");
            assertNull(run(client, failing, new byte[0]));
            assertTrue(client.requestError.contains("task failure"), client.requestError);

            // DSL text that is no script is refused by 573
            assertNull(client.send(573, failing, "//#region SERVER PROPS\nconst serverModule = (;\n//#endregion SERVER PROPS\n".getBytes("UTF-8")));
        }
    }

    @Test
    void inlineTaskRunsWithoutNode() throws Exception {
        try (TestClient client = TestClient.admin()) {
            // Node 0 with tag 2 sends the script text (tag 1) and the name of its entry function
            // (tag 3) inline, instead of naming a module node.
            TaggedReader result = run(client, 0, tagged(out -> {
                out.putEmpty(2);
                out.putRaw(202, tagged(task -> {
                    task.putAnsi(1, "function go() { return 'inline ' + (2 + 3); }");
                    task.putAnsi(3, "go");
                }));
            }));
            assertNotNull(result, () -> client.requestError);
            assertEquals("inline 5", result(result));

            // an object result keeps its integer keys: field 1 then field b
            result = run(client, 0, tagged(out -> {
                out.putEmpty(2);
                out.putRaw(202, tagged(task -> {
                    task.putAnsi(1, "function go() { return {1: 'x', b: 'y'}; }");
                    task.putAnsi(3, "go");
                }));
            }));
            assertNotNull(result, () -> client.requestError);
            // Seeks the result block by hand, since result() returns only the first string field
            // and this check needs every key and value.
            while (result.next() && result.getCurrentTag() != ServerTaskRequest.TAG_SERVER_TASK_RESULT)
                result.skip();
            TaggedReader object = new TaggedReader(result.getRaw());
            StringBuilder fields = new StringBuilder();
            // Tag 5 and tag 9 entries are read as strings in order, so the expected "1 x b y "
            // means integer key 1 arrives before key b.
            while (object.next())
                if (object.getCurrentTag() == 5 || object.getCurrentTag() == 9)
                    fields.append(object.getString()).append(' ');
                else
                    object.skip();
            assertEquals("1 x b y ", fields.toString());
        }
    }

    @Test
    void serverSideTableScriptGivesItsRows() throws Exception {
        try (TestClient client = TestClient.admin()) {
            double table = table(client, "task_rows", "{id:1, name:'NAME', rawName:'NAME', type:'string'}");
            double node = client.request(2, 0, out -> { out.putInt32(2, 48); out.putAnsi(4, "task_sstable"); }).getDouble(1);
            byte[] content = tagged(sst -> {
                sst.putAnsi(1, "function query() { for (var i = 1; i <= 2; i++) { table.append(); table.NAME.value = 'row-' + i; } }");
                sst.putEmpty(ServerSideTable.TAG_SST_TABLE);
                sst.putDouble(151, table);
                sst.putAnsi(7, "query");
            });
            List<byte[]> rows = client.send(504, node, tagged(out -> out.putRaw(14, content)));
            assertNotNull(rows, () -> client.requestError);
            // ISO-8859-1 maps each byte to one char, so the ASCII row values show up in the joined
            // text whatever binary data surrounds them.
            String data = rows.stream().map(r -> new String(r, StandardCharsets.ISO_8859_1)).collect(Collectors.joining());
            assertTrue(data.contains("row-1") && data.contains("row-2"), data);

            // a datasource on the server-side table runs its handler, which may take an argument
            assertNotNull(client.send(11, node, tagged(sst -> {
                sst.putAnsi(1, "function query(e) { table.append(); table.NAME.value = 'ds-row'; }");
                sst.putEmpty(ServerSideTable.TAG_SST_TABLE);
                sst.putDouble(151, table);
                sst.putAnsi(7, "query");
            })), () -> client.requestError);
            // createDatasource is given the table id and the server-side table node, so NAME after
            // one next() is the row its handler appended.
            assertEquals("ds-row", result(run(client, module(client, "task_sst_reader", "function run() { var d = createDatasource("
                    + (long) table + ", " + (long) node + "); d.execute(); d.next(); return d.fieldByName('NAME').value; }"), new byte[0])));
        }
    }
}
