/*
 * Pairs an asynchronous task with the LocalRequestState it reports into and keeps the byte result
 * the task produces. Storing a result also marks that shared state SUCCESS, so a caller polling
 * getState can then fetch the bytes through getResultRequest.
 */
package inform.agent.aves;

import java.util.concurrent.CompletableFuture;

public class LocalRequest
  {
    public LocalRequest(CompletableFuture<Void> requestTask, LocalRequestState requestState)
      {
        this.requestTask = requestTask;
        this.requestState = requestState;
      }
      
    public LocalRequestState getRequestState()
      {
        return requestState;
      }
      
    public CompletableFuture<Void> getRequestTask()
      {
        return requestTask;
      }
      
    public byte[] getResultRequest()
      {
        synchronized (lock)
          {
            return resultRequest;
          }
      }
      
    public void setResultRequest(byte[] resultRequest)
      {
        synchronized (lock)
          {
            // The result and the SUCCESS status are set inside this object's lock, and setState
            // takes the state's own lock as well.
            this.resultRequest = resultRequest;
            requestState.setState(LocalRequestState.ProcessState.SUCCESS);
          }
      }

    private final LocalRequestState requestState;
    private final CompletableFuture<Void> requestTask;
    private byte[] resultRequest;
    private final Object lock = new Object();

  }
