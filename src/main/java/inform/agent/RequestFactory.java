/*
 * Maps numeric request codes to request objects for the agent. check decides whether a connection
 * of a given client type may issue one of a few gated request ids, and throws InformException
 * otherwise. create reads the code from a RequestHeader and builds the matching Request, always
 * passing the header and sometimes fixed extra arguments that pick a variant of a shared class.
 * createAMRequest does the same for a separate numbering of AMRequest types, passing type and
 * flags. The class holds no state, so the three methods can be called independently and in any
 * order.
 */
package inform.agent;

import inform.adt.InformException;
import inform.agent.am.AMRequest;
import inform.agent.am.AgentConsole;
import inform.agent.am.AgentStatistics;
import inform.agent.am.GetAgentInfo;
import inform.agent.am.GetJavaInfo;
import inform.agent.am.JavaRunGC;
import inform.agent.am.KillAllClients;
import inform.agent.am.KillClient;
import inform.agent.barcode.BarcodeRequest;
import inform.agent.db.commit.CommitRequest;
import inform.agent.db.request.CheckConstraints;
import inform.agent.db.request.CheckDatabaseCompatibility;
import inform.agent.db.request.CheckDeleteRow;
import inform.agent.db.request.CheckFindNode;
import inform.agent.db.request.CheckMtdTreeTables;
import inform.agent.db.request.CheckSystemTables;
import inform.agent.db.request.CheckTableStructure;
import inform.agent.db.request.DataFilter;
import inform.agent.db.request.DescribePhysicalTable;
import inform.agent.db.request.DescribePhysicalTableIndices;
import inform.agent.db.request.DropTable;
import inform.agent.db.request.ExecuteSearch;
import inform.agent.db.request.ExecuteSql;
import inform.agent.db.request.ExecuteSqlScriptNode;
import inform.agent.db.request.ExecuteStoredProcedure;
import inform.agent.db.request.GatherTableStats;
import inform.agent.db.request.GenerateFieldValue;
import inform.agent.db.request.GetBlobData;
import inform.agent.db.request.GetCachedBlobData;
import inform.agent.db.request.GetDatabaseDrivers;
import inform.agent.db.request.GetDatabaseProps;
import inform.agent.db.request.GetDirectoryRecordContents;
import inform.agent.db.request.GetDistinctValues;
import inform.agent.db.request.GetMD5;
import inform.agent.db.request.GetMD5Fields;
import inform.agent.db.request.GetMultipleDistinctValues;
import inform.agent.db.request.GetNonImportedFields;
import inform.agent.db.request.GetNonImportedTables;
import inform.agent.db.request.GetPhysicalTablesInfo;
import inform.agent.db.request.GetRecordContent;
import inform.agent.db.request.GetRequestMonitor;
import inform.agent.db.request.GetSQLText;
import inform.agent.db.request.GetSqlForTable;
import inform.agent.db.request.GetSqlForView;
import inform.agent.db.request.GetTableRecordsRef;
import inform.agent.db.request.LinksLookup;
import inform.agent.db.request.LookupHasDataLink;
import inform.agent.db.request.MultiLinksLookup;
import inform.agent.db.request.PivotConf;
import inform.agent.db.request.QuickDBIndicesCheck;
import inform.agent.db.request.RecordRefsCountRequest;
import inform.agent.db.request.ReplaceRecordRefsRequest;
import inform.agent.db.request.ResolveDBConf;
import inform.agent.db.request.RestructureIndices;
import inform.agent.db.request.SearchInTree;
import inform.agent.db.request.SetDBContentWithDBConf;
import inform.agent.db.request.SqlRepresentation;
import inform.agent.db.request.TestDatabaseConnection;
import inform.agent.db.request.TraceSql;
import inform.agent.db.request.TransformToQuery;
import inform.agent.db.request.ps.ClosePersonalSession;
import inform.agent.db.request.ps.CommitTransaction;
import inform.agent.db.request.ps.CreatePersonalSession;
import inform.agent.db.request.ps.RollbackTransaction;
import inform.agent.files.request.BlobFSDiagnostics;
import inform.agent.files.request.BlobFileSize;
import inform.agent.files.request.DownloadBlobFile;
import inform.agent.files.request.GetUploadBlobFileInfo;
import inform.agent.files.request.UploadBlobFile;
import inform.agent.mtd.NodeContentKind;
import inform.agent.mtd.request.AddNode;
import inform.agent.mtd.request.AuditImport;
import inform.agent.mtd.request.CalculateAccessMask;
import inform.agent.mtd.request.ChangeUserPassword;
import inform.agent.mtd.request.CheckAuthentication;
import inform.agent.mtd.request.CheckSchemeEdit;
import inform.agent.mtd.request.CheckTableUser;
import inform.agent.mtd.request.ConversionService;
import inform.agent.mtd.request.CopyNode;
import inform.agent.mtd.request.CreateUser;
import inform.agent.mtd.request.DeleteNode;
import inform.agent.mtd.request.EmptyTrash;
import inform.agent.mtd.request.GetAccountNode;
import inform.agent.mtd.request.GetAccountNodeInfo;
import inform.agent.mtd.request.GetAccountPermissions;
import inform.agent.mtd.request.GetAccountStartup;
import inform.agent.mtd.request.GetActualConstantsForAccount;
import inform.agent.mtd.request.GetAuditInfo;
import inform.agent.mtd.request.GetAuditReplications;
import inform.agent.mtd.request.GetBlobFSNames;
import inform.agent.mtd.request.GetConfiguration;
import inform.agent.mtd.request.GetDSLPresentation;
import inform.agent.mtd.request.GetDependentNodes;
import inform.agent.mtd.request.GetFindNodeByIdent;
import inform.agent.mtd.request.GetFormContent;
import inform.agent.mtd.request.GetGlobalDependency;
import inform.agent.mtd.request.GetHistoryItem;
import inform.agent.mtd.request.GetInheritedConstantsForAccount;
import inform.agent.mtd.request.GetLogEntryAttrs;
import inform.agent.mtd.request.GetMultipleNodeContents;
import inform.agent.mtd.request.GetNodeChildrenInfo;
import inform.agent.mtd.request.GetNodeChildsByUserAndPerms;
import inform.agent.mtd.request.GetNodeContent;
import inform.agent.mtd.request.GetNodeContent.Type;
import inform.agent.mtd.request.GetNodeHistory;
import inform.agent.mtd.request.GetNodeInfo;
import inform.agent.mtd.request.GetNodesDependency;
import inform.agent.mtd.request.GetRecordHistory;
import inform.agent.mtd.request.GetTableDirectoryDependencis;
import inform.agent.mtd.request.GetTicket;
import inform.agent.mtd.request.GetUserAccessRightsHistory;
import inform.agent.mtd.request.GetUserListFor;
import inform.agent.mtd.request.GetValHistory;
import inform.agent.mtd.request.GlobalServerVariableOperation;
import inform.agent.mtd.request.LockNode;
import inform.agent.mtd.request.ModifyNode;
import inform.agent.mtd.request.ModifyUser;
import inform.agent.mtd.request.RedistributeACL;
import inform.agent.mtd.request.RegSchemeEdit;
import inform.agent.mtd.request.RegistrateAuditEvent;
import inform.agent.mtd.request.RegistrateReplication;
import inform.agent.mtd.request.ReplaceNodeDependencies;
import inform.agent.mtd.request.RestoreDeletedNode;
import inform.agent.mtd.request.RestoreNode;
import inform.agent.mtd.request.RestoreNodeFromHistory;
import inform.agent.mtd.request.SearchMetatreeNode;
import inform.agent.mtd.request.SendClientLogs;
import inform.agent.mtd.request.SetConfiguration;
import inform.agent.mtd.request.SetEffectiveUser;
import inform.agent.mtd.request.SetNodeContent;
import inform.agent.mtd.request.SetUserConf;
import inform.agent.mtd.request.TemporaryLockUserStatus;
import inform.agent.mtd.request.TryReadUserNode;
import inform.agent.mtd.request.UnlockNode;
import inform.agent.mtd.request.UnregSchemeEdit;
import inform.agent.mtd.request.UpdateHistoryEntries;
import inform.agent.mtd.request.ValidateLicense;
import inform.agent.net.ClientProtocol;
import inform.agent.net.request.DownloadClient;
import inform.agent.net.request.DownloadRenewal;
import inform.agent.net.request.GetActiveClientList;
import inform.agent.net.request.GetAllIconIds;
import inform.agent.net.request.GetFonts;
import inform.agent.net.request.GetHelpContent;
import inform.agent.net.request.GetIDTemplate;
import inform.agent.net.request.GetIcons;
import inform.agent.net.request.GetServerInfo;
import inform.agent.net.request.Ping;
import inform.agent.net.request.RevokeRoles;
import inform.agent.net.request.SendBroadcastMessage;
import inform.agent.net.request.SendExchangeMessage;
import inform.agent.net.request.SendMessageToUsers;
import inform.agent.net.request.SendNotification;
import inform.agent.obsolete.GuiStyleOperation;
import inform.agent.replication.request.ApplyReplica;
import inform.agent.replication.request.CheckReplicationChanel;
import inform.agent.replication.request.CheckReplicationReceiver;
import inform.agent.replication.request.DownloadNode;
import inform.agent.replication.request.DownloadTableData;
import inform.agent.replication.request.ExecuteReplication;
import inform.agent.replication.request.GetLastReplicationSlice;
import inform.agent.replication.request.GetMetadataNodeDifference;
import inform.agent.replication.request.GetReplicaNodes;
import inform.agent.replication.request.UploadNode;
import inform.agent.sched.GetAgentSchedInfo;
import inform.agent.sched.GetSchedInfoRequest;
import inform.agent.schemes.ParseExcelBinary;
import inform.agent.schemes.SchemeExportRequest;
import inform.agent.schemes.SchemeImportRequest;
import inform.agent.schemes.SchemeModificationRequest;
import inform.agent.schemes.SchemeOpenRequest;
import inform.agent.schemes.SchemeShapesOrderedFormatRequest;
import inform.agent.schemes.SchemeSizeRequest;
import inform.agent.schemes.SchemeUpdatesRequest;
import inform.agent.scripts.ExecuteQueryNodeRequest;
import inform.agent.scripts.GetServerSideTableDataRequest;
import inform.agent.scripts.GetSqlQueryNodeRequest;
import inform.agent.scripts.ServerTaskRequest;
import inform.agent.spell.request.CheckSpellingRequest;
import inform.agent.spell.request.SpellSuggestRequest;
import inform.agent.web.reports.GenerateReportRequest;

