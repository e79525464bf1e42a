/*
 * Exposes the namespace declarations of one SOAP element as script properties that map a prefix to
 * a URI. The constructor copies the declarations present at that moment as constant properties.
 * Later writes and deletes through the script object change both the element and the property.
 */
package inform.agent.scripts.soap;

import inform.common.SmartScriptableObject;

import jakarta.xml.soap.SOAPElement;
import jakarta.xml.soap.SOAPException;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mozilla.javascript.Scriptable;

public class SoapNamespaces extends SmartScriptableObject {

    private final SOAPElement element;

    public SoapNamespaces(Scriptable scope, SOAPElement element) {
        setParentScope(scope);
        this.element = element;
        Iterator<String> iterator = element.getNamespacePrefixes();
        while (iterator.hasNext()) {
            String n = iterator.next();
            putConstProperty(this, n, element.getNamespaceURI(n));
        }
    }

    @Override
    public void put(String name, Scriptable start, Object value) {
        try {
            // The value must be a String, or the cast throws. If the element rejects the
            // declaration, the error is only logged and the property is still set, so the script
            // object and the element can then disagree.
            element.addNamespaceDeclaration(name, (String)value);
        } catch (SOAPException ex) {
            Logger.getLogger(SoapNamespaces.class.getName()).log(Level.SEVERE, null, ex);
        }
        super.put(name, start, value);
    }

    @Override
    public void delete(String name) {
        // The declaration is removed from the element before the script property, so both views
        // drop the prefix together.
        element.removeNamespaceDeclaration(name);
        super.delete(name);
    }
}
