/*
 * Holds the per-signature results that CryptoXmlSignature.verify fills in, and exposes them to
 * scripts as an array of signers and an overall ok flag.
 */
package inform.agent.scripts.crypto;

import inform.common.SmartScriptableObject;

import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class XmlVerifyResults extends SmartScriptableObject {

    //
    // Список проверенных записей
    //
    final List<XmlVerifyValue> list = new ArrayList<XmlVerifyValue>();

    public XmlVerifyResults(Scriptable scope) {
        setParentScope(scope);
    }

    @Override
    public String getClassName() {
        return "XmlVerifyValues";
    }

    //
    // Результаты проверки всех найденных подписей
    //
    @PropertyTag
    public Object getSigners() throws KeyStoreException {
        // Copies the list into a new array on every read before converting it for the script, so
        // changes to that array do not touch the list.
        return Context.javaToJS(list.toArray(), this);
    }

    //
    // true, если найдена хотя бы одна подпись и все подписи верны
    //
    @PropertyTag
    public boolean getOk() {
        for (XmlVerifyValue v : list) {
            if (!v.status) return false;
        }
        // Example: statuses true then false return false inside the loop; an empty list gives
        // false, and all true gives true.
        return list.size() > 0;
    }
}
