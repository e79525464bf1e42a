/*
 * A first-in, first-out queue of byte chunks passed from a producer thread to a consumer, bounded
 * by the total bytes held rather than by chunk count. Both sides synchronize on the queue and use
 * wait/notifyAll. add blocks while the queue is full, and next waits up to one second for data.
 * close marks the end, so hasChunk turns false once the queue drains.
 */
package inform.agent;

import java.util.Arrays;

public class InputChunkQueue
{
    /**
     * The limit is 32 MiB, but it is checked before a chunk is added, so one large chunk can push
     * the total past it. For example, 31 MiB held plus a 4 MiB chunk gives 35 MiB.
     */
    private static final int MAX_BYTES_COUNT = 32 * 1024 * 1024;
    private final Request host;

    public InputChunkQueue(Request host)
    {
        this.host = host;
    }

    public synchronized void add(byte[] chunk) throws InterruptedException
    {
        while (bytesCount >= MAX_BYTES_COUNT)
        {
            // Polls once a second so a producer stuck on a full queue notices when the host
            // request has already executed; in that case the chunk is dropped without being
            // queued.
            wait(1000);
            if (host.isAlreadyExecuted())
                return;
        }
        // The backing array grows by two slots whenever it is full.
        if (inputChunkQueue == null)
            inputChunkQueue = new byte[2][];
        else if (inputChunkQueueCount == inputChunkQueue.length)
            inputChunkQueue = Arrays.copyOf(inputChunkQueue, inputChunkQueue.length + 2);
        inputChunkQueue[inputChunkQueueCount++] = chunk;
        bytesCount += chunk.length;
        notifyAll();
    }

    public synchronized void close()
    {
        closed = true;
        notifyAll();
    }

    public synchronized boolean hasChunk()
    {
        return !closed || inputChunkQueueCount != 0;
    }

    protected synchronized byte[] next() throws InterruptedException
    {
        // Calls host.idle before looking for data; a null host skips the call.
        idle();
        if (inputChunkQueueCount == 0)
            wait(1000);
        if (inputChunkQueueCount == 0)
            return null;
        byte[] result = inputChunkQueue[0];
        // Removes the head by shifting the remaining entries left, then clears the vacated last
        // slot so the array no longer references the chunk.
        for (int i = 0, n = inputChunkQueueCount - 1; i < n; i++)
            inputChunkQueue[i] = inputChunkQueue[i + 1];
        inputChunkQueue[--inputChunkQueueCount] = null;
        bytesCount -= result.length;
        // Wakes producers blocked in add, now that bytesCount has dropped.
        notifyAll();
        return result;
    }

    private void idle()
    {
        if (host != null)
            host.idle();
    }

    private byte[][] inputChunkQueue = new byte[][]
        {
            null,
            null
        };
    private int inputChunkQueueCount = 0;
    private int bytesCount;
    private boolean closed = false;
}
