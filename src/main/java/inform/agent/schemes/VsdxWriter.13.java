package inform.agent.schemes;

public class VsdxWriter {

    /**
     * Each builder starts empty and is only appended to, so each fill method must run at most once
     * per instance, otherwise the XML is duplicated inside the same part. The builders holding %s
     * or %d are format strings, and any literal percent sign added to them has to be written as
     * %%.
     */
    private final StringBuilder _docPropsCustomTemplate = new StringBuilder();
    private final StringBuilder _docPropsCoreTemplate = new StringBuilder();
    private final StringBuilder _docPropsAppTemplate = new StringBuilder();

    private final StringBuilder _contentTypesTemplate = new StringBuilder();

    private final StringBuilder _relsRelsTemplate = new StringBuilder();

    private final StringBuilder _visioCommentsTemplate = new StringBuilder();

    private final StringBuilder _visioWindowsTemplate = new StringBuilder();

    private final StringBuilder _visioDocumentTemplate = new StringBuilder();

    private final StringBuilder _visioRelsDocumentXmlRelsTemplate = new StringBuilder();

    private final StringBuilder _visioMastersMastersTemplate = new StringBuilder();
    /**
     * Template for one master's contents part, which is distinct from the masters list part in the
     * field above.
     */
    private final StringBuilder _visioMastersMasterTemplate = new StringBuilder();
    private final StringBuilder _visioMastersRelsMastersXmlRelsTemplate = new StringBuilder();

