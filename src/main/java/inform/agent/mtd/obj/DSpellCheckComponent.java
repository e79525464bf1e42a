package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Component type 10: spell checking of the edits that refer to it, under the spell check tags 40
 * to 43.
 */
public class DSpellCheckComponent extends NonVisualComponent {

  public DSpellCheckComponent ( int id, int options ) {
    super(10, id, options); }

  @Override
  public void loadTaggedContent( TaggedReader in ) throws IOException {
    int tag;
    while ( (tag= in.getNextTag()) != 0 )
      switch ( tag ) {
      case 40: letterHighlight.loadTaggedContent(in); break;
      case 41: dontHighlightDigit.loadTaggedContent(in); break;
      case 42: wordScope.loadTaggedContent(in); break;
      case 43: spelling.loadTaggedContent(in); break;
      default: super.loadTag(in);
      }
  }

  @Override
  public void storeTaggedContent( int[] header, TaggedWriter out ) throws IOException {
    getHeader(header);
    description.storeTaggedContentAs(22, out);
    letterHighlight.storeTaggedContentAs(40, out);
    dontHighlightDigit.storeTaggedContentAs(41, out);
    wordScope.storeTaggedContentAs(42, out);
    spelling.storeTaggedContentAs(43, out);
    super.storeTaggedContent(header, out);
  }

  protected final DPropertyBool letterHighlight= new DPropertyBool(this, "letterHighlight", 4098, false);
  protected final DPropertyBool dontHighlightDigit= new DPropertyBool(this, "dontHighlightDigit", 4098, false);
  protected final DPropertyInt wordScope= new DPropertyInt(this, "wordScope", 32770);
  protected final DPropertyBool spelling= new DPropertyBool(this, "spelling", 4098, false);
}
