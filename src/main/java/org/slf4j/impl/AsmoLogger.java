/*
 * Implements an SLF4J logger that turns each event into one line and passes it, with a numeric
 * severity, to Core.writeLogLine. The line is prefixed with the thread name and any log context.
 * Every logging method goes through formatAndLog or log, which first asks the Level whether it is
 * enabled from the Ini switches, so disabled events are never formatted. A separate SQL collector,
 * locked on the class, keeps per-context query lists. Collection must be switched on with
 * setCollectSql(boolean) before setCollectSql(cx, true) registers a context. After that,
 * collectSql appends statements, which getCollectedSql later joins.
 */
package org.slf4j.impl;

import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.LogContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;

import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

/**
 * <p>AsmoLogger writes logging details through Core.</p>
 *
 * <p>Each logged event results in one log line.</p>
 *
 * <p>Events are classified as TRACE, DEBUG, INFO, WARN, ERROR, DDL, DANGER and SEC.</p>
 */
public class AsmoLogger extends MarkerIgnoringBase {

// public enumerations

    /**
     * <p>levels of error messages</p>
     *
     */
    public enum Level {
    	/**
    	 * The numbers are the severities passed to Core.writeLogLine; TRACE and DEBUG share 0.
    	 */
    	TRACE( 0 ),
    	DEBUG( 0 ),
    	INFO( 1 ),
	    WARN( 2 ),
	    ERROR( 3 ),
	    DDL( 4 ),
	    DANGER( 5 ),
	    SEC( 6 );

        /**
         * <p>Constructor for level, with specific identifier</p>
         *
         * @param level numeric severity of the level
         */
        private Level(int level) {
            this.level = level;
        }

	    /**
	     * should this level be enabled?
	     * @return true if enabled
	     */
	    public boolean enabled() {
		    // && binds tighter than ||. SEC is always on. Any other level needs logging not
		    // disabled (or a console dialog), and severity 0 also needs verbose. For example, with
		    // DisableLog set and no console dialog, WARN is off while SEC still logs.
		    return this.level== 6 || ( Ini.ConsoleDialog || !Ini.DisableLog ) && ( Ini.verbose || 1<=this.level );
	    }

	    private final int level;

    }

// private static variables

    private static boolean collect = false; // whether to collect SQL statements sent to the database
    /**
     * Per-context statement lists; a context gets a fresh list each time it is enabled.
     */
    private static final HashMap< LogContext, ArrayList< String > > queries = new HashMap< LogContext, ArrayList< String > >();
    /**
     * Per-context flags. A true flag always has a list in queries, since both maps are filled in
     * setCollectSql and cleared together.
     */
    private static final HashMap< LogContext, Boolean > collectSql = new HashMap< LogContext, Boolean >();

// SQL collection

    public void setCollectSql(boolean val)
	{
		// Collection state is guarded by the class lock.
		synchronized( AsmoLogger.class ) {
			collect = val;
		}
	}

	public boolean getCollectSql() {
		synchronized( AsmoLogger.class ) {
			return collect;
		}
	}

	/**
	 * Drops all registrations and statements, so contexts must be enabled again; the global flag
	 * stays as it is.
	 */
	public void clearCollectedSql() {
		synchronized( AsmoLogger.class ) {
			queries.clear();
			collectSql.clear();
		}
	}

	public void setCollectSql( LogContext cx, boolean enable )
	{
		synchronized( AsmoLogger.class ) {
			// Registration is ignored unless collection is globally on; enabling a context
			// again discards its queries so far, disabling keeps them for TraceSql.
			if(collect) {
				collectSql.put( cx, enable );
				if( enable )
					queries.put( cx, new ArrayList<String>() );
			}
		}
	}

	public void collectSql(LogContext cx, String sql)
	{
		synchronized( AsmoLogger.class ) {
			if( collect ) {
				Boolean b = collectSql.get(cx );
				// Statements are dropped for unregistered or disabled contexts, and while
				// collection is off.
				if( b!=null && b )
					queries.get(cx).add(sql);
			}
		}
	}

	public String getCollectedSql( LogContext cx ) {
		synchronized( AsmoLogger.class ) {
			// Each statement is followed by a semicolon and a blank line; an unknown context
			// yields an empty string.
			ArrayList<String> L = queries.get(cx);
			StringBuilder result = new StringBuilder();
			if( L!=null ) {
				for( String s : L )
					result.append(s).append(";\n\n");
			}
			return result.toString();
		}
	}

