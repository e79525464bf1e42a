/*
 * Runs the server side of a client login as a state machine: handleTag passes each incoming tag to
 * the branch for the current Stage, which records a field, answers with tags or moves to another
 * stage. A connection passes SIGNATURE and PROTOCOL_VERSION, then collects login fields in INIT
 * until tag 9 arrives. It then takes one of several authorization paths (password challenge,
 * authorized key, Active Directory, master user, JWT, browser session or persistent session), and
 * the successful ones go through createClientStage. That method sends the session parameters,
 * creates or reuses a Client and switches the session to it, so the Client handles every later
 * packet. A failed check usually writes a text under tag 11 and calls dropLogin, which marks the
 * stage CLOSED and closes the session. Earlier tags fill fields that later stages read, such as
 * the user node, salt, disposable key and browser-session flags, so the order of the client's tags
 * matters.
 */
package inform.agent.net;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.AbstractTaggedReader;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TagVersionInfo;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ActiveDirectory;
import inform.agent.AgentJARVersion;
import inform.agent.ClientUpdateInfo;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.LogContext;
import inform.agent.RequestStatistics;
import inform.agent.VersionInfo;
import inform.agent.am.Telemeter;
import inform.agent.mtd.AuditJournal;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.PersistentSessionEngine;
import inform.agent.mtd.nodes.ServerNode;
import inform.agent.mtd.nodes.UserNode;
import inform.agent.mtd.nodes.UserRole;
import inform.agent.mtd.nodes.VirtualUser;
import inform.agent.scripts.SSContext;
import inform.agent.web.HttpServer;
import inform.agent.web.JWT;
import inform.common.IdGenerator;

import io.jsonwebtoken.JwtException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Also serves as the LogContext for log lines written while a tag is handled, and reports its
 * stage to telemetry.
 */
public class LoginProtocol extends ClientProtocol implements LogContext
{
  /**
   * Oldest version accepted from a server-to-server login; an older peer is still connected but
   * flagged discardedVersion at the end of createClientStage.
   */
  public static final VersionInfo minServerVersion = new VersionInfo(5, 0, 100);
  /**
   * Text sent under tag 11 for most authentication failures; the specific reason goes to
   * registrateFailedLogin while the client only receives this text.
   */
  public static final String BAD_LOGIN = "Неверное имя пользователя или неправильный пароль";
  public static final String SHA256_CLIENT_SUPPORT_REQUIRED = "Для подключения требуется новая версия клиента";
  /**
   * Used when a browser session ticket is present but was found invalid when tag 127 arrived.
   */
  public static final String OBSOLETE_LOGIN = "Срок действия аутентификации завершён";
  public static final String OBSOLETE_LOGIN_OR_TRYING_AD_WITHOUT_BROWSER_PROMPT = "Срок действия аутентификации завершён,\n" +
      "либо ошибочная попытка входа пользователем Active Directory,\nиспользуя не предназначенное для пользователей ActiveDirectory окно";
  private static final String NOT_ALLOWED_ACCESS = "не разрешен доступ к этому серверу";
  public static final String USER_IS_BLOCKED = "Пользователь заблокирован";
  /**
   * Appended to blocking messages shown to the user; the detailed cause, where there is one, goes
   * under tag 116.
   */
  private static final String ADMIN_PART_MSG = ".\nОбратитесь к администратору.";

  /**
   * Login stages, roughly in the order a connection walks them. Apart from the constructor, every
   * transition goes through stage(). CONNECTED means the session was handed to the Client, and
   * CLOSED means dropLogin ran, so later tags are ignored.
   */
  private enum Stage {
    SIGNATURE,
    PROTOCOL_VERSION,
    INIT,
    BEGIN_ACTIVE_DIRECTORY_AUTHORIZATION,
    AUTHORIZED_KEY,
    DEFAULT_AUTHORIZATION,
    MASTER_USER_AUTHORIZATION,
    JWT_AUTHORIZATION,
    PERSISTENT_SESSION_INIT,
    PERSISTENT_SESSION_RESTORE,
    CREATE_CLIENT,
    CONNECTED,
    CLOSED
  }

  /**
   * Prepares the login for a newly accepted session: it starts at SIGNATURE, uses BAD_LOGIN as the
   * default failure text and fills the peer and agent addresses into loginInfo, which the
   * scripting context also shares. isTlsSession tells initStage whether the transport is already
   * encrypted.
   */
  public LoginProtocol(ClientSession session, boolean isTlsSession) throws InformException {
    this.session = session;
    this.isTlsSession = isTlsSession;
    // Replies are buffered in this writer and only reach the client on flush, so each answering
    // branch ends with out.flush() or with dropLogin(), which flushes too.
    out = session.createSyncedWriter();
    stage = Stage.SIGNATURE;
    userNode = null;
    masterUser = null;
    failedMessage = BAD_LOGIN;

    InetSocketAddress inetSocketAddress = session.localAddress();
    localAddress = inetSocketAddress.getAddress();
    inetSocketAddress = session.socketAddress();
    addr = inetSocketAddress.getAddress();
    loginInfo = new ClientLoginInfo();
    loginInfo.peerIp = inetSocketAddress.getAddress().getHostAddress();
    loginInfo.peerPort = Integer.toString(inetSocketAddress.getPort());
    loginInfo.agentIP = ((InetSocketAddress)session.channel.getLocalAddress()).getAddress().getHostAddress();
    ssContext = new SSContext.ClientContext(loginInfo);

    clientId = 0;
    domainName = null;
    activeDirectoryAuthorization = false;
    needLogin = false;
    salt = disposibleKey = null;
    client = null;
  }

  /**
   * Releases the Active Directory handshake object if there is one. It is synchronized because
   * both close() and the end of createClientStage call it.
   */
  private synchronized void closeAd() {
    if (activeDirectory != null) {
      activeDirectory.close();
      activeDirectory = null;
    }
  }

  /**
   * Closing the protocol only releases Active Directory resources; the stage is left unchanged.
   */
  @Override
  public void close(String reason) {
    closeAd();
  }

  /**
   * The login counts as live while the session is not closing, dropLogin has not run and the agent
   * is running.
   */
  @Override
  public boolean isLive() {
    return !session.isClosing() && stage != Stage.CLOSED && !Core.isAgentStopped();
  }

  /**
   * True while authentication is still in progress, that is, live and neither handed to the Client
   * nor closed.
   */
  private synchronized boolean isWorking() {
    return isLive() && stage != Stage.CONNECTED && stage != Stage.CLOSED;
  }

  /**
   * Records the handling thread for gatherTelemetry and installs this object as the current log
   * context for one tag. Both are cleared in finally, even when the handler throws.
   */
  @Override
  public void handleTag(AbstractTaggedReader in) throws Exception {
    thread = Thread.currentThread();
    LogContext.CURRENT.set(this);
    try {
      internal_handleTag(in);
    }
    finally {
      LogContext.CURRENT.set(null);
      thread = null;
    }
  }

