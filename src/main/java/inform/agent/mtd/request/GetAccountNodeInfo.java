/*
 * Answers a tagged request about an account node. The option bitmask picks one branch of execute,
 * which does one of the following: lists user ids by name, describes users under a role or node,
 * lists filtered users, marks a user deleted or restored, or, by default, reports the node's
 * groups, role, blocked and trash state. The request tags are read first into local variables. A
 * users table is used only when the server descriptor asks for it and the table reports itself
 * enabled. For the default branch, CalcTree and CalcNode search the group graph from a set of
 * start groups to a target group and return the path of group ids between them.
 */
package inform.agent.mtd.request;

import inform.adt.DateTime;
import inform.adt.LittleEndian;
import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleList;
import inform.adt.collections.DoubleSet;
import inform.adt.collections.IntHashMap;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.NodeType;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.ClosableResult;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.utils.SqlParameter;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.UsersTable;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.GroupNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.NodeHashTable;
import inform.agent.mtd.nodes.UserNode;
import inform.agent.mtd.nodes.VirtualUser;

import java.util.ArrayList;
import java.util.BitSet;

public class GetAccountNodeInfo extends Request {
	/**
	 * Option bits tested in execute; the order of the branches there decides which bit wins when
	 * several are set, so 0x21 is served as IDM_USERS_WITH_NAME and its explicit-groups bit is
	 * ignored.
	 */
	private static final int GETUSERNODEINFO_OPTIONS_EXPLICIT_GROUPS			= 0x00000001;
	private static final int GETUSERNODEINFO_OPTIONS_ALL_GROUPS					= 0x00000002;
	private static final int GETUSERNODEINFO_OPTIONS_PARENT_GROUPS				= 0x00000004;
	private static final int GETUSERNODEINFO_OPTIONS_HAS_PASSWORD				= 0x00000008;
	private static final int GETUSERNODEINFO_OPTIONS_IDM_USERS					= 0x00000010;
	private static final int GETUSERNODEINFO_OPTIONS_IDM_USERS_WITH_NAME		= 0x00000020;
	private static final int GETUSERNODEINFO_OPTIONS_IDM_USER_LIST				= 0x00000040;
	private static final int GETUSERNODEINFO_OPTIONS_IDM_DELETE					= 0x00000080;
	private static final int GETUSERNODEINFO_OPTIONS_IDM_UNDELETE				= 0x00000100;

	/**
	 * Tag numbers of the request content; the filter value tags 7 to 10 only take effect after a
	 * filter field tag 6.
	 */
	private static final int TAG_GETUSERNODEINFO_OPTIONS						= 1;
	private static final int TAG_GETUSERNODEINFO_GET_ROLE_PATH					= 2;
	private static final int TAG_GETUSERNODEINFO_ROLE							= 3;
	private static final int TAG_GETUSERNODEINFO_NAME							= 4;
	private static final int TAG_GETUSERNODEINFO_GET_DELETED					= 5;
	private static final int TAG_GETUSERNODEINFO_FILTER_FIELD					= 6;
	private static final int TAG_GETUSERNODEINFO_FILTER_VAL_NUMBER              = 7;
	private static final int TAG_GETUSERNODEINFO_FILTER_VAL_STRING              = 8;
	private static final int TAG_GETUSERNODEINFO_FILTER_VAL_BOOL                = 9;
	private static final int TAG_GETUSERNODEINFO_FILTER_VAL_DATE                = 10;

	/**
	 * One group in a role-path search; parent links back toward the start group so a found node
	 * can rebuild its path, while tree holds the loaded set and node table shared by the whole
	 * search.
	 */
	static class CalcNode {
		final AccountNode
			account;
		final CalcNode
			parent;
		final double
			nodeId;
		final CalcTree
			tree;
		final ArrayList<CalcNode>
			nodes;

		CalcNode(AccountNode account, CalcNode parent, double nodeId, CalcTree tree) {
			this.nodes = new ArrayList<>();
			this.account = account;
			this.parent = parent;
			this.nodeId = nodeId;
			this.tree = tree;
		}

