/*
 * Exposes static factory functions to Rhino scripts, each tagged with the name a script calls to
 * build one kind of form metadata item, from datamodels and datasources to forms, controls and
 * components. Every factory constructs a fresh item with fixed constructor arguments and passes
 * it, with the first script argument or null, to createDslItem. That helper sets the item's parent
 * scope to the call's this object, loads the argument as content only when it is a
 * ScriptableObject, and returns the item to the script. No state is shared between calls; the
 * instance holds only its parent scope and reported class name.
 */
package inform.agent.scripts.dsl;

import inform.agent.mtd.obj.DAgreementComponent;
import inform.agent.mtd.obj.DAgreementDocInfoComponent;
import inform.agent.mtd.obj.DBarcodeScanner;
import inform.agent.mtd.obj.DBuildupDatasource;
import inform.agent.mtd.obj.DDatalocator;
import inform.agent.mtd.obj.DDatamodel;
import inform.agent.mtd.obj.DDatasource;
import inform.agent.mtd.obj.DDatasourceField;
import inform.agent.mtd.obj.DDbfReader;
import inform.agent.mtd.obj.DDeprecatedComponent;
import inform.agent.mtd.obj.DDeprecatedControl;
import inform.agent.mtd.obj.DDirectoryDatasource;
import inform.agent.mtd.obj.DDocumentComponent;
import inform.agent.mtd.obj.DEditUserComponent;
import inform.agent.mtd.obj.DExternalAppComponent;
import inform.agent.mtd.obj.DExternalFilesComponent;
import inform.agent.mtd.obj.DForm;
import inform.agent.mtd.obj.DFormAnaliticTable;
import inform.agent.mtd.obj.DFormButton;
import inform.agent.mtd.obj.DFormCalendar;
import inform.agent.mtd.obj.DFormCheckBox;
import inform.agent.mtd.obj.DFormDiagram;
import inform.agent.mtd.obj.DFormDocument;
import inform.agent.mtd.obj.DFormEdit;
import inform.agent.mtd.obj.DFormFrame;
import inform.agent.mtd.obj.DFormGrid;
import inform.agent.mtd.obj.DFormImage;
import inform.agent.mtd.obj.DFormLabel;
import inform.agent.mtd.obj.DFormLauncherComponent;
import inform.agent.mtd.obj.DFormMetaTree;
import inform.agent.mtd.obj.DFormNavigator;
import inform.agent.mtd.obj.DFormPageControl;
import inform.agent.mtd.obj.DFormPanel;
import inform.agent.mtd.obj.DFormRadioButton;
import inform.agent.mtd.obj.DFormRowSelectorComponent;
import inform.agent.mtd.obj.DFormScheme;
import inform.agent.mtd.obj.DFormSplitter;
import inform.agent.mtd.obj.DFormTabs;
import inform.agent.mtd.obj.DFormTabshit;
import inform.agent.mtd.obj.DFormTree;
import inform.agent.mtd.obj.DGanttChartComponent;
import inform.agent.mtd.obj.DMessageExchange;
import inform.agent.mtd.obj.DNodeLauncherComponent;
import inform.agent.mtd.obj.DParameter;
import inform.agent.mtd.obj.DParameterBind;
import inform.agent.mtd.obj.DParameters;
import inform.agent.mtd.obj.DParamsInputComponent;
import inform.agent.mtd.obj.DPeriodAdjust;
import inform.agent.mtd.obj.DPopupMenuComponent;
import inform.agent.mtd.obj.DReplicaLauncherComponent;
import inform.agent.mtd.obj.DReportLauncherComponent;
import inform.agent.mtd.obj.DScriptLauncher;
import inform.agent.mtd.obj.DSecurityComponent;
import inform.agent.mtd.obj.DServerTask;
import inform.agent.mtd.obj.DSignEditorComponent;
import inform.agent.mtd.obj.DSignSelectorComponent;
import inform.agent.mtd.obj.DSpExecComponent;
import inform.agent.mtd.obj.DSpellCheckComponent;
import inform.common.SmartScriptableObject;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * Subclasses MtdDslLibrary only to reuse createDslItem and declares no fields, so an instance is
 * just a holder for the tagged factories plus its parent scope.
 */
