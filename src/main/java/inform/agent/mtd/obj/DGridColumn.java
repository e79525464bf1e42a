/*
 * Reads and writes a grid column's stored settings as a stream of numbered tags, keeping each
 * setting in a typed field that the load and store methods share. loadTaggedContent hands each tag
 * it recognises to the matching field, opening nested readers for grouped data, and passes tag 146
 * to LoadExtraData, which uses its own tag numbering. storeTaggedContent writes the fields back in
 * a fixed order, leaving some out depending on other fields, and builds the extra block in a
 * memory buffer through StoreExtraData so that the block is written only when it has content. The
 * nested Veer type follows the same pattern for its own group of settings, which travels inside
 * tag 91.
 */
package inform.agent.mtd.obj;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * The settings live in the final fields declared after the methods. Field initializers run top to
 * bottom after the superclass constructor returns, so a field handed to another field's
 * constructor must be declared before it, as dataFormatId and dataType are before formatOption.
 */
public class DGridColumn extends DObject {

    /**
     * Hands the owning property, a null name and the value 32 to DObject; every field initializer
     * in this class runs only after this call returns.
     */
    public DGridColumn (DProperty object) {
        super(object, null, 32);
    }

    /**
     * Returns false as soon as one property in the inherited properties list is both storable and
     * changed from its default. Properties that are not storable are ignored even when changed,
     * and an empty list gives true.
     */
    public boolean isDefault () {
        for (final DProperty p : properties) {
            if (!p.isDefault() && p.isStorable()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Consumes tags until the reader has no more or until tag 45 is met, whichever comes first.
     * Tags missing from the switch are passed over without error, so their data is dropped. A
     * later tag for the same field overwrites an earlier one. Some fields loaded here are written
     * back elsewhere by storeTaggedContent, for example titleKind read from 154 is stored in the
     * extra block as tag 13.
     */
    public void loadTaggedContent (TaggedReader in) throws IOException {

        while (in.next()) {
            switch (in.getCurrentTag()) {
                // Two tag numbers both load caption, but storeTaggedContent writes only 46, so a
                // caption read from 138 is written back under 46.
                case 46:
                case 138:
                    caption.loadTaggedContent(in);
                    break;
                case 97:
                    textAlign.loadTaggedContent(in);
                    break;
                case 100:
                    color.loadTaggedContent(in);
                    break;
                case 13:
                    name.loadTaggedContent(in);
                    break;
                case 49:
                    width.loadTaggedContent(in);
                    break;
                case 52:
                    visible.loadTaggedContent(in);
                    break;
                case 67:
                    presentation.loadTaggedContent(in);
                    break;
                case 83:
                    ranging.loadTaggedContent(in);
                    break;
                case 68:
                    levelSRC.loadTaggedContent(in);
                    break;
                case 69:
                    levelField.loadTaggedContent(in);
                    break;
                case 70:
                    levelFactor.loadTaggedContent(in);
                    break;
                case 103:
                    columnId.loadTaggedContent(in);
                    break;
                // Presence-only tags: the tag itself is the value, so these set a flag without
                // reading any payload, and storeTaggedContent writes them with putEmpty only while
                // the flag is true.
                case 136:
                    storeWidth.value = true;
                    break;
                case 137:
                    filterInvisible.value = true;
                    break;
                case 128:
                    multiLine.value = true;
                    break;
                case 82:
                    titleAlignment.loadTaggedContent(in);
                    break;
                case 6:
                    font.loadTaggedContent(in);
                    break;
                case 145:
                    titleColor.loadTaggedContent(in);
                    break;
                // Loading a title font clears titleParentFont. If tag 62 comes later in the stream
                // it sets the flag true again, so whichever of 61 and 62 comes last decides the
                // result.
                case 61: // title font
                    titleFont.loadTaggedContent(in);
                    titleParentFont.value = false;
                    break;
                // Unlike the title pair, tag 6 does not clear parentFont, so once 12 is seen the
                // flag stays true for the rest of this read; storeTaggedContent then writes 12 and
                // leaves out font.
                case 12:
                    parentFont.value = true;
                    break;
                case 62:
                    titleParentFont.value = true;
                    break;
                case 93:
                    imageList.loadTaggedContent(in);
                    break;
                case 50:
                    datasourceId.loadTaggedContent(in);
                    break;
                case 51:
                    dataFieldId.loadTaggedContent(in);
                    break;
                case 57:
                    dataType.loadTaggedContent(in);
                    break;
                case 56:
                    selForm.loadTaggedContent(in);
                    break;
                case 55:
                    selDatasourceId.loadTaggedContent(in);
                    break;
                case 60:
                    selDataFieldId.loadTaggedContent(in);
                    break;
                case 59:
                    selFormatId.loadTaggedContent(in);
                    break;
                case 129:
                    selLockupFieldId.loadTaggedContent(in);
                    break;
                case 63:
                    selLinkSrcId.loadTaggedContent(in);
                    break;
                case 64:
                    selLinkDestId.loadTaggedContent(in);
                    break;
                case 65:
                    buttonAction.loadTaggedContent(in);
                    break;
                case 71:
                    onButtonClick.loadTaggedContent(in);
                    break;
                case 73:
                    onClick.loadTaggedContent(in);
                    break;
                case 125:
                    onDropDown.loadTaggedContent(in);
                    break;
                case 107:
                    onHeaderClick.loadTaggedContent(in);
                    break;
                case 24:
                    onGetData.loadTaggedContent(in);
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
                case 106:
                    onGetPickItemText.loadTaggedContent(in);
                    break;
                case 112:
                    onSelected.loadTaggedContent(in);
                    break;
                // Both numbers load hint; storeTaggedContent writes only 108.
                case 36:
                case 108:
                    hint.loadTaggedContent(in);
                    break;
                case 109:
                    editMask.loadTaggedContent(in);
                    break;
                case 130:
                    maxLength.loadTaggedContent(in);
                    break;
                case 152:
                    autoCompleteType.loadTaggedContent(in);
                    break;
                case 154:
                    titleKind.loadTaggedContent(in);
                    break;
                case 153:
                    minimizationType.loadTaggedContent(in);
                    break;
                // wordWrap defaults to true, so this marker stands for false: its presence turns
                // wrapping off, and storeTaggedContent writes 134 only when wordWrap is false.
                case 134:
                    wordWrap.value = false;
                    break;
                case 78:
                    nextCellKind.loadTaggedContent(in);
                    break;
                case 53:
                    readOnly.loadTaggedContent(in);
                    break;
                // Tag 74 is a bare marker meaning editMethod 1, while 98 carries an explicit
                // value. storeTaggedContent always uses 98, so a column read with 74 is written
                // back as 98 holding 1.
                case 74:
                    editMethod.value = 1;
                    break;
                case 98:
                    editMethod.loadTaggedContent(in);
                    break;
                case 58:
                    dataFormatId.loadTaggedContent(in);
                    break;
                // formatOption and footer read from getStreamReader, while expression, veer and
                // both border sets read from getSubStreamReader; on store, these four sub-reader
                // fields go through storeTaggedContentAsNonEmptyStream.
                case 76:
                    formatOption.loadTaggedContent(in.getStreamReader());
                    break;
                case 79:
                    expression.loadTaggedContent(in.getSubStreamReader());
                    break;
                case 91:
                    veer.loadTaggedContent(in.getSubStreamReader());
                    break;
                case 104:
                    saveExpressionToField.value = true;
                    break;
                case 114:
                    borders.loadTaggedContent(in.getSubStreamReader());
                    break;
                case 123:
                    titleBorders.loadTaggedContent(in.getSubStreamReader());
                    break;
                // columnsCount is set from this tag's integer payload first, and columns then
                // reads its content from the same reader, so the count is already in place when
                // that load begins.
                case 41:
                    columns.columnsCount = in.getInt();
                    columns.loadTaggedContent(in);
                    break;
                case 127:
                    footer.loadTaggedContent(in.getStreamReader());
                    break;
                // Tag 45 ends this column's content. Returning here leaves any tags after it
                // unread, so the caller's reader carries on from that point.
                case 45:
                    return;
                case 92:
                    // datasource id and field id packed as two little-endian ints
                    in.skip();
                    // skip passes over the marker, then getRaw fetches the block tagged 159 that
                    // follows. A block of any length other than 8 leaves both ids unchanged.
                    // Example: bytes 05 00 00 00 07 00 00 00 set varKeyDatasourceId to 5 and
                    // varKeyFiledId to 7.
                    byte[] data = in.getRaw(159);
                    if (data.length == 8)
                    {
                        varKeyDatasourceId.value = LittleEndian.getInt(data, 0);
                        varKeyFiledId.value = LittleEndian.getInt(data, 4);
                    }
                    break;
                // The extra block is read from a sub-reader by LoadExtraData. Its tag numbers are
                // independent of the ones in this switch.
                case 146:
                    LoadExtraData(in.getSubStreamReader());
                    break;
            }
        }
    }

    /**
     * Reads the settings written by StoreExtraData until the sub-reader is exhausted; there is no
     * stop tag, and unknown tags are ignored. Numbers here reuse values from the main stream with
     * other meanings: 6 sets isFixed instead of loading font, and 154 loads accessRights instead
     * of titleKind.
     */
    private void LoadExtraData (TaggedReader in) throws IOException {
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case 1:
                    onVeerInitialize.loadTaggedContent(in);
                    break;
                case 2:
                    optional.value = true;
                    break;
                case 6:
                    isFixed.value = true;
                    break;
                // Tag 19 holds the associated-form group in its own sub-stream. Tags 25 to 29
                // inside it are a third numbering, separate from 25 to 28 in this switch, which
                // load formStyleId, onChange, ganttChartId and onAutocompleteStarts.
                case 19: {
                    TaggedReader subStream = in.getSubStreamReader();
                    while (subStream.next()) {
                        switch (subStream.getCurrentTag()) {
                            case 25:
                                assocForm.node.loadTaggedContent(subStream);
                                break;
                            case 26:
                                assocForm.parameters.loadTaggedContent(subStream);
                                break;
                            case 27:
                                assocForm.datasource.loadTaggedContent(subStream);
                                break;
                            case 28:
                                assocForm.field.loadTaggedContent(subStream);
                                break;
                            case 29:
                                assocForm.control.loadTaggedContent(subStream);
                                break;
                        }
                    }
                    break;
                }
                case 22:
                    notNull.value = true;
                    break;
                case 23:
                    notChangeWidth.value = true;
                    break;
                case 20:
                    fastFilterEditId.loadTaggedContent(in);
                    break;
                case 21:
                    spellComponentId.loadTaggedContent(in);
                    break;
                case 18:
                    buttonIgnoreEditMode.value = true;
                    break;
                case 5:
                    dropProviderId.loadTaggedContent(in);
                    break;
                case 7:
                    searchModuleId.loadTaggedContent(in);
                    break;
                case 8:
                    onNext.loadTaggedContent(in);
                    break;
                case 27:
                    ganttChartId.loadTaggedContent(in);
                    break;
                case 28:
                    onAutocompleteStarts.loadTaggedContent(in);
                    break;
                // minimizationType, autoCompleteType and titleKind can arrive here or through tags
                // 153, 152 and 154 in the main stream; whichever is read last wins, and
                // StoreExtraData always puts them in this block.
                case 12:
                    minimizationType.loadTaggedContent(in);
                    break;
                case 9:
                    imageSize.loadTaggedContent(in);
                    break;
                case 11:
                    autoCompleteType.loadTaggedContent(in);
                    break;
                case 13:
                    titleKind.loadTaggedContent(in);
                    break;
                case 4:
                    textVertAlign.loadTaggedContent(in);
                    break;
                case 3:
                    titleVertAlign.loadTaggedContent(in);
                    break;
                case 14:
                    colorDatasourceId.loadTaggedContent(in);
                    break;
                case 15:
                    colorFieldId.loadTaggedContent(in);
                    break;
                case 16:
                    textColorDatasourceId.loadTaggedContent(in);
                    break;
                case 17:
                    textColorFieldId.loadTaggedContent(in);
                    break;
                case 24:
                    buttonAlwaysVisible.value = true;
                    break;
                case 26:
                    onChange.loadTaggedContent(in);
                    break;
                case 25:
                    formStyleId.loadTaggedContent(in);
                    break;
                case 10:
                    onHint.loadTaggedContent(in);
                    break;
                case 154:
                    accessRights.loadTaggedContent(in);
                    break;
            }
        }
    }

    /**
     * Writes the fields in a fixed order. loadTaggedContent dispatches on the tag number, so apart
     * from the font flags this order does not change what is loaded. Most fields go through
     * storeTaggedContentAs, which decides for each property whether anything is written; the
     * conditions in this method are extra gates on top of that. Tag 45 is never written here.
     */
    public void storeTaggedContent (TaggedWriter out) throws IOException {
        columnId.storeTaggedContentAs(103, out);
        caption.storeTaggedContentAs(46, out);
        titleAlignment.storeTaggedContentAs(82, out);
        textAlign.storeTaggedContentAs(97, out);
        color.storeTaggedContentAs(100, out);
        name.storeTaggedContentAs(13, out);

        // A width of -1 is left out entirely; every other value, 0 included, is passed to
        // storeTaggedContentAs, which applies its own default check.
        if (width.value != -1) {
            width.storeTaggedContentAs(49, out);
        }
        visible.storeTaggedContentAs(52, out);
        presentation.storeTaggedContentAs(67, out);
        ranging.storeTaggedContentAs(83, out);
        // The level settings are written only for presentation 2 and the image list only for
        // presentation 3, so values loaded under another presentation are dropped on the next
        // store. Example: presentation 3 with levelSRC 4 writes tag 93 but no tag 68.
        if (presentation.value == 2) {
            levelSRC.storeTaggedContentAs(68, out);
            levelField.storeTaggedContentAs(69, out);
            levelFactor.storeTaggedContentAs(70, out);
        }
        else if (presentation.value == 3) {
            imageList.storeTaggedContentAs(93, out);
        }

        // Only one tag of each font pair is written, either the inherit marker or the font itself.
        // While a parent flag is set, the matching font loaded earlier is not stored.
        if (titleParentFont.value) {
            out.putEmpty(62);
        }
        else {
            titleFont.storeTaggedContentAs(61, out);
        }
        titleColor.storeTaggedContentAs(145, out);
        if (parentFont.value) {
            out.putEmpty(12);
        }
        else {
            font.storeTaggedContentAs(6, out);
        }
        datasourceId.storeTaggedContentAs(50, out);
        dataType.storeTaggedContentAs(57, out);
        dataFieldId.storeTaggedContentAs(51, out);
        dataFormatId.storeTaggedContentAs(58, out);
        formatOption.storeTaggedContentAs(76, out);
        readOnly.storeTaggedContentAs(53, out);

        // The link ids 63 and 64 are written only together with a non-default selForm; with
        // selForm at its default they are lost even if they were set.
        if (!selForm.isDefault()) {
            selForm.storeTaggedContentAs(56, out);
            selLinkSrcId.storeTaggedContentAs(63, out);
            selLinkDestId.storeTaggedContentAs(64, out);
        }

        onGetPickItemText.storeTaggedContentAs(106, out);

        onDropDown.storeTaggedContentAs(125, out);
        editMethod.storeTaggedContentAs(98, out);
        selDatasourceId.storeTaggedContentAs(55, out);
        selDataFieldId.storeTaggedContentAs(60, out);
        selFormatId.storeTaggedContentAs(59, out);
        selLockupFieldId.storeTaggedContentAs(129, out);
        buttonAction.storeTaggedContentAs(65, out);
        onGetEditText.storeTaggedContentAs(25, out);
        onSetEditText.storeTaggedContentAs(26, out);
        onCanModify.storeTaggedContentAs(28, out);
        onValidate.storeTaggedContentAs(27, out);
        onButtonClick.storeTaggedContentAs(71, out);
        onClick.storeTaggedContentAs(73, out);
        onGetData.storeTaggedContentAs(24, out);
        onHeaderClick.storeTaggedContentAs(107, out);
        onSelected.storeTaggedContentAs(112, out);
        // This is the store side of the sub-reader loads above; the borders and veer use the same
        // variant further down.
        expression.storeTaggedContentAsNonEmptyStream(79, out);
        if (saveExpressionToField.value) {
            out.putEmpty(104);
        }
        // columns receives the writer directly, with no tag number from this method, and is
        // skipped entirely when empty.
        if (!columns.isEmpty()) {
            columns.storeTaggedContent(out);
        }
        footer.storeTaggedContentAs(127, out);
        nextCellKind.storeTaggedContentAs(78, out);
        veer.storeTaggedContentAsNonEmptyStream(91, out);
        // The pair is written only when both ids are non-default, as marker 92 followed by an
        // 8-byte raw block tagged 159; with only one of them set, neither is stored. Example: 5
        // and 7 become bytes 05 00 00 00 07 00 00 00.
        if (!varKeyDatasourceId.isDefault() && !varKeyFiledId.isDefault()) {
            byte[] d = new byte[8];
            LittleEndian.setInteger(varKeyDatasourceId.value, d, 0);
            LittleEndian.setInteger(varKeyFiledId.value, d, 4);
            out.putEmpty(92);
            out.putRaw(159, d);
        }
        hint.storeTaggedContentAs(108, out);
        editMask.storeTaggedContentAs(109, out);
        titleBorders.storeTaggedContentAsNonEmptyStream(123, out);
        borders.storeTaggedContentAsNonEmptyStream(114, out);
        if (multiLine.value) {
            out.putEmpty(128);
        }
        if (!wordWrap.value) {
            out.putEmpty(134);
        }
        maxLength.storeTaggedContentAs(130, out);
        if (storeWidth.value) {
            out.putEmpty(136);
        }
        if (filterInvisible.value) {
            out.putEmpty(137);
        }
        // The extra settings are first written into a memory buffer so their size can be checked.
        // flush runs before size is read so that any bytes the writer still holds reach the
        // buffer. A non-empty buffer becomes marker 146 followed by a raw block tagged 202, which
        // loadTaggedContent opens again with getSubStreamReader.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        TaggedWriter stream = new TaggedWriter(data);
        StoreExtraData(stream);
        stream.flush();
        if (data.size() != 0) {
            out.putEmpty(146);
            out.putRaw(202, data);
        }
    }

    /**
     * Writes the settings LoadExtraData reads, using the extra block's own numbers. Flags default
     * to false and become bare markers written only while true.
     */
    private void StoreExtraData (TaggedWriter out) throws IOException {
        onVeerInitialize.storeTaggedContentAs(1, out);
        onNext.storeTaggedContentAs(8, out);
        if (optional.value) {
            out.putEmpty(2);
        }
        titleVertAlign.storeTaggedContentAs(3, out);
        textVertAlign.storeTaggedContentAs(4, out);
        onHint.storeTaggedContentAs(10, out);
        dropProviderId.storeTaggedContentAs(5, out);
        // accessRights uses 154 here; in the main stream 154 belongs to titleKind, and the two do
        // not clash because this block has its own numbering.
        accessRights.storeTaggedContentAs(154, out);
        if (isFixed.value) {
            out.putEmpty(6);
        }
        searchModuleId.storeTaggedContentAs(7, out);
        imageSize.storeTaggedContentAs(9, out);
        autoCompleteType.storeTaggedContentAs(11, out);
        minimizationType.storeTaggedContentAs(12, out);
        titleKind.storeTaggedContentAs(13, out);
        colorDatasourceId.storeTaggedContentAs(14, out);
        colorFieldId.storeTaggedContentAs(15, out);
        ganttChartId.storeTaggedContentAs(27, out);
        textColorDatasourceId.storeTaggedContentAs(16, out);
        textColorFieldId.storeTaggedContentAs(17, out);
        if (buttonIgnoreEditMode.value) {
            out.putEmpty(18);
        }
        if (buttonAlwaysVisible.value) {
            out.putEmpty(24);
        }
        // The associated-form group is written only when node is non-zero, so parameters,
        // datasource, field or control set without a node are not stored. Its tags go into a
        // nested buffer and come out as marker 19 plus a raw block tagged 202, the layout
        // LoadExtraData opens with getSubStreamReader.
        if (assocForm.node.value != 0.0) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            TaggedWriter stream = new TaggedWriter(data);
            assocForm.node.storeTaggedContentAs(25, stream);
            assocForm.parameters.storeTaggedContentAsNonEmptyStream(26, stream);
            assocForm.datasource.storeTaggedContentAs(27, stream);
            assocForm.field.storeTaggedContentAs(28, stream);
            assocForm.control.storeTaggedContentAs(29, stream);
            stream.flush();

            if (data.size() != 0) {
                out.putEmpty(19);
                out.putRaw(202, data);
            }
        }
        fastFilterEditId.storeTaggedContentAs(20, out);
        if (notNull.value) {
            out.putEmpty(22);
        }
        if (notChangeWidth.value) {
            out.putEmpty(23);
        }
        spellComponentId.storeTaggedContentAs(21, out);
        // formStyleId and onChange reuse 25 and 26, the same numbers as assocForm's node and
        // parameters; this works only because assocForm's tags sit inside the separate tag-19
        // block.
        formStyleId.storeTaggedContentAs(25, out);
        onChange.storeTaggedContentAs(26, out);
        onAutocompleteStarts.storeTaggedContentAs(28, out);
    }

