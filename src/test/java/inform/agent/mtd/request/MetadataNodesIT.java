/*
 * Integration tests of metadata nodes through numbered requests on an admin TestClient. They cover
 * creating nodes under a folder and finding them by id, path, textual identifier and search. They
 * read and write content both raw and as DSL text, compile DSL into binary content and present it
 * back, and rename, copy, trash, restore and purge nodes. Each test makes its own nodes, named
 * with a per-run suffix, and later steps use ids returned by earlier ones. presentedBinary is
 * shared: it stores DSL in one node, copies that node's binary into a second, and returns the
 * second node's DSL, so an assertion on it checks that a property survives the binary round trip.
 */
package inform.agent.mtd.request;

import static inform.agent.mtd.request.Mtd.*;
import static org.junit.jupiter.api.Assertions.*;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.agent.TestClient;

import java.util.List;
import java.util.zip.Adler32;

import org.junit.jupiter.api.Test;

/** Reading nodes and their content; creating, changing and deleting nodes. */
class MetadataNodesIT {

    /**
     * The per-run suffix also ends textual identifiers such as Nodes_<suffix> and a table's
     * rawName, so reruns do not collide.
     */
    private static final String ID = Long.toString(System.nanoTime() % 1000000);

    @Test
    void nodesAreReadByIdPathIdentifierAndSearch() throws Exception {
        try (TestClient c = TestClient.admin()) {
            // Request 2, with type 0 under tag 2, a name under 4 and a textual identifier under
            // 13, gives the folder f, whose id is read from tag 1 of the answer.
            double f = c.request(2, 0, w -> { w.putInt32(2, 0); w.putAnsi(4, "Nodes " + ID); w.putAnsi(13, "Nodes_" + ID); }).getDouble(1);
            double s = add(c, 14, f, "needle" + ID);
            byte[] content = "hello nodes".getBytes();
            // Request 11 takes the raw bytes as body; requests 10, 107, 88 and 552 below read them
            // back.
            ok(c, 11, s, content);

            // Flags 1|2 = 3 under tag 22 ask for the path (tag 14) and the ancestor ids (tag 15, a
            // little-endian double array). For s directly under f, these are "/Nodes <suffix>" and
            // {0, f}.
            TaggedReader info = ok(c, 1, s, tagged(w -> w.putInt32(22, 1 | 2)));
            String path = null;
            double[] ids = null;
            while (info.next())
                switch (info.getCurrentTag()) {
                    case 14: path = info.getString(); break;
                    case 15: ids = LittleEndian.toDoubleArray(info.getRaw()); break;
                    default: info.skip();
                }
            assertEquals("/Nodes " + ID, path);
            assertArrayEquals(new double[] { 0, f }, ids);
            // f has one child. The int array {11} under tag 3 filters it out, since s was added
            // with 14.
            assertEquals(1, values(c, 5, f, new byte[0], 1).size());
            assertTrue(values(c, 5, f, tagged(w -> w.putRaw(3, LittleEndian.intArrayToBinary(new int[] { 11 }, 1))), 1).isEmpty());
            // s is found by f's textual identifier through request 18, and by its exact name
            // through request 37 with tag 4.
            assertEquals(f, number(c, 18, 0, tagged(w -> w.putAnsi(13, "Nodes_" + ID)), 1));
            assertEquals(s, number(c, 37, 0, tagged(w -> w.putAnsi(4, "needle" + ID)), 1));
            // The pattern "H.L+O NODES" under tag 56 matches the content "hello nodes" only if
            // case is ignored; empty tag 68 is set alongside it.
            assertEquals(s, number(c, 37, f, tagged(w -> { w.putRaw(56, "H.L+O NODES".getBytes()); w.putEmpty(68); }), 1));
            // Request 123 finds s under f given 6 under tag 1, the field list {14} under tag 2 and
            // 0x80000000 under tag 3.
            assertEquals(s, number(c, 123, f, tagged(w -> { w.putDouble(1, 6); w.putRaw(2, LittleEndian.intArrayToBinary(new int[] { 14 }, 1)); w.putInt32(3, 0x80000000); }), 1));

            // Requests 10 and 107 both return the stored content unchanged.
            assertArrayEquals(content, c.send(10, s, new byte[0]).get(0));
            assertArrayEquals(content, c.send(107, s, new byte[0]).get(0));
            // The Adler-32 value fits 32 bits, so the int cast keeps its bits. With the matching
            // checksum, request 88 gives one tag 5 value. With checksum 1, the Adler-32 of empty
            // data, it does not match and the content itself comes back under tag 2.
            Adler32 sum = new Adler32();
            sum.update(content);
            assertEquals(1, values(c, 88, s, tagged(w -> { w.putInt32(1, (int) sum.getValue()); w.putInt32(4, content.length); }), 5).size());
            assertArrayEquals(content, values(c, 88, s, tagged(w -> { w.putInt32(1, 1); w.putInt32(4, content.length); }), 2).get(0));

            // Request 552 batches reads, each a tag 1 int followed by a tag 5 id: 1 on s; 2 on s
            // with checksum and length; 4 on f; and 1 on the missing 4.5. The answer holds s's
            // content under tag 3, one value under 2, two under 6, and the not-found text for 4.5
            // under 7 in windows-1251.
            byte[] several = tagged(w -> { w.putInt32(1, 1); w.putDouble(5, s); w.putInt32(1, 2); w.putInt32(3, (int) sum.getValue());
                w.putInt32(4, content.length); w.putDouble(5, s); w.putInt32(1, 4); w.putDouble(5, f); w.putInt32(1, 1); w.putDouble(5, 4.5); });
            assertArrayEquals(content, values(c, 552, 0, several, 3).get(0));
            assertEquals(1, values(c, 552, 0, several, 2).size());
            assertEquals(2, values(c, 552, 0, several, 6).size());
            assertEquals("Узел [4.5] не найден", new String(values(c, 552, 0, several, 7).get(0), "windows-1251"));
        }
    }