		/**
		 * Tries each group in turn and skips ids already loaded, ids with no account, accounts for
		 * which isInTrashRecursive is true, and accounts that are not GroupNode. A match on nodeId
		 * returns at once as a child of this node; otherwise the search goes deeper and the first
		 * match in depth-first order, or null, is returned.
		 */
		CalcNode calc(double nodeId, double[] groups) {
			for(double g : groups) {
				if(!tree.loaded.contains(g)) {
					AccountNode p = this.tree.nht.getAccount(g);
					if(p != null && !p.isInTrashRecursive()) {
						if(p instanceof GroupNode) {
							CalcNode node = new CalcNode(p, this, g, this.tree);
							if(g == nodeId) {
								return node;
							} else {
								this.nodes.add(node);
								// Marking the group loaded before the recursive call makes a cycle
								// in the group graph end instead of looping, and keeps a group
								// from being expanded twice anywhere in the tree.
								this.tree.loaded.add(g);
								node = node.calc(nodeId);
								if(node != null) {
									return node;
								}
							}
						}
					}
				}
			}
			return null;
		}

		/**
		 * Parent groups are searched before explicit groups, so a target reachable both ways is
		 * found through a parent group; explicit groups are tried only when the parent search
		 * returns null, and groups loaded by that first search are not revisited.
		 */
		CalcNode calc(double nodeId) {
			double[] groups = this.account.parentGroups();
			CalcNode node = calc(nodeId, groups);
			if(node != null) {
				return node;
			} else {
				groups = this.account.explicitGroups();
				node = calc(nodeId, groups);
				return node;
			}
		}

		/**
		 * Recurses to the root before adding its own id, so the list runs from the start group
		 * down to this node; for example start 10, via 20, target 30 gives [10, 20, 30].
		 */
		void getNodePath(DoubleList path) {
			if(this.parent != null) {
				this.parent.getNodePath(path);
			}
			path.add(this.nodeId);
		}
	}


	/**
	 * State of one role-path search: loaded holds every group id already expanded and is shared by
	 * all CalcNodes of the tree, and nht is the node table taken from the metadata cache when the
	 * tree is built.
	 */
	static class CalcTree {
		final ArrayList<CalcNode>
			nodes;
		final DoubleSet
			loaded;
		final NodeHashTable
			nht;

		CalcTree() {
			this.nodes = new ArrayList<>();
			this.loaded = new DoubleSet();
			this.nht = MtdEngine.getMtdCache().getNodes();
		}

		/**
		 * Entry point of the search with the same skip and match rules as CalcNode.calc, except
		 * that each start group becomes a root with no parent; nodes keeps the expanded roots, and
		 * the node returned on a match is added to no list.
		 */
		CalcNode calc(double nodeId, double[] groups) {
			for(double g : groups) {
				if(!this.loaded.contains(g)) {
					AccountNode p = this.nht.getAccount(g);
					if(p != null && !p.isInTrashRecursive()) {
						if(p instanceof GroupNode) {
							CalcNode node = new CalcNode(p, null, g, this);
							if(g == nodeId) {
								return node;
							} else {
								this.nodes.add(node);
								this.loaded.add(g);
								node = node.calc(nodeId);
								if(node != null) {
									return node;
								}
							}
						}
					}
				}
			}
			return null;
		}
	}

	public GetAccountNodeInfo(RequestHeader rq) {
		super(rq, RequestDuration.SHORT);
	}

