/*
 * Runs server modules against an admin test client and checks, through each module's string
 * result, how datasources, SQL statements, save, commit and rollback behave, plus a handful of
 * number and id functions. Each test creates a table or node with the shared helpers, builds
 * module source as a JavaScript string, often prefixed by COUNT, runs it with an empty argument
 * and compares the result text. Table ids come back as doubles and are cast to long before being
 * spliced into the script, so the script sees a whole number.
 */
package inform.agent.scripts;

import static inform.agent.scripts.Scripts.*;
import static org.junit.jupiter.api.Assertions.*;

import inform.agent.TestClient;

import org.junit.jupiter.api.Test;

/**
 * The runtime of a server module: datasources, SQL statements, save, commit and rollback (the
 * module is one transaction up to its next commit or rollback), and
 * the number and id functions of BaseServerSideExecutable.
 */
class ScriptRuntimeIT {

    /**
     * Counting helper prepended to module sources: it opens a statement on database 10, the same
     * database the big-number table declares, reads column C of the single row and closes the
     * statement before returning.
     */
    static final String COUNT = "function count(name) { var s = createSqlStatement(10); s.sql = 'select count(*) as C from ' + name;"
            + " s.execute(); s.next(); var c = s.C.value; s.close(); return c; }\n";

    @Test
    void moduleWritesThroughDatasourcesAndTransactions() throws Exception {
        try (TestClient client = TestClient.admin()) {
            double table = table(client, "runtime_rows", "{id:1, name:'NAME', rawName:'NAME', type:'string'}");
            // add appends one row and saves it. run commits 'kept', then adds 'dropped' and counts
            // inside the still-open transaction, which sees both rows. It rolls back and lists
            // what remains through a new datasource.
            double id = module(client, "runtime_writer", COUNT + "function add(name) { var ds = createDatasource(" + (long) table
                    + ", 0); ds.append(); ds.fieldByName('NAME').value = name; save(); }\n"
                    + "function run() { add('kept'); commitTransaction(); add('dropped'); var inside = count('RUNTIME_ROWS'); rollbackTransaction();"
                    + " var d = createDatasource(" + (long) table + ", 0); d.execute(); var names = []; while (d.next()) names.push(d.fieldByName('NAME').value);"
                    + " return inside + ' ' + names + ' ' + roundTo(1.256, -2) + ' ' + roundTo(1234, 2) + ' ' + Int(-2.7) + ' '"
                    + " + isNumberEquals(0.1 + 0.2, 0.3, 1e-9) + ' ' + /^[0-9A-F]{8}(-[0-9A-F]{4}){3}-[0-9A-F]{12}$/.test(createGuid()); }");
            // Trace: inside = 2 and the names are only 'kept' after the rollback. roundTo(1.256,
            // -2) keeps two decimals, giving 1.26, while roundTo(1234, 2) rounds to hundreds,
            // giving 1200. Int(-2.7) truncates toward zero, giving -2. 0.1 + 0.2 equals 0.3 within
            // 1e-9, and createGuid matches the uppercase 8-4-4-4-12 pattern.
            assertEquals("2 kept 1.26 1200 -2 true true", result(run(client, id, new byte[0])));
        }
    }