    @Test
    void dslContentIsCompiledStoredAndPresented() throws Exception {
        try (TestClient c = TestClient.admin()) {
            double form = add(c, 11, 0, "Nodes form " + ID);
            // Request 571 gives a new type 11 node a default text with width 320. Request 573
            // stores the edited text, after which both 572 and 571 return it.
            String dsl = text(c, 571, form, new byte[0]);
            assertTrue(dsl.contains("width: 320"), dsl);
            ok(c, 573, form, dsl.replace("width: 320", "width: 512").getBytes("UTF-8"));
            assertTrue(text(c, 572, form, new byte[0]).contains("width: 512"));
            assertEquals(text(c, 572, form, new byte[0]), text(c, 571, form, new byte[0]));
            // Request 13 returns compiled binary that contains tag 150 and equals what 574
            // returns. Request 10 is refused on this node with the no-binary-content error.
            byte[] binary = c.send(13, form, new byte[0]).get(0);
            assertTrue(TaggedReader.containsTag(150, binary));
            assertArrayEquals(binary, c.send(574, form, new byte[0]).get(0));
            assertEquals("Узел не содержит бинарный контент", error(c, 10, form, new byte[0]));
            // A text with a syntax error (width with no value) is refused, and the stored width
            // 512 is still returned afterwards.
            assertTrue(error(c, 573, form, "//#region FORM\nconst form = MtdForm.form({ width: });\n//#endregion FORM\n".getBytes("UTF-8"))
                .startsWith("Ошибка в текстовом представлении формы"));
            assertTrue(text(c, 572, form, new byte[0]).contains("width: 512"));

            // A new type 15 node has an empty DSL text, while node 2 is refused because of its
            // type.
            assertEquals("", text(c, 571, add(c, 15, 0, "Nodes report " + ID), new byte[0]));
            assertEquals("DSL не поддерживается для данного типа узла", error(c, 571, 2, new byte[0]));

            double table = add(c, 12, 0, "Nodes table " + ID);
            // A type 12 node takes DSL in the TABLE FIELDS and TABLE PROPS regions. Request 575
            // then returns at least one tag 1 value for it, and on the form node it fails with its
            // root-table error.
            ok(c, 573, table, ("//#region TABLE FIELDS\nconst fields = [{ id: 1, name: \"NAME\", rawName: \"NAME\", type: \"string\", size: 40 }];\n"
                + "//#endregion TABLE FIELDS\n//#region TABLE PROPS\nconst table = { database: 10, kind: 0, rawName: \"NodesT" + ID + "\" };\n"
                + "//#endregion TABLE PROPS\n").getBytes("UTF-8"));
            assertTrue(text(c, 571, table, new byte[0]).contains("database: 10"));
            assertFalse(values(c, 575, table, new byte[0], 1).isEmpty());
            assertEquals("Отсутствует корневая таблица модели данных", error(c, 575, form, new byte[0]));
            // a format option cleared from its non-empty default
            String cleared = presentedBinary(c, 12, "Nodes format " + ID, "//#region TABLE FIELDS\nconst fields = [{ id: 1, name: \"N\", rawName: \"N\", type: \"string\", size: 40, "
                + "format: 1, formatOption: { minValue: \"\" } }];\n//#endregion TABLE FIELDS\n//#region TABLE PROPS\nconst table = { database: 10, kind: 2, rawName: \"\" };\n//#endregion TABLE PROPS\n");
            assertTrue(cleared.contains("minValue: \"\""), cleared);
        }
    }

