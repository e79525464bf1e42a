package inform.agent;

import static org.junit.jupiter.api.Assertions.*;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The main-loop tick: at most once a minute, after a change, it logs the statistics line.
 */
class MainLoopIT {

    private static final Pattern STAT = Pattern.compile("STAT rq\\(cnt:(\\d+),");

    @Test
    void requestsShowInTheNextStatisticsLine() throws Exception {
        long before;
        try (TestClient client = TestClient.admin()) {
            // Waits up to 10 s for a first statistics line, the baseline the request must raise.
            for (int i = 0; i < 100 && lastCount() < 0; i++)
                Thread.sleep(100);
            before = lastCount();
            assertTrue(before >= 0);
            assertNotNull(client.send(78, 0, new byte[0]));
        }
        // Up to 75 s, since the line is logged at most once a minute.
        for (int i = 0; i < 750 && lastCount() <= before; i++)
            Thread.sleep(100);
        assertTrue(lastCount() > before, TestAgent.dir.toString());
    }

    /** The request count of the last statistics line, -1 before the first. */
    private static long lastCount() throws Exception {
        long count = -1;
        // Every match overwrites the count, so the last line wins.
        for (Matcher m = STAT.matcher(TestAgent.log()); m.find(); )
            count = Long.parseLong(m.group(1));
        return count;
    }
}
