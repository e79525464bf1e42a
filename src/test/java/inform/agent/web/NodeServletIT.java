/*
 * Checks how the web layer serves nodes according to their type. An admin client first creates a
 * user and one node of each kind, including raw content, query scripts, forms with encoded bands
 * and documents. A WebClient logged in as that user then requests them over HTTP. The assertions
 * cover status codes, bodies, conditional GET, inline form scripts, rendered documents, errors for
 * unsupported or unknown nodes, and which names the node list offers.
 */
package inform.agent.web;

import static org.junit.jupiter.api.Assertions.*;

import inform.agent.TestClient;
import inform.agent.db.TestData;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * Nodes rendered for the web by type (/node, /bdoc, the node list of /).
 */
class NodeServletIT {

    @Test
    void nodesAreServedByTheirType() throws Exception {
        // Declared outside the try so the ids stay usable after the admin client is closed.
        double user, raw, query, failing, form, tree, labels, doc, post, list, borders;
        try (TestClient admin = TestClient.admin()) {
            user = WebClient.user(admin, "web_nodes", "secret", "salt0002");
            raw = WebClient.node(admin, 14, 0, "web_raw", "raw text".getBytes());
            query = WebClient.node(admin, 56, 0, "web_query", WebClient.script("function run(){"
                    + " if (request.parameters.s) response.status = 201;"
                    + " response.write('hi'); response.write(request.parameters.a);"
                    + " response.write(request.user.name); response.write(request.pathInfo); }", w -> { }));
            failing = WebClient.node(admin, 56, 0, "web_failing", WebClient.script("function run(){ throw 'broken'; }", w -> { }));
            borders = WebClient.node(admin, 56, 0, "web_borders", WebClient.script("function run(){ var b = new Packages.inform.agent.web.utils.Borders(null);"
                    + " b.topColor = 255; response.write('' + b.topColor); }", w -> { }));
            post = WebClient.node(admin, 56, 0, "web_post", WebClient.script("function run(){"
                    + " response.headers['Content-Type'] = 'text/html; charset=UTF-8'; response.writeText(request.content.asString); }", w -> { }));
            form = WebClient.node(admin, 45, 0, "web_form", null);
            // a form whose band holds a tree (112) without a header
            tree = WebClient.node(admin, 45, 0, "web_tree", TestData.tags(f -> { f.putEmpty(0xE);
                    f.putRaw(202, TestData.tags(b -> { b.putInt32(1, 1); b.putInt32(2, 112); b.putInt32(3, 0); b.putRaw(202, new byte[0]); })); }));
            // a form whose band holds two labels (101) of default alignment
            labels = WebClient.node(admin, 45, 0, "web_labels", TestData.tags(f -> { f.putEmpty(0xE);
                    f.putRaw(202, TestData.tags(b -> { for (int id = 1; id <= 2; id++) { b.putInt32(1, id); b.putInt32(2, 101); b.putInt32(3, 0); b.putRaw(202, new byte[0]); } })); }));
            doc = WebClient.node(admin, 42, 0, "web_doc", null);
            list = WebClient.node(admin, 42, 0, "web_list", TestData.tags(d -> { d.putEmpty(1);
                d.putRaw(202, TestData.tags(i -> { i.putEmpty(7); i.putRaw(202, TestData.tags(m -> m.putEmpty(4))); })); }));
        }
        WebClient web = new WebClient();
        // The web session runs as web_nodes, which is why the query script writes that name as
        // request.user.name.
        web.login("web_nodes", "secret");

        HttpResponse<String> r = web.get("/node/" + (long) raw);
        assertEquals("raw text", r.body());
        String modified = r.headers().firstValue("Last-Modified").orElseThrow();
        // Sending back the Last-Modified value as If-Modified-Since must give 304 Not Modified.
        assertEquals(304, web.get("/node/" + (long) raw, "If-Modified-Since", modified).statusCode());

        r = web.get("/node/" + (long) query + "/sub/path?a=x");
        assertEquals(200, r.statusCode());
        // The four writes produce 'hi', the parameter a, the user name and the path after the node
        // id; the expected body shows consecutive writes joined by single spaces.
        assertEquals("hi x web_nodes /sub/path", r.body());
        // Any value of parameter s makes the script set status 201.
        assertEquals(201, web.get("/node/" + (long) query + "?s=1").statusCode());
        r = web.get("/node/" + (long) failing);
        // The thrown string turns into a 500 whose body carries the message.
        assertEquals(500, r.statusCode());
        assertTrue(r.body().contains("broken"), r.body());
        // a script sets the top colour of cell borders as it sets the others
        assertEquals("255", web.get("/node/" + (long) borders).body());
        // a body sent with no charset is read as text; text written to an HTML reply is escaped
        assertEquals("&lt;b&gt;", web.post("/node/" + (long) post, "<b>").body());

        assertTrue(web.get("/node/" + (long) form + "?$as_inline").body().contains("function form" + (long) form + "(args)"));
        r = web.get("/node/" + (long) tree + "?$as_inline");
        assertTrue(r.body().contains("<div class='grid tree' id='1'><table id='1' class='grid'></table>"), r.body());
        // both labels, the last one too, are aligned left
        r = web.get("/node/" + (long) labels + "?$as_inline");
        // Splitting with limit -1 keeps trailing empty parts, so parts minus one counts every
        // occurrence, including one at the very end. Two matches mean both labels are
        // left-aligned.
        assertEquals(2, r.body().split("Align.HORZ.LEFT", -1).length - 1, r.body());
        assertTrue(web.get("/node/" + (long) doc).body().contains("<title>web_doc</title>"));
        assertTrue(web.get("/bdoc/" + (long) doc).body().contains("<title>web_doc</title>"));
        // a list restarted without a list style opens a numbered list
        r = web.get("/bdoc/" + (long) list);
        assertTrue(r.body().contains("<ol start=\"1\"><li>"), r.body());

        r = web.get("/node/" + (long) user);
        // A user node has no web rendering, so the reply is 404 with an unsupported-type message.
        assertEquals(404, r.statusCode());
        assertTrue(r.body().contains("Неподдерживаемый тип узла"), r.body());
        // A path segment that names no node also gives 404.
        assertEquals(404, web.get("/node/web_no_such_ident").statusCode());

        // the node list holds the types a browser opens (14, 45, 56, 60)
        String nodes = web.get("/?nodes").body();
        for (String name : new String[] {"web_raw", "web_query", "web_failing", "web_form"})
            assertTrue(nodes.contains("\"" + name + "\""), nodes);
        // The document node (type 42) is absent from the list, even though /node and /bdoc render
        // it above.
        assertFalse(nodes.contains("web_doc"), nodes);
    }
}
