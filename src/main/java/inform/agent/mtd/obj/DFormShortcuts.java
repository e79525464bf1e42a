/*
 * Holds an array of DFormShortcut items. Every item it creates, whether parsed from a script
 * value, copied in doAssign or made as a default, is owned by this array.
 */
package inform.agent.mtd.obj;

public class DFormShortcuts extends DArray
{
    public DFormShortcuts(DProperty owner, String name)
    {
        super(owner, name, 2);
    }

    @Override
    public DProperty loadScriptArrayItem(Object obj)
    {
        DFormShortcut button = new DFormShortcut(this);

        button.loadScriptValue(obj);

        return button;
    }

	@Override
    protected void doAssign(DItem source)
	{
		// Copies only when the source is the same array type. Each source shortcut is assigned
		// into a freshly built item, so the two arrays never share item objects. Elements that
		// fail the DFormShortcut check are skipped.
		if(checkAssignType(source, getClass()))
		{
			for(DProperty sourceProperty:((DFormShortcuts)source).properties)
			{
				if(checkAssignType(sourceProperty, DFormShortcut.class))
				{
					DFormShortcut sourceItem = (DFormShortcut)sourceProperty;
					DFormShortcut item = new DFormShortcut(this);

					item.assign(sourceItem);

					properties.add(item);
				}
			}
		}
	}

	@Override
    public DProperty getDefaultArrayItem()
    {
		return new DFormShortcut(this);
    }
}
