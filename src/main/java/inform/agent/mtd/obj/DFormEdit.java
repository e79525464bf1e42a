/*
 * Reads and writes the properties of a form edit control as a tagged stream. loadTaggedContent
 * first copies two option bits into debugMode and multiLine, then hands each tag to the property
 * field that parses it and passes unknown tags to super.loadTag. storeTaggedContent works the
 * other way: it folds several property values back into the options bits, fills the header, and
 * writes each property under its tag, with a few conditional or nested tags. The property fields
 * are the state the two methods share, and isSpellChecked asks the owning container before one
 * option bit is set.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
	Form edit control.
*/
public class DFormEdit extends DFormControl {
    public static final int EO_DEBUG_MODE = 1;
    public static final int EO_MULTILINE = 2;

    /**
     * Creates an edit with no option bits set, through the options constructor.
     */
    public DFormEdit() {
        this(0);
    }

    /**
     * Uses id 0 and bounds 0,0 to 121,20, so a new edit starts 121 units wide and 20 high.
     */
    public DFormEdit(int options) {
        this(0, 0, 0, 121, 20, options);
    }

    /**
     * Passes the id, bounds and options unchanged to DFormControl, together with the fixed first
     * argument 2.
     */
    public DFormEdit(int id, int left, int top, int right, int bottom, int options) {
        super(2, id, left, top, right, bottom, options);
    }

    /** load form edit specific tag */
    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        // The option bits are applied before any tag is read. A set bit turns its flag on even if
        // no tag mentions it, and a clear bit leaves the flag as it was rather than forcing false;
        // for example, options 3 sets both debugMode and multiLine.
        if ((options & EO_DEBUG_MODE) != 0)
            debugMode.value = true;
        if ((options & EO_MULTILINE) != 0)
            multiLine.value = true;

