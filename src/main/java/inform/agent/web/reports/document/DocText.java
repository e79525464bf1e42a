/*
 * Holds one text element of a report document: either a literal string or, when a non-zero field
 * kind is set, a field that the document writer fills in, plus an optional URL link. store writes
 * these as tagged values after the base element's own tags and a tag-39 start marker, and readTag
 * reads them back. Tag 43 gives a style key whose font and color are copied onto the element from
 * the document.
 */
package inform.agent.web.reports.document;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public  class DocText extends DocComponent
{
    public DocText(IDocumentElement parent)
    {
        this(parent, "");
    }

    public DocText(IDocumentElement parent, String text)
    {
        super(parent.getDocument());
        this.text = text;
        this.parent = parent;
    }

    public Type getType()
    {
        return Type.TEXT;
    }

    public IDocumentElement getParent()
    {
        return parent;
    }

    public void prepareStore()
    {
        super.prepareStore();
    }

    public void finalizeDocument()
    {
        super.finalizeDocument();
    }

    public void store(TaggedWriter out) throws InformException, IOException
    {
        if (!isVisible()) return;
        // The base element's tags go first, so the tag-39 marker and the text tags always follow
        // them.
        super.store(out);
        // start object
        out.putEmpty(39);

        // A non-zero field kind wins over the text: with kind 3 and text "abc", only tag 41 is
        // written and the text is dropped from the stream.
        if (documentWriterFieldKind != 0)
        {
            // writes field type
            out.putInt32(41, documentWriterFieldKind);
        }
        else if (!Strings.isVoid(text))
        {
            out.putString(40, text);
        }
        // The link is written apart from the text-or-field choice, so a field element can carry a
        // link too.
        if (!Strings.isVoid(urlLink))
        {
            out.putString(42, urlLink);
        }
    }

    /**
    * Reads one tagged value into this text element; tags not handled here are passed to the base class.
    * @throws IOException during reading
    * @param tag tag to load
    * @param in input stream
    */
    public void readTag(int tag, TaggedReader in)  throws IOException, InformException
    {
        switch (tag)
        {
          case 40: text = in.getString(); break;
          case 41: documentWriterFieldKind = in.getInt(); break;
          case 42: urlLink = in.getString(); break;
          // The element stops using its parent's font; without a document the key is kept but no
          // font or color is set.
          case 43:
              hashKey = in.getUnsignedInt();
              useParentFont = false;
              Document doc = getDocument();
              if (doc != null)
              {
                  setFont(doc.getFattyCellStyleById(hashKey).getFont());
                  setColor(doc.getFattyCellStyleById(hashKey).getColor());
              }
              break;
        default: super.readTag(tag, in); // remaining tags belong to the base element
        }
    }

    public String getClassName()
    {
        return "Text";
    }

    public boolean getHtmlFormatted()
    {
        return htmlFormatted;
    }

    public void setHtmlFormatted(boolean htmlFormatted)
    {
        this.htmlFormatted = htmlFormatted;
    }

   public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
    }


    public int getDocumentWriterFiedKind()
    {
        return documentWriterFieldKind;
    }

    public void setDocumentWriterFieldKind(int fieldKind)
    {
        documentWriterFieldKind = fieldKind;
    }

    public String getUrlLink()
    {
        return urlLink;
    }

    private final IDocumentElement parent;
    private String text;
    private boolean htmlFormatted = false;
    /**
     * Zero means plain text, which is what store and readTag test for.
     */
    private int documentWriterFieldKind = 0;
    private String urlLink="";
    private long hashKey=0;

}
