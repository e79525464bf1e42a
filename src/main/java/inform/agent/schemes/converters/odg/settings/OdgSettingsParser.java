/*
 * Picks the view and configuration settings groups out of a settings document in the constructor,
 * and getSettings hands them over in a new OdgSettings. It looks under the first office:settings
 * element and checks the config:name attribute of each direct element child. For the children
 * named ooo:view-settings and ooo:configuration-settings it keeps the element list that
 * OdgParser.getChildElements returns.
 */
package inform.agent.schemes.converters.odg.settings;

import inform.agent.schemes.converters.odg.OdgParser;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OdgSettingsParser {

    private List<Element> viewSettings;
    private List<Element> configurationSettings;

    public OdgSettingsParser(Document documentSetting) {
        // The DOM implementation returns the element itself as its child node list
        final Element rootElement = (Element) documentSetting.getDocumentElement().getChildNodes();
        final Element officeElement = (Element) rootElement.getChildNodes();

        // Without an office:settings element the constructor returns early and both lists stay
        // null.
        final Node settingsContainer = officeElement.getElementsByTagName("office:settings").item(0);
        if (settingsContainer == null) {
            return;
        }
        final NodeList settingList = settingsContainer.getChildNodes();
        for (int i = 0; i < settingList.getLength(); i++) {
            final Node node = settingList.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            final Element element = (Element) node;
            // Children without config:name are skipped here; getAttribute would give them an empty
            // string, which matches no case anyway.
            if (!element.hasAttribute("config:name")) {
                continue;
            }
            final String configName = element.getAttribute("config:name");

            // A second child with the same config:name replaces the list taken from the first.
            switch (configName) {
                case "ooo:view-settings":
                    viewSettings = OdgParser.getChildElements(element);
                    break;
                case "ooo:configuration-settings":
                    configurationSettings = OdgParser.getChildElements(element);
                    break;
                default:
                    break;
            }

        }
    }//OdgSettingsParser()
    

    public OdgSettings getSettings() {
        final OdgSettings settings = new OdgSettings();

        settings.setConfigurationSettings(configurationSettings);
        settings.setViewSettings(viewSettings);

        return settings;
    }//getSettings()
    
}
