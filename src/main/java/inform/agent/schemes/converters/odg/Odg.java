/*
 * Aggregates the parts of one parsed drawing: metadata, page content, settings, styles and
 * embedded picture bytes keyed by name. They sit behind plain setters and getters that do no
 * checks on what is set.
 */
package inform.agent.schemes.converters.odg;

import inform.agent.schemes.converters.odg.content.OdgContent;
import inform.agent.schemes.converters.odg.meta.OdgMeta;
import inform.agent.schemes.converters.odg.settings.OdgSettings;
import inform.agent.schemes.converters.odg.styles.OdgStyles;

import java.util.Map;

public class Odg {
    private OdgMeta meta;
    private OdgContent content;
    private OdgSettings settings;
    private OdgStyles styles;
    private Map<String, byte[]> pictures;

    /**
     * Counts pages as the size of the content's page list. setContent must first have been called
     * with content whose list is set, otherwise this throws NullPointerException.
     */
    public int numberPages() {
        return content.drawPage.size();
    }

    public void setMeta(OdgMeta meta)
    {
        this.meta = meta;
    }

    public void setContent(OdgContent content) {
        this.content = content;
    }

    public void setSettings(OdgSettings settings) {
        this.settings = settings;
    }

    public void setStyles(OdgStyles styles) {
        this.styles = styles;
    }

    public void setPictures(Map<String, byte[]> pictures) {
        this.pictures = pictures;
    }

    public OdgMeta getMeta() {
        return meta;
    }

    public OdgContent getContent() {
        return content;
    }

    public OdgSettings getSettings() {
        return settings;
    }

    public OdgStyles getStyles() {
        return styles;
    }

    public Map<String, byte[]> getPictures() {
        return pictures;
    }
}
