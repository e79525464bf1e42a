/*
 * Defines the numeric tags of the tagged client wire protocol and an abstract base for a
 * connection's protocol handler. Subclasses receive each incoming tag through handleTag, shut the
 * connection down with close, and report figures to telemetry through gatherTelemetry. Besides
 * top-level tags, the constants include nested sub-tag codes, option bit flags and a protocol
 * version number. Their values overlap with tag values, so they can be told apart only by where
 * they are used. ClientType maps a numeric client kind to a label and to whether an authorized-key
 * check applies.
 */
package inform.agent.net;

import inform.adt.taggedio.AbstractTaggedReader;
import inform.agent.am.Telemeter;

import java.io.IOException;

public abstract class ClientProtocol {

  /**
   * A protocol version number rather than a tag, even though its value equals tagLoginOK.
   */
  public static final int CLIENT_AGENT_PROTOCOL_VERSION = 10;
  public static final int tagRequestHeader = 1;
  public static final int tagResultHeader = 2;
  public static final int tagContent = 3;
  public static final int tagEndOfResult = 4;
  public static final int tagResultError = 5;
  public static final int tagPing = 6;
  public static final int tagProtoVersion = 7;
  public static final int tagIsHttpsProtocol = 8;
  public static final int tagEol = 9;
  public static final int tagLoginOK = 10;
  public static final int tagLoginFailed = 11;
  public static final int tagLoginOut = 12;
  public static final int tagError = 13;
  public static final int tagLoginRedirectToPort = 14;
  public static final int tagLoginToAgent = 14; // same tag as tagLoginRedirectToPort
  public static final int tagCancelRequest = 15;
  public static final int tagCloseConnection = 16;
  public static final int tagServerToServerLogin = 17;
  public static final int tagRequestState = 18;
  public static final int tagContentType = 19;
  public static final int tagUserName = 20;
  public static final int tagHash = 21;
  public static final int tagSalt = 22;
  public static final int tagDisposableKey = 24;
  public static final int tagTrastedConn = 25;
  public static final int tagWinName = 26;
  public static final int tagCompName = 27;
  public static final int tagUserNodeID = 29;
  public static final int tagConnectedClientID = 30;
  /**
   * Tag numbers skip some values, such as 23 and 28. A new tag needs a value not already taken
   * here, except where sharing is intended, as with tag 14.
   */
  public static final int tagConnectionType = 31;
  // Local Client -> Agent Manager messages
  public static final int tagCmdEnumAgents = 32;
  public static final int tagCmdStopAgent = 33;
  public static final int tagCmdProcessed = 34;
  public static final int tagCmdGetAgentThreads = 35;
  public static final int tagCmdAgentInfo = 36;
  public static final int tagAgentInfo = 37;
  public static final int tagCmdSendBrodrastMessage = 38;
  public static final int tagCmdGetSettings = 39;
  public static final int tagCmdSetSettings = 40;
  public static final int tagDomainName = 41;
  public static final int tagActiveDirectoryLogin = 42;
  public static final int tagMasterUser = 43;
  public static final int tagServerHostName = 44;
  public static final int tagActiveDirectoryAuthorizationData = 45;
  public static final int tagRequireAuthorizationData = 46;
  /**
   * A flag value placed among the tags rather than a tag itself; its value 1 equals
   * tagRequestHeader.
   */
  public static final int ADF_NTLM = 1;
  public static final int tagAuthorizationFailed = 47;
  // end Local Client -> Agent Manager messages
  public static final int tagCmdGetAgentSettings = 48;
  public static final int tagAgentHttpPort = 49;
  public static final int tagServerId = 50;
  public static final int tagAgentId = 51;
  public static final int tagAgentBegin = 52;
  public static final int tagAgentEnd = 53;
  public static final int tagAgentName = 54;
  public static final int tagAgentDescription = 55;
  public static final int tagAgentStatus = 56;
  public static final int tagAgentClientCount = 57;
  public static final int tagChangeNotification = 58;
  public static final int tagAgentThreadStatus = 59;
  public static final int tagAgentThreadCount = 60;
  public static final int tagAppName = 61;
  public static final int tagClientUpdateInfo = 62;
  public static final int tagImMessage = 63;
  public static final int tagLoginToAgentManager = 64;
  public static final int tagSetAgentManagerLogin = 65;
  public static final int tagLoginToAMRequired = 66;
  public static final int tagLockAgentManager = 67;
  public static final int tagLockAgent = 68;
  public static final int tagAgentLocked = 69;
  public static final int tagAgentManagerLocked = 70;
  public static final int tagVersionInfo = 71;
  public static final int tagKillClientConnection = 72;
  public static final int tagCmdGetLogs = 73;
  public static final int tagLogName = 74;
  public static final int tagLogSize = 75;
  public static final int tagAgentThreadExtendedInfo = 76;
  public static final int tagChangeUserPassword = 77;
  public static final int tagClientLevel = 78;
  public static final int tagResultInfo = 79;
  public static final int tagClientUpdateOption = 80;
  public static final int tagCmdGetJavaInfo = 81;
  public static final int tagAgentManagerVersion = 83;
  public static final int tagAgentDBConnection = 84;
  public static final int tagAgentWorkTime = 85;
  public static final int tagPackedContent = 86;
  public static final int tagServerSideIDTemplate = 87;
  public static final int tagChunkedData = 88;
  public static final int tagChunkedDataEnd = 89;
  public static final int tagAgentLastTelemetry = 90;
  public static final int tagCmdAgentStatistics = 91;
  public static final int tagAgentExtraInfo = 92;
  /**
   * These sub-codes (32, and 37 to 42) repeat top-level tag values such as tagCmdEnumAgents, so
   * they cannot be told apart from those tags by value alone.
   */
  public static final int TAG_AEI_PID = 32;
  public static final int TAG_AEI_FQDN = 37;
  public static final int TAG_AEI_FORCE_AUTH_PASSWORD_MIN_LENGTH = 38;
  public static final int TAG_AEI_FORCE_AUTH_PASSWORD_COMPLEX = 39;
  public static final int TAG_AEI_FORCE_AUTH_PASSWORD_DIFFERENT = 40;
  public static final int TAG_AEI_FORCE_AUTH_PASSWORD_ADMIN_LENGTH = 41;
  public static final int TAG_AEI_FORCE_AUTH_PASSWORD_SERVICE_LENGTH = 42;
  public static final int tagAgentManagerInfo = 93;
  public static final int tagCmdAgentPStatistics = 94;
  public static final int tagCmdAMStatistics = 95;
  public static final int tagAMOpenAgentTime = 96;
  public static final int tagSessionId = 97;
  /**
   * Numbering jumps from 97 to 103 and from 104 to 116.
   */
  public static final int tagPong = 103;
  public static final int tagGetClientLog = 104;
  public static final int tagSysLogInfo = 116;
  public static final int tagClientIPonServer = 118;
  public static final int tagKillAllClientConnections = 119;
  public static final int tagOption = 120;
  /**
   * Both 1 and 8 are powers of two, so each occupies a single bit of an options mask.
   */
  public static final int OPTION_NEED_TASK_HISTORY = 1;
  public static final int CONNECT_OPTION_TLS_OVER_TCP = 8;
  // Agent Manager - Agent messages
  public static final int tagAgentShareKey = 121;
  // end Agent Manager - Agent messages
  public static final int tagRequestExtraParams = 122;
  public static final int tagRequestExtraHeader = 123;
  public static final int tagApplicationID = 126;
  public static final int tagHttpSessionID = 127;
  public static final int tagProductInfo = 128;
  /**
   * Sub-codes numbered from 1 overlap tagRequestHeader and the top-level tags after it, so they
   * can be distinguished from those tags only by context.
   */
  public static final int tagProductInfo_Name = 1;
  public static final int tagProductInfo_Platform = 2;
  public static final int tagProductInfo_Architecture = 3;
  public static final int tagProductInfo_Channel = 4;
  public static final int tagProductInfo_Update = 5;
  public static final int tagEffectiveUserID = 129;
  public static final int tagADProxy = 130;
  public static final int tagExtraTag = 131;
  /**
   * Extra-tag sub-codes run from 1 to 15 in their own numbering, separate from the top-level tags
   * they overlap.
   */
  public static final int tagExtraTag_AD_DC = 1;
  public static final int tagExtraTag_AD_SERVICE = 2;
  public static final int tagExtraTag_ReconnectWithTLS = 3;
  public static final int tagExtraTag_TLS_Capability = 4;
  public static final int tagExtraTag_AnonUser = 5;
  public static final int tagExtraTag_HttpSessionV2 = 6;

