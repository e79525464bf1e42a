/*
 * Base type for visual components, holding a parent link, its own list of child controls, and the
 * layout, color and font attributes that DComponents loads and stores. setParent keeps the parent
 * link and the parent's children list in step, and it rebinds when color and font are storable.
 * getPublicIds walks the control tree depth first and collects the controls that have a script
 * name.
 */
package inform.agent.mtd.obj;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class DControl extends DComponent
{
	public DControl()
	{
		super(true);
		// Ties the storability of margins to alignWithMargins, which the loader sets to true when
		// it reads a margins tag.
		margins.setStorableBy(alignWithMargins, true);
	}

	public DControl parent()
	{
		return parent;
	}

	/**
	 * Does nothing when the parent is unchanged. Otherwise it removes this control from the old
	 * parent's children and adds it to the new parent's.
	 */
	public void setParent(DControl parent)
	{
		DControl oldParent;
		if (this.parent != parent)
		{
			oldParent = this.parent;
			this.parent = parent;
			if (oldParent != null)
			{
				oldParent.children.remove(this);
			}
			if (this.parent != null)
			{
				this.parent.children.add(this);
			}
			// Color and font storability is re-tied to the parentColor and parentFont flags on
			// each parent change.
			color.setStorableBy(parentColor, false);
			font.setStorableBy(parentFont, false);
		}
	}

	/**
	 * Returns a new list, so callers may change it without touching the children property.
	 */
	public ArrayList<DComponent> getChildren()
	{
		return new ArrayList<DComponent>(children.getComponents());
	}

	/**
	 * Adds a control before its descendants: with named parent A and named child B, the list gets
	 * A then B. Unnamed controls are not added, but their children are still visited.
	 */
	public void getPublicIds(ArrayList<DProperty> publicIds)
	{
		DProperty property;

		if (scriptName.isEmpty() == false)
		{
			publicIds.add(this);
		}
		for (Iterator iterator = children.properties.iterator(); iterator.hasNext();)
		{
			property = (DProperty)iterator.next();
			if (property instanceof DControl)
			{
				((DControl)property).getPublicIds(publicIds);
			}
		}
	}

	/**
	 * Kept in step with the parent's children list by setParent; null when the control has no
	 * parent.
	 */
	protected DControl parent = null;
	protected final DPropertyAction action = new DPropertyAction(this, "action");
	protected DControls children = new DControls(this, "children");
	protected final DPropertyInt x = new DPropertyInt(this, "x", 32768);
	protected final DPropertyInt y = new DPropertyInt(this, "y", 32896);
	protected final DPropertyInt width = new DPropertyInt(this, "width", 32768);
	protected final DPropertyInt height = new DPropertyInt(this, "height", 32896);
	protected final DPropertyEnum color = new DPropertyEnum(this, "color", 49154, 536870911, DColors.VALUES, DColors.NAMES);
	protected final DPropertyBool parentColor = new DPropertyBool(this, "parentColor", 4098, false);
	protected final DConstraints constraints = new DConstraints(this, "constraints");
	protected final DFont font = new DFont(this, "font");
	protected final DPropertyBool parentFont = new DPropertyBool(this, "parentFont", 4098, false);
	protected final DMargins margins = new DMargins(this, "margins");
	protected final DPropertyBool alignWithMargins = new DPropertyBool(this, "alignWithMargins", 8194, false);
	protected final DRanking ranking = new DRanking(this, "ranking");
}