    /** The DSL presentation (571) of a new node of the type holding the binary content (13) made from the DSL text. */
    static String presentedBinary(TestClient c, int type, String name, String dsl) throws Exception {
        // Both nodes go under root 0, and the copy's name gets " binary" appended. The copy
        // receives only the source's compiled binary (13) as its content (11), never the DSL text
        // itself.
        double source = add(c, type, 0, name);
        ok(c, 573, source, dsl.getBytes("UTF-8"));
        double copy = add(c, type, 0, name + " binary");
        ok(c, 11, copy, c.send(13, source, new byte[0]).get(0));
        return text(c, 571, copy, new byte[0]);
    }

    @Test
    void binaryContentKeepsWhatTheDslSaid() throws Exception {
        try (TestClient c = TestClient.admin()) {
            // This table, with string field 1 and field 2 of type 1, is the target the form,
            // search and relationship below refer to. Its double id is concatenated into the text,
            // so an id of 123 appears as 123.0.
            double related = add(c, 12, 0, "Nodes related " + ID);
            ok(c, 573, related, ("//#region TABLE FIELDS\nconst fields = [{ id: 1, name: \"A\", rawName: \"A\", type: \"string\", size: 40 }, { id: 2, name: \"B\", rawName: \"B\", type: 1 }];\n"
                + "//#endregion TABLE FIELDS\n//#region TABLE PROPS\nconst table = { database: 10, rawName: \"NodesR" + ID + "\" };\n//#endregion TABLE PROPS\n").getBytes("UTF-8"));
            // the associated form of a grid column
            String form = presentedBinary(c, 11, "Nodes grid " + ID, "//#region CONTROLS\nconst controls = [MtdForm.grid({ id: 2, width: 100, height: 100, "
                + "columns: [{ columnId: 1, caption: \"c\", assocForm: { node: " + related + ", control: 4 } }] })];\n//#endregion CONTROLS\n"
                + "//#region FORM\nconst form = MtdForm.form({ width: 320, height: 240 });\n//#endregion FORM\n");
            assertTrue(form.contains("assocForm"), form);
            // a field of an advanced search with neither aggregate nor expression
            String search = presentedBinary(c, 19, "Nodes search " + ID, "//#region SEARCH STRUCTURE\nconst search = MtdSearch.search({ kind: 1, rootEntry: { entryId: 1, node: "
                + related + " }, fields: [{fieldId: 1}, {fieldId: 2, aggregativeFunction: \"max\"}], databaseOptions: { oracle: { leading: [1] } } });\n"
                + "//#endregion SEARCH STRUCTURE\n");
            // The presented field 1 carries a comment with the name A of the field it points to,
            // and the oracle leading option must be kept.
            assertTrue(search.contains("{fieldId: 1/* [A]*/}"), search);
            assertTrue(search.contains("leading"), search);
            // the copied values of a relationship's fields
            String table = presentedBinary(c, 12, "Nodes relating " + ID, "//#region TABLE FIELDS\nconst fields = [{ id: 1, name: \"N\", rawName: \"N\", type: \"string\", size: 40 }];\n"
                + "//#endregion TABLE FIELDS\n//#region TABLE RELATIONSHIPS\nconst relationships = [{ id: 1, name: \"R\", relatedTable: " + related
                + ", relatedFields: [{ relatedField: 1, value: \"abc\" }, { relatedField: 2, value: 7 }] }];\n//#endregion TABLE RELATIONSHIPS\n"
                + "//#region TABLE PROPS\nconst table = { database: 10, kind: 2, rawName: \"\" };\n//#endregion TABLE PROPS\n");
            // Both a string value and a numeric value of the relationship's related fields must
            // come back.
            assertTrue(table.contains("value: \"abc\"") && table.contains("value: 7"), table);
            // the bounds of an index on a geometry field
            String geometry = presentedBinary(c, 12, "Nodes geometry " + ID, "//#region TABLE FIELDS\nconst fields = [{ id: 1, name: \"G\", rawName: \"G\", type: \"geometry\" }];\n"
                + "//#endregion TABLE FIELDS\n//#region TABLE INDEXES\nconst indexes = [{ id: 1, fields: [1], min1stDim: 5 }];\n//#endregion TABLE INDEXES\n"
                + "//#region TABLE PROPS\nconst table = { database: 10, kind: 2, rawName: \"\" };\n//#endregion TABLE PROPS\n");
            assertTrue(geometry.contains("min1stDim: 5"), geometry);
        }
    }