	@Override
	public void execute() throws Throwable {
		// ut and table stay null unless the server descriptor asks for the users table and it is
		// enabled; later branches test ut to choose between the users table and the in-memory
		// nodes.
		UsersTable ut = null;
		TableDescriptor table = null;
		if(MtdEngine.serverNode().descriptor().useUsersTable) {
			ut = new UsersTable();
			if(ut.enabled()) {
				table = ut.table();
			} else {
				ut = null;
			}
		}

		TaggedReader in = createRequestContentReader();
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(result);
		double nodeId = getTranslatedNodeID();
		// Defaults kept when a tag is not sent: no options, role 0, no name, no start groups and
		// no field filter.
		int options = 0;
		double[] calcGroups = null;
		double role = 0;
		String name = null;
        boolean getDeletedUsers = false;
        IntHashMap<SqlParameter> fieldFilter = null;
        int fieldId = 0;
        SqlParameter parameter = null;

		// Unknown tags are ignored; values are not validated here, so each branch has to cope with
		// defaults such as a null name.
		while(in.getNextTag() != 0) {
			switch(in.getCurrentTag()) {
				case TAG_GETUSERNODEINFO_OPTIONS:
					options = in.getInt(); break;
				case TAG_GETUSERNODEINFO_GET_ROLE_PATH:
					calcGroups = LittleEndian.toDoubleArray(in.getRaw());
					break;
				case TAG_GETUSERNODEINFO_ROLE:
					role = in.getDouble();
					break;
				case TAG_GETUSERNODEINFO_NAME:
					name = in.getString();
					break;
                case TAG_GETUSERNODEINFO_GET_DELETED:
                    getDeletedUsers = true;
                    break;
                case TAG_GETUSERNODEINFO_FILTER_FIELD :
                    // Without a users table, filter fields are ignored; continue goes to the next
                    // tag of the loop without reading this one's value.
                    if (table == null)
                        continue;
                    if (fieldFilter == null)
                        fieldFilter = new IntHashMap<>();
                    fieldId = in.getInt();
                    // A field named twice keeps the parameter made the first time; a new parameter
                    // takes the SQL type of the table's field and starts as SQL NULL until a value
                    // tag sets it.
                    if (!fieldFilter.contains(fieldId)) {
                        FieldDescriptor field = table.getExistingFieldDescriptor(fieldId);
                        parameter = new SqlParameter(field.getType().toSqlDataType());
                        parameter.setId(fieldId);
                        parameter.setNull();
                        fieldFilter.put(fieldId, parameter);
                    }
                    break;
                case TAG_GETUSERNODEINFO_FILTER_VAL_NUMBER:
                    // Value tags set the parameter made by the latest new field tag and are
                    // dropped when no field tag has made one yet.
                    if (parameter == null)
                        continue;
                    parameter.setDouble(in.getDouble());
                    break;
                case TAG_GETUSERNODEINFO_FILTER_VAL_STRING:
                    if (parameter == null)
                        continue;
                    parameter.setString(in.getString());
                    break;
                case TAG_GETUSERNODEINFO_FILTER_VAL_BOOL:
                    if (parameter == null)
                        continue;
                    parameter.setBoolean(in.getBoolean());
                    break;
                case TAG_GETUSERNODEINFO_FILTER_VAL_DATE:
                    if (parameter == null)
                        continue;
                    // Dates arrive as doubles and are converted to server time before they are
                    // used as a filter value.
                    parameter.setDateTime(DateTime.toServerTime(in.getDouble(), this));
                    break;
                default:
                    break;
			}
		}

		// Only the first option bit matched in this chain is served, in the order: users with
		// name, users, user list, delete, undelete, then the default.
		if((options & GETUSERNODEINFO_OPTIONS_IDM_USERS_WITH_NAME) != 0) {
		    boolean usersFound = false;
		    // Users-table rows matching the name are tried first; the first column of each row is
		    // written as a user id under tag 1.
		    if (ut != null) {
                ClosableResult r = ut.selectAll(ssContext, name);
                if (r != null) {
                    try {
                        ResultSet rs = r.getResultSet();
                        while(rs.next()) {
                            SqlParameter[] fields = ut.getValues(rs);
                            out.putDouble(1, fields[0].getDouble());
                            usersFound = true;
                        }
                    } finally {
                        r.close();
                    }
                }
            }
		    // Falls back to the in-memory accounts only when the table is absent or gave no row;
		    // with no account of that name the reply is empty.
		    if (!usersFound) {
                DoubleHash<AccountNode> users = MtdEngine.getAccountsWithName(name);
                if(users == null) {
                    sendResult();
                    return;
                }

                for(AccountNode user : users) {
                    // type 3 is a user account
                    if(user.getType() == NodeType.USER) {
                        out.putDouble(1, user.getId());
                    }
                }
            }
			out.flush();
			sendResult(result.internalBuffer(), result.size());
		} else if((options & GETUSERNODEINFO_OPTIONS_IDM_USERS) != 0) {
			// With a name, the named user's node info is written first, before the users listed
			// below.
			if((name != null)) {
				UserNode user = MtdEngine.getUserNodeByName(name);
				if(user != null) {
					Connector.Metabase connector = new Connector.Metabase();
					try {
						Node.NodeInfoArg arg = new Node.NodeInfoArg(connector, this.security(), null, out);
						arg.options = options;
						user.getNodeInfo(arg);
					} finally {
						connector.close();
					}
				}
            }
            // With a users table, each row selected for the role becomes a temporary VirtualUser.
            // Its id, name, role (only when non-zero), the value 3 under tag 2, properties and
            // authorization and blocked flags are written as one record.
            if (ut != null) {
                ClosableResult r = ut.selectByGroup(this.ssContext, role);
                if(r == null) {
                    return;
                }
                try {
                    ResultSet rs = r.getResultSet();
                    while(rs.next()) {
                        VirtualUser user = VirtualUser.loadTempUser(ut.getValues(rs));
                        out.putDouble(1, user.getId());
                        out.putString(4, user.getName());
                        if(role != 0) {
                            out.putDouble(3, role);
                        }
                        out.putInt32(2, 3);
                        out.putRaw(42, user.props().getVirtualUserProps());
                        out.putBool(82, user.isActiveDirectoryAuthorization());
                        out.putBool(52, user.isBlocked());
                    }
                } finally {
                    r.close();
                }
            } else {
                // Without a users table, the user children of the request node are reported
                // through getChildInfo, each subject to the access check below.
                Node node = MtdEngine.getNode(nodeId);
                if(node != null) {
                    double userId = this.getUserID();
                    Connector.Metabase connection = new Connector.Metabase("rq:GetAccountNodeInfo");
                    try {
                        BitSet nodeTypeFilter = new BitSet();
                        nodeTypeFilter.set(NodeType.USER);
                        Node.NodeInfoArg arg = new Node.NodeInfoArg(connection, this.security(), nodeTypeFilter, out);
                        double[] children = node.getChildren(connection, nodeTypeFilter);
                        for(double childId : children) {
                            Node childNode = MtdEngine.getNode(childId);
                            if(childNode != null) {
                                int accessMask = security().accessMask(childNode);
                                // owners always see their children, others need the view bit
                                if(childNode.getOwnerId() == userId ||
                                        !AccessMask.accessDenied(AccessMask.READ, accessMask)) {
                                    node.getChildInfo(childNode, arg);
                                }
                            }
                        }
                        connection.commit();
                    } finally {
                        connection.close();
                    }
                }
            }
            out.flush();
            sendResult(result.internalBuffer(), result.size());
		} else if ((options & GETUSERNODEINFO_OPTIONS_IDM_USER_LIST) != 0) {
            // The filtered list needs the users table; without it an empty result is sent.
            if (ut == null) {
                sendResult();
                return;
            }
            DoubleSet users = new DoubleSet();
            // selectFiltered fills users with the ids matching the deleted flag and the field
            // filters; the DoubleSet holds each id once.
            ut.selectFiltered(ssContext, users, getDeletedUsers, fieldFilter);
            for (Cursor.Double user : users) {
                out.putDouble(1, user.value);
            }
            out.flush();
            sendResult(result.internalBuffer(), result.size());
		} else if((options & GETUSERNODEINFO_OPTIONS_IDM_DELETE) != 0) {
			// Delete and undelete both call markDelete, with the flag set or cleared; with no
			// users table nothing changes, but the reply is still sent.
			if (ut != null) {
			    ut.markDelete(ssContext, this, nodeId, true);
            }
			sendResult();
		} else if((options & GETUSERNODEINFO_OPTIONS_IDM_UNDELETE) != 0) {
            if (ut != null) {
                ut.markDelete(ssContext, this, nodeId, false);
            }
			sendResult();
		} else {
			// Default branch; the node returned here is dereferenced below without a null check.
			AccountNode node = MtdEngine.getValidAccountNode(nodeId);
			// A role path is computed only when start groups were sent; role is the target group
			// id, and when it cannot be reached tag 15 is left out.
			if(calcGroups != null && calcGroups.length != 0) {
				CalcTree tree = new CalcTree();
				CalcNode calcNode = tree.calc(role, calcGroups);
				if(calcNode != null) {
					DoubleList list = new DoubleList(4);
					calcNode.getNodePath(list);
					out.putRaw(15, LittleEndian.doubleArrayToBinary(list.toArray()));
				}
			}
			// At most one group list goes under tag 34, chosen in the order effective, explicit,
			// parent; the password check runs only when none of the group bits is set.
			if((options & GETUSERNODEINFO_OPTIONS_ALL_GROUPS) != 0) {
				double[] groups = node.effectiveGroups();
				if(groups != null && groups.length > 0) {
					out.putRaw(34, LittleEndian.doubleArrayToBinary(groups));
				}
			} else if((options & GETUSERNODEINFO_OPTIONS_EXPLICIT_GROUPS) != 0) {
				double[] groups = node.explicitGroups();
				if(groups != null && groups.length > 0) {
					out.putRaw(34, LittleEndian.doubleArrayToBinary(groups));
				}
			} else if((options & GETUSERNODEINFO_OPTIONS_PARENT_GROUPS) != 0) {
				double[] groups = node.parentGroups();
				if(groups != null && groups.length > 0) {
					out.putRaw(34, LittleEndian.doubleArrayToBinary(groups));
				}
			} else if((options & GETUSERNODEINFO_OPTIONS_HAS_PASSWORD) != 0) {
				if(node.getType() == NodeType.USER) {
					UserNode user = (UserNode) node;
					// Tag 55 is written only for a user node whose checkPassword call with an
					// empty string returns false.
					if(!user.checkPassword("")) {
						out.putEmpty(55);
					}
				}
			}

			// Written for every node whatever the options: the role for user nodes, the blocked
			// flag always, and tag 66 when the node is in the trash.
			if(node.getType() == NodeType.USER) {
				UserNode user = (UserNode) node;
				out.putInt32(38, user.getRole().toInt());
			}
			out.putBool(52, node.isBlocked());
			if(node.isInTrashRecursive()) {
				out.putEmpty(66);
			}
			out.flush();
			sendResult(result.internalBuffer(), result.size());
		}
	}

