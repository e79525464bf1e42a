/*
 * Checks the scheduler: jobs (type 51) that call a function of a server module (type 47) as a
 * given user. Request 507 asks a job for its next planned times, runs it, reports its state or
 * stops it. Each result is confirmed through "job start", "job stop" and "job failed" lines in the
 * agent log, which waitFor polls. The cases are a minute-by-minute job run by the loop, a job run
 * on demand, a run cut off by its timeout, and a run stopped on request.
 */
package inform.agent.sched;

import static org.junit.jupiter.api.Assertions.*;

import inform.adt.DateTime;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.TestAgent;
import inform.agent.TestClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The scheduler and its control by request 507: job nodes (51) that run a server
 * module (47) as their user.
 */
class SchedIT {

    @Test
    void jobsRunByTheLoopAndOnRequest() throws Exception {
        try (TestClient client = TestClient.admin()) {
            double user = userId(client);
            String name = "sched" + System.nanoTime();
            // Tag 1 holds the script and tag 3 the name of the function to call.
            double module = addNode(client, 47, name, out -> {
                out.putAnsi(1, "function run() { return 1; }");
                out.putAnsi(3, "run");
            });
            // every day, each minute from a day ago on: the loop runs it at its next minute
            double every = addNode(client, 51, name + "a", out -> {
                job(out, module, user);
                out.putEmpty(5);
                // The start is one day back, in DateTime units.
                out.putDouble(2, DateTime.fromUnixTime(System.currentTimeMillis() - 86400000L));
                // The period is in days: 1/1440 of a day is one minute.
                out.putDouble(3, 1.0 / 1440);
            });
            // no days: it runs only when asked
            double manual = addNode(client, 51, name + "m", out -> job(out, module, user));

            // Tag 4 asks for the next 3 planned times. The reply holds the job id, then a stream
            // of tag 3 times.
            TaggedReader plan = client.request(507, every, out -> out.putInt32(4, 3));
            assertTrue(plan.next());
            assertEquals(every, plan.getDouble());
            assertTrue(plan.next());
            List<Double> times = doubles(plan.getStreamReader(), 3);
            assertEquals(3, times.size());
            // Consecutive planned times are 60000 ms apart, with a tolerance of 5 ms.
            assertEquals(60000, DateTime.toMillis(times.get(2) - times.get(1)), 5);

            // Tag 5 runs the job now, whatever its days.
            client.request(507, manual, out -> out.putEmpty(5));
            waitFor("job stop: " + id(manual), 20);
            // Tag 1 asks for the job's state. The stream must hold tags 5, 3, 8 and 7; tag 8 names
            // the module, and tag 7 carries the text expected for a job without days.
            TaggedReader state = client.request(507, manual, out -> out.putEmpty(1));
            assertTrue(state.next());
            assertEquals(manual, state.getDouble());
            assertTrue(state.next());
            TaggedReader info = state.getStreamReader();
            List<Integer> tags = new ArrayList<>();
            while (info.next()) {
                tags.add(info.getCurrentTag());
                if (info.getCurrentTag() == 8)
                    assertEquals(module, info.getDouble());
                if (info.getCurrentTag() == 7)
                    assertEquals("Не настроены разрешенные дни недели", info.getString());
            }
            assertTrue(tags.containsAll(List.of(5, 3, 8, 7)), tags.toString());

            // a run over its timeout (2 s) is stopped
            double endless = addNode(client, 47, name + "e", out -> {
                out.putAnsi(1, "function run() { while (true) sleep(100); }");
                out.putAnsi(3, "run");
            });
            double limited = addNode(client, 51, name + "t", out -> {
                job(out, endless, user);
                // A timeout of 2/86400 of a day, which is 2 seconds.
                out.putDouble(15, 2.0 / 86400);
            });
            client.request(507, limited, out -> out.putEmpty(5));
            waitFor("job stop: " + id(limited), 30);
            String log = TestAgent.log();
            // The timeout text must appear after this job's "job failed" line, not merely
            // somewhere in the log.
            assertTrue(log.indexOf("Превышено время выполнения задания", log.indexOf("job failed: " + id(limited))) > 0);

            // a run asked to stop ends
            double stopped = addNode(client, 51, name + "s", out -> job(out, endless, user));
            client.request(507, stopped, out -> out.putEmpty(5));
            waitFor("job start: " + id(stopped), 20);
            // Tag 6 stops the run; without it the endless loop would never log "job stop".
            client.request(507, stopped, out -> out.putEmpty(6));
            waitFor("job stop: " + id(stopped), 20);

            // Waits up to 150 s, since the loop starts this job only at its next minute.
            waitFor("job stop: " + id(every), 150);
            assertFalse(TestAgent.log().contains("job failed: " + id(manual)));
            assertFalse(TestAgent.log().contains("job failed: " + id(every)));
        }
    }

    /**
     * Marker 1 with a 151 reference to the module, then marker 10 with a 151 reference to the user
     * who runs it.
     */
    static void job(TaggedWriter out, double module, double user) throws Exception {
        out.putEmpty(1);
        out.putDouble(151, module);
        out.putEmpty(10);
        out.putDouble(151, user);
    }

    /**
     * Truncated to a whole number to match the ids in the log lines; for example 12345.0 becomes
     * "12345".
     */
    static String id(double nodeId) {
        return String.valueOf((long) nodeId);
    }

    static List<Double> doubles(TaggedReader in, int tag) throws Exception {
        List<Double> result = new ArrayList<>();
        while (in.next()) {
            if (in.getCurrentTag() == tag)
                result.add(in.getDouble());
        }
        return result;
    }

    /**
     * Polls every 100 ms, seconds × 10 times, then asserts so a timeout reports the line it waited
     * for.
     */
    static void waitFor(String logged, int seconds) throws Exception {
        for (int i = 0; i < seconds * 10 && !TestAgent.log().contains(logged); i++)
            Thread.sleep(100);
        assertTrue(TestAgent.log().contains(logged), logged);
    }

    /** The user id of the client, from the list of request 73. */
    static double userId(TestClient client) throws Exception {
        // The first tag 29 double in the reply.
        return doubles(client.request(73, 0, out -> { }), 29).get(0);
    }

    /** A new node of the type under the root, with the content written by body. */
    static double addNode(TestClient client, int type, String name, TestClient.TaggedWriterBody body) throws Exception {
        // Sends no parent tag, only the type and the name; the first value of the reply is the new
        // id.
        TaggedReader added = client.request(2, 0, out -> {
            out.putInt32(2, type);
            out.putAnsi(4, name);
        });
        assertTrue(added.next());
        double id = added.getDouble();
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(content);
        body.write(out);
        out.flush();
        // Request 11 writes the content; a failure reports the agent's error text.
        assertNotNull(client.send(11, id, content.toByteArray()), client.requestError);
        return id;
    }
}
