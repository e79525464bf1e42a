package inform.agent.mtd.obj;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Header of an expression term: its kind and, for operator terms, the operator, stored as two
 * little-endian ints. It opens every term, so it is always written.
 */
public class DTagTermHeader extends DObject {

  public DTagTermHeader ( DProperty object, String name ) {
    super(object, name, 256); }

  @Override
  public void loadTaggedContent( TaggedReader in ) throws IOException {
    // The raw bytes are read as little-endian ints. Fewer than two ints leave kind and operator
    // unchanged.
    int[] data= LittleEndian.toIntArray(in.getRaw());
    if ( data.length >= 2 ) {
      kind.value= data[0];
      operator.value= data[1];
    }
  }

  @Override
  public void storeTaggedContentAs( int tag, TaggedWriter out ) throws IOException {
    // Overridden so that both ints are always written, whatever their values, since the header
    // opens the term.
    out.putRaw(tag, LittleEndian.intArrayToBinary(new int[] { kind.value, operator.value }, 2));
  }

  protected final DPropertyEnum kind= new DPropertyEnum(this, "kind", 0x8000, FIELD_EXPRESSION_TERM_KIND);
  protected final DPropertyEnum operator= new DPropertyEnum(this, "operator", 0x8002, FIELD_EXPRESSION_TERM_OPERATOR);
}
