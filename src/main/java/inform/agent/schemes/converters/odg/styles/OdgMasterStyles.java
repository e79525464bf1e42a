/*
 * Builds a name-keyed table of drawing layers from a master styles element. The constructor finds
 * the draw:layer-set child and hands it to LayerSet, which turns each element child into a Layer.
 * The lookup, count and list methods all read that one table, so they need a layer set to have
 * been found.
 */
package inform.agent.schemes.converters.odg.styles;

import inform.agent.schemes.converters.odg.OdgParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OdgMasterStyles {

    /**
     * Stays null when there is no draw:layer-set child, and then every accessor below throws
     * NullPointerException. With several layer sets the last one wins.
     */
    LayerSet layerSet;

    public OdgMasterStyles(Element element) {
        List<Element> listPage = OdgParser.getChildElements(element);
        for (Element page : listPage) {
            if (page.getTagName().equals("draw:layer-set")) {
                layerSet = new LayerSet(page);
            }
        }

    } //OdgMasterStyles()

    public static class LayerSet {

        /**
         * Entries follow document order. A repeated draw:name replaces the earlier value but keeps
         * the key's first position.
         */
        LinkedHashMap<String, Layer> layerHashMap = new LinkedHashMap<>();

        public static class Layer {

            public String drawName;
            public String drawDisplay = "always";
            public String svgDesc = "";
            public boolean drawProtected = false;
        } //Layer.class

        public LayerSet(Element element) {
            final NodeList nodeList = element.getChildNodes();
            for (int i = 0; i < nodeList.getLength(); i++) {
                final Node node = nodeList.item(i);
                if (node.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }

                final Element layerElement = (Element) node;
                final Layer layer = new Layer();
                // A missing draw:name gives an empty string, so all such layers share the key "".
                layer.drawName = layerElement.getAttribute("draw:name");

                if (layerElement.hasAttribute("draw:display")) {
                    layer.drawDisplay = layerElement.getAttribute("draw:display");
                }
                if (layerElement.hasAttribute("draw:protected")) {
                    // parseBoolean gives true only for "true" in any letter case; any other value
                    // leaves the layer unprotected.
                    layer.drawProtected = Boolean.parseBoolean(layerElement.getAttribute("draw:protected"));
                }
                if (layerElement.hasChildNodes()) {
                    final NodeList childNodes = layerElement.getChildNodes();

                    for (int j = 0; j < childNodes.getLength(); j++) {
                        final Node childNode = childNodes.item(j);
                        if (childNode.getNodeType() != Node.ELEMENT_NODE) {
                            continue;
                        }
                        final Element childElement = (Element) childNode;
                        // If there are several svg:desc children, the text of the last one is
                        // kept.
                        if (childElement.getTagName().equals("svg:desc")) {
                            layer.svgDesc = childElement.getTextContent();
                        }
                    }

                }

                this.layerHashMap.put(layer.drawName, layer);
            }//for()
        }//LayerSet()

    }

    public LayerSet.Layer getLayerSet(String name) {
        return layerSet.layerHashMap.get(name);
    }

    public int countLayers() {
        return layerSet.layerHashMap.size();
    }

    /**
     * Returns a new list in document order, so changes to the list leave the table untouched.
     */
    public ArrayList<LayerSet.Layer> getLayersMap() {
        Collection<LayerSet.Layer> layerCollections = layerSet.layerHashMap.values();
        return new ArrayList<>(layerCollections);
    }

}
