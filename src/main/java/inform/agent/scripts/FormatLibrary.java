/*
 * Publishes each FormatManager.FormatType as a constant property named after the type and holding
 * its format id. Scripts can then get formats from FormatManager by format id or by data type id.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.agent.ServerSideHost;
import inform.agent.db.types.DataType;
import inform.agent.scripts.format.Format;
import inform.agent.scripts.format.FormatManager;
import inform.common.SmartScriptableObject;

import org.mozilla.javascript.Scriptable;

public class FormatLibrary extends SmartScriptableObject {
    private final ServerSideHost ssHost;

    FormatLibrary(Scriptable scope, ServerSideHost ssHost) {
        this.ssHost = ssHost;
        this.setParentScope(scope);

        for(FormatManager.FormatType f : FormatManager.FormatType.values())
            putConstProperty(this, f.name(), f.getFormatId());
    }

    @Override
    public String getClassName() {
        return "Formats";
    }


    @FunctionTag
    public Format createFormat(int id) throws InformException{
        return FormatManager.createFormat(id,DataType.NONE, null, true);
    }

    @FunctionTag
    public Format createStdFormat(int typeId) throws InformException{
        // The number is a data type id; it is mapped through DataType.getDataTypeById before the
        // standard format for that type is looked up.
        return FormatManager.getStdFormat(DataType.getDataTypeById(typeId));
    }

}
