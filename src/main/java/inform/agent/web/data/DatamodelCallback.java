package inform.agent.web.data;

/**
 * The callback for the Datamodel, called on each step of the datamodel enumeration
 * @see Datamodel
 * */
public interface DatamodelCallback {
    /**
     * Called once per distinct datamodel state; an exception ends the enumeration.
     */
    public void datamodelStep() throws Exception;
}