    /**
     * Fields from here through accessRights are read and written only through the extra block by
     * LoadExtraData and StoreExtraData; autoCompleteType and minimizationType can also be loaded
     * from the main stream.
     */
    protected final DPropertyString onVeerInitialize = new DPropertyString(this, "onVeerInitialize", 2097154);
    protected final DPropertyString onNext = new DPropertyString(this, "onNext", 2097154);
    protected final DPropertyString onHint = new DPropertyString(this, "onHint", 2097154);
    protected final DPropertyString onChange = new DPropertyString(this, "onChange", 2097154);
    protected final DPropertyString onAutocompleteStarts = new DPropertyString(this, "onAutocompleteStarts", 2097154);
    protected final DPropertyBool optional = new DPropertyBool(this, "optional", 4098, false);
    protected final DPropertyBool isFixed = new DPropertyBool(this, "isFixed", 4098, false);
    protected final DPropertyBool buttonIgnoreEditMode = new DPropertyBool(this, "buttonIgnoreEditMode", 4098, false);
    protected final DPropertyBool notNull = new DPropertyBool(this, "notNull", 4098, false);
    protected final DPropertyBool notChangeWidth = new DPropertyBool(this, "notChangeWidth", 4098, false);
    protected final DPropertyBool buttonAlwaysVisible = new DPropertyBool(this, "buttonAlwaysVisible", 4098, false);
    protected final DPropertyInt dropProviderId = new DPropertyInt(this, "dropProviderId", 32770);
    protected final DPropertyInt searchModuleId = new DPropertyInt(this, "searchModuleId", 32770);
    protected final DPropertyInt colorDatasourceId = new DPropertyInt(this, "colorDatasourceId", 32770);
    protected final DPropertyInt colorFieldId = new DPropertyInt(this, "colorFieldId", 32770);
    protected final DPropertyInt ganttChartId = new DPropertyInt(this, "ganttChartId", 32770);
    protected final DPropertyInt textColorDatasourceId = new DPropertyInt(this, "textColorDatasourceId", 32770);
    protected final DPropertyInt textColorFieldId = new DPropertyInt(this, "textColorFieldId", 32770);
    protected final DPropertyInt fastFilterEditId = new DPropertyInt(this, "fastFilterEditId", 32770);
    protected final DPropertyInt spellComponentId = new DPropertyInt(this, "spellComponentId", 32770);
    protected final DPropertyDouble formStyleId = new DPropertyDouble(this, "formStyleId", 2);
    protected final DPropertyEnum titleVertAlign = new DPropertyEnum(this, "titleVertAlign", 32770, 2, VERTICAL_ALIGNMENT);
    protected final DPropertyEnum textVertAlign = new DPropertyEnum(this, "textVertAlign", 32770, TEXT_VERTICAL_ALIGNMENT);
    protected final DPropertyEnum imageSize = new DPropertyEnum(this, "imageSize", 32770, IMAGE_SIZE_NAMES);
    protected final DPropertyEnum autoCompleteType = new DPropertyEnum(this, "autoCompleteType", 32770, AUTO_COMPLETE_TYPE);
    protected final DPropertyEnum minimizationType = new DPropertyEnum(this, "minimizationType", 32770, MINIMIZATION_TYPE);
    protected final DParamAssocForm assocForm = new DParamAssocForm(this, "assocForm");
    protected final DAccessRights accessRights = new DAccessRights(this, "accessRights");
    /**
     * A non-default selForm is what lets storeTaggedContent write selLinkSrcId and selLinkDestId;
     * the other sel ids are written without that check.
     */
    protected final DPropertyDouble selForm = new DPropertyDouble(this, "selForm", 2);
    protected final DPropertyInt selDatasourceId = new DPropertyInt(this, "selDatasourceId", 32770);
    protected final DPropertyInt selDataFieldId = new DPropertyInt(this, "selDataFieldId", 32770);
    protected final DPropertyInt selFormatId = new DPropertyInt(this, "selFormatId", 32770);
    protected final DPropertyInt selLinkSrcId = new DPropertyInt(this, "selLinkSrcId", 32770);
    protected final DPropertyInt selLinkDestId = new DPropertyInt(this, "selLinkDestId", 32770);
    protected final DPropertyInt selLockupFieldId = new DPropertyInt(this, "selLockupFieldId", 32770);
    protected final DPropertyString onGetPickItemText = new DPropertyString(this, "onGetPickItemText", 2097154);
    protected final DPropertyString onDropDown = new DPropertyString(this, "onDropDown", 2097154);
    /**
     * Written only while presentation is 3.
     */
    protected final DPropertyNodeRef imageList = new DPropertyNodeRef(this, "imageList", 2);
    protected final DPropertyBool storeWidth = new DPropertyBool(this, "storeWidth", 4098, false);
    protected final DPropertyBool multiLine = new DPropertyBool(this, "multiLine", 4098, false);
    protected final DPropertyBool filterInvisible = new DPropertyBool(this, "filterInvisible", 4098, false);
    /**
     * When true, storeTaggedContent writes the inherit marker, 12 or 62, in place of font or
     * titleFont.
     */
    protected final DPropertyBool parentFont = new DPropertyBool(this, "parentFont", 4098, false);
    protected final DPropertyBool titleParentFont = new DPropertyBool(this, "titleParentFont", 4098, false);
    protected final DPropertyBool saveExpressionToField = new DPropertyBool(this, "saveExpressionToField", 4098, false);
    /**
     * wordWrap and visible are the only flags here that default to true; for wordWrap this is why
     * the stored marker 134 means false.
     */
    protected final DPropertyBool wordWrap = new DPropertyBool(this, "wordWrap", 4098, true);
    protected final DPropertyBool readOnly = new DPropertyBool(this, "readOnly", 32770);
    protected final DPropertyBool visible = new DPropertyBool(this, "visible", 2, true);

