/*
 * Loads a visual form from a metadata node's tagged content and renders it as an HTML page, or as
 * an inline fragment, together with a generated JavaScript function that builds the client
 * datamodel and components. load fills the fields through loadTag. createTaskArg and createTask
 * prepare a per-render Task that, when a server script exists, creates server-side components and
 * binds names into its script scope. generate runs that server script, walks components and
 * controls with Requirer to collect CSS/JS modules and script names, and then emits headers, body,
 * the require call, the datamodel, the form-script wrapper, toolbar buttons and, for full pages, a
 * document-ready bootstrap. NodeData separately caches data derived from a node by its
 * modification time.
 */
package inform.agent.web.forms;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.collections.IntegerHash;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.scripts.AbstractScriptableTask;
import inform.agent.scripts.ComponentsFactory;
import inform.agent.scripts.Constants;
import inform.agent.scripts.Datasource;
import inform.agent.scripts.Parameter;
import inform.agent.scripts.ParametersList;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.ScriptableHost;
import inform.agent.scripts.ServerSideComponent;
import inform.agent.web.JSON;
import inform.agent.web.Session;
import inform.agent.web.forms.components.WebComponent;
import inform.agent.web.forms.components.WebComponentContainer;
import inform.agent.web.forms.components.WebDatasource;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

/**
 * Класс визуальной формы
 */
@JSRequire({"css!WebForm", "WebButton"})
public class WebForm extends WebComponentContainer
{
	// Tags that loadTag recognises in the node content stream; any other tag is passed to the
	// container's own loadTag.
	private static final int TAG_WEB_FORM_SCRIPT = 0xB;
	private static final int TAG_WEB_COMPONENTS = 0xC;
	private static final int TAG_WEB_ON_INITILIZE = 0xD;
	private static final int TAG_WEB_BAND = 0xE;
	private static final int TAG_WEB_FORM_SERVER_SCRIPT = 0x11;
	private static final int TAG_WEB_FORM_ICON = 0x12;

	private final BasicNode node;

	// Builds the form around the node and reads all of its content tags, so the returned form is
	// fully loaded.
	public static WebForm load( BasicNode node ) throws IOException
	{
		WebForm f = new WebForm(node);
		f.load( new TaggedReader( node.getContent() ) );
		return f;
	}

	// Caches a value derived from a node and re-reads it only when the node's content modification
	// time is later than the last time seen. Example: with time 0, a node time of 100 triggers
	// read and stores 100; a second fetch with 100 returns the cached value without reading.
	public static abstract class NodeData<T, E extends Exception>
	{
		public final double id;
		private T data;
		private long time;

		public NodeData( double nodeId )
		{
			id = nodeId;
		}

		public T fetch() throws E
		{
			Node n = MtdEngine.getNode( id );
			if ( n == null )
			{
				data = null;
				return null;
			}
			long mt = n.getModificationContentTime();
			if ( mt > time )
			{
				data = read( n );
				time = mt;
			}

			return data;
		}

		protected abstract T read( Node n ) throws E;
	}

	// Server-side script scope for one render of a form: it owns the script context, the form's
	// components and controls as named properties, and the locator exposed to the script.
	public static class Task extends AbstractScriptableTask
	{
		public static class Arg
		{
			public final Constants constants;
			public final ParametersList parameters;

			public Arg( Constants constants, ParametersList parameters )
			{
				this.constants = constants;
				this.parameters = parameters;
			}
		}

		/**
		 * Exposed to the server script as "locator"; each call records a Step, and generate later
		 * emits all steps as this._locates in the client datamodel.
		 */
		@SuppressWarnings("serial")
		private static class Locator extends SmartScriptableObject
		{
			static class Step
			{
				final int dsid;
				final int[] fields;
				final Object[] values;
				Step( int dsid, int[] fields, Object[] values )
				{
					this.dsid = dsid;
					this.fields = fields;
					this.values = values;
				}
				static int[] fids( int... arr )
				{
					return arr;
				}
				static Object[] vals( Object... arr )
				{
					return arr;
				}
			}

			final Collection<Step> steps = new ArrayList<Step>();

			@FunctionTag
			public Locator locateById( Datasource ds, double rid )
			{
				// Records a single-field step using field id -1 and the given value, then returns
				// this so calls can be chained from script.
				steps.add( new Step( ds.getId(), Step.fids( -1 ), Step.vals( rid ) ) );
				return this;
			}
		}

