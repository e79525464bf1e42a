/*
 * Carries the two settings groups found by OdgSettingsParser as lists of DOM elements. A list is
 * null when its group was absent, and the setters store the given list itself, so the holder
 * shares it with the parser.
 */
package inform.agent.schemes.converters.odg.settings;

import java.util.List;

import org.w3c.dom.Element;

public class OdgSettings {

    private List<Element> viewSettings;
    private List<Element> configurationSettings;

    public OdgSettings() {
    }

    public void setViewSettings(List<Element> viewSettings) {
        this.viewSettings = viewSettings;
    }

    public void setConfigurationSettings(List<Element> configurationSettings) {
        this.configurationSettings = configurationSettings;
    }

    public List<Element> getViewSettings() {
        return viewSettings;
    }

    public List<Element> getConfigurationSettings() {
        return configurationSettings;
    }

}