    @Test
    void savingLeavesCalculatedFieldsOutOfTheUpdate() throws Exception {
        try (TestClient client = TestClient.admin()) {
            String table = String.valueOf((long) table(client, "runtime_calc", "{id:1, name:'NAME', rawName:'NAME', type:'string'},"
                    + " {id:2, name:'NUM', rawName:'NUM', type:'integer'}, {id:3, name:'CALC', rawName:'CALC', type:'integer', kind:'calculated'}"));
            // The row is written with NAME 'a' and NUM 1. A second datasource sets NUM to 7 and
            // assigns the calculated CALC before saving, then saves again with only CALC changed.
            // A fresh datasource e reads back NAME + NUM, so "a7" shows that both saves went
            // through and the NUM update was kept.
            double id = module(client, "runtime_calc_writer", "function run() { var ds = createDatasource(" + table + ", 0); ds.append();"
                    + " ds.fieldByName('NAME').value = 'a'; ds.fieldByName('NUM').value = 1; save(); var d = createDatasource(" + table + ", 0);"
                    + " d.execute(); d.next(); d.fieldByName('NUM').value = 7; d.fieldByName('CALC').value = 5; save(); d.fieldByName('CALC').value = 6; save();"
                    + " var e = createDatasource(" + table + ", 0); e.execute(); e.next(); return e.fieldByName('NAME').value + e.fieldByName('NUM').value; }");
            assertEquals("a7", result(run(client, id, new byte[0])));
        }
    }

    @Test
    void digestOfANullFieldIsTheNullMarkerAlone() throws Exception {
        try (TestClient client = TestClient.admin()) {
            String table = String.valueOf((long) table(client, "runtime_digest", "{id:1, name:'NAME', rawName:'NAME', type:'string'},"
                    + " {id:2, name:'NUM', rawName:'NUM', type:'integer'}"));
            // Only NAME is assigned, so NUM stays NULL when the re-read field is fed to the
            // digest.
            double id = module(client, "runtime_digester", "function run() { var ds = createDatasource(" + table + ", 0); ds.append();"
                    + " ds.fieldByName('NAME').value = 'a'; save(); var d = createDatasource(" + table + ", 0); d.execute(); d.next();"
                    + " var m = Net.createMD5(); m.update(d.fieldByName('NUM')); m.finish(); return m.value; }");
            // as GetMD5 hashes a NULL: the MD5 of its three-byte marker only
            assertEquals("9fbd30f16e74ae3c6a6a2fcbf6e1e0ad", result(run(client, id, new byte[0])));
        }
    }

    @Test
    void compactedRowsCanNoLongerBeLocated() throws Exception {
        try (TestClient client = TestClient.admin()) {
            String table = String.valueOf((long) table(client, "runtime_compact", "{id:1, name:'NAME', rawName:'NAME', type:'string'}"));
            // recordID is read before markDelete and compact so the removed row's id is still
            // known. locateByID on that id must then report false, and the module returns
            // String(found).
            double id = module(client, "runtime_compacter", "function run() { var ds = createDatasource(" + table + ", 0); ds.append();"
                    + " ds.fieldByName('NAME').value = 'gone'; save(); var d = createDatasource(" + table + ", 0); d.forwardOnly = false;"
                    + " d.execute(); d.next(); var id = d.recordID; d.markDelete(); d.compact(); var found = d.locateByID(id); save(); return String(found); }");
            assertEquals("false", result(run(client, id, new byte[0])));
        }
    }

    @Test
    void aGeneratorTurnedBackOnFillsNewRowsAgain() throws Exception {
        try (TestClient client = TestClient.admin()) {
            // NUM has a maxValue generator, and isNull is sampled right after each append. The
            // generator fills the first row, leaves the second NULL while disabled and fills the
            // third again once re-enabled, giving "false,true,false".
            String table = String.valueOf((long) table(client, "runtime_generated", "{id:1, name:'NUM', rawName:'NUM', type:'integer', valueGenerator:{type:'maxValue'}}"));
            double id = module(client, "runtime_generator", "function run() { var ds = createDatasource(" + table + ", 0), f = ds.fieldByName('NUM'), o = [];"
                    + " ds.append(); o.push(f.isNull); f.generatorEnabled = false; ds.append(); o.push(f.isNull); f.generatorEnabled = true; ds.append(); o.push(f.isNull);"
                    + " save(); return o.join(','); }");
            assertEquals("false,true,false", result(run(client, id, new byte[0])));
        }
    }

