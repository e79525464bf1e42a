/*
 * Holds the components of a form as a flat list and moves them between a tagged binary stream, a
 * text form and live objects. loadTaggedContent reads tag by tag. A header tag creates a control
 * or non-visual component through the createDesign factories, and the attribute tags that follow
 * go to the one created most recently. storeTaggedChildren writes the same tag layout back and
 * recurses through each component's children. Tags the loader does not recognise are kept as
 * unhandled items, and storeTextContent prints them under unknownTags. findComponent and
 * findControl search the flat list by id.
 */
package inform.agent.mtd.obj;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class DComponents extends DObject
{
	public DComponents(DProperty object, int propOptions)
	{
		super(object, "components", propOptions | 16);
	}

	/**
	 * Forwards afterLoad to every DComponent entry. Nested components are included, because
	 * loading registers them in this same list.
	 */
	public void afterLoad()
	{
		DProperty property;

		for (Iterator iterator = properties.iterator(); iterator.hasNext();)
		{
			property = (DProperty)iterator.next();
			if (property instanceof DComponent)
			{
				((DComponent)property).afterLoad();
			}
		}
	}

	/**
	 * store this object as text content.
	 */
	public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma)
	{
		DProperty property;
		RawObject item;
		int levelPlus = level + 1;
		boolean comma = false;
		// The count starts at the number of unknown items and adds what each property reports.
		// With three properties reporting 1 each and two unknown items, the result is 5.
		int outputCount = unhandledItems.size();

		addTextShiftLn(0, out, level).append("components: [");
		for (Iterator iterator = properties.iterator(); iterator.hasNext();)
		{
			property = (DProperty)iterator.next();
			// Each property is called with needComma set to true. comma also records whether any
			// property was written, which decides the comma placed before the unknownTags label.
			comma = true;
			outputCount += property.storeTextContent(0, out, levelPlus, comma);
		}
		if (!unhandledItems.isEmpty())
		{
			addNewLineIfNeed(0, out);
			addTextShiftLn(0, out, levelPlus);
			addComma(out, comma);
			out.append("unknownTags: [");
			// Only the last unknown item is written without a comma: with two items, index 0 gets
			// true and index 1 gets false. Items sit at level + 2, one step deeper than their
			// label.
			int lastIndex = unhandledItems.size() - 1;
			for (int index = 0; index <= lastIndex; index++)
			{
				item = unhandledItems.get(index);
				item.storeTextContent(textOptions, out, level + 2, index != lastIndex);
			}
			addTextShiftLn(0, out, levelPlus).append("]");
		}
		addComma(addTextShiftLn(0, out, level).append("]"), needComma);
		return outputCount;
	}

	/**
	 * Reads tags until the stream ends and keeps state about the component whose header was read
	 * last. newComponent serves tags that any component accepts, newControl serves tags only
	 * controls accept, and newComponentIndex locates the entry for tags 13 and 39. A closing tag
	 * clears that state. Attribute tags that arrive with no matching current component are
	 * ignored, except tag 39 and unknown tags, which are then stored on this object.
	 */
	public void loadTaggedContent(TaggedReader in, DComponent owner, DControl parent)
		throws IOException
	{
		int newComponentIndex = -1;
		DFormControl newControl = null;
		DComponent newComponent = null;
		int[] header;

		while (in.next())
		{
			switch(in.getCurrentTag())
			{
				case 20:
					in.checkCurrentTag(20, 28);
					header = LittleEndian.toIntArray(in.getRaw());
					// The header ints pick the class in createDesignComponent, and the nested
					// stream under tag 0xca holds that component's own content.
					newComponent = loadDesignComponent(header, owner, in.getStreamReader(0xca));
					if (newComponent != null)
					{
						// Recorded before registerProperty, so that later script-name and tag 39
						// data can find the entry by position in properties.
						newComponentIndex = properties.size();
						registerProperty(newComponent);
					}
					else
					{
						newComponentIndex = -1;
					}
					break;

				// Tag 21 ends a non-visual component; storeTaggedChildren writes it as that
				// component's closing tag.
				case 21:
					newComponent = null;
					newComponentIndex = -1;
					break;

				case 2:
					in.checkCurrentTag(2, 28);
					header = LittleEndian.toIntArray(in.getRaw());
					// A control is also the current component, so tag 154 and the script name
					// reach it through newComponent and the index.
					newComponent = newControl = loadDesignControl(header, owner, parent, in.getStreamReader(0xca));
					if (newControl != null)
					{
						newComponentIndex = properties.size();
						registerProperty(newControl);
					}
					else
					{
						newComponentIndex = -1;
					}
					break;

				// Tag 3 introduces a children block. The recursive call runs on this same object,
				// so children are registered in this flat list too, with newControl passed as
				// their parent. The caller's locals survive the call, so tags after the block
				// still apply to the enclosing control; storeTaggedChildren writes visible,
				// constraints and later tags after the children.
				case 3:
					in.skip();
					if ( 0 <= newComponentIndex && newComponentIndex <= properties.size())
					{
						loadTaggedContent(in.getStreamReader(0xca), owner, newControl);
					}
					else
					{
						in.skip();

					}
					break;

				case 16:
					// Tag 16 ends a control and clears both references.
					newComponent = newControl = null;
					newComponentIndex = -1;
					break;

				case 154:
					if (newComponent != null)
					{
						newComponent.accessRights.loadTaggedContent(in);
					}
					break;

				case 13:
				{
					String str = in.getString();
					if ( 0 <= newComponentIndex && newComponentIndex <= properties.size())
					{
						DComponent component = (DComponent)properties.get(newComponentIndex);
						if (component != null)
						{
							component.setScriptName(str);
						}
					}
					break;
				}

				case 39:
					// Tag 39 carries an int selector. A value of 1 marks a ranking block for the
					// current control. Any other value is kept as unhandled data on the current
					// entry or, when no entry is current, on this object.
					switch (in.getInt())
					{
						case 1:
							// ranking
							if (newControl != null)
							{
								newControl.ranking.loadTaggedContent(in.getSubStreamReader());
							}
							break;

						default:
							if ( 0 <= newComponentIndex && newComponentIndex <= properties.size())
							{
								DProperty component = properties.get(newComponentIndex);
								if (component != null)
								{
									component.addUnhandled().loadTaggedContent(in);
								}
							}
							else
							{
								addUnhandled().loadTaggedContent(in);
							}
					}
					break;

				case 5: // aligns
					if (newControl != null)
					{
						in.checkCurrentTag(5, 2);
						// Two bytes: align first, then anchors, in the order storeTaggedChildren
						// writes them.
						byte[] layout = in.getRaw();
						newControl.setAlign(layout[0]);
						newControl.setAnchors(layout[1]);
					}
					break;

				case 7: // enabled=false
					if (newControl != null)
					{
						newControl.setEnabled(false);
					}
					break;

				case 6: // font
					if (newControl != null)
					{
						// An explicit font turns parentFont off, and a later tag 12 turns it back
						// on; the store order writes tag 6 before tag 12.
						newControl.font.loadTaggedContent(in);
						newControl.parentFont.setValue(false);
					}
					break;

				case 10: // constraints
					if (newControl != null)
					{
						newControl.constraints.loadTaggedContent(in);
					}
					break;

				case 12: // parent font
					if (newControl != null)
					{
						newControl.parentFont.value = true;
					}
					break;

				case 30: // parent color
					if (newControl != null)
					{
						newControl.parentColor.value = true;
					}
					break;

				case 31: // popup menu id
					if (newControl != null)
					{
						newControl.setPopupMenuID(in.getInt());
					}
					break;

				case 34: // margins
					if (newControl != null)
					{
						in.checkCurrentTag(34, 16);
						newControl.margins.loadTaggedContent(in);
						// Margins in the stream imply alignWithMargins, the flag that the DControl
						// constructor ties margin storability to.
						newControl.alignWithMargins.value = true;
					}
					break;

				case 19:
					if (newControl != null)
					{
						newControl.action.loadTaggedContent(in);
					}
					break;

				case 9: // hint
					if (newControl != null)
					{
						newControl.setHint(in.getString());
					}
					break;

				case 8: // visible=false
					if (newControl != null)
					{
						newControl.setVisible(false);
					}
					break;

				case 11:
					if (newControl != null)
					{
						newControl.color.loadTaggedContent(in);
						// An explicit color turns parentColor off, as tag 6 does for the font.
						newControl.parentColor.value = false;
					}
					break;

				default:
					// Unrecognised tags are kept through addUnhandled rather than dropped.
					addUnhandled().loadTaggedContent(in);
			}
		}
	}

	/**
	 * Writes each component as a header tag, a content stream, attribute tags, a children block
	 * and a closing tag. DFormControl instances use 2 … 16 and all others use 20 … 21, the layout
	 * loadTaggedContent reads.
	 */
	public void storeTaggedChildren(ArrayList<DComponent> components, TaggedWriter out)
		throws IOException
	{
		DComponent component;
		int[] header;

		for (Iterator iterator = components.iterator(); iterator.hasNext();)
		{
			component = (DComponent)iterator.next();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			TaggedWriter stream = new TaggedWriter(data);
			header = new int[7];
			// Content is serialised first because storeTaggedContent fills the seven-int header,
			// which must be complete before it is written ahead of the content.
			component.storeTaggedContent(header, stream);
			stream.flush();
			if (component instanceof DFormControl)
			{
				DFormControl control = (DFormControl)component;
				out.putRaw(2, LittleEndian.intArrayToBinary(header, header.length));
				out.putRaw(0xca, data);

				// The same buffer and writer are reset and reused for the ranking. The 39/1 pair
				// is emitted only when the ranking produced at least one byte.
				data.reset();
				stream.reset(data);
				control.ranking.storeTaggedContent(stream);
				stream.flush();
				if (data.size() != 0)
				{
					out.putInt32(39, 1);
					out.putRaw(0xca, data.internalBuffer(), data.size());
				}

				control.accessRights.storeTaggedContentAs(154, out);
				control.scriptName.storeTaggedContentAs(13, out);
				// Enabled and visible are written only when false, as the empty tags 7 and 8 that
				// the loader turns back into false.
				if (control.enabled.isStorable() && !control.enabled.value)
				{
					out.putEmpty(7);
				}

				// Align and anchors share one tag. Both bytes are written when either value is
				// storable and either differs from its default.
				if ((control.align.isStorable()|| control.anchors.isStorable()) &&
					(!control.align.isDefault() || !control.anchors.isDefault()))
				{
					byte[] layout = new byte[2];
					layout[0] = (byte)control.align.value;
					layout[1] = (byte)control.anchors.value;
					out.putRaw(5, layout);
				}

				control.parentColor.storeTaggedContentAs(30, out);
				control.color.storeTaggedContentAs(11, out);

				control.hint.storeTaggedContentAs(9, out);
				storeTaggedChildren(control, out);
				if (control.visible.isStorable() && !control.visible.value)
				{
					out.putEmpty(8);
				}

				control.constraints.storeTaggedContentAs(10, out);
				control.margins.storeTaggedContentAs(34, out);
				control.font.storeTaggedContentAs(6, out);
				control.parentFont.storeTaggedContentAs(12, out);
				control.action.storeTaggedContentAs(19, out);
				control.popupMenu.storeTaggedContentAs(31, out);
				out.putEmpty(16);
			}
			else
			{
				out.putRaw(20, LittleEndian.intArrayToBinary(header, header.length));
				out.putRaw(0xca, data);
				component.accessRights.storeTaggedContentAs(154, out);
				component.scriptName.storeTaggedContentAs(13, out);
				storeTaggedChildren(component, out);
				out.putEmpty(21);
			}
		}
	}

	/**
	 * Writes nothing when getChildren returns null or an empty list. Otherwise the children are
	 * serialised into a separate buffer and emitted as an empty tag 3 followed by that buffer
	 * under 0xca, the block that the loader's case 3 expects.
	 */
	public void storeTaggedChildren(DComponent parent, TaggedWriter out)
		throws IOException
	{
		ArrayList<DComponent> children;

		children = parent.getChildren();
		if (children != null && !children.isEmpty())
		{
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			TaggedWriter stream = new TaggedWriter(data);
			storeTaggedChildren(children, stream);
			out.putEmpty(3);
			out.putRaw(0xca, data);
		}
	}

	/**
	 * Returns the first entry with the given id that is a non-visual component, or null if none
	 * matches. Nested components are found too, since loading registers them in this list.
	 */
	public NonVisualComponent findComponent(int id)
	{
		DProperty property;
		DComponent component;

		for (Iterator iterator = properties.iterator(); iterator.hasNext();)
		{
			property = (DProperty)iterator.next();
			if (property instanceof DComponent)
			{
				component = (DComponent)property;
				if (component.id.value == id && !component.isControl() &&
					(component instanceof NonVisualComponent))
				{
					return (NonVisualComponent)component;
				}
			}
		}
		return null;
	}

	/**
	 * Same linear search as findComponent, but it accepts only entries that report isControl and
	 * are DControl instances.
	 */
	public DControl findControl(int id)
	{
		DProperty property;
		DComponent component;

		for (Iterator iterator = properties.iterator(); iterator.hasNext();)
		{
			property = (DProperty)iterator.next();
			if (property instanceof DComponent)
			{
				component = (DComponent)property;
				if (component.id.value == id && component.isControl() &&
					(component instanceof DControl))
				{
					return (DControl)component;
				}
			}
		}
		return null;
	}

	/**
	 * header[0] selects the class, and header[1] and header[6] go to its constructor. Listed
	 * legacy types become DDeprecatedComponent and unknown types become UnimplementedComponent,
	 * both keeping the type number, so no type value yields null. The owner is not set here;
	 * loadDesignComponent sets it.
	 */
	static NonVisualComponent createDesignComponent(int[] header, DComponent owner)
	{
		int componentType = header[0];
		NonVisualComponent component;
		switch(componentType)
		{
			case 1: // INFOGEN_LINK addNewLinkFunction
				component = new DFormLauncherComponent(header[1], header[6]);
				break;

			case 3: // INFPRGEN_SHEET_LINK addNewLinkRegSheetFunction
				component = new DFormRowSelectorComponent(header[1], header[6]);
				break;

			case 4: // INFPGEN_INPUT_PARAMETERS addNewFormParamsComponentFunction
			case 101: // INFPRGEN_MODIFY_DOCUMENT MODIFY_COMPONENT
			case 402:
			case 1001: // INFPGEN_UNLOADER
			case 1201: // INFPGEN_ADD_TO_FOLDER
				component = new DDeprecatedComponent(componentType, header[1], header[6]);
				break;

			case 5: // INFPGEN_MENU MENU_COMPONENT
				component = new DPopupMenuComponent(header[1], header[6]);
				break;

			case 6: // INFPGEN_PARAM_LINK
				component = new DParamsInputComponent(header[1], header[6]);
				break;

			case 7: // INFOGEN_FORM_SECURITY
				component = new DSecurityComponent(header[1], header[6]);
				break;

			case 8: // INFPGEN_PERIOD
				component = new DPeriodAdjust(header[1], header[6]);
				break;

			case 9: // INFOGEN_FORM_JOB_SERVER addNewJobServerFunction
				component = new DServerTask(header[1], header[6]);
				break;

			case 10: // INFPGEN_SPELL_CHECK
				component = new DSpellCheckComponent(header[1], header[6]);
				break;

			case 11: // INFPGEN_DIAGRAM_GANTT addNewDiagramGanttFunction
				component = new DGanttChartComponent(header[1], header[6]);
				break;

			case 201: // INFPGEN_REPORT addNewReportLinkFunction
				component = new DReportLauncherComponent(header[1], header[6]);
				break;

			case 301: // INFPGEN_SCRIPT SCRIPT_COMPONENT
				component = new DScriptLauncher(header[1], header[6]);
				break;

			case 401: // INFPGEN_DATASOURCE addNewDatasourceFunction
				component = new DDbfReader(header[1], header[6]);
				break;

			case 403: // INFPGEN_IMPORT_EXPORT_FILES
				component = new DExternalFilesComponent(header[1], header[6]);
				break;

			case 404: // INFPGEN_BARCODE_SCANNER
				component = new DBarcodeScanner(header[1], header[6]);
				break;

			case 405: // INFPGEN_EXPORT_IMPORT_XML addNewReplicatorLandFunction
				component = new DReplicaLauncherComponent(header[1], header[6]);
				break;

			case 501: // INFPGEN_SQL_DATASOURCE addNewSqlDatasourceFunction
				component = new DSpExecComponent(header[1], header[6]);
				break;

			case 502: // addNewDSourceFunction
				component = new DDatalocator(header[1], header[6]);
				break;

			case 601: // INFPGEN_NODE NODE_PROCESSING
				component = new DNodeLauncherComponent(header[1], header[6]);
				break;

			case 602: // INFPGEN_FORM_INPUT_MESSAGES addNewStClientFunction
				component = new DMessageExchange(header[1], header[6]);
				break;

			case 603: // INFPGEN_CONNECT_TO_SERVER
				component = new DExternalAppComponent(header[1], header[6]);
				break;

			case 701: // INFPGEN_CALL_SIGNATURE
				component = new DSignSelectorComponent(header[1], header[6]);
				break;

			case 702: //INFPGEN_CONTROL_SIGNATURES
				component = new DSignEditorComponent(header[1], header[6]);
				break;

			case 801: //INFPGEN_AGREEMENT_CONFIRMATION
				component = new DAgreementComponent(header[1], header[6]);
				break;

			case 802: // INFPGEN_AGREEMENT_DOCINFO
				component = new DAgreementDocInfoComponent(header[1], header[6]);
				break;

			case 1301: //INFPRGEN_OPERATE_DOCUMENTS addNewGetDocFunction
				component = new DDocumentComponent(header[1], header[6]);
				break;

			case 1501: //INFPRGEN_SHOW_USERLIST USER_COMPONENT
				component = new DEditUserComponent(header[1], header[6]);
				break;

			default:
				component = new UnimplementedComponent(componentType, header[1], header[6]);
		}
		return component;
	}

	/**
	 * Creates the component, sets its owner, then reads its content from the nested stream; the
	 * result is never null.
	 */
	static private DComponent loadDesignComponent(int[] header, DComponent owner, TaggedReader in)
		throws IOException
	{
		NonVisualComponent component;

		component = createDesignComponent(header, owner);
		component.setOwner(owner);
		component.loadTaggedContent(in);
		return component;
	}

	/**
	 * header[0] selects the class, and header[1] through header[6] go to the constructor. Unknown
	 * types give UninplementedControl, so the result is never null. setParent also adds the
	 * control to the parent's children list, which is how DControls.doAssign attaches its copies.
	 */
	static DFormControl createDesignControl(int[] header, DComponent owner, DControl parent)
	{
		int controlType = header[0];
		DFormControl control;
		switch(controlType)
		{
			case 1: // INFOGEN_STATIC_TEXT - static text
				control = new DFormLabel(header[1], header[2], header[3], header[4], header[5], header[6]);
				break;

			case 2: // INFOGEN_FORM_EDIT - input data
				control = new DFormEdit(header[1], header[2], header[3], header[4], header[5], header[6]);
				break;

			case 3: // INFOGEN_PUSHBUTTON - button
				control = new DFormButton(header[1], header[2], header[3], header[4], header[5], header[6]);
				break;

			case 4: // INFOGEN_CHECKBOX - checkbox
				control = new DFormCheckBox(header[1], header[2], header[3], header[4], header[5], header[6]);
				break;

			case 5: // INFOGEN_RADIO - radio button group
				control = new DFormRadioButton(header[1], header[2], header[3], header[4], header[5], header[6]);
				break;

			case 7: // INFPGEN_GROUP - group box
				control = new DFormPanel(header[1], header[2], header[3], header[4], header[5], header[6]);
				break;

			case 8: // INFPGEN_PICTURE - use picture
				control = new DFormImage(header[1], header[2], header[3], header[4], header[5], header[6]);
				break;

			case 9: // INFPGEN_TS_CONTROL
				control = new DFormPageControl(header[1], header[2], header[3], header[4], header[5], header[6]);
				break;

			case 10: // INFPGEN_TABBED_NOTEBOOK - show elements on tabs
				control = new DFormTabshit(header[1], header[2], header[3], header[4], header[5], header[6]);
				break;

			case 11: // INFPGEN_LINE_ELEMENTS - table structure
				control = new DFormGrid(header[1], header[2], header[3], header[4], header[5], header[6]);
				break;

			case 12: // INFPGEN_NAVIGATOR_EXT - navigation panel
				control = new DFormNavigator(header[1], header[2], header[3], header[4], header[5], header[6]);
				break;

			case 13: // INFPGEN_MDI_FRAME - MDI child frame
				control = new DFormFrame(header[1], header[2], header[3], header[4], header[5], header[6]);
				break;

			case 14: // INFPGEN_DIAGRAM - diagram
				control = new DFormDiagram(header[1], header[2], header[3], header[4], header[5], header[6]);
				break;

			case 15:
				control = new DFormSplitter(header[1], header[2], header[3], header[4], header[5], header[6]);
				break;

			case 17:
				control = new DFormMetaTree(header[1], header[2], header[3], header[4], header[5], header[6]);
				break;

			case 20: // INFPGEN_TREE - tree
				control = new DFormTree(header[1], header[2], header[3], header[4], header[5], header[6]);
				break;

			case 21: // INFPGEN_SCHEME - scheme
				control = new DFormScheme(header[1], header[2], header[3], header[4], header[5], header[6]);
				break;

			case 26: // INFPGEN_TABS - tabs
				control = new DFormTabs(header[1], header[2], header[3], header[4], header[5], header[6]);
				break;

			case 27: // INFPGEN_DOC_LINK - document editor
				control = new DFormDocument(header[1], header[2], header[3], header[4], header[5], header[6]);
				break;

			case 30: // INFPGEN_ANALYTIC_TABLE - analytic table
				control = new DFormAnaliticTable(header[1], header[2], header[3], header[4], header[5], header[6]);
				break;

			case 31: // INFPGEN_CALENDAR - calendar
				control = new DFormCalendar(header[1], header[2], header[3], header[4], header[5], header[6]);
				break;

			case 16: // deprecated
			case 18: // INFPGEN_BLANK_FIELD
			case 19: // deprecated
			case 28: // deprecated
				control = new DDeprecatedControl(controlType, header[1], header[2], header[3], header[4],
					header[5], header[6]);
				break;

			default:
				control = new UninplementedControl(controlType, header[1], header[2], header[3], header[4],
					header[5], header[6]);
				break;
		}
		control.setOwner(owner);
		control.setParent(parent);
		return control;
	}

	/**
	 * Content is read only after createDesignControl has set the owner and parent.
	 */
	static private DFormControl loadDesignControl(int[] header, DComponent owner, DControl parent, TaggedReader in)
		throws IOException
	{
		DFormControl control;

		control = createDesignControl(header, owner, parent);
		control.loadTaggedContent(in);
		return control;
	}
}
