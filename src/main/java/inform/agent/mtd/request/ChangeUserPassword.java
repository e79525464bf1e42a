/*
 * Changes the password of the account the request targets. Non-user accounts get an empty success
 * reply and no change. When the server forbids empty passwords, a first pass over the request
 * checks the sent user name and rejects a hash equal to one made from an empty password. The
 * change itself goes through ModifyNodeArg, which reads the same request content from the start.
 */
package inform.agent.mtd.request;

import inform.adt.taggedio.TaggedReader;
import inform.agent.Ini;
import inform.agent.NodeType;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.Security;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.ServerNode;
import inform.agent.mtd.nodes.UserNode;
import inform.common.Empty;

public class ChangeUserPassword extends Request {

  public ChangeUserPassword(RequestHeader rq) {
    super(rq, RequestDuration.SHORT);
  }

  @Override
  public void execute() throws Throwable {

    if (Ini.ReadonlyMode) {
      sendError("Агент запущен в режиме только для чтения!", "");
      return;
    }

    AccountNode accountNode = MtdEngine.getValidAccountNode(getTranslatedNodeID());

    if (accountNode.getType() != NodeType.USER) {
      // Success is reported even though nothing changes.
      sendResult();
      return;
    }

    byte[] requestParams = getRequestContent();

    // Kept at the start of the content, since the check below scans a separate reader; arg.in
    // consumes this one.
    TaggedReader in = new TaggedReader(requestParams);

    ServerNode.Descriptor severDescriptor = MtdEngine.serverNode().descriptor();

    // пустой пароль запрещён; переданное имя должно точно совпадать с именем пользователя
    if (severDescriptor.requiredChangeEmptyPassword) {
      byte[] hash = Empty.byteArray;
      byte[] salt = Empty.byteArray;
      TaggedReader stream = new TaggedReader(requestParams);
      while (stream.next()) {
        switch (stream.getCurrentTag()) {
          case 30:
          case 115:
            // Both tags of each pair fill the same variable; the last one read wins.
            hash = stream.getRaw();
            break;
          case 31:
          case 116:
            salt = stream.getRaw();
            break;
          case 33:
            String userName = stream.getString();
            // The name must match exactly; a mismatch ends the request with an error.
            if (!userName.equals(accountNode.getName())) {
              sendError("Переданное имя не совпадает с именем пользователя. "
                  + "Задавайте имя пользователя без ключа через слэш, либо обновите "
                  + "клиент до версии не менее чем 5.2.1200", null);
              return;
            }
            break;
          default:
        }
      }

      boolean passwordIsEmpty = true;
      // Salt length picks the scheme: 16 bytes means SHA-256 H1, 8 bytes the older H1. Any other
      // length, including no salt at all, leaves passwordIsEmpty true, so the request is refused.
      if (salt.length == 16) {
        passwordIsEmpty = Security.isHashEquals(
            Security.sha256CalculateH1(accountNode.getName(), "", salt), hash);
      } else if (salt.length == 8) {
        passwordIsEmpty = Security.isHashEquals(
            Security.calculateH1(accountNode.getName(), "", salt), hash);
      }

      if (passwordIsEmpty) {
        sendError("Пустые пароли запрещены", null);
        return;
      }
    }

    RequestResult result = new RequestResult(this);

    Connector.Metabase connector = new Connector.Metabase();

    try {
      Node.ModifyNodeArg arg = new Node.ModifyNodeArg(this, connector, NodeStatus.MODIFIED,
          security());
      arg.in = in;
      arg.userId = getUserID();
      arg.sessionId = getSessionID();

      // modifyNode comes first so the later calls work on the returned node.
      UserNode node = arg.modifyNode((UserNode) accountNode);
      node.changeAuthentication(arg);
      node.setModificationAttributeTime(System.currentTimeMillis());
      node.setNodeChangingProps(arg);
      node.applyUpdates(ssContext, arg);
      // Runs only after applyUpdates succeeds, so security data is invalidated only once the
      // change is stored.
      AccountNode.invalidateSecurity();
    } finally {
      // Closed even if an update throws; the reply is then never sent.
      connector.close();
    }

    result.sendResult();
  }
}