  public static final int tagExtraTag_PersistentSessionInit = 7;
  public static final int tagExtraTag_PersistentSessionInitSucceed = 8;
  public static final int tagExtraTag_PersistentSessionInitFailed = 9;

  public static final int tagExtraTag_PersistentSessionHash1 = 10;
  public static final int tagExtraTag_PersistentSessionDisposableKey = 11;
  public static final int tagExtraTag_PersistentSessionHash2 = 12;

  public static final int tagExtraTag_PersistentSessionExpired = 13;

  public static final int tagExtraTag_cmdDownloadUpdate = 14;

  public static final int tagExtraTag_VersionChannel = 15;

  public static final int tagExtraDouble = 132;
  public static final int tagExtraString = 133;

  public static final int tagAuthorizationType = 134;
  public static final int tagCertName = 135;
  public static final int tagProcessAuthorizedKey = 136;
  public static final int tagClientType = 137;
  public static final int tagTimeZoneOffset = 138;
  public static final int tagCmdTaskMonitoring = 139;
  public static final int tagCmdAgentRunGC = 140;
  public static final int tagCmdAgentDump = 141;
  public static final int tagJWT = 142;
  /**
   * The highest top-level tag value defined here.
   */
  public static final int tagExtraRaw =143;


  /**
   * The values below are codes for fields other than the tag number itself. Their overlap with tag
   * values such as 1 and 2 does not make them tags.
   */
  public static final int CLIENT_UPDATE_OPTION_AUTOCONFIRMUPDATE = 1;
  public static final int SCHED_INFO_NODEID = 1;
  public static final int SCHED_INFO_COMMAND = 2;
  /**
   * The values 1, 2 and 4 are separate bits, so these options combine by OR. For example, 1 | 4 =
   * 5 sets both optNoContent and optResultInfo.
   */
  public static final int optNoContent = 1;
  public static final int optChuncked = 2;
  public static final int optResultInfo = 4;
  public static final int CONNECTION_TYPE_PACK_TRAFFIC = 1;


