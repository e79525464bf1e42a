/*
 * Edits schemes with request 502 and reads them back with the other scheme requests, both in a
 * type 26 node and in a BLOB field addressed by a 20-byte location under tag 1. Each 502 carries
 * the client's revision under tag 11 plus commands written by command, and changes turns its
 * answer into rev N: followed by the changed ids, so revisions and transactions can be asserted as
 * strings. Stored content is also parsed with SchemesManager, and extra compares the tagged extra
 * data of two shapes byte for byte. One test launches its own agent in library mode.
 */
package inform.agent.schemes;

import static inform.agent.schemes.SchemeClient.*;
import static org.junit.jupiter.api.Assertions.*;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.TestAgent;
import inform.agent.TestClient;
import inform.agent.schemes.effects.Glow;
import inform.agent.schemes.effects.Reflection;
import inform.agent.schemes.effects.Shadow;
import inform.agent.schemes.effects.SoftEdges;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A scheme kept in a node (26) or in a table BLOB, edited with 502 and read with 509, 503,
 * 510, 517 and 561.
 */
class SchemeEditIT {

    /** The answer of a 502: the new revision, then the ids of the objects changed. */
    static String changes(byte[] result) throws Exception {
        // Tag 11 holds the revision as an int; every other item is an object id, a double printed
        // as a long, so 2.0 becomes 2.
        TaggedReader r = new TaggedReader(result);
        StringBuilder s = new StringBuilder();
        while (r.next())
            s.append(r.getCurrentTag() == 11 ? "rev " + r.getInt() + ":" : " " + (long) r.getDouble());
        return s.toString();
    }