    @Test
    void formPropertiesSurviveStoringAndLoading() throws Exception {
        try (TestClient c = TestClient.admin()) {
            // The form has components and controls of several kinds. Its binary from 574 becomes
            // the content of a second node, whose DSL must keep every property listed below.
            double form = add(c, 11, 0, "Nodes stored " + ID);
            ok(c, 573, form, ("//#region COMPONENTS\nconst components = [MtdForm.agreement({ name: \"a1\", onAgree: \"agreed\" }),\n"
                + "MtdForm.formLauncher({ name: \"l1\", action: 3, customAction: { caption: \"custom\" }, standalone: true })];\n//#endregion COMPONENTS\n"
                + "//#region CONTROLS\nconst controls = [MtdForm.panel({ name: \"p1\", autoSize: true, anchors: \"right, bottom\" }), MtdForm.pages({ name: \"pg1\", tabOrder: 4 }),\n"
                + "MtdForm.grid({ name: \"g1\", lockedColumns: 2 }), MtdForm.scheme({ name: \"s1\", onSchemeExport: \"exported\" }),\n"
                + "MtdForm.diagram({ name: \"d1\", diagramLegend: { legendFont: { name: \"Arial\" } }, diagramSerie: { seriesLineHeight: 2.5, extraDatasourceID: 5 } }),\n"
                + "MtdForm.edit({ name: \"e1\", selFormNodeID: 7, dataType: 4, dataformatID: 452, formatOption: { stringCase: 0 } })];\n"
                + "//#endregion CONTROLS\n//#region FORM\nconst form = MtdForm.form({ width: 320 });\n//#endregion FORM\n").getBytes("UTF-8"));
            double copy = add(c, 11, 0, "Nodes loaded " + ID);
            ok(c, 11, copy, c.send(574, form, new byte[0]).get(0));
            String dsl = text(c, 571, copy, new byte[0]);
            // anchors, given as the text "right, bottom", comes back as the number 0xc.
            for (String kept : new String[] { "autoSize: true", "tabOrder: 4", "lockedColumns: 2", "onSchemeExport: \"exported\"",
                    "seriesLineHeight: 2.5", "extraDatasourceID: 5", "onAgree: \"agreed\"", "caption: \"custom\"", "standalone: true",
                    "anchors: 0xc", "selFormNodeID: 7" })
                assertTrue(dsl.contains(kept), kept + " in " + dsl);
            // pointType and genitive were never given and must not appear in the output.
            assertFalse(dsl.contains("pointType"), dsl);
            assertFalse(dsl.contains("genitive"), dsl);

            double legacy = add(c, 11, 0, "Nodes legacy " + ID);
            // Content with only an empty tag 150 and script text under tag 17 still presents that
            // script in its DSL.
            ok(c, 11, legacy, tagged(w -> { w.putEmpty(150); w.putString(17, "function legacy() {}"); }));
            assertTrue(text(c, 571, legacy, new byte[0]).contains("function legacy() {}"));
        }
    }