  /**
   * Implementations read whatever the current tag carries from the reader. The Exception clause
   * lets any failure reach the caller.
   */
  public abstract void handleTag(AbstractTaggedReader taggedReader) throws Exception;

  public abstract void close(String reason);

  /**
   * Implementations add their figures to the supplied gatherer; an IOException is passed on to the
   * caller.
   */
  public abstract void gatherTelemetry(Telemeter.Gatherer gatherer) throws IOException;

  /**
   * Always true here; only an overriding subclass can report false.
   */
  public boolean isLive() {
    return true;
  }

  /**
   * Each kind pairs a numeric wire id with a display title and a flag for the authorized-key
   * check, which is set only for Default.
   */
  public enum ClientType {

    Default(0, "Клиент", true),
    Replication(1, "Репликация", false),
    ServerScript(2, "Серверный Скрипт", false),
    Service(3, "Сервис", false);

    private ClientType(int id, String title, boolean checkAuthorizedKey) {
      this.id = id;
      this.title = title;
      this.checkAuthorizedKey = checkAuthorizedKey;
    }

    /**
     * id is the value matched by getType; ids run from 0 to 3 with no gaps.
     */
    public final int id;
    public final String title;
    public final boolean checkAuthorizedKey;

    /**
     * A linear scan over values(). An unknown id yields Default rather than null or an exception.
     * For example, getType(2) returns ServerScript, while getType(7) returns Default.
     */
    public static ClientType getType(int id) {
      for (ClientType item : ClientType.values())
        if (item.id == id) return item;

      return ClientType.Default;
    }
  }


}
