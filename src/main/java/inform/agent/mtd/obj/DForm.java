/*
 * Models a form design: it reads and writes the form's tagged binary layout, renders it as
 * script-style text and as a spec listing, rebuilds it from script values, and can generate a
 * browse form for a table-backed node. Loading starts in loadTaggedContent, which handles the
 * outer tags, passes the nested property block to loadProps and the component block to the
 * components list, and then calls afterLoad. storeTaggedContent and storeTaggedFormProps write the
 * same tags back. The property fields at the end of the class are shared by the loader, the
 * writers and the text renderers, so a tag that loadProps reads is kept across a save only if
 * storeTaggedFormProps also writes it. createFormForViewData builds a new form around one table
 * datasource, with a read-only grid and, when blob-like fields exist, a hidden page control with a
 * splitter.
 */
package inform.agent.mtd.obj;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.NodeType;
import inform.agent.ServerSideHost;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.types.DataType;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.TableNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.mozilla.javascript.NativeArray;

/**
 * Acts as a control, as the container of its components and controls, and as a layout control
 * whose layout type is the one loaded from tag 90.
 */
public class DForm extends DControl  implements DComponentContainer, DLayoutControl {

	/**
	 * Datamodel and components are written by dedicated tags in storeTaggedContent, so their
	 * generic storable flag is turned off here; x, y and script are hidden from scripting. The
	 * default size is 320 by 240.
	 */
	public DForm() {
		id.setStorable(false);
		color.setDefaultValue(-16777211);
		width.setDefaultValue(320);
		height.setDefaultValue(240);
		parentFont.setStorable(false);
		parentColor.setStorable(false);
		x.setScriptable(false);
		y.setScriptable(false);
		datamodel.setStorable(false);
		components.setStorable(false);
		script.setScriptable(false);
		children.setStorable(false);
	}

	@Override
	public int getLayoutType() {
		// Reads the layout type that loadProps fills in through layout.loadLayoutType when it
		// meets tag 90.
		return layout.layoutType.value;
	}

	@Override
	public ArrayList<DComponent> getChildren() {
		// Takes non-control components from the components list that are storable and either lack
		// option 2 or hold a non-default value, then appends every child component. For example, a
		// storable non-control component that has option 2 but still holds its default value is
		// left out.
		final ArrayList<DComponent> components = new ArrayList<>();
		for (final DProperty p : this.components.properties) {
			if (p.isStorable() && (!p.checkPropOptions(2) || !p.isDefault())
					&& p instanceof DComponent && !((DComponent)p).isControl()) {
				components.add((DComponent)p);
			}
		}
		components.addAll(this.children.getComponents());
		return components;
	}

	/**
	 * Reads the nested form-property stream opened by loadTaggedContent for tag 4. Tags not listed
	 * in the switch are skipped silently here, unlike the outer loader, which keeps them as
	 * unhandled properties.
	 */
	protected void loadProps(final TaggedReader in) throws IOException {
		while (in.next()) {
			switch (in.getCurrentTag()) {
				case 6:
					font.loadTaggedContent(in);
					// A font read from the stream is the form's own font, so inheriting the parent
					// font is switched off.
					parentFont.setValue(false);
					break;
				case 10:
					constraints.loadTaggedContent(in);
					break;
				case 11:
					color.setValue(in.getInt());
					break;
				case 15:
					caption.setValue(in.getString());
					break;
				case 38:
					onHelp.loadTaggedContent(in);
					break;
				case 40:
					// Tags 40 and 41 carry the same 8-byte block of two 4-byte little-endian ints,
					// width first and then height. For example, the bytes 40 01 00 00 F0 00 00 00
					// give width 320 and height 240. Only tag 41 is written back.
					in.checkCurrentTag(40, 8);
					final int[] ints = LittleEndian.toIntArray(in.getRaw());
					this.width.setValue(ints[0]);
					this.height.setValue(ints[1]);
					break;
				case 41:
					in.checkCurrentTag(41, 8);
					final int[] ints2 = LittleEndian.toIntArray(in.getRaw());
					this.width.setValue(ints2[0]);
					this.height.setValue(ints2[1]);
					break;
				case 42:
					this.windowKind.loadTaggedContent(in);
					break;
				case 43:
					this.formPosition.loadTaggedContent(in);
					break;
				case 44:
					// legacyX and legacyY are only stored in fields; storeTaggedFormProps never
					// writes them back.
					this.legacyX = in.getInt();
					break;
				case 45:
					this.legacyY = in.getInt();
					break;
				case 47:
					// Tag 47 reads no payload; its presence alone sets formPosition to 1.
					this.formPosition.setValue(1);
					break;
				case 48:
					this.autoSave.loadTaggedContent(in);
					break;
				case 49:
					configuration.setValue(in.getString());
					break;
				case 50: 
					this.standardButtons.loadTaggedContent(in);
					break;

				case 51: 
					this.onInitialize.loadTaggedContent(in);
					break;

				case 52: 
					this.backgroundNodeId.loadTaggedContent(in);
					break;


				case 53: 
					this.onBeforeInputParams.loadTaggedContent(in);
					break;

				case 54: 
					this.onAfterInputParams.loadTaggedContent(in);
					break;

				case 55: 
					this.activeControl.loadTaggedContent(in);
					break;
				case 56:
					this.initialEditMode.loadTaggedContent(in);
					break;
				case 59:
					toolbarDatasource.loadTaggedContent(in);
					break;
				case 60:
					// Unlike its neighbours, extButtons gets a sub-stream reader instead of the
					// reader itself, which pairs with the non-empty-stream form used when it is
					// written.
					this.extButtons.loadTaggedContent(in.getSubStreamReader());
					break;

				case 61: 
					this.onAfterEditModeChanged.loadTaggedContent(in);
					break;

				case 64: 
					this.onCloseQuery.loadTaggedContent(in);
					break;

				case 65: 
					this.onUpdate.loadTaggedContent(in);
					break;

				case 66: 
					this.onAfterCommit.loadTaggedContent(in);
					break;

				case 67: 
					this.onRollback.loadTaggedContent(in);
					break;

				case 68: 
					this.onFinalize.loadTaggedContent(in);
					break;

				case 75:
					this.imageId.loadTaggedContent(in);
					break;

				case 76: 
					onBeforeCommit.loadTaggedContent(in);
					break;

				case 77: 
					stayOnTop.loadTaggedContent(in);
					break;
				case 78:
					// Inside the shortcut block, each tag 24 starts a new shortcut, and that tag
					// and the tags after it go to the shortcut until the next 24. Tags before the
					// first 24 are read but ignored because shortcut is still null.
					final TaggedReader in2 = in.getStreamReader();
					DFormShortcut shortcut = null;
					while (in2.next()) {
						if (in2.getCurrentTag() == 24) {
							shortcut = new DFormShortcut(this.shortcuts);
							this.shortcuts.properties.add(shortcut);
						}
						if (shortcut != null) {
							shortcut.loadTaggedContent(in2);
						}
					}
					break;
				case 79: 
					this.helpNodeId.loadTaggedContent(in);
					break;

				case 80: 
					this.mdiTabOrientation.loadTaggedContent(in);
					break;
				case 81:
					formFilterControl.loadTaggedContent(in);
					break;

				case 82:
					this.onBeforeEditModeChanged.loadTaggedContent(in);
					break;

				case 83:
					this.statusbarVisible.loadTaggedContent(in);
					break;
				case 84:
					in.checkCurrentTag(84, 8);
					final int[] ints3 = LittleEndian.toIntArray(in.getRaw());
					this.deltaLeft.setValue(ints3[0]);
					this.deltaTop.setValue(ints3[1]);
					break;
				case 85:
					this.mainMenuVisible.loadTaggedContent(in);
					break;
				case 86:
					this.mainToolbarVisible.loadTaggedContent(in);
					break;
				case 87:
					this.minimizeToTray.loadTaggedContent(in);
					break;
				case 88:
					this.onBeforeRollback.loadTaggedContent(in);
					break;
				case 89:
					this.jitEnabled.loadTaggedContent(in);
					break;
				case 90:
					// The layout type is taken from the tag itself before the nested layout stream
					// is opened and loaded.
					this.layout.loadLayoutType(in);
					this.layout.loadTaggedContent(in.getStreamReader());
					break;
				case 93:
					this.onActivate.loadTaggedContent(in);
					break;
				case 91: 
					this.formStyleNodeId.loadTaggedContent(in);
					break;
			}
		}
	}

