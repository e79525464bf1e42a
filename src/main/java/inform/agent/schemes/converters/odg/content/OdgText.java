/*
 * Turns the text:p paragraphs of an element into a flat list of OdgPartText runs, one per child
 * node of each paragraph, with the paragraph's style on every run and a span style on runs that
 * come from child elements. The last run of each paragraph carries newLine, and a paragraph with
 * no children yields a single empty run with newLine set. Both constructors feed parseText, which
 * appends to partTexts; styles are looked up by name through new OdgAutomaticStyles instances.
 */
package inform.agent.schemes.converters.odg.content;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OdgText  {

    /*
     * =========================================================================
     *  #Class member
     * =========================================================================
     */
    private List<OdgPartText> partTexts = new ArrayList<>();

    /*
     * =========================================================================
     *  #Class member
     * =========================================================================
     */
    public static class OdgPartText {
        /**
         * Characters of one run; text:s and text:tab children become a single space and a tab.
         */
        public String text;
        /**
         * Style of the child element the run came from; null for runs made from bare text nodes.
         */
        public OdgStyleStyle textSpanStyle;
        public OdgStyleStyle textPStyle;
        /**
         * True only on the last run of a paragraph or on the single run of an empty paragraph.
         */
        public boolean newLine;
    }

    /*
     * =========================================================================
     *  #Init
     * =========================================================================
     */
    public OdgText(NodeList list) {
       
        String textStyleName = ((Element) list).getAttribute("text:style-name");
        OdgAutomaticStyles aStyle = new OdgAutomaticStyles(textStyleName);
        OdgTextListStyle listStyle = aStyle.getTextStyleByName(textStyleName);
        List<OdgTextListStyle.OdgStyleListLevelBullet> listLevelBullet = listStyle.getListLevelBullets();
        listLevelBullet.clear();
        
        // Each element item of the list is treated as a container and scanned for text:p children;
        // non-element items are skipped.
        int cnt = list.getLength();
        for (int i = 0; i < cnt; i++) {
            Node node = list.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element element  = (Element) list.item(i);
                parseText(element);
            }
        }
    }
    
    /**
     * Used for cells and text boxes: only the element's direct text:p children are parsed, not
     * paragraphs nested deeper.
     */
    public OdgText(Element element) {
        parseText(element);
    }
    
    /*
     * =========================================================================
     *  #Private
     * =========================================================================
     */
    private void parseText(Element element){

      // Runs are appended in document order; calling parseText more than once keeps adding to the
      // same list.
      NodeList nodeList = element.getChildNodes();
        int cnt  = nodeList.getLength();
        
        for (int i = 0; i < cnt ; i++)  {
            Node node = nodeList.item(i);
            String nodeName = node.getNodeName();
            
            
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                
               // Only text:p children are read; any other element in this position is skipped.
               if(!nodeName.equals("text:p"))
                   continue;
                
                //set style to all paragrah
                Element el = (Element) node.getChildNodes();
                // One paragraph style is looked up per paragraph and shared by all its runs; it
                // stays null without text:style-name.
                OdgStyleStyle textPStyle = null;
                if (el.hasAttribute("text:style-name")){
                    //get paragraph style
                    String textPStyleName = el.getAttribute("text:style-name");
                    OdgAutomaticStyles style = new OdgAutomaticStyles(textPStyleName);
                    textPStyle = style.getStyleByName(textPStyleName);
                }
                
                NodeList childNodes = el.getChildNodes();
                int childLength = childNodes.getLength();
                // A blank paragraph still produces a run so it contributes a line break; this run
                // carries no paragraph style.
                if (childLength == 0) {
                    OdgPartText opt = new OdgPartText();
                    opt.text = "";
                    opt.newLine = true;
                    partTexts.add(opt);
                }
                for (int j = 0; j < childLength; j++) {
                    OdgPartText opt = new OdgPartText();
                    
                    //set paragraph style
                    opt.textPStyle = textPStyle;
                 
                    Node span = childNodes.item(j);
                    // DOM gives a value for text nodes and null for elements, which is how bare
                    // text is told apart from spans and markers.
                    String nodeValue = span.getNodeValue();//check if text
                    if (nodeValue != null) {
                        opt.text = correctText(nodeValue);
                    } else { //check if sign
                        Element e = (Element) span;
                        //check if space or tab
                        String name = span.getNodeName();
                        // A text:s element always yields one space here; no count attribute on it
                        // is read.
                        if (name.equals("text:s")) {
                            opt.text = " ";
                        } else if (name.equals("text:tab")) {
                            opt.text = "\t";
                        } else {
                            //get other from text
                            opt.text = correctText(e.getTextContent());
                        }
                        
                        //get span style
                        String textSpanStyleName = e.getAttribute("text:style-name");
                        // Every child element, including text:s and text:tab, gets a span style
                        // lookup by its text:style-name.
                        OdgAutomaticStyles style = new OdgAutomaticStyles(textSpanStyleName);
                        opt.textSpanStyle = style.getStyleByName(textSpanStyleName);
                    }
                    // Example: <text:p>Hi<text:span>there</text:span></text:p> gives "Hi" with no
                    // span style and "there" with newLine true.
                    if (j + 1 == childLength) {
                        opt.newLine = true;
                    }
                    //append to the list
                    partTexts.add(opt);
                }
            }
        }
    }

    /**
     * Takes over the other object's list by reference, so both objects then share one list and
     * later additions through either are seen by both.
     */
    public void clone(OdgText odgText) {
        partTexts = odgText.partTexts;
    }

    /*
     * =========================================================================
     *  #Private
     * =========================================================================
     */
    
    private String correctText(String text) {
        // Null input returns null.
        if (text == null) {
            return null;
        }
        StringBuilder correctedText = new StringBuilder();
        for (char symbol : text.toCharArray()) {
            // Each char with code 8232 becomes code 10 and every other char is copied as is, so
            // the output has the same length as the input.
            if (symbol == 8232) {
                correctedText.append((char) 10);
            } else {
                correctedText.append(symbol);
            }
        }
        return correctedText.toString();
    }
    
    /*
     * =========================================================================
     *  #Getters
     * =========================================================================
     */
    public List<OdgPartText> getPartTexts() {
        return partTexts;
    }
    
}