		/**
		 * Shared across all tasks, so each Task receives a distinct, increasing generationId
		 * starting at 1.
		 */
		private static final AtomicInteger ID_GEN = new AtomicInteger();

		private final SSContext ssContext = new SSContext.DefaultContext();
		private final WebForm form;
		private final Locator locator;

		public final int generationId = ID_GEN.incrementAndGet();
		public final Session.User user;
		public final boolean inline;
		public final String root;

		private Task( final Arg arg, ServerSideHost ssHost, WebForm form, Session.User user,
			boolean inline, String root ) throws IOException
		{
			// The host gets this task as its top-level scope and the form's constants before
			// anything else is bound, so components created below see the right scope.
			super( form.node, null, ssHost, arg.parameters, arg.constants, null );
			( (ScriptableHost) ssHost ).setTopLevelScope( this );
			( (ScriptableHost) ssHost ).setConstants( arg.constants );
			this.form = form;
			this.user = user;
			this.inline = inline;
			this.root = root;
			// Without a server script no components or names are bound and locator stays null;
			// generate checks for that null before emitting locate steps.
			if ( form.scriptS == null )
			{
				locator = null;
				return;
			}

			putConstProperty( this, "locator", locator = new Locator() );

			if ( form.componentsData != null )
			{
				TaggedReader reader = new TaggedReader( form.componentsData );

				// Only entries with tag 2 in the stored components stream become server-side
				// components; each non-null one is parented to this scope and published under its
				// name as a constant property.
				while ( reader.next() )
				{
					if ( reader.getCurrentTag() == 2 )
					{
						ServerSideComponent c = ComponentsFactory.readAndCreateComponent( ssContext, this, this, reader );

						if ( c != null )
						{
							c.setParentScope( this );
							components.add( c );
							putConstProperty( this, c.getName(), c );
						}
					}
				}

				// Called once after every component has been added, so components can refer to one
				// another.
				components.afterLoad();
			}

			// Every control in the band, nested ones included, becomes a constant property under
			// its name, so server script can address it directly.
			walkControls( form.band, new Visitor<WebControl, IOException>()
			{
				@Override
				public void visit( WebControl o ) throws RuntimeException
				{
					putConstProperty( Task.this, o.name(), o );
				}
			} );
		}

		private void execute()
		{
			try
			{
				execute(
					new ExecuteAction<Void>()
					{
						@Override
						public Void execute( Context context ) throws Exception
						{
							context.evaluateString( Task.this, form.scriptS, form.node.toLogString(), 1, null );
							if ( form.onInitialize != null )
								ScriptableObject.callMethod( context, Task.this, form.onInitialize, Context.emptyArgs );
							return null;
						}
					} );
			}
			catch ( Exception e )
			{
				throw InformException.wrap( e );
			}
		}

	}

	// Layout tree of controls; filled from TAG_WEB_BAND and walked by both Task and generate.
	private final WebBand band = new WebBand();
	// Raw tagged parameter block, kept so each task and each scan can load a fresh ParametersList.
	private byte[] parameters;
	// Raw components stream, kept so every Task can re-create its server-side components from it.
	private byte[] componentsData;
	private String script;
	private String scriptS;
	private String onInitialize;
	// Zero means no icon was stored, in which case generate falls back to its default icon number.
	private int icon;

	public WebForm( BasicNode node )
	{
		super( 0, null, true );
		this.node = node;
	}

	@Override
	public double getOwnerId()
	{
		// Returns 0 when the form has no node.
		return node != null ? node.getId() : 0;
	}

	@Override
	protected void loadTag( TaggedReader reader ) throws IOException
	{
		switch ( reader.getCurrentTag() )
		{
			case TAG_WEB_COMPONENTS:
				// The components stream is both kept raw for Task and parsed immediately by the
				// container, so browser-side components exist before any task is created.
				componentsData = reader.getSubStreamData();
				super.load( new TaggedReader( componentsData ) );
				break;
			case TAG_WEB_FORM_SCRIPT:
				script = reader.getString();
				break;
			case TAG_WEB_FORM_SERVER_SCRIPT:
				this.scriptS = reader.getString();
				break;
			case TAG_WEB_ON_INITILIZE:
				onInitialize = reader.getAnsi();
				break;
			case TAG_WEB_BAND:
				band.load( reader.getSubStreamReader() );
				break;
			case TAG_WEB_FORM_ICON:
				icon = reader.getInt();
				break;
			case 152:
			{
				// параметры хранятся внутри блока свойств узла
				TaggedReader r = reader.getSubStreamReader();
				while ( r.next() )
				{
					if ( r.getCurrentTag() == 153 )
					{
						parameters = r.getSubStreamData();
						break;
					}
				}
			}
				break;
			default:
				super.loadTag( reader );
				break;
		}
	}

