/*
 * Root object of a search definition: it holds the search kind, options, parameters, the root
 * query structure, unions and a script, and converts them between a tagged binary stream, script
 * objects and generated script text. Loading dispatches each top-level tag to the member that owns
 * it. Storing first normalizes properties through checkSearchProps and then writes tags in a fixed
 * order. Nested properties reach the owning search, its ServerSideHost and its parameters by
 * walking up the object chain with the static finders here.
 */
package inform.agent.mtd.obj.search;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ServerSideHost;
import inform.agent.db.TableDescriptor;
import inform.agent.db.sql.engine.Search;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DParameter;
import inform.agent.mtd.obj.DParameters;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyInt;
import inform.agent.mtd.obj.DPropertyString;
import inform.agent.mtd.obj.DReturnedFields;

import java.io.IOException;
import java.util.ArrayList;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;

public class DSearch extends DObject
{
    /**
     * Variable name given to the search structure in the generated script text.
     */
    public static final String JS_SEARCH = "search";
    public static final String JS_UNION = "union";

    public static final String SEARCH_LIB = "MtdSearch";
    public static final String DSL_SEARCH = SEARCH_LIB + ".search";
    public static final String DSL_UNION = SEARCH_LIB + ".union";
    public static final String DSL_SEARCH_PARAMETER = SEARCH_LIB + ".parameter";

    /**
     * Value names handed to the enum properties below: KIND_NAMES backs kind,
     * GENERATION_TYPE_NAMES backs generationType and ENTRY_EXCLUSION_NAMES backs entryExclusion.
     */
    public static final String[] KIND_NAMES = new String[]{"standard", "advanced", "procedure"};
    public static final String[] GENERATION_TYPE_NAMES = new String[]{"default", "cpp", "java"};
    public static final String[] ENTRY_EXCLUSION_NAMES = new String[]{"default", "withParent"};

    public static final String[] AGGREGATE_FUNCTION_NAMES = new String[]{"sum", "count_all", "count", "min", "max", "avg", "string_agg"};
    public static final String[] LOGICAL_OPERATOR_NAMES = new String[]{"", "and", "or"};
    public static final String[] COMPARE_OPERATOR_NAMES = new String[]{"", "=", "<>", ">", ">=", "<", "<=", "@", "!@", "%x%", "!%x%", "expression"};
    public static final String[] FUNCTION_NAMES = new String[]{"", "+", "/", "*", "-", "day", "month", "year", "roundTo", "notNullValue", "abs", "hour", "minute", "second", "extractDate", "firstValue", "blobSize", "mod", "inline", "quarter", "trunc", "monthsBetween", "truncDateYear", "truncDateMonth", "truncDateQuarter", "truncDateHour", "toDate", "toNumber", "addMonths", "regexpSubstr", "addSeparators", "daysBetween", "numberToString", "truncDateWeek", "addDays", "dateValue", "pramValues", "delimiter", "monthEndDate"};

    public static final String[] DATE_MODIFICATOR_NAMES = new String[]{"", "Д", "М", "Г", "МГ", "ДМГ", "КвГ"};
    public static final String[] BOOL_MODIFICATOR_NAMES = new String[]{"", "TF", "TFN"};
    public static final String[] STRING_MODIFICATOR_NAMES = new String[]{"", "ББ"};

    /**
     * Checks the property itself first and then each ancestor through object, so a DSearch passed
     * directly returns its own host; throws InformException when the chain ends without a DSearch.
     */
    public static ServerSideHost getServerSideHost ( DProperty property )
    {
        if ( property instanceof DSearch )
            return ((DSearch) property).ssHost;
        else if ( property.object != null )
            return getServerSideHost ( property.object );
        throw new InformException ( "Could not find ServerSideHost" );
    }

    /**
     * Starts from the parent, not from the property itself, and returns the nearest
     * DSearchEntryContainer ancestor, or null when the chain ends.
     */
    public static DSearchEntryContainer findEntryContainer ( DProperty property ) 
    {
        if ( property.object instanceof DSearchEntryContainer )
            return (DSearchEntryContainer) property.object;
        else if ( property.object != null )
            return findEntryContainer ( property.object );
        return null;
    }

    /**
     * Only the nearest DSearch ancestor's parameters are consulted, because the walk stops there;
     * null comes back when no ancestor is a DSearch.
     */
    public static DParameter findSearchParameter ( DProperty property, int paramId )
    {
        if ( property.object instanceof DSearch )
            return ((DSearch) property.object).parameters.findParameter ( paramId );
        else if ( property.object != null )
            return findSearchParameter ( property.object, paramId );
        return null;
    }

