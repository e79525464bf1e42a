/*
 * Holds one tree-node cell's settings as typed properties and converts them to and from a tagged
 * binary stream. loadTaggedContent walks the incoming tags in whatever order they arrive and hands
 * each tag's payload to the matching property. storeTaggedContent writes them back in its own
 * fixed order, passing most fields to each property's storeTaggedContentAs with the tag the loader
 * expects. Some settings are flags carried only by an empty tag. Fonts travel in a nested stream,
 * the variable-key pair as a raw 8-byte block, and the Veer object as a sub-stream. isDefault lets
 * the owning array drop cells that carry nothing storable.
 */
package inform.agent.mtd.obj;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DTreeNodeCell extends DObject {

  /**
   * Cells are created without a name of their own; DTreeNodeCells passes itself as the owner when
   * it builds them.
   */
  public DTreeNodeCell(DProperty object) {
    super(object, null, 32);
  }

  @Override
  public boolean isDefault() {
    // A cell counts as default when no storable property differs from its default, so changes held
    // only in non-storable properties don't stop DTreeNodeCells from discarding the cell on load.
    for (DProperty p : properties)
      if (!p.isDefault() && p.isStorable())
        return false;
    return true;
  }

  @Override
  public void loadTaggedContent(TaggedReader in) throws IOException {
    // Dispatch is by tag number alone, so the order in which storeTaggedContent writes fields has
    // no effect on reading them back; tags matching no case are not assigned to any property.
    while (in.next()) {
      switch (in.getCurrentTag()) {
        case 15:
          caption.loadTaggedContent(in);
          break;
        case 22:
          description.loadTaggedContent(in);
          break;
        case 31:
          popupMenuId.loadTaggedContent(in);
          break;
        case 40:
          columnId.loadTaggedContent(in);
          break;
        // Tags 41, 50, 81 and 98 have no payload: their presence alone sets the flag, mirroring
        // the putEmpty calls in storeTaggedContent, and absence leaves the property's initial
        // value.
        case 41:
          visible.value = false;
          break;
        case 42:
          width.loadTaggedContent(in);
          break;
        case 43:
          datasourceId.loadTaggedContent(in);
          break;
        case 44:
          fieldId.loadTaggedContent(in);
          break;
        case 45:
          formatId.loadTaggedContent(in);
          break;
        case 46:
          // Format options and the expression are read through nested readers rather than from in
          // directly, matching how storeTaggedContent writes them.
          formatOption.loadTaggedContent(in.getStreamReader());
          break;
        case 48:
          expression.loadTaggedContent(in.getSubStreamReader());
          break;
        case 49:
          dataType.loadTaggedContent(in);
          break;
        case 50:
          readOnly.value = true;
          break;
        case 53:
          color.loadTaggedContent(in);
          break;
        case 54:
          onGetData.loadTaggedContent(in);
          break;
        case 55:
          onSetEditText.loadTaggedContent(in);
          break;
        case 56:
          onGetEditText.loadTaggedContent(in);
          break;
        case 57:
          indentField.loadTaggedContent(in);
          break;
        case 58:
          indentDatasourceId.loadTaggedContent(in);
          break;
        // Tag 59 wraps a nested stream in which tag 5 is the font style and tag 6 the font color;
        // other inner tags are ignored.
        case 59: {
          TaggedReader fontStream = in.getStreamReader();
          while (fontStream.next()) {
            switch (fontStream.getCurrentTag()) {
              case 5:
                fontStyle.loadTaggedContent(fontStream);
                break;
              case 6:
                fontColor.loadTaggedContent(fontStream);
                break;
            }
          }
          break;
        }
        case 60:
          indentFactor.loadTaggedContent(in);
          break;
        case 61: {
          // The Veer object reads its own tags from a sub-stream, so its tag numbers 1, 5, 6 and 7
          // don't clash with the cell's.
          veer.loadTaggedContent(in.getSubStreamReader());
          break;
        }
        case 62:
          onButtonClick.loadTaggedContent(in);
          break;
        case 64:
          buttonAction.loadTaggedContent(in);
          break;
        case 65:
          onCanModify.loadTaggedContent(in);
          break;
        case 66:
          onValidate.loadTaggedContent(in);
          break;
        case 67:
          selForm.loadTaggedContent(in);
          break;
        case 68:
          selSrcDsId.loadTaggedContent(in);
          break;
        case 69:
          selDstDsId.loadTaggedContent(in);
          break;
        case 70:
          selOnGetPickItemText.loadTaggedContent(in);
          break;
        case 71:
          selEditMethod.loadTaggedContent(in);
          break;
        case 72:
          selDatasourceId.loadTaggedContent(in);
          break;
        case 73:
          selFieldId.loadTaggedContent(in);
          break;
        case 74:
          selFormat.loadTaggedContent(in);
          break;
        // The empty tag 75 only marks the pair; the ids come from the raw block under tag 159, two
        // little-endian ints with the datasource id in bytes 0-3 and the field id in bytes 4-7.
        // For example bytes 05 00 00 00 0A 00 00 00 give datasource 5 and field 10. A block of any
        // other length is ignored and both ids keep their values.
        case 75: {
          in.skip();
          byte[] data = in.getRaw(159);
          if (data.length != 8)
            break;
          varKeyDatasourceId.value = LittleEndian.getInt(data, 0);
          varKeyFieldId.value = LittleEndian.getInt(data, 4);
          break;
        }
        case 76:
          presentation.loadTaggedContent(in);
          break;
        case 77:
          imageListNode.loadTaggedContent(in);
          break;
        case 78:
          onClick.loadTaggedContent(in);
          break;
        case 79:
          alignment.loadTaggedContent(in);
          break;
        case 81:
          saveExpressionToFiled.value = true;
          break;
        case 82:
          maxLength.loadTaggedContent(in);
          break;
        case 84:
          selOnDropDown.loadTaggedContent(in);
          break;
        case 89:
          editMask.loadTaggedContent(in);
          break;
        case 90:
          hint.loadTaggedContent(in);
          break;
        case 94:
          onNext.loadTaggedContent(in);
          break;
        case 97:
          spellId.loadTaggedContent(in);
          break;
        case 98:
          notNull.value = true;
          break;
        case 100:
          onHint.loadTaggedContent(in);
          break;
        case 101:
          onSelect.loadTaggedContent(in);
          break;
        case 103:
          selOnAutocompleteStarts.loadTaggedContent(in);
          break;
      }
    }
  }

  @Override
  public void storeTaggedContent(TaggedWriter out) throws IOException {
    caption.storeTaggedContentAs(15, out);
    if (!visible.value)
      out.putEmpty(41);
    width.storeTaggedContentAs(42, out);
    if (readOnly.value)
      out.putEmpty(50);
    color.storeTaggedContentAs(53, out);
    hint.storeTaggedContentAs(90, out);
    columnId.storeTaggedContentAs(40, out);
    { // font stream
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      TaggedWriter stream = new TaggedWriter(data);
      fontStyle.storeTaggedContentAs(5, stream);
      fontColor.storeTaggedContentAs(6, stream);
      stream.flush();
      if (data.size() != 0)
        out.putRaw(59, data);
    }
    buttonAction.storeTaggedContentAs(64, out);
    presentation.storeTaggedContentAs(76, out);
    // The image list reference is saved only for presentation value 2, so a loaded imageListNode
    // is dropped on save under any other presentation.
    if (presentation.value == 2)
      imageListNode.storeTaggedContentAs(77, out);
    alignment.storeTaggedContentAs(79, out);
    maxLength.storeTaggedContentAs(82, out);
    popupMenuId.storeTaggedContentAs(31, out);
    editMask.storeTaggedContentAs(89, out);
    if (notNull.value)
      out.putEmpty(98);

    datasourceId.storeTaggedContentAs(43, out);
    fieldId.storeTaggedContentAs(44, out);
    // The 8-byte pair is written only when both ids are non-default; if only one is set, neither
    // is saved.
    if (!varKeyDatasourceId.isDefault() && !varKeyFieldId.isDefault()) {
      byte[] d = new byte[8];
      LittleEndian.setInteger(varKeyDatasourceId.value, d, 0);
      LittleEndian.setInteger(varKeyFieldId.value, d, 4);
      out.putEmpty(75);
      out.putRaw(159, d);
    }
    dataType.storeTaggedContentAs(49, out);
    // A formatId of 0 is never written, so on reload it keeps whatever value the property starts
    // with.
    if (formatId.value != 0)
      formatId.storeTaggedContentAs(45, out);
    formatOption.storeTaggedContentAs(46, out);
    expression.storeTaggedContentAsNonEmptyStream(48, out);

    description.storeTaggedContentAs(22, out);

    onGetData.storeTaggedContentAs(54, out);
    onSetEditText.storeTaggedContentAs(55, out);
    onGetEditText.storeTaggedContentAs(56, out);
    onButtonClick.storeTaggedContentAs(62, out);
    onCanModify.storeTaggedContentAs(65, out);
    onValidate.storeTaggedContentAs(66, out);
    onClick.storeTaggedContentAs(78, out);
    onSelect.storeTaggedContentAs(101, out);
    onNext.storeTaggedContentAs(94, out);
    onHint.storeTaggedContentAs(100, out);
    indentField.storeTaggedContentAs(57, out);
    indentDatasourceId.storeTaggedContentAs(58, out);
    indentFactor.storeTaggedContentAs(60, out);
    veer.storeTaggedContentAsNonEmptyStream(61, out);

    // The source and destination datasource ids are saved only alongside a non-default selForm and
    // are dropped otherwise.
    if (!selForm.isDefault()) {
      selForm.storeTaggedContentAs(67, out);
      selSrcDsId.storeTaggedContentAs(68, out);
      selDstDsId.storeTaggedContentAs(69, out);
    }
    selOnGetPickItemText.storeTaggedContentAs(70, out);
    selOnDropDown.storeTaggedContentAs(84, out);
    selOnAutocompleteStarts.storeTaggedContentAs(103, out);
    selEditMethod.storeTaggedContentAs(71, out);
    selDatasourceId.storeTaggedContentAs(72, out);
    // selFieldId and selFormat are saved only when selForm's value equals 0.0, so they are dropped
    // whenever selForm holds any other value.
    if (selForm.value == 0.0) {
      selFieldId.storeTaggedContentAs(73, out);
      selFormat.storeTaggedContentAs(74, out);
    }
    if (saveExpressionToFiled.value)
      out.putEmpty(81);
    spellId.storeTaggedContentAs(97, out);
  }

  /**
   * Nested key settings of a cell, saved under the cell's tag 61: a double key value, key
   * datasource and field ids, and a variable-key pair packed like the cell's tag 75 block but
   * marked by tag 5.
   */
  protected static class Veer extends DObject {
    public Veer(DProperty object, String name) {
      super(object, name, 2);
    }

    @Override
    public boolean isDefault() {
      // Same rule as the cell's isDefault; when it holds, the nested stream under tag 61 may carry
      // nothing.
      for (DProperty p : properties)
        if (!p.isDefault() && p.isStorable())
          return false;
      return true;
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
      while (in.next()) {
        switch (in.getCurrentTag()) {
          case 1:
            keyValue.loadTaggedContent(in);
            break;
          // Same 8-byte little-endian layout as the cell's tag 75 block; a block of the wrong
          // length is ignored.
          case 5: {
            in.skip();
            byte[] data = in.getRaw(159);
            if (data.length != 8)
              break;
            varKeyDatasourceId.value = LittleEndian.getInt(data, 0);
            varKeyFieldId.value = LittleEndian.getInt(data, 4);
            break;
          }
          case 6:
            keyDatasourceId.loadTaggedContent(in);
            break;
          case 7:
            keyFieldId.loadTaggedContent(in);
            break;
        }
      }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
      keyValue.storeTaggedContentAs(1, out);
      // The key ids and the variable-key block are all written only when keyDatasourceId is
      // non-default. The block is then written even if both of its ids are default, and is never
      // written when only the variable-key ids are set.
      if (!keyDatasourceId.isDefault()) {
        keyDatasourceId.storeTaggedContentAs(6, out);
        keyFieldId.storeTaggedContentAs(7, out);
        byte[] data = new byte[8];
        LittleEndian.setInteger(varKeyDatasourceId.value, data, 0);
        LittleEndian.setInteger(varKeyFieldId.value, data, 4);
        out.putEmpty(5);
        out.putRaw(159, data);
      }
    }

    /**
     * keyValue gets -1.0 in the position where the boolean properties take their initial value.
     */
    protected final DPropertyDouble keyValue = new DPropertyDouble(this, "keyValue", 2, -1.0);
    protected final DPropertyInt keyDatasourceId = new DPropertyInt(this, "keyDatasourceId", 32770);
    protected final DPropertyInt keyFieldId = new DPropertyInt(this, "keyFieldId", 32770);
    protected final DPropertyInt varKeyDatasourceId = new DPropertyInt(this, "varKeyDatasourceId", 32770);
    protected final DPropertyInt varKeyFieldId = new DPropertyInt(this, "varKeyFieldId", 32770);
  }

  protected final DPropertyDouble indentFactor = new DPropertyDouble(this, "indentFactor", 2);
  protected final DPropertyNodeRef imageListNode = new DPropertyNodeRef(this, "imageListNode", 2);
  protected final DPropertyNodeRef selForm = new DPropertyNodeRef(this, "selForm", 2);
  protected final DPropertyInt columnId = new DPropertyInt(this, "columnId", 32770);
  protected final DPropertyInt width = new DPropertyInt(this, "width", 32770);
  protected final DPropertyInt color = new DPropertyInt(this, "color", 49154);
  protected final DPropertyInt popupMenuId = new DPropertyInt(this, "popupMenuId", 32770);
  protected final DPropertyInt datasourceId = new DPropertyInt(this, "datasourceId", 32770);
  protected final DPropertyInt fieldId = new DPropertyInt(this, "fieldId", 32770);
  protected final DPropertyInt maxLength = new DPropertyInt(this, "maxLength", 32770);
  protected final DPropertyInt dataType = new DPropertyInt(this, "dataType", 32770);
  protected final DPropertyInt indentField = new DPropertyInt(this, "indentField", 32770);
  protected final DPropertyInt indentDatasourceId = new DPropertyInt(this, "indentDatasourceId", 32770);
  protected final DPropertyInt varKeyDatasourceId = new DPropertyInt(this, "varKeyDatasourceId", 32770);
  protected final DPropertyInt varKeyFieldId = new DPropertyInt(this, "varKeyFiledId", 32770);
  protected final DPropertyInt spellId = new DPropertyInt(this, "spellId", 32770);
  protected final DPropertyInt selSrcDsId = new DPropertyInt(this, "selSrcDsId", 32770);
  protected final DPropertyInt selDstDsId = new DPropertyInt(this, "selDstDsId", 32770);
  protected final DPropertyInt selDatasourceId = new DPropertyInt(this, "selDatasourceId", 32770);
  protected final DPropertyInt selFieldId = new DPropertyInt(this, "selFieldId", 32770);
  protected final DPropertyInt selFormat = new DPropertyInt(this, "selFormat", 32770);
  protected final DPropertyEnum fontColor = new DPropertyEnum(this, "fontColor", 49154, 0, DColors.VALUES, DColors.NAMES);
  protected final DPropertyEnumSet fontStyle = new DPropertyEnumSet(this, "fontStyle", 32770, 0, DTreeNodeCell.FONT_STYLE_NAMES);
  /**
   * visible starts true and the other three flags start false, which is why load and store treat
   * visible with the opposite sense.
   */
  protected final DPropertyBool visible = new DPropertyBool(this, "visible", 4098, true);
  protected final DPropertyBool readOnly = new DPropertyBool(this, "readOnly", 4098, false);
  protected final DPropertyBool saveExpressionToFiled = new DPropertyBool(this, "saveExpressionToFiled", 4098, false);
  protected final DPropertyBool notNull = new DPropertyBool(this, "notNull", 4098, false);
  protected final DPropertyString caption = new DPropertyString(this, "caption", 2097154);
  protected final DPropertyString hint = new DPropertyString(this, "hint", 2097154);
  protected final DPropertyString onGetData = new DPropertyString(this, "onGetData", 2097154);
  protected final DPropertyString onGetEditText = new DPropertyString(this, "onGetEditText", 2097154);
  protected final DPropertyString onSetEditText = new DPropertyString(this, "onSetEditText", 2097154);
  protected final DPropertyString onButtonClick = new DPropertyString(this, "onButtonClick", 2097154);
  protected final DPropertyString onCanModify = new DPropertyString(this, "onCanModify", 2097154);
  protected final DPropertyString onValidate = new DPropertyString(this, "onValidate", 2097154);
  protected final DPropertyString onClick = new DPropertyString(this, "onClick", 2097154);
  protected final DPropertyString onSelect = new DPropertyString(this, "onSelect", 2097154);
  protected final DPropertyString onNext = new DPropertyString(this, "onNext", 2097154);
  protected final DPropertyString onHint = new DPropertyString(this, "onHint", 2097154);
  protected final DPropertyString editMask = new DPropertyString(this, "editMask", 2097154);
  protected final DPropertyString description = new DPropertyString(this, "description", 2097154);
  protected final DPropertyString selOnGetPickItemText = new DPropertyString(this, "selOnGetPickItemText", 2097154);
  protected final DPropertyString selOnDropDown = new DPropertyString(this, "selOnDropDown", 2097154);
  protected final DPropertyString selOnAutocompleteStarts = new DPropertyString(this, "selOnAutocompleteStarts", 2097154);
  protected final DPropertyEnum presentation = new DPropertyEnum(this, "presentation", 32770, DTreeNodeCell.CELL_PRESENTATION_KIND);
  protected final DPropertyEnum alignment = new DPropertyEnum(this, "alignment", 32770, DTreeNodeCell.TEXT_ALIGNMENT);
  protected final DPropertyEnum selEditMethod = new DPropertyEnum(this, "selEditMethod", 32770, DTreeNodeCell.EDIT_METHOD);
  protected final DPropertyEnum formatId = new DPropertyEnum(this, "formatId", 32770, DTreeNodeCell.FORMAT_VALUES, DTreeNodeCell.FORMAT_NAMES);
  /**
   * formatOption is given the formatId property, so the options can depend on the chosen format;
   * keep the two consistent when changing either.
   */
  protected final DFormatOptions formatOption = new DFormatOptions(this, "formatOption", 2, formatId, null);
  protected final DPropertyAction buttonAction = new DPropertyAction(this, "buttonAction");
  protected final DFieldExpression expression = new DFieldExpression(this, "expression");
  /**
   * Read from and written to a sub-stream under tag 61 through Veer's own load and store methods.
   */
  protected final Veer veer = new Veer(this, "veer");
}
