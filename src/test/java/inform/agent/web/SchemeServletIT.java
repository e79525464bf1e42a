/*
 * Sets up a user, two managed tables and a storage node whose tagged settings point at those
 * tables, all over the admin client port, then turns a draw.io diagram into stored scheme bytes
 * with request 566. Over HTTP, logged in as that user, it uploads those bytes to /rq/blobData and
 * commits record 7 of the schemes table with the returned reference in field 1. It then reads the
 * layer list of record 7 through the storage node and checks ETag revalidation. Last, it checks
 * the error replies for an out-of-range tile, a path with no tile part and a node that is not a
 * scheme storage node.
 */
package inform.agent.web;

import static org.junit.jupiter.api.Assertions.*;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.TestClient;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The layer list and map tiles of a scheme kept in a table blob, named through a scheme
 * storage node (52). A drawn tile needs a scheme saved by the designer (with the bounds of its
 * shapes), which nothing here makes.
 */
class SchemeServletIT {

    /**
     * A draw.io file with one rectangle vertex at 10,10, 100 wide and 50 high; cells 0 and 1 are
     * the root and the parent the vertex hangs from.
     */
    static final String DRAWIO = "<mxfile><diagram name='p'><mxGraphModel><root><mxCell id='0'/><mxCell id='1' parent='0'/>"
            + "<mxCell id='2' value='' style='rounded=0;' vertex='1' parent='1'><mxGeometry x='10' y='10' width='100' height='50' as='geometry'/>"
            + "</mxCell></root></mxGraphModel></diagram></mxfile>";

    @Test
    void layersAndTilesOfASchemeKeptInATable() throws Exception {
        // These are declared outside the try so the HTTP part can still address the nodes and send
        // the scheme after the admin client is closed.
        double storage, schemes;
        byte[] scheme;
        try (TestClient admin = TestClient.admin()) {
            WebClient.user(admin, "web_scheme", "secret", "salt0005");
            // Field 1 is the blob; the loop adds eight double fields F2..F9 with ids 2..9, written
            // as entries of the JavaScript array in the table DSL.
            StringBuilder shapeFields = new StringBuilder("{id:1, name:'SDATA', rawName:'SDATA', type:'blob'}");
            for (int id = 2; id <= 9; id++)
                shapeFields.append(",{id:").append(id).append(", name:'F").append(id).append("', rawName:'F").append(id).append("', type:'double'}");
            double shapes = table(admin, "web_shapes", shapeFields.toString());
            schemes = table(admin, "web_schemes",
                    "{id:1, name:'SBLOB', rawName:'SBLOB', type:'blob'},{id:2, name:'SDATE', rawName:'SDATE', type:'dateTime'}");
            ByteArrayOutputStream settings = new ByteArrayOutputStream();
            TaggedWriter w = new TaggedWriter(settings);
            w.putDouble(50, shapes);
            // Each tag from 52 to 60 gets tag - 51, so tag 52 holds 1 and tag 60 holds 9, the same
            // values as the field ids of the shapes table.
            for (int tag = 52; tag <= 60; tag++)
                w.putInt32(tag, tag - 51);
            w.putDouble(65, schemes);
            // Tags 66 and 80 hold 1 and 2, the ids of SBLOB and SDATE in the schemes table.
            w.putInt32(66, 1);
            w.putInt32(80, 2);
            w.flush();
            storage = WebClient.node(admin, 52, 0, "web_storage", settings.toByteArray());
            // a rectangle, imported from draw.io (566) into the stored form of a scheme
            ByteArrayOutputStream drawio = new ByteArrayOutputStream();
            // The writer is only replaced after the settings writer was flushed, so the settings
            // bytes are already complete.
            w = new TaggedWriter(drawio);
            w.putRaw(104, DRAWIO.getBytes(StandardCharsets.UTF_8));
            w.putInt32(105, 23);
            w.flush();
            List<byte[]> imported = admin.send(566, 0, drawio.toByteArray());
            assertNotNull(imported, () -> admin.requestError);
            // The import may reply in several parts; the last one is taken as the scheme, and the
            // assertNotNull above shows the request error if it failed.
            scheme = imported.get(imported.size() - 1);
        }
        WebClient web = new WebClient();
        web.login("web_scheme", "secret");
        // The reply body is spliced unquoted into the commit JSON below, so it must already be
        // JSON value text.
        String temp = web.http.send(HttpRequest.newBuilder(WebClient.uri("/rq/blobData"))
                .POST(HttpRequest.BodyPublishers.ofByteArray(scheme)).build(), HttpResponse.BodyHandlers.ofString()).body();
        // Ids are doubles, and the long cast keeps a trailing ".0" out of the JSON; record 7 is
        // the one the /7 paths below read.
        HttpResponse<String> r = web.post("/rq/commitRecords", "[[1,[" + (long) schemes + ",0,0],[[-1,7]],[[-1,7],[1," + temp + "]]]]");
        assertEquals(200, r.statusCode(), r.body());

        String layersConfig = "/scheme/layersConfig/" + (long) storage + "/7";
        HttpResponse<String> layers = web.get(layersConfig);
        assertTrue(layers.body().contains("{\"n\":\"1\",\"v\":true}"), layers.body());
        // Sending back the ETag of the first reply as If-None-Match gives 304; orElseThrow fails
        // the test if the reply had no ETag.
        assertEquals(304, web.get(layersConfig, "If-None-Match", layers.headers().firstValue("ETag").orElseThrow()).statusCode());

        // zoom 0 has one tile only
        HttpResponse<String> tile = web.get("/scheme/" + (long) storage + "/7/0s1s0");
        // Bad tile parameters are answered with status 500 and the message in the body.
        assertEquals(500, tile.statusCode());
        assertTrue(tile.body().contains("Запрос тайла с неверными параметрами"), tile.body());
        assertTrue(web.get("/scheme/" + (long) storage + "/7").body().contains("Неправильный путь к тайлу"));
        // The schemes table node is given where the storage node belongs, so the node type check
        // refuses it.
        assertTrue(web.get("/scheme/" + (long) schemes + "/7/0s0s0").body().contains("Неверный тип узла хранения схем"));
    }

    /**
     * Creates a type 12 node under 10 whose DSL lists the fields and names the table with the
     * upper-cased name; gives the node id.
     */
    private static double table(TestClient admin, String name, String fields) throws Exception {
        return WebClient.dslNode(admin, 12, 10, name, "//#region TABLE FIELDS\nconst fields = [" + fields
                + "];\n//#endregion TABLE FIELDS\n//#region TABLE PROPS\nconst table = { database: 10, rawName: '"
                + name.toUpperCase() + "', managedStructure: true };\n//#endregion TABLE PROPS\n");
    }
}