/**
 * check throws InformException without declaring it, so InformException must be an unchecked
 * exception; callers of check and create are therefore not forced by the compiler to handle it,
 * even though create lists it in its signature.
 */
public final class RequestFactory {

    /**
     * A request passes only if its id has a case in the switch below and the connection type
     * equals the one named there. Every other id, including most codes that create knows, leaves
     * allowed false and is rejected. For example, id 512 on a Replication connection returns
     * normally, id 512 on a ServerScript connection throws, and id 2 throws on any connection
     * type.
     */
    public static void check(ClientProtocol.ClientType type, int request_id) {
        // Starts as denied, so an id with no case falls out of the switch still false and reaches
        // the throw.
        boolean allowed = false;
        switch (request_id) {
            case 1:
            case 512:
            case 518:
            case 570:
                // Ids 1, 512, 518 and 570 are created in create as GetNodeInfo, ApplyReplica,
                // GetMetadataNodeDifference and CheckReplicationReceiver; here they pass only for
                // Replication connections.
                allowed = type==ClientProtocol.ClientType.Replication;
                break;
            case 73:
            case 135:
            case 501:
                // Ids 73, 135 and 501 become GetActiveClientList, SendNotification and
                // ServerTaskRequest in create, and pass only for ServerScript connections.
                allowed = type==ClientProtocol.ClientType.ServerScript;
                break;
            case 567:
                // Id 567, created as ConversionService, passes only for Service connections.
                allowed = type==ClientProtocol.ClientType.Service;
                break;
        }

        // The message carries the request id and the connection type's title, so a log shows
        // exactly which pair was refused; check returns normally only when this branch is skipped.
        if (!allowed) {
            throw new InformException("Запрос к агенту (rq: " + request_id + ") по соединению \"" + type.title + "\" запрещен");
        }
    }

