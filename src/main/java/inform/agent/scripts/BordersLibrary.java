package inform.agent.scripts;

import inform.agent.ServerSideHost;
import inform.agent.web.forms.WebBorders;
import inform.common.SmartScriptableObject;

import org.mozilla.javascript.Scriptable;

/**
 * Script-visible object holding the border style constants; each is a read-only property, so
 * scripts cannot reassign a style value.
 */
public class BordersLibrary extends SmartScriptableObject
	{

private	final ServerSideHost ssHost;

BordersLibrary (final Scriptable scope, final ServerSideHost ssHost)
	{
	super ();
	this.ssHost = ssHost;
	setParentScope (scope);
	// Border styles of forms (NONE, DOTTED, THIN, MEDIUM, THICK, DOUBLE) under their stored value,
	// the style's ordinal, as WebBorders reads it.
	for (final WebBorders.Border.Style e: WebBorders.Border.Style.values ()) putConstProperty (this, e.name (), e.ordinal ());
	}

/*
 *	Object
*/

@Override public String getClassName ()
	{
	// Scripts see this library under the class name Borders.
	return "Borders";
	}

	}