  /**
   * Dispatches one tag on the current stage. Each branch returns, keeps waiting in the same stage
   * for more tags, or ends the login with dropLogin. Exceptions are turned into a generic failure
   * by the catch blocks at the end.
   */
  private void internal_handleTag(AbstractTaggedReader in) throws Exception {
    try {
      switch (stage) {
        case SIGNATURE:
          // The first packet must carry the tagged-stream signature; nothing is answered yet.
          in.getSignature();
          stage(Stage.PROTOCOL_VERSION);
          return;

        case PROTOCOL_VERSION:
          // The stage moves to INIT before the check, so a matching version leaves the login ready
          // to collect fields, and a mismatch closes the session regardless.
          stage(Stage.INIT);
          int protocolVersion = 0;
          // A missing tag 7 leaves the version at 0, which counts as a mismatch like any other
          // value; a client sending 9 is refused in the same way.
          if (in.getCurrentTag() == 7)
            protocolVersion = in.getInt();
          // версия протокола не совпадает
          if (protocolVersion != 10) {
            Core.logger.warn("Несовпадение версий протокола взаимодействия агента({}) и клиента({}) {}", 10, protocolVersion, addr.getHostAddress());
            // On a mismatch the agent still sends its signature and its own version 10, so the
            // client can learn the expected version before the session closes.
            out.putSignature();
            out.putInt32(7, 10);
            dropLogin();
            return;
          }
          // For a matching version nothing is written here; the signature and version reply go out
          // with the tag 9 answer in initStage.
          return;

        case INIT:
          initStage(in);
          return;

        case BEGIN_ACTIVE_DIRECTORY_AUTHORIZATION: {
          // Without a browser session the agent runs the Active Directory exchange itself; with
          // one, only the ticket validity computed when tag 127 arrived decides.
          if (Strings.isVoid(wasmHttpSessionID)) {
            // activeDirectory is created when this stage is entered, so null here means it was
            // released or never created, and the login fails with #1.
            if (activeDirectory == null) {
              registerFailedLoginCount(LoginController.Result.Failed);
              out.putAnsi(11, BAD_LOGIN);
              loginInfo.registrateFailedLogin(failedMessage, "#1");
              out.putEmpty(9);
              dropLogin();
              return;
            }
            try {
              if (!activeDirectory.isSuccessful()) {
                // Tag 47 from the client ends the handshake as a failure.
                if (in.getCurrentTag() == 47)
                {
                  registerFailedLoginCount(LoginController.Result.Failed);
                  out.putAnsi(11, BAD_LOGIN);
                  loginInfo.registrateFailedLogin(failedMessage, "#2");
                  out.putEmpty(9);
                  dropLogin();
                  return;
                }
                // Otherwise each round carries an opaque token under tag 45. A non-empty response
                // token is sent back at once, and the stage stays the same until the handshake
                // reports success.
                in.checkCurrentTag(45);
                byte[] data = in.getRaw();
                data = activeDirectory.process(data);
                if (data.length != 0) {
                  out.putRaw(45, data);
                  out.flush();
                }
                if (!activeDirectory.isSuccessful())
                  return;
              }
              if (!activeDirectory.isSuccessful()) {
                registerFailedLoginCount(LoginController.Result.Failed);
                out.putAnsi(11, BAD_LOGIN);
                loginInfo.registrateFailedLogin(failedMessage, "#3");
                out.putEmpty(9);
                dropLogin();
                return;
              } else {
                // успешный вход. проверка подлинности имени пользователя, указанного пользователем
                final String adUserName = activeDirectory.getUserName();
                // The user name that the session is created for must match the name that Active
                // Directory reports. The comparison ignores case.
                final String authName = loginInfo.userName;
                if (!authName.equalsIgnoreCase(adUserName)) {
                  registerFailedLoginCount(LoginController.Result.Failed);
                  out.putAnsi(11, BAD_LOGIN);
                  loginInfo.registrateFailedLogin(failedMessage, "#4");
                  out.putEmpty(9);
                  dropLogin();
                  // break leaves the switch, so like return it skips the client creation that
                  // follows the switch block.
                  break;
                }
              }
            }
            catch (ActiveDirectory.Error e) { // вход не успешный
              // The handshake error is logged in full, but the client only receives BAD_LOGIN.
              Core.logger.error("AD", e);
              registerFailedLoginCount(LoginController.Result.Failed);
              out.putAnsi(11, BAD_LOGIN);
              loginInfo.registrateFailedLogin(failedMessage, "#5");
              out.putEmpty(9);
              dropLogin();
              return;
            }
          } else {
            // Browser-session path: the ticket validated on arrival replaces the handshake, and an
            // invalid ticket is reported as an expired login (#6).
            if (!isValidWasmHttpSessionID) {
              failedMessage = OBSOLETE_LOGIN;
              registerFailedLoginCount(LoginController.Result.Obsolete);
              out.putAnsi(11, OBSOLETE_LOGIN);
              loginInfo.registrateFailedLogin(failedMessage, "#6");
              out.putEmpty(9);
              dropLogin();
              return;
            }
          }

          // Authentication succeeded. createClientStage finishes the handshake, and the success is
          // then passed to registerFailedLoginCount.
          stage(Stage.CREATE_CLIENT);
          createClientStage();
          registerFailedLoginCount(LoginController.Result.Success);
          return;
        }

        case AUTHORIZED_KEY: {
          // The client answers the tag 136 challenge with a signature over the disposable key sent
          // by initStage, and that signature is checked for certName. Any other tag or a bad
          // signature fails with #8.
          if (in.getCurrentTag() == 136) {
            byte[] signature = in.getRaw();
            if (Core.isAuthorizedKeyValid(loginInfo.certName, signature, disposibleKey)) {
              // When the certificate name equals the login name of an existing user, the key alone
              // authenticates and no password or Active Directory step follows.
              if (userNode != null && Strings.equals(loginInfo.userName, loginInfo.certName)) {
                stage(Stage.CREATE_CLIENT);
                createClientStage();
                registerFailedLoginCount(LoginController.Result.Success);
                return;
              }
              // Otherwise the key only admits the connection, and the user still authenticates by
              // Active Directory or by password, along the same paths initStage uses.
              if (activeDirectoryAuthorization) {
                if (Strings.isVoid(wasmHttpSessionID)) {
                  activeDirectory = ActiveDirectory.createInstance(loginInfo.authorizationType);
                  stage(Stage.BEGIN_ACTIVE_DIRECTORY_AUTHORIZATION);
                  out.putEmpty(46);
                  out.flush();
                  return;
                }

                if (!isValidWasmHttpSessionID) {
                  failedMessage = OBSOLETE_LOGIN;
                  registerFailedLoginCount(LoginController.Result.Obsolete);
                  out.putAnsi(11, OBSOLETE_LOGIN);
                  loginInfo.registrateFailedLogin(failedMessage, "#7");
                  out.putEmpty(9);
                  dropLogin();
                  return;
                }

                stage(Stage.CREATE_CLIENT);
                createClientStage();
                registerFailedLoginCount(LoginController.Result.Success);
                return;
              }

              // The stage changes before the challenge is sent, so the client's tag 21 answer is
              // handled by DEFAULT_AUTHORIZATION.
              stage(Stage.DEFAULT_AUTHORIZATION);

              // A stored SHA-256 hash needs a client new enough for it (see
              // isClientSupportSha256); older stored hashes use the older salt and key generator.
              if (userNode.isSha256()) {
                if (isClientSupportSha256()) {
                  disposibleKey = inform.agent.mtd.Security.sha256GenerateSalt();
                  salt = userNode.getSha256Salt();
                } else {
                  failedMessage = SHA256_CLIENT_SUPPORT_REQUIRED;
                  out.putAnsi(11, failedMessage);
                  loginInfo.registrateFailedLogin(failedMessage, "#8-1");
                  dropLogin();
                  return;
                }
              } else {
                disposibleKey = inform.agent.mtd.Security.generateSalt();
                salt = userNode.getSecuritySalt();
              }
              // The challenge: tag 22 carries the stored salt, tag 24 the new disposable key, and
              // tag 9 ends the group.
              out.putRaw(22, salt);
              out.putRaw(24, disposibleKey);
              out.putEmpty(9);
              out.flush();
              return;
            }
          }
          failedMessage = BAD_LOGIN;
          out.putAnsi(11, BAD_LOGIN);
          loginInfo.registrateFailedLogin(failedMessage, "#8");
          dropLogin();
          return;
        }

        case PERSISTENT_SESSION_RESTORE:
          persistentSessionRestoreStage(in);
          return;

        case PERSISTENT_SESSION_INIT:
          persistentSessionInitStage(in);
          return;

        // Expects the client's proof under tag 21. The agent derives the expected value from the
        // user's stored hash and the disposable key sent with the challenge, then compares the
        // two.
        case DEFAULT_AUTHORIZATION: {
          boolean login = false;
          // With no user or no challenge there is nothing to compare, so login stays false and the
          // login fails below.
          if (userNode != null && salt != null) {
            // A 32-byte proof is read as the SHA-256 form, and any other size goes through the
            // 16-byte check.
            if (in.getCurrentTagSize() == 32)
              in.checkCurrentTag(21, 32);
            else
              in.checkCurrentTag(21, 16);
            final byte[] clientHash = in.getRaw();
            byte[] calcHash;
            if (userNode.isSha256()) {
              final byte[] userHash = userNode.getSha256Hash();
              calcHash = inform.agent.mtd.Security.sha256CalculateH2(userHash, disposibleKey);
            } else {
              final byte[] userHash = userNode.getSecurityHash();
              calcHash = inform.agent.mtd.Security.calculateH2(userHash, disposibleKey);
            }
            login = Ini.SafeMode || inform.agent.mtd.Security.isHashEquals(calcHash, clientHash);

            // If a master user is configured, a mismatched proof leads to a second challenge on
            // the same connection built from the master user's salt. Tag 43 announces the master
            // user's name, and MASTER_USER_AUTHORIZATION handles the answer.
            if (!login && !Ini.MasterUser.isEmpty()) {// пытаемся логиниться как мастер-пользователь (Ini.MasterUser)
              masterUser = MtdEngine.getUserNodeByName(Ini.MasterUser);
              if (masterUser != null) {
                stage(Stage.MASTER_USER_AUTHORIZATION);

                if (masterUser.isSha256()) {
                  if (isClientSupportSha256()) {
                    disposibleKey = inform.agent.mtd.Security.sha256GenerateSalt();
                    salt = masterUser.getSha256Salt();
                  } else {
                    failedMessage = SHA256_CLIENT_SUPPORT_REQUIRED;
                    out.putAnsi(11, failedMessage);
                    loginInfo.registrateFailedLogin(failedMessage, "#9-1");
                    dropLogin();
                    return;
                  }
                } else {
                  disposibleKey = inform.agent.mtd.Security.generateSalt();
                  salt = masterUser.getSecuritySalt();
                }
                out.putAnsi(43, Ini.MasterUser);
                out.putRaw(22, salt);
                out.putRaw(24, disposibleKey);
                out.putEmpty(9);
                out.flush();
                return;
              }
            }
          }

          // Also reached when there was no user or challenge, or when the configured master user
          // does not exist.
          if (!login) {
            registerFailedLoginCount(LoginController.Result.Failed);
            out.putAnsi(11, BAD_LOGIN);
            loginInfo.registrateFailedLogin(failedMessage, "#9");
            out.putEmpty(9);
            dropLogin();
            return;
          }
        }
        // This point is reached only by falling through from a successful DEFAULT_AUTHORIZATION,
        // because that block returns whenever login is false. PERSISTENT_SESSION_INIT then creates
        // the client once the client's reply arrives.
        if (Ini.UsePersistentSessions && isWasmHttpSessionIDV2) {
          // user logged in successfully; persistent session creation waits for the client's answer
          stage(Stage.PERSISTENT_SESSION_INIT);
          out.putInt32(131, 7);
          out.putEmpty(9);
          out.flush();
          return;
        }

        // A plain successful password login.
        stage(Stage.CREATE_CLIENT);
        createClientStage();
        registerFailedLoginCount(LoginController.Result.Success);
        return;

        // Answers the master-user challenge. The tag 9 that ends the client's group carries
        // nothing and is skipped. The proof arrives under tag 21 as in DEFAULT_AUTHORIZATION but
        // is checked against the master user's stored hash.
        case MASTER_USER_AUTHORIZATION: {
          if (in.getCurrentTag() == 9) {
            return;
          }
          if (in.getCurrentTagSize() == 32)
            in.checkCurrentTag(21, 32);
          else
            in.checkCurrentTag(21, 16);
          final byte[] clientHash = in.getRaw();
          byte[] calcHash;
          if (masterUser.isSha256()) {
            final byte[] userHash = masterUser.getSha256Hash();
            calcHash = inform.agent.mtd.Security.sha256CalculateH2(userHash, disposibleKey);
          } else {
            final byte[] userHash = masterUser.getSecurityHash();
            calcHash = inform.agent.mtd.Security.calculateH2(userHash, disposibleKey);
          }
          boolean login = inform.agent.mtd.Security.isHashEquals(calcHash, clientHash);

          if (!login) {
            registerFailedLoginCount(LoginController.Result.Failed);
            out.putAnsi(11, BAD_LOGIN);
            loginInfo.registrateFailedLogin(failedMessage, "#10");
            out.putEmpty(9);
            dropLogin();
            return;
          }

          // On success the security context belongs to the master user, while userNode, the
          // reported user name and the user id sent to the client stay those of the requested
          // user.
          loginInfo.secutity = new Security(masterUser.getId());

          stage(Stage.CREATE_CLIENT);
          createClientStage();
          registerFailedLoginCount(LoginController.Result.Success);
          return;
        }

        // A tag that arrives while the stage is still CREATE_CLIENT runs client creation again.
        case CREATE_CLIENT:
          createClientStage();
          return;

        // Tags after dropLogin are ignored. CONNECTED and JWT_AUTHORIZATION have no case, so tags
        // in those stages are ignored too.
        case CLOSED:
          return;
      }
    }
    catch (Exception ex) {
      // Any exception ends the login with the generic message, and its text is kept only in the
      // failed-login record (#11). The Throwable branch does the same for errors and then rethrows
      // them.
      Core.logger.error(null, ex);
      registerFailedLoginCount(LoginController.Result.Failed);
      out.putAnsi(11, BAD_LOGIN);
      loginInfo.registrateFailedLogin(ex.toString(), "#11");
      out.putEmpty(9);
      dropLogin();
    }
    catch (Throwable ex) {
      Core.logger.error(null, ex);
      registerFailedLoginCount(LoginController.Result.Failed);
      out.putAnsi(11, BAD_LOGIN);
      loginInfo.registrateFailedLogin(ex.toString(), "#12");
      out.putEmpty(9);
      dropLogin();
      throw ex;
    }
  }

