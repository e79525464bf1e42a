/*
 * Checked exception that carries only a message; its constructor is package-private.
 */
package inform.agent;

public class RequestInterruptedException extends Exception {
   RequestInterruptedException(String msg) {
      super(msg);
   }
}
