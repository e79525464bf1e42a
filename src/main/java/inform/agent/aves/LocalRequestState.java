/*
 * Records the progress a running request reports through the ServerSideHost callbacks, so another
 * thread can poll it. Each put callback forwards to a private setter, and every field is read and
 * written under one shared lock, so getters see the latest value. Log entries build up in a buffer
 * that getLogAndClear drains. The state starts READY and changes only through setState or
 * setError, and isCancelled reports true once it is ERROR. Callbacks outside this progress
 * reporting return 0 or null, or do nothing.
 */
package inform.agent.aves;

import inform.adt.DateTime;
import inform.agent.RequestStatistics;
import inform.agent.ServerSideHost;
import inform.agent.VersionInfo;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.net.Client;
import inform.agent.net.Security;
import inform.agent.scripts.SSContext;

import java.sql.SQLException;

public class LocalRequestState implements ServerSideHost
  {
    /**
     * Each constant carries a fixed integer, 0 to 3, that getValue returns independently of the
     * enum's ordinal.
     */
    public enum ProcessState
      {
        READY(0),
        EXECUTE(1),
        SUCCESS(2),
        ERROR(3);
        
        private final int value;
        
        ProcessState(int value)
          {
            this.value = value;
          }
          
        public int getValue()
          {
            return value;
          }
      }
    
    public ProcessState getState()
      {
        synchronized (lock)
          {
            return state;
          }
      }
    
    public String getCaption()
      {
        synchronized (lock)
          {
            return caption;
          }
      }
    
    public String getText()
      {
        synchronized (lock)
          {
            return text;
          }
      }
    
    public String getInstruction()
      {
        synchronized (lock)
          {
            return instruction;
          }
      }

    /**
     * Returns the entries logged since the last call, joined by newlines, and empties the buffer
     * under the same lock, so no entry is returned twice or lost. Example: after logging "a" and
     * "b" it returns "a\nb", then "" on the next call. It returns null only if nothing non-empty
     * was ever logged.
     */
    public String getLogAndClear()
      {
        synchronized (lock)
          {
            if (log == null)
              return null;
            else
              {
                String result = log.toString();
                log.setLength(0);
                return result;
              }
          }
      }
    
    public int getProgressMin()
      {
        synchronized (lock)
          {
            return progressMin;
          }
      }
    
    public int getProgressMax()
      {
        synchronized (lock)
          {
            return progressMax;
          }
      }
    
    public int getProgressPosition()
      {
        synchronized (lock)
          {
            return progressPosition;
          }
      }
    
    /**
     * No transition is checked; any state may replace any other, including leaving ERROR.
     */
    public void setState(ProcessState state)
      {
        synchronized (lock)
          {
            this.state = state;
          }
      }
    
    public String getErrorText()
      {
        synchronized (lock)
          {
            return errorText;
          }
      }
    
    public String getErrorTrace()
      {
        synchronized (lock)
          {
            return errorTrace;
          }
      }
    
    /**
     * Text, trace and ERROR are written in one locked block, so a reader that sees ERROR also
     * finds the matching text and trace.
     */
    public void setError(String error, String trace)
      {
        synchronized (lock)
          {
            errorText = error;
            errorTrace = trace;
            state = ProcessState.ERROR;
          }
      }
    
    private void setCaption(String caption)
      {
        synchronized (lock)
          {
            this.caption = caption;
          }
      }

    private void setText(String text)
      {
        synchronized (lock)
          {
            this.text = text;
          }
      }

    private void setInstruction(String instruction)
      {
        synchronized (lock)
          {
            this.instruction = instruction;
          }
      }

    /**
     * Null and empty entries are dropped before locking. The buffer is created on first use, so
     * getLogAndClear can tell never logged from drained, and a newline goes only between entries,
     * never after the last.
     */
    private void putLog(String text)
      {
        if (text == null || text.isEmpty())
          return;
        synchronized (lock)
          {
            if (log == null)
              log = new StringBuilder();
            if (log.length() > 0)
              log.append("\n");
            log.append(text);
          }
      }

    private void setProgressMin(int progressMin)
      {
        synchronized (lock)
          {
            this.progressMin = progressMin;
          }
      }

    private void setProgressMax(int progressMax)
      {
        synchronized (lock)
          {
            this.progressMax = progressMax;
          }
      }

    private void setProgressPosition(int progressPosition)
      {
        synchronized (lock)
          {
            this.progressPosition = progressPosition;
          }
      }

    /**
     * Returns a fixed 0, as do getUserID, getNodeID, getSessionID and getEffectiveUserID below.
     */
    @Override
    public long getHostID()
      {
        return 0;
      }

    @Override
    public double getUserID()
      {
        return 0;
      }

    @Override
    public int getTimeZoneOffset()
      {
        // Uses the server's own zone offset from DateTime.
        return DateTime.serverZoneOffset();
      }

    /**
     * Each put callback forwards to a private setter that takes the lock, so the running request
     * and a poller may call in on different threads.
     */
    @Override
    public void putRequestStateCaption(String value) throws Exception
      {
        setCaption(value);
      }

    /**
     * Result text is accepted and dropped; no field keeps it.
     */
    @Override
    public void putRequestStateResultText(String value) throws Exception
      {
      }

    @Override
    public void putRequestStateText(String value) throws Exception
      {
        setText(value);
      }

    @Override
    public void putRequestStateInstruction(String value) throws Exception
      {
        setInstruction(value);
      }

    @Override
    public void putRequestStateProgressMin(int value) throws Exception
      {
        setProgressMin(value);
      }

    @Override
    public void putRequestStateProgressMax(int value) throws Exception
      {
        setProgressMax(value);
      }

    @Override
    public void putRequestStateProgressPosition(int value) throws Exception
      {
        setProgressPosition(value);
      }

    /**
     * Progress visibility is ignored; only min, max and position are kept.
     */
    @Override
    public void putRequestStateProgressVisible(boolean value) throws Exception
      {
      }

    @Override
    public void putRequestStateLog(String value) throws Exception
      {
        putLog(value);
      }

    /**
     * Single monitor guarding every mutable field below.
     */
    private final Object lock = new Object();
    private ProcessState state = ProcessState.READY;
    private String caption;
    private String text;
    private String instruction;
    /**
     * Null until the first non-empty entry arrives through putLog.
     */
    private StringBuilder log;
    /**
     * Progress values are stored as given, with no check that min <= position <= max.
     */
    private int progressMin;
    private int progressMax;
    private int progressPosition;
    private String errorText;
    private String errorTrace;
    
    @Override
    public void putRequestStateEnter() throws Exception
      {
        
      }
    
    @Override
    public void putRequestStateLeave() throws Exception
      {
        
      }

    /**
     * These log methods do nothing; only putRequestStateLog feeds the buffer that getLogAndClear
     * reads.
     */
    @Override
    public void writeLog(String msg) throws Exception
      {
        
      }
    
    @Override
    public void appendToLog(String value) throws Exception
      {
        
      }
    
    @Override
    public void writeLogLine(String value) throws Exception
      {
        
      }

    /**
     * Returns null, as do client, security, getDBLogin, rqstat, getSSContext, getCancelReason and
     * toLogString below.
     */
    @Override
    public VersionInfo getClientVersion()
      {
        return null;
      }

    @Override
    public double getNodeID()
      {
        return 0;
      }

    @Override
    public double getSessionID()
      {
        return 0;
      }

    @Override
    public void sendResult() throws Exception
      {
      
      }

    @Override
    public Client client()
      {
        return null;
      }

    @Override
    public Security security()
      {
        return null;
      }

    @Override
    public DatabaseDescriptor getDBLogin(DatabaseDescriptor db) throws SQLException
      {
        return null;
      }

    @Override
    public double getEffectiveUserID()
      {
        return 0;
      }

    @Override
    public RequestStatistics.Value rqstat()
      {
        return null;
      }

    @Override
    public void rqstat(RequestStatistics.Value value)
      {
      }

    @Override
    public void personalSessionCreated(ConnectionManager ps)
      {
      }

    @Override
    public void personalSessionClosed(ConnectionManager ps)
      {
      }

    @Override
    public SSContext getSSContext()
      {
        return null;
      }

    /**
     * Cancellation is read from the state: setError or setState(ERROR) makes this return true for
     * any caller that checks it.
     */
    @Override
    public boolean isCancelled()
      {
        return getState() == ProcessState.ERROR;
      }

    @Override
    public String getCancelReason()
      {
        return null;
      }

    @Override
    public void sendTraceLabel(SSContext ss, String label) throws Exception
      {
      }

    /**
     * Returns at once without sleeping, whatever minSleepSeconds is; idle below does nothing as
     * well.
     */
    @Override
    public void standing(long minSleepSeconds)
      {
      }

    @Override
    public String toLogString()
      {
        return null;
      }

    @Override
    public void idle()
      {
      }

  }