	@Override
	public void loadTaggedContent(final TaggedReader in) throws IOException {
		while (in.next()) {
			switch (in.getCurrentTag()) {
				case 150:
					break;
				case 42: 
					this.windowKind.loadTaggedContent(in);
					break;
				case 3:
					// storeTaggedFormPropsAs writes an empty tag followed by a raw 202 block, so
					// the loader skips the empty tag and then opens the 202 stream. The components
					// (3), props (4) and datamodel (152) tags all use this pattern.
					in.skip();
					this.components.loadTaggedContent(in.getStreamReader(202), this, this);
					break;
				case 4:
					in.skip();
					loadProps(in.getStreamReader(202));
					break;
				case 17:
					// Tag 17 fills the script only when no script is present yet, so a tag 23
					// script read earlier is kept.
					if (this.script.isEmpty()) {
						this.script.loadTaggedContent(in);
					}
					break;
				case 23:
					this.script.loadTaggedContent(in);
					break;
				case 29: 
					// pixelPerInch is read only when the tag payload is exactly 4 bytes; a tag of
					// any other size is dropped without being kept as unhandled.
					if (in.getCurrentTagSize() == 4) {
						this.pixelPerInch.loadTaggedContent(in);
					}
					break;
				case 152:
					in.skip();
					this.datamodel.loadTaggedContent(in.getStreamReader(202));
					break;
				case 154:
					this.accessRights.loadTaggedContent(in);
					break;
				default:
					this.addUnhandled().loadTaggedContent(in);
			}
		}
		// Runs after all tags, including the component stream, have been read, and delegates to
		// the components list.
		this.afterLoad();
	}

	@Override
	public String addUniqueString(final String value) {
		// Returns and registers the value only when it is a valid simple script name, is not the
		// reserved "form", and is not yet in uniqueNames; otherwise it returns an empty string.
		// Because of short-circuiting, the set is changed only when the first two checks pass. For
		// example, "grid1" returns "grid1" the first time and "" the second time.
		return this.isValidScriptNameSimple(value) && !"form".equals(value) && this.uniqueNames.add(value) ? value
				: "";
	}

	@Override
	public boolean canAddUniqueString(final String value) {
		// The same test as addUniqueString, without registering the name.
		return this.isValidScriptNameSimple(value) && !"form".equals(value)
				&& !this.uniqueNames.contains(value);
	}
	
	public void createParametersJavaScriptObject(final Object jsParameters, final ArrayList<DProperty> publicIds) {
		// A DParameters value is copied through assign and a script array is loaded item by item;
		// any other value leaves the parameters unchanged.
		if (jsParameters instanceof DParameters) {
			this.datamodel.parameters.assign((DParameters)jsParameters);
		} else if (jsParameters instanceof NativeArray) {
			this.datamodel.parameters.loadScriptValue(jsParameters);
		}
	}

	public void createDatamodelJavaScriptObjects(final Object jsDatamodel, final ArrayList<DProperty> publicIds) {
		if (jsDatamodel instanceof DDatamodel) {
			this.datamodel.assign((DDatamodel)jsDatamodel);
		}
		// The datamodel is added to the public ids even when jsDatamodel was not a DDatamodel and
		// nothing was assigned.
		publicIds.add(this.datamodel);
	}

