package inform.common;

import inform.adt.InformException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;

/**
 * Texts of exceptions for users and logs.
 */
public final class Exceptions {

    /**
     * Returns the message to show; appends to detailing each exception of the cause chain with its
     * details, one a line, and to callstack the stack trace of the whole chain.
     */
    public static String toString(Throwable ex, StringBuilder detailing, StringBuilder callstack) {
        String message = null;
        for (Throwable t = ex; t != null; t = t.getCause()) {
            // A wrapper only carries its cause, so the cause gives the message.
            if (message == null && !(t instanceof InformException && ((InformException) t).wrapped()))
                message = InformException.getExceptionMessage(t);
            detailing.append(t.getClass().getName());
            String text = InformException.getExceptionMessage(t);
            if (text != null)
                detailing.append(": ").append(text);
            detailing.append('\n');
            if (t instanceof InformException)
                for (String s : ((InformException) t).details())
                    detailing.append(' ').append(s).append('\n');
        }
        callstack.append(toFullString(ex));
        return message != null ? message : ex.toString();
    }

    /**
     * The exception with its stack trace and causes, as printStackTrace writes it.
     */
    public static String toFullString(Throwable ex) {
        StringWriter out = new StringWriter();
        PrintWriter writer = new PrintWriter(out);
        ex.printStackTrace(writer);
        writer.flush();
        return out.toString();
    }

    /**
     * The messages of an SQL exception and of the exceptions chained to it, one a line.
     */
    public static String extractSqlException(SQLException ex) {
        StringBuilder result = new StringBuilder();
        for (Throwable t : ex) {
            if (t.getMessage() == null)
                continue;
            if (result.length() > 0)
                result.append('\n');
            result.append(t.getMessage());
        }
        return result.toString();
    }

    private Exceptions() {
    }
}