	// Constants are bound to the given user id; when the form has no stored parameter block, the
	// list stays empty.
	public Task.Arg createTaskArg( double userId ) throws IOException
	{
		Constants constants = new Constants( userId );
		ParametersList params = new ParametersList();
		if ( parameters != null )
			params.load( constants, new TaggedReader( parameters ), Core.serverTimeZoneHost );
		return new Task.Arg( constants, params );
	}

	public Task createTask( Task.Arg arg, ServerSideHost ssHost, Session.User user, boolean inline, String root )
		throws IOException
	{
		return new Task( arg, ssHost, this, user, inline, root );
	}

	// Builds a datasource usage scanner: parameters are loaded with DEFAULT_CONSTANTS rather than
	// a user's, every WebDatasource in the component tree is mapped from its id to its table, and
	// then every DatasourceUsage among controls and components appends the directories it uses.
	public DatasourceUsage.Scanner scan() throws IOException
	{
		ParametersList plist = new ParametersList();
		if ( parameters != null )
			plist.load( DEFAULT_CONSTANTS, new TaggedReader( parameters ), Core.serverTimeZoneHost );
		final DatasourceUsage.Scanner result = new DatasourceUsage.Scanner( plist );
		final IntegerHash<WebDatasource> dsmap = new IntegerHash<WebDatasource>();

		walkComponents( this, new Visitor<WebComponent, RuntimeException>()
		{
			@Override
			public void visit( WebComponent o )
			{
				if ( o instanceof WebDatasource )
					dsmap.add( (WebDatasource) o );
			}
		} );

		for ( WebDatasource ds : dsmap )
			result.dsmap.put( ds.id, ds.table() );

		Visitor<Object, IOException> ud = new Visitor<Object, IOException>()
		{
			@Override
			public void visit( Object o ) throws IOException
			{
				if ( o instanceof DatasourceUsage )
					( (DatasourceUsage) o ).appendUsedDirectoriesTo( result );
			}
		};
		walkControls( band, ud );
		walkComponents( this, ud );

		return result;
	}

	// Visitor that collects the JS modules and CSS a form needs, the script-visible names,
	// browser-side script modules and script events while generate walks components and controls.
	private static class Requirer implements Visitor<Object, RuntimeException>
	{
		public HashSet<String> scriptEvents = null;
		public ArrayList<String> scriptNames = null;
		public boolean needFormScript = false;
		public ArrayList<WebScript.ScriptModule> modules = null;

		private final Set<String> requiresCss;
		private final Map<String, String> requiresJs;
		private HashSet<String> uniqueNames = new HashSet<String>();

		private Requirer( Set<String> requiresCss, Map<String, String> requiresJs )
		{
			this.requiresCss = requiresCss;
			this.requiresJs = requiresJs;
		}