	public ArrayList<LogContext> getCollectConnections()
	{
		synchronized( AsmoLogger.class ) {
			// The returned copy can be iterated without the lock. It holds every context enabled
			// since the last clear, including those disabled since.
			ArrayList< LogContext > result = new ArrayList<LogContext>();
			for( LogContext L: queries.keySet() )
				result.add(L);
			return result;
		}
	}

    /**
     * Package-private, so only code in org.slf4j.impl creates it; name is what SLF4J reports.
     */
    AsmoLogger() {
        this.name = "AsmoLogger";
    }

    /**
     * SEC events ignore every Ini switch; see Level.enabled.
     */
    public void security(String msg) {
        log(Level.SEC, msg, null, null);
    }

    public void security(String format, Object arg) {
        formatAndLog(Level.SEC, format, arg, null);
    }

    public void security(String format, Object arg1, Object arg2) {
        formatAndLog(Level.SEC, format, arg1, arg2);
    }

    public void security(String format, Object... argArray) {
        formatAndLog(Level.SEC, format, argArray);
    }

    public void security(String msg, Throwable t) {
        log(Level.SEC, msg, t, null);
    }

    /**
     * TRACE and DEBUG have severity 0, so they need verbose on top of logging being allowed.
     */
    public boolean isTraceEnabled() {
        return Level.TRACE.enabled();
    }

    public void trace(String msg) {
        log(Level.TRACE, msg, null, null);
    }

    public void trace(String format, Object arg) {
        formatAndLog(Level.TRACE, format, arg, null);
    }

    public void trace(String format, Object arg1, Object arg2) {
        formatAndLog(Level.TRACE, format, arg1, arg2);
    }

    public void trace(String format, Object... argArray) {
        formatAndLog(Level.TRACE, format, argArray);
    }

    public void trace(String msg, Throwable t) {
        log(Level.TRACE, msg, t, null);
    }

    public boolean isDebugEnabled() {
        return Level.DEBUG.enabled();
    }

    public void debug(String msg) {
        log(Level.DEBUG, msg, null, null);
    }

    public void debug(String format, Object arg) {
        formatAndLog(Level.DEBUG, format, arg, null);
    }

    public void debug(String format, Object arg1, Object arg2) {
        formatAndLog(Level.DEBUG, format, arg1, arg2);
    }

    public void debug(String format, Object... argArray) {
        formatAndLog(Level.DEBUG, format, argArray);
    }

    public void debug(String msg, Throwable t) {
        log(Level.DEBUG, msg, t, null);
    }

    public boolean isInfoEnabled() {
        return Level.INFO.enabled();
    }

    public void info(String msg) {
        log(Level.INFO, msg, null, null);
    }

    public void info(String format, Object arg) {
        formatAndLog(Level.INFO, format, arg, null);
    }

    public void info(String format, Object arg1, Object arg2) {
        formatAndLog(Level.INFO, format, arg1, arg2);
    }

    public void info(String format, Object... argArray) {
        formatAndLog(Level.INFO, format, argArray);
    }

    public void info(String msg, Throwable t) {
        log(Level.INFO, msg, t, null);
    }

    public boolean isWarnEnabled() {
        return Level.WARN.enabled();
    }

    public void warn(String msg) {
        log(Level.WARN, msg, null, null);
    }

    public void warn(String format, Object arg) {
        formatAndLog(Level.WARN, format, arg, null);
    }

    public void warn(String format, Object arg1, Object arg2) {
        formatAndLog(Level.WARN, format, arg1, arg2);
    }

    public void warn(String format, Object... args) {
        formatAndLog(Level.WARN, format, args);
    }

    public void warn(String msg, Throwable t) {
        log(Level.WARN, msg, t, null);
    }

    public boolean isErrorEnabled() {
        return Level.ERROR.enabled();
    }

    public void error(String msg) {
        log(Level.ERROR, msg, null, null);
    }

    public void error(String format, Object arg) {
        formatAndLog(Level.ERROR, format, arg, null);
    }

    public void error(String format, Object arg1, Object arg2) {
        formatAndLog(Level.ERROR, format, arg1, arg2);
    }

    public void error(String format, Object... argArray) {
        formatAndLog(Level.ERROR, format, argArray);
    }

    public void error(String msg, Throwable t) {
        log(Level.ERROR, msg, t, null);
    }

