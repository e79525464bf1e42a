/*
 * Evaluates a form's DSL text section by section into a DForm and serializes that form as tagged
 * bytes. evaluateContent runs the PARAMETERS, DATAMODEL, COMPONENTS, CONTROLS and FORM regions in
 * that order, and each callback stores the JavaScript object that is then handed to the form. The
 * CLIENT SCRIPT region is taken as raw text and passed along with the form properties.
 * createTopLevelScope exposes an MtdFormLibrary to scripts, and closeTopLevelScope drops it.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ServerSideHost;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.Task;
import inform.agent.scripts.dsl.MtdFormLibrary;

import java.util.ArrayList;

import org.mozilla.javascript.ScriptableObject;

public class DslRuntimeForm extends DslRuntime
{
	public DslRuntimeForm(
			SSContext parentContext,Task parentTask,ServerSideHost ssHost,double nodeId,int nodeType,String nodeName,String dsl)
	{
		super(parentContext,parentTask,ssHost,nodeId,nodeType,nodeName,dsl);
	}

	@Override
	protected void evaluateContent() throws Exception
	{
		form=new DForm();
		// One list is passed to every section's evaluation and every create call below, so the
		// order of the sections decides what it already holds at each step.
		ArrayList<DProperty> publicIds=new ArrayList<DProperty>();
	   //evaluates PARAMETERS section
	   evaluateRegions("PARAMETERS","Параметры","PARAMETERS",publicIds,()->jsParameters=getJavaScriptObject("parameters"));
		form.createParametersJavaScriptObject(jsParameters,publicIds);
		//evaluates DATAMODEL section
		evaluateRegions("DATAMODEL","Модель данных","DATAMODEL",publicIds,()->jsDatamodel=getJavaScriptObject("datamodel"));
		form.createDatamodelJavaScriptObjects(jsDatamodel,publicIds);
	   //evaluates COMPONENTS section
		evaluateRegions("COMPONENTS","Компоненты","COMPONENTS",publicIds,()->jsComponents=getJavaScriptObject("components"));
   	form.createComponentsJavaScriptObjects(jsComponents,publicIds);
		//evaluates CONTROLS section
		evaluateRegions("CONTROLS","Контролы","CONTROLS",publicIds,()->jsControls=getJavaScriptObject("controls"));
		form.createControlsJavaScriptObjects(jsControls,publicIds);
		//evaluates FORM section
		evaluateRegions("FORM","Свойства формы","FORM",publicIds,()->jsFormProps=getJavaScriptObject("form"));
		//extracts CLIENT SCRIPT body
		String clientScript=extractRegions(dslContent,"CLIENT SCRIPT","CLIENT SCRIPT",offsets);
		// The form properties are built last, after parameters, data model, components and
		// controls have been attached to the form.
		form.createFromPropsJavaScriptObjects(jsFormProps,clientScript);
	}

	@Override
	protected DItem getObjectContent()
	{
		return form;
	}

	@Override
	protected byte[] getContent() throws Exception
	{
		ByteArrayOutputStream data=new ByteArrayOutputStream();
		// If evaluateContent has not built a form, an empty byte array is returned instead of
		// null.
		if (form!=null)
		{
		  TaggedWriter out=new TaggedWriter(data);
		  form.storeTaggedContent(out); 
		  // Flushing before toByteArray moves any buffered tagged output into data.
		  out.flush();
		}
		return data.toByteArray();
	}
	
	@Override
	protected void createTopLevelScope()
	{
		super.createTopLevelScope();
		mtdForm=new MtdFormLibrary(topLevelScope);
		// putConstProperty makes the library a read-only global under its class name, so scripts
		// cannot rebind it.
		ScriptableObject.putConstProperty(topLevelScope,mtdForm.getClassName(),mtdForm);
	}
	
	@Override
	protected void closeTopLevelScope()
	{
		super.closeTopLevelScope();
		mtdForm=null;
	}
	
	@Override
   public String getClassName()
   {
	   return "DslRuntimeForm";
   }


	/**
	 * Set by evaluateContent; the js fields keep each section's script object for the create
	 * calls.
	 */
	DForm form = null;
	Object jsParameters=null;
	Object jsDatamodel=null;
	Object jsComponents=null;
	Object jsControls=null;
	Object jsFormProps=null;
	
	private MtdFormLibrary mtdForm=null;
}