	/**
	 * For each item of a script array that checkAssignType accepts as a NonVisualComponent, a new
	 * design component is built from the source's header, given the source's values, and
	 * registered. Items of other types, and inputs that are not arrays, are ignored.
	 */
	public void createComponentsJavaScriptObjects(final Object jsComponents, final ArrayList<DProperty> publicIds) {
		// One 10-int header buffer is reused for every item; getHeader fills it from the current
		// source before createDesignComponent reads it.
		final int[] header = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		if (jsComponents instanceof NativeArray) {
			final NativeArray array = (NativeArray) jsComponents;
			final long count = array.getLength();
			for (long index = 0; index < count; index++) {
				final Object item = array.get(index);
				if (checkAssignType(item, NonVisualComponent.class)) {
					final NonVisualComponent sourceComponent = (NonVisualComponent) item;
					sourceComponent.getHeader(header);
					final NonVisualComponent component = DComponents.createDesignComponent(header, this);
					component.assign(sourceComponent);
					this.components.registerProperty(component);
					final String scriptName = component.getPropName();
					// Only components with a non-empty script name become public ids.
					if (!scriptName.isEmpty()) {
						publicIds.add(component);
					}
				}			
			}
		}
	}
	
	/**
	 * Works like createComponentsJavaScriptObjects, but for DFormControl items. Each new control
	 * adds its own public ids through getPublicIds, so nested controls can contribute more than
	 * one entry.
	 */
	public void createControlsJavaScriptObjects(final Object jsControls, final ArrayList<DProperty> publicIds) {
		final int[] header = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		if (jsControls instanceof NativeArray) {
			final NativeArray array = (NativeArray) jsControls;
			final long count = array.getLength();
			for (long index = 0; index < count; index++) {
				final Object item = array.get(index);
				if (checkAssignType(item, DFormControl.class)) {
					final DFormControl sourceControl = (DFormControl)item;
					sourceControl.getHeader(header);
					final DFormControl control = DComponents.createDesignControl(header, this, this);
					control.assign(sourceControl);
					this.components.registerProperty(control);
					control.getPublicIds(publicIds);
				}
			}
		}	
	}
	
	public void createFromPropsJavaScriptObjects(final Object jsFormProps, final String clientScript) {
		if (jsFormProps instanceof DForm) {
			this.assign((DForm)jsFormProps);
		}
		// The client script is set even when jsFormProps is not a DForm, by writing the value
		// field directly.
		this.script.value = clientScript;
	}
	
	@Override
	public void storeTaggedContent(final TaggedWriter out) throws IOException {
		out.putEmpty(150);
		this.windowKind.storeTaggedContentAs(42, out);
		this.pixelPerInch.storeTaggedContentAs(29, out);

		this.accessRights.storeTaggedContentAs(154, out);
		this.datamodel.storeTaggedContentAsStream(152, out);
		this.script.storeTaggedContentAs(23, out);
		this.storeTaggedFormPropsAs(4, out);
		this.components.storeTaggedChildren(this, out);
	}

	/**
	 * Renders the properties into a separate in-memory tagged stream first. The flush has to come
	 * before the buffer is copied, so that the raw 202 block holds every byte written.
	 */
	protected void storeTaggedFormPropsAs(final int tag, final TaggedWriter out) throws IOException {
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		final TaggedWriter stream = new TaggedWriter(data);
		this.storeTaggedFormProps(stream);
		stream.flush();

		out.putEmpty(tag);
		out.putRaw(202, data);
	}

	/**
	 * A single 16-byte buffer is reused for the two size tags. Each call writes only its first 8
	 * bytes, as two little-endian ints, which is the size that loadProps checks for tags 41 and
	 * 84.
	 */
	protected void storeTaggedFormProps(final TaggedWriter out) throws IOException {
		int offset = 0;
		final byte[] raw = new byte[16];
		LittleEndian.setInteger(this.width.value, raw, offset);
		offset += 4;
		LittleEndian.setInteger(this.height.value, raw, offset);
		out.putRaw(41, raw, 8);

		offset = 0;
		LittleEndian.setInteger(this.deltaLeft.value, raw, offset);
		offset += 4;
		LittleEndian.setInteger(this.deltaTop.value, raw, offset);
		out.putRaw(84, raw, 8);

		this.constraints.storeTaggedContentAs(10, out);
		this.color.storeTaggedContentAs(11, out);
		this.font.storeTaggedContentAs(6, out);
		this.caption.storeTaggedContentAs(15, out);
		this.stayOnTop.storeTaggedContentAs(77, out);
		this.configuration.storeTaggedContentAs(49, out);
		this.formPosition.storeTaggedContentAs(43, out);
		this.windowKind.storeTaggedContentAs(42, out);
		this.mdiTabOrientation.storeTaggedContentAs(80, out);
		this.autoSave.storeTaggedContentAs(48, out);
		this.initialEditMode.storeTaggedContentAs(56, out);
		this.jitEnabled.storeTaggedContentAs(89, out);
		this.onInitialize.storeTaggedContentAs(51, out);
		this.onFinalize.storeTaggedContentAs(68, out);
		this.onBeforeInputParams.storeTaggedContentAs(53, out);
		this.onAfterInputParams.storeTaggedContentAs(54, out);
		this.onAfterEditModeChanged.storeTaggedContentAs(61, out);
		this.onBeforeEditModeChanged.storeTaggedContentAs(82, out);
		this.onCloseQuery.storeTaggedContentAs(64, out);
		this.onUpdate.storeTaggedContentAs(65, out);
		this.onBeforeCommit.storeTaggedContentAs(76, out);
		this.onAfterCommit.storeTaggedContentAs(66, out);
		this.onRollback.storeTaggedContentAs(67, out);
		this.onBeforeRollback.storeTaggedContentAs(88, out);
		this.onHelp.storeTaggedContentAs(38, out);
		this.onActivate.storeTaggedContentAs(93, out);

		// The shortcut tag is omitted when there are no shortcuts. Otherwise each shortcut's
		// tagged content is written one after another into one raw tag 78 block, which loadProps
		// splits again at each tag 24.
		if (!this.shortcuts.isEmpty()) {
			final ByteArrayOutputStream data = new ByteArrayOutputStream();
			final TaggedWriter stream = new TaggedWriter(data);
			for (final DProperty p : this.shortcuts.properties) {
				p.storeTaggedContent(stream);
			}
			stream.flush();
			out.putRaw(78, data);
		}

		this.backgroundNodeId.storeTaggedContentAs(52, out);
		this.activeControl.storeTaggedContentAs(55, out);
		this.imageId.storeTaggedContentAs(75, out);
		this.helpNodeId.storeTaggedContentAs(79, out);
		this.statusbarVisible.storeTaggedContentAs(83, out);
		this.mainMenuVisible.storeTaggedContentAs(85, out);
		this.mainToolbarVisible.storeTaggedContentAs(86, out);
		this.minimizeToTray.storeTaggedContentAs(87, out);
		// Layout and extButtons use the non-empty-stream writer, which matches the nested reads in
		// loadProps for tags 90 and 60.
		this.layout.storeTaggedContentAsNonEmptyStream(90, out);
		this.formStyleNodeId.storeTaggedContentAs(91, out);
		this.toolbarDatasource.storeTaggedContentAs(59, out);
		this.standardButtons.storeTaggedContentAs(50, out);
		this.formFilterControl.storeTaggedContentAs(81, out);
		this.extButtons.storeTaggedContentAsNonEmptyStream(60, out);
	}
	
