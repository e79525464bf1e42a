/*
 * Integration test that drives the web forms' JSON data API over HTTP as an ordinary logged-in
 * user. A one-time setup builds a two-field table, a server module and a script-backed table, then
 * logs in a shared client. The tests commit record changes and read them back with sorting,
 * filtering and cached paging. They also upload and fetch blobs, run the module synchronously and
 * asynchronously, and check a stored database login. All tests share the static node ids and
 * client; the commit and fetch helpers put the table id into every request.
 */
package inform.agent.web.rq;

import static org.junit.jupiter.api.Assertions.*;

import inform.agent.TestClient;
import inform.agent.db.TestData;
import inform.agent.web.JSON;
import inform.agent.web.WebClient;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The JSON data API of the web forms on a table kept in the metabase database (node 10).
 */
class DataApiIT {

    /**
     * Node ids are kept as the double values returned at creation and cast to long wherever they
     * go into a URL or change list.
     */
    static double table, module, sst;
    static WebClient web;

    @BeforeAll
    static void createTableAndModule() throws Exception {
        // The admin client is only needed to create the user and nodes, so it is closed before the
        // web user logs in.
        try (TestClient admin = TestClient.admin()) {
            WebClient.user(admin, "web_data", "secret", "salt0004");
            // The table's field ids 1 (NAME) and 2 (DATA, a blob) are the ids used in every change
            // list and fields parameter below; -1 there stands for the record id.
            table = WebClient.dslNode(admin, 12, 10, "web_rows", "//#region TABLE FIELDS\nconst fields = [\n"
                    + "{id:1, name:'NAME', rawName:'NAME', type:'string', size:50},\n"
                    + "{id:2, name:'DATA', rawName:'DATA', type:'blob'}];\n//#endregion TABLE FIELDS\n"
                    + "//#region TABLE PROPS\nconst table = { database: 10, rawName: 'WEB_ROWS', managedStructure: true };\n"
                    + "//#endregion TABLE PROPS\n");
            module = WebClient.dslNode(admin, 47, 0, "web_module", "//#region SERVER PARAMETERS\nconst parameters = ["
                    + "MtdServer.parameter({id:1, name:'a', dataType:'string'}),"
                    + "MtdServer.parameter({id:2, name:'r', dataType:'string', returning:true})];\n"
                    + "//#endregion SERVER PARAMETERS\n//#region SERVER PROPS\n"
                    + "const serverModule = MtdServer.serverModule({onExecute:'run'});\n//#endregion SERVER PROPS\n"
                    + "//#region SERVER SCRIPT\nfunction run(){ parameters.r.value = 'got ' + parameters.a.value; }\n"
                    + "//#endregion SERVER SCRIPT\n");
            // The script of this node appends a single record, id 7 with NAME 'computed', which is
            // what the fetch below expects.
            sst = WebClient.node(admin, 48, 0, "web_sst", TestData.tags(w -> { w.putAnsi(1, "function query() { table.append(7); table.NAME.value = 'computed'; }");
                w.putEmpty(6); w.putDouble(151, table); w.putAnsi(7, "query"); }));
        }
        // One client holds the session for every test, so each test depends on this login having
        // succeeded.
        web = new WebClient();
        web.login("web_data", "secret");
    }

