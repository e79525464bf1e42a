/*
 * Integer codes for task classes, declared as constants of one interface.
 */
package inform.agent;


public interface Tasks {

    // Коды классов задач

    public final static int CUSTOM = 0,

    ACCEPTOR = CUSTOM + 32,

    JOB = CUSTOM + 48,

    AUTHENTICATION = CUSTOM + 64,

            REQUEST = CUSTOM + 12,

    WEB = 80;

}