		@Override
		public void visit( Object o ) throws RuntimeException
		{
			// Each class from the runtime class up to Object may add requirements, so annotations
			// on both subclasses and superclasses count.
			for ( Class<?> cls = o.getClass(); cls != Object.class; cls = cls.getSuperclass() )
			{
				JSRequire jsr = cls.getAnnotation( JSRequire.class );
				if ( jsr == null )
					continue;

				for ( String r : jsr.value() )
				{
					if ( r.startsWith( "css!" ) )
					{
						// Example: WebForm's "css!WebForm" becomes
						// "css!inform.agent.web.forms.WebForm".
						requiresCss.add( "css!" + cls.getPackage().getName() + "." + r.substring( 4 ) );
					}
					else
					{
						if ( r.indexOf( '.' ) > 0 )
						{
							// это полное имя файла
							String[] sp = r.split( "\\." );
							// A name with a dot after its first character is taken as a full
							// module name whose alias is the last segment; for example
							// "static.wcl.Utils" gets the alias "Utils".
							requiresJs.put( r, sp[sp.length - 1] );
						}
						else
						{
							// A bare name is placed in the annotated class's package; for example
							// "WebButton" on WebForm maps "inform.agent.web.forms.WebButton" to
							// "WebButton". Repeated modules collapse onto one map key.
							requiresJs.put( cls.getPackage().getName() + "." + r, r );
						}
					}
				}
			}
			if ( o instanceof WebScript.EventHolder )
			{
				// The event set is threaded through every holder so it accumulates, and
				// needFormScript follows whether the latest set is non-empty.
				scriptEvents = ( (WebScript.EventHolder) o ).getScriptEvents( scriptEvents );
				if ( scriptEvents != null )
					needFormScript = !scriptEvents.isEmpty();
			}
			if ( o instanceof WebControl )
			{
				WebControl wc = (WebControl) o;
				// Only top-level controls with a non-empty name are registered; names must be
				// unique across controls and components together, and a repeat throws
				// InformException.
				if ( !wc.isSubControl && !Strings.isVoid( wc.name() ) )
				{
					if ( !uniqueNames.add( wc.name() ) )
						throw new InformException( "Дублирование скриптового имени " + wc.name() );
					if ( scriptNames == null )
						scriptNames = new ArrayList<String>();
					scriptNames.add( wc.name() );
					needFormScript = true;
				}
			}
			else if ( o instanceof WebComponent )
			{
				WebComponent wc = (WebComponent) o;
				if ( !wc.isSubComponent() && !Strings.isVoid( wc.name() ) )
				{
					if ( !uniqueNames.add( wc.name() ) )
						throw new InformException( "Дублирование скриптового имени " + wc.name() );
					if ( scriptNames == null )
						scriptNames = new ArrayList<String>();
					// Browser-side script modules are emitted as module blocks rather than as
					// plain script variables, so they are kept in modules instead of scriptNames.
					if ( o instanceof WebScript.ScriptModule
							&& ( (WebScript.ScriptModule) o ).getScriptType() == WebScript.ScriptType.ST_BROWSER_SIDE )
					{
						if ( modules == null )
							modules = new ArrayList<>();
						modules.add( (WebScript.ScriptModule) o );
					}
					else
					{
						scriptNames.add( wc.name() );
					}
					needFormScript = true;
				}
			}
		}
	}

	// The exception type parameter lets each walker throw only what its visitor throws.
	private static interface Visitor<T, E extends Throwable>
	{
		public void visit( T item ) throws E;
	}

