package inform.agent.mtd.nodes;

import inform.adt.InformException;
import inform.adt.collections.DoubleHash;
import inform.agent.Core;
import inform.agent.CoreConsts;
import inform.agent.mtd.MtdCache;
import inform.common.Empty;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

/**
 * The nodes of one MtdCache by id, with an index of identifiers and an index of account names
 * kept up to date on every put. The table is guarded by its own lock; nodes are not called while
 * it is held.
 */
public class NodeHashTable {

    private final MtdCache cache;
    private final DoubleHash<Node> nodes = new DoubleHash<>();
    private final HashMap<String, Node> idents = new HashMap<>();
    /** Accounts by lower-cased name */
    private final HashMap<String, ArrayList<AccountNode>> accounts = new HashMap<>();
    private DoubleHash<Node> unsettedContentAttrNodes = null;

    private static final Comparator<Node> CHILDREN_ORDER = Comparator.comparingInt(Node::getOrderNo).thenComparingDouble(Node::getId);

    public NodeHashTable(MtdCache cache) {
        this.cache = cache;
    }

    public synchronized Node get(double id) {
        return nodes.get(id);
    }

    public AccountNode getAccount(double id) {
        Node node = get(id);
        return node instanceof AccountNode ? (AccountNode) node : null;
    }

    public synchronized Node getByIdent(String ident) {
        return ident == null || ident.isEmpty() ? null : idents.get(ident);
    }

    /**
     * Replaces a node with the same id and moves the indexes to the new instance.
     *
     * @return true if the id was not in the table before
     */
    public synchronized boolean put(Node node) {
        Node old = nodes.add(node);
        if (old != null) {
            String ident = old.getIdentName();
            if (ident != null && idents.get(ident) == old)
                idents.remove(ident);
            if (old instanceof AccountNode) {
                ArrayList<AccountNode> named = accounts.get(old.getName().toLowerCase());
                if (named != null)
                    named.remove(old);
            }
        }
        String ident = node.getIdentName();
        if (ident != null && !ident.isEmpty())
            idents.putIfAbsent(ident, node);
        if (node instanceof AccountNode)
            accounts.computeIfAbsent(node.getName().toLowerCase(), k -> new ArrayList<>()).add((AccountNode) node);
        return old == null;
    }

    public synchronized AccountNode[] getAccounts() {
        ArrayList<AccountNode> result = new ArrayList<>();
        for (ArrayList<AccountNode> named : accounts.values())
            result.addAll(named);
        return result.toArray(new AccountNode[0]);
    }

    /**
     * @return the accounts with exactly this name, or null when there are none
     */
    public DoubleHash<AccountNode> getAccountsWithName(String name) {
        DoubleHash<AccountNode> result = null;
        for (AccountNode account : named(name))
            if (account.getName().equals(name)) {
                if (result == null)
                    result = new DoubleHash<>();
                result.add(account);
            }
        return result;
    }

    /**
     * Among tree users of the same name the one in use wins: not blocked and not in the trash,
     * then not blocked. When the tree has no such user, external asks the users table, if the
     * server uses one.
     */
    public UserNode getUserNodeByName(String name, boolean external) throws InformException {
        UserNode result = null;
        int resultRank = -1;
        for (AccountNode account : named(name))
            if (account instanceof UserNode && account.getName().equals(name)) {
                int rank = account.blocked ? 0 : account.isInTrashRecursive(cache) ? 1 : 2;
                if (rank > resultRank) {
                    result = (UserNode) account;
                    resultRank = rank;
                }
            }
        if (result != null || !external)
            return result;
        Node server = get(CoreConsts.SERVER_NODE_ID);
        if (!(server instanceof ServerNode) || !((ServerNode) server).descriptor().useUsersTable)
            return null;
        try {
            return VirtualUser.getUser(name);
        } catch (IOException | SQLException e) {
            throw InformException.wrap(e);
        }
    }

