/*
 * Tests schema requests against the H2 metabase through an admin client, using TestData helpers to
 * create database and table nodes and to change table metadata through DSL text. Each test makes
 * its own database node and table names (SchemaDb, SchemaDb2, SchemaDb3). The first test follows
 * one table through creation, alteration, an external mirror, a column drop and a physical drop.
 * The others check refusals, named connection configurations, audit tables, JDBC drivers and
 * cross-server compatibility. A refused request is checked through send returning null and the
 * message left in requestError.
 */
package inform.agent.db.request;

import static inform.agent.db.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import inform.adt.taggedio.TaggedReader;
import inform.agent.TestAgent;
import inform.agent.TestClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Set;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Database connections and the physical schema of the tables (a database node with no
 * content stands for the metabase, H2 here).
 */
class SchemaIT {

    @Test
    void tableNodeCreatesRestructuresDescribesAndDropsItsPhysicalTable() throws Exception {
        try (TestClient client = TestClient.admin()) {
            double db = node(client, 10, "SchemaDb");
            // Only NAME is declared, yet ID appears among the columns below, so the agent adds the
            // ID column to the physical table itself.
            double table = table(client, db, "TS_ONE", "{id:1, rawName:\"NAME\", type:3, size:40}");
            assertTrue(tables(client).contains("TS_ONE"));
            // H2 2.x lists its INFORMATION_SCHEMA tables as base tables too: they are not ours
            assertFalse(tables(client).contains("INDEX_COLUMNS"));

            // Request 21 on the database answers -1 under tag 1.
            TaggedReader props = client.request(21, db, w -> { });
            assertEquals(-1, props.getInt(1));
            assertNotNull(client.request(20, 0, w -> { }));
            assertEquals(Set.of("ID", "NAME"), columns(client, db));
            // Request 536 lists TS_ONE's indices; before any index is declared, only ID appears,
            // under tag 99.
            assertEquals(List.of("ID"), strings(client.request(536, db, w -> w.putAnsi(23, "TS_ONE")), 99));
            assertTrue(strings(client.request(136, table, w -> { }), 25).get(0).startsWith("CREATE TABLE TS_ONE"));
            // Right after creation the physical table matches its metadata, so request 87 reports
            // exactly that one line.
            assertEquals(List.of("физическое представление соответствует метаданным"), strings(client.request(87, table, w -> { }), 1));

            // a new field and an index change the table and its indices
            assertNull(dsl(client, table, tableDsl(db, "TS_ONE", "{id:1, rawName:\"NAME\", type:3, size:40}, {id:2, rawName:\"NUM\", type:1}")
                    .replace("//#region TABLE PROPS", "//#region TABLE INDEXES\nconst indexes = [{id: 1, rawName: \"TS_ONE_NUM\", fields: [2]}];\n//#endregion TABLE INDEXES\n//#region TABLE PROPS")));
            assertEquals(Set.of("ID", "NAME", "NUM"), columns(client, db));
            assertTrue(strings(client.request(536, db, w -> w.putAnsi(23, "TS_ONE")), 5).contains("TS_ONE_NUM"));
            // Request 91 with tag 1 set to 1 answers on H2 and the index survives it, unlike the
            // bare 91 in the next test, which is refused.
            assertNotNull(client.request(91, table, w -> w.putInt32(1, 1)));
            assertTrue(strings(client.request(536, db, w -> w.putAnsi(23, "TS_ONE")), 5).contains("TS_ONE_NUM"));
            assertNotNull(client.request(540, table, w -> { }));

            // an external table on it leaves the structure alone: NUM is not imported there
            double external = node(client, 12, "TS_ONE_EXT");
            // kind: 1 is inserted before the physical name; the fields declare ID and NAME but
            // leave out NUM.
            assertNull(dsl(client, external, tableDsl(db, "TS_ONE", "{id:1, rawName:\"ID\", type:2, isPrimaryKey:true}, {id:2, rawName:\"NAME\", type:3, size:40}")
                    .replace("rawName: \"TS_ONE\"", "kind: 1, rawName: \"TS_ONE\"")));
            assertEquals(List.of("NUM"), strings(client.request(535, external, w -> { }), 4));
            // a field dropped from the metadata drops its column
            assertNull(dsl(client, table, tableDsl(db, "TS_ONE", "{id:1, rawName:\"NAME\", type:3, size:40}")));
            assertEquals(Set.of("ID", "NAME"), columns(client, db));

            // not-imported tables: the metabase's own tables have no node, ours has
            List<String> free = strings(client.request(530, db, w -> { }), 1);
            assertTrue(free.contains("MTD_TREE") && !free.contains("TS_ONE"), free.toString());

            // Request 26 drops the physical table; the node stays, so a second 26 can still
            // address it and is refused.
            assertNotNull(client.request(26, table, w -> { }));
            assertFalse(tables(client).contains("TS_ONE"));
            assertNull(client.send(27, db, tags(w -> w.putAnsi(1, "TS_ONE"))));
            assertTrue(client.requestError.startsWith("Таблица \"TS_ONE\" не найдена"), client.requestError);
            assertNull(client.send(26, table, new byte[0]));
            assertTrue(client.requestError.startsWith("Таблица [TS_ONE] отсутствует в БД"), client.requestError);
        }
    }