	/**
	 * Builds a spec listing. For each kind of item (parameter, the three datasource kinds, every
	 * component and control kind, and the form itself), it writes a declaration and then a const
	 * array that refers to those declarations by name. textOptions and level stay 0 throughout,
	 * and each declaration's value is rendered with option 16.
	 */
	public void storeSpec(final StringBuilder out) {
		int textOptions = 0;
		int level = 0;

		final DProperty paramProp = datamodel.parameters.getDefaultArrayItem();
		this.addPropertyDeclaration(out, "parameter").append(" =");
		paramProp.storeSpec(16, out, level, false);
		out.append(";").append("\n");
		out.append("\n");
		
		out.append("const").append(" ").append("parameters").append(" = ").append("\n").append('[');
		this.addMtdInitProp(textOptions, out, level + 1, "parameter").append(", ").append("... ");
		this.addNewLineIfNeed(textOptions, out).append("];").append("\n");
		out.append("\n");

		// Throwaway datasource objects are built only so their spec can be rendered; they are
		// never added to the datamodel.
		final DProperty datasourceProp = new DDatasource(this, 2, null);
		this.addPropertyDeclaration(out, "datasource").append(" =");
		datasourceProp.storeSpec(16, out, level, false);
		out.append(";").append("\n");
		out.append("\n");

		final DProperty directoryDSProp = new DDirectoryDatasource(this, null);
		this.addPropertyDeclaration(out, "directoryDatasource").append(" =");
		directoryDSProp.storeSpec(16, out, level, false);
		out.append(";").append("\n");
		out.append("\n");

		final DProperty buildUpDSProp = new DBuildupDatasource(this, null);
		this.addPropertyDeclaration(out, "buildupDatasource").append(" =");
		buildUpDSProp.storeSpec(16, out, level, false);
		out.append(";").append("\n");
		out.append("\n");

		out.append("const").append(" ").append("datamodel").append(" = ").append("\n").append('[');
		this.addTextShiftLn(textOptions, out, level + 1).append("children:");
		this.addTextShiftLn(textOptions, out, level + 1).append("[");
		this.addMtdInitProp(textOptions, out, level + 2, "datasource").append(", ");
		this.addMtdInitProp(textOptions, out, level + 2, "directoryDatasource").append(", ");
		this.addMtdInitProp(textOptions, out, level + 2, "buildupDatasource");
		this.addTextShiftLn(textOptions, out, level + 1).append("]");
		this.addNewLineIfNeed(textOptions, out).append("];").append("\n");
		out.append("\n");

		for (int i = 0; i < COMPONENT_VALUES.length; i++) {
			final int id = COMPONENT_VALUES[i];
			// Component kinds 1001 and 1201 get no declaration. Each other kind gets a header in
			// which all 7 slots hold its id.
			if (id == 1001 || id == 1201) {
				continue;
			}
			final int[] header = { id, id, id, id, id, id, id }; 

			final NonVisualComponent component = DComponents.createDesignComponent(header, this);
			this.addPropertyDeclaration(out, COMPONENT_NAMES[i]).append(" =");
			component.storeSpec(16, out, level, false);
			out.append(";").append("\n");
			out.append("\n");
		}

		out.append("const").append(" ").append("components").append(" =").append("\n").append('[');

		// The components array lists every component name except the last two.
		for (int i = 0; i != COMPONENT_NAMES.length - 2; i++) {
			addComma(out, i != 0);
			this.addMtdInitProp(textOptions, out, level + 1, COMPONENT_NAMES[i]);
		}

		this.addNewLineIfNeed(textOptions, out).append("];").append("\n");
		out.append("\n");

		for (int i = 0; i < FORM_CONTROL_NAMES.length; i++) {
			final int id = FORM_CONTROL_VALUES[i];
			final int[] header = { id, id, id, id, id, id, id }; 

			final DFormControl control = DComponents.createDesignControl(header, this, this);
			this.addPropertyDeclaration(out, FORM_CONTROL_NAMES[i]).append(" =");
			control.storeSpec(16, out, level, false);
			out.append(";").append("\n");
			out.append("\n");
		}

		out.append("const").append(" ").append("controls").append(" =").append("\n").append('[');

		for (int i = 0; i != FORM_CONTROL_NAMES.length; i++) {
			addComma(out, i != 0);
			this.addMtdInitProp(textOptions, out, level + 1, FORM_CONTROL_NAMES[i]);
		}

		this.addNewLineIfNeed(textOptions, out).append("];").append("\n");
		out.append("\n");
		
		// The form's own declaration lists every property except the datamodel, the components
		// list and the one named "script", with commas only between entries.
		this.addMtdInitProp(textOptions, out, level, "form").append("\n").append('[');
		int count = 0;
		for (final DProperty prop : this.properties) {
			if (prop instanceof DDatamodel) {
				continue;
			}
			if (prop instanceof DComponents) {
				continue;
			}
			if (prop.name.equals("script")) {
				continue;
			}
			addComma(out, count != 0); count++;
			prop.storeSpec(textOptions, out, level + 1, false);
		}
		this.addNewLineIfNeed(textOptions, out).append("];").append("\n");
		out.append("\n");

		out.append("const").append(" ").append("form").append(" =").append("\n").append('[');
		this.addMtdInitProp(textOptions, out, level + 1, "form");
		this.addNewLineIfNeed(textOptions, out).append("];");		
	}
	
