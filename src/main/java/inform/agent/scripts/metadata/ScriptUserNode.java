/*
 * Exposes a user metadata node to Rhino scripts as a read-only object with profile fields, role
 * checks and access-mask queries. Loading fills the fields from tagged streams. loadTag and
 * loadContentTag dispatch by tag number, nested profile records go through loadUserProps, and
 * unknown tags fall to the superclass. Group membership is gathered into implicitGroups from the
 * user's explicit groups and from the chain of user-group ancestors. containsRole and
 * getAccessMask build it on first use and reuse it afterwards. Constants and the parent group id
 * are also computed on first request and cached.
 */
package inform.agent.scripts.metadata;

import inform.adt.InformException;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.TaggedReader;
import inform.agent.db.types.ValueCaster;
import inform.agent.mtd.Acl;
import inform.agent.mtd.CalculateAccessMask;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.nodes.UserRole;
import inform.agent.scripts.Constants;

import java.io.IOException;
import java.sql.SQLException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Узел метаданных типа пользователь.
 */
public class ScriptUserNode extends ScriptAccountNode {
	/**
	 * Tag numbers inside the nested user-profile record read by loadUserProps; they are separate
	 * from the outer tag numbers handled in loadTag and loadContentTag.
	 */
	public static final int
		TAG_NODE_USER_FIO = 0x01,
		TAG_NODE_USER_SUBDIVISION = 0x02,
		TAG_NODE_USER_POST = 0x03,
		TAG_NODE_USER_PHONE = 0x04,
		TAG_NODE_USER_EMAIL = 0x05,
		TAG_NODE_USER_REGISTERNUMBER = 0x06,
		TAG_NODE_USER_UI_SCALE = 0x07;
	
	
	private static final String[] jsMethods = {"hasRole", "getAccessMaskForNode"};
	/**
	 * Each name becomes a read-only script property whose getter is found by name on this class,
	 * so "accessLevel" reads through getAccessLevel and "constants" through getConstants; a name
	 * added here needs a matching public getter.
	 */
	private static final String[] jsProperties = {"fio", "subdivision", "post", "phone", "email", "registerNumber", "constants", "accessLevel", "singleLogin", "changePasswordOnLogin", "possibleLoginCount"};
	
	/** К какому уровню доступа относится пользователь. */
	protected UserRole accessLevel = UserRole.DEFAULT;
	protected String propFio, propSubDivision, propPost, propPhone, propEmail, propRegisterNumber;
	protected double propUIScale = 1.0;
	protected boolean singleLogin = false;
	protected int possibleLoginCount = 0;
	// Не убирать инициализацию NULL-ом ! 
	protected Constants constants = null;
	protected boolean changePasswordOnLogin = false;
	
	/**
	 * Union of the groups the user belongs to, directly or through ancestors; null until
	 * updateImplicitGroups first runs, and kept from then on.
	 */
	protected DoubleSet implicitGroups;
	protected double parentGroupId;
	/**
	 * True until getParentGroupId first runs, so parentGroupId is resolved only once.
	 */
	protected boolean needInitializeParentGroupId = true;
	
	public ScriptUserNode(MetadataLibrary metadataLibrary, MetadataNodeReader metadataNode) {
		super(metadataLibrary, metadataNode);
		
		defineFunctionProperties(jsMethods, ScriptUserNode.class, 0);
		
		for (String propertyName : jsProperties)
				defineProperty(propertyName, ScriptUserNode.class, ScriptableObject.READONLY);
	}