  /**
   * Marks the login CLOSED first, so isLive turns false and later tags are ignored. It then
   * flushes any queued error tags and closes the session. Callers write their tag 11 message
   * before calling it.
   */
  void dropLogin() throws IOException {
    stage(Stage.CLOSED);
    out.flush();
    session.close(false);
  }

  /**
   * Runs the per-user admission checks used by several stages and returns true after it has
   * already dropped the login; callPlace is appended to the failure code. The checks run in order:
   * user found, server address allowed, account not blocked, then a root node for non-admins when
   * the server requires one. After these pass, loginInfo.userId and the security context are set,
   * and the LoginController temporary block is checked.
   */
  private boolean isUserNodeRestrictionsIncorrect(String callPlace) throws IOException {
    if (userNode == null) {
      out.putAnsi(11, BAD_LOGIN);
      // The message names where the user was looked up, depending on whether the users table is in
      // use.
      failedMessage = "Пользователь " + loginInfo.userName + " не найден в узлах метаданных";
      if (getServerNodeDescriptor().useUsersTable)
        failedMessage += " или в таблице пользователей";
      else
        failedMessage += ", хранение пользователей в таблице не настроено";
      loginInfo.registrateFailedLogin(failedMessage, "#13" + callPlace);
      dropLogin();
      return true;
    }

    // Проверка ограничений
    if (!userNode.acceptServerIP(localAddress, loginInfo.serverHostName)) {
      failedMessage = "Вам " + NOT_ALLOWED_ACCESS;
      out.putAnsi(11, failedMessage);
      loginInfo.registrateFailedLogin("не разрешен доступ к этому серверу", "#14" + callPlace);
      dropLogin();
      return true;
    }

    LogContext.Builder blockCause = new LogContext.Builder();
    if (userNode.isAccountBlocked(blockCause)) {
      failedMessage = USER_IS_BLOCKED;
      final String detailedFailedMessage = failedMessage + ", " + blockCause;
      // Tag 116 carries the detailed block reason, and tag 11 the short message with the advice to
      // contact the administrator.
      out.putAnsi(116, detailedFailedMessage);
      out.putAnsi(11, failedMessage + ADMIN_PART_MSG);
      loginInfo.registrateFailedLogin(detailedFailedMessage, "#15" + callPlace);
      dropLogin();
      return true;
    }

    // When the server requires it, a non-admin user must have a startup root node; an empty result
    // means the check passed.
    if (getServerNodeDescriptor().requiredRootNode && userNode.getRole() != UserRole.ADMIN) {
      String msg = userNode.checkStartupRootNodeAssigned();
      if (!Strings.isVoid(msg)) { // Проверка на корневой узел пользователя
        registerFailedLoginCount(LoginController.Result.Failed);
        String errorMsg = "Пользователю " + userNode.getName() + " с настроенным системным корневым узлом запрещен доступ к серверу";
        out.putAnsi(116, msg);
        out.putAnsi(11, errorMsg + ADMIN_PART_MSG);
        loginInfo.registrateFailedLogin(errorMsg + ":" + msg, "#16" + callPlace);
        dropLogin();
        return true;
      }
    }

    loginInfo.userId = userNode.getId();
    ssContext.userId = loginInfo.userId;
    loginInfo.secutity = new Security(loginInfo.userId);

    // LoginController keeps temporary blocks by user id, and a non-null result is the reason for
    // the block.
    String blockMessage = LoginController.isBlocked(userNode.getId());
    if (blockMessage != null) {
      registerFailedLoginCount(LoginController.Result.Failed);
      out.putAnsi(11, "Пользователь " + userNode.getName() + " временно заблокирован сервером, попробуйте повторить попытку позднее");
      loginInfo.registrateFailedLogin(blockMessage, "#17" + callPlace);
      dropLogin();
      return true;
    }
    return false;
  }