	@Override
	public int storeTextContent(int textOptions, final StringBuilder out, int level, final boolean needComma) {
		textOptions = 0;
		this.addNewLineIfNeed(textOptions, out).append("//#region ").append("PARAMETERS").append('\n');
		this.datamodel.parameters.storeTextContent(12, out, 0, false);
		this.addNewLineIfNeed(textOptions, out).append("//#endregion ").append("PARAMETERS").append('\n');

		this.addNewLineIfNeed(textOptions, out).append("//#region ").append("DATAMODEL").append('\n');
		this.datamodel.storeNamedNodes(out).append('\n');
		// Datamodel properties go into a separate builder first so their count is known. When the
		// count is 0, the datamodel is written as an empty call "()" instead of an object literal.
		StringBuilder props = new StringBuilder();
		final int propCount = this.datamodel.storeTextContentProperties(textOptions, props, level + 1);
		out.append("const").append(' ').append("datamodel").append(" = ").append(this.datamodel.dsl);
		if (propCount != 0) {
			out.append("\n({").append(props);
			this.addNewLineIfNeed(textOptions, out);
			out.append("});");
		} else {
			out.append("();");
		}
		this.addNewLineIfNeed(textOptions, out).append("//#endregion ").append("DATAMODEL").append('\n');

		this.addNewLineIfNeed(textOptions, out).append("//#region ").append("COMPONENTS").append('\n');
		int itemCount = 0;
		final ArrayList<DProperty> propList = new ArrayList<>();
		props = new StringBuilder();
		for (final DProperty p : this.components.properties) {
			// Uses the same filter as getChildren and also requires the component to be
			// scriptable. Entries are comma-separated in props, and components whose name is
			// text-storable also get their own declaration, written with option 12 before the
			// array.
			if (p.isStorable() && p.scriptable() && (!p.checkPropOptions(2) || !p.isDefault())
					&& p instanceof DComponent && !((DComponent)p).isControl()) {
				if (itemCount != 0) {
					props.append(',');
				}
				itemCount++;
				p.storeTextContent(textOptions, props, level + 1, false);
				if (((DComponent)p).isTextNameStorable()) {
					propList.add(p);
				}
			}
		}
		// When no component passes the filter, an empty array is written and the named
		// declarations are skipped.
		if (itemCount != 0) {
			for (final DProperty property : propList) {
				property.storeTextContent(12, out, 0, false);
			}
			this.addNewLineIfNeed(textOptions, out).append("const").append(' ').append("components")
					.append(" = \n[").append(props);
			this.addNewLineIfNeed(textOptions, out).append("];\n");
		} else {
			out.append("const").append(' ').append("components").append(" = [];\n");
		}
		this.addNewLineIfNeed(textOptions, out).append("//#endregion ").append("COMPONENTS").append('\n');

		this.addNewLineIfNeed(textOptions, out).append("//#region ").append("CONTROLS").append('\n');
		this.children.storeNamedControls(out).append('\n');
		props = new StringBuilder();
		// The children render their own properties, and the returned count decides between a
		// filled array and an empty one.
		itemCount = this.children.storeTextContentProperties(textOptions, props, level + 1);
		if (itemCount != 0) {
			this.addNewLineIfNeed(textOptions, out).append("const").append(' ').append("controls")
			.append(" = \n[\n").append(props);
			this.addNewLineIfNeed(textOptions, out).append("];\n");
		} else {
			out.append("const").append(' ').append("controls").append(" = [];\n");
		}
		this.addNewLineIfNeed(textOptions, out).append("//#endregion ").append("CONTROLS").append('\n');

		this.addNewLineIfNeed(textOptions, out).append("//#region ").append("FORM").append('\n');
		out.append("const").append(' ').append("form").append(" = ").append("MtdForm.form").append("\n({");
		this.storeTextContentProperties(textOptions, out, level + 1);
		this.addNewLineIfNeed(textOptions, out).append("});\n");
		this.addNewLineIfNeed(textOptions, out).append("//#endregion ").append("FORM").append('\n');

		this.addNewLineIfNeed(textOptions, out).append("//#region ").append("CLIENT SCRIPT").append('\n');
		// The client script text is copied verbatim between the region markers.
		out.append(this.script.value);
		this.addNewLineIfNeed(textOptions, out).append("//#endregion ").append("CLIENT SCRIPT").append('\n');

		return 100;
	}
	
	@Override
	public void afterLoad() {
		this.components.afterLoad();
	}
	
	@Override
	public NonVisualComponent findComponent(final int id) {
		return this.components.findComponent(id);
	}

	@Override
	public NonVisualComponent findComponent(final int id, final Class cls) {
		final NonVisualComponent component = this.components.findComponent(id);
		return cls == null || cls.isInstance(component) ? component : null;
	}
	
	@Override
	public DControl findControl(final int id) {
		return this.components.findControl(id);
	}

	@Override
	public DDatasource findDatasource(final int uid) {
		return this.datamodel.findDatasource(uid);
	}

