/*
 * Holds five document metadata values as plain strings, which OdgMetaParser.getMeta fills through
 * the setters and the getters return unchanged. No value is parsed or checked, and a field whose
 * element the parser did not find stays null.
 */
package inform.agent.schemes.converters.odg.meta;

public class OdgMeta {


    /**
     * Text content of meta:creation-date, kept as written in the file rather than as a date
     * object.
     */
    private String creationDate;
    private String dcDate;
    private String metaEditingDuration;
    private String metaEditingCycles;
    private String metaGenerator;

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public String getDcDate() {
        return dcDate;
    }

    public void setDcDate(String dcDate) {
        this.dcDate = dcDate;
    }

    public String getMetaEditingDuration() {
        return metaEditingDuration;
    }

    public void setMetaEditingDuration(String metaEditingDuration) {
        this.metaEditingDuration = metaEditingDuration;
    }

    public String getMetaEditingCycles() {
        return metaEditingCycles;
    }

    public void setMetaEditingCycles(String metaEditingCycles) {
        this.metaEditingCycles = metaEditingCycles;
    }

    public String getMetaGenerator() {
        return metaGenerator;
    }

    public void setMetaGenerator(String metaGenerator) {
        this.metaGenerator = metaGenerator;
    }

}