	public DSearch( ServerSideHost ssHost )
    {
        // A search has no parent and no name, so it is the top of the chain that the static
        // finders walk.
        super ( null, null );
        this.ssHost = ssHost;
    }

    /**
     * Assigned in the constructor body, which runs after all field initializers below, so those
     * members cannot read it while they are being built.
     */
    public final ServerSideHost ssHost;

    public double getRootTableId ()
    {
        return root.rootEntry.tableId;
    }

    /**
     * Cached on the first successful lookup; while getIfExists returns null, the lookup is
     * repeated on each call.
     */
    private TableDescriptor rootTableDescriptor = null;

    public TableDescriptor getRootTableDescriptor ()
    {
        if ( rootTableDescriptor == null )
            rootTableDescriptor = TableDescriptor.getIfExists ( root.rootEntry.tableId );
        return rootTableDescriptor;
    }

    private void checkSearchProps ()
    {
        // Entries, conditions, hierarchy clauses and fields are all emptied, and each parameter is
        // forced to a single value.
        if ( kind.getValue () == Search.Kind.StoredProcedure.toInt () )
        {
            // Settings for stored procedure searches
            root.rootEntry.clearChildren ();
            root.where.clear ();
            root.having.clear ();
            root.startWith.clear ();
            root.connectBy.clear ();
            root.fields.clear ();

            for ( DProperty p : parameters.getProperties () )
            {
                if ( p instanceof DParameter )
                {
                    DParameter parameter = (DParameter) p;
                    parameter.singleValue.setValue ( true );
                }
            }
        }

        // Runs for every kind, so switching away from StoredProcedure turns procedure storage off
        // again on the next store.
        procedure.setStorable ( kind.getValue () == Search.Kind.StoredProcedure.toInt () );
    }

    @Override
    public void loadTaggedContent( TaggedReader in ) throws IOException
    {
        // Structured members read a sub-stream, while scalar ones read the current tag directly.
        while ( in.next() )
        {
            switch( in.getCurrentTag() )
            {
                case 2:
                    DSearchEntries.loadEntries( root.rootEntry, root, null, null, in.getSubStreamReader() );
                    break;
                case 3:
                    root.where.loadTaggedContent( in.getSubStreamReader() );
                    break;
                case 6:
                    root.fields.loadTaggedContent( in.getSubStreamReader() );
                    break;
                case 7:
                    root.having.loadTaggedContent( in.getSubStreamReader() );
                    break;
                case 8:
                    // Tag 8 carries no value and marks an advanced search; storeTaggedContent
                    // writes it before tag 15, so a valid kind from tag 15 then overrides it.
                    kind.setValue( Search.Kind.Advanced.toInt() );
                    break;
                case 9:
                    root.distinct.loadTaggedContent( in );
                    break;
                case 10:
                    unions.loadTaggedContent( in.getSubStreamReader() );
                    break;
                case 11:
                    DSearchEntries.loadEntries( null, root, null, root.subjects, in.getSubStreamReader() );
                    break;
                case 12:
                    root.connectBy.loadTaggedContent( in.getSubStreamReader() );
                    break;
                case 13:
                    root.startWith.loadTaggedContent( in.getSubStreamReader() );
                    break;
                case 14:
                    hierarchic.loadTaggedContent( in );
                    break;
                case 15:
                    kind.loadTaggedContent( in );
                    // A kind value read from the stream that Search.Kind does not recognize is
                    // replaced by Advanced.
                    if (Search.Kind.fromInt(kind.getValue ()) == null)
                        kind.setValue( Search.Kind.Advanced.toInt() );
                    break;
                case 16:
                    procedure.loadTaggedContent( in );
                    break;
                case 18:
                    orderSiblings.loadTaggedContent( in );
                    break;
                case 19:
                    fetchLimit.loadTaggedContent( in );
                    break;
                case 20:
                    sorting.loadTaggedContent( in.getSubStreamReader() );
                    break;
                case 21:
                    entryExclusion.loadTaggedContent( in );
                    break;
                case 23:
                    inlineParams.loadTaggedContent( in );
                    break;
                case 24:
                    resultFields.loadTaggedContent( in.getSubStreamReader() );
                    break;
                case 25:
                {
                    // Database options are nested: sub-tags 1 to 4 fill the Oracle settings, and
                    // any other sub-tag is skipped without being kept.
                    TaggedReader stream = in.getSubStreamReader();
                    while ( stream.next() )
                    {
                        switch( stream.getCurrentTag() )
                        {
                            
                            case 1:
                                databaseOptions.oracle.indexCaching.loadTaggedContent( stream );
                                break;
                            case 2:
                                databaseOptions.oracle.indexCostAdj.loadTaggedContent( stream );
                                break;
                            case 3:
                                databaseOptions.oracle.hint.loadTaggedContent( stream );
                                break;
                            case 4:
                                databaseOptions.oracle.leading.loadTaggedContent( stream );
                                break;
                        }      
                    }
                    break;
                }
                case 26:
                    convertFieldExprArgs.loadTaggedContent( in );
                    break;
                case 27:
                    generationType.loadTaggedContent( in );
                    break;
                case 28:
                    script = in.getString();
                    break;
                case 30:
                    onInitialize.loadTaggedContent( in );
                    break;
                case 153:
                    parameters.loadTaggedContent( in.getSubStreamReader() );
                    break;
                default:
                    // Tags not listed are handed to an item from addUnhandled instead of being
                    // dropped.
                    addUnhandled().loadTaggedContent( in );
            }
        }
    }