	@Override
	public DParameter findParameter(final int paramId) {
		// Linear search over the parameters; the first DParameter whose id matches is returned,
		// and null is returned when none matches.
		for (final DProperty property : this.datamodel.parameters.properties) {
			if (property instanceof DParameter && ((DParameter) property).id.value == paramId) {
				return (DParameter) property;
			}
		}
		return null;
	}
	
	/**
	 * Finds the root table for the node, builds a new form bound to it, and returns the form.
	 * Table nodes give their descriptor directly; find and query nodes read the table id from the
	 * first tag 1 of the runtime content, and server-side tables from the first tag 6. A table id
	 * of 0 counts as not found. Any other node type leaves the descriptor null, so the method
	 * throws InformException.
	 */
	public static DForm createFormForViewData(final ServerSideHost ssHost, final double nodeId) throws IOException {
		final Node node = MtdEngine.getValidNode(nodeId);
		final byte[] nodeContent = MtdEngine.getRuntimeContent(ssHost, nodeId);
		TableDescriptor tableDescriptor = null;

		switch (node.getType()) {
			case NodeType.TABLE:
				tableDescriptor = ((TableNode) node).getDescriptor();
				break;
			case NodeType.FIND:
			case NodeType.QUERY:
				double tableId = 0;
				final TaggedReader reader = new TaggedReader(nodeContent);
				// The loop stops at the first matching tag, or when getNextTag returns 0.
				while (reader.getNextTag() != 0) {
					if (reader.getCurrentTag() == 1) {
						tableId = reader.getNodeID();
						break;
					}
				}
				if (tableId != 0) {
					tableDescriptor = TableDescriptor.getIfExists(tableId);
				}
				break;
			case NodeType.SERVERSIDE_TABLE:
				double tableId0 = 0;
				final TaggedReader reader0 = new TaggedReader(nodeContent);
				while (reader0.getNextTag() != 0) {
					if (reader0.getCurrentTag() == 6) {
						tableId0 = reader0.getNodeID();
						break;
					}
				}
				if (tableId0 != 0) {
					tableDescriptor = TableDescriptor.getIfExists(tableId0);
				}
				break;
		}

		if (tableDescriptor == null) {
			throw new InformException("Отсутствует корневая таблица модели данных");
		}



		final DForm form = new DForm();
		final int formWidth = 320;
		final int formHeight = 240;
		final double tableId = tableDescriptor.getNodeId();
		final ArrayList<FieldDescriptor> primaryKeyFields = tableDescriptor.getPrimaryKeyFields();
		final List<FieldDescriptor> notPKFields = tableDescriptor.getFields();
		// Primary-key fields come first, so their grid columns are placed before the other fields.
		final List<FieldDescriptor> fields = new ArrayList<>();
		fields.addAll(primaryKeyFields);
		fields.addAll(notPKFields);
		int ctrlId = 0;
		// Maps each field id to the uid of the datasource its column or editor binds to.
		final HashMap<Integer, Integer> filedDS = new HashMap<>();

		final DDatasource tableDS = new DDatasource(form, 2, form.datamodel);
		tableDS.tableNode.setValue(tableId);
		// The main table datasource takes uid 1; directory datasources are numbered after it.
		tableDS.uid.setValue(1);

		if (node.getType() == NodeType.FIND || node.getType() == NodeType.QUERY || node.getType() == NodeType.SERVERSIDE_TABLE) {
			tableDS.searchNode.setValue(nodeId);
		}

		for (final FieldDescriptor field : fields) {
			int datasourceId = tableDS.uid.getValue();

			if (field.getType() == DataType.DIRECTORY) {
				// The uid is the number of nested datasources before the add plus 2, so the first
				// directory field gets 2, the next gets 3, and so on. Fields of other types map to
				// uid 1.
				datasourceId = tableDS.datasources.properties.size() + 2;
				final DDirectoryDatasource directoryDS = new DDirectoryDatasource(form, tableDS);
				directoryDS.tableNode.setValue(field.getReferenceId());
				directoryDS.uid.setValue(datasourceId);
				directoryDS.referenceFieldId.setValue(field.getId());
				tableDS.datasources.properties.add(directoryDS);
			}
			filedDS.put(field.getId(), datasourceId);
		}		

		final TaggedReader reader = new TaggedReader(nodeContent);
		// Server-side tables load a whole datamodel from each tag 152 sub-stream, while find and
		// query nodes load only parameters from tag 153.
		if (node.getType() == NodeType.SERVERSIDE_TABLE) {
			while (reader.next()) {
				if (reader.getCurrentTag() == 152) {
					form.datamodel.loadTaggedContent(reader.getSubStreamReader());
				}
			}
		} else if (node.getType() == NodeType.FIND || node.getType() == NodeType.QUERY) {
			while (reader.next()) {
				if (reader.getCurrentTag() == 153) {
					form.datamodel.parameters.loadTaggedContent(reader.getSubStreamReader());
				}
			}
		}

		// Hidden parameters are gathered in a separate list and removed afterwards, because
		// removing them while iterating the same list would fail.
		final ArrayList<DProperty> hiddenParams = new ArrayList<>();
		for (final DProperty p : form.datamodel.parameters.properties) {
			if (p instanceof DParameter && ((DParameter)p).hidden.value) {
				hiddenParams.add(p);
			}
		}
		form.datamodel.parameters.properties.removeAll(hiddenParams);


		// Each visible parameter is bound to the table datasource with map kind 2, a map-field uid
		// of -1, and the parameter's own id as the field.
		for (final DProperty prop : form.datamodel.parameters.properties) {
			if (prop instanceof DParameter) {
				final DParameter param = (DParameter) prop;
				final DParameterBind bind = new DParameterBind(tableDS);
				bind.paramId.setValue(param.id.getValue());
				bind.dataType.setValue(param.dataType.getValue());
				bind.mapKind.setValue(2);
				bind.mapField.uid.setValue(-1);
				bind.mapField.field.setValue(param.id.getValue());
				tableDS.parameters.add(bind);
			}
		}

		boolean blobExists = false;

		// The check for blob, file and geometry fields is made only when the table has primary-key
		// fields, so without a key no blob page, splitter or button is built.
		if (!primaryKeyFields.isEmpty()) {
			for (final FieldDescriptor field : fields) {
				final DataType fieldType = field.getType();
				if (fieldType == DataType.BLOB || fieldType == DataType.FILE || fieldType == DataType.GEOMETRY) {
					blobExists = true;
					break;
				}
			}
		}

		form.datamodel.datasources.properties.add(tableDS);
		form.formPosition.setValue(2);
		form.formPosition.setValue(1);
		form.autoSave.setValue(false);

		// The button's script flips the visibility of the controls with the script names
		// PageControl and SplitterControl, which are assigned further down.
		if (blobExists) {
			final DFormExtButton btn = new DFormExtButton(form);
			btn.imageSize.setValue(1);
			btn.imageId.setValue(1028);
			btn.hint.setValue("Показать BLOB поля");
			btn.onClick.setValue("ShowBLOB");
			form.extButtons.properties.add(btn);
			form.script.setValue("function ShowBLOB() { SplitterControl.visible = PageControl.visible = !PageControl.visible; }");
		}

		// The grid takes control id 0, then ctrlId advances; every later control takes the next
		// number in creation order.
		final DFormGrid grid = new DFormGrid(ctrlId ++, 0, 0, formWidth, formHeight, 0);
		grid.tabStop.setValue(true);
		grid.datasourceId.setValue(tableDS.uid.value);
		grid.readOnly.setValue(true);
		grid.waitLoadMessage.setValue("Загрузка ...");
		grid.dataFilterParamsKind.setValue(1);
		grid.align.setValue(5);
		grid.anchors.setValue(9);
		form.children.add(grid);

		for (final FieldDescriptor field : fields) {
			final DataType fieldType = field.getType();
			// Blob, file and geometry fields get no grid column. Primary keys are read-only with
			// width 100, date-time columns get width 100, and other columns get width -1. A
			// directory column shows the referenced field instead of the key field.
			if (!(fieldType == DataType.BLOB || fieldType == DataType.FILE ||  fieldType == DataType.GEOMETRY)) {
				final DGridColumn column = new DGridColumn(grid);
				column.caption.setValue(field.getCaption());
				column.datasourceId.setValue(filedDS.get(field.getId()));
				column.dataFieldId.setValue(field.getId());
				column.dataFormatId.setValue(field.getFormat());
				column.readOnly.setValue(false);
				column.titleAlignment.setValue(2);
				switch (fieldType) {
					case PRIMARY_KEY:
						column.width.setValue(100);
						column.readOnly.setValue(true);
						break;
					case DIRECTORY:
						column.width.setValue(-1);
						column.dataFieldId.setValue(field.getRefFieldId());
						break;
					case DATE_TIME:
						column.width.setValue(100);
						break;
					default:
						column.width.setValue(-1);
						break;
				}
				grid.columns.add(column);
			}
		}

		if (blobExists) {
			// The page control starts hidden. Only the ShowBLOB button script turns it and the
			// splitter visible.
			final DFormPageControl page = new DFormPageControl(ctrlId ++, 0, 0, formWidth, formHeight, 0);
			page.setOwner(form);
			page.setScriptName("PageControl");
			page.tabStop.setValue(true);
			page.setVisible(false);
			page.align.setValue(2);
			page.anchors.setValue(9);
			page.tabVisible.setValue(true);

			for (final FieldDescriptor field : fields) {
				final DataType fieldType = field.getType();
				if (!(fieldType == DataType.BLOB || fieldType == DataType.GEOMETRY || fieldType == DataType.FILE)) {
					continue;
				}		

				// Report-type blobs get no tab.
				if (field.getBlobType() == FieldDescriptor.BlobType.REPORT) {
					continue;
				}

				final int dsId = filedDS.get(field.getId());
				final DFormTabshit tab = new DFormTabshit(ctrlId ++, 0, 24, 4, 100, 0);
				tab.caption.setValue(field.getCaption());
				tab.tabVisible.setValue(true);
				page.children.add(tab);

				// A blob type not handled in this switch still gets its tab, but the tab is left
				// empty.
				switch (field.getBlobType()) {
					case TEXT:
						final DFormEdit edit = new DFormEdit(ctrlId ++, 0, 24, 4, 100, 2);
						edit.datasource.setValue(dsId);
						edit.datafield.setValue(field.getId());
						edit.align.setValue(5);
						edit.anchors.setValue(9);
						tab.children.add(edit);
						break;
					case IMAGE:
					case OBJECT:
						final DFormImage image = new DFormImage(ctrlId ++, 0, 24, 4, 100, 0);
						image.datasourceID.setValue(dsId);
						image.datafieldID.setValue(field.getId());
						image.proportional.setValue(true);
						image.center.setValue(true);
						image.align.setValue(5);
						image.anchors.setValue(9);
						tab.children.add(image);
						break;
					case SCHEME:
						final DFormScheme scheme = new DFormScheme(ctrlId ++, 0, 24, 4, 100, 0);
						scheme.datasourceID.setValue(dsId);
						scheme.datafieldID.setValue(field.getId());
						scheme.align.setValue(5);
						scheme.anchors.setValue(9);
						tab.children.add(scheme);
						break;
					case DOCUMENT:
						final DFormDocument document = new DFormDocument(ctrlId ++, 0, 24, 4, 100, 0);
						document.datasourceId.setValue(dsId);						
						document.datasourceField.setValue(field.getId());
						document.align.setValue(5);
						document.anchors.setValue(9);
						tab.children.add(document);
						break;
				}
			}

			final DFormSplitter splitter = new DFormSplitter(ctrlId ++, 0, 0, formWidth, formHeight, 0);
			splitter.setOwner(form);
			splitter.setScriptName("SplitterControl");
			// The splitter is tied to the page control by the page's id. Children end up in the
			// order grid, splitter, page.
			splitter.associate.setValue(page.id.getValue());
			splitter.setVisible(false);
			splitter.align.setValue(2);
			splitter.anchors.setValue(13);

			form.children.add(splitter);
			form.children.add(page);

		}
		return form;
	}