    @Test
    void nodesAreCreatedChangedCopiedDeletedAndRestored() throws Exception {
        try (TestClient c = TestClient.admin()) {
            // The folder f has type 0 and sits under root 0.
            double f = add(c, 0, 0, "Changes " + ID);
            double s = add(c, 14, f, "s");
            ok(c, 11, s, "v1".getBytes());
            // A second sibling named s is given the name s(1), read under tag 4 of request 1.
            assertEquals("s(1)", new String(values(c, 1, add(c, 14, f, "s"), new byte[0], 4).get(0)));
            ok(c, 4, s, tagged(w -> w.putAnsi(4, "renamed")));
            assertEquals("renamed", new String(values(c, 1, s, new byte[0], 4).get(0)));

            // Request 6 copies f to parent 0 under a new name, with 0x20 under tag 22. The copy
            // has two children, s and s(1), and its parent is 0.
            double copy = number(c, 6, f, tagged(w -> { w.putDouble(3, 0); w.putAnsi(4, "Changes copy " + ID); w.putInt32(22, 0x20); }), 1);
            List<byte[]> children = values(c, 5, copy, new byte[0], 1);
            assertEquals(2, children.size());
            assertEquals(0, parent(c, copy));

            // Request 3 puts s under node 1 and request 8 returns it to f. After two more 3
            // requests, the first operation-3 history entry gives the record that request 94
            // restores under f, with content v1 intact.
            ok(c, 3, s, new byte[0]);
            assertEquals(1, parent(c, s));
            ok(c, 8, s, new byte[0]);
            assertEquals(f, parent(c, s));
            ok(c, 3, s, new byte[0]);
            ok(c, 3, s, new byte[0]);
            TaggedReader history = ok(c, 93, s, tagged(w -> w.putInt32(3, 3)));
            // Only the first frame of the answer is read.
            history.next();
            double deleted = new TaggedReader(history.getRaw()).getDouble(4);
            ok(c, 94, 0, tagged(w -> { w.putDouble(3, f); w.putDouble(53, deleted); }));
            assertEquals(f, parent(c, s));
            assertArrayEquals("v1".getBytes(), c.send(10, s, new byte[0]).get(0));
            double t = add(c, 14, f, "t");
            ok(c, 3, t, new byte[0]);
            ok(c, 3, t, new byte[0]);
            // t is handled the same way, but read through values at tag 202 and restored under
            // copy rather than its old parent f.
            double tDeleted = new TaggedReader(values(c, 93, t, tagged(w -> w.putInt32(3, 3)), 202).get(0)).getDouble(4);
            ok(c, 94, 0, tagged(w -> { w.putDouble(3, copy); w.putDouble(53, tDeleted); }));
            assertEquals(copy, parent(c, t));
            // moved and renamed in one request: the stored record (copied into the history) has the new name
            double m = add(c, 14, f, "m");
            ok(c, 4, m, tagged(w -> { w.putDouble(3, copy); w.putAnsi(4, "moved"); }));
            double moved = new TaggedReader(values(c, 93, m, new byte[0], 202).get(0)).getDouble(4);
            assertEquals("moved", new String(values(c, 95, 0, tagged(w -> w.putDouble(53, moved)), 4).get(0)));

            // the trash taken from a pex keeps the restore target of a node it moves back into the trash
            double x = add(c, 14, f, "x");
            ok(c, 3, x, new byte[0]);
            // Request 66 on node 1 saves its state under tag 2 while x is in it. x is then
            // restored and moved under copy. Writing the saved state back with 67 puts x in node 1
            // again, and 8 returns it to f, its parent when trashed, not to copy.
            byte[] trash = values(c, 66, 1, new byte[0], 2).get(0);
            ok(c, 8, x, new byte[0]);
            ok(c, 4, x, tagged(w -> w.putDouble(3, copy)));
            ok(c, 67, 1, tagged(w -> w.putRaw(2, trash)));
            assertEquals(1, parent(c, x));
            ok(c, 8, x, new byte[0]);
            assertEquals(f, parent(c, x));

            // After copy is trashed, request 7 on 0 leaves node 1 with no children.
            ok(c, 3, copy, new byte[0]);
            assertEquals(1, parent(c, copy));
            ok(c, 7, 0, new byte[0]);
            assertTrue(values(c, 5, 1, new byte[0], 1).isEmpty());
        }
    }

    @Test
    void wrongRequestsAreRefused() throws Exception {
        try (TestClient c = TestClient.admin()) {
            double f = add(c, 0, 0, "Changes refused " + ID);
            // Each wrong request must fail with exactly its text. Only for restoring an undeleted
            // node is just the ending checked.
            assertEquals("Узел не найден", error(c, 1, 4.5, new byte[0]));
            assertEquals("Узел с таким id уже существует", error(c, 2, 0, tagged(w -> { w.putDouble(1, f); w.putInt32(2, 0); })));
            assertEquals("Узел [4.5] не найден", error(c, 2, 0, tagged(w -> { w.putInt32(2, 0); w.putDouble(3, 4.5); })));
            assertEquals("Не задано имя узла", error(c, 6, f, new byte[0]));
            assertTrue(error(c, 8, f, new byte[0]).endsWith("не был удален."));
            assertEquals("Не указан родительский узел для восстанавливаемого узла", error(c, 94, 0, tagged(w -> w.putDouble(53, 1))));
            assertEquals("Узел с идентификатором \"Changes_none\" не найден", error(c, 18, 0, tagged(w -> w.putAnsi(13, "Changes_none"))));
        }
    }
}