    /** The extra data that a shape writes, its effects among them. */
    static byte[] extra(BaseGraphic shape) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(os);
        // Flushing first makes the returned bytes hold all of the shape's extra tagged data,
        // effects included.
        shape.writeExtraTagged(w);
        w.flush();
        return os.toByteArray();
    }

    @Test
    void aNodeSchemeIsEditedInTransactionsAndReadBack() throws Exception {
        try (SchemeClient c = new SchemeClient()) {
            double node = c.addNode(26, "scheme-edit");
            byte[] layer = layer(1).asBinary();
            assertEquals("rev 1: 1 2", changes(c.request(502, node, w -> {
                w.putInt32(11, 0);
                // Tags 6 and 7 open and close a transaction around the commands.
                w.putEmpty(6);
                command(w, 2, 1, 204, 0, 1, layer);
                command(w, 2, 2, 214, 0, 2, rect(2, 1, 10, 10, 50, 30).asBinary());
                w.putEmpty(7);
            })));
            // a transaction with one stale revision changes nothing; single commands stand alone
            byte[] wider = rect(2, 1, 10, 10, 70, 30).asBinary();
            // The stale second command drops the whole transaction, and the answer lists no ids
            // though the revision moves on to 2.
            assertEquals("rev 2:", changes(c.request(502, node, w -> {
                w.putInt32(11, 1);
                w.putEmpty(6);
                command(w, 3, 2, 214, 1, 2, wider);
                command(w, 4, 1, 204, 5, 1, null);
                w.putEmpty(7);
            })));
            // Without tags 6 and 7 the same commands apply one by one: the rectangle, id 2,
            // changes and only the stale command fails.
            assertEquals("rev 3: 2", changes(c.request(502, node, w -> {
                w.putInt32(11, 2);
                command(w, 3, 2, 214, 1, 2, wider);
                command(w, 4, 1, 204, 5, 1, null);
            })));
            // 503 gives the changes after the revision sent: after 2 the rectangle, after 3
            // nothing.
            assertEquals(List.of("Rectangle"), shapes(c.request(503, node, w -> w.putInt32(11, 2))));
            assertEquals(List.of(), shapes(c.request(503, node, w -> w.putInt32(11, 3))));

            assertTrue(new String(c.request(561, node, w -> w.putInt32(102, 2))).contains("d=\"M10 10 L70 10 L70 30 L10 30 Z\""));
            assertEquals(List.of("Rectangle"), shapes(c.request(509, node, w -> { })));
            TaggedReader size = new TaggedReader(c.request(510, node, w -> { }));
            size.next();
            // The first int in 510's answer equals the byte length of the content read with
            // request 10.
            assertEquals(c.request(10, node, w -> { }).length, size.getInt());
            TaggedReader ordered = new TaggedReader(c.request(517, node, w -> { }));
            assertTrue(ordered.getBoolean(16));

            // A transaction opened with tag 6 and never closed with tag 7 is refused with an error
            // about an unfinished transaction.
            assertNull(c.send(502, node, w -> { w.putInt32(11, 3); w.putEmpty(6); command(w, 4, 1, 204, 1, 1, null); }));
            assertTrue(c.error.startsWith("Незавершенная транзакция"), c.error);
            try (TestClient old = TestClient.admin()) {
                // A plain TestClient, unlike SchemeClient, gets an error asking for a newer client
                // version, even with an empty body.
                assertNull(old.send(502, node, new byte[0]));
                assertTrue(old.requestError.contains("обновить версию клиента"), old.requestError);
            }

            // a table with transparency and a line cap whose cell has transparent text, a rectangle
            // with effects and transparency by layer, an image bound to a node and a library insert
            // with an effect are stored and read back with them
            Table table = new Table();
            table.ID = 3;
            table.LayerID = 1;
            table.widths.add(20);
            table.heights.add(10);
            TableCell cell = new TableCell();
            cell.Lines.addLine("x");
            cell.TransparentText = 128;
            table.rows.add(new ArrayList<>(List.of(cell)));
            table.Transparent = 100;
            table.TransparentBorder = 50;
            table.LineCap = 2;
            Rectangle shaded = rect(4, 1, 0, 0, 10, 10);
            shaded.ReflectionEffect = new Reflection(30, 50, 1, 2);
            shaded.GlowEffect = new Glow(Color.RED, 2.5, 40);
            shaded.SoftEdgesEffect = new SoftEdges(1.5);
            shaded.ShadowEffect = Shadow.createPerspectiveShadow(Color.BLUE, 60, 80, 1, 45, 3, 200);
            shaded.TransparentByLayer = shaded.TransparentBorderByLayer = true;
            PhxImage image = new PhxImage();
            image.ID = 5;
            image.LayerID = 1;
            image.Node = 42;
            PhxGraphicInsert insert = new PhxGraphicInsert();
            insert.ID = 6;
            insert.LayerID = 1;
            insert.SoftEdgesEffect = new SoftEdges(2);
            double tableNode = c.addNode(26, "scheme-table-cell");
            c.request(502, tableNode, w -> {
                w.putInt32(11, 0);
                command(w, 2, 1, 204, 0, 1, layer);
                command(w, 2, 3, 233, 0, 2, table.asBinary());
                command(w, 2, 4, 214, 0, 3, shaded.asBinary());
                command(w, 2, 5, 218, 0, 4, image.asBinary());
                command(w, 2, 6, 207, 0, 5, insert.asBinary());
            });
            // The scheme read back with 509 is parsed and sorted; the casts below take SortShapes
            // as table, rectangle, image, insert.
            Scheme stored = SchemesManager.getScheme(0, c.request(509, tableNode, w -> { }), null, null);
            stored.parse(null, true);
            stored.sortObjects();
            Table tableBack = (Table) stored.SortShapes.get(0).BG;
            assertEquals(128, tableBack.rows.get(0).get(0).getTransparentText());
            assertEquals("100 50 2", tableBack.Transparent + " " + tableBack.TransparentBorder + " " + tableBack.LineCap);
            Rectangle shadedBack = (Rectangle) stored.SortShapes.get(1).BG;
            // Equal extra bytes mean the reflection, glow, soft edges and perspective shadow all
            // came back as written.
            assertArrayEquals(extra(shaded), extra(shadedBack));
            assertTrue(shadedBack.TransparentByLayer && shadedBack.TransparentBorderByLayer);
            assertEquals(42, ((PhxImage) stored.SortShapes.get(2).BG).Node);
            assertArrayEquals(extra(insert), extra(stored.SortShapes.get(3).BG));

            // dragging the table's right edge midpoint, then its top edge midpoint, keeps the other side
            tableBack.setVertex(5, 15, 0);
            tableBack.setVertex(4, 0, -7);
            assertEquals("25.0 x 12.0", tableBack.SideX + " x " + tableBack.SideY);
        }
    }

    @Test
    void aNodeSchemeGivesAnEmptyUpdateInLibraryMode() throws Exception {
        Path home = Files.createTempDirectory("agentLib");
        Process agent = TestAgent.launch(home, TestAgent.settings() + "\nlibraryMode=true\n");
        try (SchemeClient c = new SchemeClient(TestAgent.clientPort(home, agent))) {
            // In library mode, 503 for node 1 answers with an empty array.
            assertEquals(0, c.request(503, 1, w -> w.putInt32(11, 0)).length);
        } finally {
            agent.destroy();
        }
    }

    @Test
    void aSchemeInATableBlobIsEditedThroughItsLocation() throws Exception {
        try (SchemeClient c = new SchemeClient()) {
            // an internal table in the metabase (database id 2) with a BLOB field 1, and its record 77
            double table = c.addNode(12, "scheme-table");
            // The table's definition holds database id 2 under 151, the name SCHEME_EDIT_IT and
            // field 1, named SCHEME, with type 8.
            c.request(11, table, w -> {
                w.putEmpty(20);
                w.putDouble(151, 2);
                w.putAnsi(23, "SCHEME_EDIT_IT");
                w.putInt32(10, 1);
                w.putAnsi(11, "SCHEME");
                w.putInt32(12, 8);
            });
            // Request 32 on database 2 adds record 77 of the table with an empty BLOB under tag
            // 202.
            c.request(32, 2, w -> { w.putDouble(5, table); w.putDouble(2, 77); w.putRaw(202, new byte[0]); });
            // The 20 bytes are the table node id as a double, the record id 77 as a double and
            // field number 1 as an int, all little-endian.
            byte[] location = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).putDouble(table).putDouble(77).putInt(1).array();

            // With node id 0, tag 1 supplies the BLOB's location, and the answer has the same form
            // as for a node.
            assertEquals("rev 1: 1 2", changes(c.request(502, 0, w -> {
                w.putRaw(1, location);
                w.putInt32(11, 0);
                command(w, 2, 1, 204, 0, 1, layer(1).asBinary());
                command(w, 2, 2, 214, 0, 2, rect(2, 1, 10, 10, 50, 30).asBinary());
            })));
            assertEquals(List.of("Rectangle"), shapes(c.request(509, 0, w -> w.putRaw(1, location))));
            assertEquals(List.of("Rectangle"), shapes(c.request(503, 0, w -> { w.putRaw(1, location); w.putInt32(11, 0); })));
            // without settings (tag 49) after the location, the client's revision is still read
            assertEquals(List.of(), shapes(c.request(503, 0, w -> { w.putRaw(1, location); w.putInt32(11, 1); })));
            TaggedReader size = new TaggedReader(c.request(510, 0, w -> w.putRaw(1, location)));
            // For a BLOB the size comes under tag 15, and the check asks only that it be positive.
            assertTrue(size.getInt(15) > 0);
            assertTrue(new String(c.request(561, 0, w -> { w.putRaw(1, location); w.putInt32(102, 2); }))
                    .contains("viewBox=\"10 10 40.1563 20.1563\""));
        }
    }
}
