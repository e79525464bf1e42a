/*
 * Publishes every HorizontalAlign and VerticalAlign constant to scripts as a read-only property
 * named after the enum constant and holding its value.
 */
package inform.agent.scripts;

import inform.agent.ServerSideHost;
import inform.agent.web.utils.HorizontalAlign;
import inform.agent.web.utils.VerticalAlign;
import inform.common.SmartScriptableObject;

import org.mozilla.javascript.Scriptable;

public class AlignsLibrary extends SmartScriptableObject
	{

private	final ServerSideHost ssHost;

AlignsLibrary (final Scriptable scope, final ServerSideHost ssHost)
	{
	super ();
	this.ssHost = ssHost;
	setParentScope (scope);
	for (final HorizontalAlign e: HorizontalAlign.values ()) putConstProperty (this, e.name (), e.value ());
	for (final VerticalAlign e: VerticalAlign.values ()) putConstProperty (this, e.name (), e.value ());
	}

/*
 *	Object
*/

@Override public String getClassName ()
	{
	// Scripts see this object under the class name "Aligns".
	return "Aligns";
	}

	}
