package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.collections.DoubleIntegerMap;
import inform.adt.taggedio.TaggedReader;
import inform.agent.document.HTMLParser;
import inform.agent.mtd.MtdEngine;
import inform.agent.web.DocumentGenerator;

import jakarta.mail.internet.MimeBodyPart;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 *
 * Script library for converting documents
 */
public class DocumentsLibrary extends ScriptableObject {

    /**
     * Names of available methods from JavaScript
     */
    private static final String[] availJSFunctionsNames = {
        "convertToPlainText",
        "convertFromHtml",
    };

    /**
     * Parsing state shared across calls: fSpace means a separator space was just added, buffer
     * collects the text.
     */
    private boolean fSpace = false;
    private String buffer = "";
    private final int maxLen = Integer.MAX_VALUE;

    public  DocumentsLibrary(Scriptable scope) {
        setParentScope(scope);
        defineFunctionProperties(availJSFunctionsNames, this.getClass(), 0);
    }

    @Override
    public String getClassName() {
        return "DocumentsLibrary";
    }

    /**
     * 
     * Searches for the item with the defined tag and returns the text value it display inside. Uses TaggedReader.
     * Searches also for printable items (paragraph divider)
     * 
     * @param content 
     *	 the item content to analyse
     * @param tag 
     *	 the tag holding the text
     * @return printable text (line break for paragraph divider or empty)
     * @throws IOException
     */
    private String TextItemPresentation(byte[] content, int tag) throws IOException {
        // If the tag occurs several times, the last occurrence wins.
        String Result  = "";
        boolean isLast = false;
        
		TaggedReader reader = new TaggedReader(content);
		// tag 0 marks the end of data
		while(reader.getNextTag() != 0) {
           if (reader.getCurrentTag() == tag) {
               Result = reader.getAnsi();
           }
           else if (reader.getCurrentTag() == 4) {
               isLast = true;
           }
        }
		
        Result = Result.trim();
       
        if (isLast)
            Result = "\n" + Result;
       
        return Result;
    }
  
    /**
     * Extracts the text from each item
     * @param tag
     *      item tag
     * @param bytes
     *      instance
     * @return true when the text limit has been reached
    */
    private boolean ItemsVisitor(int tag, byte[] bytes) throws IOException {

        String tmpstr = "";

        // A single space is added between items, but not twice in a row when an item yields no
        // text.
        if (!fSpace)
            buffer += " ";

        fSpace = true;

        switch (tag) {
            
			// Tag 9 items read their text from tag 4, like tag 4 items.
			case 1:
                tmpstr = TextItemPresentation(bytes, 1);
                break;
				
            case 4:
                tmpstr = TextItemPresentation(bytes, 4);
                break;
				
            case 9:
                tmpstr = TextItemPresentation(bytes, 4);
                break;
        }

        if (tmpstr.length() > 0) {
            // When the buffer is within 3 characters of the maximum length, "..." is appended and
            // true stops the item loop.
            if (buffer.length() >= Integer.MAX_VALUE - 3) {
                buffer += "...";
                return true;
            }
            else {
              buffer += tmpstr;
              fSpace = false;
            }
        }
        return false;
    }

	/**
	 * It extracts the text from a document. Uses TaggedReader.
	 * @param Obj
	 *	 the Document to convert in (a BinaryObject)
	 * @return the extracted text (string)
	 */
	public String convertToPlainText(Object Obj) throws IOException {
        
        String endl = "\n";
        
		if (Obj instanceof BinaryObject) {
			TaggedReader reader = new TaggedReader(BinaryObject.toInputStream(((BinaryObject)Obj)));
         
            // State is reset on each call, so one library instance must not convert two documents
            // at once.
            fSpace = true;
            buffer = "";
            
			while(reader.getNextTag() != 0) {

                switch (reader.getCurrentTag()) {
					case 1: {
						TaggedReader docrdr;
						// Each tag-1 section is skipped over in the outer reader and its nested
						// stream is read item by item.
						reader.skip();
						docrdr = reader.getStreamReader(202);
						while(docrdr.getNextTag() != 0) {
							int tag = docrdr.getCurrentTag();
							byte[] bytes = docrdr.getRaw();
							
							// An item may be followed by a tag-202 block whose raw bytes replace
							// the item's own; otherwise the extra tag is pushed back for the next
							// pass.
							if (docrdr.getNextTag() == 202)
								bytes = docrdr.getRaw();
							else
								docrdr.tagback();
							
							if (ItemsVisitor(tag,bytes)) break;
						}
					}	
				}
            }
            
			// Only the first line break is removed, the one a leading paragraph divider would add.
			return buffer.replaceFirst(endl,"");			
        }
        
		// Any argument that is not a BinaryObject gives an empty string.
		return "";
    }

	/**
	 * Converts a html-string to a binary object with the document content
	 * @param obj
	 *	 html-string
	 * @return a BinaryObject with the parsed document
	 */
	public BinaryObject convertFromHtml(Object obj) throws Throwable {
		// Rhino may hand over a ConsString for concatenated text, so both string forms are
		// accepted.
		if (!(obj instanceof String) && !(obj instanceof ConsString)) {
			throw new InformException("convertFromHtml: аргумент не является html-строкой");
		}

		byte[] content = HTMLParser.getInstance().parse(obj.toString(),null);
		return new BinaryObject(content);
	}

	static MailMessage convertToMailMessage(BinaryObject obj) throws IOException {
		
		final MailMessage result = new MailMessage(null); 
		
		DocumentGenerator g = new DocumentGenerator("mail") {
			// Images from the same node are attached once: node2img maps a node id to the number
			// of its first attachment.
			DoubleIntegerMap node2img = new DoubleIntegerMap();
			int cidgen = 0;
			
			protected int internalWriteImageBytes(byte[] content) {
				try {
					MailAttachment ma = result.getAttachments().add();
		  			ma.loadFromBytes(content);
	
					// Numbers start at 1 and grow per message, so cids "image-1", "image-2"... are
					// unique within the result.
					String cid = "image-" + (++cidgen);
					MimeBodyPart c = ma.getContent();
					c.setFileName(cid + "." + FileSystemLibrary.getFileType(content));
					c.setContentID(cid);
					return cidgen;
					
		        } catch (Exception e) {
					throw InformException.wrap(e);
		        }
			}
			
			@Override
			protected String generateImageFromBytes(byte[] content) {
				return "cid:image-" + internalWriteImageBytes(content);
			}
			
			@Override
			protected String generateImageFromNode(double nodeId) {
				int img;
				if (node2img.contains(nodeId))
					img = node2img.lget();
				else {
					img = internalWriteImageBytes(MtdEngine.getNodeContent(nodeId));
					node2img.put(nodeId, img);
				}
				 
				return "cid:image-" + img;
			}
		};
		
		StringWriter buff = new StringWriter();
		PrintWriter pw = new PrintWriter(buff);
		// The generator writes HTML whose image sources are "cid:image-N" references to the
		// attachments added above.
		g.generate(new TaggedReader(BinaryObject.toInputStream(obj),obj.getSize()), pw, null);
		pw.flush();
		result.setTextHtml(buff.toString());
		
		return result;
	}	

}
