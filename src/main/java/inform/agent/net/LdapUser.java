/*
 * Looks up a login on the LDAP server configured in Ini and turns the result into a local user
 * account. queryUserInfo binds with the service credentials and finds the user's group names and
 * attributes. It checks that the user belongs to the required group, then adds the template,
 * module and period settings decoded from the server descriptor's tagged ldap data, returning
 * everything as an Info. createUserNode uses that Info to insert a user copied from a template
 * record. updateUserNode later extends the user's end date and runs the configured server script,
 * passing the user's groups and attributes as JSON. All methods are static and keep no state
 * between calls.
 */
package inform.agent.net;

import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.CoreConsts;
import inform.agent.Ini;
import inform.agent.ServerSideHost;
import inform.agent.db.utils.SqlParameter;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.UsersTable;
import inform.agent.mtd.nodes.ServerNode;
import inform.agent.mtd.nodes.UserNode;
import inform.agent.mtd.nodes.VirtualUser;
import inform.agent.scripts.AdminNotifier;
import inform.agent.scripts.ServerScriptExecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class LdapUser
{
	private static final String[] FORCE_PROP_NAMES = {"displayName"};

	/**
	 * One LDAP attribute of the user entry: its name and all the string values the SDK returned
	 * for it.
	 */
	public static class Property
	{
		public final String name;
		public final ArrayList<String> value;

		public Property(String name, ArrayList<String> value)
		{
			this.name = name;
			this.value = value;
		}
	}

	/**
	 * Everything queryUserInfo learns about a login. groups holds bare group names, each the first
	 * value of a group DN's leftmost RDN. The four fields after groups come from the server
	 * descriptor, not from LDAP, and stay 0 or null when the descriptor has no such tag.
	 */
	public static class Info
	{
		public final String userName;
		public final ArrayList<Property> properties;
		public final ArrayList<String> groups;
		public final double tempalteId;
		public final double moduleId;
		public final String moduleParam;
		public final double actualPeriod;

		public Info(String userName, ArrayList<Property> properties, ArrayList<String> groups, double tempalteId, double moduleId, String moduleParam, double actualPeriod)
		{
			this.userName = userName;
			this.properties = properties;
			this.groups = groups;
			this.tempalteId = tempalteId;
			this.moduleId = moduleId;
			this.moduleParam = moduleParam;
			this.actualPeriod = actualPeriod;
		}
	}

	/**
	 * LDAP counts as configured only when host, bind DN and bind password are all non-void; base
	 * DN and attribute names are not checked here.
	 */
	public static boolean isValidLDAP()
	{
		return !Strings.isVoid(Ini.ldapHost) && !Strings.isVoid(Ini.ldapAuthDN) && !Strings.isVoid(Ini.ldapAuthPassword);
	}

	public static boolean useLDAP(ServerNode.Descriptor descriptor)
	{
		return descriptor.useLDAP && isValidLDAP();
	}

	/**
	 * The Ini settings are tested first, so the server node descriptor is fetched only when they
	 * are complete.
	 */
	public static boolean useLDAP()
	{
		return isValidLDAP() && useLDAP(MtdEngine.serverNode().descriptor());
	}

	/**
	 * Opens up to two connections on port 389, the plain LDAP port, and binds each with the
	 * service account. Every failure ends in an InformException: those raised here pass through
	 * unchanged and any other exception is wrapped, so callers only need to catch one type.
	 */
	public static Info queryUserInfo(String login, ServerNode.Descriptor descriptor)
	{
		try
		{
			ArrayList<String> groups = null;
			// With ldapQueryGroups set, groups are found by searching for entries whose
			// ldapGroupsAttr equals the login, instead of reading them from the user entry.
			if (Ini.ldapQueryGroups)
			{
				try (final LDAPConnection connection = new LDAPConnection())
				{
					connection.connect(Ini.ldapHost, 389);

					final BindResult bindRes = connection.bind(Ini.ldapAuthDN, Ini.ldapAuthPassword);
					if (bindRes.getResultCode() != ResultCode.SUCCESS)
						throw new InformException("Ошибка подключения к LDAP серверу " + Ini.ldapHost).detail(bindRes.toString());

					Filter filter = Filter.createEqualityFilter(Ini.ldapGroupsAttr, login);
					SearchResult searchResult = connection.search(Ini.ldapBaseDN, SearchScope.SUB, filter);
					final List<SearchResultEntry> searchResultEntries = searchResult.getSearchEntries();
					// Finding no matching entry is an error, whereas matches whose DN yields no
					// RDN value only lead to the error log below.
					if (searchResultEntries.isEmpty())
						throw new InformException("Не найден список групп пользователя " + login + " на LDAP сервере " + Ini.ldapHost);
					groups = new ArrayList<>(searchResultEntries.size());
					for (SearchResultEntry entry : searchResultEntries)
					{
						String groupDN = entry.getDN();
						DN dn = new DN(groupDN);
						// Only the first value of the leftmost RDN is kept, e.g. the DN
						// cn=Admins,ou=Groups gives Admins.
						RDN rdn = dn.getRDN();
						if (rdn != null)
						{
							String[] values = rdn.getAttributeValues();
							if (values != null && values.length != 0)
								groups.add(values[0]);
						}
					}
					if (groups.isEmpty())
						Core.logger.error("Не найдено RDN, searchResult Count: {}", searchResultEntries.size());
				}
			}

			try (final LDAPConnection connection = new LDAPConnection())
			{
				connection.connect(Ini.ldapHost, 389);

				final BindResult bindRes = connection.bind(Ini.ldapAuthDN, Ini.ldapAuthPassword);
				if (bindRes.getResultCode() != ResultCode.SUCCESS)
					throw new InformException("Ошибка подключения к LDAP серверу " + Ini.ldapHost).detail(bindRes.toString());

				Filter filter = Filter.createEqualityFilter(Ini.ldapUserAttr, login);
				SearchResult searchResult = connection.search(Ini.ldapBaseDN, SearchScope.SUB, filter);
				final List<SearchResultEntry> searchResultEntries = searchResult.getSearchEntries();
				// Both zero and several matches fail, so an ambiguous login is never mapped to one
				// of several entries.
				if (searchResultEntries.size() != 1)
					throw new InformException("Не найден пользователь " + login + " на LDAP сервере " + Ini.ldapHost).detail("Количество найденных LDAP элементов " + searchResultEntries.size());

				SearchResultEntry entry = searchResultEntries.get(0);
				String userDN = entry.getDN();

				// The entry is read again by its DN; the search result above is used only to
				// locate it.
				entry = connection.getEntry(userDN);

				if (entry == null)
					throw new InformException("Не найдено описание пользователя " + login + " на LDAP сервере " + Ini.ldapHost);

				// Fallback when groups were not searched: the user entry's ldapGroupsAttr is read
				// as a list of group DNs and reduced to names the same way. A missing attribute is
				// an error here, while an empty list from the search is only logged.
				if (groups == null)
				{
					String[] groupDNs = entry.getAttributeValues(Ini.ldapGroupsAttr);
					if (groupDNs == null)
						throw new InformException("Не найден список групп пользователя " + login + " на LDAP сервере " + Ini.ldapHost);
					groups = new ArrayList<>(groupDNs.length);
					for (String groupDN : groupDNs)
					{
						DN dn = new DN(groupDN);
						RDN rdn = dn.getRDN();
						if (rdn != null)
						{
							String[] values = rdn.getAttributeValues();
							if (values != null && values.length != 0)
								groups.add(values[0]);
						}
					}
				}

				// With a required group configured, the comparison ignores case, and a user
				// outside the group is reported as not found, with the reason in the detail.
				if (!Strings.isVoid(Ini.ldapGroup))
				{
					boolean absent = true;
					for (String group : groups)
					{
						if (Ini.ldapGroup.equalsIgnoreCase(group))
						{
							absent = false;
							break;
						}
					}
					if (absent)
						throw new InformException("Не найден пользователь " + login + " на LDAP сервере " + Ini.ldapHost)
								.detail("Пользователь не входит в группу " + Ini.ldapGroup);
				}

				final Collection<Attribute> attributes = entry.getAttributes();
				ArrayList<Property> properties = new ArrayList<>(attributes.size());
				for (Attribute attr : attributes)
				{
					String attrName = attr.getName();
					String[] attValues = attr.getValues();
					if (attValues != null)
					{
						ArrayList<String> values = new ArrayList<>(attValues.length);
						Collections.addAll(values, attValues);
						// values containing NUL characters are treated as binary and skipped
						boolean skipProp = false;
						for (String v : values)
						{
							// indexOf(0) looks for the char U+0000; a single such value drops the
							// whole attribute, along with all its other values.
							if (v.indexOf(0) >= 0)
							{
								skipProp = true;
								break;
							}
						}
						if (!skipProp)
							properties.add(new Property(attrName, values));
					}
				}
				
                // Defaults for tags the descriptor lacks; a moduleId of 0 later means no script
                // runs, and an actualPeriod of 0 means no end date is set.
                double tempalteId = 0;
                double moduleId = 0;
                String moduleParam = null;
                double actualPeriod = 0;

                // Tags 2 to 5 fill the template id, module id, module parameter and period; other
                // tags are ignored, and a repeated tag keeps its last value.
                TaggedReader in = new TaggedReader(descriptor.ldap);
                while (in.next())
                {
                    switch (in.getCurrentTag())
                    {
                        case 2:
                            tempalteId = in.getDouble();
                            break;
                        case 3:
                            moduleId = in.getNodeID();
                            break;
                        case 4:
                            moduleParam = in.getString();
                            break;
                        case 5:
                            actualPeriod = in.getDouble();
                            break;
                        default:
                    }
                }

				return new Info(login, properties, groups, tempalteId, moduleId, moduleParam, actualPeriod);
			}

		}
		catch (InformException e) { throw e; }
		catch (Exception e) { throw InformException.wrap(e); }
	}

	/**
	 * Inserts a new user copied from template record tempalteId and returns it as VirtualUser
	 * loads it. The template's parameters are changed in place before the insert: id 4 becomes
	 * false, id 20 true, and id 21 the current time plus actualPeriod, or null when the period is
	 * not positive. The value of id 2 is kept as the role id. If the record is missing, props
	 * stays null and the user is inserted with role 0 and null parameters.
	 */
	public static UserNode createUserNode(Info ldapInfo, ServerNode.Descriptor serverNodeDescriptor) throws Exception
	{
		double roleId = 0;
		UsersTable usersTable = new UsersTable(serverNodeDescriptor);
		SqlParameter[] props = usersTable.selectByRecordId(null, ldapInfo.tempalteId);

        if (props != null)
        {
	        for (SqlParameter prop : props)
            {
                if(null != prop)
                {
                    switch (prop.getId())
                    {
                        case 4:
                        {
                            prop.setBoolean(false);
                            break;
                        }
                        case 20:
                        {
                            prop.setBoolean(true);
                            break;
                        }
                        case 21:
                        {
                            if (ldapInfo.actualPeriod > 0)
                                prop.setDateTime(DateTime.currentDateTime() + ldapInfo.actualPeriod);
                            else
                                prop.setNull();
                            break;
                        }
                        case 2:
                        {
                            roleId = prop.getDouble();
                            break;
                        }
                    }
                }
            }
        }
		
		// The id comes from Core.generateId, and this method does not look up an existing user, so
		// callers must ensure the login has none yet.
		final double userId = Core.generateId();
		usersTable.insertUserEx(null, new AdminNotifier.SSHost(CoreConsts.SERVER_NODE_ID, CoreConsts.SERVER_NODE_ID), userId, ldapInfo.userName, roleId, props);
		return VirtualUser.getUser(userId);
	}

	/**
	 * Called for an existing user. It extends the user's server-managed end date when
	 * needUpdateEndDate is set and the period is positive, then runs module moduleId when that is
	 * non-zero. Both steps act as the server node through one SSHost, which is created only if a
	 * step needs it.
	 */
	public static void updateUserNode(double userId, Info ldapInfo, ServerNode.Descriptor serverNodeDescriptor, boolean needUpdateEndDate) throws Exception
	{
		ServerSideHost ssHost = null;
		if (needUpdateEndDate && ldapInfo.actualPeriod > 0)
		{
			ssHost = new AdminNotifier.SSHost(CoreConsts.SERVER_NODE_ID, CoreConsts.SERVER_NODE_ID);
			UsersTable usersTable = new UsersTable(serverNodeDescriptor);
			usersTable.updateServerManagedEndDate(null, ssHost, userId, DateTime.currentDateTime() + ldapInfo.actualPeriod);	
		}
		
		if (ldapInfo.moduleId != 0)
		{
			if (ssHost == null)
				ssHost = new AdminNotifier.SSHost(CoreConsts.SERVER_NODE_ID, CoreConsts.SERVER_NODE_ID);
			
			byte[] parameters = null;
			// Without a module parameter, the script runs with null parameters and no JSON is
			// built.
			if (!Strings.isVoid(ldapInfo.moduleParam))
			{
				// Builds {"userID":...,"userName":...,"groups":[...],"attributes":{name:[values]}}
				// by hand, with every value written by Strings.toJSON. Each comma holder starts as
				// a space, so the first item gets a blank instead of a separator, e.g. groups A
				// and B give [ A,B]. The user id is first turned into text by NumberConverter.
				StringBuilder json = new StringBuilder();
				json.append("{\"userID\":");
				Strings.toJSON(NumberConverter.doubleToString(userId), json).append(',').append("\"userName\":");
				Strings.toJSON(ldapInfo.userName, json).append(',').append("\"groups\":[");
				char groupComma = ' ';
				for (String group : ldapInfo.groups)
				{
					json.append(groupComma);
					Strings.toJSON(group, json);
					groupComma = ',';
				}  
				json.append("],\"attributes\":{");
				char propComma = ' ';
				for (Property prop : ldapInfo.properties)
				{
					json.append(propComma);
					Strings.toJSON(prop.name, json).append(":[");
					char valueComma = ' ';
					for (String value : prop.value)
					{
						json.append(valueComma);
						Strings.toJSON(value, json);
						valueComma = ',';
					}
					json.append("]");
					propComma = ',';
				}
				json.append("}}");
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				TaggedWriter out = new TaggedWriter(data);
				// Tag 14 carries the module parameter and tag 6 the JSON; the writer and the
				// stream are both flushed before the bytes are taken.
				out.putString(14, ldapInfo.moduleParam);
				out.putString(6, json.toString());
				out.flush();
				data.flush();
				parameters = data.toByteArray();
			}
			try
			{
				// Any Throwable from the script, errors included, is rethrown through
				// InformException.wrap.
				ServerScriptExecutor.execute(null, 0, ldapInfo.moduleId, parameters, ssHost);
			}
			catch (Throwable e)
			{
				throw InformException.wrap(e);
			}
		}	
	}
}