    @Test
    void aQueryTakesTheLeastOfBigNumbersByValue() throws Exception {
        try (TestClient client = TestClient.admin()) {
            // an external table, made by SQL below: H2 has no managed column type for big numbers
            double table = node(client, 12, 10, "runtime_big", "//#region TABLE FIELDS\nconst fields = [{id:1, name:'ID', rawName:'ID', type:'integer', isPrimaryKey:true},"
                    + " {id:2, name:'NUM', rawName:'NUM', type:'bigNumber'}];\n//#endregion TABLE FIELDS\n"
                    + "//#region TABLE PROPS\nconst table = { database: 10, rawName: 'RUNTIME_BIG', kind: 1 };\n//#endregion TABLE PROPS\n");
            // a query returning ID where NUM < ('9', '10') as big numbers
            double query = client.request(2, 0, out -> { out.putInt32(2, 49); out.putAnsi(4, "runtime_big_below"); }).getDouble(1);
            // The query body goes out as request 11. The supplier hands client.requestError to
            // assertNotNull as its failure message.
            assertNotNull(client.send(11, query, tagged(q -> { q.putInt32(15, 0); q.putEmpty(2); q.putRaw(202, tagged(r -> {
                r.putInt32(1, 1); r.putEmpty(3); r.putDouble(151, table); r.putEmpty(17); r.putRaw(202, tagged(f -> f.putInt32(1, 1)));
                r.putEmpty(27); r.putRaw(202, tagged(c -> {
                    c.putInt32(1, 1); c.putRaw(202, tagged(t -> { t.putInt32(12, 1); t.putInt32(13, 2); }));
                    c.putInt32(1, 6); c.putRaw(202, tagged(t -> t.putInt32(4, 5)));
                    c.putInt32(1, 2); c.putRaw(202, tagged(t -> { t.putString(7, "9"); t.putString(7, "10"); t.putInt32(21, 12); }));
                }));
            })); })), () -> client.requestError);
            // The module creates and fills RUNTIME_BIG through SQL before opening the datasource
            // on it with the query. Rows (1, 5) and (2, 9) are inserted. By value the least of '9'
            // and '10' is 9, so only ID 1 passes NUM < 9. Compared as text, '10' would be the
            // least and both rows would pass, giving "1,2".
            double id = module(client, "runtime_big_reader", "function run() { var s = createSqlStatement(10); s.sql = 'create table RUNTIME_BIG (ID BIGINT PRIMARY KEY, NUM NUMERIC(40))';"
                    + " s.execute(); s.sql = 'insert into RUNTIME_BIG values (1, 5), (2, 9)'; s.execute(); s.close();"
                    + " var d = createDatasource(" + (long) table + ", " + (long) query + "); d.execute(); var o = []; while (d.next()) o.push(d.fieldByName('ID').value); return o.join(','); }");
            assertEquals("1", result(run(client, id, new byte[0])));
        }
    }

    @Test
    void unsavedChangesFailTheModuleAndAreNotWritten() throws Exception {
        try (TestClient client = TestClient.admin()) {
            double table = table(client, "runtime_unsaved", "{id:1, name:'NAME', rawName:'NAME', type:'string'}");
            // The appended row is modified but never saved before run returns.
            double id = module(client, "runtime_unsaved_writer", "function run() { var ds = createDatasource(" + (long) table
                    + ", 0); ds.append(); ds.fieldByName('NAME').value = 'lost'; return 1; }");
            // A failed module yields null from run, and the reason is left in client.requestError.
            assertNull(run(client, id, new byte[0]));
            assertTrue(client.requestError.startsWith("Имеются несохраненные модификации в модуле"), client.requestError);
            // A separate module counts the table afterwards; 0 rows shows the unsaved append was
            // discarded rather than written.
            assertEquals("0", result(run(client, module(client, "runtime_unsaved_count", COUNT + "function run() { return String(count('RUNTIME_UNSAVED')); }"), new byte[0])));
        }
    }
}
