/*
 * Holds the four top-level sections of a styles document, as OdgStylesParser.getStyles sets them.
 * A section whose element was not found stays null, so callers must check for null before use.
 */
package inform.agent.schemes.converters.odg.styles;

import inform.agent.schemes.converters.odg.content.OdgOfficeStyles;

public class OdgStyles {

    /**
     * Building this object also replaced the static font table that
     * OdgOfficeFontFaceDecls.getFontFamily reads.
     */
    private OdgOfficeFontFaceDecls officeFontFaceDecls;
    private OdgOfficeStyles officeStyles;
    private OdgAutomaticStyles officeAutomaticStyles;
    private OdgMasterStyles officeMasterStyles;

    public OdgOfficeFontFaceDecls getOfficeFontFaceDecls() {
        return officeFontFaceDecls;
    }

    public void setOfficeFontFaceDecls(OdgOfficeFontFaceDecls officeFontFaceDecls) {
        this.officeFontFaceDecls = officeFontFaceDecls;
    }

    public OdgOfficeStyles getOfficeStyles() {
        return officeStyles;
    }

    public void setOfficeStyles(OdgOfficeStyles officeStyles) {
        this.officeStyles = officeStyles;
    }

    public OdgAutomaticStyles getOfficeAutomaticStyles() {
        return officeAutomaticStyles;
    }

    public void setOfficeAutomaticStyles(OdgAutomaticStyles officeAutomaticStyles) {
        this.officeAutomaticStyles = officeAutomaticStyles;
    }

    public OdgMasterStyles getOfficeMasterStyles() {
        return officeMasterStyles;
    }

    public void setOfficeMasterStyles(OdgMasterStyles officeMasterStyles) {
        this.officeMasterStyles = officeMasterStyles;
    }

}
