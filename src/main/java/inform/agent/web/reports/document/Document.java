/*
 * Root of a report document tree: it owns the sections, images, font, margin, text and cell style
 * tables, the border color palette and the root page settings, and it runs report script event
 * handlers through the Rhino context and the report task. Loading runs beforeLoad, then readTag
 * for each document-level tag, then afterLoad. Storing runs prepareStore, then position
 * calculation over all sections, then writes the font cache, the element data, the positions, a
 * begin marker and one raw block per section. Loading and finalizeDocument are timed into a span
 * list that getServerProfilerInfo renders as text.
 */
package inform.agent.web.reports.document;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.web.reports.ReportTask;
import inform.agent.web.reports.controls.PageSettings;
import inform.agent.web.reports.controls.ReportPageOrientation;
import inform.agent.web.reports.style.CellStyle;
import inform.agent.web.reports.style.DocCellStyleTable;
import inform.agent.web.reports.style.DocTextStyleTable;
import inform.agent.web.reports.style.TextStyle;
import inform.agent.web.utils.CellPositions;
import inform.agent.web.utils.Font;
import inform.agent.web.utils.TableMargins;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class Document extends DocElement {

    public static final int PROFILE_POINT_DOCUMENT_GENERATE = 0;
    public static final int PROFILE_POINT_DOCUMENT_LOADING = 1;
    public static final int PROFILE_POINT_DOCUMENT_FINALIZE = 2;
    public static final int PROFILE_POINT_FILTER_GENERATING = 3;

    /**
     * One timed span. pointId is the id given to beginProfile, the times are
     * System.currentTimeMillis values, and the finish time stays 0 until endProfile matches the
     * id.
     */
    private static class ProfileInfo {

        public int pointId = 0;
        public long startProfileTime = 0;
        public long finishProfileTime = 0;
    }
            

    /**
     * Field initializers run before this body, so defaultTextStyle already exists here. The
     * document's style is that same object, so later font changes made through setDocumentFont
     * show in it.
     */
    public Document(Scriptable scope, Context context, ReportTask task) {
        super(null);
        this.context = context;
        this.task = task;
        this.rootPageSettings = new PageSettings(null);
        this.style = defaultTextStyle;
        resetProfile();
    }

    /**
     * Sets the font of the shared default style and registers that font in the text style table
     * under the given number. It also resets the border palette to a single entry, color 0 at
     * index 0, so color 0 keeps index 0 and new colors get indices from 1.
     */
    public void setDocumentFont(Font font) {
        defaultTextStyle.setFont(font);
        textStyles.add(this, font, 536870911);
        borderColorCount = 1;
        borderColors[0] = 0;
    }

    public TextStyle createDefaultTextStyle() {
        return new TextStyle(defaultTextStyle);
    }

    /**
     * Interns a color into a palette of at most 15 border colors, using a linear search. Example
     * after setDocumentFont: color 0xFF0000 is not among the one entry, so it is stored at index
     * 1, 1 is returned and the count becomes 2; asking again finds it at 1. Once all 15 slots are
     * taken, any new color gets index 0.
     */
    public int colorToBorderColor(int color) {
        for (int i = 0; i < borderColorCount; ++i) {
            if (borderColors[i] == color) {
                return i;
            }
        }
        if (borderColorCount == borderColors.length) {
            return 0;
        }
        borderColors[borderColorCount] = color;
        return borderColorCount++;
    }

    /**
     * Inverse of colorToBorderColor. An index outside the used part of the palette, negative ones
     * included, yields 0.
     */
    public int borderColorToColor(int borderColor) {
        if (borderColor >= 0 && borderColor < borderColorCount) {
            return borderColors[borderColor];
        }
        return 0;
    }

    /**
     * Returns the cache's single DocFont for fonts equal to this one, so equal fonts share one id;
     * a null font gives null.
     */
    public DocFont getDocFont(Font font) {
        return fontCache.getFont(font);
    }

    /**
     * Interns margins so that equal margins map to one shared instance. The stored key is a new
     * TableMargins given the argument's values through assign, so the caller's object never
     * becomes a key. Callers must not change the returned instance, since it is itself the key in
     * the cache.
     */
    public TableMargins getDocMargins(TableMargins margins) {
        TableMargins dm = marginCache.get(margins);
        if (dm == null) {
            dm = new TableMargins();
            dm.assign(margins);
            marginCache.put(dm, dm);
        }
        return dm;
    }

    /**
     * Runs an event handler of a report control: script names a function of the report's script,
     * called with the sender as this; a name that is no such function fails with the title.
     */
    public Object executeEvent(Scriptable sender, String script, String title, Object[] args) {
        Object function = ScriptableObject.getProperty(task, script);
        if (!(function instanceof Function)) {
            throw new InformException(title + ": в сценарии отчёта нет функции " + script);
        }
        // The report task is both the object the function was looked up in and the call's scope; a
        // null argument list is passed as an empty array.
        return ((Function) function).call(context, task, sender, args == null ? new Object[0] : args);
    }

    public Object executeEvent(Scriptable sender, String script, String title) {
        return executeEvent(sender, script, title, null);
    }

    @Override
    public Type getType() {
        return Type.DOCUMENT;
    }
    
    @Override
    public DocElement getParent() {
        return null;
    }
            
    /**
     * New sections go to the end, so section order is creation order, and store writes them in
     * that order.
     */
    public DocSection appendSection() {
        DocSection section = new DocSection(this);
        sections.add(section);
        return section;
    }
    
    public String getClassName() {
        return "Document";
    }

    @Override
    protected void actualizeStyle() {
        actualizeStyle(this);
    }

    @Override
    public void prepareStore() {
        super.prepareStore();
        for (DocSection section : sections) {
            section.prepareStore();
        }
    }

    @Override
    public void finalizeDocument() {   
        // The finalize span covers the document's own finalization and that of every section.
        beginProfile(PROFILE_POINT_DOCUMENT_FINALIZE);
        super.finalizeDocument();
        
        for (DocSection section : sections) {
            section.finalizeDocument();
        }
        endProfile(PROFILE_POINT_DOCUMENT_FINALIZE);
    }

    @Override
    public void store(TaggedWriter stream) throws InformException, IOException {
        prepareStore();
        // Every section gets the same CellPositions, so the positions of all sections gather in
        // one table that is written once below.
        CellPositions positions = new CellPositions();
        for (DocSection section : sections) {
            section.calculate(positions);
        }
        // The font cache is written before any section is serialized, so a font that first reaches
        // the cache during section.store is not in it.
        fontCache.storeAs(Tags.TAG_FONTCACHE, stream);
        super.store(stream);
        positions.storeAs(Tags.TAG_POSITIONS, stream);
        // The empty TAG_BEGIN separates the document-level data from the section blocks that
        // follow.
        stream.putEmpty(Tags.TAG_BEGIN);
        for (DocSection section : sections) {
            // Each section is serialized into its own buffer so it can be written as one raw
            // TAG_REPORT_SECTION block; a section that writes nothing produces no block.
            ByteArrayOutputStream rawStream = new ByteArrayOutputStream();
            TaggedWriter writer = new TaggedWriter(rawStream);
            section.store(writer);
            writer.flush();
            if (rawStream.size() != 0) {
                stream.putRaw(Tags.TAG_REPORT_SECTION, rawStream);
            }
        }
    }
    // Loading
    private static final int SECTION_KIND_BODY = 0;
    /**
     * Codes read after TAG_SECTION_KIND. For header and footer kinds, index 1 passed to
     * createHeader or createFooter means first page, 2 means next pages and 0 means all pages.
     */
    private static final int SECTION_KIND_FIRST_PAGE_HEADER = 1;
    private static final int SECTION_KIND_NEXT_PAGE_HEADER = 2;
    private static final int SECTION_KIND_ALL_PAGE_HEADER = 3;
    private static final int SECTION_KIND_FIRST_PAGE_FOOTER = 4;
    private static final int SECTION_KIND_NEXT_PAGE_FOOTER = 5;
    private static final int SECTION_KIND_ALL_PAGE_FOOTER = 6;
    /**
     * Loading state. _section is the body section being filled, _firstSection is the one made by
     * beforeLoad and owns every header and footer, _currentHeaderFooter is the target while isBody
     * is false, and isFirstSection stays true until the first body block is read.
     */
    private DocSection _section = null;
    private DocSection _firstSection = null;
    private DocSection _currentHeaderFooter = null;
    private boolean isFirstSection;
    private boolean isBody;

    @Override
    public void beforeLoad() throws InformException, IOException {
        // The first body section exists before any tag is read, so the first body block loads into
        // it instead of appending another. A Times New Roman size 10 font then becomes the
        // document font, which also resets the border palette.
        _section = appendSection();
        _firstSection = _section;
        isFirstSection = true;
        isBody = true;
        _currentHeaderFooter = null;
        Font font = new Font();
        font.setName("Times New Roman");
        font.setSize(10);
        setDocumentFont(font);
        useParentFont = false;
        beginProfile(PROFILE_POINT_DOCUMENT_LOADING);
    }

    @Override
    public void afterLoad() throws InformException, IOException {
        endProfile(PROFILE_POINT_DOCUMENT_LOADING);
    }

    @Override
    public void readTag(int tag, TaggedReader stream) throws IOException, InformException {
        switch (tag) {
            case Tags.TAG_REPORT_SECTION: {
                // Each later body block gets a new section; only the first reuses the one from
                // beforeLoad.
                if (!isFirstSection && isBody) {
                    _section = appendSection();
                }
                byte[] rawData = stream.getRaw();
                // Each block is parsed by a reader of its own, so its tag numbers need not differ
                // from document-level ones.
                TaggedReader reader = new TaggedReader(rawData);
                if (isBody) {
                    _section.load(reader);
                } else if (_currentHeaderFooter != null) {
                    _currentHeaderFooter.load(reader);
                }

                // Only the first body section feeds the root page settings: font, color, margins,
                // page size, orientation, and header and footer margins.
                if (isFirstSection && isBody) {
                    rootPageSettings.font.assign(_section.getFont());
                    rootPageSettings.color = _section.getColor();
                    rootPageSettings.pageMargins.assign(_section.margins());
                    rootPageSettings.pageWidth = _section.getPageWidth();
                    rootPageSettings.pageHeight = _section.getPageHeight();
                    rootPageSettings.orientation = ReportPageOrientation.create(_section.getOrientation().value());
                    rootPageSettings.headerMargin = _section.getHeaderMargin();
                    rootPageSettings.footerMargin = _section.getFooterMargin();
                }
                // Header and footer blocks leave isFirstSection set, so a header read before any
                // body block does not count as the first section.
                if (isBody) {
                    isFirstSection = false;
                }
                break;
            }

            case Tags.TAG_SECTION_KIND:
                int sectionKind = stream.getInt();
                switch (sectionKind) {
                    case SECTION_KIND_BODY:
                        isBody = true;
                        _currentHeaderFooter = null;
                        break;
                    case SECTION_KIND_FIRST_PAGE_HEADER:
                        isBody = false;
                        // Headers and footers always attach to the first section, whichever body
                        // section was read last.
                        _currentHeaderFooter = _firstSection.createHeader(1);
                        break;
                    case SECTION_KIND_NEXT_PAGE_HEADER:
                        isBody = false;
                        _currentHeaderFooter = _firstSection.createHeader(2);
                        break;
                    case SECTION_KIND_ALL_PAGE_HEADER:
                        isBody = false;
                        _currentHeaderFooter = _firstSection.createHeader(0);
                        break;
                    case SECTION_KIND_FIRST_PAGE_FOOTER:
                        isBody = false;
                        _currentHeaderFooter = _firstSection.createFooter(1);
                        break;
                    case SECTION_KIND_NEXT_PAGE_FOOTER:
                        isBody = false;
                        _currentHeaderFooter = _firstSection.createFooter(2);
                        break;
                    case SECTION_KIND_ALL_PAGE_FOOTER:
                        isBody = false;
                        _currentHeaderFooter = _firstSection.createFooter(0);
                        break;
                    // An unknown kind keeps the current target.
                    default:
                        break;
                };
                break;
            default:
                break;//just ignore all unknown tags
        }
    }

    public Iterable<DocSection> sections() {
        // Read-only view; in this class sections are added only through appendSection.
        return Collections.unmodifiableCollection(sections);
    }

    public ReportTask getTask() {
        return task;
    }

    public int addImage(DocImage image) {
        // The returned index counts from 0 and is the one getImageContent takes.
        images.add(image);
        return images.size() - 1;
    }

    public int getLastImageId() {
        // Gives -1 when no image has been added.
        return images.size() - 1;
    }

    public byte[] getImageContent(int index) {
        // An index at or past the end gives null.
        if (index < images.size()) {
            return images.get(index).getImageContent();
        }
        return null;
    }

    public void setImageBaseURL(String baseUrl) {
        imageBaseURL = baseUrl;
    }

    public String getImageBaseURL() {
        return imageBaseURL;
    }

    public void setRootPageSettings(PageSettings settings) {
        // rootPageSettings is final, so the values are applied to that same object and a reference
        // from getRootPageSettings keeps pointing at it.
        this.rootPageSettings.assign(settings);
    }

    public PageSettings getRootPageSettings() {
        return this.rootPageSettings;
    }

    public DocTextStyleTable textStyles() {
        return textStyles;
    }

    public DocCellStyleTable cellStyles() {
        return cellStyles;
    }

    public boolean getUseBlackAndWhite() {
        return _useBlackAndWhite;
    }

    public void setUseBlackAndWhite(boolean useBlackAndWhite) {
        _useBlackAndWhite = useBlackAndWhite;
    }

    public int sectionCount() {
        return sections.size();
    }
    
    /**
     * Return server profiling info in string format
     */
    public String getServerProfilerInfo() throws IOException, InformException {
        //Append total server time
        _profileInfo.append("Total server time: ");
        // The total is the span of the first entry since resetProfile, so at least one
        // beginProfile must have run. The text goes into a builder that only resetProfile
        // replaces, so each call adds to what earlier calls wrote.
        _profileInfo.append(_infoList.get(0).finishProfileTime - _infoList.get(0).startProfileTime);
        _profileInfo.append(" msec.\n");
        
        for (ProfileInfo pi : _infoList) {
            
            long sum = pi.finishProfileTime - pi.startProfileTime;
            switch (pi.pointId) {
                case Document.PROFILE_POINT_DOCUMENT_GENERATE: 
                    // Already appended in beginning
                    break;
                case Document.PROFILE_POINT_DOCUMENT_LOADING:
                    _profileInfo.append("Loading: ");
                    _profileInfo.append(sum);
                    _profileInfo.append(" msec.\n");
                    break;
                case Document.PROFILE_POINT_DOCUMENT_FINALIZE:
                    _profileInfo.append("Finalize: ");
                    _profileInfo.append(sum);
                    _profileInfo.append(" msec.\n");
                    break;
                case Document.PROFILE_POINT_FILTER_GENERATING:
                    _profileInfo.append("Filter: ");
                    _profileInfo.append(sum);
                    _profileInfo.append(" msec.\n");
                    break;
                // Ids other than the four profile points add no line.
                default:
            }
        }
        return _profileInfo.toString();
    }

    /**
     * The constructor calls this, and it is the only place _profileInfo is assigned, so the
     * builder is not null after construction.
     */
    public void resetProfile() {
        _profileInfo = new StringBuilder();
        _infoList.clear();
    }

    /**
     * Each call adds a new entry, even for an id already in the list.
     */
    public void beginProfile(int pointId) throws InformException {
        ProfileInfo profile = new ProfileInfo();
        profile.pointId = pointId;
        profile.startProfileTime = System.currentTimeMillis();
        _infoList.add(profile);
    }

    /**
     * Only the earliest entry with this id receives the finish time; an id that was never begun is
     * ignored.
     */
    public void endProfile(int pointId) throws InformException {
        long now = System.currentTimeMillis();
        for (ProfileInfo pi: _infoList) {
            if (pi.pointId == pointId) {
                pi.finishProfileTime = now;
                break;
            }
        }
    }
    
    
     /**
      * Checks the last style found first, then searches fattyCellStyles linearly, skipping null
      * slots; a match becomes the new last style. Key 0 first resets the last style to the default
      * one. A key found nowhere returns whichever style was last returned, or the default after a
      * 0 key.
      */
     public CellStyle getFattyCellStyleById(long hashKey) {
        if (hashKey == 0) {
            _lastFattyCellStyle = _defaultFattyCellStyle;
        }
        
         if (_lastFattyCellStyle.getHashKey() == hashKey) {
            return _lastFattyCellStyle;
        }
        for (CellStyle cs : fattyCellStyles) {
            if (cs != null) {
                if ( cs.getHashKey() == hashKey) {
                    _lastFattyCellStyle = cs;
                    return cs;
                }
            }
        }
        return _lastFattyCellStyle;
    }

    public boolean useHashedCellStyle = false;
    
    /**
     * Searched by getFattyCellStyleById, which allows null entries.
     */
    public final ArrayList<CellStyle> fattyCellStyles = new ArrayList<CellStyle>();
    private CellStyle _lastFattyCellStyle = new CellStyle();
    private final CellStyle _defaultFattyCellStyle= new CellStyle();
    
    private final Context context;
    private final ArrayList<DocSection> sections = new ArrayList<DocSection>();
    private final ArrayList<DocImage> images = new ArrayList<DocImage>();
    private String imageBaseURL = "";
    private final ReportTask task;
    private final FontCache fontCache = new FontCache();
    private final PageSettings rootPageSettings;
    private final DocTextStyleTable textStyles = new DocTextStyleTable();
    private final DocCellStyleTable cellStyles = new DocCellStyleTable();
    /**
     * Keys and values are the same instances; see getDocMargins.
     */
    private final HashMap<TableMargins, TableMargins> marginCache = new HashMap<TableMargins, TableMargins>();
    private final TextStyle defaultTextStyle = new TextStyle();
    /**
     * Only the first borderColorCount entries are in use.
     */
    private final int[] borderColors = new int[15];
    private int borderColorCount = 0;
    private boolean _useBlackAndWhite = false;
    private StringBuilder _profileInfo = null;
    private ArrayList<ProfileInfo> _infoList = new ArrayList<ProfileInfo>();
}
