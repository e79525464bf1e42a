package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Ini;
import inform.agent.NodeType;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.ServerSideHost;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.SymLinkNode;
import inform.agent.mtd.nodes.VirtualUser;
import inform.agent.net.AlertingEngine;
import inform.agent.net.Security;
import inform.agent.scripts.SSContext;

import java.io.ByteArrayInputStream;

/** Внести изменения в узел.<p> */
public class ModifyNode extends Request {

	public ModifyNode(RequestHeader rq) {
		super(rq, RequestDuration.SHORT);
	}

	/**
	 * Загружает узел по идентификатору и вносит в него изменения.
	 * @param context - контекст скрипта, может быть null
	 * @param host - источник запроса
	 * @param requestContent - описание изменяемых тегов узла
	 * @param needSendResult - отправить ли ответ на запрос
	 * @param _nodeId - идентификатор изменяемого узла
	 */
	public static void modifyNode(SSContext context, ServerSideHost host,
			byte[] requestContent, boolean needSendResult, double _nodeId) throws Exception {
		Node node = MtdEngine.getValidNode(_nodeId);
		modifyNode(context, host, requestContent, needSendResult, node);
	}
	
    /**
     * Вносит изменения в узел по переданному описанию тегов.
     * @param context - контекст скрипта, может быть null
     * @param host - источник запроса
     * @param requestContent - описание изменяемых тегов узла
     * @param needSendResult - отправить ли ответ на запрос
     * @param node - изменяемый узел
     * @throws InformException Если недостаточно прав для изменения атрибутов узла.
     */
	public static void modifyNode(SSContext context, ServerSideHost host,
            byte[] requestContent, boolean needSendResult, Node node) throws Exception {
        double userId = host.getUserID();
        Security security = host.security();

        double nodeId = node.getId();
        int accessMask = security.accessMask(node);
		// The owner may always modify; everyone else needs the 1073741824 bit in their access
		// mask.
		if (node.getOwnerId() != userId && AccessMask.accessDenied(AccessMask.WRITE, accessMask))
			throw new InformException("Недостаточно прав для изменения атрибутов узла");
		// Для узла пользователя зарегистрировать счётчик неудачных входов
		if (node.getType() == NodeType.USER)
			MtdEngine.registerFailedLoginCount(nodeId, true);
        TaggedReader in = new TaggedReader(new ByteArrayInputStream(requestContent));
		boolean needNotifyClient = false;
		boolean needNotifyAllClient = false;
        Connector.Metabase connector = new Connector.Metabase();
        // Чтение полученного описания узла
        try {
            Node.ModifyNodeArg arg = new Node.ModifyNodeArg(host, connector, NodeStatus.MODIFIED, security);
            arg.in = in;
            arg.userId = userId;
            arg.sessionId = host.getSessionID();
            // modifyNode may return a different node object, so the rest of the method works on
            // that result.
            node = arg.modifyNode(node);
            // Для ссылки ({symLink}) нужно загрузить описание ссылочного узла
            if (node instanceof SymLinkNode) {
                BasicNode refNode = ((SymLinkNode) node).getRefNode();
                // A null status means the referenced node has not yet been loaded for
                // modification.
                if (refNode != null && refNode.status == null)
                   		((SymLinkNode) node).setModifiedRefNode(arg.modifyNode(refNode));
            }
            // Что меняет клиент
            double newParentId = node.getParentId();
            String name = node.getName();
            boolean needChangeParent = false;
            boolean needMoveLast = false;
            String newName = name;
            node.beforeLoad();
            // The same reader is read further here, so these tags are the ones that arg.modifyNode
            // left unread.
            while (in.next()) {
            	int tag = in.getCurrentTag();
                switch (tag) {
                case 4: // Имя узла
                    newName = in.getString();
					node.changeNameAndParent(newName, newParentId, arg);
					// Renaming also applies the pending parent, so a parent tag that came before
					// the name needs no second move; a parent tag after the name still does.
					needChangeParent = false;
					break;
                case 3: // Идентификатор родителя
                    newParentId = in.getDouble();
					needChangeParent = true;
					break;
                case 25: // tag_MODIFY_NODE_MOVE_LAST := [],
                	// Virtual users are never reordered inside their parent.
                	needMoveLast = !(node instanceof VirtualUser);
                	break;
                case 29:
                	arg.replId = in.getDouble();
                	break;
                default:
                	node.loadModifyTag(tag, arg);
                	break;
                } // switch
            }
            // Прекратить чтение описания узла
            if (node instanceof SymLinkNode) {
               	((SymLinkNode)node).setModifiedRefNode(null);
            }
            // Изменить parent
            if (needChangeParent) {
                node.changeParent(newParentId, arg);
            }
            // Переместить узел в конец списка
            if (needMoveLast) {
            	// The parent is looked up through arg so that a parent changed in this request is
            	// found.
            	BasicNode parent = arg.getTranslatedNode(newParentId);
                if (parent != null) {
                    parent.moveNodeLast(node, arg);
                }
            }
            node.setModificationAttributeTime(System.currentTimeMillis()); // Генерируется на сервере

            for (Node modifiedNode : arg.modifiedNodes) {
                // The check reads the main node's flag and applies it to every modified node.
                if (node.isNodeAttrChanged(512)) { // NodeModify::fl_CONTENTS_MODIFIED // Изменён контент узла
                    modifiedNode.setContentModificationUser(userId);
                }
                modifiedNode.setNodeChangingProps(arg);
                if (modifiedNode.isNodeAttrChanged(8704)) { // Animation, Alerting
                	needNotifyClient = true;
                }
                // A change to any node of type 2 notifies all clients, not only the sender.
                if (modifiedNode.getType() == NodeType.SYMLINK) {
                	needNotifyAllClient = true;
                }
                modifiedNode.setModificationAttributeTime(System.currentTimeMillis()); // Генерируется на сервере
            }
            // Общее обновление строк в таблицах
            node.applyUpdates(context, arg);
        } finally {
        	// The connector is closed even when a step above throws, so no result or notification
        	// is sent on failure.
        	connector.close();
        }
        if (needSendResult) {
        	host.sendResult();
        }
        // {Далее - если в AnimationArr или AlertingArr изменились данные, нужно переслать извещение клиентам}
		if (needNotifyClient || needNotifyAllClient) {
            ByteArrayOutputStream notification = new ByteArrayOutputStream(); //changeNotification
            TaggedWriter stream = new TaggedWriter(notification);
            // The notification carries the request's node ID, which can differ from the node that
            // was modified.
            stream.putDouble(3, host.getNodeID());
            stream.flush();
			if (needNotifyAllClient) {
		        // A null client broadcasts the notification to every client.
		        AlertingEngine.sendChangeNotification(null,
		        		notification.internalBuffer(), notification.size(), 0L);
			} else {
		        AlertingEngine.sendChangeNotification(host.client(),
		        		notification.internalBuffer(), notification.size(), 0L);
			}
		}
	}

	@Override
	public void execute() throws Throwable {
		// Выполнить запрос
		if (Ini.ReadonlyMode) {
			sendError("Агент запущен в режиме только для чтения!", "");
			return;
		}
        modifyNode(null, this, getRequestContent(), true, getTranslatedNodeID());
	}

}
