/*
 * Rejects the request in read-only mode, otherwise resolves the account node and hands it to the
 * shared node modification routine, which also sends the reply.
 */
package inform.agent.mtd.request;

import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.VirtualUser;

/** Модифицировать учётную запись пользователя<p> */
public class ModifyUser extends Request {

	public ModifyUser(RequestHeader rq) {
		super(rq, RequestDuration.NORMAL);
	}

	@Override
	public void execute() throws Throwable {
		// Выполнить запрос
		if (Ini.ReadonlyMode) {
			sendError("Агент запущен в режиме только для чтения!", "");
			return;
		}
		// Получить узел аккаунта
        double nodeId = getTranslatedNodeID();
		AccountNode accountNode = null;
		// With the users table enabled, the account is first sought as a virtual user.
		if (MtdEngine.serverNode().descriptor().useUsersTable) {
        	accountNode = VirtualUser.getUser(nodeId);
        }
		// Reached when the users table is off or holds no such user; falls back to the metabase
		// account node.
		if (accountNode == null) {
		    accountNode = MtdEngine.getValidAccountNode(getTranslatedNodeID());
		}
		// Модифицировать как обычный узел
	    ModifyNode.modifyNode(null, this, getRequestContent(), true, accountNode);
	}

}