	/* JS */
	/** Функция, проверяющая наличие заданной роли. */
	public static Object hasRole(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws IOException, InformException, SQLException {
		// A missing first argument, or one that casts to null, gives false without building group
		// data.
		Double roleId = null;
		if (args.length > 0)
			roleId = ValueCaster.toDouble(args[0]);

		if (roleId == null)
			return false;
		
		ScriptUserNode self = (ScriptUserNode)thisObj;
		
		return self.containsRole(roleId);
	}
	
	/** Возвращает эффективную (с учетом всех прав) маску доступа пользователя к заданному узлу. */
	public static Object getAccessMaskForNode(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws IOException, InformException, SQLException {
		if (args.length == 0)
			return 0;
		
		ScriptUserNode self = (ScriptUserNode)thisObj;	
		
		// The node found by this id is followed to its referenced node, which computes the mask
		// for this user; a missing node or a missing reference yields 0.
		double nodeId = ValueCaster.toDouble(args[0]);
		
		ScriptNode aNode = self.metaLib.getNode(nodeId);
		if (aNode == null)
			return 0;
		ScriptCustomNode node = aNode.getRefNode();
		if (node == null)
			return 0;
		
		return node.calculateAccessMask(self);
	}
	
	/**
	 * Рассчитывает маску доступа пользователя по заданному списку прав.
	 * @param acl
	 * @return
	 * @throws IOException
	 * @throws InformException
	 * @throws SQLException
	 */
	int getAccessMask(Acl acl) throws IOException, InformException, SQLException {
		idle();
		
		// Membership must be built before masks are collected, because implicitGroups is null
		// until then.
		updateImplicitGroups();
		
		// Собираем маску по группам к которым принадлежит пользователь.
		CalculateAccessMask masks = new CalculateAccessMask();
		// Group entries are applied first; then the user's own id together with Acl.USER_ID_ALL is
		// applied to the same accumulator.
		if (implicitGroups != null)
			acl.updateAccessMasks(masks, implicitGroups);
		
		// Добавляем права пользователю.
		double[] self = {getId(), Acl.USER_ID_ALL};
		acl.updateAccessMasks(masks, self);
		
		idle();
		
		return masks.getMask();
	}
	
	/**
	 * Возвращает уровень доступа пользователя.
	 * @return Уровень доступа пользователя.
	 */	
	@Override
	UserRole getUserRole() {
		return accessLevel;
	}
	
	public int getAccessLevel() {
		return accessLevel.toInt();
	}
	
	public boolean getSingleLogin() {
		return singleLogin;
	}
	
	public int getPossibleLoginCount() {
		return possibleLoginCount;
	}
	
	public boolean getChangePasswordOnLogin() {
		return changePasswordOnLogin;
	}
	
	@Override
	public String getClassName() {
		return "UserNode";
	}
		
	void loadUserProps(TaggedReader in) throws IOException {
	    while (in.getNextTag() != 0) {
	    	idle();
	        switch (in.getCurrentTag()) {
	        	case TAG_NODE_USER_FIO: 			propFio = in.getString(); break;
	        	case TAG_NODE_USER_SUBDIVISION: 	propSubDivision = in.getString(); break;
	        	case TAG_NODE_USER_POST: 			propPost = in.getString(); break;
	        	case TAG_NODE_USER_PHONE: 			propPhone = in.getString(); break;
	        	case TAG_NODE_USER_EMAIL: 			propEmail = in.getString(); break;
	        	case TAG_NODE_USER_REGISTERNUMBER: 	propRegisterNumber = in.getString(); break;
	        	case TAG_NODE_USER_UI_SCALE: 		propUIScale = in.getDouble(); break;
	        }
	    }
	}
	
	@Override
	void loadContentTag(int tag, TaggedReader in) throws IOException {
		idle();
		
		switch (tag) {
			case 7: 		loadUserProps(in.getStreamReader()); break;
			// Tag 35 stores the allowed login count and derives singleLogin from it: a count of 1
			// means single login, so a count of 3 gives false.
			case 35: possibleLoginCount = in.getInt(); singleLogin = possibleLoginCount == 1; break;
			// Tag 38 is accepted and ignored here rather than passed to the superclass.
			case 38: break;

			default:
				super.loadContentTag(tag, in);
		}
	}
	
	@Override
	void loadTag(int tag, TaggedReader in) throws IOException {
		idle();
		switch (tag) {
			case 100: {
				int intVal = in.getInt();
				if (intVal == 0) // При ошибочном неравенстве - не трогаем установленный до этого accessLevel.
					accessLevel = UserRole.ADMIN;
				break;
			}
			// Tag 106 sets ADMIN unconditionally and reads no value.
			case 106: accessLevel = UserRole.ADMIN; break;
			case 108: {
				int intVal = in.getInt();
				// Tag 108 replaces the level with the role mapped from the stored number; the
				// assert expects every stored number to map to a role.
				accessLevel = UserRole.get(intVal);
				assert (accessLevel != null);
				break;
			}
			case 109: 		loadUserProps(in.getStreamReader()); break;
			// Tag 116 reconciles the flag with possibleLoginCount. With a count of 0, a true flag
			// sets the count to 1. With a nonzero count already loaded by content tag 35, the flag
			// is overwritten by count == 1, so a count of 2 forces singleLogin to false.
			case 116: singleLogin = in.getBoolean(); if (possibleLoginCount == 0) {if (singleLogin) possibleLoginCount = 1;} else singleLogin = possibleLoginCount == 1; break;
			case 117: changePasswordOnLogin = in.getBoolean(); break;
		
			default:
				super.loadTag(tag, in);
		}
	}
	
	/**
	 * Fills implicitGroups once; later calls return at once and reuse the same set.
	 */
	private void updateImplicitGroups() throws IOException, InformException, SQLException {
		idle();
		
		if (implicitGroups != null)
			return;
		
		implicitGroups = new DoubleSet();
		
    	// Добавляем группы явно указанные для пользователя.
    	if (groups != null) {
    		// Each explicit group id is resolved; ids that resolve to other node types or to
    		// nothing are skipped, since instanceof is false for null.
    		for (double g: groups) {
    			idle();
    			
    			ScriptNode node = metaLib.getNode(g);
    			// Обрабатываем только группы пользователей.
    			if (node instanceof ScriptUserGroupNode) {
	    			ScriptUserGroupNode group = (ScriptUserGroupNode)node;
	    			// Обрабатываем как неявные для пользователя, т.к. они были явно указаны для пользователя.
	    			group.updateImplicitGroups(implicitGroups);
    			}
    		}
    	}
    	
    	// Добавляем группы, найденные вверх по дереву.
    	for (ScriptNode node = getParent(); node != null; node = node.getParent()) {
    		
    		idle();
    		
    		// The upward walk stops at the first ancestor that is not a user group, so groups
    		// above any non-group ancestor are not collected.
    		if (!(node instanceof ScriptUserGroupNode))
    			break;

			ScriptUserGroupNode group = (ScriptUserGroupNode)node;
			// Обрабатываем как неявные для пользователя.
			group.updateImplicitGroups(implicitGroups);
    	}
	}
	
	/**
	 * Builds membership on the first call, then tests the role id against the cached set.
	 */
	boolean containsRole(double roleId) throws IOException, InformException, SQLException {
		idle();
		
		updateImplicitGroups();
		
		return implicitGroups.contains(roleId);
	}
	
	double getParentGroupId() {
		if (needInitializeParentGroupId) {
			// The flag is cleared before the parent lookup; if the lookup throws, later calls
			// return the field's default of 0 without retrying.
			needInitializeParentGroupId = false;
			ScriptNode node = null;
			try {
				node = getParent();
			} catch (IOException e) {
				throw InformException.wrap(e);
			} catch (SQLException e) {
				throw InformException.wrap(e);
			}
			// Only a user-group parent counts; any other parent, or none, gives 0.
			if (node instanceof ScriptUserGroupNode)
				parentGroupId = ((ScriptUserGroupNode)node).getId();
			else
				parentGroupId = 0;
		}
		return parentGroupId;
	}
	
	public String getFio() {
		return propFio;
	}
	
	public String getSubdivision() {
		return propSubDivision;
	}
	
	public String getPost() {
		return propPost;
	}
	
	public String getPhone() {
		return propPhone;
	}
	
	public String getEmail() {
		return propEmail;
	}
	
	public String getRegisterNumber() {
		return propRegisterNumber;
	}
	
	public Constants getConstants() throws InformException, IOException {
		idle();
		
		// Built once from the user id, the parent group id, the global constants content and this
		// node's own constants content, then scoped under this node for scripts.
		if (constants == null) {
    		constants = new Constants(getId());
    		constants.loadFromUser(getParentGroupId(), metaLib.getGlobalConstantsContent(), constantsContent);
    		constants.setParentScope(this);
    	}
		
		idle();
    	
    	return constants;
	}
	
	@Override
	public void save() throws Exception {
		// Saving is refused only when constants were created through getConstants and then
		// modified; untouched or never-loaded constants let the superclass save proceed.
		if ((constants != null) && constants.isModified()) {
			throw new InformException("Изменение констант узла типа пользователь не поддерживается");
		}
		super.save();
	}	
}