  /**
   * Collects login fields in INIT. A tag other than 9 only stores a value, and a repeated tag
   * overwrites the earlier value. Tag 9 closes the group and makes the admission decision once. It
   * answers with the agent parameters and then either a challenge for the next stage, an immediate
   * client creation or a drop.
   */
  private void initStage(AbstractTaggedReader in) throws Exception {
    switch (in.getCurrentTag()) {
      case 9: {
        /** создание или назначение сессии */
        if (loginInfo.sessionId == 0) {
          // A client that sent no session id under tag 97 gets a new one and audit id 0; a client
          // that supplied an id keeps it, and that id is also used as the audit id.
          loginInfo.sessionId = Core.generateId();
          loginInfo.auditId = 0;
        } else {
          loginInfo.auditId = loginInfo.sessionId;
        }

        // These two tags open every INIT answer, including answers that end in an error.
        out.putSignature();
        out.putInt32(7, 10);

        JWT jwt = null;
        // For a browser session a JWT may also be stored on the server side. It is taken from the
        // session, and if the client also sent one, the two must be identical.
        if (!Strings.isVoid(wasmHttpSessionID)) {
          String jwtFromSession = HttpServer.popJwtFromSession(wasmHttpSessionID);
          if (Strings.isVoid(encodedJWT))
            encodedJWT = jwtFromSession;
          else if (!Strings.isVoid(jwtFromSession) && !encodedJWT.equals(jwtFromSession)) {
            out.putAnsi(11, "Неконсистентное состояние JWT");
            dropLogin();
            return;
          }
          // With a version 2 browser session, an existing persistent session is resumed by loading
          // the login fields and the user from it and setting authorizationType to 4. If that
          // fails, the client is told 131 = 13 and a new persistent session id is prepared. When
          // the browser session has no persistent session, a new id is generated.
          if (Ini.UsePersistentSessions) {
            if (isWasmHttpSessionIDV2) {
              Double persistentSessionId = HttpServer.getPersistentSessionIdFromWasmSession(wasmHttpSessionID);
              if (null == persistentSessionId) {
                loginInfo.persistentSessionId = Core.generateId();
              } else {
                loginInfo.persistentSessionId = persistentSessionId;
                this.userNode = PersistentSessionEngine.syncLoginInfoAndGetUserNode(loginInfo);
                if (null == this.userNode) {
                  Core.logger.error("PersistentSession: sync login info error, maybe persistent session {} has expired", persistentSessionId);
                  out.putInt32(131, 13);
                  loginInfo.persistentSessionId = Core.generateId();
                } else
                  loginInfo.authorizationType = 4;
              }
            }
          }
        }
        // JWT
        if (!Strings.isVoid(encodedJWT)) {
          // A token that JWT rejects with JwtException ends the login with the parser's message.
          // The token's user name fills an empty tag 20 name and must otherwise equal it; the
          // login then uses authorizationType 3.
          try {
            jwt = new JWT(encodedJWT, "^__DEFAULT_TRUSTED_ORIGIN__^");
          }
          catch (JwtException e) {
            out.putAnsi(11, "Невалидный JWT: " + e.getMessage());
            dropLogin();
            return;
          }
          if (Strings.isVoid(loginInfo.userName))
            loginInfo.userName = jwt.username;
          else if (!loginInfo.userName.equals(jwt.username)) {
            out.putAnsi(11, "Переданное имя пользователя " + loginInfo.userName +
                " не соответствует имени пользователя в JWT" + jwt.username);
            dropLogin();
            return;
          }
          loginInfo.authorizationType = 3;
        }
        // When TLS over TCP is required and this connection is plain, the login is dropped in both
        // branches: a TLS-capable client (131 = 4 received) is told 131 = 3, and any other client
        // gets an error text.
        if (Ini.useTlsOverTcp && !isTlsSession) {
          if (clientHasTLSCapability)
            out.putInt32(131, 3);
          else
            out.putAnsi(11, "Попытка подключиться по незащищенному соединению. Используйте клиент с поддержкой TLS.");
          dropLogin();
          return;
        }
        // Bit 1 of the tag 31 answer confirms the traffic packing the client asked for with tag
        // 31; when no bit is set, nothing is sent.
        int connectionType = 0;
        if (loginInfo.packTraffic) {
          connectionType |= 1;
        }
        if (connectionType != 0) {
          out.putInt32(31, connectionType);
        }

        // Advertises an HTTP port under tag 49: the built-in server's port, followed by tag 8 if
        // it uses HTTPS. Otherwise it sends the configured external HTTPS port with tag 8, or else
        // the external HTTP port; HTTPS wins when both are set.
        int httpPort = HttpServer.port();
        if (httpPort != 0) {
          out.putInt16(49, (short)httpPort);
          if (HttpServer.isHttpsProtocol())
            out.putEmpty(8);
        } else {
          if (Ini.extHttpsPort != 0) {
            out.putInt16(49, (short)Ini.extHttpsPort);
            out.putEmpty(8);
          } else if (Ini.extHttpPort != 0) {
            out.putInt16(49, (short)Ini.extHttpPort);
          }
        }
        // The client is told the address the agent sees for it.
        out.putAnsi(118, loginInfo.peerIp);

        // Without tag 14 the exchange ends here: dropLogin flushes the parameters written so far
        // and the session closes.
        if (!needLogin) {
          dropLogin();
          return;
        }

        // A limit of 0 or less means no limit. Once the counted sessions reach the limit, for
        // example 10 of 10, the login is refused.
        int maxConnectionCount = Core.clientLimit();
        if (maxConnectionCount > 0 && ClientSession.clientSessionCount() >= maxConnectionCount) {
          // число клиентских подключений - max.
          out.putAnsi(11, "Превышено максимальное количество подключений к серверу");
          dropLogin();
          return;
        }

        // The authorized-key check uses certName, which falls back to the login name.
        if (Strings.isVoid(loginInfo.certName))
          loginInfo.certName = loginInfo.userName;

        loginInfo.ip = addr.getHostAddress();
        // Under Ini.SafeMode only the configured SafeModeUserName can log in, as a generated user
        // without Active Directory.
        if (Ini.SafeMode) {
          if (Ini.SafeModeUserName.equals(loginInfo.userName)) {
            activeDirectoryAuthorization = false;
            userNode = MtdEngine.createSafeModeUser();
          }
          else {
            failedMessage = BAD_LOGIN;
            out.putAnsi(11, failedMessage);
            loginInfo.registrateFailedLogin(failedMessage, "#20");
            dropLogin();
            return;
          }
        }
        else {
          // Для анонимного пользователя принудительно отключаем AD и LDAPs авторизацию
          MtdEngine.syncUser(loginInfo.userName);
          userNode = MtdEngine.getUserNodeByName(loginInfo.userName);
          loginInfo.isAnonUser = (userNode != null && getServerNodeDescriptor().webUser == userNode.getId());
          if (loginInfo.isAnonUser)
            activeDirectoryAuthorization = false;

          // Active Directory is used when the client asked for it with tag 42 or when the user is
          // configured for it.
          if (!activeDirectoryAuthorization)
            activeDirectoryAuthorization = (userNode != null && userNode.isActiveDirectoryAuthorization());

          // Active Directory users are resolved through a separate lookup. A lookup error ends the
          // login (#21), and a null result falls back to the plain name lookup.
          if (activeDirectoryAuthorization) {
            try {
              userNode = MtdEngine.getAcitiveDirectoryUserNodes(loginInfo.userName);
            }
            catch (InformException ex) {
              Core.logger.error(null, ex);
              failedMessage = ex.toString();
              out.putAnsi(11, failedMessage);
              loginInfo.registrateFailedLogin(failedMessage, "#21");
              dropLogin();
              return;
            }
          }
          if (userNode == null)
            userNode = MtdEngine.getUserNodeByName(loginInfo.userName);
          // LDAP integration applies when the user is unknown or uses Active Directory, there is
          // no browser session, and LDAP is configured for this server.
          isLdapIntegration = (userNode == null || activeDirectoryAuthorization) && // не обрабатываем LDAP авторизацию пользователей из под браузера
              Strings.isVoid(wasmHttpSessionID) && LdapUser.useLDAP(getServerNodeDescriptor());

          // авторизация активной директории и пользователей inform отличается.
          if (userNode != null && userNode.isActiveDirectoryAuthorization() != activeDirectoryAuthorization &&
              Strings.isVoid(wasmHttpSessionID)) { // может переключать пользователей только если не из под браузера
            // Outside a browser, asking for the wrong kind of authentication for an existing user
            // leaves no user, so the login later fails as not found.
            userNode = null;
          }

          // для авторизации из под браузера по сессии пропускаем проверку user.isActiveDirectoryAuthorization
          if (userNode != null && !loginInfo.isAnonUser && !isWasmHttpSessionIDV2 && !Strings.isVoid(wasmHttpSessionID)
              && !userNode.isActiveDirectoryAuthorization() && null == jwt)
            userNode = null;
          // Under LDAP integration an unknown user is authenticated through Active Directory and
          // created from LDAP data in createClientStage.
          if (isLdapIntegration && userNode == null)
            activeDirectoryAuthorization = true;
        }
        loginInfo.isDomainAuthentication = activeDirectoryAuthorization;

        // LDAP data is refreshed only for users the server manages.
        if (isLdapIntegration && userNode != null && !userNode.serverManaged())
          isLdapIntegration = false;

        // нового пользователя LDAP проверяем позже, при его создании
        if (!(isLdapIntegration && userNode == null) && isUserNodeRestrictionsIncorrect("#25"))
          return;

        // Tag 126 sends the application id, and the switch announces the server-side
        // authentication mechanism for the requested authorizationType.
        out.putDouble(126, Core.getApplicationId());
        switch (loginInfo.authorizationType) {
          case 0:
          case 1:
            // Types 0 and 1 advertise the domain controller when one is configured: 131 = 1, with
            // the name under 133.
            if (!Strings.isVoid(Ini.AD_DC)) {
              out.putInt32(131, 1);
              out.putString(133, Ini.AD_DC);
            }
            break;
          case 2:
            // Type 2 falls back to 0 when no GSS service is configured, so later code sees the
            // plain type.
            if (Strings.isVoid(Ini.GssService)) {
              loginInfo.authorizationType = 0;
            } else {
              out.putInt32(131, 2);
              out.putString(133, Ini.GssService);
            }
            break;
          case 4:
            // восстановление постоянной сессии ждёт хэш от клиента
            stage(Stage.PERSISTENT_SESSION_RESTORE);
            // A new key is sent under tag 143, and the client must answer with a hash over it (see
            // persistentSessionRestoreStage). The authorized-key, Active Directory and password
            // steps below are skipped.
            persistentSessionDisposableKey = inform.agent.mtd.Security.sha256GenerateSalt();
            out.putInt32(131, 11);
            out.putRaw(143, persistentSessionDisposableKey);
            out.putEmpty(9);
            out.flush();
            return;
        }

        // The authorized-key challenge is used only when the client type requires it, the session
        // allows keys and the agent checks keys. It takes the place of the steps below, and
        // AUTHORIZED_KEY may start those steps afterwards.
        if (loginInfo.clientType.checkAuthorizedKey && session.allowAuthorizedKeys && Core.needCheckAuthorizedKeys()) {
          stage(Stage.AUTHORIZED_KEY);
          disposibleKey = inform.agent.mtd.Security.generateSalt();
          out.putRaw(136, disposibleKey);
        } else {
          if (activeDirectoryAuthorization) { // активная директория.
            // A browser session with a valid ticket authenticates an Active Directory user without
            // a handshake, and an invalid ticket ends the login (#22).
            if (!Strings.isVoid(wasmHttpSessionID)) {
              if (!isValidWasmHttpSessionID) {
                failedMessage = OBSOLETE_LOGIN_OR_TRYING_AD_WITHOUT_BROWSER_PROMPT;
                registerFailedLoginCount(LoginController.Result.Obsolete);
                out.putAnsi(11, OBSOLETE_LOGIN_OR_TRYING_AD_WITHOUT_BROWSER_PROMPT);
                loginInfo.registrateFailedLogin(failedMessage, "#22");
                out.putEmpty(9);
                dropLogin();
                return;
              }
              out.flush();

              stage(Stage.CREATE_CLIENT);
              createClientStage();
              registerFailedLoginCount(LoginController.Result.Success);
              return;
            }
            // The handshake object exists until closeAd runs at the end of createClientStage or in
            // close().
            activeDirectory = ActiveDirectory.createInstance(loginInfo.authorizationType);

            // посылаем сигнал на старт входа пользователя ActiveDirectory
            stage(Stage.BEGIN_ACTIVE_DIRECTORY_AUTHORIZATION);
            out.putEmpty(46);
          } else if (loginInfo.isAnonUser && isValidWasmHttpSessionID) { // разрешаем подключиться анонимному пользователю с валидной http сессией
            // The client is told 131 = 5. The stage is set to CONNECTED before createClientStage,
            // which sets it again at its end.
            out.putInt32(131, 5);
            out.flush();
            stage(Stage.CONNECTED);
            createClientStage();
            registerFailedLoginCount(LoginController.Result.Success);
            return;
          } else if (null != jwt) {
            out.flush();
            stage(Stage.CONNECTED);
            createClientStage();
            registerFailedLoginCount(LoginController.Result.Success);
            return;
          } else {
            // The password challenge works as in AUTHORIZED_KEY. Restrictions are checked again
            // here (#28) after initStage ran them at #25; a new LDAP user never gets here because
            // that case was routed to Active Directory.
            stage(Stage.DEFAULT_AUTHORIZATION);
            if (isUserNodeRestrictionsIncorrect("#28"))
              return;
            if (userNode.isSha256()) {
              if (isClientSupportSha256()) {
                disposibleKey = inform.agent.mtd.Security.sha256GenerateSalt();
                salt = userNode.getSha256Salt();
              } else {
                failedMessage = SHA256_CLIENT_SUPPORT_REQUIRED;
                out.putAnsi(11, failedMessage);
                loginInfo.registrateFailedLogin(failedMessage, "#22-1");
                dropLogin();
                return;
              }
            } else {
              disposibleKey = inform.agent.mtd.Security.generateSalt();
              salt = userNode.getSecuritySalt();
            }
            out.putRaw(22, salt);
            out.putRaw(24, disposibleKey);
            out.putEmpty(9);
          }
        }
        // Sends the challenge or the Active Directory start signal together with the parameters
        // written above.
        out.flush();
        break;
      }

      // These tags only record login fields for the tag 9 step, and tags not listed are ignored.
      case 20:
        loginInfo.userName = in.getAnsi();
        break;
      case 135:
        loginInfo.certName = in.getString();
        break;
      case 26:
        loginInfo.hostUserName = in.getAnsi();
        break;
      case 129:
        loginInfo.effectiveUserId = in.getDouble();
        break;
      case 27:
        loginInfo.hostComputerName = in.getAnsi();
        break;
      case 71:
        loginInfo.clientVersion.setBinary(in.getRaw());
        break;
      case 31:
        loginInfo.packTraffic = true;
        break;
      case 41: // Active Directory
        domainName = in.getAnsi();
        break;
      // Tag 30 names an existing client that createClientStage may reuse.
      case 30:
        clientId = in.getInt();
        break;
      case 44:
        loginInfo.serverHostName = in.getAnsi();
        break;
      case 134:
        // Only types 0 to 3 are accepted from the client and anything else becomes 0, so type 4
        // can only come from a resumed persistent session.
        loginInfo.authorizationType = in.getInt();
        switch (loginInfo.authorizationType) {
          case 0:
          case 1:
          case 2:
          case 3:
            break;
          default:
            loginInfo.authorizationType = 0;
            break;
        }
        break;
      case 97:
        loginInfo.sessionId = in.getDouble();
        break;
      // Tag 42 asks for Active Directory authentication.
      case 42:
        activeDirectoryAuthorization = true;
        break;
      case 128:
        loginInfo.productInfo.load(in.getStreamReader());
        loginInfo.clientVersion.setChannel(loginInfo.productInfo.channel());
        loginInfo.clientVersion.setUpdate(loginInfo.productInfo.update());
        break;
      case 131:
        // Tag 131 carries a capability code: 4 means the client can use TLS, and 6 marks a version
        // 2 browser session. Other codes are ignored.
        switch (in.getInt()) {
          case 4:
            clientHasTLSCapability = true;
            break;
          case 6:
            isWasmHttpSessionIDV2 = true;
            break;
        }
        break;

      case 127:
        // The browser ticket is validated as soon as it arrives, and later stages reuse the
        // result.
        wasmHttpSessionID = in.getAnsi();
        isValidWasmHttpSessionID = HttpServer.isValidWasmTicket(wasmHttpSessionID);
        break;

      case 142:
        encodedJWT = in.getAnsi();
        break;
      case 78:
        loginInfo.clientLevel = in.getInt();
        break;
      case 137:
        loginInfo.clientType = ClientProtocol.ClientType.getType(in.getInt());
        break;
      case 17:
        loginInfo.serverToServerLogin = true;
        break;
      case 138:
        // The offset arrives in seconds and is kept in milliseconds. It is marked assigned only
        // within one day either way: 10800 becomes 10800000 and is accepted, while 90000 becomes
        // 90000000 and is not.
        if (Core.isTimeZoneConversionUsed) {
          loginInfo.timeZoneOffset = in.getInt() * 1000;
          loginInfo.timeZoneAssigned = -86400000 <= loginInfo.timeZoneOffset && loginInfo.timeZoneOffset <= 86400000;
        }
        break;

      case 14:
        // Tag 14 asks for a full login; without it, tag 9 only returns the agent parameters.
        needLogin = true;
        break;
    }
  }

