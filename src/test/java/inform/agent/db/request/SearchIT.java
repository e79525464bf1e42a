/*
 * Integration tests of search nodes (type 19) whose DSL text names a root table and the conditions
 * on its fields. Once the DSL is stored, request 13 returns the search content, and other requests
 * take it under tag 14 to give SQL, a query plan, rows, views, and updates or deletes of the rows
 * found. The last test runs an SQL script, a table function read through a virtual table, a trace
 * and request 542. searchDsl, search and dateRows build the DSL texts and search nodes that the
 * tests share.
 */
package inform.agent.db.request;

import static inform.agent.db.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import inform.adt.DateTime;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.TestClient;
import inform.agent.web.WebClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Searches (node type 19, DSL text) and SQL.
 */
class SearchIT {

    @Test
    void searchGivesItsSqlRowsAndUpdatesAndDeletesByIt() throws Exception {
        try (TestClient client = TestClient.admin()) {
            double db = node(client, 10, "SearchDb");
            double table = table(client, db, "TQ_ROWS", "{id:1, rawName:\"NAME\", type:3, size:40}, {id:2, rawName:\"NUM\", type:1}");
            assertNull(commit(client, db, w -> {
                w.putDouble(5, table);
                append(w, 1, f -> { f.putInt32(4, 1); f.putAnsi(13, "alpha"); f.putInt32(4, 2); f.putInt32(11, 7); });
                append(w, 2, f -> { f.putInt32(4, 1); f.putAnsi(13, "beta"); f.putInt32(4, 2); f.putInt32(11, 8); });
            }));
            double search = search(client, table, "TQ_ALPHA", "alpha");
            // The first part of the search node's content is the value later requests send under
            // tag 14.
            byte[] content = client.send(13, search, new byte[0]).get(0);

            String sql = client.request(562, 0, w -> { w.putDouble(5, table); w.putInt32(53, 1); w.putRaw(14, content); }).getAnsi(25);
            // Request 562 gives the SQL with a placeholder and lower-case names. Request 36 with
            // tag 30 gives it with the literal inlined and the names in upper case.
            assertTrue(sql.contains("where t1.name = ?"), sql);
            assertEquals("select T1.ID,T1.NAME,T1.NUM from TQ_ROWS T1 where T1.NAME = 'alpha'",
                    client.request(36, 0, w -> { w.putDouble(5, table); w.putRaw(14, content); w.putEmpty(30); }).getAnsi(25));
            TaggedReader explained = client.request(36, 0, w -> { w.putDouble(5, table); w.putRaw(14, content); w.putEmpty(37); });
            // The SQL text under tag 25 is read first, to move on to the query plan under tag 37.
            explained.getAnsi(25);
            assertTrue(new String(explained.getRaw(37), TaggedWriter.ANSI).contains("PUBLIC.TQ_ROWS"));

            // Only row 1 has NAME alpha.
            assertEquals(Set.of(1.0), rows(client, table, w -> { w.putDouble(31, search); w.putRaw(14, content); }).keySet());
            TaggedReader found = client.request(83, 0, w -> { w.putDouble(5, table); w.putRaw(14, content); });
            // Tag 6 is read and dropped. The row text under tag 7 holds alpha, and no tags follow
            // it.
            found.getRaw(6);
            assertTrue(new String(found.getRaw(7), TaggedWriter.ANSI).contains("alpha"));
            assertFalse(found.next());
            assertNotNull(client.request(102, search, w -> { }));
            // a view (table kind 3) made by the search
            String view = client.request(101, table, w -> { w.putInt32(27, 3); w.putAnsi(23, "TQ_VIEW"); w.putEmpty(61); w.putRaw(202, content); }).getAnsi(25);
            // Request 101 with kind 3 returns CREATE VIEW text whose select has the search's
            // literal inlined.
            assertTrue(view.startsWith("CREATE VIEW TQ_VIEW AS\r\nselect") && view.contains("'alpha'"), view);

            // a user denied changing and deleting the table's data can do neither by the search
            double user = WebClient.user(client, "searchuser", "pw", "salt0005");
            // Request 4 stores an access entry for the new user on the table. The denied requests
            // below show that the user may neither change nor delete data.
            assertNotNull(client.request(4, table, w -> w.putRaw(5, le(-1.0, -1, 0, user, 0, 0x01800000))));
            try (TestClient denied = new TestClient("searchuser", "pw")) {
                // Request 80 with tag 1 set to 2 is an update by search: tag 5 holds the
                // assignments, here 70 into field 2. With tag 1 set to 1, the same request
                // deletes.
                assertNull(denied.send(80, 0, tags(w -> { w.putInt32(1, 2); w.putDouble(2, search); w.putRaw(5, tags(v -> { v.putInt32(1, 2); v.putInt32(4, 70); })); })));
                assertTrue(denied.requestError.startsWith("Вам запрещено изменение данных"), denied.requestError);
                assertNull(denied.send(80, 0, tags(w -> { w.putInt32(1, 1); w.putDouble(2, search); })));
                assertTrue(denied.requestError.startsWith("Вам запрещено удаление данных"), denied.requestError);
            }

            // update and delete the rows the search finds
            assertEquals(1, client.request(80, 0, w -> { w.putInt32(1, 2); w.putDouble(2, search); w.putRaw(5, tags(v -> { v.putInt32(1, 2); v.putInt32(4, 70); })); }).getInt(7));
            // The update counted 1 row under tag 7, so row 1's NUM went from 7 to 70 and row 2
            // keeps 8. The distinct values read back are 8 and 70.
            TaggedReader nums = client.request(34, table, w -> { w.putDouble(1, table); w.putInt32(2, 2); w.putInt32(9, 0); });
            nums.getInt(3);
            assertEquals(List.of(8, 70), List.of(nums.getInt(5), nums.getInt(5)));
            // NUM - - -3: no two minus signs may make an SQL line comment
            byte[] minusMinus = tags(e -> {
                e.putInt32(1, 1); e.putRaw(202, tags(t -> t.putInt32(13, 2)));
                e.putInt32(1, 6); e.putRaw(202, tags(t -> t.putInt32(4, 1)));
                e.putInt32(1, 6); e.putRaw(202, tags(t -> t.putInt32(4, 1)));
                e.putInt32(1, 6); e.putRaw(202, tags(t -> t.putInt32(4, 1)));
                e.putInt32(1, 2); e.putRaw(202, tags(t -> t.putDouble(17, 3)));
            });
            TaggedReader computed = client.request(34, table, w -> { w.putDouble(1, table); w.putInt32(2, 2); w.putRaw(52, minusMinus); w.putInt32(9, 0); });
            List<Double> values = new ArrayList<>();
            // Values come under tag 5 as ints or under tag 6 as doubles. Both are collected as
            // doubles, and other tags are skipped.
            while (computed.next())
                if (computed.getCurrentTag() == 5 || computed.getCurrentTag() == 6)
                    values.add(computed.getCurrentTag() == 5 ? computed.getInt() : computed.getDouble());
                else
                    computed.skip();
            // Three minus signs act as one subtraction and two negations, which nets to NUM - 3: 8
            // gives 5 and 70 gives 67.
            assertEquals(List.of(5.0, 67.0), values);
            // NAME was not changed by the update, so the search still finds row 1 and deletes it,
            // leaving only row 2.
            assertEquals(1, client.request(80, 0, w -> { w.putInt32(1, 1); w.putDouble(2, search); }).getInt(7));
            assertEquals(Set.of(2.0), rows(client, table).keySet());

            // a search on a field the table does not have
            double broken = node(client, 19, "TQ_BROKEN");
            // The DSL with field 9 is stored without error, but request 102 on it fails. On the
            // valid search, request 102 succeeded.
            assertNull(dsl(client, broken, searchDsl(table, "alpha").replace("field: 1", "field: 9")));
            assertNull(client.send(102, broken, new byte[0]));
            assertNotNull(client.requestError);
            // a search cannot be turned into a query here
            assertNull(client.send(125, 0, tags(w -> { w.putDouble(1, search); w.putDouble(2, broken); })));
            assertTrue(client.requestError.startsWith("Преобразование поиска в запрос не поддерживается"), client.requestError);

            // a search in a tree (PARENT refers to the row above) with no conditions block
            double tree = table(client, db, "TQ_TREE", "{id:1, rawName:\"NAME\", type:3, size:40}, {id:2, rawName:\"PARENT\", type:1}");
            assertNull(commit(client, db, w -> {
                w.putDouble(5, tree);
                append(w, 1, f -> { f.putInt32(4, 1); f.putAnsi(13, "root"); });
                append(w, 2, f -> { f.putInt32(4, 1); f.putAnsi(13, "leaf"); f.putInt32(4, 2); f.putInt32(11, 1); });
            }));
            TaggedReader paths = client.request(541, 0, w -> {
                // Row 2 in the tree refers to row 1 through PARENT, and row 1 has no parent.
                w.putRaw(2, tags(d -> { d.putInt32(1, 1); d.putDouble(2, tree); d.putRaw(4, tags(p -> { p.putRaw(1, le(2, 1)); p.putInt32(32, 1); })); }));
                w.putRaw(4, le(1.0));
            });
            List<Integer> sizes = new ArrayList<>();
            while (paths.next())
                if (paths.getCurrentTag() == 1)
                    sizes.add(paths.getRaw().length);
                else
                    paths.skip();
            sizes.sort(null);
            // Each tag-1 path is 8 bytes per step: one path has one 8-byte value and the other
            // two. Sorting makes the check independent of reply order.
            assertEquals(List.of(8, 16), sizes);

            // a date parameter (the day 10.03.2024, or its month with modificator МГ) left of > and >=
            double dates = table(client, db, "TQ_DATES", "{id:1, rawName:\"D\", type:4}");
            assertNull(commit(client, db, w -> {
                w.putDouble(5, dates);
                append(w, 1, f -> { f.putInt32(4, 1); f.putDouble(14, DateTime.create(2024, 2, 20)); });
                append(w, 2, f -> { f.putInt32(4, 1); f.putDouble(14, DateTime.create(2024, 3, 10) + 0.5); });
                // Row 1 is 20 Feb, row 2 is noon on 10 Mar and row 3 is 1 Apr, all in 2024.
                append(w, 3, f -> { f.putInt32(4, 1); f.putDouble(14, DateTime.create(2024, 4, 1)); });
            }));
            assertEquals(Set.of(1.0), dateRows(client, dates, "TQ_DAY_MORE", ">", ""));
            // With the day 10.03.2024, > keeps only row 1. >= adds row 2 even though its time is
            // noon, so the comparison takes the whole day. Row 3 comes later and is never found.
            assertEquals(Set.of(1.0, 2.0), dateRows(client, dates, "TQ_DAY_MORE_EQUAL", ">=", ""));
            assertEquals(Set.of(1.0), dateRows(client, dates, "TQ_MONTH_MORE", ">", ", modificator: \"МГ\""));
            // With the month modificator, the parameter stands for March: > keeps February's row
            // 1, >= adds March's row 2, and April's row 3 is left out.
            assertEquals(Set.of(1.0, 2.0), dateRows(client, dates, "TQ_MONTH_MORE_EQUAL", ">=", ", modificator: \"МГ\""));
        }
    }