    @Test
    void rowsAreCommittedFetchedAndLookedUp() throws Exception {
        long t = (long) table;
        // Each change is [operation, [table,0,0], key, values]; operation 1 appends, and the key
        // [[-1,101]] gives the record id.
        ok(commit("[1,[%d,0,0],[[-1,101]],[[-1,101],[1,\"alpha\"]]],[1,[%d,0,0],[[-1,102]],[[-1,102],[1,\"beta\"]]],"
                + "[1,[%d,0,0],[[-1,103]],[[-1,103],[1,\"gamma\"]]]"));
        assertEquals("{\"rows\":[[101,\"alpha\"],[102,\"beta\"],[103,\"gamma\"]],\"rcnt\":3}", fetch(""));
        // The sort [[1,[1]]] on field 1 returns the rows in reverse order, 103 before 101.
        assertEquals("{\"rows\":[[103,\"gamma\"],[102,\"beta\"],[101,\"alpha\"]],\"rcnt\":3}", fetch("&sort=" + q("[[1,[1]]]")));
        assertEquals("{\"rows\":[[102,\"beta\"]],\"rcnt\":1}", fetch("&where=" + q("[{\"f\":1},\"=\",\"beta\"]")));
        // the rows of a server-side table come from its script, which no where filters
        String computed = "/rq/fetchRecords?node=" + (long) sst + "&fields=-1,1";
        assertEquals("{\"rows\":[[7,\"computed\"]],\"rcnt\":1}", web.get(computed).body());
        // A where filter on a script-backed table is refused with a server error rather than
        // applied.
        assertEquals(500, web.get(computed + "&where=" + q("[[{\"f\":1},\"=\",\"other\"]]")).statusCode());

        // a part of the rows, then the rest from the cache by the salt of the first part
        Map<?, ?> first = (Map<?, ?>) JSON.parse(fetch("&limit=0,0"));
        assertEquals(3L, first.get("rcnt"));
        // Asking for up to 5 rows from offset 1 yields the two remaining rows and then null, which
        // marks the end of the result.
        assertEquals("{\"rows\":[[102,\"beta\"],[103,\"gamma\"],null]}", fetch("&limit=1,5&salt=" + first.get("salt")));

        // Operation 0 updates only the listed fields of record 102, and operation 2 deletes record
        // 103 with an empty value list.
        ok(commit("[0,[%d,0,0],[[-1,102]],[[1,\"BETA\"]]],[2,[%d,0,0],[[-1,103]],[]]"));
        assertEquals("{\"rows\":[[101,\"alpha\"],[102,\"BETA\"]],\"rcnt\":2}", fetch(""));
        // Appending an id that already exists fails as a whole, with the error given as a JSON
        // message.
        HttpResponse<String> duplicate = commit("[1,[%d,0,0],[[-1,101]],[[-1,101],[1,\"again\"]]]");
        assertEquals(500, duplicate.statusCode());
        assertTrue(duplicate.body().startsWith("{\"message\":"), duplicate.body());

        // The term 'lph' matches inside 'alpha', and each match comes back as a value and its
        // display text.
        assertEquals("[{\"v\":\"alpha\",\"d\":\"alpha\"}]", web.get("/rq/getDistinctValues?t=" + t + "&v=1&term=lph").body());
        assertEquals("[{\"id\":" + t + ",\"name\":\"web_rows\",\"type\":12}]", web.get("/rq/nodeInfo?options=17&nodes=" + t).body());

        // 4096 rows, exactly one chunk of the cache: the rest still comes from the cache, with its end
        StringBuilder rows = new StringBuilder();
        // Ids 1000 to 5093 are 4094 new rows; with 101 and 102 still present the table holds
        // exactly 4096.
        for (int i = 1000; i < 5094; i++)
            rows.append(i > 1000 ? "," : "").append("[1,[%d,0,0],[[-1,").append(i).append("]],[[-1,").append(i).append("],[1,\"r\"]]]");
        ok(commit(rows.toString()));
        Map<?, ?> chunk = (Map<?, ?>) JSON.parse(fetch("&limit=0,0"));
        assertEquals(4096L, chunk.get("rcnt"));
        // Offset 4095 is the last row, 5093, and the null after it shows the end is still reported
        // at the chunk boundary.
        assertEquals("{\"rows\":[[5093,\"r\"],null]}", fetch("&limit=4095,4096&salt=" + chunk.get("salt")));
    }

    @Test
    void blobsGoUpAsTempFilesAndComeBackByRecord() throws Exception {
        // The upload returns a temp id as a JSON array, which is sent back URL-encoded as a path
        // segment.
        Object[] temp = (Object[]) JSON.parse(web.post("/rq/blobData", "file content").body());
        String id = q(JSON.toString(temp));
        assertEquals("file content", web.get("/rq/blobData/" + id).body());
        // An id naming a path outside the uploads is answered with a 'Bad temp-id' error body.
        assertTrue(web.get("/rq/blobData/" + q("[\"/etc/passwd\"]")).body().contains("Bad temp-id"));

        // Putting the temp id into field 2 stores the uploaded content in the record's blob, which
        // is then read by table, field and record id.
        ok(commit("[1,[%d,0,0],[[-1,201]],[[-1,201],[1,\"file\"],[2," + JSON.toString(temp) + "]]]"));
        assertEquals("file content", web.get("/rq/blobData/" + (long) table + "/2/201").body());
        ok(commit("[2,[%d,0,0],[[-1,201]],[]]"));

        // a file outside the upload folder is read into no record, on append or on update
        java.nio.file.Path outside = java.nio.file.Files.createTempFile("outside", ".blob");
        java.nio.file.Files.writeString(outside, "outside content");
        String path = JSON.toString(new Object[] { outside.toString() });
        assertEquals(500, commit("[1,[%d,0,0],[[-1,202]],[[-1,202],[1,\"outside\"],[2," + path + "]]]").statusCode());
        ok(commit("[1,[%d,0,0],[[-1,202]],[[-1,202],[1,\"outside\"]]]"));
        assertEquals(500, commit("[0,[%d,0,0],[[-1,202]],[[2," + path + "]]]").statusCode());
        // Both rejected changes left the blob empty, so reading it returns an empty body.
        assertEquals("", web.get("/rq/blobData/" + (long) table + "/2/202").body());
        ok(commit("[2,[%d,0,0],[[-1,202]],[]]"));
        java.nio.file.Files.delete(outside);
    }

