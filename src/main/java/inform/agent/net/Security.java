/*
 * Computes per-user access masks for metadata nodes and ACLs. Masks per node are cached and the
 * whole cache, together with the resolved account, is dropped whenever the global security change
 * number differs from the one seen last. A node's mask joins role-based bits, a read bit for
 * constants and the mask from the nearest ACL found by walking up the parents. Roles revoked on
 * this object are filtered out before any ACL is checked.
 */
package inform.agent.net;

import inform.adt.InformException;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleSet;
import inform.agent.db.DBLogin;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.Acl;
import inform.agent.mtd.CalculateAccessMask;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.ConstantsNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.UserNode;
import inform.agent.mtd.nodes.UserRole;

import java.util.ArrayList;
import java.util.Arrays;

public class Security {
	static public final Security ZERO = new Security(0);

	static private class NodeAccessMask implements DoubleHash.Entry {
		private final double nodeId;
		private final int mask;

		public NodeAccessMask(double nodeId, int mask) {
			this.nodeId = nodeId;
			this.mask = mask;
		}

		@Override
		public double key() {
			return nodeId;
		}
	}

	private final DoubleSet revokedRoles = new DoubleSet();
	/**
	 * Guarded by its own lock, which also covers securityChangeNo and the reset of account.
	 */
	private final DoubleHash<NodeAccessMask> masksCache = new DoubleHash<NodeAccessMask>();
	private int securityChangeNo;
	private AccountNode account;
	
	public final double id;

	public Security(double userId) {
		id = userId;
	}

	public int accessMask(Node node) throws InformException {
		final double nodeId = node.getId();
		// The change number is read once, so a mask computed here is cached under that number even
		// if it moves meanwhile.
		final int chNo = AccountNode.globalSecurityChangeNo();
		NodeAccessMask nam;
		synchronized (masksCache) {
			if (securityChangeNo == chNo) {
				nam = masksCache.get(nodeId);
			} else {
				masksCache.clear();
				nam = null;
				securityChangeNo = chNo;
				account = null;
			}
		}

		// The mask is computed outside the lock, and a missing account still caches 0 until the
		// change number moves.
		if (nam == null) {
			int mask;
			final AccountNode acc = account();
			if (acc == null) {
				mask = 0;
			} else {
				mask = calculateAccessMask(node, acc, filterRoles(acc.effectiveGroups()));
			}
			nam = new NodeAccessMask(nodeId, mask);
			synchronized (masksCache) {
				masksCache.add(nam);
			}
		}

		return nam.mask;
	}

	public int accessMask(Acl acl) throws InformException {
		final AccountNode acc = account();
		if (acc == null) {
			return 0;
		}
		// Unlike the node overload, this result is not cached and is recomputed on each call.
		return calculateAccessMask(acl, acc.getId(), filterRoles(acc.effectiveGroups()));
	}

	public UserRole role() throws InformException {
		AccountNode acc = account();
		// A null account also fails instanceof, so it gets the default role.
		if (!(acc instanceof UserNode)) {
			return UserRole.DEFAULT;
		}
		return ((UserNode)acc).getRole();
	}
	
	public AccountNode.UserInterface userInterface() {
		AccountNode acc = account();
		if (!(acc instanceof UserNode)) {
			return new AccountNode.UserInterface();
		}
		return acc.getActualUserInterface();
	}
	
	public static int calculateAccessMask(final Acl acl, double userId, double[] roles) {
		CalculateAccessMask calculator = new CalculateAccessMask();

		// Role entries go into the calculator first, then entries for the user id and for
		// USER_ID_ALL, and one mask results from all of them.
		acl.updateAccessMasks(calculator, roles);
		acl.updateAccessMasks(calculator, userId, Acl.USER_ID_ALL);

		return calculator.getMask();
	}

	public static int calculateAccessMask(final Node node, AccountNode account, double[] roles) throws InformException {

		UserRole role = account instanceof UserNode ? ((UserNode)account).getRole() : UserRole.DEFAULT;
	
		int result = roleAccessMask(role, account.getId(), node);
		if (node instanceof ConstantsNode) {
			result |= AccessMask.READ;
		}

		BasicNode n = node.getRefNode();
		if (n == null) {
			// A node with no reference node gets -1, all bits set, for an admin; other accounts
			// keep only the role and constants bits computed above.
			return role == UserRole.ADMIN ? AccessMask.ALL : result;
		}

		final Acl acl = acl(n);
		if (acl != null) {
			result |= calculateAccessMask(acl, account.getId(), roles);
			// A non-admin never keeps WRITE on a user node whose role is admin, even if the ACL
			// grants it.
			if (role != UserRole.ADMIN && n instanceof UserNode) {
				if (((UserNode)n).getRole() == UserRole.ADMIN) {
					result &= ~AccessMask.WRITE;
				}
			}
		}
		
		return result;
	}
	
	public ArrayList<DBLogin> getDbLogins() throws InformException {
		AccountNode accountNode = account();
		// Needs the account to resolve; a null account ends in a NullPointerException, as in
		// getUserInterface.
		return accountNode.getDbLogins();
	}
	
	private double [] filterRoles(double [] roles) {
		synchronized (revokedRoles) {
			if (revokedRoles.empty()) {
				return roles;
			}
			// Example: roles [5, 7, 9] with 7 revoked fill tmp with 5 and 9 and return [5, 9].
			double [] tmp = new double [roles.length];
			int idx = 0;
			for (double r : roles) {
				if (!revokedRoles.contains(r)) {
					tmp[idx++] = r;
				}
			}

			return Arrays.copyOf(tmp, idx);
		}
	}
	
	/**
	 * Revocations add up for the life of this object and do not clear cached masks, so they reach
	 * masks computed afterwards.
	 */
	public void revokeRoles(double... roles) {
		synchronized (revokedRoles) {
			for (double r : roles) {
				revokedRoles.add(r);
			}
		}
	}

	public AccountNode.UserInterface getUserInterface() {
		AccountNode node = account();
		return node.getActualUserInterface();
	}
	
	private static int roleAccessMask(UserRole role, double userId, Node node) {
		switch (role) {
		case ADMIN:
			return AccessMask.ADMIN;
		default:
			int mask = 0;
			// For non-admins, a node whose parent is the user gets READ and WRITE, and the user's
			// own node gets READ and ADD.
			if (node.getParentId() == userId) {
				mask |= AccessMask.READ | AccessMask.WRITE;
			}
			if (node.getId() == userId) {
				mask |= AccessMask.READ | AccessMask.ADD;
			}
			return mask;
		}
	}

	private AccountNode account() throws InformException {
		AccountNode result = account;
		if (result == null) {
			// A null lookup is not stored, so the lookup is retried on each call until it
			// succeeds.
			account = result = MtdEngine.getValidAccountNode(id);
		}
		return result;
	}

	public static Acl acl(BasicNode node) throws InformException {
		if (node == null) {
			return null;
		}
		Acl r = node.acl();
		if (r != null) {
			return r;
		}

		// Walks up through the parents, checking each ancestor's childrenAcl before its own acl,
		// and stops at the first parent that is not a BasicNode, null included.
		for (Node n = MtdEngine.getNode(node.getParentId()); n instanceof BasicNode; n = MtdEngine.getNode(node.getParentId())) {
			node = (BasicNode)n;
			r = node.childrenAcl();
			if (r != null) {
				return r;
			}

			r = node.acl();
			if (r != null) {
				return r;
			}
		}

		return null;
	}
}