    @Override
    public void loadScriptContent( ScriptableObject obj )
    {
        super.loadScriptContent ( obj );
        // root reads the same script object as the superclass step, since storeTextContent writes
        // its properties into the same object literal as the search's own.
        root.loadScriptContent ( obj );
    }

    @Override
    protected void doAssign( DItem source )
    {
        super.doAssign( source );
        // root is copied separately after the superclass assignment; the source must be a DSearch,
        // or the cast throws.
        root.assign(((DSearch) source).root);
    }

    @Override
    public void storeTaggedContent( TaggedWriter out ) throws IOException
    {
        // Normalization runs before any tag is written, so a stored-procedure search is written
        // with an empty root structure and single-valued parameters.
        checkSearchProps ();
        // Empty tags 150 and 1 open every stored search, followed by the root table id under tag
        // 151.
        out.putEmpty( 150 );
        out.putEmpty( 1 );

        out.putDouble( 151, root.rootEntry.tableId );
        
        inlineParams.storeTaggedContentAs( 23, out );

        // Written for Advanced, so the loader's tag 8 branch restores that kind even before tag 15
        // is read.
        if ( kind.getValue() == Search.Kind.Advanced.toInt() )
            out.putEmpty( 8 );

        kind.storeTaggedContentAs( 15, out );
        procedure.storeTaggedContentAs( 16, out );
        hierarchic.storeTaggedContentAs( 14, out );

        // orderSiblings is written only when hierarchic is set; otherwise a reload keeps its
        // default.
        if( hierarchic.getValue() )
            orderSiblings.storeTaggedContentAs( 18, out );

        convertFieldExprArgs.storeTaggedContentAs( 26, out );

        root.storeTaggedContent( out );

        unions.storeTaggedContent( out );
        parameters.storeTaggedContentAsNonEmptyStream( 153, out );
        fetchLimit.storeTaggedContentAs( 19, out );

        // Sorting is written only with a positive fetchLimit: fetchLimit 50 stores tag 20, while
        // the default -1, or 0, leaves it out.
        if ( fetchLimit.getValue() > 0 )
            sorting.storeTaggedContentAsNonEmptyStream( 20, out );

        entryExclusion.storeTaggedContentAs( 21, out );

        TableDescriptor table = getRootTableDescriptor ();
        // Empty tag 22 is written only for a standard search on a table with periodic storage
        // whose root entry's actualPoint is not at its default.
        if ( table != null && kind.getValue () == Search.Kind.Standard.toInt () && table.isHasPeriodicStorage () && !root.rootEntry.actualPoint.isDefault () )
            out.putEmpty ( 22 );

        if ( kind.getValue() == Search.Kind.Standard.toInt() )
            resultFields.storeTaggedContentAsNonEmptyStream( 24, out );

        databaseOptions.storeTaggedContentAsNonEmptyStream(25, out);

        generationType.storeTaggedContentAs( 27, out );

        // A void script writes no tag 28, so a reload keeps the field's initial empty string.
        if ( !Strings.isVoid( script ) )
            out.putAnsi( 28, script );

        onInitialize.storeTaggedContentAs( 30, out );
    }

    /**
     * A DParameters value is assigned and a script array is passed to loadScriptValue; any other
     * value leaves the parameters unchanged.
     */
    public void createParametersJavaScriptObject(Object jsParameters, ArrayList<DProperty> publicIds)
    {
        if (jsParameters instanceof DParameters)
        {
            parameters.assign((DParameters) jsParameters);
        }
        else if (jsParameters instanceof NativeArray)
        {
            parameters.loadScriptValue(jsParameters);
        }
    }

    public void createStructJavaScriptObject(Object jsSearch, String searchScript )
    {
        if (jsSearch instanceof DSearch)
            assign((DSearch)jsSearch);
        // Refreshes the root table id after the optional assignment so that getRootTableId
        // reflects the assigned entries; the script text is then stored as given.
        root.rootEntry.updateTableId();
        
        script = searchScript;
    }

