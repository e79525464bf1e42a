/*
 * Reads and writes the spell check settings under the FormTags constants. Loading passes every
 * unlisted tag to the base component's loadTag. Storing fills the header, writes the description
 * and the four settings, then hands over to the base class with the same header.
 */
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
    super(COMPONENT_SPELL_CHECK, id, options); }

  @Override
  public void loadTaggedContent( TaggedReader in ) throws IOException {
    int tag;
    while ( (tag= in.getNextTag()) != 0 )
      switch ( tag ) {
      case FormTags.TAG_SPELLCHECK_LETTER_HIGHLIGHT: letterHighlight.loadTaggedContent(in); break;
      case FormTags.TAG_SPELLCHECK_DONT_HIGHLIGHT_DIGIT: dontHighlightDigit.loadTaggedContent(in); break;
      case FormTags.TAG_SPELLCHECK_WORD_SCOPE: wordScope.loadTaggedContent(in); break;
      case FormTags.TAG_SPELLCHECK_SPELLING: spelling.loadTaggedContent(in); break;
      default: super.loadTag(in);
      }
  }

  @Override
  public void storeTaggedContent( int[] header, TaggedWriter out ) throws IOException {
    getHeader(header);
    // The load switch has no case for this tag, so on load it reaches super.loadTag, while storing
    // writes it here.
    description.storeTaggedContentAs(FormTags.TAG_DESCRIPTION, out);
    letterHighlight.storeTaggedContentAs(FormTags.TAG_SPELLCHECK_LETTER_HIGHLIGHT, out);
    dontHighlightDigit.storeTaggedContentAs(FormTags.TAG_SPELLCHECK_DONT_HIGHLIGHT_DIGIT, out);
    wordScope.storeTaggedContentAs(FormTags.TAG_SPELLCHECK_WORD_SCOPE, out);
    spelling.storeTaggedContentAs(FormTags.TAG_SPELLCHECK_SPELLING, out);
    super.storeTaggedContent(header, out);
  }

  /**
   * The three flags default to false; wordScope gets no default here.
   */
  protected final DPropertyBool letterHighlight= new DPropertyBool(this, "letterHighlight", 4098, false);
  protected final DPropertyBool dontHighlightDigit= new DPropertyBool(this, "dontHighlightDigit", 4098, false);
  protected final DPropertyInt wordScope= new DPropertyInt(this, "wordScope", 32770);
  protected final DPropertyBool spelling= new DPropertyBool(this, "spelling", 4098, false);
}