  /**
   * Code from the latest tag 131 in the persistent-session stages. It tells what the next tag 143
   * payload holds and is reset to 0 after that payload is handled in the successful restore and in
   * the init branch.
   */
  private int expectedExtraTag = 0;

  /**
   * Finishes a persistent-session restore started by initStage. The client first sends 131 with 12
   * (a hash follows) or 13 (it gave up). The hash then arrives under tag 143, computed from the
   * session's stored H1 and the key that initStage sent.
   */
  private void persistentSessionRestoreStage(final AbstractTaggedReader in) throws Exception {
    switch (in.getCurrentTag()) {
      case 9:
        return;

      case 131:
        this.expectedExtraTag = in.getInt();
        // client didn't restore persistent session
        if (13 == this.expectedExtraTag) {
          Core.logger.error("Persistent session {} has been expired by client", this.loginInfo.persistentSessionId);
          // The browser session drops its link to the persistent session, so the next login starts
          // without it.
          HttpServer.removePersistentSessionIdFromWasmSession(this.wasmHttpSessionID);

          loginInfo.persistentSessionId = 0;
          dropLogin();
        }
        break;

      case 143: {
        switch (this.expectedExtraTag) {
          case 12: {
            final byte[] userH2 = in.getRaw();
            final byte[] calcH2 = inform.agent.mtd.Security.sha256CalculateH2(this.loginInfo.persistentSessionH1, this.persistentSessionDisposableKey);
            // The key is cleared right after use, so each restore challenge is checked only once.
            this.persistentSessionDisposableKey = null;
            // A wrong hash is reported with 131 = 13, and the persistent session is unlinked from
            // the browser session.
            if (!inform.agent.mtd.Security.isHashEquals(userH2, calcH2)) {
              this.out.putInt32(131, 13);
              HttpServer.removePersistentSessionIdFromWasmSession(this.wasmHttpSessionID);

              this.out.flush();
              dropLogin();
              return;
            }
            // A valid hash logs in the user that initStage loaded from the persistent session.
            PersistentSessionEngine.updatePersistentSessionOnLogin(this.loginInfo.persistentSessionId,
                HttpServer.getUserAgentOfSession(this.wasmHttpSessionID));
            stage(Stage.CREATE_CLIENT);
            createClientStage();
            registerFailedLoginCount(LoginController.Result.Success);
            this.expectedExtraTag = 0;
            return;
          }
          default:
            Core.logger.error("PERSISTENT_SESSION_RESTORE Unexpected extraRaw tag {}", this.expectedExtraTag);
            dropLogin();
            return;
        }
      }
      // Any other tag ends the restore.
      default:
        Core.logger.error("PERSISTENT_SESSION_RESTORE Unexpected tag #1 {}", in.getCurrentTag());
        dropLogin();
        break;
    }
  }