    @Override
    public int storeTextContent( int textOptions, StringBuilder out, int level, boolean needComma )
    {
        checkSearchProps ();

        // The caller's textOptions are replaced by 0, so the layout below does not depend on them.
        textOptions = 0;

        addNewLineIfNeed ( textOptions, out ).append ( "//#region " ).append ( "PARAMETERS" ).append ( "\n" );
        parameters.storeTextContent ( 12, out, 0, false );
        addNewLineIfNeed ( textOptions, out ).append ( "//#endregion " ).append ( "PARAMETERS" ).append ( "\n" );

        addNewLineIfNeed ( textOptions, out ).append ( "//#region " ).append ( "SEARCH STRUCTURE" ).append ( "\n" );

        // Own properties and root properties are written into one buffer, joined by a comma, so
        // they form the single object literal passed to DSL_SEARCH.
        StringBuilder props = new StringBuilder ();
        int propCount = 0;
        propCount += storeTextContentProperties ( textOptions | ( propCount != 0 ? 8 : 0 ), props, level + 1 );

        if ( props.length () != 0 )
            props.append ( ',' );

        propCount += root.storeTextContentProperties ( textOptions, props, level + 1 );

        if ( propCount != 0 )
            addNewLineIfNeed ( textOptions, props );

        // With no properties the output is 'const search = MtdSearch.search();', otherwise the
        // buffer is wrapped as '({ ... });'.
        out.append ( "const " ).append ( JS_SEARCH ).append ( " = " ).append ( DSL_SEARCH );

        if ( propCount != 0 )
        {
            out.append ( "\n({" ).append ( props );
            addNewLineIfNeed ( textOptions, out );
            out.append ( "});" );
        }
        else
            out.append ( "();" );

        addNewLineIfNeed ( textOptions, out ).append ( "//#endregion " ).append ( "SEARCH STRUCTURE" ).append ( "\n" );

        addNewLineIfNeed ( textOptions, out ).append ( "//#region " ).append ( "SEARCH SCRIPT" ).append ( "\n" );
        // The stored script follows the structure verbatim inside its own region.
        out.append ( script );
        addNewLineIfNeed ( textOptions, out ).append ( "//#endregion " ).append ( "SEARCH SCRIPT" ).append ( "\n" );

        return 100;
    }

    /**
     * Free script text read from tag 28 or set by createStructJavaScriptObject, and emitted as the
     * SEARCH SCRIPT region.
     */
    protected String script = "";

    /**
     * Defaults to Standard; checkSearchProps and storeTaggedContent branch on its integer value.
     */
    protected final DPropertyEnum kind = new DPropertyEnum( this, "kind", 33280, Search.Kind.Standard.toInt(), KIND_NAMES );
    protected final DPropertyEnum generationType = new DPropertyEnum( this, "generationType", 32770, GENERATION_TYPE_NAMES );
    protected final DPropertyBool hierarchic = new DPropertyBool( this, "hierarchic", 4098 );
    protected final DPropertyBool orderSiblings = new DPropertyBool( this, "orderSiblings", 4098 );
    protected final DPropertyBool convertFieldExprArgs = new DPropertyBool( this, "convertFieldExprArgs", 8194 );

    /**
     * Defaults to -1; only a positive value causes sorting to be stored.
     */
    protected final  DPropertyInt fetchLimit = new DPropertyInt( this, "fetchLimit", 32770, -1 );
    protected final DPropertyEnum entryExclusion = new DPropertyEnum( this, "entryExclusion", 32770, ENTRY_EXCLUSION_NAMES );
    protected final DPropertyString procedure = new DPropertyString( this, "procedure", 2097154 );
    protected final DParameters parameters = new DParameters( this, DParameters.Kind.Client, DSL_SEARCH_PARAMETER );
    protected final DPropertyBool inlineParams = new DPropertyBool( this, "inlineParams", 4098 );
    protected final DReturnedFields resultFields = new DReturnedFields( this, "resultFields", null );

    protected final DSearchDatabaseOptions databaseOptions = new DSearchDatabaseOptions(this, "databaseOptions", 2);

    protected final DPropertyString onInitialize = new DPropertyString( this, "onInitialize", 2097154 );

    protected final DSearchSorting sorting = new DSearchSorting( this, "sorting" );

    /**
     * Holds the root entry, conditions, fields and hierarchy clauses that the load and store steps
     * delegate to.
     */
    protected final DSearchRoot root = new DSearchRoot( this, "root", this, 4 );
    protected final DSearchUnions unions = new DSearchUnions( this, "unions" );
}
