/*
 * Reads and writes one redefined datasource field as a run of tags: the field id comes first, and
 * an empty tag 31 closes the block. Loading stops at tag 31. Storing writes nothing when isDefault
 * is true. isEmpty checks the eight redefinable properties but not fieldId.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Redefinition of a datasource field; its tagged block ends with an empty tag 31.
 */
public class DDatasourceField extends DObject {

  public DDatasourceField(DProperty object) {
    super(object, null, 32);
    // dsl is set after the parent constructor runs.
    dsl = "MtdForm.datasourceField";
  }

  @Override
  public boolean isEmpty() {
    return 
      redefinedName.isDefault() &&
      notNull.isDefault() &&
      expression.isDefault() &&
      mustInputMessage.isDefault() &&
      sortModificator.isDefault() &&
      defaultValue.isDefault() &&
      onChange.isDefault() &&
      onValidate.isDefault();
        
  }

  @Override
  public void loadTaggedContent(TaggedReader in)
    throws IOException
  {
    // The field id is read from the current tag before the loop; the loop then moves to the
    // following tags.
    fieldId.loadTaggedContent(in);
    while (in.next()) {
      switch (in.getCurrentTag()) {
        // Returning here leaves the reader just past tag 31, so the caller continues with the tags
        // that follow this field's block.
        case 31: return;   // end of field block
        case 32: redefinedName.loadTaggedContent(in); break;
        case 43: notNull.loadTaggedContent(in); break;
        case 44: expression.loadTaggedContent(in.getSubStreamReader()); break;
        case 48: mustInputMessage.loadTaggedContent(in); break;
        case 52: sortModificator.loadTaggedContent(in); break;
        case 33: onChange.loadTaggedContent(in); break;
        case 49: onValidate.loadTaggedContent(in); break;
        // Any tag not listed above goes to defaultValue, so the tags that defaultValue accepts are
        // not fixed here. On store, defaultValue also chooses its own tags.
        default: 
          defaultValue.loadTaggedContent(in);
      }   
    }

  }

  @Override
  public void storeTaggedContent(TaggedWriter out)
    throws IOException
  {
    if (isDefault())
      return;
    fieldId.storeTaggedContentAs(30, out);
    redefinedName.storeTaggedContentAs(32, out);
    onChange.storeTaggedContentAs(33, out);
    onValidate.storeTaggedContentAs(49, out);
    defaultValue.storeTaggedContent(out);
    notNull.storeTaggedContentAs(43, out);
    expression.storeTaggedContentAsNonEmptyStream(44, out);
    mustInputMessage.storeTaggedContentAs(48, out);
    sortModificator.storeTaggedContentAs(52, out);
    // The closing empty tag 31 is always written after a non-default field, since loading depends
    // on it to end the block.
    out.putEmpty(31);
  }

  protected final DPropertyInt fieldId = new DPropertyInt(this, "fieldId", 32768);
  protected final DPropertyString redefinedName = new DPropertyString(this, "redefinedName", 2097154);
  protected final DPropertyBool notNull = new DPropertyBool(this, "notNull", 4098, false);
  protected final DFieldExpression expression = new DFieldExpression(this, "expression");
  protected final DPropertyString mustInputMessage = new DPropertyString(this, "mustInputMessage", 2097154);
  protected final DPropertyEnum sortModificator = new DPropertyEnum(this, "sortModificator", 32770, SORT_MODIFICATOR);
  protected final DDefaultValue defaultValue = new DDefaultValue(this, "defaultValue", 2);
  protected final DPropertyString onChange = new DPropertyString(this, "onChange", 2097154);
  protected final DPropertyString onValidate = new DPropertyString(this, "onValidate", 2097154);
}
