/*
 * Wraps a SAAJ Name so scripts can read its local name, prefix, namespace URI and qualified name
 * as properties. Every getter delegates straight to the wrapped Name, and nothing here changes it.
 */
package inform.agent.scripts.soap;

import inform.common.SmartScriptableObject;

import jakarta.xml.soap.Name;

import org.mozilla.javascript.Scriptable;

public class SoapName extends SmartScriptableObject {
    
    protected final Name name;
    
    public SoapName(Scriptable scope, Name name) {
        setParentScope(scope);
        this.name = name;
    }
    
    @PropertyTag
    public String getLocalName() {
        return name.getLocalName();
    }
    
    @PropertyTag
    public String getPrefix() {
        return name.getPrefix();
    }
    
    @PropertyTag
    public String getUri() {
        return name.getURI();
    }
    
    @PropertyTag
    public String getQualifiedName() {
        return name.getQualifiedName();
    }
}
