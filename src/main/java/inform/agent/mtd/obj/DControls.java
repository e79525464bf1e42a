/*
 * Holds a control's child controls as an array property, with helpers over it. They filter out the
 * component entries, copy controls from another list, accept only controls from scripts, and write
 * named controls as text with descendants first.
 */
package inform.agent.mtd.obj;

import java.util.ArrayList;
import java.util.Iterator;

public class DControls extends DArray
{
	public DControls(DProperty object, String name)
	{
		super(object, name, 66);
	}

	public boolean isDefault()
	{
		// Default only when the option check passes and the list is empty.
		return checkPropOptions(2) && properties.isEmpty();
	}

	public DProperty loadScriptArrayItem(Object obj)
	{
		// Script values that are not controls are rejected with null.
		if (checkAssignType(obj, DControl.class))
		{
			return (DControl)obj;
		}
		return null;
	}

	protected void doAssign(DItem source)
	{
		DProperty property;
		DFormControl sourceControl;
		DFormControl control;
		int[] header;

		if (checkAssignType(source, getClass()))
		{
			for (Iterator iterator = ((DControls)source).properties.iterator(); iterator.hasNext();)
			{
				property = (DProperty)iterator.next();
				if (checkAssignType(property, DFormControl.class))
				{
					sourceControl = (DFormControl)property;
					// getHeader fills ten zeroed ints, of which createDesignControl reads only the
					// first seven.
					header = new int[]{0,0,0,0,0,0,0,0,0,0};
					sourceControl.getHeader(header);
					// The new control gets this list's object as parent, and setParent adds it to
					// that control's children list, so no explicit add follows. assign then copies
					// the source's state into it.
					control = DComponents.createDesignControl(header, ((DComponent)object).getOwner(), (DControl)object);
					control.assign(sourceControl);
				}
			}
		}
	}

	/**
	 * Works in two passes. First every child control's own children are written, recursively, then
	 * the entries of this list, so descendants precede ancestors: with A containing B, B's text
	 * comes before A's. Only objects that report isTextNameStorable are written, each at level 0
	 * without a comma.
	 */
	public StringBuilder storeNamedControls(StringBuilder out)
	{
		DProperty prop;
		DObject obj;

		for (Iterator<DProperty> iterator = properties.iterator(); iterator.hasNext();)
		{
			prop = iterator.next();
			if (prop instanceof DControl)
			{
				((DControl)prop).children.storeNamedControls(out);
			}
		}
		for (Iterator<DProperty> iterator = properties.iterator(); iterator.hasNext();)
		{
			prop = iterator.next();
			if (prop instanceof DObject)
			{
				obj = (DObject)prop;
				if (obj.isTextNameStorable())
				{
					obj.storeTextContent(4, out, 0, false);
				}
			}
		}
		return out;
	}

	/**
	 * Returns a new list holding only the DComponent entries, in list order; other properties are
	 * skipped.
	 */
	public ArrayList<DComponent> getComponents()
	{
		ArrayList<DComponent> components;
		DProperty property;

		components = new ArrayList<DComponent>();
		for (Iterator iterator = properties.iterator(); iterator.hasNext();)
		{
			property = (DProperty)iterator.next();
			if (property instanceof DComponent)
			{
				components.add((DComponent)property);
			}
		}
		return components;
	}
}
