/*
 * Callback that SendReadyTaggedWriter invokes once its written byte count reaches the threshold.
 */
package inform.adt.taggedio;

public interface SendReadyResponse {

    public void notifyReadyToSend() throws Exception;
}