	/**
	 * Merges the groups reached from parents and from roles into one set, so duplicates are
	 * dropped; null or empty arrays add nothing, and when both add nothing the result is an empty
	 * array.
	 */
	public static double[] calcEffectiveRoles(double[] parents, double[] roles) {
		DoubleSet effective = new DoubleSet();
		if(parents != null && parents.length != 0) {
			calcEffective(parents, effective);
		}
		if(roles != null && roles.length != 0) {
			calcEffective(roles, effective);
		}
		return effective.toArray();
	}

	/**
	 * Depth-first walk that adds each live group and then follows its parent and explicit groups.
	 * Checking effective before each step keeps a group from being walked twice and ends cycles.
	 * Non-group accounts are skipped along with their own groups.
	 */
	static void calcEffective(NodeHashTable nht, double[] groups, DoubleSet effective) {
		for(double g : groups) {
			if(!effective.contains(g)) {
				AccountNode p = nht.getAccount(g);
				if(p != null && !p.isInTrashRecursive()) {
					if(p instanceof GroupNode) {
						effective.add(p.getId());
						double[] accountGroups = p.parentGroups();
						calcEffective(nht, accountGroups, effective);
						accountGroups = p.explicitGroups();
						calcEffective(nht, accountGroups, effective);
					}
				}
			}
		}
	}

	/**
	 * One-level variant: adds each live group together with its effectiveGroups instead of
	 * recursing, and, unlike the recursive walk, looks up ids that are already in the set again.
	 */
	static void calcEffective(double[] groups, DoubleSet effective) {
		NodeHashTable nht = MtdEngine.getMtdCache().getNodes();
		for(double g : groups) {
			AccountNode p = nht.getAccount(g);
			if(p != null && !p.isInTrashRecursive()) {
				if(p instanceof GroupNode) {
					effective.add(g);
					double[] accountGroups = p.effectiveGroups();
					for (double e : accountGroups) {
						effective.add(e);
					}
				}
			}
		}
	}

}