    /**
     * @return the tree users whose name differs from this one only in case, or null when none
     */
    public UserNode[] findUsersIgnoreCase(String name) {
        ArrayList<UserNode> result = new ArrayList<>();
        for (AccountNode account : named(name))
            if (account instanceof UserNode)
                result.add((UserNode) account);
        return result.isEmpty() ? null : result.toArray(new UserNode[0]);
    }

    public boolean containsAdminAccount() {
        for (AccountNode account : getAccounts())
            if (account instanceof UserNode && ((UserNode) account).getRole() == UserRole.ADMIN && !account.isInTrashRecursive(cache))
                return true;
        return false;
    }

    /**
     * Completes the nodes read from the metabase against the whole cache, finishes their loading
     * (afterLoad) and collects those whose content attributes must still be written to the
     * metabase. A node that fails is logged and kept.
     */
    public void init(MtdCache mtdCache) throws InterruptedException {
        DoubleHash<Node> unsetted = new DoubleHash<>();
        for (Node node : snapshot()) {
            try {
                node.initNode(mtdCache);
                node.checkLoaded();
            } catch (InformException e) {
                Core.logger.error(null, e);
            }
            if (node.needCreateContentAttr())
                unsetted.add(node);
        }
        synchronized (this) {
            unsettedContentAttrNodes = unsetted.empty() ? null : unsetted;
        }
    }

    /**
     * @return the nodes collected by init, or null when there are none
     */
    public synchronized DoubleHash<Node> getUnsettedContentAttrNodes() {
        return unsettedContentAttrNodes;
    }

    /**
     * Gives every folder its children from the cache, ordered as the metabase orders them, so
     * they need not be queried one folder at a time. Nodes without a folder for a parent go to
     * the lost and found node.
     */
    public void buildChildrenCache() {
        Node[] all = snapshot();
        HashMap<Double, ArrayList<Node>> children = new HashMap<>();
        for (Node node : all)
            if (node.getId() != CoreConsts.ROOT_NODE_ID)
                children.computeIfAbsent(node.getParentId(), k -> new ArrayList<>()).add(node);
        for (Node node : all) {
            if (!(node instanceof BasicNode))
                continue;
            ArrayList<Node> list = children.get(node.getId());
            double[] ids = list == null ? Empty.doubleArray : sortedIds(list);
            if (node instanceof LostFoundNode)
                ids = LostFoundNode.append(ids, lostNodes(all));
            node.setChildrenCache(ids);
        }
    }

    /**
     * @return ids of the nodes whose parent is missing or is not a folder
     */
    public double[] getLostNodes() {
        return lostNodes(snapshot());
    }

    /**
     * Computes the effective groups (roles) of every account at once, after a reload, so the
     * first requests find them ready. Accounts put after init finish loading here.
     */
    public void buildRoles() {
        for (AccountNode account : getAccounts()) {
            try {
                account.checkLoaded();
                account.effectiveGroups();
            } catch (InformException e) {
                Core.logger.error(null, e);
            }
        }
    }

    private double[] lostNodes(Node[] all) {
        ArrayList<Node> lost = new ArrayList<>();
        for (Node node : all) {
            if (node.getId() == CoreConsts.ROOT_NODE_ID)
                continue;
            if (!(get(node.getParentId()) instanceof BasicNode))
                lost.add(node);
        }
        return sortedIds(lost);
    }

    private static double[] sortedIds(ArrayList<Node> list) {
        list.sort(CHILDREN_ORDER);
        double[] ids = new double[list.size()];
        for (int i = 0; i < ids.length; i++)
            ids[i] = list.get(i).getId();
        return ids;
    }

    private synchronized Node[] snapshot() {
        return nodes.toArray(new Node[0]);
    }

    private synchronized ArrayList<AccountNode> named(String name) {
        ArrayList<AccountNode> named = accounts.get(name.toLowerCase());
        return named == null ? new ArrayList<>() : new ArrayList<>(named);
    }
}
