/*
 * Holds the identifiers that tag a generated query: table, search, owner and user ids as doubles,
 * an integer uid and a script name. Each value is a plain field with a getter and setter, and
 * stays zero or null until set.
 */
package inform.agent.db;

public class GeneratedSqlInfo {
	private double tableId = 0;//ID таблицы.
	private double searchId =0;//Идентификатор поиска.
	private int uid =0;//Уникальный идентификатор.
	private double ownerId = 0;//ID владельца.
	private double userId = 0;//ID пользователя.
	private String scriptName = null;//Имя скрипта.
	public String getScriptName() {
		return scriptName;
	}

	public double getSearchId() {
		return searchId;
	}

	public double getTableId() {
		return tableId;
	}

	public int getUid() {
		return uid;
	}

	public double getOwnerId() {
		return ownerId;
	}

	public double getUserId() {
		return userId;
	}

 	public void setScriptName(String scriptName) {
		this.scriptName = scriptName;
	}

	public void setSearchId(double searchId) {
		this.searchId = searchId;
	}

	public void setTableId(double tableId) {
		this.tableId = tableId;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public void setOwnerId(double ownerId) {
		this.ownerId = ownerId;
	}

	public void setUserId(double userId) {
		this.userId = userId;
	}
}
