/*
 * Checks that a commit to a server-side table passes each appended record through the table's
 * onAppend handler. A record the handler accepts reaches the result table, and one it rejects is
 * refused with the handler's error. The table, the server-side table node and a reader module are
 * all created through the agent.
 */
package inform.agent.scripts;

import static inform.agent.scripts.Scripts.*;
import static org.junit.jupiter.api.Assertions.*;

import inform.agent.TestClient;

import org.junit.jupiter.api.Test;

/**
 * The table scripts that a commit (request 32) runs: a record appended to a server-side
 * table (node 48) goes through its onAppend handler before it is written to the result table.
 */
class ScriptHooksIT {

    @Test
    void commitRunsTheOnAppendOfAServerSideTable() throws Exception {
        try (TestClient client = TestClient.admin()) {
            double table = table(client, "hooks_rows", "{id:1, name:'NAME', rawName:'NAME', type:'string'}");
            double node = client.request(2, 0, out -> { out.putInt32(2, 48); out.putAnsi(4, "hooks_sstable"); }).getDouble(1);
            assertNotNull(client.send(11, node, tagged(sst -> {
                sst.putAnsi(1, "function check() { if (table.NAME.value != 'good') throw new Error('hooks refused ' + table.NAME.value); }");
                sst.putEmpty(ServerSideTable.TAG_SST_TABLE);
                sst.putDouble(151, table);
                sst.putAnsi(ServerSideTable.TAG_SST_ONAPPEND, "check");
            })), () -> client.requestError);
            // Both commits are sent in turn. The second, named bad, throws in check, so
            // requestError afterwards holds its message.
            for (String name : new String[] {"good", "bad"})
                client.send(32, 10, tagged(commit -> {
                    commit.putDouble(5, node);
                    // Each commit gets a different value under tag 2, taken from nanoTime.
                    commit.putDouble(2, System.nanoTime());
                    commit.putRaw(202, tagged(fields -> {
                        fields.putInt32(4, 1);
                        fields.putString(13, name);
                    }));
                }));
            assertTrue(client.requestError.contains("hooks refused bad"), client.requestError);
            // Only the good row is read back, which shows that the refused record was not written.
            assertEquals("good", result(run(client, module(client, "hooks_rows_read", "function run() { var s = createSqlStatement(10);"
                    + " s.sql = 'select NAME from HOOKS_ROWS'; s.execute(); var o = []; while (s.next()) o.push(s.NAME.value); return o.join(); }"), new byte[0])));
        }
    }
}
