/*
 * Holds five mutable long timing fields, all starting at zero, for each request.
 */
package inform.agent;

public class RequestProfile {
    public long tp_receivedNano = 0;
    public long tp_pooledNano;
    public long tp_start_processingNano = 0;
    public long tp_end_processingNano = 0;

    public long standingNano =0;
}