    /**
     * The three property parts have no placeholders and are written exactly as built. The page
     * name in TitlesOfParts and the count of 1 under HeadingPairs describe a single page, so they
     * have to change together if the number of pages changes.
     */
    private void fillDocPropsTemplates(){
        _docPropsCustomTemplate
                .append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>")
                .append("<Properties xmlns=\"http://schemas.openxmlformats.org/officeDocument/2006/custom-properties\" xmlns:vt=\"http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes\">")
                .append("\t<property fmtid=\"{D5CDD505-2E9C-101B-9397-08002B2CF9AE}\" pid=\"2\" name=\"_VPID_ALTERNATENAMES\">")
                .append("\t\t<vt:lpwstr></vt:lpwstr>")
                .append("\t</property>")
                .append("\t<property fmtid=\"{D5CDD505-2E9C-101B-9397-08002B2CF9AE}\" pid=\"3\" name=\"BuildNumberCreated\">")
                .append("\t\t<vt:i4>1008341465</vt:i4>")
                .append("\t</property>")
                .append("\t<property fmtid=\"{D5CDD505-2E9C-101B-9397-08002B2CF9AE}\" pid=\"4\" name=\"BuildNumberEdited\">")
                .append("\t\t<vt:i4>1008341465</vt:i4>")
                .append("\t</property>")
                .append("\t<property fmtid=\"{D5CDD505-2E9C-101B-9397-08002B2CF9AE}\" pid=\"5\" name=\"IsMetric\">")
                .append("\t\t<vt:bool>true</vt:bool>")
                .append("\t</property>")
                .append("</Properties>");

        // The creator element holds a single space rather than being empty; every other field is
        // left blank.
        _docPropsCoreTemplate
                .append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>")
                .append("<cp:coreProperties xmlns:cp=\"http://schemas.openxmlformats.org/package/2006/metadata/core-properties\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:dcterms=\"http://purl.org/dc/terms/\" xmlns:dcmitype=\"http://purl.org/dc/dcmitype/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">")
                .append("\t<dc:title></dc:title>")
                .append("\t<dc:subject></dc:subject>")
                .append("\t<dc:creator> </dc:creator>")
                .append("\t<cp:keywords></cp:keywords>")
                .append("\t<dc:description></dc:description>")
                .append("\t<cp:lastModifiedBy></cp:lastModifiedBy>")
                .append("\t<cp:category></cp:category>")
                .append("\t<dc:language>ru-RU</dc:language>")
                .append("</cp:coreProperties>");

        _docPropsAppTemplate
                .append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>")
                .append("<Properties xmlns=\"http://schemas.openxmlformats.org/officeDocument/2006/extended-properties\" xmlns:vt=\"http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes\">")
                .append("\t<Template></Template>")
                .append("\t<Application>Microsoft Visio</Application>")
                .append("\t<ScaleCrop>false</ScaleCrop>")
                .append("\t<HeadingPairs>")
                .append("\t\t<vt:vector size=\"2\" baseType=\"variant\">")
                .append("\t\t\t<vt:variant>")
                .append("\t\t\t\t<vt:lpstr>Страницы</vt:lpstr>")
                .append("\t\t\t</vt:variant>")
                .append("\t\t\t<vt:variant>")
                .append("\t\t\t\t<vt:i4>1</vt:i4>")
                .append("\t\t\t</vt:variant>")
                .append("\t\t</vt:vector>")
                .append("\t</HeadingPairs>")
                .append("\t<TitlesOfParts>")
                .append("\t\t<vt:vector size=\"1\" baseType=\"lpstr\">")
                .append("\t\t\t<vt:lpstr>Страница-1</vt:lpstr>")
                .append("\t\t</vt:vector>")
                .append("\t</TitlesOfParts>")
                .append("\t<Manager></Manager>")
                .append("\t<Company></Company>")
                .append("\t<LinksUpToDate>false</LinksUpToDate>")
                .append("\t<SharedDoc>false</SharedDoc>")
                .append("\t<HyperlinkBase></HyperlinkBase>")
                .append("\t<HyperlinksChanged>false</HyperlinksChanged>")
                .append("\t<AppVersion>15.0000</AppVersion>")
                .append("</Properties>");
    }

    /**
     * The two %s slots are filled by position with String.format: the first comes before the pages
     * override and the second after it. They hold Override entries for parts whose number varies,
     * and passing empty strings leaves a package with only the fixed parts. Every part listed in
     * the relationship files needs a content type here, either by extension or by override.
     */
    private void fillContentTypesTemplate(){
         _contentTypesTemplate
                 .append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>")
                 .append("<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">")
                 .append("\t<Default Extension=\"bmp\" ContentType=\"image/bmp\"/>")
                 .append("   <Default Extension=\"png\" ContentType=\"image/png\"/>")
                 .append("   <Default Extension=\"jpeg\" ContentType=\"image/jpeg\"/>")
                 .append("   <Default Extension=\"emf\" ContentType=\"image/x-emf\"/>")
                 .append("   <Default Extension=\"wmf\" ContentType=\"image/x-wmf\"/>")
                 .append("\t<Default Extension=\"rels\" ContentType=\"application/vnd.openxmlformats-package.relationships+xml\"/>")
                 .append("\t<Default Extension=\"xml\" ContentType=\"application/xml\"/>")
                 .append("\t<Override PartName=\"/visio/document.xml\" ContentType=\"application/vnd.ms-visio.drawing.main+xml\"/>")
                 .append("\t<Override PartName=\"/docProps/core.xml\" ContentType=\"application/vnd.openxmlformats-package.core-properties+xml\"/>")
                 .append("\t<Override PartName=\"/docProps/app.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.extended-properties+xml\"/>")
                 .append("\t<Override PartName=\"/docProps/custom.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.custom-properties+xml\"/>")
                 .append("   %s")
                 .append("\t<Override PartName=\"/visio/pages/pages.xml\" ContentType=\"application/vnd.ms-visio.pages+xml\"/>")
                 .append("        %s")
                 .append("\t<Override PartName=\"/visio/windows.xml\" ContentType=\"application/vnd.ms-visio.windows+xml\"/>")
                 .append("   <Override PartName=\"/visio/comments.xml\" ContentType=\"application/vnd.ms-visio.comments+xml\"/>")
                 .append("</Types>");
     }

    /**
     * Package-level relationships; the Target paths are relative to the package root and have to
     * match the PartName overrides in the content types, without the leading slash.
     */
    private void fillRelsRelsTemplate(){
        _relsRelsTemplate
                .append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>")
                .append("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">")
                .append("\t<Relationship Id=\"rId3\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/extended-properties\" Target=\"docProps/app.xml\"/>")
                .append("\t<Relationship Id=\"rId2\" Type=\"http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties\" Target=\"docProps/core.xml\"/>")
                .append("\t<Relationship Id=\"rId1\" Type=\"http://schemas.microsoft.com/visio/2010/relationships/document\" Target=\"visio/document.xml\"/>")
                .append("\t<Relationship Id=\"rId4\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/custom-properties\" Target=\"docProps/custom.xml\"/>")
                .append("</Relationships>");
    }

    /**
     * Takes two %s arguments in order: the AuthorList contents, then the CommentList contents.
     * Both may be empty strings, which gives a comments part with no authors or comments, but the
     * part still has to exist because the document relationships and the content types point to
     * comments.xml.
     */
    private void fillVisioCommentsTemplate(){
        _visioCommentsTemplate
                .append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>")
                .append("<Comments xmlns=\"http://schemas.microsoft.com/office/visio/2012/main\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" ShowCommentTags=\"1\" xml:space=\"preserve\">")
                .append("   <AuthorList>%s</AuthorList>")
                .append("   <CommentList>%s</CommentList>")
                .append("</Comments>");
    }

    /**
     * Filled with String.format in the order ViewCenterX, ViewCenterY, ShowGrid. The centre values
     * are %s, so any number or preformatted string fits, while ShowGrid is %d and needs an integer
     * argument, or formatting throws IllegalFormatConversionException.
     */
    private void fillVisioWindowsTemplate(){
        _visioWindowsTemplate
                .append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>")
                .append("<Windows ClientWidth=\"1280\" ClientHeight=\"819\" xmlns=\"http://schemas.microsoft.com/office/visio/2012/main\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" xml:space=\"preserve\">")
                .append("   <Window ID=\"0\" WindowType=\"Drawing\" WindowState=\"1073741824\"")
                .append("           WindowLeft=\"-8\" WindowTop=\"-31\" WindowWidth=\"1292\" WindowHeight=\"858\"")
                .append("           ContainerType=\"Page\" Page=\"0\"")
                .append("           ViewScale=\"1\" ViewCenterX=\"%s\" ViewCenterY=\"%s\">")
                .append("       <ShowRulers>1</ShowRulers>")
                .append("       <ShowGrid>%d</ShowGrid>")
                .append("       <ShowPageBreaks>1</ShowPageBreaks>")
                .append("       <ShowGuides>1</ShowGuides>")
                .append("       <ShowConnectionPoints>1</ShowConnectionPoints>")
                .append("       <GlueSettings>9</GlueSettings>")
                .append("       <SnapSettings>65847</SnapSettings>")
                .append("       <SnapExtensions>34</SnapExtensions>")
                .append("       <SnapAngles/>")
                .append("       <DynamicGridEnabled>1</DynamicGridEnabled>")
                .append("       <TabSplitterPos>0.5</TabSplitterPos>")
                .append("\t</Window>")
                .append("</Windows>");
    }

    /**
     * Fixed document part with no placeholders. DocumentSettings and the window template carry the
     * same glue and snap values, so a change to one should be made in the other as well.
     */
    private void fillVisioDocumentTemplate() {
        _visioDocumentTemplate
                .append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<VisioDocument xml:space=\"preserve\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" xmlns=\"http://schemas.microsoft.com/office/visio/2012/main\">")
                .append("\t<DocumentSettings DefaultGuideStyle=\"4\" DefaultFillStyle=\"3\" DefaultLineStyle=\"3\" DefaultTextStyle=\"3\" TopPage=\"0\">")
                .append("       <GlueSettings>9</GlueSettings>")
                .append("       <SnapSettings>65847</SnapSettings>")
                .append("       <SnapExtensions>34</SnapExtensions>")
                .append("       <SnapAngles/>")
                .append("       <DynamicGridEnabled>1</DynamicGridEnabled>")
                .append("       <ProtectStyles>0</ProtectStyles>")
                .append("       <ProtectShapes>0</ProtectShapes>")
                .append("       <ProtectMasters>0</ProtectMasters>")
                .append("       <ProtectBkgnds>0</ProtectBkgnds>")
                .append("   </DocumentSettings>")
                .append("   <DocumentSheet NameU=\"TheDoc\" IsCustomName=\"1\" Name=\"TheDoc\" IsCustomNameU=\"1\" TextStyle=\"0\" FillStyle=\"0\" LineStyle=\"0\">")
                .append("       <Cell V=\"0\" N=\"OutputFormat\"/>")
                .append("       <Cell V=\"0\" N=\"LockPreview\"/>")
                .append("       <Cell V=\"0\" N=\"AddMarkup\"/>")
                .append("       <Cell V=\"0\" N=\"ViewMarkup\"/>")
                .append("       <Cell V=\"0\" N=\"DocLockReplace\" U=\"BOOL\"/>")
                .append("       <Cell V=\"0\" N=\"NoCoauth\" U=\"BOOL\"/>")
                .append("       <Cell V=\"0\" N=\"DocLockDuplicatePage\" U=\"BOOL\"/>")
                .append("       <Cell V=\"0\" N=\"PreviewQuality\"/>")
                .append("       <Cell V=\"1\" N=\"PreviewScope\"/>")
                .append("       <Cell V=\"ru-RU\" N=\"DocLangID\"/>")
                .append("       <Section N=\"User\">")
                .append("           <Row N=\"msvNoAutoConnect\">")
                .append("               <Cell V=\"1\" N=\"Value\"/>")
                .append("               <Cell V=\"\" N=\"Prompt\" F=\"No Formula\"/>")
                .append("           </Row>")
                .append("       </Section>")
                .append("   </DocumentSheet>")
                .append("</VisioDocument>");
    }

    /**
     * The %s after the three fixed relationships is where extra entries, such as the one to the
     * masters list, are appended. Any Id added there must avoid rId1 to rId3, which are already
     * taken.
     */
    private void fillVisioRelsDocumentXmlRelsTemplate() {
        _visioRelsDocumentXmlRelsTemplate
                .append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>")
                .append("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">")
                .append("   <Relationship Id=\"rId3\" Type=\"http://schemas.microsoft.com/visio/2010/relationships/comments\" Target=\"comments.xml\"/>")
                .append("   <Relationship Id=\"rId2\" Type=\"http://schemas.microsoft.com/visio/2010/relationships/windows\" Target=\"windows.xml\"/>")
                .append("   <Relationship Id=\"rId1\" Type=\"http://schemas.microsoft.com/visio/2010/relationships/pages\" Target=\"pages/pages.xml\"/>")
                .append("   %s")
                .append("</Relationships> ");
    }

    /**
     * The only placeholder is the full set of Relationship elements for the masters list. Each Id
     * written there has to be unique within this part and match the r:id used by the master
     * entries.
     */
    private void fillVisioMastersRelsMastersXmlRelsTemplate() {
        _visioMastersRelsMastersXmlRelsTemplate
                .append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>")
                .append("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">")
                .append("%s")
                .append("</Relationships>");
    }

    /**
     * The single %s receives every Master element at once; formatting with an empty string yields
     * a Masters list with no entries.
     */
    private void fillVisioMastersMastersTemplate() {
        _visioMastersMastersTemplate
                .append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append("<Masters xml:space=\"preserve\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" ")
                .append("   xmlns=\"http://schemas.microsoft.com/office/visio/2012/main\">")
                .append("%s")
                .append("</Masters> ");
    }

    /**
     * One master part wraps the shapes of a single master. Its only %s sits inside Shapes, so a
     * caller inserts Shape elements such as the background master fragment, not a whole document.
     */
    private void fillVisioMastersMasterTemplate() {
        _visioMastersMasterTemplate
                .append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append("<MasterContents xmlns=\"http://schemas.microsoft.com/office/visio/2012/main\" ")
                .append("\t\t  xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"")
                .append("\t\t  xml:space=\"preserve\">")
                .append("   <Shapes>")
                .append("   %s")
                .append("   </Shapes>")
                .append("</MasterContents>");
    }

    //PinX, PinY, Width, Height, LocPinX, LocPinY
    private String getVisioBackgroundMasterTemplate() {
        // Each call builds a new, unformatted Shape fragment, so several masters can be formatted
        // without sharing state. The six %s slots are filled in order PinX, PinY, Width, Height,
        // LocPinX, LocPinY, all in millimetres. LocPinX and LocPinY carry formulas Width*0.5 and
        // Height*0.5, so the values passed should match them: for a 297 by 210 background, LocPinX
        // is 148.5 and LocPinY is 105.
        StringBuilder template = new StringBuilder();
        template
                .append("<Shape ID=\"5\" Type=\"Shape\" LineStyle=\"3\" FillStyle=\"3\" TextStyle=\"3\">")
                .append("    <Cell N=\"PinX\" V=\"%s\" U=\"MM\"/>")
                .append("    <Cell N=\"PinY\" V=\"%s\" U=\"MM\"/>")
                .append("    <Cell N=\"Width\" V=\"%s\" U=\"MM\"/>")
                .append("    <Cell N=\"Height\" V=\"%s\" U=\"MM\"/>")
                .append("    <Cell N=\"LocPinX\" V=\"%s\" U=\"MM\" F=\"Width*0.5\"/>")
                .append("    <Cell N=\"LocPinY\" V=\"%s\" U=\"MM\" F=\"Height*0.5\"/>")
                .append("    <Cell N=\"Angle\" V=\"0\"/>")
                .append("    <Cell N=\"FlipX\" V=\"0\"/>")
                .append("    <Cell N=\"FlipY\" V=\"0\"/>")
                .append("    <Cell N=\"ResizeMode\" V=\"0\"/>")
                .append("    <Cell N=\"LockWidth\" V=\"1\"/>")
                .append("    <Cell N=\"LockHeight\" V=\"1\"/>")
                .append("    <Cell N=\"LockMoveX\" V=\"1\"/>")
                .append("    <Cell N=\"LockMoveY\" V=\"1\"/>")
                .append("    <Cell N=\"LockRotate\" V=\"1\"/>")
                .append("    <Cell N=\"LockTextEdit\" V=\"1\"/>")
                .append("    <Cell N=\"LockReplace\" V=\"1\"/>")
                .append("    <Cell N=\"LinePattern\" V=\"0\" F=\"GUARD(0)\"/>")
                .append("    <Cell N=\"FillForegnd\" V=\"#ebc8c5\" F=\"TINT(THEMEVAL(QuickStyleFillColor),80)\"/>")
                .append("    <Cell N=\"FillPattern\" V=\"1\" F=\"GUARD(1)\"/>")
                .append("    <Cell N=\"GlueType\" V=\"8\"/>")
                .append("    <Cell N=\"EventDblClick\" V=\"0\" F=\"NA()\"/>")
                .append("    <Cell N=\"EventDrop\" V=\"0\" F=\"RUNADDON(&quot;Make Background&quot;)+SETF(&quot;EventDrop&quot;,0)\"/>")
                .append("    <Cell N=\"DisplayLevel\" V=\"-32000\"/>")
                .append("    <Cell N=\"FillGradientEnabled\" V=\"0\" F=\"GUARD(FALSE)\"/>")
                .append("    <Cell N=\"EffectSchemeIndex\" V=\"0\"/>")
                .append("    <Cell N=\"QuickStyleEffectsMatrix\" V=\"0\" F=\"GUARD(0)\"/>")
                .append("    <Section N=\"User\">")
                .append("      <Row N=\"Background\">")
                .append("        <Cell N=\"Value\" V=\"0\"/>")
                .append("        <Cell N=\"Prompt\" V=\"\" F=\"No Formula\"/>")
                .append("      </Row>")
                .append("      <Row N=\"msvShapeCategories\">")
                .append("        <Cell N=\"Value\" V=\"DoNotContain\" U=\"STR\"/>")
                .append("        <Cell N=\"Prompt\" V=\"\"/>")
                .append("      </Row>")
                .append("    </Section>")
                .append("    <Section N=\"Geometry\" IX=\"0\">")
                .append("      <Cell N=\"NoFill\" V=\"0\"/>")
                .append("      <Cell N=\"NoLine\" V=\"0\"/>")
                .append("      <Cell N=\"NoShow\" V=\"0\"/>")
                .append("      <Cell N=\"NoSnap\" V=\"0\"/>")
                .append("      <Cell N=\"NoQuickDrag\" V=\"0\" F=\"No Formula\"/>")
                .append("      <Row T=\"RelMoveTo\" IX=\"1\">")
                .append("        <Cell N=\"X\" V=\"0\"/>")
                .append("        <Cell N=\"Y\" V=\"0\"/>")
                .append("      </Row>")
                .append("      <Row T=\"RelLineTo\" IX=\"2\">")
                .append("        <Cell N=\"X\" V=\"1\"/>")
                .append("        <Cell N=\"Y\" V=\"0\"/>")
                .append("      </Row>")
                .append("      <Row T=\"RelLineTo\" IX=\"3\">")
                .append("        <Cell N=\"X\" V=\"1\"/>")
                .append("        <Cell N=\"Y\" V=\"1\"/>")
                .append("      </Row>")
                .append("      <Row T=\"RelLineTo\" IX=\"4\">")
                .append("        <Cell N=\"X\" V=\"0\"/>")
                .append("        <Cell N=\"Y\" V=\"1\"/>")
                .append("      </Row>")
                .append("      <Row T=\"RelLineTo\" IX=\"5\">")
                .append("        <Cell N=\"X\" V=\"0\"/>")
                .append("        <Cell N=\"Y\" V=\"0\"/>")
                .append("      </Row>")
                .append("    </Section>")
                .append("  </Shape>");
        // The Geometry rows trace a closed unit square in relative coordinates
        // (0,0)→(1,0)→(1,1)→(0,1)→(0,0), so the outline scales with Width and Height instead of
        // holding absolute sizes.
        return template.toString();
    }
}