	@Override
	public void generate( final Appendable writer, String pad, final Task task ) throws IOException
	{
		// The server script runs first so that component state and locator steps are in place
		// before anything is emitted.
		if ( scriptS != null )
			task.execute();

		Map<String, String> requiresJs = new LinkedHashMap<String, String>();
		Set<String> requiresCss = new LinkedHashSet<String>();
		// WF and DM are inserted first, so they become the first two require callback arguments,
		// matching the aliases used throughout the generated code.
		requiresJs.put( "inform.agent.web.forms.WebForm", "WF" );
		requiresJs.put( "inform.agent.web.forms.Datamodel", "DM" );
		final Requirer requirer = new Requirer( requiresCss, requiresJs );
		walkComponents( this, requirer );
		walkControls( band, requirer );

		// The toolbar is walked only for requirements; it is not added to controlsHash below.
		if ( band.toolbar != null )
			walkControls( band.toolbar, requirer );

		WebScript.required( script, requiresJs );

		int ico = icon != 0 ? icon : 45;
		// A full page gets stylesheet links, the icon, the core scripts and the closing head tag;
		// an inline fragment omits them.
		if ( !task.inline )
		{
			// headers
			for ( String r : requiresCss )
				writer.append( "<link rel='stylesheet' type='text/css' href='" ).append( task.root ).append( "/module/" )
					.append( r ).append( "'/>\n" );

			writer.append( "<link rel='shortcut icon' href='" ).append( task.root ).append( "/static/images/icons/img" )
				.append( Integer.toString( ico ) ).append( ".ico'/>\n" );

			writer.append( "<script type='text/javascript' src='" ).append( task.root ).append(
				"/static/core.js'></script>\n" );

			writer.append( "<script type='text/javascript' src='" ).append( task.root ).append(
				"/module/static.jquery.jquery'></script>\n" );
			writer.append( "</head>\n" );
		}

		// These id lookups back the resolver's resolveComponent and resolveControl while the band
		// and datasources are generated.
		final IntegerHash<WebComponent> componentsHash = new IntegerHash<WebComponent>();
		final IntegerHash<WebControl> controlsHash = new IntegerHash<WebControl>();

		WebDatasource.ResolveGenerator dsgen = new WebDatasource.ResolveGenerator( scan() );
		walkComponents( this, new Visitor<WebComponent, RuntimeException>()
		{
			@Override
			public void visit( WebComponent o )
			{
				componentsHash.add( o );
			}
		} );
		walkControls( band, new Visitor<WebControl, RuntimeException>()
		{
			@Override
			public void visit( WebControl o )
			{
				controlsHash.add( o );
			}
		} );

		final Resolver resolver = new Resolver( task )
		{
			@Override
			public ParametersList parameters()
			{
				return task.getParameters();
			}

			@Override
			public Constants constants()
			{
				return task.getConstants();
			}

			@Override
			public WebComponent resolveComponent( int id )
			{
				return componentsHash.get( id );
			}

			@Override
			public WebControl resolveControl( int id )
			{
				return controlsHash.get( id );
			}
		};

		// hasFormScript is set only when a browser script exists, using whether any event or name
		// needs the wrapper.
		if ( script != null )
			resolver.hasFormScript = requirer.needFormScript;

		writer.append( task.inline ? "<div" : "<body class='wcl-root wcl-cloak'" );
		writer.append( " style='overflow:hidden;" ).append( WebControl.WebFont.DEFAULT.toCss() );
		writer.append( task.inline ? "'" : ";width:100%'" );
		writer.append( ">\n" );

		StringBuilder bandjson = new StringBuilder();
		// The band's HTML goes straight to the output, while its JSON layout is collected in
		// bandjson and later passed to args.mitem.appendItem.
		band.generate( new HtmlWriter( writer ), new JsonWriter( bandjson, 2 ), resolver );

		StringBuilder require = new StringBuilder();
		StringBuilder require_args = new StringBuilder();
		// Module names and callback parameter names are built in the same map order, so the nth
		// alias receives the nth module; for example the list starts WF for WebForm and DM for
		// Datamodel.
		boolean nc = false;
		for ( Map.Entry<String, String> e : requiresJs.entrySet() )
		{
			if ( nc )
			{
				require.append( ',' );
				require_args.append( ", " );
			}
			nc = true;
			require.append( "\n\t\t" ).append( JSON.toString( e.getKey() ) );
			require_args.append( e.getValue() );
		}

		writer.append( "<script type='text/javascript'>\n" );
		// The client entry function is named after the node id; for example a node id of 123 gives
		// "form123".
		String funcName = "form" + Long.toString( (long) node.getId() );
		writer.append( "function " ).append( funcName ).append( "(args){\n" );

		// Inline fragments emit no link tags, so their CSS is loaded through a separate require
		// call.
		if ( task.inline )
		{
			StringBuilder require_css = new StringBuilder();
			nc = false;
			for ( String r : requiresCss )
			{
				if ( nc )
					require_css.append( ',' );
				nc = true;
				require_css.append( "\n\t\t" ).append( JSON.toString( r ) );
			}
			writer.append( "\trequire([" + require_css + "\n\t]);\n" );
		}

		writer.append( "\treturn require([" + require + "\n\t], function( " + require_args
			+ " ) {\n\t\tvar components = {};\n" );
		// The datamodel is reachable as components[0] and components.datamodel; datasources passed
		// in args.dsmappings are registered under their ids, and the parameters object under -1.
		writer.append( "\t\tvar datamodel = components[0] = components.datamodel = new (CLASS({" );
		writer.append( "constructor:function(){\n" );
		writer.append( "\t\t\tDM.Datamodel.constructor.call( this, args.datamodel );\n" );
		writer.append( "\t\t\tvar datasources = this._datasources;\n" );
		writer.append( "\t\t\tfor ( var i in args.dsmappings )\n\t\t\t\tdatasources[i] = components[i] = args.dsmappings[i];\n" );
		StringBuilder pvalues = new StringBuilder();
		generateParametersBindingsTo( pvalues, task.getParameters(), "datasources", "\n\t\t\t\t", true, null );
		writer.append( "\t\t\tvar pvalues = {" ).append( pvalues ).append( "};\n" );
		// When the caller supplies args.parameters, the default values are replaced by a function
		// that lets the caller compute values, given the defaults.
		writer.append( "\t\t\tif ( args.parameters )\n\t\t\t\tpvalues = function(pp){return args.parameters(pp, pvalues);};\n" );
		writer.append( "\t\t\tvar parameters = this._parameters = datasources[-1] = components[-1] = new DM.Parameters({" );
		StringBuilder params = new StringBuilder();
		generateParametersTo( getOwnerId(), params, task.getParameters(), "\n\t\t\t\t\t" );
		writer.append( params ).append( "\n\t\t\t\t},pvalues\n\t\t\t);\n" );
		// Directory definitions are emitted before the datasources that may use them.
		for ( DatasourceUsage.Scanner.Fields.Dir c : dsgen.scanner.directories )
			WebDatasource.generateDirectory( getOwnerId(), c.id, writer, c.fields );
		dsgen.generate( writer, resolver );

		// Each step is written as dsid:[fields,values], for example 5:[[-1],[42.0]] for a
		// locateById on datasource 5 with record 42.
		if ( task.locator != null && !task.locator.steps.isEmpty() )
		{
			writer.append( "\t\t\tthis._locates = {" );
			boolean _nc = false;
			for ( Task.Locator.Step s : task.locator.steps )
			{
				if ( _nc )
					writer.append( ',' );
				_nc = true;
				writer.append( "\n\t\t\t\t" ).append( Integer.toString( s.dsid ) ).append( ":[" )
					.append( JSON.toString( s.fields ) ).append( ',' ).append( JSON.toString( s.values ) )
					.append( ']' );
			}

			writer.append( "\n\t\t\t};\n" );
		}

		writer.append( "\t\t}},DM.Datamodel))();\n" );

		// With a main form present, switching user first checks whether there are changes to
		// discard and asks for confirmation.
		writer.append( "\t\tif(args.mform)\n" );
		writer
			.append( "\t\targs.mform.onBeforeUserChange = function(){var ua = datamodel._action(2); return !ua || confirm('Все несохранённые изменения будут потеряны.\\nПродолжить?');};\n" );

		walkComponents( this, new Visitor<WebComponent, IOException>()
		{
			@Override
			public void visit( WebComponent o ) throws IOException
			{
				// The walk starts at the form itself, which is skipped so it does not generate
				// itself recursively.
				if ( o != WebForm.this )
					o.generate( writer, "\t\t", task );
			}
		} );

		writer.append( "\t\tfunction cbi(id){var r=args.root.find('#'+id)[0];if(!r)throw '!'+id;return r;};\n" );

		walkControls( band, new Visitor<WebControl, IOException>()
		{
			@Override
			public void visit( WebControl o ) throws IOException
			{
				if ( o instanceof WebControl.JSGenerator )
					( (WebControl.JSGenerator) o ).generate( writer, "\t\t", task );
			}
		} );

		// The form-script wrapper declares the browser modules, a parameters object with one null
		// entry per named parameter plus apply, and one variable per script name, then the raw
		// script. It returns the events, _reg_component and init; init binds the parameters and
		// registered objects and then clears __scriptNames.
		if ( script != null && requirer.needFormScript )
		{
			writer.append( "var __scriptNames = {};" );
			writer.append( "\nfunction _formScript(){" );
			if ( requirer.modules != null )
				for ( WebScript.ScriptModule m : requirer.modules )
				{
					String text = m.getScriptModuleText();
					if ( Strings.isVoid( text ) )
						writer.append( "\n\t" ).append( m.getScriptModuleName() ).append( "={}" );
					else
					{
						writer.append( "\n\tvar " ).append( m.getScriptModuleName() ).append( "=function(){" );
						writer.append( "\n\t\tvar exports={};" );
						writer.append( "\n" ).append( text );
						writer.append( "\n\t\treturn exports" );
						writer.append( "\n\t}();" );
					}
				}
			writer.append( "\n\tvar parameters={" );
			char comma = ' ';
			boolean hasNamedParams = false;
			for ( Parameter p : task.getParameters().values() )
			{
				// Set for any parameter, including unnamed ones, which are skipped below.
				hasNamedParams = true;

				String pn = p.getName();

				if ( Strings.isVoid( pn ) )
					continue;

				writer.append( "\n\t\t" ).append( comma ).append( pn ).append( ": null" );
				comma = ',';
			}

			writer.append( "\n\t\t" ).append( comma ).append( "apply:function() { datamodel._parameters._touch(); }" );

			writer.append( "\n\t}" );

			if ( requirer.scriptNames != null )
				for ( String scriptName : requirer.scriptNames )
					writer.append( "\n\tvar " ).append( scriptName ).append( "=null;" );
			writer.append( "\n" );
			writer.append( script );
			writer.append( "\n\t return {" );
			comma = ' ';
			if ( requirer.scriptEvents != null )
				for ( String event : requirer.scriptEvents )
				{
					writer.append( "\n\t\t" ).append( comma ).append( event ).append( ": " ).append( event );
					comma = ',';
				}

			writer.append( "\n\t\t" ).append( comma )
				.append( "_reg_component: function(sn, so) { __scriptNames[sn] = so; }" );
			writer.append( "\n\t\t," ).append( "init: function() {" );

			if ( hasNamedParams )
			{
				for ( Parameter p : task.getParameters().values() )
				{
					String pn = p.getName();
					if ( Strings.isVoid( pn ) )
						continue;
					writer.append( "\n\t\t\tparameters." ).append( pn ).append(
						"=datamodel._make_param_so(datamodel._parameters, datamodel._parameters._fbyname['" ).append(
						pn ).append( "']);" );
				}
			}

			if ( requirer.scriptNames != null )
			{
				for ( String scriptName : requirer.scriptNames )
					writer.append( "\n\t\t\t" ).append( scriptName ).append( "=__scriptNames['" ).append( scriptName )
						.append( "'];" );
			}
			writer.append( "\n\t\t\t__scriptNames=null;" );
			writer.append( "\n\t\t}" );

			writer.append( "\n\t}\n}" );
			writer.append( "\n\t\tvar formScript = _formScript();\n" );

		}
		// cact wraps datamodel action i as a click handler: r returns null when the action is
		// unavailable, otherwise a function that marks it as executing, notifies listeners, runs
		// it through Asyncs.when and resets on success or failure. Listeners are re-notified
		// whenever the datamodel reports a change.
		writer
			.append( "\t\tfunction cact(c, i){\n\t\t\tvar ll = [], executing = false;\n\t\t\tfunction update(){\n\t\t\t\tvar v = r();\n\t\t\t\tfor(var j=0;j<ll.length;j++)\n\t\t\t\t\tll[j](v);\n\t\t\t}\n\t\t\t" );
		writer
			.append( "function always(){executing=false;update();}\n\t\t\tvar r = function(){var a=c._action(i);return !a?null:function(e){\n\t\t\t\texecuting=true;\n\t\t\t\t" );
		writer.append( "update();\n\t\t\t\tAsyncs.when(a(" );
		writer.append( "{event:e||window.event}" );
		writer.append( ")).then(always,always);\n" );
		writer.append( "\t\t\t}};\n" );
		writer
			.append( "\t\t\tr._listen = function(l){ll.push(l);};\n\t\t\tc._listen(update);\n\t\t\treturn r;\n\t\t}\n" );

		writer.append( "\t\targs.mitem.appendItem(" ).append( bandjson ).append( ");\n" );

		// Full pages get save, cancel and refresh buttons for actions 1 to 3, and a single
		// parameters button when at least one parameter is not hidden.
		if ( !task.inline )
		{
			writer
				.append( "\t\targs.toolbar.addButton({icon:112,caption:'сохранить',onclick:cact(datamodel,1)});\n" );
			writer
				.append( "\t\targs.toolbar.addButton({icon:109,caption:'отменить',onclick:cact(datamodel,2)});\n" );
			writer
				.append( "\t\targs.toolbar.addButton({icon:2204,caption:'обновить',onclick:cact(datamodel,3)});\n" );
			for ( Parameter p : task.getParameters().values() )
				if ( !p.hidden() )
				{
					writer
						.append( "\t\targs.toolbar.addButton({icon:2155,caption:'параметры',onclick:cact(datamodel,4)});\n" );
					break;
				}
		}

		// A visible band toolbar is written as JSON straight into the menu item call, with no HTML
		// output.
		if ( band.toolbar != null && band.toolbar.visible )
		{
			writer.append( "\t\targs.menu.appendItem(" );
			band.toolbar.generate( null, new JsonWriter( writer, 1 ), resolver );
			writer.append( ");\n" );
		}

		if ( script != null && requirer.needFormScript )
			writer.append( "\t\tformScript.init();\n" );

		// Client finishing steps: update icons, set autofocus, call each required module's
		// initialization function, run the post-actions it returns, then run every component's
		// _postinit.
		writer
			.append( "\t\tWF.updateIcons(args.root);\n\t\tWF.autoFocus(args.root);\n\t\tvar postactions = [];\n\t\tfor ( var i = 0; i < arguments.length; i++ ) {\n\t\t\tvar init = arguments[i].initialization;\n\t\t\tif ( (typeof init) !== 'function' )\n\t\t\t\tcontinue;\n\t\t\tvar pa = init( args.root, components, function(name){return eval(name)} );\n\t\t\tpa && postactions.push( pa );\n\t\t}\n\t\tfor ( var i = 0; i < postactions.length; i++ )\n\t\t\tpostactions[i]();\n\t\tfor ( var i in components )\n\t\t\tcomponents[i]._postinit && components[i]._postinit( components );\n\t\treturn {components:components};" );

		writer.append( "\n\t});\n" );
		writer.append( "}\n" );

		// Negative size limits are clamped to 0 and written in millimetres; for example a
		// formMaxWidth of -1 gives maxw: '0.0mm', and 210 gives '210.0mm'.
		if ( !task.inline )
		{
			String extraArgs = "";
			double v = band.formMaxWidth;
			if ( v < 0.0 )
				v = 0;
			extraArgs += ",maxw: '" + v + "mm'";
			v = band.formMaxHeight;
			if ( v < 0.0 )
				v = 0;
			extraArgs += ",maxh: '" + v + "mm'";
			v = band.formMinWidth;
			if ( v < 0.0 )
				v = 0;
			extraArgs += ",minw: '" + v + "mm'";
			v = band.formMinHeight;
			if ( v < 0.0 )
				v = 0;
			extraArgs += ",minh: '" + v + "mm'";
			extraArgs += ",flowType: " + WebBand.calcFlowType( 2, band.formHorzAlign, band.formVertAlign );
			writer.append( "\n$(document).ready(function(){\n\trequire(['inform.agent.web.forms.WebForm',"
				+ "'static.wcl.layouts.Flow',"
				+ "'static.wcl.Utils'],function(F,Flow,Utils){\n\t\t"
				+ "F.mkMainForm({icon:" + ico + ""
				+ ",caption:" + JSON.toString( node.getName() ) + extraArgs
				+ ",onAfterUserChanged:function(){window.location.reload();}"
				+ ",item:{_:Utils.Margin(Flow),type:Flow.VERT}"
				+ "}).then(function(f){\n\t\t\t"
				+ funcName + "({\n\t\t\t\troot:$(f.element),\n\t\t\t\ttoolbar:f.toolbar,\n\t\t\t\tmform:f,\n\t\t\t\tmitem:f.item,\n\t\t\t\tmenu:f.menu\n\t\t\t}).fail(log.error);\n\t\t});\n\t});\n});" );
		}

		writer.append( "\n</script>\n" );
		writer.append( !task.inline ? "</body>" : "</div>" );
	}

	// Pre-order depth-first walk: the root is visited before its children, and only component
	// containers are descended into.
	private static <E extends Throwable> void walkComponents( WebComponent root, Visitor<? super WebComponent, E> visitor ) throws E
	{
		visitor.visit( root );

		if ( root instanceof WebComponentContainer )
		{
			for ( WebComponent c : ( (WebComponentContainer) root ).components )
				walkComponents( c, visitor );
		}
	}

	// Same pre-order walk over the control tree, descending only into control containers.
	private static <E extends Throwable> void walkControls( WebControl root, Visitor<? super WebControl, E> visitor )
		throws E
	{
		visitor.visit( root );

		if ( root instanceof WebControlContainer )
		{
			for ( WebControl c : ( (WebControlContainer) root ).controls )
				walkControls( c, visitor );
		}
	}
}
