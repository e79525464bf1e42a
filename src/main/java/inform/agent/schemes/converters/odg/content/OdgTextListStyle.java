/*
 * Reads a list style element into its name and one bullet entry per child element, recording each
 * entry's level and bullet character. The entries are built in document order and handed out live
 * by getListLevelBullets.
 */
package inform.agent.schemes.converters.odg.content;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OdgTextListStyle {

    /*
     * =========================================================================
     *  #inner class
     * =========================================================================
     */
    static class OdgStyleListLevelBullet {

        /**
         * Null when the entry has no text:bullet-char attribute.
         */
        private String textBulletChar;
        /**
         * Defaults to 0 when text:level is absent; a non-numeric value throws from
         * Integer.parseInt inside asInteger.
         */
        private int textLevel;

        public OdgStyleListLevelBullet(Element el) {
            if (el.hasAttribute("text:level")) {
                String level = el.getAttribute("text:level");
                textLevel = OdgUtils.asInteger(level);
            }

            if (el.hasAttribute("text:bullet-char")) {
                textBulletChar = el.getAttribute("text:bullet-char");
            }
        }

        public String getTextBulletChar() {
            return textBulletChar;
        }

        public int getTextLevel() {
            return textLevel;
        }
    }

    /*
     * =========================================================================
     *  #member
     * =========================================================================
     */
    private final List<OdgStyleListLevelBullet> listLevelBullets = new ArrayList<>();
    private String styleName;

    /*
     * =========================================================================
     *  #Init memebrs
     * =========================================================================
     */
    public OdgTextListStyle(Element element) {
        NodeList nodeList  = element.getChildNodes();
        
        // styleName stays null without a style:name attribute.
        if (element.hasAttribute("style:name"))
            styleName = element.getAttribute("style:name");
        
        int cnt = nodeList.getLength();
        for (int i = 0; i < cnt; i++) {
            Node node = nodeList.item(i);
            // Every element child becomes an entry whatever its name, so children without a bullet
            // character are included with a null char.
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                
                Element el = (Element) node;
                 listLevelBullets.add(new OdgStyleListLevelBullet(el));
            }
        }
    }

    /*
     * =========================================================================
     *  #Getters
     * =========================================================================
     */
    public List<OdgStyleListLevelBullet> getListLevelBullets() {
        // Returns the internal list, so clearing it, as OdgText's NodeList constructor does,
        // empties this style's entries.
        return listLevelBullets;
    }

    public String getStyleName() {
        return styleName;
    }
    
    
   
 
}