    @Test
    void serverModuleRunsWithTheGivenParameters() throws Exception {
        String run = "/rq/executeScript?node=" + (long) module + "&parameters=" + q("[[1,\"x\"]]");
        // Only the returning parameter, id 2, is sent back, keyed by its id.
        assertEquals("{\"parameters\":{\"2\":\"got x\"}}", web.get(run).body());
        // With async the call still answers with the result, and the given id a1 can then be
        // polled under /async.
        assertEquals("{\"parameters\":{\"2\":\"got x\"}}", web.get(run + "&async=a1").body());
        assertEquals("{\"state\":\"DONE\",\"changes\":[]}", web.get("/async/a1").body());

        HttpResponse<String> r = web.get("/rq/executeScript?node=" + (long) table);
        assertEquals(500, r.statusCode());
        assertTrue(r.body().contains("ServerScript node expected"), r.body());
    }

    @Test
    void storedDbLoginServesEveryRunAndIsKept() throws Exception {
        // These locals hide the static fields of the same name, so the shared module used by other
        // tests stays unchanged.
        double user, module;
        try (TestClient admin = TestClient.admin()) {
            user = WebClient.user(admin, "web_dblogin", "secret", "salt0005");
            // the metabase (database 2) is reached through a stored descriptor of another H2 database
            byte[] h2 = TestData.tags(w -> { w.putInt32(1, 10); w.putAnsi(4, "mem:dblogin"); w.putAnsi(2, "sa"); w.putAnsi(3, ""); });
            admin.request(4, user, w -> w.putRaw(10, TestData.tags(x -> { x.putDouble(1, 2); x.putRaw(5, h2); x.putEmpty(2); })));
            module = WebClient.dslNode(admin, 47, 0, "web_dblogin_module", "//#region SERVER PARAMETERS\nconst parameters = ["
                    + "MtdServer.parameter({id:2, name:'r', dataType:'string', returning:true})];\n"
                    + "//#endregion SERVER PARAMETERS\n//#region SERVER PROPS\n"
                    + "const serverModule = MtdServer.serverModule({onExecute:'run'});\n//#endregion SERVER PROPS\n"
                    + "//#region SERVER SCRIPT\nfunction run(){ var s = createSqlStatement(10); s.sql = 'select DATABASE() as D';"
                    + " s.execute(); s.next(); parameters.r.value = '' + s.D.value; }\n//#endregion SERVER SCRIPT\n");
        }
        WebClient other = new WebClient();
        other.login("web_dblogin", "secret");
        String run = "/rq/executeScript?node=" + (long) module;
        // The query reports the in-memory database named in the stored descriptor; two identical
        // runs check that it serves every run, not just the first.
        assertEquals("{\"parameters\":{\"2\":\"DBLOGIN\"}}", other.get(run).body());
        assertEquals("{\"parameters\":{\"2\":\"DBLOGIN\"}}", other.get(run).body());
        try (TestClient admin = TestClient.admin()) {
            admin.request(115, user, w -> {}); // the account with its logins is still written
        }
    }

    /** Posts the changes (each %d is the table id) to commitRecords. */
    private static HttpResponse<String> commit(String changes) throws Exception {
        // The changes are wrapped in one JSON array, so several comma-separated changes go in a
        // single request.
        return web.post("/rq/commitRecords", "[" + changes.replace("%d", String.valueOf((long) table)) + "]");
    }

    private static void ok(HttpResponse<String> r) {
        assertEquals(200, r.statusCode(), r.body());
    }

    /** The record id and NAME of the table's rows, with more request parameters. */
    private static String fetch(String parameters) throws Exception {
        HttpResponse<String> r = web.get("/rq/fetchRecords?node=" + (long) table + "&fields=-1,1" + parameters);
        // The status is checked here so that a failing request shows its body instead of a
        // misleading comparison.
        assertEquals(200, r.statusCode(), r.body());
        return r.body();
    }

    private static String q(String s) {
        // Used for both query values and path segments, so JSON brackets and quotes survive the
        // URL.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