    @Test
    void requestsRefuseWhatTheyCannotDo() throws Exception {
        try (TestClient client = TestClient.admin()) {
            double db = node(client, 10, "SchemaDb2");
            double virtual = node(client, 12, "TS_NAMELESS");
            // An empty physical name in the DSL leaves the table with no name for request 26 to
            // drop.
            assertNull(dsl(client, virtual, tableDsl(db, "", "{id:1, rawName:\"NAME\", type:3, size:40}")));
            assertNull(client.send(26, virtual, new byte[0]));
            assertTrue(client.requestError.startsWith("Таблица не имеет физического имени"), client.requestError);
            double table = table(client, db, "TS_TWO", "{id:1, rawName:\"NAME\", type:3, size:40}");
            // only Oracle has invalid indices to look for
            assertNull(client.send(91, table, new byte[0]));
            assertTrue(client.requestError.startsWith("Проверка индексов реализована только для Oracle"), client.requestError);
            assertNull(client.send(131, db, new byte[0]));
            assertTrue(client.requestError.startsWith("Проверка индексов для текущей СУБД не реализована"), client.requestError);
            // a named configuration that gives only the type and the URL; the absent strings are ""
            Files.writeString(TestAgent.dir.resolve("dbconf.properties"), "pg.type=postgresql\npg.jdbcUrl=jdbc:postgresql://localhost/x\n");
            TaggedReader conf = client.request(548, 0, w -> w.putString(17, "pg"));
            // The postgresql type comes back as 8 under tag 1, the same value the third test sends
            // for its second server.
            assertEquals(8, conf.getInt(1));
            assertEquals("pg", conf.getString(17));
            assertEquals("", conf.getString(4));
            assertNull(client.send(548, 0, tags(w -> w.putString(17, "nowhere"))));
            assertTrue(client.requestError.startsWith("Конфигурация подключения не найдена"), client.requestError);
        }
    }

    @Test
    void systemTablesDriversAndCompatibility() throws Exception {
        try (TestClient client = TestClient.admin()) {
            // audit change logs are created only for a database with audit
            assertEquals(List.of(), strings(client.request(23, 0, w -> { }), 1));
            // With tag 5 the reply holds a script that mentions PHX_CHANGELOG, after which the
            // four change-log tables exist; a second call creates nothing.
            List<String> log = strings(client.request(23, 0, w -> w.putEmpty(5)), 1);
            assertTrue(log.get(0).contains("PHX_CHANGELOG"), log.toString());
            assertTrue(tables(client).containsAll(List.of("PHX_CHANGELOG", "PHX_CHANGELOG_TRANS", "PHX_CHANGELOG_VAL", "PHX_CHANGELOG_BLOB")));
            assertFalse(strings(client.request(23, 0, w -> w.putEmpty(5)), 1).toString().contains("CREATE TABLE"));
            assertTrue(strings(client.request(550, 0, w -> { w.putEmpty(2); w.putEmpty(3); w.putEmpty(4); }), 1).get(0).contains("MTD_TREE"));

            Path jdbc = Files.createDirectories(TestAgent.dir.resolve("run/jdbc"));
            // The H2 driver's own jar is copied into run/jdbc, after which request 508 lists
            // exactly that driver class.
            Files.copy(Path.of(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI()), jdbc.resolve("h2.jar"), StandardCopyOption.REPLACE_EXISTING);
            assertEquals(List.of("org.h2.Driver"), strings(client.request(508, 0, w -> { }), 1));

            // a table on another server is incompatible with the metabase's
            double db = node(client, 10, "SchemaDb3");
            double table = table(client, db, "TS_THREE", "{id:1, rawName:\"NAME\", type:3, size:40}");
            double other = node(client, 10, "SchemaPg");
            // Request 11 points SchemaPg at type 8 on another host.
            assertNotNull(client.send(11, other, tags(w -> { w.putInt32(1, 8); w.putAnsi(4, "//elsewhere:5432/x"); w.putEmpty(9); })));
            double external = table(client, other, "TS_EXT", "{id:1, rawName:\"NAME\", type:3, size:40}");
            // Pairs of tag 1 (a position) and tag 2 (a table node) are checked against database
            // db. The reply names the other database under tag 4 and position 2, the external
            // table, under tag 5, and holds nothing more, so TS_THREE at position 1 passes.
            TaggedReader r = client.request(531, 0, w -> { w.putInt32(1, 1); w.putDouble(2, table); w.putInt32(1, 2); w.putDouble(2, external); w.putDouble(3, db); });
            assertEquals(other, r.getDouble(4));
            assertEquals(2, r.getInt(5));
            assertFalse(r.next());
        }
    }

    private static Set<String> columns(TestClient client, double db) throws Exception {
        // Always asks about TS_ONE, so it fits only the first test's table.
        return Set.copyOf(strings(client.request(27, db, w -> w.putAnsi(1, "TS_ONE")), 4));
    }

    private static List<String> tables(TestClient client) throws Exception {
        // Request 86 lists the physical tables under tag 3.
        return strings(client.request(86, 0, w -> { }), 3);
    }
}
