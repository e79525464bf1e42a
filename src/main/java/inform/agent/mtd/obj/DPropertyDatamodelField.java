/*
 * Holds the settings of one datamodel field as child properties and moves them through a tagged
 * binary stream. Each child is written under its own tag, a field number OR'd with 32, and the
 * group is closed by an empty tag 31. Loading dispatches on each tag as it arrives, so the
 * writer's order of fields does not matter to the reader. Nothing is written at all when isDefault
 * finds every storable child at its default.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DPropertyDatamodelField extends DObject {
  public DPropertyDatamodelField ( DProperty object ) { super(object, null, 32); }

  @Override
  public void loadTaggedContent( TaggedReader in ) throws IOException {
    // Reads tags until getNextTag returns 0 or the closing tag 31 appears; any other tag not
    // listed is passed over by the default branch without reading anything here.
    for ( int tag; (tag = in.getNextTag()) != 0; ) { switch ( tag ) {
      case        31  : return;
      case (   0 | 32 ): fieldName.loadTaggedContent(in);            continue;
      case (   1 | 32 ): fieldOnChange.loadTaggedContent(in);        continue;
      case (   3 | 32 ): valueInt.loadTaggedContent(in);             continue;
      case (   4 | 32 ): valueDouble.loadTaggedContent(in);          continue;
      case (   5 | 32 ): valueString.loadTaggedContent(in);          continue;
      case (   6 | 32 ): valueDatatime.loadTaggedContent(in);        continue;
      case (   7 | 32 ): valueFieldDs.loadTaggedContent(in);         continue;
      case (   8 | 32 ): valueFieldId.loadTaggedContent(in);         continue;
      // Flag tags carry no value here: the tag's presence alone sets the flag, so a flag whose tag
      // is absent keeps whatever it held before loading.
      case (   9 | 32 ): valueRecord.value = true;                            continue;
      case (  10 | 32 ): valueConst.loadTaggedContent(in);           continue;
      case (  11 | 32 ): notNull.value = true;                                continue;
      // The expression is read from its own sub-stream, which pairs with the
      // storeTaggedContentAsNonEmptyStream call on the writing side.
      case (  12 | 32 ): expression.loadTaggedContent(in.getSubStreamReader());            continue;
      case (  13 | 32 ): fieldOnBeforeChange.loadTaggedContent(in);  continue;
      case (  14 | 32 ): valueNull.value = true;                              continue;
      case (  16 | 32 ): fieldMustInputMessage.loadTaggedContent(in);continue;
      case (  17 | 32 ): fieldOnValidate.loadTaggedContent(in);       continue;
      case (  20 | 32 ): sortModificator.loadTaggedContent(in);       continue;
      default: continue;
    }}
  }

  @Override
  public void storeTaggedContent( TaggedWriter out ) throws IOException{
    // An all-default group writes no bytes, not even the closing tag 31.
    if ( isDefault() ) return;

    // fieldId goes out through putInt32 directly, not through storeTaggedContentAs, so it is
    // written even when it holds its default of -1.
    out.putInt32(30, fieldId.value );
    
    fieldName.storeTaggedContentAs(          0 | 32, out);
    fieldOnChange.storeTaggedContentAs(      1 | 32, out);
    valueString.storeTaggedContentAs(        5 | 32, out);
    fieldOnBeforeChange.storeTaggedContentAs(13 | 32, out);
    fieldMustInputMessage.storeTaggedContentAs(16 | 32, out);
    fieldOnValidate.storeTaggedContentAs(    17 | 32, out);

    valueFieldDs.storeTaggedContentAs(        7 | 32, out);
    valueFieldId.storeTaggedContentAs(        8 | 32, out);
    valueConst.storeTaggedContentAs(          10 | 32, out);
    valueInt.storeTaggedContentAs(            3 | 32, out);
    sortModificator.storeTaggedContentAs(     20 | 32, out);
    valueDouble.storeTaggedContentAs(         4 | 32, out);
    valueDatatime.storeTaggedContentAs(       6 | 32, out);
    valueRecord.storeTaggedContentAs(         9 | 32, out);
    notNull.storeTaggedContentAs(             11 | 32, out);
    valueNull.storeTaggedContentAs(           14 | 32, out);

    expression.storeTaggedContentAsNonEmptyStream( 12 | 32, out );

    // Empty tag 31 ends the group; loadTaggedContent returns as soon as it meets it.
    out.putEmpty( 31 );
  }
  
  /**
   * True when every entry of properties is either at its default or not storable; an empty list
   * also gives true.
   */
  @Override
  public boolean isDefault() {
    for ( DProperty p : properties )
      if ( !p.isDefault() && p.isStorable() ) return false;
    return true;
  }

  /**
   * String settings, each starting as an empty string.
   */
  protected final DPropertyString fieldName=       new DPropertyString(this,  "fieldName",       2 | 0x80000, "");
  protected final DPropertyString fieldOnChange=   new DPropertyString(this,  "fieldOnChange",   2 | 0x80000, "");
  protected final DPropertyString valueString=     new DPropertyString(this,  "valueString",     2 | 0x80000, "");
  protected final DPropertyString fieldOnBeforeChange = 
                                                   new DPropertyString(this,  "fieldOnBeforeChange",
                                                                                              2 | 0x80000, "");
  protected final DPropertyString fieldMustInputMessage = 
                                                   new DPropertyString(this,  "fieldMustInputMessage",
                                                                                              2 | 0x80000, "");
  protected final DPropertyString fieldOnValidate= new DPropertyString(this,  "fieldOnValidate",2 | 0x80000, "");

  protected final DPropertyInt fieldId=            new DPropertyInt(this,     "fieldId",                  0x8002,    -1);
  protected final DPropertyInt valueFieldDs=       new DPropertyInt(this,     "valueFieldDs",             0x8002,    Integer.MIN_VALUE);
  protected final DPropertyInt valueFieldId=       new DPropertyInt(this,     "valueFieldId",             0x8002,    0);
  protected final DPropertyInt valueConst=         new DPropertyInt(this,     "valueConst",               0x8002,    -1);
  protected final DPropertyInt valueInt=           new DPropertyInt(this,     "valueInt",                 0x8002,    -1);
  protected final DPropertyInt sortModificator=    new DPropertyInt(this,     "sortModificator",          2,    -1);
  /**
   * With option 2 a double counts as default when it equals its default value: -1 for valueDouble,
   * and 0 for valueDatatime, whose three-argument constructor passes 0.
   */
  protected final DPropertyDouble valueDouble=     new DPropertyDouble(this,  "valueDouble",      2,    -1);
  protected final DPropertyDouble valueDatatime=   new DPropertyDouble(this,  "valueDatatime",    2         );
  /**
   * Boolean flags that loadTaggedContent sets from the bare tags 9, 11 and 14.
   */
  protected final DPropertyBool valueRecord=       new DPropertyBool(this,    "valueRecord",              0x1002);
  protected final DPropertyBool notNull=           new DPropertyBool(this,    "isNotNull",                0x1002);
  protected final DPropertyBool valueNull=         new DPropertyBool(this,    "isValueNull",              0x1002);
  /**
   * Written through storeTaggedContentAsNonEmptyStream under tag 12 | 32.
   */
  protected final DFieldExpression expression=     new DFieldExpression(this, "expression");
}