	/**
	 * DDL events carry severity 4, between ERROR and DANGER.
	 */
	public void ddl(String msg) {
		log(Level.DDL, msg, null, null);
	}

	public void ddl(String format, Object arg) {
		formatAndLog(Level.DDL, format, arg, null);
	}

	public void ddl(String format, Object arg1, Object arg2) {
		formatAndLog(Level.DDL, format, arg1, arg2);
	}

	public void ddl(String format, Object... argArray) {
		formatAndLog(Level.DDL, format, argArray);
	}

	public void ddl(String msg, Throwable t) {
		log(Level.DDL, msg, t, null);
	}

	/**
	 * SQL is logged at INFO only while Ini.TraceSql is set. The given context's text follows the
	 * thread's current context in the prefix.
	 */
	public void logSql(String msg, LogContext localContext) {
		if(Ini.TraceSql) {
			log(Level.INFO, msg, null, localContext);
		}
	}

	public void logDangerSql(String msg, String info, LogContext localContext) {
	}

    private void formatAndLog(Level level, String format, Object arg1,
                              Object arg2) {
        // Checked before formatting, so disabled events cost no formatting work. MessageFormatter
        // moves a trailing Throwable argument into the tuple's throwable.
        if ( !level.enabled() )
            return;
        FormattingTuple tp = MessageFormatter.format(format, arg1, arg2);
        log(level, tp.getMessage(), tp.getThrowable(), null);
    }

    private void formatAndLog(Level level, String format, Object[] argArray) {
        if ( !level.enabled() )
            return;
        FormattingTuple tp = MessageFormatter.arrayFormat(format, argArray);
        log(level, tp.getMessage(), tp.getThrowable(), null);
    }

    /**
     * <p>For formatted message.</p>
     *
     * <p>Log parameterized messages. If these represent an error (exception),
     * the exception should be the last argument.</p>
     *
     * @param level  the log level
     * @param format the log format
     * @param args   the arguments to the log format, the last being an exception
     */
    public void log(Level level, String format, Object... args) {
	    // A trailing exception among args therefore ends up printed as a stack trace.
	    formatAndLog(level, format, args);
    }

	public void log(Level level, String message, Throwable t, LogContext localContext  ) {
		if( !level.enabled() )
			return;

		// A throwable with no message logs its toString as the text.
		if( message==null && t!=null )
			message = t.toString();

		StringBuilder buf = new StringBuilder();
		buf.append( '[' );
		buf.append( Thread.currentThread().getName() );
		// The prefix is the thread name, then "| " and the combined context text if non-empty, all
		// in brackets; e.g. "[main] started" with no context.
		LogContext cx = LogContext.CURRENT.get();
		if( cx!=null || localContext!=null ) {
			LogContext.Builder b = new LogContext.Builder();
			if(cx!=null) cx.contextMessage(b);
			if(localContext!=null ) localContext.contextMessage(b);
			String s = b.toString();
			if( !s.isEmpty() )
				buf.append( '|' ).append( ' ' ).append( s );
		}
		buf.append( ']' ).append( ' ' );
		buf.append( message );

		// Header and stack trace go out in one call, so they form one log entry.
		if( t!=null ) {
			StringWriter writer = new StringWriter();
			PrintWriter printer = new PrintWriter( writer );
			printer.println( buf.toString() );
			printStackTrace(t, printer);
			printer.flush();
			Core.writeLogLine( level.level, writer.toString() );
		} else
			Core.writeLogLine( level.level, buf.toString() );
	}

    /**
     * Script-thrown values are unwrapped first: a thrown Throwable, or a Java exception wrapped in
     * the script object's javaException property, has its trace printed before the
     * JavaScriptException's own.
     */
    private static void printStackTrace(Throwable e, PrintWriter printer) {
        if ( e instanceof JavaScriptException ) {
            Object value = ((JavaScriptException)e).getValue();
            if ( value != null ) {
                if ( value instanceof Throwable ) {
                    printStackTrace((Throwable)value, printer);
                } else if ( value instanceof ScriptableObject ) {
                    Object jex = ((ScriptableObject)value).get("javaException", null);
                    if ( jex != null && jex instanceof Wrapper ) {
                        Object w = ((Wrapper)jex).unwrap();
                        if ( w != null && w instanceof Throwable ) {
                            printStackTrace((Throwable)w, printer );
                        }
                    }
                }
            }
        }

        e.printStackTrace(printer);
    }

}