	/**
	 * Names registered through addUniqueString; canAddUniqueString only reads this set.
	 */
	private final HashSet<String> uniqueNames= new HashSet<>();
	/**
	 * Filled from tags 44 and 45 in loadProps and not written back by storeTaggedFormProps.
	 */
	private int legacyX = 0;
	private int legacyY = 0;

	/**
	 * Written as its own outer stream (tag 152) rather than through the property block, which is
	 * why the constructor turns off its storable flag.
	 */
	private final DDatamodel datamodel= new DDatamodel(this);
	private final DComponents components = new DComponents(this, 4);
	private final DPropertyEnum windowKind= new DPropertyEnum(this, "windowKind", 131584, FORM_WINDOW_KIND_NAMES);
	private final DPropertyEnum formPosition= new DPropertyEnum(this, "position", 131584, 3, FORM_POSITION_NAMES);
	private final DPropertyInt pixelPerInch = new DPropertyInt(this, "dpi", 33280, 96);
	private final DPropertyInt deltaLeft = new DPropertyInt(this, "deltaLeft", 32770, 0);
	private final DPropertyInt deltaTop = new DPropertyInt(this, "deltaTop", 32898, 0);

	private final DPropertyString caption = new DPropertyString(this, "caption", 2097154);
	private final DPropertyString configuration = new DPropertyString(this, "configuration", 2097154);
	private final DLayout layout = new DLayout(this, "layout");
	private final DPropertyEnum mdiTabOrientation= new DPropertyEnum(this, "mdiTabOrientation", 
			32770, 0, MDI_TAB_ORIENTATION_NAMES);
	private final DPropertyBool autoSave = new DPropertyBool(this, "autoSave", 8194, true);
	private final DPropertyBool initialEditMode = new DPropertyBool(this, "initialEditMode", 4098, false);
	private final DPropertyNodeRef backgroundNodeId= new DPropertyNodeRef(this, "backgroundNode", 2, 0.0);
	private final DPropertyControl activeControl = new DPropertyControl(this, "activeControl");
	private final DPropertyEnumSet standardButtons = new DPropertyEnumSet(this, "standardButtons", 
			33280, 7, FORM_STANDARD_BUTTON_NAMES);
	private final DPropertyControl formFilterControl = new DPropertyControl(this, "formFilterControl");
	private final DPropertyNodeRef helpNodeId= new DPropertyNodeRef(this, "helpNode", 2, 0.0);
	private final DPropertyBool statusbarVisible= new DPropertyBool(this, "statusbarVisible", 8194, true);
	private final DPropertyBool mainMenuVisible = new DPropertyBool(this, "mainMenuVisible", 8194, true);
	private final DPropertyBool mainToolbarVisible= new DPropertyBool(this, "mainToolbarVisible", 8194, true);
	private final DPropertyBool minimizeToTray= new DPropertyBool(this, "minimizeToTray", 4098, false);
	private final DPropertyBool jitEnabled = new DPropertyBool(this, "jitEnabled", 8194, true);
	private final DPropertyNodeRef formStyleNodeId= new DPropertyNodeRef(this, "formStyleNodeId", 2, 0.0);