  /**
   * Handles the client's answer to the 131 = 7 offer sent after a successful password login. Tag
   * 131 with 10 announces that tag 143 carries H1; it is stored, linked to the browser session and
   * confirmed with 131 = 8. Any other code, or a session that is not version 2, gets 131 = 9. The
   * login has already succeeded, so the client is created after tag 143 either way.
   */
  private void persistentSessionInitStage(final AbstractTaggedReader in) throws Exception {
    switch (in.getCurrentTag()) {
      case 131:
        this.expectedExtraTag = in.getInt();
        break;

      case 9:
        return;

      case 143:
        switch (this.expectedExtraTag) {
          case 10: {
            if (!this.isWasmHttpSessionIDV2) {
              Core.logger.error("PERSISTENT_SESSION_INIT invalid http session id {}", this.wasmHttpSessionID);
              this.out.putInt32(131, 9);
              break;
            }

            loginInfo.persistentSessionH1 = in.getRaw();
            HttpServer.setPersistentSessionIdForWasmSession(this.wasmHttpSessionID, this.loginInfo.persistentSessionId);
            PersistentSessionEngine.initPersistentSession(loginInfo, HttpServer.getUserAgentOfSession(this.wasmHttpSessionID));

            out.putInt32(131, 8);
            break;
          }
          default: {
            Core.logger.error("PERSISTENT_SESSION_INIT Unexpected extraRaw tag, was waiting for #1 {}", this.expectedExtraTag);
            out.putInt32(131, 9);
          }
        }
        this.expectedExtraTag = 0;

        stage(Stage.CREATE_CLIENT);
        createClientStage();
        registerFailedLoginCount(LoginController.Result.Success);
        break;
      // An unexpected tag is answered with 131 = 9, and the stage keeps waiting for tag 143.
      default:
        Core.logger.error("PERSISTENT_SESSION_INIT Unexpected tag {}", in.getCurrentTag());
        out.putInt32(131, 9);
        break;
    }
  }

