/*
 * Form-control counterpart of DDeprecatedComponent that keeps the control constructor with its
 * bounds. Copying or loading from a script throws an InformException naming the control type.
 * Unhandled tagged content is sent to the shared DDeprecatedComponent.unhandled object, so it is
 * dropped.
 */
package inform.agent.mtd.obj;

import inform.adt.InformException;

import org.mozilla.javascript.ScriptableObject;

public class DDeprecatedControl extends DFormControl
{

	public DDeprecatedControl(int type, int id, int left, int top, int right, int bottom, int options)
    {
        super(type, id, left, top, right, bottom, options);
    }

    private void deprecate()
    {
        // The title comes from FORM_CONTROL_VALUES and FORM_CONTROL_TITLES instead of the
        // component tables.
        throw new InformException("Элемент управления " + DPropertyEnum.mapValue(type.value, FORM_CONTROL_VALUES, FORM_CONTROL_TITLES) + " устарел и теперь не поддерживается");
    }

    @Override
    protected void doAssign(DItem source)
    {
        deprecate();
    }

    @Override
    public void loadScriptContent(ScriptableObject obj)
    {
        deprecate();
    }

    /**
     * Reuses the component's shared do-nothing sink instead of keeping raw data for this control.
     */
    @Override
    public RawObject addUnhandled()
    {
        return DDeprecatedComponent.unhandled;
    }

    @Override
    public RawObject addUnhandled(int tag)
    {
        return DDeprecatedComponent.unhandled;
    }

    @Override
    public RawObject addUnhandled(int tag, byte[] data)
    {
        return DDeprecatedComponent.unhandled;
    }
}
