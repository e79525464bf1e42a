/*
 * Holds the decoded fields of an incoming request together with its Client. The nested Extra is a
 * reusable reader that decodes the same four fields from raw bytes, records when it read them and
 * can be matched against a header.
 */
package inform.agent;

import inform.adt.taggedio.LittleEndianDataInputStream;
import inform.agent.net.Client;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class RequestHeader {
    public final int id;
    public final int request;
    public final double nodeId;
    public final int sessionId;
    public boolean contentPacked = false;

    public final Client client;

    static public class Extra {
        private int id;
        private int request;
        private int sessionId;
        private double nodeId;

        private long clock;

        /**
         * Reads 20 little-endian bytes in fixed order: id at offset 0, request at 4, nodeId as an
         * 8-byte double at 8, and sessionId at 16; the clock is taken before decoding.
         */
        public void read(byte[] b) throws IOException {
            clock = Core.nanoClock();
            LittleEndianDataInputStream header = new LittleEndianDataInputStream(new ByteArrayInputStream(b));
            id = header.readInt();
            request = header.readInt();
            nodeId = header.readDouble();
            sessionId = header.readInt();
        }

        /**
         * Resets the four fields but leaves the clock value unchanged.
         */
        public void clear() {
            sessionId = 0;
            request = 0;
            id = 0;
            nodeId = 0;
        }

        public long getNanoClock() {
            return clock;
        }

        /**
         * True only when all four fields equal the header's; nodeId is compared with double
         * equality.
         */
        public boolean isExtraOf(RequestHeader h) {
            return id == h.id && request == h.request && sessionId == h.sessionId && nodeId == h.nodeId;
        }
    }

    public RequestHeader(int id, int request, double nodeId, int sessionId, Client client) {
        this.id = id;
        this.request = request;
        this.nodeId = nodeId;
        this.sessionId = sessionId;
        this.client = client;
    }
}