  /**
   * Completes a successful authentication. It creates or refreshes an LDAP user when needed,
   * applies the remaining admission limits, writes the session parameters, then creates or reuses
   * the Client and hands the session to it. Most early returns drop the login, and the one for a
   * closing session returns without dropping it.
   */
  private void createClientStage() throws Exception {
    if (isLdapIntegration) {
      boolean needLaunchScript = false;
      boolean needCheckRestrictions = false;
      boolean needUpdateEndDate = false;
      LdapUser.Info ldapInfo = null;
      if (userNode == null) { // пользователь еще не заведен в БД
        ldapInfo = LdapUser.queryUserInfo(loginInfo.userName, getServerNodeDescriptor());
        userNode = LdapUser.createUserNode(ldapInfo, getServerNodeDescriptor());
        needLaunchScript = true;
        needCheckRestrictions = true;
      } else
      if (userNode instanceof VirtualUser) { // пользователь управляется сервером, проверяем время актуализации
        VirtualUser user = (VirtualUser)userNode;
        double serverManagedEndDate = user.props().getServerManagedEndDate();
        // LDAP data is refreshed only after the server-managed end date has passed, and the end
        // date is updated in that case.
        needLaunchScript = needUpdateEndDate = serverManagedEndDate < DateTime.currentDateTime();
      }
      if (needLaunchScript) {
        if (ldapInfo == null)
          ldapInfo = LdapUser.queryUserInfo(loginInfo.userName, getServerNodeDescriptor());
        LdapUser.updateUserNode(userNode.getId(), ldapInfo, getServerNodeDescriptor(), needUpdateEndDate);
      }
      // The restriction check in initStage skipped a new LDAP user, so it runs now (#26).
      if (needCheckRestrictions)
        if (isUserNodeRestrictionsIncorrect("#26"))
          return;
    }

    // With no user, isUserNodeRestrictionsIncorrect reports it as not found and drops the login.
    if (userNode == null) {
      if (isUserNodeRestrictionsIncorrect("#27"))
        return;
      if (userNode == null)
        return;
    }

    // Служебным пользователям запрещено входить интерактивно
    if (userNode.isServiceUser() && !loginInfo.serverToServerLogin) {
      // Only server-to-server logins (tag 17) may use a service user.
      failedMessage = "Попытка интерактивного подключения служебным пользователем";
      out.putAnsi(11, BAD_LOGIN);
      loginInfo.registrateFailedLogin(failedMessage, "#23");
      dropLogin();
      return;
    }

    // A client id from tag 30 lets the session pick up an existing Client if testAndGet returns
    // one; otherwise a new Client is created further down.
    if (clientId != 0)
      client = session.testAndGet(clientId);

    // 0 means no per-user limit, unless the server forces single login for all users, which makes
    // the limit 1. With a limit of 1 and one existing login for this user, the new login is
    // refused.
    int possibleLoginCount = userNode.getPossibleLoginCount();
    if (possibleLoginCount == 0 && getServerNodeDescriptor().allUserSingleLogin)
      possibleLoginCount = 1;
    if (possibleLoginCount != 0) {
      int loginCount = ClientSession.loginCount(userNode.getId());
      if (possibleLoginCount <= loginCount) {
        failedMessage = "Превышено максимальное количество подключений - " + possibleLoginCount + ".";
        out.putAnsi(11, failedMessage);
        loginInfo.registrateFailedLogin(failedMessage, "#24");
        dropLogin();
        return;
      }
    }

    // The agent's version (tag 71) and channel (131 = 15, with the name under 133) are sent to
    // each client that gets this far.
    Core.logger.info("createClientStage tagVersionInfo {}", AgentJARVersion.asString());
    // версия агента
    out.putRaw(71, VersionInfo.getBinary(AgentJARVersion.MAJOR, AgentJARVersion.MINOR, AgentJARVersion.RELEASE, AgentJARVersion.UPDATE));

    // канал агента
    out.putInt32(131, 15);
    out.putString(133, AgentJARVersion.CHANNEL);

    // Password-change prompts (tag 77) apply only to password logins when Ini.SafeMode is off. One
    // is sent when the user is flagged, when the server forbids empty passwords and the password
    // is empty, or when the password is older than the period for the user's role. For example,
    // with a 90-day period and a change 100 days ago, 100 >= 90 sends the tag. A period of 0 turns
    // off the age check.
    if (!activeDirectoryAuthorization && !Ini.SafeMode) {
      // надо ли сменить пароль.
      if (userNode.isChangePasswordOnLogin())
        out.putEmpty(77);
      else {
        final ServerNode.Descriptor sd = getServerNodeDescriptor();
        if (sd.requiredChangeEmptyPassword && userNode.checkPassword(""))
          out.putEmpty(77);
        else
          // служебным пользователям смена пароля по расписанию не требуется
          if (userNode.getRole() == UserRole.ADMIN || !userNode.isServiceUser()) {
            final double days = DateTime.currentDate() - userNode.getPasswordChangeDate();
            int passwordPeriod = userNode.getRole() == UserRole.ADMIN ? sd.adminPasswordPeriod : sd.passwordPeriod;
            if (passwordPeriod > 0 && days >= passwordPeriod)
              out.putEmpty(77);
          }
      }
    }

    // When a server id generator is configured, tag 87 carries a nested tagged block with the
    // generated login template under tag 1 and 9 under tag 2.
    if (Ini.ServerIdGeneratorNo > 0 || !Strings.isVoid(Ini.ServerIdGeneratorFunction)) {
      final ByteArrayOutputStream args = new ByteArrayOutputStream();
      @SuppressWarnings("resource")
      final TaggedWriter stream = new TaggedWriter(args);
      stream.putDouble(1, IdGenerator.generateLoginTemplate());
      stream.putInt32(2, 9);
      stream.flush();
      out.putRaw(87, args);
    }
    if (!Ini.AgentID.isEmpty())
      out.putAnsi(51, Ini.AgentID);
    if (!Ini.ServerID.isEmpty())
      out.putAnsi(50, Ini.ServerID);

    if (!Strings.isVoid(Ini.AgentName))
      out.putString(54, Ini.AgentName);

    {
      // Tag 92 carries a nested block of agent and password-policy details. The block is built
      // only when the process id, FQDN, minimum length or a complexity flag is set; the admin and
      // service lengths alone do not trigger it, and lengths of 0 or less are left out.
      ServerNode.Descriptor sd = getServerNodeDescriptor();
      boolean passwordComplex = sd.passwordComplex;
      boolean passwordDifferent = sd.passwordDifferent;
      if (Ini.ProcessID != 0 || !Strings.isVoid(Ini.FQDN) || 0 != sd.passwordMinLength || passwordComplex || passwordDifferent) {
        final ByteArrayOutputStream agentInfo = new ByteArrayOutputStream();
        @SuppressWarnings("resource")
        final TaggedWriter stream = new TaggedWriter(agentInfo);
        if (Ini.ProcessID != 0)
          stream.putInt32(32, Ini.ProcessID);
        if (!Strings.isVoid(Ini.FQDN))
          stream.putString(37, Ini.FQDN);
        if (sd.passwordMinLength > 0)
          stream.putInt32(38, sd.passwordMinLength);
        if (sd.passwordAdminLength > 0)
          stream.putInt32(41, sd.passwordAdminLength);
        if (sd.passwordServiceLength > 0)
          stream.putInt32(42, sd.passwordServiceLength);
        if (passwordComplex)
          stream.putEmpty(39);
        if (passwordDifferent)
          stream.putEmpty(40);
        stream.flush();
        out.putRaw(92, agentInfo);
      }
    }
    // The server's zone offset is sent in seconds, like the client's own tag 138.
    if (Core.isTimeZoneConversionUsed) {
      out.putInt32(138, DateTime.serverZoneOffset() / 1000);
    }
    // Update information goes under tag 62 only when updates are enabled and ClientUpdateInfo
    // returns data for this client's version and product.
    byte[] versionInfo;

    // сам клиент проверяет достаточная версия или нет.
    if (!Ini.NoUpdateClientInfo && (versionInfo = ClientUpdateInfo.getClientUpdateInfo(loginInfo.clientVersion, loginInfo.productInfo)) != null)
      out.putRaw(62, versionInfo);
    // The client-log flag (tag 104) is sent only when the client-log journal is enabled.
    AuditJournal clientLogJournal = new AuditJournal(AuditJournal.Journal.CLIENTLOG);
    if (clientLogJournal.isEnabled())
      out.putBool(104, Ini.GetClientLogOnLogin);
    int clientUpdateOption = 0;
    if (Ini.AutoConfirmAutoupdateClient) {
      clientUpdateOption |= 1;
    }
    if (clientUpdateOption != 0) {
      out.putInt32(80, clientUpdateOption);
    }
    // The session id assigned in initStage is sent back.
    out.putDouble(97, loginInfo.sessionId);

    out.putEmpty(10); // усё ок
    // If the connection has gone, this returns before any Client is created and the stage stays as
    // it was.
    if (session.isClosing() || !session.isConnected())
      return;
    if (client == null) {
      client = new Client(session, userNode.getDbLogins());
    }
    // The Client id goes out under tag 30, the same tag initStage reads when reusing a Client.
    out.putInt32(30, client.getClientId());
    out.putAnsi(20, loginInfo.userName);
    out.putDouble(29, userNode.getId());
    out.putEmpty(9);

    // The login is registered with the Client's id before the Client receives the login info.
    loginInfo.rootNodeId = userNode.getActualRootNodeId();
    // регистрируем пользователя
    loginInfo.registrateLogin(1, client.getClientId());
    client.setLoginInfo(loginInfo);
    // CONNECTED is set before the switch, so isWorking turns false. The switch comes before the
    // flush, so by the time the client reads these tags its next packets already go to the Client.
    stage(Stage.CONNECTED);

    // тут переключаемся на клиента.
    // клиент является обработчиком всех последующих пакетов от клиента получаемых в сессии.
    this.session.switchProtocol(client);
    out.flush(); // здесь отправляются все накопленные тэги.

    client.writeLogInfo("login");

    // Outdated clients are still connected but flagged discardedVersion: server-to-server peers
    // below 5.0.100, and other clients below the minimum for their major version or above the
    // maximum.
    TagVersionInfo minVersion = Core.getMinClientVersion(loginInfo.clientVersion.getMajor());
    TagVersionInfo maxVersion = Core.getMaxClientVersion();
    if (loginInfo.serverToServerLogin) {
      if (loginInfo.clientVersion.lessThen(minServerVersion))
        loginInfo.discardedVersion = true;
    }
    else
    if (loginInfo.clientVersion.lessThen(minVersion) || maxVersion.lessThen(loginInfo.clientVersion))
      loginInfo.discardedVersion = true;

    // The Active Directory object is no longer needed once the Client exists.
    closeAd();
  }

