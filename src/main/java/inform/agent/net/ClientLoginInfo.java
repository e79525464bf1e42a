/*
 * Holds the login details of one client connection in public fields that other code fills in:
 * user, host, network address, client version, time zone and session ids. It also writes logins to
 * the login audit journal. Each getLog* method turns a numeric id into a string once and caches it
 * for log messages. registrateLogin copies the fields into journal parameters and stores back the
 * audit id left in them, so later records and getLogAuditRecordId use it.
 */
package inform.agent.net;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.TimeZoneHost;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.Core;
import inform.agent.ProductInfo;
import inform.agent.VersionInfo;
import inform.agent.mtd.AuditJournal;

import java.io.IOException;

public class ClientLoginInfo implements TimeZoneHost {

  public ClientLoginInfo() throws InformException {
  }

  /**
   * The id is converted on the first call only. Once the cached string is non-null, a later change
   * to userId does not show in it.
   */
  public String getLogUserId() {

    if (logUserId == null) logUserId = NumberConverter.doubleToString(userId);
    return logUserId;
  }

  public String getLogSecurityId() {

    if (logSecurityId == null) logSecurityId = NumberConverter.doubleToString(secutity.id);
    return logSecurityId;
  }

  /**
   * Caches the same way as getLogUserId. A call made before registrateLogin keeps whatever auditId
   * was current at that moment.
   */
  public String getLogAuditRecordId() {

    if (logAuditRecordId == null) logAuditRecordId = NumberConverter.doubleToString(auditId);
    return logAuditRecordId;
  }

  public void logInfo() {

    Core.logger.info("Client session id: {}, user id: {}, user name: {}, windows user: {}, computer name: {}, computer ip: {}, client version: {}",
                     NumberConverter.doubleToString(sessionId), NumberConverter.doubleToString(userId), userName,
                     hostUserName, hostComputerName, peerIp, clientVersion);
  }

  @SuppressWarnings("fallthrough")
  public void registrateLogin(int loginResult, int sessionId) {
    registrateLogin(loginResult, sessionId, null);
  }

  /**
   * Does nothing when the login journal is disabled. The sessionId argument is stored as the
   * client id, while the field sessionId goes in as the session id, and addr becomes the info
   * text.
   */
  @SuppressWarnings("fallthrough")
  public void registrateLogin(int loginResult, int sessionId, String addr) {

    AuditJournal journal = new AuditJournal(AuditJournal.Journal.LOGIN);
    if (!journal.isEnabled()) {
      return;
    }

    AuditJournal.LoginParams params = new AuditJournal.LoginParams();
    params.code = loginResult;
    params.userId = userId;
    params.time = System.currentTimeMillis();
    params.computer = hostComputerName;
    params.computerLogin = hostUserName;
    params.ip = peerIp;
    params.clientId = sessionId;
    params.auditId = auditId;
    params.sessionId = this.sessionId;
    params.clientVersion = clientVersion;
    params.agentIP = agentIP;
    params.info = addr;
    params.timeZoneAssigned = timeZoneAssigned;
    params.timeZoneOffset = timeZoneOffset;

    journal.registrateLogin(params);
    // Copies back whatever audit id the journal left in params, so later records and
    // getLogAuditRecordId see it.
    auditId = params.auditId;
  }

  public void registrateFailedLogin(String errorMessage, String showMessage)
    throws InformException, IOException, TaggedReaderException {

    Core.logger.security("Failed Login - user id: {} user name: {} windows user: {} computer name: {} computer ip: {} error: {} place: {}",
                         NumberConverter.doubleToString(userId), userName, hostUserName, hostComputerName, peerIp,
                         errorMessage, showMessage);

    // Writes the journal entry with result code 10 and client id 0. The entry is skipped when the
    // login journal is disabled.
    registrateLogin(10, 0);
  }

  /**
   * Uses the client's offset only once timeZoneAssigned is set; otherwise the server zone offset
   * is returned. So the Integer.MAX_VALUE default of timeZoneOffset is never returned while the
   * flag stays false.
   */
  @Override
  public int getTimeZoneOffset() {

    return timeZoneAssigned ? timeZoneOffset : DateTime.serverZoneOffset();
  }

  public String userName = null;
  public String certName = null;
  public String hostUserName = null;
  public String hostComputerName = null;
  public String ip = null;
  public double userId = 0;
  public double effectiveUserId = 0;
  public Security secutity = Security.ZERO;
  public double auditId = 0;
  public double rootNodeId = 0;
  public String peerIp = null;
  public String peerPort = null;
  public String agentIP = null;
  public boolean packTraffic = false;
  public int authorizationType = 0;
  public boolean isDomainAuthentication = false;
  boolean discardedVersion = false;
  final VersionInfo clientVersion = new VersionInfo();
  final ProductInfo productInfo = new ProductInfo();
  int clientLevel = 0;
  String serverHostName = null;
  public double sessionId = 0;
  public boolean serverToServerLogin = false;
  public boolean isAnonUser = false;
  /**
   * Starts as Default, the same kind that ClientType.getType falls back to for an unknown id.
   */
  public ClientProtocol.ClientType clientType = ClientProtocol.ClientType.Default;

  public boolean timeZoneAssigned = false;
  public int timeZoneOffset = Integer.MAX_VALUE;

  public double persistentSessionId = 0;
  public byte[] persistentSessionH1 = null;

  private String logUserId = null;
  private String logSecurityId = null;
  private String logAuditRecordId = null;
  private String logRootNodeId = null;

}