    protected final DPropertyString name = new DPropertyString(this, "name", 2097154);
    protected final DPropertyString caption = new DPropertyString(this, "caption", 2097154);
    protected final DPropertyString onGetEditText = new DPropertyString(this, "onGetEditText", 2097154);
    protected final DPropertyString onSetEditText = new DPropertyString(this, "onSetEditText", 2097154);
    protected final DPropertyString onCanModify = new DPropertyString(this, "onCanModify", 2097154);
    protected final DPropertyString onValidate = new DPropertyString(this, "onValidate", 2097154);
    protected final DPropertyString onButtonClick = new DPropertyString(this, "onButtonClick", 2097154);
    protected final DPropertyString onGetData = new DPropertyString(this, "onGetData", 2097154);
    protected final DPropertyString onHeaderClick = new DPropertyString(this, "onHeaderClick", 2097154);
    protected final DPropertyString onClick = new DPropertyString(this, "onClick", 2097154);
    protected final DPropertyString onSelected = new DPropertyString(this, "onSelected", 2097154);
    protected final DPropertyString hint = new DPropertyString(this, "hint", 2097154);
    protected final DPropertyString editMask = new DPropertyString(this, "editMask", 2097154);
    protected final DPropertyInt color = new DPropertyInt(this, "color", 49154);
    protected final DPropertyInt titleColor = new DPropertyInt(this, "titleColor", 49154);
    /**
     * A value of -1 keeps tag 49 out of the stored data.
     */
    protected final DPropertyInt width = new DPropertyInt(this, "width", 32770);
    protected final DPropertyInt titleAlignment = new DPropertyInt(this, "titleAlignment", 32770);
    protected final DPropertyInt maxLength = new DPropertyInt(this, "maxLength", 32770);
    protected final DPropertyInt columnId = new DPropertyInt(this, "columnId", 32770);
    protected final DPropertyInt datasourceId = new DPropertyInt(this, "datasourceId", 32770);
    protected final DPropertyInt dataFieldId = new DPropertyInt(this, "dataFieldId", 32770);
    /**
     * levelField, levelSRC and levelFactor are written only while presentation is 2.
     */
    protected final DPropertyInt levelField = new DPropertyInt(this, "levelField", 32770);
    protected final DPropertyInt levelSRC = new DPropertyInt(this, "levelSRC", 32770);
    /**
     * Written together under tag 92, and only when both are non-default.
     */
    protected final DPropertyInt varKeyDatasourceId = new DPropertyInt(this, "varKeyDatasourceId", 32770);
    protected final DPropertyInt varKeyFiledId = new DPropertyInt(this, "varKeyFiledId", 32770);
    protected final DPropertyDouble levelFactor = new DPropertyDouble(this, "levelFactor", 2);
    protected final DPropertyEnum titleKind = new DPropertyEnum(this, "titleKind", 32770, TITLE_KIND);
    protected final DPropertyEnum textAlign = new DPropertyEnum(this, "textAlign", 32770, TEXT_ALIGNMENT);
    protected final DPropertyEnum nextCellKind = new DPropertyEnum(this, "nextCellKind", 32770, GRID_COLUMN_NEXT_CELL_KIND);
    protected final DPropertyEnum editMethod = new DPropertyEnum(this, "editMethod", 32770, EDIT_METHOD);
    protected final DPropertyEnum ranging = new DPropertyEnum(this, "ranging", 32770, COLUMN_RANGING_KIND);
    /**
     * Values 2 and 3 decide which dependent settings storeTaggedContent writes.
     */
    protected final DPropertyEnum presentation = new DPropertyEnum(this, "presentation", 32770, GRID_COLUMN_PRESENTATION_KIND);
    protected final DGridColumns columns = new DGridColumns(this, "columns");
    protected final DGridColumnFooter footer = new DGridColumnFooter(this, "footer");
    protected final DPropertyAction buttonAction = new DPropertyAction(this, "buttonAction");
    protected final DFont font = new DFont(this, "font");
    protected final DFont titleFont = new DFont(this, "titleFont");
    protected final DBorders titleBorders = new DBorders(this, "titleBorders");
    protected final DBorders borders = new DBorders(this, "borders");
    /**
     * dataType and dataFormatId must stay above formatOption, which receives both at construction;
     * declared below it, they would still be null when formatOption is built.
     */
    protected final DPropertyEnum dataType = new DPropertyEnum(this, "dataType", 32770, FORM_CONTROL_DATA_TYPES_NUM, FORM_CONTROL_DATA_TYPES);
    protected final DPropertyEnum dataFormatId = new DPropertyEnum(this, "dataFormatId", 32770, -1, FORMAT_VALUES, FORMAT_NAMES);
    protected final DFormatOptions formatOption = new DFormatOptions(this, "formatOption", 2, dataFormatId, dataType);
    protected final DFieldExpression expression = new DFieldExpression(this, "expression");
    protected final Veer veer = new Veer(this, "veer");