  /**
   * Sets the stage and, when Ini.verbose is set, logs each transition with the peer address.
   */
  private void stage(Stage stage) {
    this.stage = stage;
    if (Ini.verbose)
      Core.logger.info("Client({}):{}", this.session.channel.getRemoteAddress(), stage);
  }

  /**
   * The server descriptor is fetched once per login and reused, so the whole login sees the same
   * settings.
   */
  ServerNode.Descriptor getServerNodeDescriptor() {
    if (serverNodeDescriptor == null)
      serverNodeDescriptor = MtdEngine.serverNode().descriptor();
    return serverNodeDescriptor;
  }

  /**
   * Set in initStage when the user should be created or refreshed from LDAP, and acted on by
   * createClientStage.
   */
  private boolean isLdapIntegration = false;
  private final ClientSession session;
  private final boolean isTlsSession;
  private final TaggedWriter out;
  private Stage stage;
  /**
   * The user being logged in. It is null until initStage looks it up and may be replaced by the
   * LDAP or Active Directory lookup.
   */
  private UserNode userNode;
  /**
   * Set only when the master-user fallback starts.
   */
  private UserNode masterUser;
  /**
   * Reason recorded for the next failed login; several paths overwrite it before they report.
   */
  private String failedMessage;
  /**
   * Non-null only while the agent runs its own Active Directory handshake.
   */
  private ActiveDirectory activeDirectory = null;
  private final InetAddress addr;

  private final InetAddress localAddress;
  private final ClientLoginInfo loginInfo;
  private int clientId;
  private String domainName;
  private boolean activeDirectoryAuthorization;
  private String wasmHttpSessionID;
  private String encodedJWT;
  boolean needLogin;
  /**
   * Result of validating the tag 127 ticket when it arrived.
   */
  boolean isValidWasmHttpSessionID = false;
  boolean isWasmHttpSessionIDV2 = false;
  /**
   * Key for the current challenge, sent under tag 24 or 136 and mixed into the expected proof; a
   * new one is generated for each challenge.
   */
  byte[] disposibleKey;
  /**
   * Stored salt of the user or master user, sent under tag 22.
   */
  byte[] salt;
  /**
   * Key for a persistent-session restore, cleared after its single check.
   */
  byte[] persistentSessionDisposableKey = null;

  private Client client;
  private final int taskId = Telemeter.genId();
  private int authorizationType = 0;
  /**
   * Thread currently handling a tag, used by telemetry; null between tags.
   */
  private Thread thread;
  private final SSContext.ClientContext ssContext;
  private ServerNode.Descriptor serverNodeDescriptor;
  boolean clientHasTLSCapability = false;

  /**
   * Reports the current stage and the handling thread.
   */
  @Override
  public void gatherTelemetry(Telemeter.Gatherer gatherer) throws IOException {
    gatherer.task(0, 64, stage.name(), thread);
  }

  /**
   * Passes each outcome to LoginController. The per-user failed-login counter in MtdEngine is
   * updated only when the server sets a positive failedLoginCount, with success true for a
   * successful login.
   */
  private void registerFailedLoginCount(LoginController.Result result) throws InformException {
    boolean success = (result == LoginController.Result.Success);
    if (success)
      LoginController.successLogin(loginInfo.userId);
    else
      LoginController.failedLogin(loginInfo.userId, result);
    int failedCount = getServerNodeDescriptor().failedLoginCount;
    if (failedCount <= 0)
      return;
    MtdEngine.registerFailedLoginCount(loginInfo.userId, success);
  }

  @Override
  public void contextMessage(LogContext.Builder out) {
  }

  /**
   * No Client is reported for this context, even after createClientStage has made one.
   */
  @Override
  public Client client() {
    return null;
  }

  @Override
  public RequestStatistics.Value rqstat() {
    return null;
  }

  @Override
  public SSContext getSSContext() {
    return ssContext;
  }

  /**
   * Returns false when no client version is known. Major version 5 clients are compared with one
   * SHA-256 threshold and all other clients with another; a client exactly at its threshold counts
   * as supporting SHA-256.
   */
  private boolean isClientSupportSha256() {
    if (loginInfo == null || loginInfo.clientVersion == null)
      return false;
    if (loginInfo.clientVersion.getMajor() == 5)
      return loginInfo.clientVersion.toNumber() >= VersionInfo.SHA256_PHX_CLIENT_VERSION;
    else
      return loginInfo.clientVersion.toNumber() >= VersionInfo.SHA256_RE_CLIENT_VERSION;
  }
}
