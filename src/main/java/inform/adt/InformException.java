package inform.adt;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

/***
 * Enhanced exception.
 */
public class InformException extends RuntimeException {

    /**
     * Marks an InformException that only carries a checked exception, as reported by wrapped.
     */
    private static class Wrapper extends InformException {
        Wrapper(String message, Throwable cause) {
            super(message, cause);
        }
        @Override
        public boolean wrapped() {
            return true;
        }
    }

    /***
     * Wraps an exception somewhere deep inside the stack.
     * The message and cause remains intact. 
     *
     * @param t Exception to wrap
     * @return The unchecked exception itself or a wrapper around t
     */
    public static RuntimeException wrap(Throwable t) {
        if (t instanceof RuntimeException)
            // Do not wrap unchecked exceptions
            return (RuntimeException) t;
        return new Wrapper(null, t);
    }

    /***
     * Wraps an exception somewhere deep inside the stack.
     * The cause remains intact.
     *
     * @param t Exception to wrap
     * @param message Message for the exception
     * @return The unchecked exception itself or a wrapper around t
     */
    public static RuntimeException wrap(Throwable t, String message) {
        if (t instanceof RuntimeException)
            // Do not wrap unchecked exceptions
            return (RuntimeException) t;
        return new Wrapper(message, t);
    }

    /***
     * Add details to the exception or to the exception wrapper if the specified one is not an InformException. 
     *
     * @param t Exception to process
     * @return InformException  
     */
    public static RuntimeException detail(Throwable t, String detail) {
        // Non-InformException throwables, unchecked ones included, get a new wrapper, so the
        // detail never alters the original.
        InformException ie = t instanceof InformException?
                (InformException) t: new Wrapper(null, t);
        return ie.detail(detail);
    }
    
    private final Collection<String> details = new ArrayList<String>(0);
    
    public InformException(String message) {
       super(message); 
    }

    // Omit null items
    public InformException detail(String detail) {
        if (detail != null)
            details.add(detail);
        return this;
    }    

    /***
     * Adds all the details from the t if it is InformException
     * @param t Exception
     */
    public void detailsFrom(Throwable t) {
        // Details are appended after existing ones; duplicates are kept.
        if (t instanceof InformException)
            for (String s: ((InformException)t).details())
                details.add(s);
    }    
    
    public Iterable<String> details() {
        return details;
    }
    
    /***
     * Answers true if this instance is wrapping a checked exception. Otherwise it answers false. 
     * @return boolean
     */
    public boolean wrapped() {
        return false;
    }
    
    /***
     * Add throwable into the context of the new Exception. Without a message the new Exception takes the cause's message.
     * @param cause Reason of this exception
     */
    public InformException(String message, Throwable cause) {
        // With no message the cause's text is used, which may itself be null.
        super(message == null? getExceptionMessage(cause): message, cause);
    }
    
    @Override
    public String toString() {
        // Each detail follows the standard text on its own indented line.
        if (details.isEmpty())
            return super.toString();
        StringBuilder tmp = new StringBuilder();
        tmp.append(super.toString());
        for (String s: details) 
            tmp.append("\n ").append(s);
        return tmp.toString();
    }
    
    public static String getExceptionMessage(Throwable ex) {
        String message = ex.getMessage();
        // An SQLException without a message is searched along its chained exceptions for the first
        // one that has one.
        if (message == null && ex instanceof SQLException)
            for (Throwable t: (SQLException)ex)
                if ((message = t.getMessage()) != null)
                    break;
        return message;
    }
}