	private final DPropertyInt imageId = new DPropertyInt(this, "formIconId", 32770, 0);
	private final DPropertyBool stayOnTop= new DPropertyBool(this, "stayOnTop", 4098, false);
	private final DFormExtButtons extButtons = new DFormExtButtons(this, "extButtons");
	private final DPropertyDatasource toolbarDatasource = new DPropertyDatasource(this, "toolbarDatasource");

	/**
	 * Filled from tag 78 in loadProps and written back only when not empty.
	 */
	private final DFormShortcuts shortcuts = new DFormShortcuts(this, "shortcuts");

	private final DPropertyString onHelp= new DPropertyString(this, "onHelp", 2097154); // = 38
	private final DPropertyString onInitialize = new DPropertyString(this, "onInitialize", 2097154);// = 51
	private final DPropertyString onFinalize = new DPropertyString(this, "onFinalize", 2097154); // = 68
	private final DPropertyString onActivate = new DPropertyString(this, "onActivate", 2097154);// = 93
	private final DPropertyString onBeforeInputParams= new DPropertyString(this, "onBeforeInputParams", 2097154);// = 53 
	private final DPropertyString onAfterInputParams= new DPropertyString(this, "onAfterInputParams", 2097154); // = 54
	private final DPropertyString onBeforeEditModeChanged= new DPropertyString(this, "onBeforeEditModeChanged", 2097154);// = 82
	private final DPropertyString onAfterEditModeChanged= new DPropertyString(this, "onAfterEditModeChanged", 2097154); // = 61
	private final DPropertyString onCloseQuery= new DPropertyString(this, "onCloseQuery", 2097154); //= 64
	private final DPropertyString onUpdate = new DPropertyString(this, "onUpdate", 2097154); // = 65
	private final DPropertyString onBeforeCommit = new DPropertyString(this, "onBeforeCommit", 2097154); // = 76
	private final DPropertyString onAfterCommit = new DPropertyString(this, "onAfterCommit", 2097154); // = 66
	private final DPropertyString onBeforeRollback = new DPropertyString(this, "onBeforeRollback", 2097154); // = 88
	private final DPropertyString onRollback = new DPropertyString(this, "onRollback", 2097154); // = 67
	/**
	 * Loaded from tag 23, or from tag 17 when still empty, and written back only as tag 23.
	 */
	private final DPropertyString script = new DPropertyString(this, "script", 2097154);

}
