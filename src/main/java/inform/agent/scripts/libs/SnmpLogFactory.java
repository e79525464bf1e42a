/*
 * Routes SNMP4J's logging into the agent's `Core.logger`. Every logger request, whatever the class
 * or name, returns one shared adapter. The adapter prefixes messages with "SNMP: ", takes level
 * checks from the agent logger, and works out its reported level from `Ini` flags.
 */
package inform.agent.scripts.libs;

import inform.agent.Core;
import inform.agent.Ini;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;

import org.slf4j.impl.AsmoLogger;
import org.snmp4j.log.LogAdapter;
import org.snmp4j.log.LogFactory;
import org.snmp4j.log.LogLevel;

public class SnmpLogFactory extends LogFactory {
  
  private static final String MSG = "SNMP: ";
  private static final String MSGF = "SNMP: {}";

  /**
   * The class is ignored, so all SNMP components share one logger.
   */
  @SuppressWarnings("unchecked")
  @Override
  protected LogAdapter createLogger(Class c) {
    return getRootLogger();
  }

  @Override
  protected LogAdapter createLogger(String className) {
    return getRootLogger();
  }

  @Override
  public LogAdapter getRootLogger() {
    return AsmoLogAdapter.INSTANCE;
  }

  private static class AsmoLogAdapter implements LogAdapter { 
    
    /**
     * Single shared instance, bound to the agent logger when the class loads.
     */
    static final AsmoLogAdapter INSTANCE = new AsmoLogAdapter();
    static final AsmoLogger logger = Core.logger;
    
    @Override
    public boolean isDebugEnabled() {
      return logger.isDebugEnabled();
    }

    @Override
    public boolean isInfoEnabled() {
      return logger.isInfoEnabled();
    }

    @Override
    public boolean isWarnEnabled() {
      return logger.isWarnEnabled();
    }

    @Override
    public void debug(Serializable message) {
      // The message goes in as a placeholder argument to the "SNMP: {}" pattern rather than being
      // concatenated.
      logger.debug(MSGF,message);
    }

    @Override
    public void info(CharSequence message) {
      logger.info(MSGF,message);
    }

    @Override
    public void warn(Serializable message) {
      logger.warn(MSGF,message);
    }

    @Override
    public void error(Serializable message) {
      logger.error(MSGF,message);
    }

    @Override
    public void error(CharSequence message, Throwable throwable) {
      // The prefix is concatenated here so the throwable can be passed as the separate second
      // argument.
      logger.error(MSG+message,throwable);
    }

    @Override
    public void fatal(Object message) {
      // Fatal messages are logged at error level, with `toString()` taken from the message.
      error(message.toString());
    }

    @Override
    public void fatal(CharSequence message, Throwable throwable) {
      error(message, throwable);
    }

    @Override
    public void setLogLevel(LogLevel level) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public LogLevel getLogLevel() {
      // Reports ALL, or INFO when `verbose` is off, only when `ConsoleDialog` is false and
      // `DisableLog` is true; every other combination reports OFF.
      if (!Ini.ConsoleDialog && Ini.DisableLog) {
        return Ini.verbose ? LogLevel.ALL : LogLevel.INFO;
      }
      return LogLevel.OFF;
    }

    @Override
    public LogLevel getEffectiveLogLevel() {
      return getLogLevel();
    }

    @Override
    public String getName() {
      return "AsmoLogger";
    }

    @Override
    public Iterator getLogHandler() {
      // No handlers are exposed, so the iterator is always empty.
      return Collections.EMPTY_LIST.iterator();
    }
  }
  
}