    /**
     * Settings group loaded from a sub-reader through tag 91 and written with
     * storeTaggedContentAsNonEmptyStream. Most of its ids come in pairs of little-endian ints,
     * packed into an 8-byte raw block tagged 159 after a marker tag.
     */
    protected static class Veer extends DObject {
        /**
         * Passes its given name and the value 2 to DObject, where the column itself passes null
         * and 32.
         */
        public Veer (DProperty object, String name) {
            super(object, name, 2);
        }

        /**
         * Same test as the column's isDefault, over this object's own properties: any storable
         * non-default property makes it non-default.
         */
        public boolean isDefault () {
            for (final DProperty p : properties) {
                if (!p.isDefault() && p.isStorable()) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Reads until the reader is exhausted; unlike the column there is no stop tag, and unknown
         * tags are ignored. Each pair case uses skip and then getRaw(159) as the column's tag 92
         * does, and a block that is not exactly 8 bytes leaves the pair unchanged.
         */
        public void loadTaggedContent (TaggedReader in) throws IOException {
            while (in.next()) {
                switch (in.getCurrentTag()) {
                    case 1:
                        in.skip();
                        byte[] data = in.getRaw(159);
                        if (data.length == 8)
                        {
                            datasourceId.value = LittleEndian.getInt(data, 0);
                            keyFieldId.value = LittleEndian.getInt(data, 4);
                        }
                        break;
                    case 2:
                        in.skip();
                        // data was declared under case 1; all cases of a switch share one scope,
                        // so later cases assign it again instead of declaring it, and each assigns
                        // before reading.
                        data = in.getRaw(159);
                        if (data.length == 8)
                        {
                            captionDatasourceId.value = LittleEndian.getInt(data, 0);
                            captionFieldId.value = LittleEndian.getInt(data, 4);
                        }
                        break;
                    case 12:
                        in.skip();
                        data = in.getRaw(159);
                        if (data.length == 8)
                        {
                            hintDatasourceId.value = LittleEndian.getInt(data, 0);
                            hintFieldId.value = LittleEndian.getInt(data, 4);
                        }
                        break;
                    case 3:
                        in.skip();
                        data = in.getRaw(159);
                        if (data.length == 8)
                        {
                            // Tag 3 carries only the second int: bytes 0 to 3 are not read, so
                            // dataKeyFieldId comes from offset 4. Example: 00 00 00 00 09 00 00 00
                            // gives 9.
                            dataKeyFieldId.value = LittleEndian.getInt(data, 4);
                        }
                        break;
                    case 5:
                        in.skip();
                        data = in.getRaw(159);
                        if (data.length == 8)
                        {
                            varKeyDatasourceId.value = LittleEndian.getInt(data, 0);
                            varKeyFieldId.value = LittleEndian.getInt(data, 4);
                        }
                        break;
                    case 11:
                        alwaysGetData.value = true;
                        break;
                    case 10:
                        borderColor.loadTaggedContent(in);
                        break;
                    case 9:
                        borderStyle.loadTaggedContent(in);
                        break;
                    case 4:
                        onGetField.loadTaggedContent(in);
                        break;
                    case 6:
                        keyValue.loadTaggedContent(in);
                        break;
                    case 7:
                        formatId.loadTaggedContent(in);
                        break;
                    case 8:
                        captionFormatOption.loadTaggedContent(in.getStreamReader());
                        break;
                }
            }
        }

        /**
         * Each pair is written only when its first id is non-default, and the second id goes along
         * whatever its value; a non-default keyFieldId with datasourceId at its default is
         * therefore not stored.
         */
        public void storeTaggedContent (TaggedWriter out) throws IOException {
            if (!datasourceId.isDefault()) {
                byte[] data = new byte[8];
                LittleEndian.setInteger(datasourceId.value, data, 0);
                LittleEndian.setInteger(keyFieldId.value, data, 4);
                out.putEmpty(1);
                out.putRaw(159, data);
            }
            if (!captionDatasourceId.isDefault()) {
                byte[] data = new byte[8];
                LittleEndian.setInteger(captionDatasourceId.value, data, 0);
                LittleEndian.setInteger(captionFieldId.value, data, 4);
                out.putEmpty(2);
                out.putRaw(159, data);
            }
            if (!hintDatasourceId.isDefault()) {
                byte[] data = new byte[8];
                LittleEndian.setInteger(hintDatasourceId.value, data, 0);
                LittleEndian.setInteger(hintFieldId.value, data, 4);
                out.putEmpty(12);
                out.putRaw(159, data);
            }
            // Only offset 4 is filled, so the first four bytes stay zero, matching the load side,
            // which ignores them; the explicit length 8 covers the whole array.
            if (!dataKeyFieldId.isDefault()) {
                byte[] data = new byte[8];
                LittleEndian.setInteger(dataKeyFieldId.value, data, 4);
                out.putEmpty(3);
                out.putRaw(159, data, 8);
            }
            if (!varKeyDatasourceId.isDefault()) {
                byte[] data = new byte[8];
                LittleEndian.setInteger(varKeyDatasourceId.value, data, 0);
                LittleEndian.setInteger(varKeyFieldId.value, data, 4);
                out.putEmpty(5);
                out.putRaw(159, data);
            }
            onGetField.storeTaggedContentAs(4, out);
            keyValue.storeTaggedContentAs(6, out);
            formatId.storeTaggedContentAs(7, out);
            captionFormatOption.storeTaggedContentAs(8, out);
            borderColor.storeTaggedContentAs(10, out);
            borderStyle.storeTaggedContentAs(9, out);
            if (alwaysGetData.value) {
                out.putEmpty(11);
            }
        }

        protected final DPropertyBool alwaysGetData = new DPropertyBool(this, "alwaysGetData", 4098, false);
        protected final DPropertyString onGetField = new DPropertyString(this, "onGetField", 2097154);
        protected final DPropertyEnum borderStyle = new DPropertyEnum(this, "borderStyle", 131074, Veer.BORDER_STYLE);
        protected final DPropertyInt borderColor = new DPropertyInt(this, "borderColor", 49154);
        /**
         * Pairs below are stored together: tag 1 for datasourceId and keyFieldId, 2 for the
         * caption pair, 12 for the hint pair and 5 for the var-key pair, while dataKeyFieldId goes
         * alone under 3.
         */
        protected final DPropertyInt datasourceId = new DPropertyInt(this, "datasourceId", 32770);
        protected final DPropertyInt keyFieldId = new DPropertyInt(this, "keyFieldId", 32770);
        protected final DPropertyInt captionDatasourceId = new DPropertyInt(this, "captionDatasourceId", 32770);
        protected final DPropertyInt captionFieldId = new DPropertyInt(this, "captionFieldId", 32770);
        protected final DPropertyInt hintDatasourceId = new DPropertyInt(this, "hintDatasourceId", 32770);
        protected final DPropertyInt hintFieldId = new DPropertyInt(this, "hintFieldId", 32770);
        protected final DPropertyInt dataKeyFieldId = new DPropertyInt(this, "dataKeyFieldId", 32770);
        protected final DPropertyInt varKeyDatasourceId = new DPropertyInt(this, "varKeyDatasourceId", 32770);
        protected final DPropertyInt varKeyFieldId = new DPropertyInt(this, "varKeyFieldId", 32770);
        protected final DPropertyDouble keyValue = new DPropertyDouble(this, "keyValue", 2);
        protected final DPropertyEnum formatId = new DPropertyEnum(this, "formatId", 32770, Veer.FORMAT_VALUES, Veer.FORMAT_NAMES);
        /**
         * Declared after formatId because it receives formatId at construction; null stands where
         * the column's formatOption receives dataType.
         */
        protected final DFormatOptions captionFormatOption = new DFormatOptions(this, "captionFormatOption", 2, formatId, null);
    }
}