    @Test
    void sqlScriptStoredProcedureTraceAndMonitor() throws Exception {
        try (TestClient client = TestClient.admin()) {
            double db = node(client, 10, "SearchDb2");
            double table = table(client, db, "TQ_SCRIPT", "{id:1, rawName:\"NAME\", type:3, size:40}");
            assertNull(commit(client, db, w -> { w.putDouble(5, table); append(w, 1, f -> { f.putInt32(4, 1); f.putAnsi(13, "scripted"); }); }));
            // Request 99 runs the SQL text under tag 1 against the database under tag 151, and the
            // reply holds the selected NAME.
            byte[] result = client.send(99, 0, tags(w -> { w.putAnsi(1, "select NAME from TQ_SCRIPT"); w.putEmpty(3); w.putDouble(151, db); })).get(0);
            assertTrue(new String(result, TaggedWriter.ANSI).contains("scripted"));

            // H2's table function SYSTEM_RANGE(2, 4) read through a virtual table of one field X
            double range = node(client, 12, "TQ_RANGE");
            // The range node is given kind 2 in place of an empty rawName, which makes it a
            // virtual table with one field X.
            assertNull(dsl(client, range, tableDsl(db, "", "{id:1, rawName:\"X\", type:1}").replace("rawName: \"\"", "kind: 2")));
            TaggedReader called = client.request(28, db, w -> { w.putAnsi(1, "SYSTEM_RANGE"); w.putDouble(9, range);
                // The two arguments are the ints 2 and 4, each under tag 11 after a tag 16 marker.
                w.putInt32(16, 1); w.putInt32(11, 2); w.putInt32(16, 1); w.putInt32(11, 4); });
            called.getRaw(6);
            java.nio.ByteBuffer values = java.nio.ByteBuffer.wrap(called.getRaw(7)).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            // Tag 6 is skipped. Tag 7 holds the rows little-endian, 12 bytes apart with the value
            // 4 bytes into each, so offsets 4, 16 and 28 give 2, 3 and 4.
            assertEquals(List.of(2.0, 3.0, 4.0), List.of(values.getDouble(4), values.getDouble(16), values.getDouble(28)));

            assertNotNull(client.request(533, 0, w -> w.putBool(1, true)));
            rows(client, table);
            // The trace is started with true, collects the SQL of the rows() read, and is stopped
            // with false. The stop returns the traced strings under tag 2.
            List<String> traced = strings(client.request(533, 0, w -> w.putBool(1, false)), 2);
            assertTrue(traced.toString().contains("TQ_SCRIPT"), traced.toString());
            assertNotNull(client.request(542, 0, w -> { }));
        }
    }