public class MtdFormLibrary extends MtdDslLibrary {

    /**
     * Stores the caller's scope as this object's parent scope, the only state the constructor sets
     * up here; passing null leaves the library with no parent scope.
     */
    public MtdFormLibrary(Scriptable parentScope) {
        super();
        setParentScope(parentScope);

    }

    /**
     * Rhino reports this as the object's class name, so its default string form reads [object
     * MtdForm]; the parameter factory below embeds the same MtdForm prefix as a literal.
     */
    @Override
    public String getClassName() {
        return "MtdForm";
    }

    // DATAMODEL

    @SmartScriptableObject.FunctionTag(name = "datamodel")
    public static Object create_datamodel(Context cx, Scriptable that, Object[] args, Function funObj) {
        // Only args[0] is read and later arguments are ignored; the length check avoids an
        // ArrayIndexOutOfBoundsException when a script calls with no arguments, passing null
        // instead. So datamodel() yields a DDatamodel with nothing loaded, while datamodel({...})
        // loads the object literal. The that parameter is the this object of the script call, and
        // it becomes the item's parent scope.
        return createDslItem(that, args.length == 0 ? null : args[0], new DDatamodel(null));
    }

    // DATASOURCES

    @SmartScriptableObject.FunctionTag(name = "parameter")
    /* Создание клиентского параметра */
    public static Object create_clientParameter(Context cx, Scriptable that, Object[] args, Function funObj) {
        // Builds a DParameter of Kind.Client; the string argument is the literal
        // MtdForm.parameter, the class name plus the tag name, and it does not follow getClassName
        // or the tag if either is renamed.
        return createDslItem(that, args.length == 0 ? null : args[0], new DParameter(null, DParameters.Kind.Client, "MtdForm.parameter"));
    }

    @SmartScriptableObject.FunctionTag(name = "parameterBind")
    /* Создание связки серверного и клиентского параметров */
    public static Object create_parameterBind(Context cx, Scriptable that, Object[] args, Function funObj) {
        // Unlike the parameter factory, this constructor gets only a null argument, with no Kind
        // and no label string.
        return createDslItem(that, args.length == 0 ? null : args[0], new DParameterBind(null));
    }

    @SmartScriptableObject.FunctionTag(name = "datasource")
    public static Object create_datasource(Context cx, Scriptable that, Object[] args, Function funObj) {
        // The middle constructor argument is the literal 2 for every datasource made through this
        // tag; a script cannot pass another value through this call, since only args[0] is read.
        return createDslItem(that, args.length == 0 ? null : args[0], new DDatasource(null, 2, null));
    }

    @SmartScriptableObject.FunctionTag(name = "directoryDatasource")
    public static Object create_directoryDatasource(Context cx, Scriptable that, Object[] args, Function funObj) {
        // Directory and buildup datasources are built the same way, with two null constructor
        // arguments, and differ only in their class.
        return createDslItem(that, args.length == 0 ? null : args[0], new DDirectoryDatasource(null, null));
    }

    @SmartScriptableObject.FunctionTag(name = "buildupDatasource")
    public static Object create_buildupDatasource(Context cx, Scriptable that, Object[] args, Function funObj) {
        // This tag is unrelated by class to the buildup tag further down, which builds a
        // DDeprecatedComponent instead of a DBuildupDatasource.
        return createDslItem(that, args.length == 0 ? null : args[0], new DBuildupDatasource(null, null));
    }

    @SmartScriptableObject.FunctionTag(name = "datasourceField")
    public static Object create_datasourceField(Context cx, Scriptable that, Object[] args, Function funObj) {
        // Nothing in this factory ties the field to any datasource; the only link it makes is the
        // parent scope set by createDslItem.
        return createDslItem(that, args.length == 0 ? null : args[0], new DDatasourceField(null));
    }

    // FORM

    @SmartScriptableObject.FunctionTag(name = "form")
    public static Object create_form(Context cx, Scriptable that, Object[] args, Function funObj) {
        // DForm is built with a no-argument constructor, so in this factory nothing but the loaded
        // script object shapes the new form.
        return createDslItem(that, args.length == 0 ? null : args[0], new DForm());
    }

    // CONTROLS