        // Loops until the reader has no more tags, and each case passes the reader, positioned on
        // the current tag, to one property. If a tag appears twice, that property's loader is
        // simply called again.
        while (in.next())
            switch (in.getCurrentTag()) {
                case 71:
                    // Tags 71, 72 and 91 give their property a separate TaggedReader obtained from
                    // the current tag (getStreamReader or getSubStreamReader) instead of in
                    // itself.
                    formatOption.loadTaggedContent(in.getStreamReader());
                    break;
                case 72:
                    expression.loadTaggedContent(in.getSubStreamReader());
                    break;
                case 57:
                    dataType.loadTaggedContent(in);
                    break;
                case 56:
                    dataformat.loadTaggedContent(in);
                    break;
                case 37:
                    security.loadTaggedContent(in);
                    break;
                case 41:
                    autoSizeObsolate.loadTaggedContent(in);
                    break;
                case 54:
                    datasource.loadTaggedContent(in);
                    break;
                case 55:
                    datafield.loadTaggedContent(in);
                    break;
                case 68:
                    buttonAction.loadTaggedContent(in);
                    break;
                case 25:
                    onGetEditText.loadTaggedContent(in);
                    break;
                case 26:
                    onSetEditText.loadTaggedContent(in);
                    break;
                case 27:
                    onValidate.loadTaggedContent(in);
                    break;
                case 28:
                    onCanModify.loadTaggedContent(in);
                    break;
                case 32:
                    onEnter.loadTaggedContent(in);
                    break;
                case 33:
                    onExit.loadTaggedContent(in);
                    break;
                case 45:
                    tabOrder.loadTaggedContent(in);
                    break;
                case 44:
                    tabStop.loadTaggedContent(in);
                    break;
                case 43:
                    borderStyle.loadTaggedContent(in);
                    break;
                case 42:
                    readOnly.loadTaggedContent(in);
                    break;
                case 51:
                    editMask.loadTaggedContent(in);
                    break;
                case 52:
                    maxLength.loadTaggedContent(in);
                    break;
                case 53:
                    charCase.loadTaggedContent(in);
                    break;
                case 99:
                    selLookUpField.loadTaggedContent(in);
                    break;
                case 50:
                    autoSelect.loadTaggedContent(in);
                    break;
                case 67:
                    selForm.loadTaggedContent(in);
                    break;
                case 61:
                    selDatasource.loadTaggedContent(in);
                    break;
                case 62:
                    selFormNode.loadTaggedContent(in);
                    break;
                case 63:
                    selFormat.loadTaggedContent(in);
                    break;
                case 64:
                    selDataField.loadTaggedContent(in);
                    break;
                case 65:
                    selLinkSrc.loadTaggedContent(in);
                    break;
                case 66:
                    selLinkDest.loadTaggedContent(in);
                    break;
                case 70:
                    selectOnly.loadTaggedContent(in);
                    break;
                case 69:
                    dateFunction.loadTaggedContent(in);
                    break;
                case 73:
                    onButtonClick.loadTaggedContent(in);
                    break;
                case 74:
                    textAlign.loadTaggedContent(in);
                    break;
                case 75:
                    wordWrap.loadTaggedContent(in);
                    break;
                case 76:
                    designStyle.loadTaggedContent(in);
                    break;
                case 78:
                    selOnDropDown.loadTaggedContent(in);
                    break;
                case 79:
                    selOnGetPickItemText.loadTaggedContent(in);
                    break;
                case 80:
                    helpNode.loadTaggedContent(in);
                    break;
                case 81:
                    textType.loadTaggedContent(in);
                    break;
                case 82:
                // Three tags, 82, 83 and 77, all load into aBlankText. storeTaggedContent writes
                // it back only under 82, so a stream that was read with 83 or 77 is saved as 82.
                case 83:
                case 77:
                    aBlankText.loadTaggedContent(in);
                    break;
                case 84:
                    onGetData.loadTaggedContent(in);
                    break;
                case 85:
                    scrollBars.loadTaggedContent(in);
                    break;
                case 86:
                    autoCompleteType.loadTaggedContent(in);
                    break;
                case 87:
                    image.loadTaggedContent(in);
                    break;
                case 88:
                    imageSize.loadTaggedContent(in);
                    break;
                case 89:
                    helpAnchor.loadTaggedContent(in);
                    break;
                case 90:
                    showHintText.loadTaggedContent(in);
                    break;
                case 91:
                    variantKey.loadTaggedContent(in.getSubStreamReader());
                    break;
                case 92:
                    autoSize.loadTaggedContent(in);
                    break;
                case 93:
                    onHelp.loadTaggedContent(in);
                    break;
                case 94:
                    isPassword.loadTaggedContent(in);
                    break;
                case 95:
                    onNext.loadTaggedContent(in);
                    break;
                case 96:
                    codePage.loadTaggedContent(in);
                    break;
                case 97:
                    notNull.loadTaggedContent(in);
                    break;
                case 98:
                    spellComponent.loadTaggedContent(in);
                    break;
                case 100:
                    onTextChanged.loadTaggedContent(in);
                    break;
                case 101:
                    onChange.loadTaggedContent(in);
                    break;
                case 102:
                    // The presence of tag 102 alone sets paramInput. If the tag is empty, the
                    // ignore-button flag is left as it was. If it is not empty, its payload is
                    // read as nested tags: nested tag 1 sets paramInputIgnoreButton and any other
                    // nested tag is passed over.
                    paramInput.value = true;
                    if (in.getCurrentTagSize() != 0) {
                        TaggedReader vt = in.getStreamReader();
                        while (vt.next())
                            if (vt.getCurrentTag() == 1)
                                paramInputIgnoreButton.value = true;
                    }
                    break;
                case 103:
                    intSpin.loadTaggedContent(in);
                    break;
                // Tag 58 is the empty marker that storeTaggedContent writes when buttonAction or
                // onButtonClick is set. It holds no value, so it is skipped here instead of going
                // to the superclass.
                case 58:
                    break;
                // Tags not listed here fall to the superclass loader, for example tag 22, which
                // storeTaggedContent writes for description.
                default:
                    super.loadTag(in);
            }
    }

    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
        // Property values are ORed into options before the header is built. For example, debugMode
        // true, multiLine false, textType 2 and no spell check give options |= 1 | 4, which adds
        // 5.
        if (debugMode.value)
            options |= EO_DEBUG_MODE;
        if (multiLine.value)
            options |= EO_MULTILINE;
        if (textType.value != 0)
            options |= 4;
        // Bit 8 depends on the owner: isSpellChecked needs to resolve the spell component through
        // the owning container.
        if (isSpellChecked())
            options |= 8;

        // Called only after all four option bits have been combined into options.
        getHeader(header);

        /* written first whenever an action or a button click handler is set */
        if (!buttonAction.isDefault() || !onButtonClick.isDefault())
            out.putEmpty(58);

        // Properties are written in a fixed order that differs from the order of the load switch.
        // The loader does not depend on that order because it dispatches by tag.
        tabOrder.storeTaggedContentAs(45, out);
        tabStop.storeTaggedContentAs(44, out);
        autoSize.storeTaggedContentAs(92, out);
        borderStyle.storeTaggedContentAs(43, out);
        readOnly.storeTaggedContentAs(42, out);

        autoSelect.storeTaggedContentAs(50, out);
        security.storeTaggedContentAs(37, out);
        editMask.storeTaggedContentAs(51, out);
        maxLength.storeTaggedContentAs(52, out);
        charCase.storeTaggedContentAs(53, out);
        datasource.storeTaggedContentAs(54, out);
        datafield.storeTaggedContentAs(55, out);
        dataType.storeTaggedContentAs(57, out);
        dataformat.storeTaggedContentAs(56, out);
        formatOption.storeTaggedContentAs(71, out);
        dateFunction.storeTaggedContentAs(69, out);
        selDatasource.storeTaggedContentAs(61, out);
        selFormNode.storeTaggedContentAs(62, out);
        selForm.storeTaggedContentAs(67, out);
        selLinkSrc.storeTaggedContentAs(65, out);
        selLinkDest.storeTaggedContentAs(66, out);
        selDataField.storeTaggedContentAs(64, out);
        selLookUpField.storeTaggedContentAs(99, out);
        selFormat.storeTaggedContentAs(63, out);
        // variantKey here and expression under tag 72 use storeTaggedContentAsNonEmptyStream,
        // matching the separate readers used for tags 91 and 72 on load.
        variantKey.storeTaggedContentAsNonEmptyStream(91, out);
        codePage.storeTaggedContentAs(96, out);

        // description has no case in the load switch; it is read back through super.loadTag.
        description.storeTaggedContentAs(22, out);
        onGetEditText.storeTaggedContentAs(25, out);
        onSetEditText.storeTaggedContentAs(26, out);
        onValidate.storeTaggedContentAs(27, out);
        onCanModify.storeTaggedContentAs(28, out);
        onButtonClick.storeTaggedContentAs(73, out);
        onEnter.storeTaggedContentAs(32, out);
        onExit.storeTaggedContentAs(33, out);
        onHelp.storeTaggedContentAs(93, out);
        onGetData.storeTaggedContentAs(84, out);
        selOnDropDown.storeTaggedContentAs(78, out);
        selOnGetPickItemText.storeTaggedContentAs(79, out);
        onNext.storeTaggedContentAs(95, out);
        buttonAction.storeTaggedContentAs(68, out);
        selectOnly.storeTaggedContentAs(70, out);
        expression.storeTaggedContentAsNonEmptyStream(72, out);
        textAlign.storeTaggedContentAs(74, out);
        scrollBars.storeTaggedContentAs(85, out);
        wordWrap.storeTaggedContentAs(75, out);
        autoCompleteType.storeTaggedContentAs(86, out);
        designStyle.storeTaggedContentAs(76, out);
        aBlankText.storeTaggedContentAs(82, out);

        isPassword.storeTaggedContentAs(94, out);
        helpNode.storeTaggedContentAs(80, out);
        helpAnchor.storeTaggedContentAs(89, out);
        textType.storeTaggedContentAs(81, out);

        // imageSize and image are written only when image is non-zero, with imageSize ahead of
        // image. When image is 0 neither tag appears, and on load both keep whatever values they
        // already had.
        if (image.getValue() != 0) {
            imageSize.storeTaggedContentAs(88, out);
            image.storeTaggedContentAs(87, out);
        }

        showHintText.storeTaggedContentAs(90, out);

        notNull.storeTaggedContentAs(97, out);

        spellComponent.storeTaggedContentAs(98, out);
        onTextChanged.storeTaggedContentAs(100, out);
        onChange.storeTaggedContentAs(101, out);
        intSpin.storeTaggedContentAs(103, out);

        // paramInput is written last, as tag 102. If the ignore-button flag is set, the tag is a
        // raw payload holding one nested tag 1, built in a separate TaggedWriter. Otherwise it is
        // an empty tag, which load reads as paramInput alone.
        if (paramInput.value)
            if (paramInputIgnoreButton.value) {
                //nested tagged content
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                TaggedWriter tw = new TaggedWriter(baos);
                paramInputIgnoreButton.storeTaggedContentAs(1, tw);
                // Flushed before putRaw so that the buffer holds the whole nested tag when it is
                // handed over.
                tw.flush();
                out.putRaw(102, baos);
            } else
                out.putEmpty(102);
    }

    /**
     * Returns true only when a spell component id is set, the owner is a DComponentContainer, the
     * id resolves to a DSpellCheckComponent, and that component's spelling flag is true. A failure
     * at any step returns false.
     */
    private boolean isSpellChecked() {
        if (spellComponent.isDefault())
            return false;

        if (!(getOwner() instanceof DComponentContainer))
            return false;

        // If the lookup yields null, the instanceof test below fails and the method returns false.
        NonVisualComponent comp = ((DComponentContainer)getOwner()).findComponent(spellComponent.value);
        if (!(comp instanceof DSpellCheckComponent))
            return false;

        return ((DSpellCheckComponent)comp).spelling.value;
    }

    /**
     * Name lists for the enum properties declared below: acTypes feeds autoCompleteType,
     * borderStylesValues feeds borderStyle, charCaseValues feeds charCase and textTypes feeds
     * textType.
     */
    private final String acTypes[] = {"notList", "list"};
    private final String borderStylesValues[] = {"none", "single"};
    private final String charCaseValues[] = {"normal", "upperCase", "lowerCase"};
    /**
     * Seven names; any textType other than 0 sets option bit 4 when storing.
     */
    private final String textTypes[] = {"text", "javaScript", "sqlAnsi", "sqlOracle", "sqlMicrosoft",
                                        "sqlInterbase", "textMono"};

    /* form edit characteristics and Rights */
    protected final DPropertyInt security = new DPropertyInt(this, "securityCtrl", 32770);
    protected final DPropertyBool autoSizeObsolate = new DPropertyBool(this, "autoSizeObsolate", 32770);
    protected final DPropertyBool readOnly = new DPropertyBool(this, "readOnly", 4098, false);
    protected final DPropertyEnum borderStyle = new DPropertyEnum(this, "borderStyle",
            131584, 1, borderStylesValues); //the default is single
    protected final DPropertyBool tabStop = new DPropertyBool(this, "tabStop", 4098, false);
    protected final DPropertyInt tabOrder = new DPropertyInt(this, "tabOrder", 32770);
    protected final DPropertyBool autoSelect = new DPropertyBool(this, "autoSelect", 4098, false);

    /* form edit/listbox text spec */
    protected final DPropertyString editMask = new DPropertyString(this, "editMask", 2097154);
    protected final DPropertyInt maxLength = new DPropertyInt(this, "maxLength", 32770);
    protected final DPropertyEnum charCase = new DPropertyEnum(this, "charCase", 131074, charCaseValues);

    /* data fields are referenced by id */
    protected final DPropertyInt datasource = new DPropertyInt(this, "datasourceID", 32770);
    protected final DPropertyInt datafield = new DPropertyInt(this, "datafieldID", 32770);
    protected final DPropertyInt selDatasource = new DPropertyInt(this, "selDatasourceID", 32770);
    protected final DPropertyInt selFormNode = new DPropertyInt(this, "selFormNodeID", 32770);
    protected final DPropertyInt selFormat = new DPropertyInt(this, "selFormatID", 32770);
    protected final DPropertyInt selDataField = new DPropertyInt(this, "selDatafieldID", 32770);
    protected final DPropertyInt selLinkSrc = new DPropertyInt(this, "selLinkSrcID", 32770);
    protected final DPropertyInt selLinkDest = new DPropertyInt(this, "selLinkDestID", 32770);
    protected final DPropertyNodeRef selForm = new DPropertyNodeRef(this, "selFormID", 32770);

    protected final DPropertyEnum dateFunction = new DPropertyEnum(this, "dateFunction", 32770, DATE_TIME_FUNCTION_NAMES);

    protected final DPropertyBool selectOnly = new DPropertyBool(this, "selectOnly", 4098, false);

    protected final DPropertyEnum dataType = new DPropertyEnum(this, "dataType", 32770, FORM_CONTROL_DATA_TYPES_NUM, FORM_CONTROL_DATA_TYPES);
    protected final DPropertyEnum dataformat = new DPropertyEnum(this, "dataformatID", 32770, FORMAT_VALUES, FORMAT_NAMES);
    /**
     * formatOption is built with references to dataformat and dataType, so those two fields must
     * be declared above it. Java runs field initialisers in textual order and would otherwise pass
     * null.
     */
    protected final DFormatOptions formatOption = new DFormatOptions(this, "formatOption", 2, dataformat, dataType);

    protected final DFieldExpression expression = new DFieldExpression(this, "expression");

    protected final DPropertyString onButtonClick = new DPropertyString(this, "onButtonClick", 2097154);
    protected final DPropertyInt textAlign = new DPropertyInt(this, "textAlign", 32770);
    protected final DPropertyBool wordWrap = new DPropertyBool(this, "wordWrap", 32768);

    protected final DPropertyDouble designStyle = new DPropertyDouble(this, "designStyleID",
            2);

    protected final DPropertyString selOnDropDown = new DPropertyString(this, "selOnDropDown", 2097154);
    protected final DPropertyString selOnGetPickItemText = new DPropertyString(this, "selOnGetPickItemText", 2097154);

    protected final DPropertyNodeRef helpNode = new DPropertyNodeRef(this, "helpNodeID", 32770);

    protected final DPropertyEnum textType = new DPropertyEnum(this, "textType", 32770, textTypes);
    protected final DPropertyString aBlankText = new DPropertyString(this, "aBlankText", 2097154);
    protected final DPropertyString onGetData = new DPropertyString(this, "onGetData", 2097154);
    protected final DPropertyInt scrollBars = new DPropertyInt(this, "scrollBars", 32770);
    protected final DPropertyEnum autoCompleteType = new DPropertyEnum(this, "autoCompleteType", 32770, acTypes);

    /**
     * A non-zero imageID decides whether imageSize and image are stored at all.
     */
    protected final DPropertyInt image = new DPropertyInt(this, "imageID", 32770);
    protected final DPropertyInt imageSize = new DPropertyInt(this, "imageSize", 32770);

    protected final DPropertyInt helpAnchor = new DPropertyInt(this, "helpAnchor", 32770);
    protected final DPropertyBool showHintText = new DPropertyBool(this, "showHintText", 4098, false);
    protected final DFieldVariantKey variantKey = new DFieldVariantKey(this, "variantKey");
    protected final DPropertyBool autoSize = new DPropertyBool(this, "autoSize", 4098, false);
    //form edit help handling
    protected final DPropertyString onHelp = new DPropertyString(this, "editOnHelp", 2097154);

    protected final DPropertyBool isPassword = new DPropertyBool(this, "isPassword", 4098, false);

    //next field
    protected final DPropertyString onNext = new DPropertyString(this, "onNext", 2097154);

	//code page for inputting characters
	protected final DPropertyInt codePage = new DPropertyInt(this, "codePage", 32770);

    protected final DPropertyBool notNull = new DPropertyBool(this, "notNull", 4098, false);

	//spell check component
	protected final DPropertyInt spellComponent = new DPropertyInt(this, "spellComponentID", 32770);

    protected final DPropertyInt selLookUpField = new DPropertyInt(this, "selLookUpFieldID", 32770);
    protected final DPropertyString onTextChanged = new DPropertyString(this, "onTextChanged", 2097154);
    protected final DPropertyString onChange = new DPropertyString(this, "onChange", 2097154);

    /**
     * paramInput and paramInputIgnoreButton travel together inside tag 102 rather than in tags of
     * their own.
     */
    protected final DPropertyBool paramInput = new DPropertyBool(this, "paramInput", 32770);
    protected final DPropertyBool paramInputIgnoreButton = new DPropertyBool(this, "paramInputIgnoreButton", 32770);

    protected final DPropertyString intSpin = new DPropertyString(this, "intSpin", 2097154);
    /**
     * debugMode and multiLine mirror option bits 1 and 2: load sets them from options, and store
     * ORs them back in.
     */
    protected final DPropertyBool debugMode = new DPropertyBool(this, "debugMode", 32770);
    protected final DPropertyBool multiLine = new DPropertyBool(this, "multiLine", 32770);
	protected final DPropertyString onGetEditText = new DPropertyString(this, "onGetEditText", 2097154);
	protected final DPropertyString onSetEditText = new DPropertyString(this, "onSetEditText", 2097154);
	protected final DPropertyString onValidate = new DPropertyString(this, "onValidate", 2097154);
	protected final DPropertyString onCanModify = new DPropertyString(this, "onCanModify", 2097154);
	protected final DPropertyString onEnter = new DPropertyString(this, "onEnter", 2097154);
	protected final DPropertyString onExit = new DPropertyString(this, "onExit", 2097154);

    protected final DPropertyAction buttonAction = new DPropertyAction(this, "buttonAction");
}