    static String searchDsl(double table, String name) {
        // Root entry 1 is the table, with one condition: field 1 equals the given text. The
        // broken-search test replaces the exact substring field: 1 in this text.
        return "//#region SEARCH STRUCTURE\nconst search = MtdSearch.search({ rootEntry: { entryId: 1, node: " + table
                + " }, where: [{left: {entry: 1, field: 1}, compare: \"=\", right: {valueString: \"" + name + "\"}}] });\n//#endregion SEARCH STRUCTURE\n";
    }

    /** The rows of the table found by "date parameter cmp D", the parameter in format DDMMYYYY. */
    static Set<Double> dateRows(TestClient client, double table, String node, String cmp, String more) throws Exception {
        double search = node(client, 19, node);
        // The parameter is on the left and D on the right. The text in more is placed right after
        // the operator, so it can add a modificator.
        assertNull(dsl(client, search, "//#region PARAMETERS\nconst parameters = [MtdSearch.parameter({id:1, name:'d', dataType:'dateTime', format:'DDMMYYYY', values:['10.03.2024']})];\n//#endregion PARAMETERS\n"
                + "//#region SEARCH STRUCTURE\nconst search = MtdSearch.search({ rootEntry: { entryId: 1, node: " + table
                + " }, where: [{left: {parameter: 1}, compare: \"" + cmp + "\"" + more + ", right: {entry: 1, field: 1}}] });\n//#endregion SEARCH STRUCTURE\n"));
        byte[] content = client.send(13, search, new byte[0]).get(0);
        return rows(client, table, w -> { w.putDouble(31, search); w.putRaw(14, content); }).keySet();
    }

    static double search(TestClient client, double table, String node, String name) throws Exception {
        // Creates a type-19 node and stores in it the DSL that finds rows whose field 1 equals
        // name. The DSL call must give null, meaning it was accepted.
        double id = node(client, 19, node);
        assertNull(dsl(client, id, searchDsl(table, name)));
        return id;
    }
}