    @SmartScriptableObject.FunctionTag(name = "comboBox")
    public static Object create_comboBox(Context cx, Scriptable that, Object[] args, Function funObj) {
        // The comboBox, ole, repair, html and flash tags all build DDeprecatedControl and differ
        // only in the leading integer (6, 16, 18, 19, 28); the six zeros after it are the same in
        // all five.
        return createDslItem(that, args.length == 0 ? null : args[0], new DDeprecatedControl(6, 0, 0, 0, 0, 0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "ole")
    public static Object create_ole(Context cx, Scriptable that, Object[] args, Function funObj) {
        return createDslItem(that, args.length == 0 ? null : args[0], new DDeprecatedControl(16, 0, 0, 0, 0, 0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "repair")
    public static Object create_repair(Context cx, Scriptable that, Object[] args, Function funObj) {
        // The repair tag builds a control with 18, while the repairComponent tag further down
        // builds a DDeprecatedComponent with 1001; the two are separate tags with separate
        // classes.
        return createDslItem(that, args.length == 0 ? null : args[0], new DDeprecatedControl(18, 0, 0, 0, 0, 0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "html")
    public static Object create_html(Context cx, Scriptable that, Object[] args, Function funObj) {
        return createDslItem(that, args.length == 0 ? null : args[0], new DDeprecatedControl(19, 0, 0, 0, 0, 0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "flash")
    public static Object create_flash(Context cx, Scriptable that, Object[] args, Function funObj) {
        return createDslItem(that, args.length == 0 ? null : args[0], new DDeprecatedControl(28, 0, 0, 0, 0, 0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "button")
    public static Object create_button(Context cx, Scriptable that, Object[] args, Function funObj) {
        // Controls from button through calendar pass six zeros to their constructors, except
        // label, edit and calendar, which use no-argument constructors.
        return createDslItem(that, args.length == 0 ? null : args[0], new DFormButton(0, 0, 0, 0, 0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "tabShit")
    public static Object create_tabshit(Context cx, Scriptable that, Object[] args, Function funObj) {
        // The tag is spelled tabShit, with a capital S, unlike the method name create_tabshit; the
        // class built is DFormTabshit.
        return createDslItem(that, args.length == 0 ? null : args[0], new DFormTabshit(0, 0, 0, 0, 0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "diagram")
    public static Object create_diagram(Context cx, Scriptable that, Object[] args, Function funObj) {
        return createDslItem(that, args.length == 0 ? null : args[0], new DFormDiagram(0, 0, 0, 0, 0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "document")
    public static Object create_document(Context cx, Scriptable that, Object[] args, Function funObj) {
        // This tag builds the DFormDocument control; it has no relation by class to the
        // component-style items that follow calendar.
        return createDslItem(that, args.length == 0 ? null : args[0], new DFormDocument(0, 0, 0, 0, 0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "label")
    public static Object create_label(Context cx, Scriptable that, Object[] args, Function funObj) {
        return createDslItem(that, args.length == 0 ? null : args[0], new DFormLabel());
    }

    @SmartScriptableObject.FunctionTag(name = "edit")
    public static Object create_edit(Context cx, Scriptable that, Object[] args, Function funObj) {
        return createDslItem(that, args.length == 0 ? null : args[0], new DFormEdit());
    }

    @SmartScriptableObject.FunctionTag(name = "radioButton")
    public static Object create_radioButton(Context cx, Scriptable that, Object[] args, Function funObj) {
        // Radio buttons and check boxes are separate classes, DFormRadioButton and DFormCheckBox,
        // even though both take the same six zero arguments.
        return createDslItem(that, args.length == 0 ? null : args[0], new DFormRadioButton(0, 0, 0, 0, 0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "image")
    public static Object create_image(Context cx, Scriptable that, Object[] args, Function funObj) {
        return createDslItem(that, args.length == 0 ? null : args[0], new DFormImage(0, 0, 0, 0, 0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "tabs")
    public static Object create_tabs(Context cx, Scriptable that, Object[] args, Function funObj) {
        // The tabs tag builds DFormTabs, while tabShit above builds DFormTabshit and pages below
        // builds DFormPageControl; the three tags share no class.
        return createDslItem(that, args.length == 0 ? null : args[0], new DFormTabs(0, 0, 0, 0, 0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "checkBox")
    public static Object create_checkBox(Context cx, Scriptable that, Object[] args, Function funObj) {
        return createDslItem(that, args.length == 0 ? null : args[0], new DFormCheckBox(0, 0, 0, 0, 0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "splitter")
    public static Object create_splitter(Context cx, Scriptable that, Object[] args, Function funObj) {
        return createDslItem(that, args.length == 0 ? null : args[0], new DFormSplitter(0, 0, 0, 0, 0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "scheme")
    public static Object create_scheme(Context cx, Scriptable that, Object[] args, Function funObj) {
        return createDslItem(that, args.length == 0 ? null : args[0], new DFormScheme(0, 0, 0, 0, 0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "panel")
    public static Object create_panel(Context cx, Scriptable that, Object[] args, Function funObj) {
        return createDslItem(that, args.length == 0 ? null : args[0], new DFormPanel(0, 0, 0, 0, 0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "pages")
    public static Object create_panes(Context cx, Scriptable that, Object[] args, Function funObj) {
        // The tag pages is served by the method create_panes; scripts call it by the tag name, and
        // the item built is a DFormPageControl.
        return createDslItem(that, args.length == 0 ? null : args[0], new DFormPageControl(0, 0, 0, 0, 0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "navigator")
    public static Object create_navigator(Context cx, Scriptable that, Object[] args, Function funObj) {
        return createDslItem(that, args.length == 0 ? null : args[0], new DFormNavigator(0, 0, 0, 0, 0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "frame")
    public static Object create_frame(Context cx, Scriptable that, Object[] args, Function funObj) {
        // A frame is a plain control here, with the same six zero arguments as panel and splitter;
        // any nesting comes only from the script object or later calls.
        return createDslItem(that, args.length == 0 ? null : args[0], new DFormFrame(0, 0, 0, 0, 0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "metatree")
    public static Object create_metatree(Context cx, Scriptable that, Object[] args, Function funObj) {
        return createDslItem(that, args.length == 0 ? null : args[0], new DFormMetaTree(0, 0, 0, 0, 0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "grid")
    public static Object create_grid(Context cx, Scriptable that, Object[] args, Function funObj) {
        return createDslItem(that, args.length == 0 ? null : args[0], new DFormGrid(0, 0, 0, 0, 0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "tree")
    public static Object create_tree(Context cx, Scriptable that, Object[] args, Function funObj) {
        // The tree tag builds DFormTree, a different class from the DFormMetaTree made by the
        // metatree tag above.
        return createDslItem(that, args.length == 0 ? null : args[0], new DFormTree(0, 0, 0, 0, 0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "analitics")
    public static Object create_analitics(Context cx, Scriptable that, Object[] args, Function funObj) {
        // The tag is spelled analitics and builds a DFormAnaliticTable with the usual six zeros.
        return createDslItem(that, args.length == 0 ? null : args[0], new DFormAnaliticTable(0, 0, 0, 0, 0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "calendar")
    public static Object create_calendar(Context cx, Scriptable that, Object[] args, Function funObj) {
        return createDslItem(that, args.length == 0 ? null : args[0], new DFormCalendar());
    }

    @SmartScriptableObject.FunctionTag(name = "rowLinker")
    public static Object create_row_linker(Context cx, Scriptable that, Object[] args, Function funObj) {
        // The rowLinker, buildup, replicaLauncher_v4, repairComponent and hydroCalc tags share
        // DDeprecatedComponent and differ only in the leading integer (4, 101, 402, 1001, 1201);
        // the two trailing zeros are the same in all five.
        return createDslItem(that, args.length == 0 ? null : args[0], new DDeprecatedComponent(4, 0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "buildup")
    public static Object create_buildup(Context cx, Scriptable that, Object[] args, Function funObj) {
        return createDslItem(that, args.length == 0 ? null : args[0], new DDeprecatedComponent(101, 0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "replicaLauncher_v4")
    public static Object create_replicationV4(Context cx, Scriptable that, Object[] args, Function funObj) {
        return createDslItem(that, args.length == 0 ? null : args[0], new DDeprecatedComponent(402, 0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "repairComponent")
    public static Object create_repair_component(Context cx, Scriptable that, Object[] args, Function funObj) {
        return createDslItem(that, args.length == 0 ? null : args[0], new DDeprecatedComponent(1001, 0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "hydroCalc")
    public static Object create_hyd(Context cx, Scriptable that, Object[] args, Function funObj) {
        return createDslItem(that, args.length == 0 ? null : args[0], new DDeprecatedComponent(1201, 0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "externalFiles")
    public static Object create_external_files(Context cx, Scriptable that, Object[] args, Function funObj) {
        // Components from here to the end of the class each take two zero constructor arguments,
        // so within a tag every instance starts from the same constructor state.
        return createDslItem(that, args.length == 0 ? null : args[0], new DExternalFilesComponent(0, 0));
    }

    /**
     * This tag name is distinct from the "replicaLauncher_v4" tag used above for the
     * DDeprecatedComponent variant. Unlike that entry, this one builds a DReplicaLauncherComponent.
     */
    @SmartScriptableObject.FunctionTag(name = "replicaLauncherComponent_v4")
    public static Object create_replica_launcher_v4(Context cx, Scriptable that, Object[] args, Function funObj) {
        return createDslItem(that, args.length == 0 ? null : args[0], new DReplicaLauncherComponent(0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "agreementInfo")
    public static Object create_agreement_info(Context cx, Scriptable that, Object[] args, Function funObj) {
        // The agreementInfo tag and the agreement tag further down build different classes,
        // DAgreementDocInfoComponent and DAgreementComponent.
        return createDslItem(that, args.length == 0 ? null : args[0], new DAgreementDocInfoComponent(0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "externalApplication")
    public static Object create_externalApplication(Context cx, Scriptable that, Object[] args, Function funObj) {
        return createDslItem(that, args.length == 0 ? null : args[0], new DExternalAppComponent(0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "sqlOperator")
    public static Object create_sqlOperator(Context cx, Scriptable that, Object[] args, Function funObj) {
        // The tag sqlOperator builds a DSpExecComponent; search for the class name, not the tag,
        // when tracing how the item behaves.
        return createDslItem(that, args.length == 0 ? null : args[0], new DSpExecComponent(0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "nodeLauncher")
    public static Object create_nodeLauncher(Context cx, Scriptable that, Object[] args, Function funObj) {
        // The node, report and form launcher tags each build their own launcher class; no other
        // launcher tag reuses DNodeLauncherComponent.
        return createDslItem(that, args.length == 0 ? null : args[0], new DNodeLauncherComponent(0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "replicaLauncher")
    public static Object create_replicaLauncher(Context cx, Scriptable that, Object[] args, Function funObj) {
        // "replicaLauncher" builds the same class as the "replicaLauncherComponent_v4" entry just above.
        // Scripts using either name receive a DReplicaLauncherComponent here.
        return createDslItem(that, args.length == 0 ? null : args[0], new DReplicaLauncherComponent(0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "ganttChart")
    public static Object create_ganttChart(Context cx, Scriptable that, Object[] args, Function funObj) {
        // The Gantt chart is built as a component with two zeros, not as a six-argument control
        // like diagram above.
        return createDslItem(that, args.length == 0 ? null : args[0], new DGanttChartComponent(0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "reportLauncher")
    public static Object create_reportLauncher(Context cx, Scriptable that, Object[] args, Function funObj) {
        return createDslItem(that, args.length == 0 ? null : args[0], new DReportLauncherComponent(0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "signSelector")
    public static Object create_signSelector(Context cx, Scriptable that, Object[] args, Function funObj) {
        // The signSelector and signEditor tags build two unrelated classes, and neither factory
        // links one item to the other.
        return createDslItem(that, args.length == 0 ? null : args[0], new DSignSelectorComponent(0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "signEditor")
    public static Object create_signEditor(Context cx, Scriptable that, Object[] args, Function funObj) {
        return createDslItem(that, args.length == 0 ? null : args[0], new DSignEditorComponent(0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "userEditor")
    public static Object create_userEditor(Context cx, Scriptable that, Object[] args, Function funObj) {
        // The tag is userEditor, but the class is DEditUserComponent, with the words in the other
        // order.
        return createDslItem(that, args.length == 0 ? null : args[0], new DEditUserComponent(0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "formLauncher")
    public static Object create_formLauncher(Context cx, Scriptable that, Object[] args, Function funObj) {
        return createDslItem(that, args.length == 0 ? null : args[0], new DFormLauncherComponent(0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "formSelector")
    public static Object create_formSelector(Context cx, Scriptable that, Object[] args, Function funObj) {
        // The formSelector tag builds a DFormRowSelectorComponent; the class name, not the tag,
        // shows it is a row selector.
        return createDslItem(that, args.length == 0 ? null : args[0], new DFormRowSelectorComponent(0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "periodAdjust")
    public static Object create_periodAdjust(Context cx, Scriptable that, Object[] args, Function funObj) {
        return createDslItem(that, args.length == 0 ? null : args[0], new DPeriodAdjust(0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "serverTask")
    public static Object create_serverTask(Context cx, Scriptable that, Object[] args, Function funObj) {
        // Like every factory here, this one only constructs the item and hands it to
        // createDslItem.
        return createDslItem(that, args.length == 0 ? null : args[0], new DServerTask(0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "script")
    public static Object create_script(Context cx, Scriptable that, Object[] args, Function funObj) {
        // The script tag returns a DScriptLauncher item the same way as every other factory,
        // through the shared createDslItem path.
        return createDslItem(that, args.length == 0 ? null : args[0], new DScriptLauncher(0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "messageExchange")
    public static Object create_messageExchange(Context cx, Scriptable that, Object[] args, Function funObj) {
        return createDslItem(that, args.length == 0 ? null : args[0], new DMessageExchange(0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "dataLocator")
    public static Object create_dataLocator(Context cx, Scriptable that, Object[] args, Function funObj) {
        // The dataLocator tag builds DDatalocator, whose class name uses a lower-case l.
        return createDslItem(that, args.length == 0 ? null : args[0], new DDatalocator(0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "agreement")
    public static Object create_agreement(Context cx, Scriptable that, Object[] args, Function funObj) {
        return createDslItem(that, args.length == 0 ? null : args[0], new DAgreementComponent(0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "popupMenu")
    public static Object create_popupmenu(Context cx, Scriptable that, Object[] args, Function funObj) {
        // Popup menus are created as standalone components; nothing in this factory attaches the
        // menu to any control.
        return createDslItem(that, args.length == 0 ? null : args[0], new DPopupMenuComponent(0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "scanBarcode")
    public static Object create_scanBarcode(Context cx, Scriptable that, Object[] args, Function funObj) {
        return createDslItem(that, args.length == 0 ? null : args[0], new DBarcodeScanner(0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "paramsInput")
    public static Object create_paramsInput(Context cx, Scriptable that, Object[] args, Function funObj) {
        // The paramsInput tag builds DParamsInputComponent, which is unrelated by class to the
        // DParameter and DParameterBind items made near the top.
        return createDslItem(that, args.length == 0 ? null : args[0], new DParamsInputComponent(0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "security")
    public static Object create_security(Context cx, Scriptable that, Object[] args, Function funObj) {
        return createDslItem(that, args.length == 0 ? null : args[0], new DSecurityComponent(0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "spellCheck")
    public static Object create_spellCheck(Context cx, Scriptable that, Object[] args, Function funObj) {
        return createDslItem(that, args.length == 0 ? null : args[0], new DSpellCheckComponent(0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "dbfReader")
    public static Object create_dbfReader(Context cx, Scriptable that, Object[] args, Function funObj) {
        // The dbfReader tag builds a DDbfReader with the same two zero arguments as the other
        // components.
        return createDslItem(that, args.length == 0 ? null : args[0], new DDbfReader(0, 0));
    }

    @SmartScriptableObject.FunctionTag(name = "documentComponent")
    public static Object create_documentComponent(Context cx, Scriptable that, Object[] args, Function funObj) {
        // The documentComponent tag is separate from the document control tag above: it builds a
        // DDocumentComponent with two zeros rather than a DFormDocument with six.
        return createDslItem(that, args.length == 0 ? null : args[0], new DDocumentComponent(0, 0));
    }

}
