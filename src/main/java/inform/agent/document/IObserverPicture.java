package inform.agent.document;

/**
 * Supplies picture bytes for a given image id and may throw on failure.
 */
public interface IObserverPicture {

    /** Get image by link id */
    byte[] getImageContentById(String imageId) throws Throwable;    
}