    /**
     * Chooses the Request subclass from rq.request and hands it the whole header. Each case
     * returns at once, so cases never fall through into each other. Labels need not be in numeric
     * order, but Java rejects duplicate case labels at compile time, so a new code must not
     * already appear in this switch. A code with no case leaves the switch and reaches the throw
     * at the end.
     */
    public static Request create(RequestHeader rq) throws InformException {
        switch (rq.request) {

            // Code 1 is also one of the four ids that check admits only on Replication
            // connections.
            case 1: return new GetNodeInfo(rq);
            case 2: return new AddNode(rq);
            case 3: return new DeleteNode(rq);
            case 4: return new ModifyNode(rq);
            case 5: return new GetNodeChildrenInfo(rq);
            case 6: return new CopyNode(rq);
            case 7: return new EmptyTrash(rq);
            case 8: return new RestoreNode(rq);
            case 527: return new RestoreNodeFromHistory(rq);

            // One class serves several codes, with the second and third arguments choosing the
            // content Type and a boolean flag. Codes 10 and 107 build identical objects with
            // Type.Binary and false, while code 88 differs from them only by passing true; for
            // example, a header with request 88 yields new GetNodeContent(rq, Type.Binary, true).
            case 10: return new GetNodeContent(rq, Type.Binary, false);
            case 13: return new GetNodeContent(rq, Type.Translated, false);
            case 88: return new GetNodeContent(rq, Type.Binary, true);
            case 107: return new GetNodeContent(rq, Type.Binary, false);
            // Codes 572 and 574 pick the Design and Runtime content types, both with the flag
            // false.
            case 572: return new GetNodeContent(rq, Type.Design, false);
            case 574: return new GetNodeContent(rq, Type.Runtime, false);
            // Codes 552 and 554 build the same GetMultipleNodeContents class and differ only in
            // the boolean argument, false for 552 and true for 554.
            case 552: return new GetMultipleNodeContents(rq, false);
            case 554: return new GetMultipleNodeContents(rq, true);
            case 553: return new GetDirectoryRecordContents(rq);

            // The NodeContentKind argument separates code 11, built with Binary, from code 573,
            // built with Text, within the one SetNodeContent class.
            case 11: return new SetNodeContent(rq, NodeContentKind.Binary);
            case 573: return new SetNodeContent(rq, NodeContentKind.Text);

            case 14: return new GetActualConstantsForAccount(rq);
            case 15: return new GetInheritedConstantsForAccount(rq);
            case 16: return new GetNodesDependency(rq);
            case 18: return new GetFindNodeByIdent(rq);
            case 19: return new RedistributeACL(rq);
            case 20: return new TestDatabaseConnection(rq);
            case 21: return new GetDatabaseProps(rq);
            case 23: return new CheckSystemTables(rq);
            case 24: return new CreatePersonalSession(rq);
            case 25: return new ClosePersonalSession(rq);
            case 26: return new DropTable(rq);
            case 27: return new DescribePhysicalTable(rq);
            case 536: return new DescribePhysicalTableIndices(rq);
            case 28: return new ExecuteStoredProcedure(rq);
            case 540: return new GatherTableStats(rq);

            case 30: return new GetRecordContent(rq);
            case 31: return new GetTableRecordsRef(rq);
            case 32: return new CommitRequest(rq);
            case 33: return new GetBlobData(rq);
            case 34: return new GetDistinctValues(rq);
            case 560: return new GetMultipleDistinctValues(rq);
            case 35: return new CheckDeleteRow(rq);
            case 36: return new GetSQLText(rq);
            case 37: return new SearchMetatreeNode(rq);

            // Codes 45 and 46 share LinksLookup and pass the integer 1 and 0 respectively as its
            // second argument.
            case 45: return new LinksLookup(rq, 1);
            case 46: return new LinksLookup(rq, 0);
            case 47: return new MultiLinksLookup(rq);
            case 48: return new LookupHasDataLink(rq);

            case 80: return new ExecuteSql(rq);
            case 562: return new SqlRepresentation(rq);
            case 51: return new CommitTransaction(rq);
            case 52: return new RollbackTransaction(rq);
            case 69: return new DownloadClient(rq);
            case 110: return new DownloadRenewal(rq);
            case 70: return new LockNode(rq);
            case 71: return new UnlockNode(rq);
            case 72: return new SendBroadcastMessage(rq);
            case 73: return new GetActiveClientList(rq);
            case 75: return new SendMessageToUsers(rq);
            case 104: return new SendExchangeMessage(rq);
            case 77: return new GetGlobalDependency(rq);
            case 78: return new GetServerInfo(rq);
            case 81: return new GlobalServerVariableOperation(rq);
            case 82: return new CalculateAccessMask(rq);
            case 83: return new ExecuteSearch(rq);
            case 568: return new GetHelpContent(rq);
            case 85: return new GuiStyleOperation(rq);
            case 86: return new GetPhysicalTablesInfo(rq);
            case 87: return new CheckTableStructure(rq);
            case 90: return new GetAccountPermissions(rq);
            case 91: return new RestructureIndices(rq);
            case 558: return new GetTicket(rq);
            case 559: return new SetEffectiveUser(rq);

            case 93: return new GetNodeHistory(rq);

            // Codes 63, 66, 67, 511, 512, 513, 515 and 516 build classes from the replication
            // request package; of these, only 512 is also gated by check, and only for Replication
            // connections.
            case 63: return new DownloadTableData(rq);
            case 66: return new DownloadNode(rq);
            case 67: return new UploadNode(rq);
            case 94: return new RestoreDeletedNode(rq);
            case 511: return new ExecuteReplication(rq);
            case 512: return new ApplyReplica(rq);
            case 513: return new CheckReplicationChanel(rq);
            case 515: return new GetLastReplicationSlice(rq);
            case 516: return new GetReplicaNodes(rq);

            case 95: return new GetLogEntryAttrs(rq);

            case 96: return new GenerateFieldValue(rq);

            case 97: return new GetDependentNodes(rq);
            case 98: return new ReplaceNodeDependencies(rq);

            case 99: return new ExecuteSqlScriptNode(rq);
            // GetCachedBlobData is built with false for code 100 and with true for code 528
            // further down, so the two codes share one class and differ only in that flag.
            case 100: return new GetCachedBlobData(rq, false);
            case 502: return new SchemeModificationRequest(rq);
            case 561: return new SchemeExportRequest(rq);
            case 509: return new SchemeOpenRequest(rq);
            case 510: return new SchemeSizeRequest(rq);

            
            case 101: return new GetSqlForView(rq);

            case 504: return new GetServerSideTableDataRequest(rq);
            case 505: return new GetSqlQueryNodeRequest(rq);
            case 506: return new ExecuteQueryNodeRequest(rq);

            case 103: return new GetAccountNodeInfo(rq);
            case 106: return new ChangeUserPassword(rq);
            case 108: return new AuditImport(rq);
            case 109: return new UpdateHistoryEntries(rq);
            case 132: return new GetAuditInfo(rq);

            case 503: return new SchemeUpdatesRequest(rq);

            case 111: return new GetUserListFor(rq);
            case 112: return new RegistrateAuditEvent(rq);

            case 115: return new GetAccountNode(rq);
            case 116: return new GetAccountStartup(rq);
            case 117: return new TryReadUserNode(rq);
            case 118: return new GetIDTemplate(rq);
            case 119: return new RegistrateReplication(rq);
            case 120: return new GetRecordHistory(rq);
            case 124: return new GetUserAccessRightsHistory(rq);
            case 121: return new GetValHistory(rq);
            case 122: return new GetHistoryItem(rq);
            case 123: return new GetNodeChildsByUserAndPerms(rq);
            case 125: return new TransformToQuery(rq);

            case 126: return new RegSchemeEdit(rq);
            case 127: return new UnregSchemeEdit(rq);
            case 128: return new CheckSchemeEdit(rq);

            case 130: return new RevokeRoles(rq);

            case 200: return new GenerateReportRequest(rq);

            case 576: return new ParseExcelBinary(rq);
            case 528: return new GetCachedBlobData(rq, true);

            case 131: return new QuickDBIndicesCheck(rq);

            case 529: return new GetMD5(rq);

            case 530: return new GetNonImportedTables(rq);
            case 531: return new CheckDatabaseCompatibility(rq);
            case 532: return new SendClientLogs(rq);
            case 533: return new TraceSql(rq);
            case 133: return new CheckConstraints(rq);
            case 563: return new GetIcons(rq);
            case 564: return new GetAllIconIds(rq);

            case 555: return new CheckSpellingRequest(rq);
            case 556: return new SpellSuggestRequest(rq);
            case 557: return new GetFonts(rq);

            case 565: return new ValidateLicense(rq);

            case 534: return new DataFilter(rq);

            case 535: return new GetNonImportedFields(rq);
            case 546: return new GetMD5Fields(rq);

            case 508: return new GetDatabaseDrivers(rq);

            case 134: return new SetUserConf(rq);

            case 537: return new CreateUser(rq);
            case 538: return new ModifyUser(rq);
            case 539: return new CheckTableUser(rq);

            case 541: return new SearchInTree(rq);

            case 542: return new GetRequestMonitor(rq);

            case 543: return new RecordRefsCountRequest(rq);
            case 544: return new ReplaceRecordRefsRequest(rq);
            case 545: return new GetTableDirectoryDependencis(rq);

            case 547: return new PivotConf(rq);
            case 548: return new ResolveDBConf(rq);
            case 549: return new SetDBContentWithDBConf(rq);

            case 550: return new CheckMtdTreeTables(rq);

            case 551: return new GetAuditReplications(rq);
            case 566: return new SchemeImportRequest(rq);

            case 567: return new ConversionService(rq);

            case 569: return new TemporaryLockUserStatus(rq);
            case 571: return new GetDSLPresentation(rq);

            // Code 501 is among the ids check allows only for ServerScript connections, while 507
            // has no case in check, so check rejects it on every connection type.
            case 501: return new ServerTaskRequest(rq);
            case 507: return new GetSchedInfoRequest(rq);

            // Code 135 completes the set of three ids that check admits only on ServerScript
            // connections, together with 73 and 501.
            case 135: return new SendNotification(rq);

            // Codes 518 and 570, together with 1 and 512, make up the four ids that check admits
            // only on Replication connections.
            case 518: return new GetMetadataNodeDifference(rq);
            case 570: return new CheckReplicationReceiver(rq);

            case 517: return new SchemeShapesOrderedFormatRequest(rq);

            case 519: return new GetBlobFSNames(rq);
            case 520: return new UploadBlobFile(rq);
            case 521: return new GetUploadBlobFileInfo(rq);
            case 522: return new DownloadBlobFile(rq);
            // Codes 523 and 524 both create BlobFSDiagnostics and differ only in the boolean
            // second argument, false for 523 and true for 524.
            case 523: return new BlobFSDiagnostics(rq, false);
            case 524: return new BlobFSDiagnostics(rq, true);
            case 525: return new BlobFileSize(rq);
            case 526: return new BarcodeRequest(rq);

            case 575: return new GetFormContent(rq);

            case 137: return new GetConfiguration(rq);
            case 138: return new SetConfiguration(rq);

            case 136: return new GetSqlForTable(rq);
            case 102: return new CheckFindNode(rq);

            // Code 1024 is the highest code handled here and maps to Ping.
            case 1024: return new Ping(rq);

            case 139: return new CheckAuthentication(rq);

        }
        // Reached only when no case matched; the message includes the unknown code, and the
        // exception is the InformException type declared in the signature.
        throw new InformException("Неизвестный запрос к серверу rq:" + rq.request);
    }

    /**
     * Builds agent-management requests from a code space separate from RequestHeader.request, so
     * one number can mean different things here and in create: 5 yields GetAgentInfo here but
     * GetNodeChildrenInfo in create. Both type and flags are passed unchanged to the constructor,
     * so each AMRequest receives its own code.
     */
    public static AMRequest createAMRequest(int type, int flags) {
        // Only 5, 8, 14, 16 and 21 through 24 have cases; any other value, including 0 and
        // negatives, goes to default.
        switch (type) {
            case 5: return new GetAgentInfo(type, flags);
            case 8: return new KillClient(type, flags);
            case 14: return new GetJavaInfo(type, flags);
            case 16: return new AgentStatistics(type, flags);
            case 21: return new AgentConsole(type, flags);
            case 22: return new KillAllClients(type, flags);
            case 23: return new GetAgentSchedInfo(type, flags);
            case 24: return new JavaRunGC(type, flags);
            // Unlike create, an unknown type raises IllegalArgumentException rather than
            // InformException, so a caller that catches only InformException will not catch it.
            default: throw new IllegalArgumentException("Неизвестный запрос к серверу rq:" + type);
        }
    }
}
