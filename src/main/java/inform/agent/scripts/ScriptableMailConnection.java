/*
 * Holds mail server settings that scripts read through the tagged getters and that Java code
 * changes through the untagged setters; all string settings start empty.
 */
package inform.agent.scripts;

import inform.common.SmartScriptableObject;

/*
 * Класс соединения с почтовым сервером
 * 
 */
public class ScriptableMailConnection extends SmartScriptableObject
{
    protected String authMechanizm = "";
    protected String host = "";
    protected String username = "";
    protected String password = "";
    /**
     * A per-connection default that setTimeout replaces, unlike the shared connectionTimeout
     * below.
     */
    protected Integer timeout = 6000000;
    /**
     * Static, so every connection shares this value and no setter changes it.
     */
    protected static final Integer connectionTimeout = 10000;
    protected String sslProtocols = "";

    ScriptableMailConnection()
    {
    }

    @PropertyTag
    public String getAuthMechanizm() {
        return authMechanizm;
    }

    public void setAuthMechanizm(String authMechanizm) {
        this.authMechanizm = authMechanizm;
    }

    @PropertyTag
    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    @PropertyTag
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @PropertyTag
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @PropertyTag
    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    @PropertyTag
    public String getSslProtocols() { return sslProtocols; }

    public void setSslProtocols(String value) { sslProtocols = value; }
 
}
