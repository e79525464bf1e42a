/*
 * Exports a parsed scheme as a VSDX package, a zip of XML parts, through saveToStream. The
 * constructor builds the constant parts once: document, windows, content types, relationships and
 * the master and page wrappers. Page contents are streamed straight into the open zip entry as
 * shapes are composed. Masters, media and per-page relationship files are buffered in lists and
 * StringBuilders until finishVSDXFile writes them. Each page's shapes are walked twice: a counting
 * pass in relationship test mode records the sheet IDs that container members will get, and the
 * writing pass then emits XML that refers to those IDs. Sheet IDs come from the shared _shapeCount
 * counter and glue links go through _connHashTable, so the order of writeShape calls decides every
 * cross-reference.
 */
package inform.agent.schemes;

import inform.adt.Strings;
import inform.adt.collections.DoubleDoubleMap;
import inform.adt.collections.DoubleIntegerMap;
import inform.adt.collections.DoubleList;
import inform.adt.collections.IntegerList;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.schemes.converters.vsdx.EmfReader;
import inform.agent.schemes.converters.vsdx.VsdxPage;
import inform.agent.schemes.converters.vsdx.VsdxUtils;
import inform.agent.web.utils.ImageInfo;
import net.sf.image4j.codec.ico.ICODecoder;
import net.sf.image4j.codec.ico.ICOImage;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

/**
 * Класс конвертации путем генерации структуры.
 * Builds VSDX XML parts from text templates passed to String.format. Any literal percent sign
 * added to a template must be written as %% or formatting fails.
 */
public class VsdxWriter {
    /**
     * Created by saveToStream over the caller's stream and used for every part. Only one entry is
     * open at a time, so a page's shape XML must all be written before any other entry is started.
     */
    private ZipOutputStream _zipOutputStream = null;
    /**
     * Scale carried into PageScale and, multiplied by 25.4, into text, margin and line sizes.
     * saveToStream shrinks it so the larger scheme side fits MAX_SIZE, and writePage recomputes it
     * for every page. Example: a 4000 x 1000 mm scheme gets 2000 / 4000 = 0.5.
     */
    private double _schemeScale = 1.0;

    private final Scheme _scheme;
    /**
     * Built from the scheme with temporary properties initialised. It is attached to inscribed
     * attributes that have no engine before setInscribeExt lays them out.
     */
    private final SchemeEngine _engine;

    /**
     * Templates are filled once here and are only ever appended to, and the collecting buffers are
     * never reset, so each instance serves one export. A second saveToStream call would add to the
     * text of the first.
     */
    public VsdxWriter(Scheme s) {
        _scheme = s;
        _engine = new SchemeEngine(_scheme);
        _engine.InitTmpProps();
        fillAllTemplates();
    }
    /**
     * Page ID given to the next Page element in pages.xml. writePage advances it by one, or by two
     * when the page also gets a background page. fillPageIdHash predicts the same numbering before
     * any page is written.
     */
    private int _pageLayerIndex = 0;
    /**
     * Accumulates the whole pages.xml document: one Page element per page and per background page.
     * writeScheme opens and closes it, and finishVSDXFile writes it.
     */
    private final StringBuilder _visioPagesPagesPart = new StringBuilder();
    /**
     * Accumulates pages.xml.rels, with one relationship per page part; the rId number equals the
     * page file number.
     */
    private final StringBuilder _visioPagesRelsPagesXmlRelsPart = new StringBuilder();
    /**
     * Distinct comment author names in first-seen order; an author's ID in comments.xml is its
     * position plus one.
     */
    private final List<String> authors = new ArrayList<>();
    /**
     * Maps a page's normalized ID to the page index fillPageIdHash predicts for it. This lets a
     * page refer to another page's background whether that page is written before or after it.
     */
    private final DoubleDoubleMap _pageIdHashTable = new DoubleDoubleMap();
    /**
     * Page being written, read by the line-jump code; stays null when the scheme has no pages.
     */
    private SchemePage _currentPage = null;

    /**
     * Each filler appends a constant XML skeleton to its own builder, and none depends on another.
     * Several skeletons keep %s holes that finishVSDXFile fills with fragments collected while
     * writing.
     */
    private void fillAllTemplates() {
        fillDocPropsTemplates();
        fillContentTypesTemplate();
        fillRelsRelsTemplate();
        fillVisioCommentsTemplate();
        fillVisioWindowsTemplate();

        fillVisioDocumentTemplate();
        fillVisioRelsDocumentXmlRelsTemplate();
        fillVisioMastersRelsMastersXmlRelsTemplate();
        fillVisioMastersMastersTemplate();
        fillVisioMastersMasterTemplate();
        fillVisioPagesPageTemplate();
    }

    /**
     * Maps the layout's paper format code to the PaperKind value in the print settings. Example:
     * format 5 gives 9, and a format such as 2 gives 0.
     */
    private static int pageFormatToVSDX(int f) {
        switch (f) {
            case 4:
                return 8;
            case 5:
                return 9;
            case 6:
                return 11;
            //отсутствуют и не пишутся
            default:
                return 0;
        }
    }

    
    /**
     * Parses the scheme from the database, computes the global scale and view origin, then runs
     * the three writing stages. The stages must run in order: prepareVSDXFile writes the constant
     * parts, writeScheme streams page contents, and finishVSDXFile writes the collected parts and
     * completes the archive. The caller's stream is not closed here.
     */
    public void saveToStream(ConnectionManager dbMgr, OutputStream out) throws Exception {

        _zipOutputStream = new ZipOutputStream(out);
        // DEFLATED lets entries be written without sizes or CRCs computed in advance, which the
        // streamed page entries need.
        _zipOutputStream.setMethod(ZipOutputStream.DEFLATED);

        _scheme.parse(dbMgr, true); //принудительно парсит сам себя
        // Sorting happens before any shape is written. getConnPointDef registers the first shape
        // written for each join ID as the connection target, so the order of SortShapes decides
        // which side of a link carries the formulas.
        _scheme.sortObjectsWithConnPoints();

        // Bounds are only computed when there are layers; a layerless scheme keeps scale 1 and the
        // default view centre.
        if (!_scheme.SortLayers.isEmpty()) {
            _scheme.calcSchemeBounds();
            double w = _scheme.getSchemeWidth();
            double h = _scheme.getSchemeHeight();

            // Only the larger side decides the factor, which keeps the aspect ratio. Example: 3000
            // x 2500 mm gives 2000 / 3000, about 0.667.
            if (w > MAX_SIZE || h > MAX_SIZE) {
                if (w > h) {
                    _schemeScale = MAX_SIZE / w;
                } else {
                    _schemeScale = MAX_SIZE / h;
                }
            }

            // When the scheme's left edge falls outside the width of an A4 sheet (0 to 210 mm),
            // the view centre X moves to that edge in inches. Otherwise the default centre is
            // kept.
            if (_scheme.getSchemeLeft() < 0 || _scheme.getSchemeLeft() > PAGE_WIDTH) {
                _posPageX = mmToInch(_scheme.getSchemeLeft());
            }

            // Y is measured from the top of a 297 mm sheet. Example: a bottom of 400 mm gives (297
            // - 400) / 25.4, about -4.06 inches.
            if (_scheme.getSchemeBottom() < 0 || _scheme.getSchemeBottom() > PAGE_HEIGHT) {
                _posPageY = mmToInch(PAGE_HEIGHT - _scheme.getSchemeBottom());
            }
        }

        prepareVSDXFile();
        writeScheme();
        finishVSDXFile();
    }

    /**
     * Returns the first layer in SortLayers whose PhxLayer is flagged Cosmetic, or null. It is the
     * fallback for graphics whose LayerID does not resolve outside an insert.
     */
    private SchemeObject getCosmeticLayer() {
        SchemeObject result = null;
        for (int layerIndex = 0; layerIndex < _scheme.SortLayers.size(); layerIndex++) {
            SchemeObject schemeLayer = _scheme.SortLayers.get(layerIndex);
            if (((PhxLayer) schemeLayer.BG).Cosmetic) {
                result = schemeLayer;
                break;
            }
        }

        return result;
    }

    /**
     * Writes the prologue of pages.xml and pages.xml.rels, every page in order, and then the
     * closing tags. The closing tags must follow the last writePage because each page appends its
     * own Page element and relationship.
     */
    private void writeScheme() throws Exception {

        // The page-index table must be complete before the first page is written, since a page may
        // use the background of a page that comes later.
        fillPageIdHash();

        // Cleared so the first page written decides the view centre stored in windows.xml.
        _firstPosSetted = false;

        _visioPagesPagesPart.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<Pages xmlns=\"http://schemas.microsoft.com/office/visio/2012/main\" ")
                .append("xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" ")
                .append("xml:space=\"preserve\">");
        _visioPagesRelsPagesXmlRelsPart.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">");

        // A scheme without pages is written as one page with a null SchemePage. That page uses the
        // scheme's background colour and the layers whose PageId is 0.
        if (_scheme.Pages.empty()) writePage(null);
        else {
            int pgSize = _scheme.Pages.size();
            // Pages are written in getOrder() sequence. For each position from 0 to size - 1 the
            // list is scanned for the page with that order, so a page whose order falls outside
            // that range is not reached.
            for (int i = 0; i < pgSize; i++) {

                for (SchemePage currentPage : _scheme.Pages) {
                    if (i != currentPage.getOrder()) continue;

                    _currentPage = currentPage;
                    writePage(_currentPage);
                    // Page notes are written after the page, when _pageLayerIndex has already been
                    // advanced; processComments subtracts one to get the page's ID.
                    writePageNotes(currentPage);
                    break;
                }
            }
        }
        _visioPagesRelsPagesXmlRelsPart.append("</Relationships>");
        _visioPagesPagesPart.append("</Pages>");
    }

    /**
     * Uses the page's own notes, or the scheme-level notes when the page has none. Nothing is
     * written when the resulting list is null or empty.
     */
    private void writePageNotes(SchemePage page) {
        SchemePageNotes pageNotes = page.pageNotes == null ? _scheme.getPageNotes() : page.pageNotes;
        ArrayList<SchemePageNotes.SchemeNote> notes = pageNotes.getNotes();
        if (notes == null || notes.isEmpty()) return;

        processComments(notes, false);
    }

    /**
     * Registers each new non-empty author name once and appends its AuthorEntry. The entry ID is
     * the list size after adding, so it equals authors.indexOf(name) + 1 as used by
     * processComments. The initials are only the first character: Admin gives A.
     */
    private void processAuthors(List<SchemePageNotes.SchemeNote> notes) {
        notes.stream()
                .filter(Objects::nonNull)
                .filter(n -> n.userName != null && !n.userName.isEmpty())
                .filter(n -> !authors.contains(n.userName))
                .forEach(n -> {
                    authors.add(n.userName);
                    String initials = n.userName.substring(0, 1);
                    // The user name fills both the Name slot and the local name inside
                    // ResolutionID; the last slot is the author ID.
                    String authorEntry = String.format(getPageAuthorTemplate(), n.userName, initials, n.userName, authors.size());
                    _visioAuthorEntryPart.append(authorEntry);
                });
    }

    /**
     * Running CommentID shared by page and shape comments across the whole document, starting at
     * 1.
     */
    private int commentID = 1;

    /**
     * Appends one CommentEntry per note. Shape comments carry the page index and _shapeCount,
     * which at this point is the sheet ID of the shape just written. Page comments use
     * _pageLayerIndex - 1 because writePage has already advanced the index. Example: a plain page
     * with ID 3 leaves the index at 4, giving PageID 3. A coloured page whose main Page has ID 4
     * leaves it at 5, again giving 4.
     */
    private void processComments(List<SchemePageNotes.SchemeNote> notes, boolean isShape) {
        processAuthors(notes);
        for (SchemePageNotes.SchemeNote note : notes) {
            // VsdxUtils turns the note's numeric timestamp into the date text used for both Date
            // and EditDate.
            String dateFormat = VsdxUtils.doubleToDateFormat(note.dateTime);
            // A note whose author was skipped because the name was null or empty gets indexOf -1,
            // so AuthorID 0.
            int authorId = authors.indexOf(note.userName) + 1;

            String commentTemplate = isShape ? getShapeCommentTemplate() : getPageCommentTemplate();
            Object[] templateArgs = isShape ?
                    new Object[]{authorId, _pageLayerIndex, _shapeCount, dateFormat, dateFormat, commentID++, note.text} :
                    new Object[]{authorId, _pageLayerIndex - 1, dateFormat, dateFormat, commentID++, note.text};

            // Both templates use plain %s slots, so integers and text are inserted in their
            // default string forms.
            _visioCommentEntryPart.append(String.format(commentTemplate, templateArgs));
        }

    }


    /**
     * Predicts each page's index with the same order and rule writePage uses. A page with a
     * non-white background colour occupies two indices, its background page taking the first.
     * Example from 0: a white page gets 0, a coloured page gets 1 and moves the next start to 3,
     * and a following white page gets 3.
     */
    private void fillPageIdHash() {
        if (_scheme.Pages.empty()) return;

        int idx = _pageLayerIndex; //с первой страницы
        int pgSize = _scheme.Pages.size();
        for (int i = 0; i < pgSize; i++) {

            for (final SchemePage p : _scheme.Pages) {
                if (i != p.getOrder()) continue;

                Color bkColor = p.BkColor;
                boolean useBackgroundPage = bkColor != null && !bkColor.equals(Color.WHITE);

                //индекс страницы; страница с фоном занимает ещё один индекс
                _pageIdHashTable.put(p.getNormalizeId(), idx);

                // The stored value is the first of the page's indices; for a coloured page,
                // writePage gives the page itself the next one.
                idx++;
                if (useBackgroundPage) idx++;

                break;
            }
        }
    }

    /**
     * Returns the PageScale for a page. Without active scaling it is 1 / 25.4, one millimetre in
     * inches. ScalePageType 1 picks a preset from the table, with 1 / 25.4 for unlisted codes such
     * as 11. Any other type uses the layout's free scale. Example: a free scale of 0.5 gives (1 /
     * 0.5) / 25.4, about 0.0787.
     */
    private double getPageScaleByPageLayout(SchemePageLayout layout) {
        if (layout != null && layout.getScalePageType() != 0) {
            if (layout.getScalePageType() == 1) {
                switch (layout.getScalePage()) {
                    case 0:
                        return 1.0 / 25400.0;
                    case 1:
                        return 1.0 / 12700.0;
                    case 2:
                        return 1.0 / 5080.0;
                    case 3:
                        return 1.0 / 2540.0;
                    case 4:
                        return 1.0 / 1270.0;
                    case 5:
                        return 1.0 / 635.0;
                    case 6:
                        return 1.0 / 508.0;
                    case 7:
                        return 1.0 / 254.0;
                    case 8:
                        return 1.0 / 127.0;
                    case 9:
                        return 1.0 / 63.5;
                    case 10:
                        return 1.0 / 50.8;
                    case 12:
                        return 1.0 / 2.54;
                    case 13:
                        return 1.0 / 1.27;
                    case 14:
                        return 1.0 / 0.508;
                    default:
                        return 1.0 / 25.4;
                }
            } else {
                double scaleFloat = layout.getScaleFloat();
                // A zero, negative or tiny free scale is raised to 0.001, so the result never
                // exceeds 1000 / 25.4 and never divides by zero.
                if (scaleFloat < 1e-3) scaleFloat = 1e-3;

                return (1.0 / scaleFloat) / 25.4;
            }
        }

        return 1.0 / 25.4;
    }

    /**
     * A4 portrait size in millimetres, used to decide whether the scheme's edges fall on the
     * default sheet.
     */
    private static final double PAGE_WIDTH = 210;
    private static final double PAGE_HEIGHT = 297;
    /**
     * Largest scheme side in millimetres that is written at scale 1; larger schemes are scaled
     * down to fit.
     */
    private static final double MAX_SIZE = 2000d;

    /**
     * AuthorList contents for comments.xml, filled by processAuthors.
     */
    private final StringBuilder _visioAuthorEntryPart = new StringBuilder();
    /**
     * CommentList contents for comments.xml, filled by processComments for page and shape notes
     * alike.
     */
    private final StringBuilder _visioCommentEntryPart = new StringBuilder();

    /**
     * Current view centre in inches. writePage resets it to the defaults for every page and moves
     * it when the page lies off the default sheet.
     */
    private double _posPageX = 4.1207350731691;
    private double _posPageY = 5.8442697003757;
    /**
     * Set once the first page has copied its view centre into _posPageXFirst and _posPageYFirst
     * for windows.xml.
     */
    private boolean _firstPosSetted = false;
    /**
     * Sheet ID counter. writeShape increments it before writing, so the first shape of a page's
     * writing pass gets ID 7. writePage resets it to 6 between the counting and writing passes so
     * both passes assign identical IDs.
     */
    private int _shapeCount = 6;

    /**
     * The layout's free scale for the current page; arrow sizes are divided by it.
     */
    private double _scaleFloat = 1.0;
    /**
     * True while a Hidden graphic or any of its descendants is being written. writeShape saves and
     * restores it around each call, and it drives NoShow and HideText.
     */
    private boolean _isHidden = false;
    /**
     * Heading block ID and edge of the container being written. writeContainer sets them for its
     * children and clears the ID afterwards. A block with this ID gets the heading User section,
     * and paragraphs written meanwhile get VerticalAlign 1.
     */
    private double _currentHeadingId = 0.0;
    private byte _currentHeadingEdge = 0;

    private static final double MIN_WIDTH_HEIGHT = 0.00001;
    /**
     * Page size in inches. The defaults are A4 (210 / 25.4 by 297 / 25.4), replaced when a page
     * has an active layout.
     */
    private double _pageWidth = DEFAULT_PAGE_WIDTH;
    private double _pageHeight = DEFAULT_PAGE_HEIGHT;
    private double _posPageXFirst = DEFAULT_VIEW_CENTER_X;
    private double _posPageYFirst = DEFAULT_VIEW_CENTER_Y;
    /**
     * Page origin in millimetres from an active layout: the left edge, and the top plus the
     * height. writeShape subtracts it from top-level graphics, and writePage writes its negation
     * as ruler and grid origins. It stays zero until such a page sets it.
     */
    private double offsetPosX;
    private double offsetPosY;
    /**
     * Gradient direction and angle left by the last convertFillPattern call; fillShapeStyle reads
     * them right after calling it.
     */
    private int _fillGradientDir = 0;
    private double _fillGradientAngle = 0.0;
    /**
     * True while a primitive block is written into a master file. Shapes then go to
     * _visioMastersMasterPart, use layer 0 and skip page-only output such as glue, relationships
     * and images.
     */
    private boolean _useMasterPart = false;
    /**
     * True while an insert's primitive is replayed as MasterShape overrides into _pageMasterDef
     * instead of full shapes.
     */
    private boolean _usePageMasterDefMode = false;
    /**
     * Set once the masters.xml content-type override and the document's masters relationship are
     * appended, so the master writers add them only once.
     */
    private boolean _useContentTypeMaster = false;
    /**
     * Incremented by every writeShape call together with _shapeCount. writeGraphicInsert resets it
     * to the master's start so the overrides reproduce the master's shape IDs.
     */
    private int _pageMasterDefID = 0;
    /**
     * True during the counting pass: the shape writers only record container membership in
     * _relationshipHashTable and produce no XML.
     */
    private boolean _relationshipTestMode = false;
    /**
     * Insert being expanded; its layer is the fallback for inner graphics without a resolvable
     * layer.
     */
    PhxGraphicInsert _curInsert = null;

    /**
     * Primitive block of the current insert; master shapes take its layer.
     */
    GraphicBlock _primBlock = null;
    /**
     * Normalized ID of the page being written, or 0 without pages. Layers belong to the page when
     * their PageId equals it.
     */
    private double _currentPageId = 0.0f;
    /**
     * Print margin and paper cells of the current page, reused for its background page.
     */
    private String _printSettingsStr = "";
    /**
     * Formula suffixes and Begin/End cells produced by getConnPointDef for the shape it examined
     * last. They hold pin formulas that follow a connection point, size formulas for connectors,
     * and literal or formula end points for lines.
     */
    private String _pinXStrDef = "";
    private String _pinYStrDef = "";
    private String _widthStrDef = "";
    private String _heightStrDef = "";
    private String _beginXYEndXYDef = "";
    /**
     * Connect elements collected for the current page, written inside Connects after the shapes
     * and then reset.
     */
    private StringBuilder _connectionsPart = new StringBuilder();
    /**
     * True when a connector with both ends glued was written on this page, so a Connects element
     * is needed.
     */
    private boolean _isConnection = false;
    /**
     * Set by getConnPointDef when the shape becomes a connector line. writeAsPolygon uses it to
     * choose absolute geometry and the connector master, and clears it when the shape is closed.
     */
    private boolean _isDynamicLine = false;

    /**
     * Constant templates built by the constructor; several contain %s holes filled by
     * finishVSDXFile.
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
    private final StringBuilder _visioMastersMasterTemplate = new StringBuilder();
    private final StringBuilder _visioPagesPageTemplate = new StringBuilder();
    private final StringBuilder _visioMastersRelsMastersXmlRelsTemplate = new StringBuilder();
    /**
     * Fragments collected while writing that fill the holes of the matching templates in
     * finishVSDXFile.
     */
    private final StringBuilder _contentTypeMastersPart = new StringBuilder();
    private final StringBuilder _contentTypePagePart = new StringBuilder();
    private final StringBuilder _visioRelsDocumentXmlRelsMastersPart = new StringBuilder();
    private final StringBuilder _visioMastersMastersPart = new StringBuilder();
    private final StringBuilder _visioMastersRelsMastersXmlRelsPart = new StringBuilder();
    /**
     * Staging buffer for the current page's shape XML. writeShape flushes it into the open page
     * entry after each shape, so the output keeps document order even for nested groups.
     */
    private StringBuilder _visioPagesPage1Part = new StringBuilder();
    /**
     * Master and image relationships of the current page, written to its .xml.rels part when the
     * page is done.
     */
    private StringBuilder _visioPagesRelsPage1XmlRelsPart = new StringBuilder();
    /**
     * Master contents being built for the current insert's primitive.
     */
    private StringBuilder _visioMastersMasterPart = new StringBuilder();
    /**
     * MasterShape overrides for the current insert, embedded inside its Group shape on the page.
     */
    private StringBuilder _pageMasterDef = new StringBuilder();
    
    /**
     * Master entries keyed by primitive SourceID, plus -1000.0 for the connector master, so each
     * master file is created once and reused.
     */
    private final HashMap<Double, MasterHashEntry> _hashTable = new HashMap<Double, MasterHashEntry>();

    /**
     * Maps a join ID to the shape and connection number that first declared it; later shapes with
     * the same join ID glue to that point.
     */
    private final HashMap<Double, ConnPointHashEntry> _connHashTable = new HashMap<Double, ConnPointHashEntry>();
    /**
     * Maps an object ID to the sheet ID it gets, for containers and container members. It is
     * filled in the counting pass and read when relationships are written.
     */
    private final DoubleIntegerMap _relationshipHashTable = new DoubleIntegerMap();
    /**
     * Named parts. The page list's size gives the next page file number; the others hold per-page
     * rels, media and masters waiting for finishVSDXFile.
     */
    private final List<VSDXItem> _pageList = new ArrayList<VSDXItem>();
    private final List<VSDXItem> _pageXmlRelsList = new ArrayList<VSDXItem>();
    private final List<VSDXItem> _mediaList = new ArrayList<VSDXItem>();
    private final List<VSDXItem> _masterList = new ArrayList<VSDXItem>();

    private static final String SHAPE_MASTER_GROUP_FOOTER_TEMPLATE = "</Shapes></Shape>";
    private static final String BEGIN_ARROW_SIZE_TEMPLATE = "<Cell V=\"%d\" N=\"BeginArrowSize\"/>";
    private static final String END_ARROW_SIZE_TEMPLATE = "<Cell V=\"%d\" N=\"EndArrowSize\"/>";
    private static final String BEGIN_ARROW_TEMPLATE = "<Cell V=\"%d\" N=\"BeginArrow\"/>";
    private static final String END_ARROW_TEMPLATE = "<Cell V=\"%d\" N=\"EndArrow\"/>";
    private static final String DBL_CLICK_EVENT_TEMPLATE = "<Cell V=\"0\" N=\"EventDblClick\" F=\"OPENTEXTWIN()\"/>";
    private static final String HIDE_TEXT_TEMPLATE = "<Cell V=\"1\" N=\"HideText\"/>";
    private static final String TXTBGND_COLOR_TEMPLATE = "<Cell N=\"TextBkgnd\" V=\"%s\"/>";

    private static final int MASTER_BASE_INDEX = 0;
    /**
     * The same 100000 is used literally for image relationship IDs. This keeps them apart from
     * master relationship IDs, which count up from 1 in the same page rels file.
     */
    private static final int MEDIA_BASE_INDEX = 100000;
    private static final double DEFAULT_PAGE_WIDTH = 8.26771653543307;
    private static final double DEFAULT_PAGE_HEIGHT = 11.69291338582677;
    private static final double DEFAULT_VIEW_CENTER_X = 4.1207350731691;
    private static final double DEFAULT_VIEW_CENTER_Y = 5.84426970037570;
    /**
     * Key of the connector master in _hashTable; prepareDynamicLineMaster and writeAsPolygon use
     * the literal -1000.0.
     */
    private static final double DYNAMIC_LINE_ID = -1000.0;

    private static final int ptArc = 0;
    private static final int ptSector = 1;
    private static final int ptChord = 2;

    /**
     * writePage uses the same 0.6667 literally: jump sizes are divided by it and it fills the
     * line-to-line cells.
     */
    private static final double DEFAULT_LINE_JUMP_FACTOR = 0.6667;
    private final int DEFAULT_LINE_JUMP_CODE = 5;
    
    /**
     * Optional progress sink; every putState helper does nothing while it is null.
     */
    private ServerSideHost stateHost;
	
	/**
	 * Width and height of the bounding box of an x,y coordinate array; null or fewer than two
	 * points give zeros. SideY is stored as ymin - ymax, so it is zero or negative, and
	 * fillShapeStyle takes its absolute value. Example: points (0,0) and (4,-3) give SideX 4 and
	 * SideY -3.
	 */
	private static class Sides {
        double SideX;
        double SideY;

        public Sides( double[] Points ) {
            if ( Points == null ) {
                SideX = 0.0;
                SideY = 0.0;

                return;
            }

            if ( Points.length / 2 < 2 ) {
                SideX = 0.0;
                SideY = 0.0;

                return;
            }

            double xmin, ymin;
            double xmax, ymax;
            xmin = Points[0];
            ymin = Points[1];
            xmax = Points[0];
            ymax = Points[1];

            for ( int i = 0; i < Points.length; i += 2 ) {
                if ( xmin > Points[i] )
                    xmin = Points[i];
                if ( xmax < Points[i] )
                    xmax = Points[i];
                if ( ymin > Points[i + 1] )
                    ymin = Points[i + 1];
                if ( ymax < Points[i + 1] )
                    ymax = Points[i + 1];
            }

            SideX = xmax - xmin;
            SideY = ymin - ymax;
        }
    }
	
    /**
     * Glue target: the sheet ID and the 1-based connection number of the point that first used a
     * join ID.
     */
    private static class ConnPointHashEntry {
        public ConnPointHashEntry( int shapeId, int connectionId ) {
            _shapeId = shapeId;
            _connectionId = connectionId;
        }

        public int _shapeId;
        public int _connectionId;
    }

    /**
     * Per-master bookkeeping: the master ID, and the sheet ID after which the master's shapes were
     * numbered. It also keeps the relationship index and file name, and _used, which records
     * whether the current page's rels already reference the master and is cleared for every page.
     */
    private static class MasterHashEntry {
        public MasterHashEntry( int masterId, int masterIdStart, int relIndex, String targetName ) {
            _masterId = masterId;
            _masterIdStart = masterIdStart;
            _used = false;
            _relIndex = relIndex;
            _targetName = targetName;
        }

        public int _masterId;
        public int _masterIdStart;
        public boolean _used;
        public int _relIndex;
        public String _targetName;
    }
	
	/**
	 * A zip part name with its bytes, held until finishVSDXFile. Items in the page list carry only
	 * the name because page contents are streamed.
	 */
	private static class VSDXItem {
        public VSDXItem() {
        }

        public String _name = null;
        public byte[] _bytes = null;
    }
	
	/**
	 * Computed cell values for one shape. The N fields hold numbers in inches for geometry math.
	 * The string fields hold formatted cell values and optional formula suffixes ready for the
	 * templates.
	 */
	private static class ShapeStyle {
        public ShapeStyle() {
        }

        double pinXN = 0;
        double pinYN = 0;
        double locPinXN = 0;
        double locPinYN = 0;
        double locPinXOffsetN = 0;
        double locPinYOffsetN = 0;
        double widthN = 0;
        double heightN = 0;

        String pinX = null;
        String pinY = null;
        String width = null;
        String height = null;
        String locPinX = null;
        String locPinY = null;
        String angle = null;
        String pColor = null;
        String bkColor = null;
        String color = null;
        String fontColor = null;
        String lineWeight = null;
        String linePattern = null;
        int lineCap = 0;
        String fillPattern = null;

        String transparent = null;
        String transparentBorder = null;
        String fillGradientDir = null;
        String fillGradientAngle = null;
        String fillGradientEnabled = null;
        String colorRowIX0 = null;
        String colorRowIX1 = null;
        String colorRowIX2 = null;
        String stopPositionIX1 = null;
        String noFill = null;

        String pinXFStr = null;
        String pinYFStr = null;
        String widthFStr = null;
        String heightFStr = null;
        String locPinXFStr = null;
        String locPinYFStr = null;
    }
	
    /**
     * Maps a brush pattern code to a FillPattern value and also sets _fillGradientDir and
     * _fillGradientAngle. Codes 1 to 67 map to set fill patterns. The listed codes above 10000
     * return 1 with a gradient angle in radians, and 10019 and 10020 set direction 10 instead. Any
     * other code returns 1 with both reset to 0. Example: 10004 returns 1 and sets the angle to
     * 3π/2.
     */
    private int convertFillPattern( int fillPattern ) {
        _fillGradientDir = 0;
        _fillGradientAngle = 0;

        switch ( fillPattern ) {
            case 1: return 0;
            case 2: return 4;
            case 3: return 3;
            case 4: return 2;
            case 5: return 5;
            case 6: return 7;
            case 7: return 6;
            case 8: return 8;
            case 9: return 8;
            case 10: return 8;
            case 11: return 9;
            case 12: return 10;
            case 13: return 11;
            case 14: return 12;
            case 15: return 6;
            case 16: return 6;
            case 17: return 19;
            case 18: return 13;
            case 19: return 19;
            case 20: return 7;
            case 21: return 7;
            case 22: return 20;
            case 23: return 14;
            case 24: return 14;
            case 25: return 2;
            case 26: return 2;
            case 27: return 22;
            case 28: return 16;
            case 29: return 16;
            case 30: return 5;
            case 31: return 5;
            case 32: return 21;
            case 33: return 15;
            case 34: return 15;
            case 35: return 3;
            case 36: return 3;
            case 37: return 23;
            case 38: return 23;
            case 39: return 23;
            case 40: return 24;
            case 41: return 24;
            case 42: return 24;
            case 43: return 17;
            case 44: return 17;
            case 45: return 17;
            case 46: return 17;
            case 47: return 4;
            case 48: return 12;
            case 49: return 12;
            case 50: return 4;
            case 51: return 4;
            case 52: return 4;
            case 53: return 4;
            case 54: return 23;
            case 55: return 18;
            case 56: return 23;
            case 57: return 4;
            case 58: return 4;
            case 59: return 12;
            case 60: return 4;
            case 61: return 4;
            case 62: return 4;
            case 63: return 4;
            case 64: return 4;
            case 65: return 4;
            case 66: return 12;
            case 67: return 3;
            case 10002:
                _fillGradientAngle = Math.PI;
                return 1;
            case 10003:
            case 10013:
            case 10014:
                _fillGradientAngle = Math.PI / 2;
                return 1;
            case 10004:
                _fillGradientAngle = 3.0 * Math.PI / 2;
                return 1;
            case 10005:
                _fillGradientAngle = 3.0 * Math.PI / 4;
                return 1;
            case 10006:
            case 10015:
            case 10016:
                _fillGradientAngle = 7.0 * Math.PI / 4;
                return 1;
            case 10007:
                _fillGradientAngle = 5.0 * Math.PI / 4;
                return 1;
            case 10008:
            case 10017:
            case 10018:
                _fillGradientAngle = Math.PI / 4;
                return 1;
            case 10019:
            case 10020:
                _fillGradientDir = 10;
                return 1;
            default:
                return 1;
        }
    }

    /**
     * Maps a pen pattern code to LinePattern: 0 to 4 become 1, 2, 10, 11 and 12. Codes above 1000
     * give 1 and every other code gives 0, so an unlisted code such as 7 writes no line.
     */
    private static int convertLinePattern( int linePattern ) {
        switch ( linePattern ) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 10;
            case 3:
                return 11;
            case 4:
                return 12;
            default:
                return (linePattern > 1000) ? 1 : 0;
        }
    }

    /**
     * 25.4 mm is one inch, so 50.8 gives 2.0.
     */
    private static double mmToInch( double mm ) {
        return mm / 25.4;
    }

    /**
     * Clears the per-page reference flags, so the first use of each master on a new page adds it
     * to that page's rels again.
     */
    private void resetAllUsedMasterHashEntries() {
        for (Map.Entry<Double, MasterHashEntry> entry : _hashTable.entrySet()) {
            MasterHashEntry value = entry.getValue();
            value._used = false;
        }
    }

	/**
	 * Optional; without a host the export runs without progress reports.
	 */
	public void setStateHost(ServerSideHost host) {
		this.stateHost = host;
	}
    
	/**
	 * Like the other forwarding helpers, it does nothing without a host and lets host exceptions
	 * propagate, aborting the export.
	 */
	private void putStateCaption(String caption) throws Exception {
		if (this.stateHost == null) {
			return;
		}
		
		this.stateHost.putRequestStateCaption(caption);
	}

	private void putStateText(String value) throws Exception {
		if (this.stateHost == null) {
			return;
		}
		
		this.stateHost.putRequestStateText(value);
	}
	
	private void putStateInstruction(String value) throws Exception {
		if (this.stateHost == null) {
			return;
		}
		
		this.stateHost.putRequestStateInstruction(value);
	}
	
	/**
	 * Unlike the other helpers, it catches host failures and logs them, so a logging error never
	 * aborts the export.
	 */
	private void putStateLog(String value) {
		if (this.stateHost == null) {
			return;
		}
		
		try {
			this.stateHost.putRequestStateLog(value);
		}
		catch (Exception ex) {
			Core.logger.error("", ex);
		}
	}
    
	private void putStateProgressMin(int value) throws Exception {
		if (this.stateHost == null) {
			return;
		}
		
		this.stateHost.putRequestStateProgressMin(value);
	}
	
	private void putStateProgressMax(int value) throws Exception {
		if (this.stateHost == null) {
			return;
		}
		
		this.stateHost.putRequestStateProgressMax(value);
	}
	
	private void putStateProgressPosition(int value) throws Exception {
		if (this.stateHost == null) {
			return;
		}
		
		this.stateHost.putRequestStateProgressPosition(value);
	}

  /**
   * Writes one page. It computes scale, size, print settings and line-jump cells, and opens
   * pageN.xml in the zip. It streams the page's shapes in two passes, writes Connects, then
   * appends the Page element to pages.xml and buffers the page rels. A page with a non-white
   * background and no linked background also gets a background page, a background master and their
   * relationships. A null page stands for the whole scheme.
   */
  private void writePage(SchemePage page) throws Exception {
    // The status text uses a default caption when there is no page object.
    putStateText(String.format("Статус: экспортируется страница '%s'", page == null ? "Страница 1" : page.getCaption()));
    int i;

    if (page != null) {
      double sw = page.SchemePageWidth;
      double sh = page.SchemePageHeight;
      // Scale and view centre are reset per page so values from the previous page do not carry
      // over.
      _schemeScale = 1.0;
      _posPageX = 4.1207350731691;
      _posPageY = 5.8442697003757;
      SchemePageLayout pageLayout = (page.pageLayout == null) ? _scheme.getPageLayout() : page.pageLayout;
      // A page without its own layout uses the scheme's layout.
      _scaleFloat = pageLayout.getScaleFloat();

      // The same 2000 mm limit as saveToStream, applied to this page's extent; an active layout
      // overrides it below.
      if (sw > 2000 || sh > 2000)
        _schemeScale = sw > sh ? 2000.0 / sw : 2000.0 / sh;

      if (pageLayout.getActive()) {
        // An active layout replaces the size-based scale with the layout's PageScale and
        // recomputes the page dimensions from it.
        _schemeScale = getPageScaleByPageLayout(pageLayout);
        double scale = 1.0 / SchemeUtils.inchToMM(_schemeScale);

        page.calcPageDimensions(pageLayout, scale);

        _pageWidth = mmToInch(page.getPageWidth());
        _pageHeight = mmToInch(page.getPageHeight());

        // The origin is the page's left edge and its bottom edge (top plus height) in millimetres;
        // top-level shapes are shifted by it later.
        offsetPosX = page.getPageLeft();
        offsetPosY = page.getPageTop() + page.getPageHeight();

        // Fit-on-pages layouts also write horizontal and vertical page counts. Both variants
        // encode orientation as 1 for portrait and 2 for landscape.
        if (pageLayout.getFitOnPages()) {
          _printSettingsStr = String.format(getPrintSettingsTemplate(),
              getTrueFloatValStr(mmToInch(pageLayout.getLeftField())),
              getTrueFloatValStr(mmToInch(pageLayout.getRightField())),
              getTrueFloatValStr(mmToInch(pageLayout.getTopField())),
              getTrueFloatValStr(mmToInch(pageLayout.getBottomField())),
              pageLayout.getHPageCount(), pageLayout.getVPageCount(),
              2 - (pageLayout.getPortrait() ? 1 : 0),
              pageFormatToVSDX(pageLayout.getFormat()));
        } else {
          _printSettingsStr = String.format(getPrintSettingsLiteTemplate(),
              getTrueFloatValStr(mmToInch(pageLayout.getLeftField())),
              getTrueFloatValStr(mmToInch(pageLayout.getRightField())),
              getTrueFloatValStr(mmToInch(pageLayout.getTopField())),
              getTrueFloatValStr(mmToInch(pageLayout.getBottomField())),
              2 - (pageLayout.getPortrait() ? 1 : 0),
              pageFormatToVSDX(pageLayout.getFormat()));
        }
      }

      // Same off-sheet rule as saveToStream, now applied to this page's own bounds.
      if (page.SchemePageLeft < 0 || page.SchemePageLeft > 210)
        _posPageX = mmToInch(page.SchemePageLeft);

      if (page.SchemePageBottom < 0 || page.SchemePageBottom > 297)
        _posPageY = mmToInch(297.0 - page.SchemePageBottom);

      // Only the first page written decides the initial view stored in windows.xml.
      if (_firstPosSetted == false) {
        _posPageXFirst = _posPageX;
        _posPageYFirst = _posPageY;
        _firstPosSetted = true;
      }
    }

    // Defaults for a null page: jump code 5 (jumps on) and style 1.
    int lineJumpType = 1;
    int lineJumpCode = 5;
    // The jump size is divided by 0.6667 before conversion. Example: a 2 mm jump becomes about 3
    // mm, roughly 0.118 inches.
    double defSize = VsdxPage.LINE_JUMP_DEF_SIZE / 0.6667;

    if (page != null) {
      defSize = page.LineJumpSize / 0.6667;
      lineJumpType = page.LineJumpType;
      // A page with jumps disabled writes LineJumpCode 0.
      if (!page.LineJumpEnable)
        lineJumpCode = 0;
    }
    // Style codes are shifted to the written numbering: 0 becomes 2, 1 stays 1, and any other
    // value is incremented, so 3 becomes 4.
    if (lineJumpType == 0)
      lineJumpType = 2;
    else if (lineJumpType != 1) {
      lineJumpType++;
    }
    double lineJumpSize = mmToInch(defSize);

    // A missing or white colour means no background page.
    Color bkColor = (page == null) ? _scheme.BkColor : page.BkColor;
    boolean useBackgroundPage = bkColor != null && !bkColor.equals(Color.WHITE);
    if (page != null && page.backPageId >= 0)
      useBackgroundPage = false; // Фон для страниц со ссылкой не поддерживается.
    // The main page refers to its own background page by the current index, since the background
    // page takes the lower of the two IDs.
    String backPage = useBackgroundPage ? String.format(" BackPage=\"%d\"", _pageLayerIndex) : "";
    // Pages that link another page's background never get their own. The link points at the
    // referenced page's Page element, which sits one above the stored index when that page is
    // coloured. Example: a stored 3 for a coloured page gives BackPage 4.
    if (page != null && page.backPageId >= 0) {
      SchemePage p = _scheme.Pages.get(page.backPageId);
      int buffPageId = (int) _pageIdHashTable.get(page.backPageId, -1);
      if (buffPageId != -1) {
        // если белый фон, то возвращаем ссылку как было, если не белый, значит +1.
        backPage = String.format(" BackPage=\"%d\"", p.BkColor.equals(Color.WHITE) ? buffPageId : buffPageId + 1);
      }
    }
    // >>>>> Страница
    VSDXItem item = new VSDXItem();
    // With a background page this page takes file number size + 2, and the background page, added
    // later, takes size + 1. These match xRelIndex and xBGRelIndex, because _pageList and
    // _pageLayerIndex grow together. Example: after two plain pages, a coloured page becomes
    // page4.xml and its background page page3.xml.
    item._name = "page" + (_pageList.size() + (useBackgroundPage ? 2 : 1)) + ".xml";
    _pageList.add(item);
    // This entry stays open while shapes are written; no other zip entry may be started until
    // </PageContents> is written below.
    _zipOutputStream.putNextEntry(new ZipEntry("visio/pages/" + item._name));
    // The prologue ends inside an open Shapes element, which is closed after the last shape.
    _zipOutputStream.write(_visioPagesPageTemplate.toString().getBytes(StandardCharsets.UTF_8));
    int xRelIndex;
    if (useBackgroundPage)
      xRelIndex = _pageLayerIndex + 2;
    else
      xRelIndex = _pageLayerIndex + 1;
    // Layers and shapes are matched against this ID to decide what belongs on the page.
    _currentPageId = page == null ? 0 : page.getNormalizeId();
    _contentTypePagePart.append(String.format(
        "<Override PartName=\"/visio/pages/page%d.xml\" ContentType=\"application/vnd.ms-visio.page+xml\"/>", xRelIndex));
    _visioPagesRelsPagesXmlRelsPart.append(String.format(
        "<Relationship Id=\"rId%d\" Type=\"http://schemas.microsoft.com/visio/2010/relationships/page\" Target=\"page%d.xml\"/>",
        xRelIndex, xRelIndex));
    final String FIRST_PAGE = "Страница 1";
    // Ruler and grid origins are the negated page origin in inches.
    double offsetX = SchemeUtils.mmToInch(-offsetPosX);
    double offsetY = SchemeUtils.mmToInch(-offsetPosY);

    // The Page ID is the higher index when a background page exists. The header leaves PageSheet
    // open so the Layer section can follow, and the footer closes it.
    _visioPagesPagesPart.append(String.format(getPageHeaderTemplate(),
        useBackgroundPage ? (_pageLayerIndex + 1) : (_pageLayerIndex), (page == null) ? FIRST_PAGE : correctText(page.getCaption()),
        page == null ? 0 : (page.isBackPage ? 1 : 0), getTrueFloatValStr(_posPageX), getTrueFloatValStr(_posPageY),
        backPage, getTrueFloatValStr(_pageWidth), getTrueFloatValStr(_pageHeight), getTrueFloatValStr(_schemeScale),
        _printSettingsStr, lineJumpCode, lineJumpType, getTrueFloatValStr(0.6667), getTrueFloatValStr(0.6667),
        getTrueFloatValStr(lineJumpSize), getTrueFloatValStr(lineJumpSize), offsetX, offsetY, offsetX, offsetY));
    int index = 0;
    int cnt;
    // Layer rows are numbered in SortLayers order among the exportable layers of this page, the
    // same numbering getLayerIndex gives shapes.
    _visioPagesPagesPart.append("<Section N=\"Layer\">");
    _visioPagesPage1Part = new StringBuilder();
    _visioPagesRelsPage1XmlRelsPart = new StringBuilder();
    // Masters already used on earlier pages must be referenced again in this page's rels.
    resetAllUsedMasterHashEntries();
    cnt = _scheme.SortLayers.size();
    for (i = 0; i < cnt; i++) {
      PhxLayer layer = (PhxLayer) _scheme.SortLayers.get(i).BG;
      if (layer.PageId == _currentPageId && layer.Exportable) {
        writeLayer(layer, index);
        index++;
      }
    }
    putStateText("Статус: экспортируются фигуры");

    int shapeCount = _scheme.SortShapes.size();
    // Without shapes the page keeps an empty Shapes element.
    if (shapeCount == 0)
      ;
    else {
      SchemeObject xShapeObj, xLayerObj;
      BaseGraphic xBG;
      putStateProgressMax(shapeCount);

      _relationshipTestMode = true;
      // Entries from the previous page are dropped, since relationships are resolved per page.
      _relationshipHashTable.clear();
      // Первый проход в режиме тестирования на предмет
      // определения
      // количеству связей для фигур - для правильного
      // расчета первых индексов соединений, если они
      // еще не созданы
      for (i = 0; i < shapeCount; i++) {
        xShapeObj = _scheme.SortShapes.get(i);
        if (xShapeObj.BG == null)
          continue;
        xBG = xShapeObj.BG;
        xLayerObj = _scheme.layerById(xBG.LayerID);
        if (xLayerObj == null || !(xLayerObj.BG instanceof PhxLayer))
          continue;
        // With page objects, only shapes whose layer belongs to this page are written; a null page
        // writes every shape.
        if (page != null && ((PhxLayer) xLayerObj.BG).PageId != page.getNormalizeId())
          continue;
        writeShape(xBG, 0, 0.0, 0.0, 1.0, 1.0);
      }
      // Both passes must call writeShape for exactly the same graphics in the same order. The
      // relationship table stores the IDs the first pass produced, and the second pass reproduces
      // them counting from 7.
      _shapeCount = 6;
      _relationshipTestMode = false;
      for (i = 0; i < shapeCount; i++) {
        xShapeObj = _scheme.SortShapes.get(i);
        if (xShapeObj.BG == null)
          continue;
        xBG = xShapeObj.BG;
        xLayerObj = _scheme.layerById(xBG.LayerID);
        if (xLayerObj == null || !(xLayerObj.BG instanceof PhxLayer))
          continue;
        if (page != null && ((PhxLayer) xLayerObj.BG).PageId != page.getNormalizeId())
          continue;
        putStateProgressPosition(i + 1);
        writeShape(xBG, 0, 0.0, 0.0, 1.0, 1.0);
      }
    }
    // Closes the Shapes element opened by the page prologue.
    _zipOutputStream.write("   </Shapes>".getBytes(StandardCharsets.UTF_8));

    // Connects follows Shapes inside PageContents. It is only written when a connector with both
    // ends glued was found, and the collected entries are reset for the next page.
    if (_isConnection) {
      _zipOutputStream.write(
          String.format("<Connects>%s</Connects>", _connectionsPart.toString()).getBytes(StandardCharsets.UTF_8));

      _connectionsPart = new StringBuilder();
      _isConnection = false;
    }
    _zipOutputStream.write("</PageContents>".getBytes(StandardCharsets.UTF_8));
    // <<<<< Страница
    _visioPagesPagesPart.append("</Section>");
    // The footer's relationship ID equals the page's file number.
    _visioPagesPagesPart.append(String.format(getPageFooterTemplate(), xRelIndex));
    VSDXItem fileStream = addVsdxItem(_pageXmlRelsList, "page", ".xml.rels");
    // Wraps the master and image relationships gathered while this page's shapes were written.
    fileStream._bytes = String.format(getPageXmlRelsTemplate(), _visioPagesRelsPage1XmlRelsPart.toString()).getBytes(StandardCharsets.UTF_8);

    // The background page takes the lower of the two indices.
    int xBGRelIndex = _pageLayerIndex + 1;

    // The background is a master holding one locked solid rectangle, plus a background page that
    // places it and fills it with the page colour.
    if (useBackgroundPage) {
      SchemePageLayout pageLayout;
      double bpw, bph;
      double pinX, pinY;
      pageLayout = page.pageLayout == null ? _scheme.getPageLayout() : page.pageLayout;
      if (pageLayout.getActive()) {
        // A page without shapes gets a set placement before its size is taken.
        if (page.noShapes()) {
          page.i1x = 0;
          page.i1y = -1;
          page.i2x = 1;
          page.i2y = 0;
        }
        bpw = page.getPageWidth();
        bph = page.getPageHeight();
        pinX = page.i1x * pageLayout.getWidth() + bpw / 2;
        pinY = page.i1y * pageLayout.getHeight() + bph / 2.0;

        double fieldsX = pageLayout.getLeftField() + pageLayout.getRightField();
        double fieldsY = pageLayout.getTopField() + pageLayout.getBottomField();

        if (page.i1x != 0) {
          pinX -= fieldsX * page.i1x;
        }
        pinY -= pageLayout.getTopField() * 2;
        if (page.i1y != 0) {
          pinY -= fieldsY * page.i1y;
        }
      } else {
        bpw = _scheme.getSchemeWidth();
        bph = _scheme.getSchemeHeight();
        pinX = page.SchemePageLeft + page.SchemePageWidth / 2.0;
        pinY = page.SchemePageTop + page.SchemePageHeight / 2.0;
      }

      bpw = mmToInch(bpw);
      bph = mmToInch(bph);
      pinX = mmToInch(pinX);
      // Y is negated, as for all scheme coordinates placed on a page.
      pinY = mmToInch(-pinY);
      // >>>>> bkMaster
      VSDXItem bkItem = new VSDXItem();
      bkItem._name = "page" + _pageList.size() + ".xml";
      _pageList.add(bkItem);
      {
        // >>>>> master<N>.xml
        StringBuilder xContentTypeMastersPartTemplate = new StringBuilder();
        // The masters content type and document relationship are appended here only while
        // _useContentTypeMaster is still false.
        if (!_relationshipTestMode) {
          if (!_useContentTypeMaster) {
            xContentTypeMastersPartTemplate.append("<Override PartName=\"/visio/masters/masters.xml\" ")
                .append("ContentType=\"application/vnd.ms-visio.masters+xml\"/>");
          }
        }

        StringBuilder xVisioRelsDocumentXmlRelsMasterPartTemplate = new StringBuilder();
        if (!_relationshipTestMode) {
          if (!_useContentTypeMaster) {
            xVisioRelsDocumentXmlRelsMasterPartTemplate.append("<Relationship Id=\"rId4\"")
                .append(" Type=\"http://schemas.microsoft.com/visio/2010/relationships/masters\"")
                .append(" Target=\"masters/masters.xml\"/>");
          }
        }

        _visioRelsDocumentXmlRelsMastersPart.append(xVisioRelsDocumentXmlRelsMasterPartTemplate);
        _contentTypeMastersPart.append(xContentTypeMastersPartTemplate);

        VSDXItem bkMasterItem = addVsdxItem(_masterList, "master", ".xml");
        String bkMaster = String.format(getVisioBackgroundMasterTemplate(), getTrueFloatValStr(pinX),
            getTrueFloatValStr(pinY), getTrueFloatValStr(bpw), getTrueFloatValStr(bph), getTrueFloatValStr(bpw * 0.5),
            getTrueFloatValStr(bph * 0.5));

        // The master file wraps the background rectangle in the MasterContents skeleton.
        bkMasterItem._bytes = String.format(_visioMastersMasterTemplate.toString(), bkMaster).getBytes(StandardCharsets.UTF_8);

        StringBuilder xRelationshipMasterTemplate = new StringBuilder();
        xRelationshipMasterTemplate.append("<Relationship Id=\"rId%d\"")
            .append(" Type=\"http://schemas.microsoft.com/visio/2010/relationships/master\"")
            .append(" Target=\"%s\"/>");

        // The main page's xRelIndex serves as the master relationship ID, the master ID in
        // masters.xml and the Master attribute of the background shape.
        String relMaster = String.format(xRelationshipMasterTemplate.toString(), xRelIndex, bkMasterItem._name);
        String backgroundMaster = String.format(getBackgroundMastersXmlContent(), xRelIndex, getTrueFloatValStr(bpw),
            getTrueFloatValStr(bph), xRelIndex);
        String contentType = String.format(
            "<Override PartName=\"/visio/masters/%s\" ContentType=\"application/vnd.ms-visio.master+xml\"/>",
            bkMasterItem._name);
        _contentTypeMastersPart.append(contentType);
        _visioMastersRelsMastersXmlRelsPart.append(relMaster);
        _visioMastersMastersPart.append(backgroundMaster);
      }

      // >>>>> pageN.xml
      _zipOutputStream.putNextEntry(new ZipEntry("visio/pages/" + bkItem._name));
      // Starting this entry closes the main page entry, whose content was completed above.
      _zipOutputStream.write(
          String.format(getVisioPagesPageBackgroundTemplate(), xRelIndex, getTrueFloatValStr(pinX), getTrueFloatValStr(pinY),
              getTrueFloatValStr(bpw), getTrueFloatValStr(bph), getTrueFloatValStr(bpw * 0.5), getTrueFloatValStr(bph * 0.5),
              getColorCode(bkColor))
              .getBytes(StandardCharsets.UTF_8));

      String contentTypePage = String.format(
          "<Override ContentType=\"application/vnd.ms-visio.page+xml\" PartName=\"/visio/pages/page%d.xml\"/>",
          xBGRelIndex);
      _contentTypePagePart.append(contentTypePage);

      String relPage = String.format(
          "<Relationship Id=\"rId%d\" Type=\"http://schemas.microsoft.com/visio/2010/relationships/page\" Target=\"page%d.xml\"/>",
          xBGRelIndex, xBGRelIndex);
      _visioPagesRelsPagesXmlRelsPart.append(relPage);

      // Background Page element: ID _pageLayerIndex, view centred on the sheet, the same print
      // settings and scale, and relationship ID xBGRelIndex.
      _visioPagesPagesPart.append(String.format(getPageBackgroundHeaderFooterTemplate(), _pageLayerIndex,
          getTrueFloatValStr(-bpw * 0.5), getTrueFloatValStr(-bph * 0.5), getTrueFloatValStr(bpw), getTrueFloatValStr(bph),
          _pageLayerIndex, _printSettingsStr, getTrueFloatValStr(_schemeScale), xBGRelIndex));
    }

    // A background page consumes an extra index, keeping the next page in step with
    // fillPageIdHash.
    if (useBackgroundPage)
      _pageLayerIndex++;
    _pageLayerIndex++;
  }

  /**
   * Names the item prefix + (count + 1) + extension, so each list numbers from 1. Example: the
   * third image stored as PNG is image3.png.
   */
  private VSDXItem addVsdxItem(List<VSDXItem> items, String fileNamePreffix, String fileNameExt) {
    VSDXItem item = new VSDXItem();
    item._name = fileNamePreffix + (items.size() + 1) + fileNameExt;
    items.add(item);
    return item;
  }

  /**
   * Appends one Layer row. A layer without caption is named Слой plus its index, Visible is
   * copied, and a non-selectable layer is locked. The index must match the one getLayerIndex
   * computes.
   */
  private void writeLayer(PhxLayer layer, int index) {
    String xLayerCaption = (layer.StringProps == null) ? null : layer.StringProps.Caption;
    if (Strings.isVoid(xLayerCaption))
      xLayerCaption = "Слой" + index;
    xLayerCaption = correctText(xLayerCaption);
    _visioPagesPagesPart
        .append(String.format(getPagesLayerTemplate(), index, xLayerCaption, layer.Visible ? 1 : 0, layer.Selectable ? 0 : 1,
            xLayerCaption));
  }

	/**
	 * Central dispatcher, called for top-level shapes and recursively by block, container and
	 * insert writers. It advances _shapeCount and _pageMasterDefID before anything else, even for
	 * shapes it then skips, which keeps IDs aligned between passes. In the writing pass it adjusts
	 * scales for right-angled children, shifts top-level graphics and dispatches by type. It then
	 * writes notes, flushes the staging buffer and restores the scales and the hidden flag.
	 */
	private void writeShape(BaseGraphic graphic, int parentId, double parentWidth, double parentHeight, double parentWidthCoeff, double parentHeightCoeff) throws Exception {
		_shapeCount++;
		_pageMasterDefID++;
		SchemeObject xObj = _scheme.layerById(graphic.LayerID);
		// A graphic without its own layer falls back to the current insert's layer, or to the
		// cosmetic layer outside inserts. Without either the shape is skipped, with a log line
		// only in the writing pass.
		if (xObj == null) {
			if (_curInsert != null) {
				xObj = _scheme.layerById(_curInsert.LayerID);
			} else {
				xObj = getCosmeticLayer();
			}
			if (xObj == null) {
				if (!_relationshipTestMode) {
					Core.logger.info("Ошибка записи фигуры: отсутствует косметический слой");
				}
				return;
			}
		}
		PhxLayer xLayer = (PhxLayer) xObj.BG;
		// A non-exportable layer suppresses the shape and everything under it.
		if (!xLayer.Exportable) {
			return;
		}
		boolean oldIsHidden = _isHidden;
		// Hidden reaches the children through the shared flag, which is restored at the end.
		if (graphic.Hidden) {
			_isHidden = true;
		}
		// Saved so the in-place scale change below can be undone once the shape is written.
		double oldScaleX = graphic.TransProps != null ? graphic.TransProps.ScaleX : 1;
		double oldScaleY = graphic.TransProps != null ? graphic.TransProps.ScaleY : 1;

		if (!_relationshipTestMode) {
			if (!_useMasterPart) {
				// Only non-text graphics that have a parent and a transform are adjusted, and only
				// when the grandparent is absent or has shape type 207.
				if (graphic.ParentGB != null && graphic.TransProps != null && !SchemeObjectsTypes.ObjTypeIsText(graphic.shapeType())) {
					boolean inInsert = graphic.ParentGB.ParentGB != null && graphic.ParentGB.ParentGB.shapeType() == 207;
					boolean outsideContainer = graphic.ParentGB.ParentGB == null;
					if (inInsert || outsideContainer) {
						// for right-angle rotations, undo the parent's scale on the axes with fixed scale
						double parentScaleX = 1;
						double parentScaleY = 1;
						double angle = graphic.TransProps == null ? 0 : graphic.TransProps.Angle;
						// An angle within 0.5 degrees of a multiple of 90 counts as a right angle.
						// At 90 or 270 degrees the parent's axes swap, so a child's fixed X scale
						// follows the parent's Y. Example: angle 90, FixScaleY and parent ScaleY 2
						// set parentScaleX to 2, so a child ScaleX of 4 becomes 2.
						if (Math.abs(angle - 90.0 * Math.round(angle / 90.0)) <= 0.5) {
							BaseGraphic parent = inInsert ? graphic.ParentGB.ParentGB : graphic.ParentGB;
							boolean vert = Math.abs(angle - 180.0 * Math.round(angle / 180.0)) > 0.5;
							if (!vert) {
								if (graphic.FixScaleX && parent.TransProps != null) {
									parentScaleX = parent.TransProps.ScaleX;
								}
								if (graphic.FixScaleY && parent.TransProps != null) {
									parentScaleY = parent.TransProps.ScaleY;
								}
							} else {
								if (graphic.FixScaleX && parent.TransProps != null) {
									parentScaleY = parent.TransProps.ScaleX;
								}
								if (graphic.FixScaleY && parent.TransProps != null) {
									parentScaleX = parent.TransProps.ScaleY;
								}
							}
							// Divides in place, restored once the shape is written; a parent scale of
							// zero would leave infinity or NaN in the graphic's transform.
							graphic.TransProps.ScaleX /= parentScaleX;
							graphic.TransProps.ScaleY /= parentScaleY;
						}
					}
				}
			}

			// Only top-level graphics are shifted by the page origin, together with their jump
			// points. The change is made on the model itself and is not undone after writing.
			if (graphic.ParentGB == null) {
				graphic.OrgX -= offsetPosX;
				graphic.OrgY -= offsetPosY;
				if (graphic instanceof Polyline) {
					Polyline line = (Polyline) graphic;
					if (line.PointsWithJump != null) {
						int index = 0;
						for (int cnt = line.PointsWithJump.length / 2; cnt > 0; cnt--) {
							line.PointsWithJump[index++] -= offsetPosX;
							line.PointsWithJump[index++] -= offsetPosY;
						}
					}
				}
			}
		}
		// Image is tested before Rectangle and Container before GraphicBlock, because writeImage
		// and writeContainer pass those objects on as the more general types. A graphic matching
		// none of the types writes nothing but has still used up an ID.
		if (graphic instanceof Polygon) {
			writePolygon((Polygon) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		} else if (graphic instanceof Region) {
			writeRegion((Region) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		} else if (graphic instanceof Spline) {
			writeSpline((Spline) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		} else if (graphic instanceof Polyline) {
			writePolyline((Polyline) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		} else if (graphic instanceof Pie) {
			writePie((Pie) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		} else if (graphic instanceof Ellipse) {
			writeEllipse((Ellipse) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		} else if (graphic instanceof Paragraph) {
			writeParagraph((Paragraph) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		} else if (graphic instanceof Image) {
			writeImage((Image) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		} else if (graphic instanceof Rectangle) {
			writeRectangle((Rectangle) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		} else if (graphic instanceof Container) {
			writeContainer((Container) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		} else if (graphic instanceof PhxGraphicInsert) {
			writeGraphicInsert((PhxGraphicInsert) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		} else if (graphic instanceof GraphicBlock) {
			writeGraphicBlock((GraphicBlock) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		} else if (graphic instanceof Guide) {
			writeGuide((Guide) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		}
		if (!_relationshipTestMode) {
			// Shape notes are written now, while _shapeCount still holds the shape's sheet ID.
			if (graphic.containsNotes()) {
				SchemePageNotes schemeNotes = graphic.getBgNotes();
				List<SchemePageNotes.SchemeNote> notes = schemeNotes.getNotes();
				processComments(notes, true);
			}
			// Flushing after each shape keeps nesting in order. A nested call flushes its parent's
			// opening tags before its own, and the parent's closing tags are flushed by the
			// parent's call.
			if (_visioPagesPage1Part.length() > 0) {
				_zipOutputStream.write(_visioPagesPage1Part.toString().getBytes(StandardCharsets.UTF_8));
				_visioPagesPage1Part.setLength(0);
			}
		}
		if (graphic.TransProps != null) {
			graphic.TransProps.ScaleX = oldScaleX;
			graphic.TransProps.ScaleY = oldScaleY;
		}
		_isHidden = oldIsHidden;
	}

	/**
	 * Returns the shape's position among the exportable layers of the current page, in SortLayers
	 * order, matching the Layer rows writePage writes. Layer IDs are doubles and are compared
	 * within 1e-12. Returns 0 in master writing and when the layer is not found.
	 */
	private int getLayerIndex(BaseGraphic shape) {
		if (_useMasterPart) {
			return 0;
		}
		int index = 0;
		for (int i = 0; i < _scheme.SortLayers.size(); i++) {
			PhxLayer xCurrLayer = (PhxLayer) _scheme.SortLayers.get(i).BG;
			if (xCurrLayer.Exportable && xCurrLayer.PageId == _currentPageId) {
				if (Math.abs(shape.LayerID - xCurrLayer.ID) <= 1e-12) {
					return index;
				}
				index++;
			}
		}
		return 0;
	}

	/**
	 * Maps the scheme's arrow type to the BeginArrow and EndArrow code; 8 and 32 share a code, and
	 * unlisted types default to 14, the same as type 1.
	 */
	private static int convertArrowTypeToVisioType(int arrowType) {
		int visioType;
		switch (arrowType) {
			case 1:
				visioType = 14;
				break;
			case 2:
				visioType = 12;
				break;
			case 3:
				visioType = 13;
				break;
			case 5:
				visioType = 1;
				break;
			case 7:
				visioType = 10;
				break;
			case 8:
			case 32:
				visioType = 20;
				break;
			case 9:
				visioType = 9;
				break;
			case 10:
				visioType = 11;
				break;
			case 11:
				visioType = 21;
				break;
			case 14:
				visioType = 2;
				break;
			case 15:
				visioType = 15;
				break;
			case 16:
				visioType = 3;
				break;
			case 17:
				visioType = 4;
				break;
			case 19:
				visioType = 24;
				break;
			case 20:
				visioType = 27;
				break;
			case 22:
				visioType = 22;
				break;
			case 23:
				visioType = 38;
				break;
			case 24:
				visioType = 34;
				break;
			case 25:
				visioType = 25;
				break;
			case 26:
				visioType = 30;
				break;
			case 27:
				visioType = 29;
				break;
			case 28:
				visioType = 28;
				break;
			case 29:
				visioType = 43;
				break;
			case 30:
				visioType = 39;
				break;
			case 31:
				visioType = 40;
				break;
			default:
				visioType = 14;
				break;
		}
		return visioType;
	}

	/**
	 * Inclusive at both ends.
	 */
	private static boolean inRange(double value, double min, double max) {
		return ((value <= max) && (value >= min));
	}

	/**
	 * Buckets an arrow size into size codes 0 to 6. The size is divided by a base length that
	 * depends on the arrow type, then by the layout scale. The result is checked against
	 * overlapping ranges from 0.25 to 3.25 with a 0.1 tolerance, and the first match wins.
	 * Example: default type, size 3 and scale 1 give 1.0, first inside 0.75 to 1.1, so code 3. A
	 * negative ratio matches no range and gives 6.
	 */
	private static int convertArrowSizeToVisioSize(int arrowType, double size, double scaleFloat) {
		double TOL = 0.1;
		double flScaleRatio;
		int visValue;
		double visArrowSizeVerySmall = 0.25;
		double visArrowSizeSmall = 0.5;
		double visArrowSizeMedium = 0.75;
		double visArrowSizeLarge = 1.0;
		double visArrowSizeVeryLarge = 1.25;
		double visArrowSizeJumbo = 3.25;

		switch (arrowType) {
			case 7:
			case 8:
			case 10:
			case 11:
				flScaleRatio = size / 1.2;
				break;
			case 9:
			case 19:
			case 20:
				flScaleRatio = size / 1.5;
				break;
			case 16:
			case 18:
				flScaleRatio = size / 2.0;
				break;
			case 17:
				flScaleRatio = size / 1.65;
				break;
			default:
				flScaleRatio = size / 3.0;
				break;
		}
		flScaleRatio /= scaleFloat;
		if (inRange(flScaleRatio, 0.0, visArrowSizeVerySmall + TOL)) {
			visValue = 0;
		} else if (inRange(flScaleRatio, visArrowSizeVerySmall, visArrowSizeSmall + TOL)) {
			visValue = 1;
		} else if (inRange(flScaleRatio, visArrowSizeSmall, visArrowSizeMedium + TOL)) {
			visValue = 2;
		} else if (inRange(flScaleRatio, visArrowSizeMedium, visArrowSizeLarge + TOL)) {
			visValue = 3;
		} else if (inRange(flScaleRatio, visArrowSizeLarge, visArrowSizeVeryLarge + TOL)) {
			visValue = 4;
		} else if (inRange(flScaleRatio, visArrowSizeVeryLarge, visArrowSizeJumbo + TOL)) {
			visValue = 5;
		} else {
			visValue = 6;
		}

		return visValue;

	}

	/**
	 * Builds a Property section with one row per insert parameter, holding name, value and unit
	 * type. Attributes are single-quoted, so apostrophes become &apos;. Returns empty text for a
	 * null insert or an empty parameter list.
	 */
	private String getShapePropertySectionContent(PhxGraphicInsert gbx) {
		if (gbx == null || gbx.BlockParams.size() == 0) {
			return "";
		}
		PrimParam param;
		StringBuilder propertySection = new StringBuilder();
		String propertySectionBegin = "<Section N='Property'>";
		String propertySectionEnd = "</Section>";
		propertySection.append(propertySectionBegin);
		for (int i = 0; i < gbx.BlockParams.size(); i++) {
			param = gbx.BlockParams.get(i);
			String name = replaceApostropheWithEntity(param.getName());
			propertySection.append(String.format("    <Row N='%s'>", name));

			String strValue = replaceApostropheWithEntity(param.getValue());
			String valType = param.getVisioValueType();

			propertySection.append(String.format("        <Cell N='Value' V='%s' U='%s'/>", strValue, valType));
			propertySection.append("    </Row>");
		}
		propertySection.append(propertySectionEnd);
		return propertySection.toString();
	}

	/**
	 * Same rows as the insert version, for block parameters, adding the caption as Label, the
	 * dictionary joined with semicolons as Format, and the parameter type. Prompt, sort key and
	 * flag cells are written with constant values.
	 */
	private String getMasterPropertySectionContent(GraphicBlock block) {
		if (block == null || block.BlockParams.size() == 0) {
			return "";
		}
		PrimParam param;
		StringBuilder propertySection = new StringBuilder();
		String propertySectionBegin = "<Section N='Property'>";
		String propertySectionEnd = "</Section>";
		propertySection.append(propertySectionBegin);

		for (int i = 0; i < block.BlockParams.size(); i++) {
			param = block.BlockParams.get(i);
			String name = replaceApostropheWithEntity(param.getName());
			propertySection.append(String.format("    <Row N='%s'>", name));
			String strValue = replaceApostropheWithEntity(param.getValue());
			String valType = param.getVisioValueType();

			propertySection.append(String.format("        <Cell N='Value' V='%s' U='%s'/>", strValue, valType));

			//control prompt str
			propertySection.append("        <Cell N='Prompt' V=''/>");

			//control label
			String paramCaption = replaceApostropheWithEntity(param.getCaption());
			propertySection.append(String.format("        <Cell N='Label' V='%s'/>", paramCaption));

			String dictionary = replaceApostropheWithEntity(String.join(";", param.getDict()));
			propertySection.append(String.format("        <Cell N='Format' V='%s'/>", dictionary));

			//control SortKey str
			propertySection.append("        <Cell N='SortKey' V=''/>");

			//control Type str
			String strVisioParamType = param.getVisioParamType();
			propertySection.append(String.format("        <Cell N='Type' V='%s'/>", strVisioParamType));
			//control Invisible str
			propertySection.append("        <Cell N='Invisible' V='0'/>");
			//control Verify str
			propertySection.append("        <Cell N='Verify' V='0'/>");
			//control DataLinked str
			propertySection.append("        <Cell N='DataLinked' V='0'/>");
			//control LangID str
			propertySection.append("        <Cell N='LangID' V='ru-Ru'/>");
			//control Calendar str
			propertySection.append("        <Cell N='Calendar' V='0'/>");
			propertySection.append("    </Row>");
		}
		propertySection.append(propertySectionEnd);
		return propertySection.toString();
	}

	/**
	 * Property cells are written with single-quoted attributes, which is why apostrophes are
	 * replaced; the argument must not be null.
	 */
	public static String replaceApostropheWithEntity(String textWithApostrophe) {
		String apostrophe = "'";
		String entity = "&apos;";
		return textWithApostrophe.replace(apostrophe, entity);
	}

	/**
	 * Writes the member side of a container relationship. It applies when the graphic's
	 * ContainerID was recorded in the counting pass and that object has shape type 232. It then
	 * writes a Relationships formula that depends on the container's sheet, with 5 for list
	 * containers and 4 otherwise, and sets ObjType 1. Returns empty text in every other case.
	 */
	private String getShapeRelationshipContent(BaseGraphic gr) {
		if (gr == null || gr.ContainerID == 0 || !_relationshipHashTable.contains(gr.ContainerID)) {
			return "";
		}
		int shapeId = _relationshipHashTable.get(gr.ContainerID,-1);
		if (shapeId == -1) {
			return "";
		}
		SchemeObject obj = _scheme.getObjectSilent(gr.ContainerID);
		if (obj == null || obj.BG == null || obj.BG.shapeType() != 232) {
			return "";
		}

		StringBuilder result = new StringBuilder();
		if (((Container) obj.BG).AsList) {
			result.append(String.format("<Cell V=\"0\" N=\"Relationships\" F=\"SUM(DEPENDSON(5,Sheet.%d!SheetRef()))\"/>", shapeId));
		} else {
			result.append(String.format("<Cell V=\"0\" N=\"Relationships\" F=\"SUM(DEPENDSON(4,Sheet.%d!SheetRef()))\"/>", shapeId));
		}
		result.append("<Cell V=\"1\" N=\"ObjType\"/>");
		return result.toString();

	}

	/**
	 * User section that marks a block as its container's heading and names the edge: 0 gives
	 * Right, 2 Bottom, 3 Top, and any other value Left.
	 */
	private String getContainerHeadingContent(byte headingEdge) {
		StringBuilder result = new StringBuilder();
		result.append("<Section N=\"User\">");
		result.append(" <Row N=\"msvStructureType\">");
		result.append("     <Cell V=\"Heading\" N=\"Value\" U=\"STR\"/>");
		result.append("     <Cell V=\"\" N=\"Prompt\"/>");
		result.append(" </Row>");
		result.append(" <Row N=\"msvSDContainerHeadingEdge\">");
		switch (headingEdge) {
			case 0:
				result.append("     <Cell V=\"Right\" N=\"Value\" U=\"STR\"/>");
				break;
			case 2:
				result.append("     <Cell V=\"Bottom\" N=\"Value\" U=\"STR\"/>");
				break;
			case 3:
				result.append("     <Cell V=\"Top\" N=\"Value\" U=\"STR\"/>");
				break;
			default:
				result.append("     <Cell V=\"Left\" N=\"Value\" U=\"STR\"/>");
				break;
		}
		result.append("     <Cell V=\"\" N=\"Prompt\"/>");
		result.append(" </Row>");
		result.append("</Section> ");
		return result.toString();
	}

	/**
	 * Begin and end arrow cells for a line, or nothing when the scheme turns arrows off. A line
	 * width of -1 means inherited: master writing uses the primitive's or insert's layer, override
	 * mode the insert's layer, and otherwise the line's own layer. Example: arrow size 4 with
	 * width 0.5 buckets size 3.
	 */
	private String getArrowsContent(Polyline polyline) {
		StringBuilder result = new StringBuilder();

		if (!_scheme.drawArrows) {
			return "";
		}
		// arrow size is reduced by the line width on both sides
		double xLineWidth;
		if (polyline.lWidth == -1) {
			if (_useMasterPart && _primBlock != null) {
				SchemeObject xObj = _scheme.layerById(_primBlock.LayerID);
				if (xObj == null) {
					xObj = _scheme.layerById(_curInsert.LayerID);
				}
				xLineWidth = ((PhxLayer) xObj.BG).lWidth;
			} else if (_usePageMasterDefMode && _curInsert != null) {
				xLineWidth = ((PhxLayer) _scheme.layerById(_curInsert.LayerID).BG).lWidth;
			} else {
				xLineWidth = ((PhxLayer) _scheme.layerById(polyline.LayerID).BG).lWidth;
			}
		} else {
			xLineWidth = polyline.lWidth;
		}
		if (polyline.StartVisArrowType != 0) {
			result.append(String.format("<Cell V=\"%d\" N=\"BeginArrow\"/>", convertArrowTypeToVisioType(polyline.StartVisArrowType)));
			result.append(String.format("<Cell V=\"%d\" N=\"BeginArrowSize\"/>", convertArrowSizeToVisioSize(polyline.StartVisArrowType, polyline.StartVisArrowSize - 2 * xLineWidth, _scaleFloat)));
		}
		if (polyline.EndVisArrowType != 0) {
			result.append(String.format("<Cell V=\"%d\" N=\"EndArrow\"/>", convertArrowTypeToVisioType(polyline.EndVisArrowType)));
			result.append(String.format("<Cell V=\"%d\" N=\"EndArrowSize\"/>", convertArrowSizeToVisioSize(polyline.EndVisArrowType, polyline.EndVisArrowSize - 2 * xLineWidth, _scaleFloat)));
		}
		return result.toString();
	}

	/**
	 * Makes sure the connector master exists and is referenced by the current page. On first use
	 * it registers masters.xml if no master did so yet, and adds masterN.xml from the connector
	 * template with its content type, rels entry and Master element. It then stores the entry
	 * under -1000.0. The master ID and relationship ID both equal the master count after adding,
	 * so the first master gets 1.
	 */
	private void prepareDynamicLineMaster() {
		StringBuilder xRelationshipMasterTemplate = new StringBuilder();
		xRelationshipMasterTemplate.append("<Relationship Id=\"rId%d\" Type=\"http://schemas.microsoft.com/visio/2010/relationships/master\" Target=\"%s\"/>");
		StringBuilder xContentTypeMastersPartTemplate = new StringBuilder();
		xContentTypeMastersPartTemplate.append("<Override ContentType=\"application/vnd.ms-visio.masters+xml\" PartName=\"/visio/masters/masters.xml\"/>");
		StringBuilder xVisioRelsDocumentXmlRelsMasterPartTemplate = new StringBuilder();
		xVisioRelsDocumentXmlRelsMasterPartTemplate.append("<Relationship Id=\"rId4\" Type=\"http://schemas.microsoft.com/visio/2010/relationships/masters\" Target=\"masters/masters.xml\"/>");

		// the dynamic line master is stored under the key -1000.0
		MasterHashEntry xMasterHashEntry = _hashTable.get(-1000.0);
		// Created once per document; later calls only add the page reference.
		if (xMasterHashEntry == null) {
			if (_masterList.isEmpty() && !_useContentTypeMaster) {
				_contentTypeMastersPart.append(xContentTypeMastersPartTemplate);
				_visioRelsDocumentXmlRelsMastersPart.append(xVisioRelsDocumentXmlRelsMasterPartTemplate);
				_useContentTypeMaster = true;
			}
			VSDXItem xFileStream = addVsdxItem(_masterList, "master", ".xml");
			xFileStream._bytes = String.format(_visioMastersMasterTemplate.toString(), getVisioMastersDynamicLineMasterTemplate()).getBytes(StandardCharsets.UTF_8);
			_contentTypeMastersPart.append(String.format("<Override ContentType=\"application/vnd.ms-visio.master+xml\" PartName=\"/visio/masters/%s\"/>", xFileStream._name));
			int xRelIndex = 0 + _masterList.size();

			_visioMastersRelsMastersXmlRelsPart.append(String.format(xRelationshipMasterTemplate.toString(), xRelIndex, xFileStream._name));
			_visioMastersMastersPart.append(getDynamicLineMastersXmlContent(xRelIndex));

			xMasterHashEntry = new MasterHashEntry(_masterList.size(), 0, xRelIndex, xFileStream._name);
			_hashTable.put(-1000.0, xMasterHashEntry);
		}
		// The page rels get the master relationship once per page, guarded by _used.
		if (!xMasterHashEntry._used) {
			_visioPagesRelsPage1XmlRelsPart.append(String.format(xRelationshipMasterTemplate.toString(), xMasterHashEntry._relIndex, xMasterHashEntry._targetName));
			xMasterHashEntry._used = true;
		}
	}

    /*
     * Получение данных для мастера
     */
    private String getBackgroundMastersXmlContent() {
        // Master element for a background master; its slots are, in order, the master ID, page
        // width, page height and relationship ID.
        StringBuilder template = new StringBuilder();
        template.append("<Master ID=\"%d\"")
            .append(" NameU=\"Solid\"")
            .append(" IsCustomNameU=\"1\"")
            .append(" Name=\"Сплошная\"") //На eng - Solid
            .append(" IsCustomName=\"1\"")
            .append(" Prompt=\"\"")
            .append(" AlignName=\"2\"")
            .append(" MatchByName=\"0\"")
            .append(" UniqueID=\"{287A81FF-0004-0000-8E40-00608CF305B2}\"")
            .append(" BaseID=\"{12601577-7147-4053-8C53-D52D1119ADEA}\"")
            .append(" PatternFlags=\"0\"")
            .append(" Hidden=\"0\"")
            .append(" MasterType=\"34\">")
            .append("   <PageSheet TextStyle=\"0\" FillStyle=\"0\" LineStyle=\"0\">")
            .append("       <Cell V=\"%s\" N=\"PageWidth\" U=\"MM\"/>")
            .append("       <Cell V=\"%s\" N=\"PageHeight\" U=\"MM\"/>")
            .append("       <Section N=\"Layer\">")
            .append("           <Row IX=\"0\">")
            .append("               <Cell N=\"Name\" V=\"\"/>")
            .append("               <Cell N=\"Color\" V=\"255\"/>")
            .append("               <Cell N=\"Status\" V=\"2\"/>")
            .append("               <Cell N=\"Visible\" V=\"0\"/>")
            .append("               <Cell N=\"Print\" V=\"0\"/>")
            .append("               <Cell N=\"Active\" V=\"0\"/>")
            .append("               <Cell N=\"Lock\" V=\"0\"/>")
            .append("               <Cell N=\"Snap\" V=\"0\"/>")
            .append("               <Cell N=\"Glue\" V=\"0\"/>")
            .append("               <Cell N=\"NameUniv\" V=\"\"/>")
            .append("               <Cell N=\"ColorTrans\" V=\"0\" F=\"No Formula\"/>")
            .append("           </Row>")
            .append("       </Section>")
            .append("       <Section N=\"User\">")
            .append("           <Row N=\"msvSDContainerExcludedCategories\">")
            .append("               <Cell N=\"Value\" V=\"DoNotContain\" U=\"STR\"/>")
            .append("               <Cell N=\"Prompt\" V=\"\"/>")
            .append("           </Row>")
            .append("       </Section>")
            .append("   </PageSheet>")
            .append("   <Rel r:id=\"rId%d\"/>")
            .append("</Master>");

        return template.toString();
    }

    /**
     * Connector master element; the relationship index fills both the master ID and the rId.
     */
    private String getDynamicLineMastersXmlContent(int relIdx) {
        StringBuilder template = new StringBuilder();
        template.append("<Master ID=\"%d\"")
            .append(" NameU=\"Dynamic connector\"") //Dynamic connector
            .append(" IsCustomNameU=\"1\"")
            .append(" Name=\"Динамическая соединительная линия\"") //Динамическая соединительная линия
            .append(" IsCustomName=\"1\"")
            .append(" Prompt=\"T\"")
            .append(" AlignName=\"2\"")
            .append(" MatchByName=\"1\"")
            .append(" UniqueID=\"{002A9118-0000-0000-8E40-00608CF305B2}\"")
            .append(" BaseID=\"{F7290A45-E3AD-11D2-AE4F-006008C9F5A9}\"")
            .append(" PatternFlags=\"0\"")
            .append(" Hidden=\"0\"")
            .append(" MasterType=\"541\">")
            .append("   <PageSheet TextStyle=\"0\" FillStyle=\"0\" LineStyle=\"0\">")
            .append("       <Cell V=\"2\" N=\"PageWidth\"/>")
            .append("       <Cell V=\"1\" N=\"PageHeight\"/>")
            .append("       <Cell V=\"1\" N=\"PageScale\"/>")
            .append("       <Cell V=\"1\" N=\"DrawingScale\"/>")
            .append("       <Section N=\"Layer\">")
            .append("           <Row IX=\"0\">")
            .append("               <Cell N=\"Name\" V=\"Соединительная линия\"/>")
            .append("               <Cell V=\"255\" N=\"Color\"/>")
            .append("               <Cell V=\"0\" N=\"Status\"/>")
            .append("               <Cell V=\"1\" N=\"Visible\"/>")
            .append("               <Cell V=\"1\" N=\"Print\"/>")
            .append("               <Cell V=\"0\" N=\"Active\"/>")
            .append("               <Cell V=\"0\" N=\"Lock\"/>")
            .append("               <Cell V=\"1\" N=\"Snap\"/>")
            .append("               <Cell V=\"1\" N=\"Glue\"/>")
            .append("               <Cell N=\"NameUniv\" V=\"Connector\"/>")
            .append("               <Cell V=\"0\" N=\"ColorTrans\"/>")
            .append("           </Row>")
            .append("       </Section>")
            .append("   </PageSheet>")
            .append("   <Rel r:id=\"rId%d\"/>")
            .append("</Master>");

        return String.format(template.toString(), relIdx, relIdx);
    }

    /**
     * Вычисление секции Connections и ConnectionPoints для фигуры
     * @param shape фигура для которой вычисляем
     * @param shapeId внутренний идентификатор фигуры (при -1 берется счетчик фигур)
     * @return возвращает true если фигура привязана к ранее найденной точке соединения
     */
    private boolean getConnPointDef(BaseGraphic shape, int shapeId) {
        // Cleared first, so a shape that returns early never inherits Begin and End cells from the
        // shape examined before it.
        _beginXYEndXYDef = "";

        // если это внутренний кадр блока.. выходим
        if (shape.ParentGB instanceof GraphicBlock && !(shape.ParentGB instanceof PhxLayer))
            return false;

        // если это компонент мастера
        if (_useMasterPart)
            return false;

        // нет точек соединения - выходим
        if (shape.GluePoints == null && shape.DynamicGluePoint == null)
            return false;
        // The dynamic glue point, when present, is handled as one extra point after the regular
        // ones.
        int count = (shape.GluePoints == null) ? 0 : shape.GluePoints.size();
        if (count == 0 && shape.DynamicGluePoint == null)
            return false;

        // Shape types 210 and 212 are treated as lines: their points are used even without a join
        // ID, so that free ends get coordinates.
        boolean isLine = ((shape.shapeType() == 210) || shape.shapeType() == 212);

        // порядковый номер фигуры
        if (shapeId == -1)
            shapeId = _shapeCount;

        // снимем вращение
        double angle = (shape.TransProps == null) ? 0 : shape.TransProps.Angle;
        // The Angle cell carries rotation, so it is left out of the transform and restored after
        // the loop.
        if (angle != 0.0)
            shape.TransProps.Angle = 0.0; // восстановим ниже

        // матрица трансформации для точек измеряемых в мм.
        AffineTransform xMatrix = SchemeEngine.GenTransform(shape);

        boolean isBegin = false;
        boolean isEnd = false;

        ConnPointHashEntry xConnHashEntry = null;
        ConnPointHashEntry xConnHashEntry2 = null;

        // свободные линии
        boolean isFreeLineBegin = false;

        // работаем
        String buf1 = null, buf2 = null, buf3 = null, buf4 = null, buf5 = null, buf6 = null;
        String connStr1 = null, connStr2 = null;

        double[] gpss = new double[2];
        double[] gpts;
        double x, y;
        int connId = 1;
        // Each point is transformed, turned into inches with Y negated, and looked up by join ID.
        // An unknown join ID registers this shape as the target. A known one glues this shape to
        // it: the first match is the begin, the second the end.
        for (int i = 0; i <= count; i++) {
            BaseGraphic.GluePoint xGP = null;
            if (i < count && shape.GluePoints != null)
                xGP = shape.GluePoints.get(i);
            else if (i == count && shape.DynamicGluePoint != null)
                xGP = shape.DynamicGluePoint;
            if (xGP != null && (xGP.joinId != 0.0 || isLine)) {
                gpss[0] = xGP.ptX;
                gpss[1] = xGP.ptY;
                gpts = SchemeEngine.MulPointsTM(xMatrix, gpss);
                x = mmToInch(gpts[0]);       // переводим в КООРДИНАТЫ visio: дюймы и оси -x;y
                y = -mmToInch(gpts[1]);
                xConnHashEntry = _connHashTable.get(xGP.joinId);
                // точки привязки не было
                if (xConnHashEntry == null) {
                    // добавим точку в хэш - если есть к чему прилепить
                    if (xGP.joinId != 0.0) {
                        // Connection numbers are 1-based: the glue point at position i becomes
                        // connection i + 1.
                        xConnHashEntry = new ConnPointHashEntry(shapeId, i + 1);
                        _connHashTable.put(xGP.joinId, xConnHashEntry);
                    }
                    // свободные концы - если это линия конвертим в обычную линию
                    if (isLine) {
                        if (!isFreeLineBegin) {
                            double beginX = x;
                            double beginY = y;
                            // <Cell V="" N="BeginX"/>
                            buf1 = String.format("<Cell V=\"%s\" N=\"BeginX\"/>", getTrueFloatValStr(beginX));
                            // <Cell V="" N="BeginY"/>
                            buf2 = String.format("<Cell V=\"%s\" N=\"BeginY\"/>", getTrueFloatValStr(beginY));
                            isFreeLineBegin = true;
                        } else {
                            double endX = x;
                            double endY = y;
                            // <Cell V="" N="EndX"/>
                            buf3 = String.format("<Cell V=\"%s\" N=\"EndX\"/>", getTrueFloatValStr(endX));
                            // <Cell V="" N="EndY"/>
                            buf4 = String.format("<Cell V=\"%s\" N=\"EndY\"/>", getTrueFloatValStr(endY));
                        }
                    }
                } else {
                    // точка привязки уже есть - соединяем
                    xConnHashEntry2 = xConnHashEntry;
                    // connId remembers the connection number of the last glued point on this
                    // shape; the pin formula uses it.
                    connId = i + 1;
                    // ToPart is 100 plus the zero-based connection row, so connection 3 gives
                    // ToPart 102.
                    if (!isBegin) {
                        double beginX = x;
                        double beginY = y;
                        // <Cell V="" N="BeginX"/>
                        if (isLine)
                            buf1 = String.format("<Cell V=\"%s\" N=\"BeginX\" F=\"_WALKGLUE(BegTrigger,EndTrigger,WalkPreference)\"/>", getTrueFloatValStr(beginX));
                        else
                            buf1 = String.format("<Cell V=\"%s\" N=\"BeginX\" F=\"PAR(PNT(Sheet.%d!Connections.X%d,Sheet.%d!Connections.Y%d))\"/>",
                                    getTrueFloatValStr(beginX), xConnHashEntry2._shapeId, xConnHashEntry2._connectionId, xConnHashEntry2._shapeId, xConnHashEntry2._connectionId);
                        // <Cell V="" N="BeginY"/>
                        if (isLine)
                            buf2 = String.format("<Cell V=\"%s\" N=\"BeginY\" F=\"_WALKGLUE(BegTrigger,EndTrigger,WalkPreference)\"/>", getTrueFloatValStr(beginY));
                        else
                            buf2 = String.format("<Cell V=\"%s\" N=\"BeginY\" F=\"PAR(PNT(Sheet.%d!Connections.X%d,Sheet.%d!Connections.Y%d))\"/>",
                                    getTrueFloatValStr(beginY), xConnHashEntry2._shapeId, xConnHashEntry2._connectionId, xConnHashEntry2._shapeId, xConnHashEntry2._connectionId);
                        // <Cell V="2" N="BegTrigger" F="_XFTRIGGER(Sheet.nn!EventXFMod)"/> nn - номер фигуры
                        buf5 = String.format("<Cell V=\"2\" N=\"BegTrigger\" F=\"_XFTRIGGER(Sheet.%d!EventXFMod)\"/>", xConnHashEntry2._shapeId);
                        // <Connects>
                        connStr1 = String.format("<Connect ToPart=\"%d\" ToCell=\"Connections.X%d\" ToSheet=\"%d\" FromPart=\"9\" FromCell=\"BeginX\" FromSheet=\"%d\"/>",
                                100 + xConnHashEntry2._connectionId - 1, xConnHashEntry2._connectionId, xConnHashEntry2._shapeId, shapeId);
                        isBegin = true;
                    } else {
                        double endX = x;
                        double endY = y;
                        // <Cell V="" N="EndX"/>
                        if (isLine)
                            buf3 = String.format("<Cell V=\"%s\" N=\"EndX\" F=\"_WALKGLUE(EndTrigger,BegTrigger,WalkPreference)\"/>", getTrueFloatValStr(endX));
                        else
                            buf3 = String.format("<Cell V=\"%s\" N=\"EndX\" F=\"PAR(PNT(Sheet.%d!Connections.X%d,Sheet.%d!Connections.Y%d))\"/>",
                                    getTrueFloatValStr(endX), xConnHashEntry2._shapeId, xConnHashEntry2._connectionId, xConnHashEntry2._shapeId, xConnHashEntry2._connectionId);
                        // <Cell V="" N="EndY"/>
                        if (isLine)
                            buf4 = String.format("<Cell V=\"%s\" N=\"EndY\" F=\"_WALKGLUE(EndTrigger,BegTrigger,WalkPreference)\"/>", getTrueFloatValStr(endY));
                        else
                            buf4 = String.format("<Cell V=\"%s\" N=\"EndY\" F=\"PAR(PNT(Sheet.%d!Connections.X%d,Sheet.%d!Connections.Y%d))\"/>",
                                    getTrueFloatValStr(endY), xConnHashEntry2._shapeId, xConnHashEntry2._connectionId, xConnHashEntry2._shapeId, xConnHashEntry2._connectionId);
                        // <Cell V="2" N="EndTrigger" F="_XFTRIGGER(Sheet.nn!EventXFMod)"/> nn - номер фигуры
                        buf6 = String.format("<Cell V=\"2\" N=\"EndTrigger\" F=\"_XFTRIGGER(Sheet.%d!EventXFMod)\"/>", xConnHashEntry2._shapeId);
                        // <Connects>
                        connStr2 = String.format("<Connect ToPart=\"%d\" ToCell=\"Connections.X%d\" ToSheet=\"%d\" FromPart=\"12\" FromCell=\"EndX\" FromSheet=\"%d\"/>",
                                100 + xConnHashEntry2._connectionId - 1, xConnHashEntry2._connectionId, xConnHashEntry2._shapeId, shapeId);
                        isEnd = true;
                    }
                }
            }
        }

        // вернем угол вращения
        if (angle != 0.0)
            shape.TransProps.Angle = angle;

        // нет соединений - делаем обычную линию (только для линий)
        if (xConnHashEntry2 == null) {
            // Nothing glued: lines still become connector-master lines with literal Begin and End
            // values, while other shapes get no extra cells.
            if (isLine) {
                prepareDynamicLineMaster();
                _isDynamicLine = true;
                StringBuilder buff = new StringBuilder();
                buff.append(buf1).append(buf2).append(buf3).append(buf4);
                _beginXYEndXYDef = buff.toString();
            }
            return false;
        }

        // From here at least one point is glued. The defaults are cleared, then either connector
        // cells or pin-following formulas are produced.
        _pinXStrDef = "";
        _pinYStrDef = "";
        _widthStrDef = "";

        // у линии соединены оба конца - делаем соединительную линию
        if (isLine && isBegin && isEnd) {
            // если мастера нет подготовим
            prepareDynamicLineMaster();

            _isDynamicLine = true;

            // зафиксировано соединение
            _isConnection = true;

            // добавление в секцию
            _connectionsPart.append(connStr1);
            _connectionsPart.append(connStr2);

            StringBuilder buff = new StringBuilder();
            buff.append(buf1).append(buf2).append(buf3).append(buf4).append(buf5).append(buf6);
            Polyline poly = (Polyline)shape;
            // Connector views 2 and 3, and lines of type 212, get ConFixedCode 3 with route style
            // 1. Other connectors get ConFixedCode 0 with route style 16.
            if (poly.ConnectorView == 2 || poly.ConnectorView == 3) {
                buff.append("<Cell V=\"3\" N=\"ConFixedCode\"/>");
                buff.append("<Cell V=\"1\" N=\"ShapeRouteStyle\"/>");
                buff.append("<Cell V=\"1\" N=\"ConLineRouteExt\"/>");
            }
            else {
                if (shape.shapeType() == 212) {
                    buff.append("<Cell V=\"3\" N=\"ConFixedCode\"/>");
                    buff.append("<Cell V=\"1\" N=\"ShapeRouteStyle\"/>");
                    buff.append("<Cell V=\"2\" N=\"ConLineRouteExt\"/>");
                }
                else {
                    buff.append("<Cell V=\"0\" N=\"ConFixedCode\"/>");
                    buff.append("<Cell V=\"16\" N=\"ShapeRouteStyle\"/>");
                    buff.append("<Cell V=\"1\" N=\"ConLineRouteExt\"/>");
                }
            }

            _beginXYEndXYDef = buff.toString();

            // A connector's Width and Height follow its end points, so moving a glued shape
            // resizes it.
            _widthStrDef = " F=\"GUARD(EndX-BeginX)\"";
            _heightStrDef = " F=\"GUARD(EndY-BeginY)\"";
        } else {

            // инициализируем формулы привязочной точки:
            // положение фигуры вычисляется от точки соединения, к которой она привязана
            StringBuilder xFBuilder = new StringBuilder();
            // The pin formula takes the target connection point, subtracts this shape's own
            // connection offset and adds LocPin. The shape is thereby placed so that its glued
            // connection sits on the target.
            xFBuilder.append(" F=\"");
            xFBuilder.append("PNT(");
            xFBuilder.append("PNTX(PAR(PNT(Sheet.%d!Connections.X%d, Sheet.%d!Connections.Y%d)))");
            xFBuilder.append(" - ");
            xFBuilder.append("PNTX(PAR(PNT(Connections.X%d, Connections.Y%d)))");
            xFBuilder.append(" + PNTX(PAR(PNT(LocPinX, LocPinY)))");
            xFBuilder.append(", ");
            xFBuilder.append("PNTY(PAR(PNT(Sheet.%d!Connections.X%d, Sheet.%d!Connections.Y%d)))");
            xFBuilder.append(" - ");
            xFBuilder.append("PNTY(PAR(PNT(Connections.X%d, Connections.Y%d)))");
            xFBuilder.append(" + PNTY(PAR(PNT(LocPinX, LocPinY)))");
            xFBuilder.append(")\"");

            /**
             * PNT(PNTX(PAR(PNT(Sheet.1!Connections.X2, Sheet.1!Connections.Y2))) - PNTX(PAR(PNT(Connections.X7, Connections.Y7))) + PNTX(PAR(PNT(LocPinX, LocPinY))),
             *     PNTY(PAR(PNT(Sheet.1!Connections.X2, Sheet.1!Connections.Y2))) - PNTY(PAR(PNT(Connections.X7, Connections.Y7))) + PNTY(PAR(PNT(LocPinX, LocPinY))))
             */

            String xF = String.format(xFBuilder.toString(),
                    xConnHashEntry2._shapeId, xConnHashEntry2._connectionId, xConnHashEntry2._shapeId, xConnHashEntry2._connectionId,
                    connId, connId, xConnHashEntry2._shapeId, xConnHashEntry2._connectionId, xConnHashEntry2._shapeId, xConnHashEntry2._connectionId,
                    connId, connId);

            _pinXStrDef = xF;
            _pinYStrDef = xF;
        }

        return true;
    }

    /**
     * Connection section with one row per glue point, the dynamic point last. Coordinates are
     * relative to the shape's lower-left corner: the point in inches plus LocPin minus Pin. Row IX
     * i is the connection numbered i + 1 in getConnPointDef. _isDynamicLine is read here, so
     * callers run fillShapeStyle first.
     */
    private String getGluePointsContent(BaseGraphic shape, double pinX, double pinY, double locPinX, double locPinY) {
        StringBuilder result = new StringBuilder();

        // если это внутренний кадр блока.. выходим
        if (shape.ParentGB instanceof GraphicBlock && !(shape.ParentGB instanceof PhxLayer))
            return result.toString();

        // нет точек соединения - выходим
        if (shape.GluePoints == null && shape.DynamicGluePoint == null)
            return result.toString();
        int count = (shape.GluePoints == null) ? 0 : shape.GluePoints.size();
        if (count == 0 && shape.DynamicGluePoint == null)
            return result.toString();

        // снимем вращение
        double angle = (shape.TransProps == null) ? 0 : shape.TransProps.Angle;
        if (angle != 0.0)
            shape.TransProps.Angle = 0.0; // восстановим ниже

        // матрица трансформации для точек измеряемых в мм.
        AffineTransform xMatrix = SchemeEngine.GenTransform(shape);
        double[] gpss = new double[2];
        double[] gpts;
        double x, y;

        result.append("<Section N=\"Connection\">");
        for (int i = 0; i <= count; i++) {
            BaseGraphic.GluePoint xGP = null;
            if (i < count && shape.GluePoints != null)
                xGP = shape.GluePoints.get(i);
            else if (i == count && shape.DynamicGluePoint != null)
                xGP = shape.DynamicGluePoint;
            if (xGP != null) {
                gpss[0] = xGP.ptX;
                gpss[1] = xGP.ptY;
                gpts = SchemeEngine.MulPointsTM(xMatrix, gpss);
                x = mmToInch(gpts[0]) + locPinX - pinX; // мили - в дюймы
                y = -mmToInch(gpts[1]) + locPinY - pinY; // за вычетом "местоположение штыря"

                String xXFStr = "";
                String xYFStr = "";
                // Unless the shape is a connector or has no positive LocPin, each coordinate gets
                // a formula as a fraction of Width or Height, taking LocPin as the centre.
                // Example: x 0.25 with LocPinX 0.5 gives Width*0.25.
                if (locPinX > BaseGraphic.FloatTolerance && locPinY > BaseGraphic.FloatTolerance && !_isDynamicLine) {
                    xXFStr = String.format(" F=\"Width*%s\"", getTrueFloatValStr(x / (locPinX + locPinX)));
                    xYFStr = String.format(" F=\"Height*%s\"", getTrueFloatValStr(y / (locPinY + locPinY)));
                }

                // <Row IX="0">
                //     <Cell N="X" V="0.002943030832588499" U="IN" F="(Width)*(0.5)" />
                //     <Cell N="Y" V="0.2527760885957582" U="IN" F="(Height)*(1)" />
                // </Row>

                result.append(String.format(getGPTemplate(), i, getTrueFloatValStr(x), xXFStr, getTrueFloatValStr(y), xYFStr));
            }
        }

        // вернем угол вращения
        if (angle != 0.0)
            shape.TransProps.Angle = angle;

        result.append("</Section>");
        return result.toString();
    }

    /**
     * Writes any point-based shape; points arrive in millimetres with Y already pointing up.
     * fillShapeStyle runs first because it also resolves glue, which decides whether the shape is
     * a connector. In insert override mode only a MasterShape record with style and gradient is
     * written, the geometry coming from the master. Otherwise the shape record, text, gradient,
     * relationship and custom cells are written. Then come one Geometry section per point group,
     * Bézier rows for splines, or a line-jump path, and finally the embedded text.
     */
    private void writeAsPolygon(BaseShape shape, double[] pts, int[] counts, int parentId, double parentWidth, double parentHeight, double parentWidthCoeff, double parentHeightCoeff, double orgAngle) {
        int xLayerIndex = this.getLayerIndex(shape);
        ShapeStyle xShapeStyle = new ShapeStyle();
        this.fillShapeStyle(shape, xShapeStyle, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff, orgAngle, pts);
        // Lines are polylines that are neither regions nor polygons; they get arrows and line
        // gradients instead of fill gradients.
        boolean xIsLine = shape instanceof Polyline && !(shape instanceof Region) && !(shape instanceof Polygon);
        if (this._curInsert != null && this._usePageMasterDefMode) {
            this._pageMasterDef.append(String.format(this.getShapeMasterShapeBaseTemplate(), this._shapeCount, this._pageMasterDefID, xShapeStyle.pinX, xShapeStyle.pinXFStr, xShapeStyle.pinY, xShapeStyle.pinYFStr, xShapeStyle.width, xShapeStyle.widthFStr, xShapeStyle.height, xShapeStyle.heightFStr, xShapeStyle.locPinX, xShapeStyle.locPinXFStr, xShapeStyle.locPinY, xShapeStyle.locPinYFStr, xShapeStyle.color, xShapeStyle.bkColor, xShapeStyle.pColor, xShapeStyle.lineWeight, xShapeStyle.linePattern, xShapeStyle.lineCap, xShapeStyle.fillPattern, xShapeStyle.transparent, xShapeStyle.transparentBorder));
            if (xShapeStyle.fillGradientEnabled.equalsIgnoreCase("1")) {
                if (xIsLine) {
                    this._pageMasterDef.append(String.format(this.getShapeLineGradientPartTemplate(), xShapeStyle.fillGradientDir, xShapeStyle.fillGradientAngle, xShapeStyle.colorRowIX0, xShapeStyle.colorRowIX1, xShapeStyle.stopPositionIX1, xShapeStyle.colorRowIX2));
                } else {
                    this._pageMasterDef.append(String.format(this.getShapeFillGradientPartTempalte(), xShapeStyle.fillGradientDir, xShapeStyle.fillGradientAngle, xShapeStyle.colorRowIX0, xShapeStyle.colorRowIX1, xShapeStyle.stopPositionIX1, xShapeStyle.colorRowIX2));
                }
            }
            this._pageMasterDef.append("</Shape>");
            return;
        }
        String xCustomTagsContent = "";
        if (xIsLine) {
            xCustomTagsContent = this.getArrowsContent((Polyline)shape);
        }
        xCustomTagsContent = xCustomTagsContent + this._beginXYEndXYDef + this.getGluePointsContent(shape, xShapeStyle.pinXN, xShapeStyle.pinYN, xShapeStyle.locPinXN, xShapeStyle.locPinYN);
        StringBuilder xCurrentPart = null;
        if (this._useMasterPart) {
            xCurrentPart = this._visioMastersMasterPart;
            xLayerIndex = 0;
        } else {
            xCurrentPart = this._visioPagesPage1Part;
        }
        // Connectors use the connector master stored under -1000.0 by prepareDynamicLineMaster.
        if (this._isDynamicLine) {
            // master entry used for dynamic connector lines
            MasterHashEntry xMasterHashEntry = this._hashTable.get(-1000.0);
            int xMasterID = xMasterHashEntry._masterId;
            xCurrentPart.append(String.format(this.getShapePageShapeDynamicLineTemplate(), this._shapeCount, xMasterID, xShapeStyle.pinX, xShapeStyle.pinXFStr, xShapeStyle.pinY, xShapeStyle.pinYFStr, xShapeStyle.width, xShapeStyle.widthFStr, xShapeStyle.height, xShapeStyle.heightFStr, xShapeStyle.locPinX, xShapeStyle.locPinXFStr, xShapeStyle.locPinY, xShapeStyle.locPinYFStr, xLayerIndex, xShapeStyle.color, xShapeStyle.bkColor, xShapeStyle.pColor, xShapeStyle.lineWeight, xShapeStyle.linePattern, xShapeStyle.lineCap, xShapeStyle.fillPattern, xShapeStyle.transparentBorder));
        } else {
            xCurrentPart.append(String.format(this.getShapePageShapeBaseTemplate(), this._shapeCount, xShapeStyle.pinX, xShapeStyle.pinXFStr, xShapeStyle.pinY, xShapeStyle.pinYFStr, xShapeStyle.width, xShapeStyle.widthFStr, xShapeStyle.height, xShapeStyle.heightFStr, xShapeStyle.locPinX, xShapeStyle.locPinXFStr, xShapeStyle.locPinY, xShapeStyle.locPinYFStr, xShapeStyle.angle, xLayerIndex, xShapeStyle.color, xShapeStyle.bkColor, xShapeStyle.pColor, xShapeStyle.lineWeight, xShapeStyle.linePattern, xShapeStyle.lineCap, xShapeStyle.fillPattern, xShapeStyle.transparent, xShapeStyle.transparentBorder));
        }
        // Inscribed text is written into this shape's own character cells. Other text becomes a
        // text block through writeTextShape.
        if (shape.emText()) {
            if (shape.EmbeddedText.Inscribe) {
                this.fillEmStyle(shape.EmbeddedText, xCurrentPart);
            } else {
                this.writeTextShape(shape, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
            }
        }
        if (xShapeStyle.fillGradientEnabled.equalsIgnoreCase("1")) {
            if (xIsLine) {
                xCurrentPart.append(String.format(this.getShapeLineGradientPartTemplate(), xShapeStyle.fillGradientDir, xShapeStyle.fillGradientAngle, xShapeStyle.colorRowIX0, xShapeStyle.colorRowIX1, xShapeStyle.stopPositionIX1, xShapeStyle.colorRowIX2));
            } else {
                xCurrentPart.append(String.format(this.getShapeFillGradientPartTempalte(), xShapeStyle.fillGradientDir, xShapeStyle.fillGradientAngle, xShapeStyle.colorRowIX0, xShapeStyle.colorRowIX1, xShapeStyle.stopPositionIX1, xShapeStyle.colorRowIX2));
            }
        }
        if (!this._useMasterPart) {
            xCurrentPart.append(this.getShapeRelationshipContent(shape));
        }
        xCurrentPart.append(xCustomTagsContent);
        // With fewer than two points the shape keeps its style but has no geometry.
        int pCount = pts != null ? pts.length / 2 : 0;
        if (pCount < 2) {
            xCurrentPart.append("</Shape>");
            this._isDynamicLine = false;
            return;
        }
        double xWidth = xShapeStyle.widthN;
        double xHeight = xShapeStyle.heightN;
        int sectCount = counts != null ? counts.length : 1;
        int vCount = pCount;
        int counter = 0;
        double mx = 0.0;
        double my = 0.0;
        int rowIndex = 1;
        boolean isDynamicLineWithJump = false;
        // A connector with more jump points than plain points is drawn with jump rows when the
        // page enables jumps and the points split into runs. Otherwise the plain path below is
        // used.
        if (this._isDynamicLine && shape instanceof Polyline) {
            Polyline polyline = (Polyline)shape;
            isDynamicLineWithJump = this._currentPage != null && this._currentPage.LineJumpEnable && polyline.PointsWithJump != null && polyline.Points != null && polyline.PointsWithJump != null && polyline.PointsWithJump.length > polyline.Points.length;
            if (isDynamicLineWithJump) {
                DoubleList points = new DoubleList(polyline.PointsWithJump.length);
                IntegerList segments = new IntegerList(3);
                if (this.getSegmentsWithJump(polyline, points, segments)) {
                    xCurrentPart.append(String.format(this.getShapePageShapeGeometryHeaderTemplate(), 0, xShapeStyle.noFill, this._isHidden ? 1 : 0));
                    double[] ptsJumps = points.toArray();
                    vCount = ptsJumps.length / 2;
                    int segmentIdx = 0;
                    int endSegment = segments.get(segmentIdx);
                    boolean isJump = false;
                    int rowIdx = 1;
                    // Runs alternate plain and jump, starting with plain, and endSegment marks
                    // where the current run ends. Example with runs 3, 2, 3: points 0 to 2 become
                    // lines, points 3 and 4 become one jump row, and points 5 to 7 become lines.
                    for (int i = 0; i < vCount; ++i) {
                        if (i >= endSegment) {
                            ++segmentIdx;
                            assert (segmentIdx >= 0 && segmentIdx < segments.size());
                            int cntSegment = segments.get(segmentIdx);
                            endSegment += cntSegment;
                            isJump = segmentIdx % 2 == 1;
                            if (isJump) {
                                String s = this.createJumpRow(xShapeStyle, this._currentPage.LineJumpType, ptsJumps, i, cntSegment, rowIdx, xWidth, xHeight, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
                                if (s != null && !s.isEmpty()) {
                                    xCurrentPart.append(s);
                                    ++rowIdx;
                                }
                                i += cntSegment - 1;
                                // After an arc jump, a point equal to the one that follows it is
                                // skipped so the path does not repeat it.
                                if (this._currentPage.LineJumpType != 1 || i + 1 >= vCount) continue;
                                int idx = i + i;
                                if (!SchemeUtils.isEqual(ptsJumps[idx], ptsJumps[idx + 2]) || !SchemeUtils.isEqual(ptsJumps[idx + 1], ptsJumps[idx + 3])) continue;
                                ++i;
                                continue;
                            }
                        }
                        if (isJump) continue;
                        int idx = i + i;
                        // Same mapping as the plain path: the point in inches, times the parent
                        // coefficient, plus half the parent size, moved so the shape's box starts
                        // at 0.
                        double x = -xShapeStyle.pinXN + xWidth / 2.0 - xShapeStyle.locPinXOffsetN + mmToInch(ptsJumps[idx]) * parentWidthCoeff + parentWidth / 2.0;
                        double y = -xShapeStyle.pinYN + xHeight / 2.0 + xShapeStyle.locPinYOffsetN + mmToInch(ptsJumps[idx + 1]) * parentHeightCoeff + parentHeight / 2.0;
                        if (i == 0) {
                            xCurrentPart.append(String.format("<Row T=\"MoveTo\" IX=\"%d\">", rowIdx++));
                        } else {
                            xCurrentPart.append(String.format("<Row T=\"LineTo\" IX=\"%d\">", rowIdx++));
                        }
                        xCurrentPart.append(String.format("<Cell N=\"X\" V=\"%s\"/>", this.getTrueFloatValStr(x))).append(String.format("<Cell N=\"Y\" V=\"%s\"/>", this.getTrueFloatValStr(y))).append("</Row>");
                    }
                    xCurrentPart.append("</Section>");
                    counter += vCount;
                } else {
                    isDynamicLineWithJump = false;
                }
            }
        }
        if (!isDynamicLineWithJump) {
            for (int i = 0; i < sectCount; ++i) {
                // With several groups, counts gives each group's size, cut to the points that
                // remain; with one group all points form one section.
                if (sectCount > 1) {
                    vCount = counter + counts[i] <= pCount ? counts[i] : pCount - counter;
                }
                xCurrentPart.append(String.format(this.getShapePageShapeGeometryHeaderTemplate(), i, xShapeStyle.noFill, this._isHidden ? 1 : 0));
                // A spline group must hold 3k + 1 points: the first is a move and each following
                // three are two control points and an end point. Example: 7 points give 2 Bézier
                // rows. Any other count writes an empty section.
                if (shape instanceof Spline) {
                    if (vCount > 0 && (vCount - 4) % 3 == 0) {
                        int ns = (vCount - 1) / 3;
                        for (int k = 0; k < ns; ++k) {
                            int i0 = 2 * (counter + k * 3);
                            int i1 = i0 + 2;
                            int i2 = i0 + 4;
                            int i3 = i0 + 6;
                            if (k == 0) {
                                double x = -xShapeStyle.pinXN + xWidth / 2.0 - xShapeStyle.locPinXOffsetN + mmToInch(pts[i0]) * parentWidthCoeff + parentWidth / 2.0;
                                double y = -xShapeStyle.pinYN + xHeight / 2.0 + xShapeStyle.locPinYOffsetN + mmToInch(pts[i0 + 1]) * parentHeightCoeff + parentHeight / 2.0;
                                xCurrentPart.append(String.format("<Row T=\"RelMoveTo\" IX=\"%d\">", rowIndex));
                                if (xWidth > 1.0E-5) {
                                    x /= xWidth;
                                }
                                if (xHeight > 1.0E-5) {
                                    y /= xHeight;
                                }
                                xCurrentPart.append(String.format("<Cell N=\"X\" V=\"%s\"/>", this.getTrueFloatValStr(x))).append(String.format("<Cell N=\"Y\" V=\"%s\"/>", this.getTrueFloatValStr(y))).append("</Row>");
                                ++rowIndex;
                            }
                            double A = -xShapeStyle.pinXN + xWidth / 2.0 - xShapeStyle.locPinXOffsetN + mmToInch(pts[i1]) * parentWidthCoeff + parentWidth / 2.0;
                            double B = -xShapeStyle.pinYN + xHeight / 2.0 + xShapeStyle.locPinYOffsetN + mmToInch(pts[i1 + 1]) * parentHeightCoeff + parentHeight / 2.0;
                            if (xWidth > 1.0E-5) {
                                A /= xWidth;
                            }
                            if (xHeight > 1.0E-5) {
                                B /= xHeight;
                            }
                            double C = -xShapeStyle.pinXN + xWidth / 2.0 - xShapeStyle.locPinXOffsetN + mmToInch(pts[i2]) * parentWidthCoeff + parentWidth / 2.0;
                            double D = -xShapeStyle.pinYN + xHeight / 2.0 + xShapeStyle.locPinYOffsetN + mmToInch(pts[i2 + 1]) * parentHeightCoeff + parentHeight / 2.0;
                            if (xWidth > 1.0E-5) {
                                C /= xWidth;
                            }
                            if (xHeight > 1.0E-5) {
                                D /= xHeight;
                            }
                            double x = -xShapeStyle.pinXN + xWidth / 2.0 - xShapeStyle.locPinXOffsetN + mmToInch(pts[i3]) * parentWidthCoeff + parentWidth / 2.0;
                            double y = -xShapeStyle.pinYN + xHeight / 2.0 + xShapeStyle.locPinYOffsetN + mmToInch(pts[i3 + 1]) * parentHeightCoeff + parentHeight / 2.0;
                            if (xWidth > 1.0E-5) {
                                x /= xWidth;
                            }
                            if (xHeight > 1.0E-5) {
                                y /= xHeight;
                            }
                            xCurrentPart.append(String.format("<Row T=\"RelCubBezTo\" IX=\"%d\">", rowIndex++));
                            xCurrentPart.append(String.format("<Cell N=\"X\" V=\"%s\"/>", this.getTrueFloatValStr(x))).append(String.format("<Cell N=\"Y\" V=\"%s\"/>", this.getTrueFloatValStr(y))).append(String.format("<Cell N=\"A\" V=\"%s\"/>", this.getTrueFloatValStr(A))).append(String.format("<Cell N=\"B\" V=\"%s\"/>", this.getTrueFloatValStr(B))).append(String.format("<Cell N=\"C\" V=\"%s\"/>", this.getTrueFloatValStr(C))).append(String.format("<Cell N=\"D\" V=\"%s\"/>", this.getTrueFloatValStr(D))).append("</Row>");
                        }
                    }
                } else {
                    // j runs one past the last point so filled shapes close back to their first
                    // point. Open shapes, with NoFill 1, skip that closing row.
                    for (int j = 0; j <= vCount; ++j) {
                        double x;
                        double y;
                        if (j == vCount && xShapeStyle.noFill.equalsIgnoreCase("1")) continue;
                        int idx = 2 * (counter + j);
                        if (j == vCount) {
                            // mx and my hold the group's first point, saved when j is 0.
                            x = -xShapeStyle.pinXN + xWidth / 2.0 - xShapeStyle.locPinXOffsetN + mmToInch(mx) * parentWidthCoeff + parentWidth / 2.0;
                            y = -xShapeStyle.pinYN + xHeight / 2.0 + xShapeStyle.locPinYOffsetN + mmToInch(my) * parentHeightCoeff + parentHeight / 2.0;
                        } else {
                            // Example: pin X 2 in, width 1 in, no offset, top level (coefficient
                            // 1, parent width 0), point at 2.5 in. Then x = -2 + 0.5 + 2.5 = 1.0,
                            // the right edge, and dividing by the width keeps 1 for a relative
                            // row.
                            x = -xShapeStyle.pinXN + xWidth / 2.0 - xShapeStyle.locPinXOffsetN + mmToInch(pts[idx]) * parentWidthCoeff + parentWidth / 2.0;
                            y = -xShapeStyle.pinYN + xHeight / 2.0 + xShapeStyle.locPinYOffsetN + mmToInch(pts[idx + 1]) * parentHeightCoeff + parentHeight / 2.0;
                        }
                        if (j == 0) {
                            mx = pts[2 * counter];
                            my = pts[2 * counter + 1];
                            // Ordinary shapes use relative rows scaled to Width and Height so they
                            // follow resizing; connectors use absolute positions.
                            if (!this._isDynamicLine) {
                                xCurrentPart.append(String.format("<Row T=\"RelMoveTo\" IX=\"%d\">", j + 1));
                            } else {
                                xCurrentPart.append(String.format("<Row T=\"MoveTo\" IX=\"%d\">", j + 1));
                            }
                        } else if (!this._isDynamicLine) {
                            xCurrentPart.append(String.format("<Row T=\"RelLineTo\" IX=\"%d\">", j + 1));
                        } else {
                            xCurrentPart.append(String.format("<Row T=\"LineTo\" IX=\"%d\">", j + 1));
                        }
                        // A box of width or height 1e-5 or less keeps absolute values instead of
                        // dividing by almost zero.
                        if (xWidth > 1.0E-5 && !this._isDynamicLine) {
                            x /= xWidth;
                        }
                        if (xHeight > 1.0E-5 && !this._isDynamicLine) {
                            y /= xHeight;
                        }
                        xCurrentPart.append(String.format("<Cell N=\"X\" V=\"%s\"/>", this.getTrueFloatValStr(x))).append(String.format("<Cell N=\"Y\" V=\"%s\"/>", this.getTrueFloatValStr(y))).append("</Row>");
                    }
                }
                xCurrentPart.append("</Section>");
                counter += vCount;
            }
        }
        if (shape.emText() && shape.EmbeddedText.Inscribe) {
            this.addEm(shape.EmbeddedText, xCurrentPart);
        }
        xCurrentPart.append("</Shape>");
        this._isDynamicLine = false;
    }

    /*Called for each JumpRow for polyline.*/
    private String createJumpRow(ShapeStyle style, int jumpType, double[] points, int startPoint, int cntPoint, int rowIdx,
                                 double width, double height, double parentWidth, double parentHeight, double parentWidthCoeff, double parentHeightCoeff) {
        // Builds the geometry row for one jump run, or returns null when the box has no width or
        // height. Style 0 is a gap that moves to the end, and style 1 is an arc bulging by half
        // the chord. Styles 2 to 8 are a PolylineTo whose A formula lists the intermediate points
        // as fractions of width and height; such a jump needs at least two points. The arc ends at
        // the point after the run, the other styles at its last point.
        if (height == 0 || width == 0) return null;

        int idx;
        double x, y;

        StringBuilder sb = new StringBuilder();
        StringBuilder func = new StringBuilder();
        switch (jumpType) {
            case 0:
                sb.append(String.format("<Row T=\"MoveTo\" IX=\"%d\">", rowIdx));
                break;
            case 1:
                sb.append(String.format("<Row T=\"ArcTo\" IX=\"%d\">", rowIdx));
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                sb.append(String.format("<Row T=\"PolylineTo\" IX=\"%d\">", rowIdx));
                func.append("POLYLINE(0, 0");
                if (cntPoint <= 1)
                    return null;
                for (int i = 0; i < cntPoint - 1; i++) {
                    idx = (startPoint + i) * 2;
                    x = -style.pinXN + width / 2.0 - style.locPinXOffsetN + mmToInch(points[idx]) * parentWidthCoeff + parentWidth / 2.0;
                    y = -style.pinYN + height / 2.0 + style.locPinYOffsetN + mmToInch(points[idx + 1]) * parentHeightCoeff + parentHeight / 2.0;
                    func.append(", ").append(getTrueFloatValStr(x / width)).append(", ").append(getTrueFloatValStr(y / height));
                }
                func.append(")");
                break;
        }

        idx = (jumpType == 1 ? (startPoint + cntPoint) : (startPoint + cntPoint - 1)) * 2;
        x = -style.pinXN + width / 2.0 - style.locPinXOffsetN + mmToInch(points[idx]) * parentWidthCoeff + parentWidth / 2.0;
        y = -style.pinYN + height / 2.0 + style.locPinYOffsetN + mmToInch(points[idx + 1]) * parentHeightCoeff + parentHeight / 2.0;
        sb.append(String.format("<Cell N=\"X\" V=\"%s\"/>", getTrueFloatValStr(x)))
                .append(String.format("<Cell N=\"Y\" V=\"%s\"/>", getTrueFloatValStr(y)));

        String strFunc = func.toString();
        if (!strFunc.isEmpty()) sb.append(String.format("<Cell N=\"A\" F=\"%s\"/>", strFunc));
        else if (jumpType == 1) {
            idx = (startPoint - 1) * 2;
            assert (idx >= 0 && idx < (points.length - 1));
            double x0 = -style.pinXN + width / 2.0 - style.locPinXOffsetN + mmToInch(points[idx]) * parentWidthCoeff + parentWidth / 2.0;
            double y0 = -style.pinYN + height / 2.0 + style.locPinYOffsetN + mmToInch(points[idx + 1]) * parentHeightCoeff + parentHeight / 2.0;
            double r = SchemeUtils.distance(x0, y0, x, y) / 2;
            // The bulge sign follows direction: negative when the start lies left of the end, or
            // directly below it. Example: start (0,0) and end (2,0) give a chord of 2 and A = -1.
            if (x0 < x) r = -r;
            else if (x0 == x && y0 < y) r = -r;
            sb.append(String.format("<Cell N=\"A\" V=\"%s\"/>", getTrueFloatValStr(r)));
        }

        sb.append("</Row>");
        return sb.toString();
    }

    /**
     * Splits a line's jump points into alternating plain and jump runs, with Y negated. Style 1
     * keeps the stored points and counts. Other styles compare the transformed plain points with
     * the jump points; the prefix up to and including the first difference is the first plain run.
     * The remaining points are added without consecutive duplicates and cut into jump runs of a
     * set length for the style, each followed by one plain point. Returns true only for three or
     * more runs.
     */
    private boolean getSegmentsWithJump(Polyline line, DoubleList points, IntegerList segments) {
        assert ((points != null));
        assert ((segments != null));
        assert ((line != null));
        points.clear();
        segments.clear();

        if (_currentPage == null || line.Points == null || line.PointsWithJump == null)
            return false;

        int idx;
        // Arc style: the stored points and their counts are used unchanged.
        if (_currentPage.LineJumpType == 1) {    // points with jumps are taken as they are
            idx = 0;
            while (idx < (line.PointsWithJump.length - 1)) {
                double x = line.PointsWithJump[idx++];
                double y = line.PointsWithJump[idx++];
                points.add(x);
                points.add(-y);
            }

            for (int v : line.PointsCounts)
                segments.add(v);

            return true;
        }
        int segmentAfterJumpLen = 1;
        int segmentJumpLen;
        switch (_currentPage.LineJumpType) {
            case 0:
                segmentJumpLen = 1;
                break;
            case 2:
                segmentJumpLen = 3;
                break;
            case 3:
                segmentJumpLen = 2;
                break;
            case 4:
                segmentJumpLen = 3;
                break;
            case 5:
                segmentJumpLen = 4;
                break;
            case 6:
                segmentJumpLen = 5;
                break;
            case 7:
                segmentJumpLen = 6;
                break;
            case 8:
                segmentJumpLen = 7;
                break;
            default:
                return false;
        }

        AffineTransform tm = SchemeEngine.GenTransform(line);
        double[] transformPoints = SchemeEngine.MulPointsTM(tm, line.Points);
        BaseGraphic.RealPoint p1 = new BaseGraphic.RealPoint();
        BaseGraphic.RealPoint p2 = new BaseGraphic.RealPoint();

        int i = 0, j = 0;
        int segmentLen = 0;
        // Walks both arrays in step until the first differing point, which still belongs to the
        // first run.
        while ((i < (transformPoints.length - 1)) && (j < (line.PointsWithJump.length - 1))) {
            p1.X = transformPoints[i++];
            p1.Y = transformPoints[i++];
            p2.X = line.PointsWithJump[j++];
            p2.Y = line.PointsWithJump[j++];
            segmentLen++;
            points.add(p2.X);
            points.add(-p2.Y);
            if (!SchemeUtils.isEqual(p1, p2, 1e-9))        // searching first different point for jump segment
                break;
        }

        // A line whose first point already differs cannot start with a plain run.
        if (segmentLen == 1)
            return false;

        segments.add(segmentLen);
        assert (points.size() == segmentLen + segmentLen);
        double lastX = p2.X, lastY = p2.Y;

        // Starts after the shared prefix and skips repeats of the last added point.
        idx = segmentLen + segmentLen;      // adding all intermediate points except duplicates
        while (idx < (line.PointsWithJump.length - 1)) {
            double x = line.PointsWithJump[idx++];
            double y = line.PointsWithJump[idx++];
            if (SchemeUtils.isEqual(lastX, x) && SchemeUtils.isEqual(lastY, y))
                continue;
            points.add(x);
            points.add(-y);
            lastX = x;
            lastY = y;
        }

        i = segmentLen;         // correcting segments structure
        int totalPoints = points.size() / 2;
        // Example: style 3 (jump length 2), a first run of 3 and 8 points. The loop adds 2 and 1
        // and stops at i = 6; the last run then becomes 8 - 6 + 1 = 3, giving runs 3, 2, 3.
        int max = totalPoints - segmentJumpLen - segmentAfterJumpLen;
        while (i <= max) {
            segments.add(segmentJumpLen);
            i += segmentJumpLen;
            segments.add(segmentAfterJumpLen);
            i += segmentAfterJumpLen;
        }

        // Points left after the last full pair are added to the final plain run.
        if (i < totalPoints)
            segments.set(segments.size() - 1, totalPoints - i + segmentAfterJumpLen);

        return (segments.size() > 2);
    }

    /**
     * Connector shape header: like the base template but with Master and without Angle, Flip and
     * ResizeMode, and with one trailing slot for line transparency. The Shape element is left open
     * for geometry.
     */
    private String getShapePageShapeDynamicLineTemplate() {
        StringBuilder template = new StringBuilder();
        template.append("<Shape ID=\"%d\" NameU=\"Dynamic connector\" Name=\"Динамическая соединительная линия\" Type=\"Shape\" Master=\"%d\">")
                .append("   <Cell N=\"PinX\" V=\"%s\"%s/>")
                .append("   <Cell N=\"PinY\" V=\"%s\"%s/>")
                .append("   <Cell N=\"Width\" V=\"%s\"%s/>")
                .append("   <Cell N=\"Height\" V=\"%s\"%s/>")
                .append("   <Cell N=\"LocPinX\" V=\"%s\"%s/>")
                .append("   <Cell N=\"LocPinY\" V=\"%s\"%s/>")
                .append("   <Cell N=\"LayerMember\" V=\"%d\"/>")
                .append("   <Cell N=\"FillForegnd\" V=\"%s\"/>")
                .append("   <Cell N=\"FillBkgnd\" V=\"%s\"/>")
                .append("   <Cell N=\"LineColor\" V=\"%s\"/>")
                .append("   <Cell N=\"LineWeight\" V=\"%s\" U=\"MM\"/>")
                .append("   <Cell N=\"LinePattern\" V=\"%s\"/>")
                .append("   <Cell N=\"LineCap\" V=\"%d\"/>")
                .append("   <Cell N=\"FillPattern\" V=\"%s\"/>")
                .append("   %s");

        return template.toString();
    }

    /**
     * Counting pass: only membership in a container is recorded. Writing pass: points are
     * transformed without rotation, which goes into the Angle cell, Y is flipped, and the angle is
     * put back after writing. The other point-based writers follow the same pattern.
     */
    private void writePolygon(Polygon polygon, int parentId, double parentWidth, double parentHeight, double parentWidthCoeff, double parentHeightCoeff) {
        if (_relationshipTestMode) {
            if (polygon.ContainerID != 0)
                _relationshipHashTable.put(polygon.ID, _shapeCount);
            return;
        }

        double[] points = polygon.Points;
        double angle = polygon.TransProps == null ? 0 : polygon.TransProps.Angle;
        if (angle != 0) polygon.TransProps.Angle = 0;

        double[] pts = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(polygon), points);
        for (int i = 1; i < pts.length; i += 2)
            pts[i] = -pts[i];

        writeAsPolygon(polygon, pts, polygon.Counts, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff, angle);

        if (angle != 0) polygon.TransProps.Angle = angle;
    }

    private void writeRegion(Region region, int parentId, double parentWidth, double parentHeight, double parentWidthCoeff, double parentHeightCoeff) {
        if (_relationshipTestMode) {
            if (region.ContainerID != 0)
                _relationshipHashTable.put(region.ID, _shapeCount);
            return;
        }

        // A region needs at least two points, that is more than two coordinates.
        if (region.Points == null || region.Points.length <= 2)
            return;

        double angle = region.TransProps == null ? 0 : region.TransProps.Angle;
        if (angle != 0) region.TransProps.Angle = 0;
        double[] pts = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(region), region.Points);
        for (int i = 1; i < pts.length; i += 2)
            pts[i] = -pts[i];

        writeAsPolygon(region, pts, region.Counts, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff, angle);

        if (angle != 0) region.TransProps.Angle = angle;
    }

    private void writeSpline(Spline spline, int parentId, double parentWidth, double parentHeight, double parentWidthCoeff, double parentHeightCoeff) {
        if (_relationshipTestMode) {
            if (spline.ContainerID != 0)
                _relationshipHashTable.put(spline.ID, _shapeCount);
            return;
        }

        double angle = spline.TransProps == null ? 0 : spline.TransProps.Angle;
        if (angle != 0) spline.TransProps.Angle = 0;

        double[] pts = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(spline), spline.Points);
        for (int i = 1; i < pts.length; i += 2)
            pts[i] = -pts[i];

        // Splines have no point groups; all points form one section.
        writeAsPolygon(spline, pts, null, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff, angle);

        if (angle != 0) spline.TransProps.Angle = angle;
    }

    private void writePolyline(Polyline polyline, int parentId, double parentWidth, double parentHeight, double parentWidthCoeff, double parentHeightCoeff) {
        if (_relationshipTestMode) {
            if (polyline.ContainerID != 0)
                _relationshipHashTable.put(polyline.ID, _shapeCount);
            return;
        }

        double[] points = polyline.Points;
        double angle = polyline.TransProps == null ? 0 : polyline.TransProps.Angle;
        if (angle != 0) polyline.TransProps.Angle = 0;

        double[] pts = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(polyline), points);
        for (int i = 1; i < pts.length; i += 2)
            pts[i] = -pts[i];

        writeAsPolygon(polyline, pts, null, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff, angle);

        if (angle != 0) polyline.TransProps.Angle = angle;
    }

    private void writePie(Pie pie, int parentId, double parentWidth, double parentHeight, double parentWidthCoeff, double parentHeightCoeff) {
        if (_relationshipTestMode) {
            if (pie.ContainerID != 0)
                _relationshipHashTable.put(pie.ID, _shapeCount);
            return;
        }

        byte pieType = pie.PieType;

        double sideX = Math.abs(pie.SideX);
        double sideY = Math.abs(pie.SideY);

        // The pie outline is generated from its sides with Slices + 1 steps, taking the negated
        // end and start angles in that order.
        double[] points = SchemeEngine.SidesToPie(sideX, sideY, pie.Slices + 1, pieType, -pie.EndAngle, -pie.StartAngle);
        double angle = pie.TransProps == null ? 0 : pie.TransProps.Angle;
        if (angle != 0) pie.TransProps.Angle = 0;

        double[] pts = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(pie), points);
        for (int i = 1; i < pts.length; i += 2)
            pts[i] = -pts[i];

        writeAsPolygon(pie, pts, null, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff, angle);

        if (angle != 0) pie.TransProps.Angle = angle;
    }

    /**
     * True for a scale other than 1, any skew, or a centre offset; an ellipse without transform
     * properties is written natively.
     */
    private boolean isNeedWriteEllipseAsPolygon(Ellipse ellipse) {
        double skewX = ellipse.TransProps == null ? 0 : ellipse.TransProps.SkewX;
        double skewY = ellipse.TransProps == null ? 0 : ellipse.TransProps.SkewY;
        double scaleX = ellipse.TransProps == null ? 1 : ellipse.TransProps.ScaleX;
        double scaleY = ellipse.TransProps == null ? 1 : ellipse.TransProps.ScaleY;
        double cx = ellipse.TransProps == null ? 0 : ellipse.TransProps.CenterX;
        double cy = ellipse.TransProps == null ? 0 : ellipse.TransProps.CenterY;
        return scaleX != 1 || scaleY != 1 || skewX != 0 || skewY != 0 || cx != 0 || cy != 0;
    }

    private void writeEllipse(Ellipse ellipse, int parentId, double parentWidth, double parentHeight, double parentWidthCoeff, double parentHeightCoeff) {
        if (_relationshipTestMode) {
            if (ellipse.ContainerID != 0)
                _relationshipHashTable.put(ellipse.ID, _shapeCount);
            return;
        }

        double[] points = SchemeEngine.SidesToEllipse(ellipse.SideX, ellipse.SideY, ellipse.Slices);
        double angle = ellipse.TransProps == null ? 0 : ellipse.TransProps.Angle;
        if (angle != 0) ellipse.TransProps.Angle = 0;

        double[] pts = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(ellipse), points);
        for (int i = 1; i < pts.length; i += 2)
            pts[i] = -pts[i];

        // Scaled, skewed or off-center ellipses are written as polygons instead of an Ellipse row.
        if (isNeedWriteEllipseAsPolygon(ellipse)) {
            writeAsPolygon(ellipse, pts, null, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff, angle);
            if (angle != 0) ellipse.TransProps.Angle = angle;
            return;
        }

        int xLayerIndex = getLayerIndex(ellipse);
        final ShapeStyle xShapeStyle = new ShapeStyle();

        fillShapeStyle(ellipse, xShapeStyle, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff, angle, null);

        // In override mode the ellipse record gets its own geometry section from
        // getEllipseGeomTemplate, with the same six values as the page form.
        if (_curInsert != null && _usePageMasterDefMode) {
            _pageMasterDef.append(String.format(getShapeMasterShapeBaseTemplate(),
                    _shapeCount, _pageMasterDefID, xShapeStyle.pinX, xShapeStyle.pinXFStr, xShapeStyle.pinY, xShapeStyle.pinYFStr,
                    xShapeStyle.width, xShapeStyle.widthFStr, xShapeStyle.height, xShapeStyle.heightFStr,
                    xShapeStyle.locPinX, xShapeStyle.locPinXFStr, xShapeStyle.locPinY, xShapeStyle.locPinYFStr,
                    xShapeStyle.color, xShapeStyle.bkColor, xShapeStyle.pColor, xShapeStyle.lineWeight,
                    xShapeStyle.linePattern, xShapeStyle.lineCap, xShapeStyle.fillPattern, xShapeStyle.transparent, xShapeStyle.transparentBorder));

            if (xShapeStyle.fillGradientEnabled.equalsIgnoreCase("1")) {
                _pageMasterDef.append(String.format(getShapeFillGradientPartTempalte(),
                        xShapeStyle.fillGradientDir, xShapeStyle.fillGradientAngle, xShapeStyle.colorRowIX0,
                        xShapeStyle.colorRowIX1, xShapeStyle.stopPositionIX1, xShapeStyle.colorRowIX2));
            }

            //---- Write Geometry section --
            _pageMasterDef.append(String.format(getEllipseGeomTemplate(),
                    xShapeStyle.locPinX, xShapeStyle.locPinY, xShapeStyle.width, xShapeStyle.locPinY,
                    xShapeStyle.locPinX, xShapeStyle.height
            ));
            _pageMasterDef.append("</Shape>");

            if (angle != 0) ellipse.TransProps.Angle = angle;
            return;
        }

        // Glue point rows use the pin and loc pin computed by fillShapeStyle.
        String xCustomTagsContent = _beginXYEndXYDef +
                getGluePointsContent(ellipse, xShapeStyle.pinXN, xShapeStyle.pinYN, xShapeStyle.locPinXN, xShapeStyle.locPinYN);

        StringBuilder xCurrentPart;
        if (_useMasterPart) {
            xCurrentPart = _visioMastersMasterPart;
            xLayerIndex = 0;
        } else {
            xCurrentPart = _visioPagesPage1Part;
        }

        xCurrentPart.append(String.format(getShapePageShapeBaseTemplate(),
                _shapeCount, xShapeStyle.pinX, xShapeStyle.pinXFStr, xShapeStyle.pinY, xShapeStyle.pinYFStr, xShapeStyle.width, xShapeStyle.widthFStr,
                xShapeStyle.height, xShapeStyle.heightFStr, xShapeStyle.locPinX, xShapeStyle.locPinXFStr, xShapeStyle.locPinY, xShapeStyle.locPinYFStr,
                xShapeStyle.angle, xLayerIndex, xShapeStyle.color, xShapeStyle.bkColor, xShapeStyle.pColor, xShapeStyle.lineWeight, xShapeStyle.linePattern,
                xShapeStyle.lineCap, xShapeStyle.fillPattern, xShapeStyle.transparent, xShapeStyle.transparentBorder));

        if (ellipse.emText()) {
            if (ellipse.EmbeddedText.Inscribe)
                fillEmStyle(ellipse.EmbeddedText, xCurrentPart);
            else
                writeTextShape(ellipse, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
        }


        if (xShapeStyle.fillGradientEnabled.equalsIgnoreCase("1")) {
            xCurrentPart.append(String.format(getShapeFillGradientPartTempalte(),
                    xShapeStyle.fillGradientDir, xShapeStyle.fillGradientAngle, xShapeStyle.colorRowIX0,
                    xShapeStyle.colorRowIX1, xShapeStyle.stopPositionIX1, xShapeStyle.colorRowIX2));
        }

        if (!_useMasterPart)
            xCurrentPart.append(getShapeRelationshipContent(ellipse));

        xCurrentPart.append(xCustomTagsContent);

        xCurrentPart.append(String.format(getShapePageShapeGeometryHeaderTemplate(), 0, xShapeStyle.noFill, _isHidden ? 1 : 0));

        // Ellipse row: the centre is at LocPin, A and B give a point on the right edge at
        // mid-height, and C and D a point on the top edge at mid-width, each with a Width or
        // Height formula.
        xCurrentPart.append("<Row T=\"Ellipse\" IX=\"1\">")
                .append(String.format("<Cell N=\"X\" V=\"%s\" F=\"Width*0.5\"/>", xShapeStyle.locPinX))
                .append(String.format("<Cell N=\"Y\" V=\"%s\" F=\"Height*0.5\"/>", xShapeStyle.locPinY))
                .append(String.format("<Cell N=\"A\" V=\"%s\" F=\"Width*1\" U=\"DL\"/>", xShapeStyle.width))
                .append(String.format("<Cell N=\"B\" V=\"%s\" F=\"Height*0.5\" U=\"DL\"/>", xShapeStyle.locPinY))
                .append(String.format("<Cell N=\"C\" V=\"%s\" F=\"Width*0.5\" U=\"DL\"/>", xShapeStyle.locPinX))
                .append(String.format("<Cell N=\"D\" V=\"%s\" F=\"Height*1\" U=\"DL\"/>", xShapeStyle.height));

        xCurrentPart.append("</Row>");
        xCurrentPart.append("</Section>");

        if (ellipse.emText() && ellipse.EmbeddedText.Inscribe)
            addEm(ellipse.EmbeddedText, xCurrentPart);

        xCurrentPart.append("</Shape>");

        if (angle != 0) ellipse.TransProps.Angle = angle;
    }

  /**
   * Horizontal alignment codes: 1 becomes 2, 2 becomes 1, 3 stays 3, and any other value becomes
   * 0.
   */
  private static byte getVisioHAlign(byte align) {
    switch (align) {
      case 1: 
        return 2;
      case 2: 
        return 1;
      case 3: 
        return 3;
      default: 
        return 0;
    }
  }

  /**
   * Vertical alignment codes: 1 becomes 2, 2 becomes 1, and any other value becomes 0.
   */
  private static int getVisioVAlign(int align) {
    switch (align) {
      case 1: 
        return 2;
      case 2: 
        return 1;
      default: 
        return 0;
    }
  }

  /**
   * Trims the name, removes every " Cyr" suffix and falls back to Arial for empty or "txt" names.
   * Example: "Times New Roman Cyr" gives "Times New Roman".
   */
  private static String repairFontName(String fontName) {
    String result = fontName.trim().replaceAll(" Cyr", "");
    if (result.length() == 0 || result.equalsIgnoreCase("txt"))
      result = "Arial";
    return result;
  }

  /**
   * Escapes text for element content and double-quoted attributes, and turns U+2028 line
   * separators into newlines. Text that Strings.isVoid reports as void becomes a single space.
   * Single quotes are left as they are.
   */
  private static String correctText(String text) {
    if (Strings.isVoid(text)) return " ";
    StringBuilder tmp = new StringBuilder();

    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '<': tmp.append("&lt;"); break;
        case '>': tmp.append("&gt;"); break;
        case '&': tmp.append("&amp;"); break;
        case '"': tmp.append("&quot;"); break;
        case (char) 0x2028:
          tmp.append('\n');
          break;
        default:
          tmp.append(c);
      }
    }
    return tmp.toString();
  }

  /**
   * Writes a text shape: the box from fillShapeStyle, margins, alignment, optional hidden,
   * text-background and double-click cells, and a rectangular outline. Then come tabs, character
   * rows, paragraph rows and the text. Plain paragraphs take one character row from the first line
   * and merge lines into paragraphs. Part-based paragraphs write one character row per text part.
   * Empty and symbol-font paragraphs write nothing, though their ID has already been used.
   */
  private void writeParagraph(Paragraph paragraph, int parentId, double parentWidth, double parentHeight, double parentWidthCoeff, double parentHeightCoeff) {
    // In relationship test mode only the shape id of a contained paragraph is recorded
    if (_relationshipTestMode) {
      if (paragraph.ContainerID != 0.0)
        _relationshipHashTable.put(paragraph.ID, _shapeCount);
      return;
    }

    // Text sizes are scaled by _schemeScale * 25.4, which is 1 at the default page scale of 1 /
    // 25.4; master contents always use 1.
    double xSchemeScale = _schemeScale * 25.4;
    if (_useMasterPart) xSchemeScale = 1.0;

    if ((paragraph.Lines == null) || (paragraph.Lines.isEmpty())) return;

      RectTextLine line = (RectTextLine) paragraph.Lines.get(0);
      if (line.FontName.equalsIgnoreCase("symbol")) return;

      int xLayerIndex = getLayerIndex(paragraph);
      ShapeStyle xShapeStyle = new ShapeStyle();

      // Without a font height, the size is estimated as two thirds of the first line's height per
      // line. Example: SideY 9 mm over 3 lines gives 2 mm, about 0.0787 inches.
      String xFontSize = getTrueFloatValStr(mmToInch((paragraph.lfHeight < 1e-12) ?
            2.0 * line.SideY / 3.0 / paragraph.Lines.size() : paragraph.lfHeight) * xSchemeScale);

      double angle = paragraph.TransProps == null ? 0.0 : paragraph.TransProps.Angle;
      fillShapeStyle(paragraph, xShapeStyle, parentId, parentWidth, parentHeight,
                     parentWidthCoeff, parentHeightCoeff, angle, null);

      // Without a background, both fill and outline are turned off.
      if (!paragraph.ShowBackground) {
        xShapeStyle.fillPattern = "0";
        xShapeStyle.linePattern = "0";
      }

      StringBuilder xCurrentPart;
      // Master writing, insert overrides and ordinary page shapes each append to their own buffer.
      if (_useMasterPart) {
        xCurrentPart = _visioMastersMasterPart;
        xLayerIndex = 0;
      } else if (_curInsert != null && _usePageMasterDefMode) {
        xCurrentPart = _pageMasterDef;
      } else {
        xCurrentPart = _visioPagesPage1Part;
      }

      xCurrentPart.append(String.format(getShapePageShapeBaseTemplate(),
          _shapeCount, xShapeStyle.pinX, xShapeStyle.pinXFStr, xShapeStyle.pinY,
          xShapeStyle.pinYFStr, xShapeStyle.width, xShapeStyle.widthFStr,
          xShapeStyle.height, xShapeStyle.heightFStr, xShapeStyle.locPinX,
          xShapeStyle.locPinXFStr, xShapeStyle.locPinY, xShapeStyle.locPinYFStr,
          xShapeStyle.angle, xLayerIndex, xShapeStyle.color, xShapeStyle.bkColor,
          xShapeStyle.pColor, xShapeStyle.lineWeight, xShapeStyle.linePattern,
          xShapeStyle.lineCap, xShapeStyle.fillPattern, xShapeStyle.transparent,
          xShapeStyle.transparentBorder));

      xCurrentPart.append(String.format(getMargnsTemplate(),
          getTrueFloatValStr(SchemeUtils.mmToInch(paragraph.LeftMargin) * xSchemeScale),
          getTrueFloatValStr(SchemeUtils.mmToInch(paragraph.RightMargin) * xSchemeScale),
          getTrueFloatValStr(SchemeUtils.mmToInch(paragraph.TopMargin) * xSchemeScale),
          getTrueFloatValStr(SchemeUtils.mmToInch(paragraph.BottomMargin) * xSchemeScale)));

      int visioVertAlign;
      if (!_useMasterPart) {
        // Inscribed auto-size attributes under a parent that is not a layer get no VerticalAlign;
        // text inside a container heading is forced to 1.
        if (!((paragraph instanceof Attribute) && ((Attribute) paragraph).Inscribe && (paragraph.AutoSize) &&
            (paragraph.ParentGB != null) && !SchemeObjectsTypes.ObjTypeIsLayer(paragraph.ParentGB.shapeType()))) {
          if (_currentHeadingId != 0.0) {
            visioVertAlign = 1;
          } else {
            visioVertAlign = getVisioVAlign(paragraph.VertAlign);
          }
          xCurrentPart.append(String.format("<Cell V=\"%d\" N=\"VerticalAlign\"/>", visioVertAlign));
        }

        xCurrentPart.append(getShapeRelationshipContent(paragraph));
      }
      if (_isHidden) {
        xCurrentPart.append("<Cell V=\"1\" N=\"HideText\"/>");
      }

      if (paragraph.isPart() && paragraph.isFontBgColorSetted && paragraph.fontBgColor != null) {
        xCurrentPart.append(String.format("<Cell N=\"TextBkgnd\" V=\"%s\"/>", getColorCode(paragraph.fontBgColor)));
      }

      // Texts inside a group on a page open the text window on double-click.
      if (!_useMasterPart && !_usePageMasterDefMode && parentId != 0) {
        xCurrentPart.append("<Cell V=\"0\" N=\"EventDblClick\" F=\"OPENTEXTWIN()\"/>");
      }
      if (xShapeStyle.fillGradientEnabled.equalsIgnoreCase("1") && paragraph.ShowBackground) {
        xCurrentPart.append(String.format(getShapeFillGradientPartTempalte(),
            xShapeStyle.fillGradientDir, xShapeStyle.fillGradientAngle, xShapeStyle.colorRowIX0,
            xShapeStyle.colorRowIX1, xShapeStyle.stopPositionIX1, xShapeStyle.colorRowIX2));
      }

      // Unit-square outline in relative coordinates, so the box follows Width and Height.
      xCurrentPart.append(String.format(getShapePageShapeGeometryHeaderTemplate(),
          0, xShapeStyle.noFill, _isHidden ? 1 : 0));
      xCurrentPart.append("<Row IX=\"1\" T=\"RelMoveTo\">").append(" <Cell V=\"0\" N=\"X\"/>").append(" <Cell V=\"0\" N=\"Y\"/>").append("</Row>");
      xCurrentPart.append("<Row IX=\"2\" T=\"RelLineTo\">").append(" <Cell V=\"1\" N=\"X\"/>").append(" <Cell V=\"0\" N=\"Y\"/>").append("</Row>");
      xCurrentPart.append("<Row IX=\"3\" T=\"RelLineTo\">").append(" <Cell V=\"1\" N=\"X\"/>").append(" <Cell V=\"1\" N=\"Y\"/>").append("</Row>");
      xCurrentPart.append("<Row IX=\"4\" T=\"RelLineTo\">").append(" <Cell V=\"0\" N=\"X\"/>").append(" <Cell V=\"1\" N=\"Y\"/>").append("</Row>");
      xCurrentPart.append("<Row IX=\"5\" T=\"RelLineTo\">").append(" <Cell V=\"0\" N=\"X\"/>").append(" <Cell V=\"0\" N=\"Y\"/>").append("</Row>");
      xCurrentPart.append("</Section>");

      if (!paragraph.isPart()) {
        String xFontName = repairFontName(line.FontName);
        Color fontColor = line.FontColor;
        String xFontColor = xShapeStyle.fontColor;

        // Font style bits 1, 2 and 4 are copied into Style, and bit 8 becomes Strikethru.
        int xBuffInt = 0;
        if ((line.FontStyle & 1) != 0)
          xBuffInt = xBuffInt | 1;
        if ((line.FontStyle & 2) != 0)
          xBuffInt = xBuffInt | 2;
        if ((line.FontStyle & 4) != 0)
          xBuffInt = xBuffInt | 4;
        String xFontStyle = String.valueOf(xBuffInt);

        String xFontStrikethru = "0";
        if ((line.FontStyle & 8) != 0)
          xFontStrikethru = "1";
        String xFontScale = getTrueFloatValStr(paragraph.WidthScale);

        xCurrentPart.append("<Section N=\"Tabs\"><Row IX=\"0\"/></Section>");

        xCurrentPart.append("<Section N=\"Character\">")
            .append(String.format(getAttribChrSectnTemplate(), 0, xFontName,
              xFontColor, getThemeGuard(fontColor), xFontStyle, xFontSize,
              xFontStrikethru, xFontScale, 0,
              getTrueFloatValStr(paragraph.TransparentText / 255.0)))
            .append("</Section>");
      } else {
        xCurrentPart.append("<Section N=\"Tabs\"><Row IX=\"0\">");
        xCurrentPart.append(String.format("<Cell N=\"Position0\" V=\"%s\"/><Cell N=\"Alignment0\" V=\"0\"/>",
          getTrueFloatValStr(mmToInch(paragraph.TabStopPosition) * xSchemeScale)));
        xCurrentPart.append("</Row></Section>");
      }

      xCurrentPart.append("<Section N=\"Paragraph\">");

      int counter = 0;
      int cnt = paragraph.Lines.size();
      RectTextLine rtl;
      // Paragraph rows are counted only for non-empty lines that start a new paragraph.
      for(int i = 0; i < cnt; i++) {
        rtl = (RectTextLine) paragraph.Lines.get(i);
        if (rtl.Text == null || rtl.Text.isEmpty()) continue;

        // A line in the same paragraph as the previous line gets no row of its own.
        if (i != 0) {
          RectTextLine rtl2 = (RectTextLine) paragraph.Lines.get(i-1);
          if (rtl.samePL(rtl2)) continue;
        }

        if (rtl.paragraphLine == null) {
          String sectRowIX = "<Row IX=\"%d\"><Cell V=\"-%s\" N=\"SpLine\"/><Cell V=\"%d\" N=\"HorzAlign\"/></Row>";
          xCurrentPart.append(String.format(
            sectRowIX, counter, getTrueFloatValStr(Math.abs(paragraph.LineSpacing)),
            getVisioHAlign(paragraph.Align)));
        } else {
          RectTextLine.ParagraphLine pLine = rtl.paragraphLine;
          String sectRowIX = "<Row IX=\"%d\"><Cell N=\"SpLine\" V=\"-%s\"/><Cell N=\"HorzAlign\" V=\"%d\"/><Cell N=\"IndFirst\" V=\"%s\"/><Cell N=\"IndLeft\" V=\"%s\"/><Cell N=\"IndRight\" V=\"%s\"/><Cell N=\"SpBefore\" V=\"%s\"/><Cell N=\"SpAfter\" V=\"%s\"/></Row>";

          xCurrentPart.append(String.format(sectRowIX, counter,
            getTrueFloatValStr(Math.abs(pLine.lineSpacing)), getVisioHAlign(pLine.align),
            getTrueFloatValStr(mmToInch(pLine.firstIndent) * xSchemeScale),
            getTrueFloatValStr(mmToInch(pLine.leftIndent) * xSchemeScale),
            getTrueFloatValStr(mmToInch(pLine.rightIndent) * xSchemeScale),
            getTrueFloatValStr(mmToInch(pLine.spaceBefore) * xSchemeScale),
            getTrueFloatValStr(mmToInch(pLine.spaceAfter) * xSchemeScale)));
        }
        counter++;
      }
      xCurrentPart.append("</Section>");

      counter = 0;
      RectTextLine.PartTextLine part;
      if (!paragraph.isPart()) {
        xCurrentPart.append("<Text>");
        StringBuilder xText = new StringBuilder("");

        // Lines accumulate into one paragraph run until a line with its own paragraph data starts
        // the next one; every line ends with a newline.
        for (int i = 0; i < paragraph.Lines.size(); i++) {
          rtl = (RectTextLine) paragraph.Lines.get(i);
          if (rtl.Text == null || rtl.Text.isEmpty()) continue;

          String correctedText = correctText(rtl.Text);
          if (i == 0) {
            xText = new StringBuilder(correctedText);
          } else {
            if (rtl.paragraphLine != null) {
              xCurrentPart.append(String.format(getAttribTextCellTemplate(), 0, 0, counter++, xText));
              xText = new StringBuilder("");
            }
            xText.append(correctedText);
          }
          xText.append("\n");
        }

        xCurrentPart.append(String.format(getAttribTextCellTemplate(), 0, 0, counter, xText));
        xCurrentPart.append("</Text>");
      } else {
        xCurrentPart.append("<Section N=\"Character\">");
        int idx = 0;
        for (int i = 0; i < paragraph.Lines.size(); i++) {
          line = (RectTextLine) paragraph.Lines.get(i);
          if (line == null) continue;
          for (int j = 0; j < line.Parts.size(); j++) {
            part = line.Parts.get(j);
            if (part == null || Strings.isVoid(part.text)) continue;
            String xFontName = repairFontName(part.fontName);
            String xFontColor = getColorCode(part.fontColor);
            xFontSize = getTrueFloatValStr(mmToInch(part.fontHeight) * xSchemeScale);
            int xBuffInt = 0;
            if ((part.fontStyle & 1) != 0)
              xBuffInt = xBuffInt | 1;
            if ((part.fontStyle & 2) != 0)
              xBuffInt = xBuffInt | 2;
            if ((part.fontStyle & 4) != 0)
              xBuffInt = xBuffInt | 4;
            String xFontStyle = String.valueOf(xBuffInt);

            String xFontStrikethru = "0";
            if ((part.fontStyle & 8) != 0)
              xFontStrikethru = "1";
            String xFontScale = getTrueFloatValStr(paragraph.WidthScale);
            int pos = 0;
            // ssScript 1 gives Pos 2 and ssScript 2 gives Pos 1; anything else stays 0.
            if (part.ssScript == 1) pos = 2;
            if (part.ssScript == 2) pos = 1;

            Color fontColor = part.fontColor;
            xCurrentPart.append(String.format(getAttribChrSectnTemplate(), idx,
              xFontName, xFontColor, getThemeGuard(fontColor), xFontStyle,
              xFontSize, xFontStrikethru, xFontScale, pos,
              getTrueFloatValStr(paragraph.TransparentText / 255.0)));
            idx++;
          }
        }
        xCurrentPart.append("</Section>");

        xCurrentPart.append("<Text>");
        idx = 0;
        for (int i = 0; i < paragraph.Lines.size(); i++) {
          line = (RectTextLine) paragraph.Lines.get(i);
          if (line == null) continue;
          if (i > 0)
            xCurrentPart.append("\n");
          for (int j = 0; j < line.Parts.size(); j++) {
            part = line.Parts.get(j);
            if (part == null || Strings.isVoid(part.text)) continue;
            // Each part gets its character row index and the paragraph index of its line.
            xCurrentPart.append(String.format(getAttribTextCellTemplate(), idx, 0, i, correctText(part.text)));
            idx++;
          }
        }
        xCurrentPart.append("</Text>");
      }
      xCurrentPart.append("</Shape>");
      if (angle != 0.0) paragraph.TransProps.Angle = angle;
  }
    
    /**
     * Writes a shape's non-inscribed embedded text as text-block cells inside the host shape's
     * record, which the caller has opened. Margins, alignment, character, paragraph and Text
     * elements follow. Position and size are written as fractions of the host's Width and Height,
     * so the text follows resizing.
     */
    private void writeTextShape (BaseGraphic textShape, int parentId, double parentWidth, double parentHeight,
                                 double parentWidthCoeff, double parentHeightCoeff) {
        // Only blocks pass their parent size on; text of other shapes is placed relative to the
        // host alone.
        if (!(textShape instanceof GraphicBlock))
            parentWidth = parentHeight = 0;
        
        assert textShape != null;
        Attribute paragraph = textShape.EmbeddedText;
        assert paragraph != null;
        
        if (_relationshipTestMode) {
            if (paragraph.ContainerID != 0)
                _relationshipHashTable.put(paragraph.ID, _shapeCount);
            return;
        }
        
        double xSchemeScale = _schemeScale * 25.4;
        
        if (_useMasterPart) xSchemeScale = 1;
        
        double
                scaleX,
                scaleY;
        
        String xTxtWidthFStr,
                xTxtHeightFStr,
                xTxtPinXFStr,
                xTxtPinYFStr,
                xTxtLocPinXFStr,
                xTxtLocPinYFStr;
        
        ShapeStyle xShapeStyle, xTextShapeStyle;
        
        double pinX, pinY;
        
        if (paragraph.Lines == null || paragraph.Lines.isEmpty())
            return;
        
        RectTextLine line = (RectTextLine) paragraph.Lines.get(0);
        
        if (line.FontName.equalsIgnoreCase ("symbol"))
            return;
        
        int xLayerIndex = getLayerIndex (paragraph);
        xShapeStyle = new ShapeStyle ();
        String xFontSize = getTrueFloatValStr (mmToInch (paragraph.lfHeight < 1E-12 ? (2.0 * line.SideY / 3.0 / paragraph.Lines.size ()) : paragraph.lfHeight) * xSchemeScale);
        
        double angle = paragraph.TransProps == null ? 0 : paragraph.TransProps.Angle;
        
        // fillShapeStyle runs for the text and again for the host, giving both sizes in inches.
        fillShapeStyle (paragraph, xShapeStyle, parentId, parentWidth, parentHeight,
                parentWidthCoeff, parentHeightCoeff, angle, null);
        
        xTextShapeStyle = new ShapeStyle ();
        double shapeAngle = textShape.TransProps == null ? 0 : textShape.TransProps.Angle;
        
        if (textShape instanceof BaseShape)
            fillShapeStyle ((BaseShape) textShape, xTextShapeStyle, parentId, parentWidth, parentHeight,
                    parentWidthCoeff, parentHeightCoeff, shapeAngle, null);
        if (_curInsert != null && _usePageMasterDefMode)
            return;  // в режиме определения PageMaster текст вставки не записывается
        
        // Избавляемся от фона
        if (!paragraph.ShowBackground) {
            xShapeStyle.fillPattern = "0";
            xShapeStyle.linePattern = "0";
        }

        // выбираем, куда записывать фрагмент XML
        StringBuilder xCurrentPart;
        if (_useMasterPart) { // как часть Masters-раздела
            xCurrentPart = _visioMastersMasterPart;
            xLayerIndex = 0;
        } else if (_curInsert == null || !_usePageMasterDefMode) //если не в режиме определения как PageMaster и не Insert
            xCurrentPart = _visioPagesPage1Part; // как часть Pages-раздела
        else
            xCurrentPart = _pageMasterDef; // как определение PageMaster
        
        scaleX = 1;
        scaleY = 1;
        pinX = xShapeStyle.pinXN;
        pinY = xShapeStyle.pinYN;
        
        // Skew shifts the pin by the tangent of the skew angle times the other coordinate before
        // scaling.
        if (textShape.TransProps != null) {
            scaleX = textShape.TransProps.ScaleX;
            scaleY = textShape.TransProps.ScaleY;
            if (!SchemeUtils.isEqual( textShape.TransProps.SkewX, 0))
                pinX -= xShapeStyle.pinYN * Math.tan (textShape.TransProps.SkewX * Math.PI / 180.0);
            if (!SchemeUtils.isEqual (textShape.TransProps.SkewY, 0))
                pinY -= xShapeStyle.pinXN * Math.tan (textShape.TransProps.SkewY * Math.PI / 180.0);
        }
        
        // The pin is shifted by half the host size so it is measured from the host's lower-left
        // corner. Example: pin X 0.2 in, scale 1 and host width 2 in give 1.2 and the formula
        // Width*0.6.
        pinX = pinX * scaleX + xTextShapeStyle.widthN / 2;
        pinY = pinY * scaleY + xTextShapeStyle.heightN / 2;
        
        // A zero host size leaves the formula out instead of dividing by zero.
        xTxtWidthFStr = SchemeUtils.isEqual (xTextShapeStyle.widthN, 0) ? "" : " F=\"Width*" + getTrueFloatValStr (xShapeStyle.widthN / xTextShapeStyle.widthN) + "\"";
        xTxtHeightFStr = SchemeUtils.isEqual (xTextShapeStyle.heightN, 0) ? "" : " F=\"Height*" + getTrueFloatValStr (xShapeStyle.heightN / xTextShapeStyle.heightN) + "\"";
        xTxtPinXFStr = SchemeUtils.isEqual (xTextShapeStyle.widthN, 0) ? "" : " F=\"Width*" + getTrueFloatValStr (pinX / xTextShapeStyle.widthN) + "\"";
        xTxtPinYFStr = SchemeUtils.isEqual (xTextShapeStyle.heightN, 0) ? "" : " F=\"Height*" + getTrueFloatValStr (pinY / xTextShapeStyle.heightN) + "\"";
        xTxtLocPinXFStr = SchemeUtils.isEqual (xShapeStyle.widthN, 0) ? "" : " F=\"TxtWidth*" + getTrueFloatValStr (xShapeStyle.locPinXN / xShapeStyle.widthN) + "\"";
        xTxtLocPinYFStr = SchemeUtils.isEqual (xShapeStyle.heightN, 0) ? "" : " F=\"TxtHeight*" + getTrueFloatValStr (xShapeStyle.locPinYN / xShapeStyle.heightN) + "\"";
        
        // добавляем текст к shape
        xCurrentPart.append (
                String.format (getShapeTextBlockTemplate (),
                        getTrueFloatValStr (pinX), xTxtPinXFStr,
                        getTrueFloatValStr (pinY), xTxtPinYFStr,
                        xShapeStyle.width, xTxtWidthFStr,
                        xShapeStyle.height, xTxtHeightFStr,
                        xShapeStyle.locPinX, xTxtLocPinXFStr,
                        xShapeStyle.locPinY, xTxtLocPinYFStr,
                        xShapeStyle.angle));
        
        xCurrentPart.append(String.format(getMargnsTemplate(),
                getTrueFloatValStr(SchemeUtils.mmToInch(paragraph.LeftMargin) * xSchemeScale),
                getTrueFloatValStr(SchemeUtils.mmToInch(paragraph.RightMargin) * xSchemeScale),
                getTrueFloatValStr(SchemeUtils.mmToInch(paragraph.TopMargin) * xSchemeScale),
                getTrueFloatValStr(SchemeUtils.mmToInch(paragraph.BottomMargin) * xSchemeScale)));

        // Vertical alignment is skipped only for inscribed auto-size text under a parent that is
        // not a layer.
        if (!_useMasterPart) {
            // обрабатываем вертикальное выравнивание    
            boolean hasInscribe = paragraph.Inscribe;
            boolean hasAutoSize = paragraph.AutoSize;
            boolean hasParentGB = paragraph.ParentGB != null;
            boolean parentIsNotLayer = hasParentGB && !SchemeObjectsTypes.ObjTypeIsLayer(paragraph.ParentGB.shapeType());
            if (!hasInscribe || !hasAutoSize || !hasParentGB || !parentIsNotLayer)
                xCurrentPart.append(String.format("<Cell V=\"%d\" N=\"VerticalAlign\"/>", getVisioVAlign (paragraph.VertAlign)));
            
            xCurrentPart.append (getShapeRelationshipContent (paragraph));
        }
        
        if (_isHidden) xCurrentPart.append ("<Cell V=\"1\" N=\"HideText\"/>");
        
        // если это не контейнер со специфическим фоновым цветом, добавляем изменение цвета фона
        if ((paragraph.isPart ()) &&
                paragraph.isFontBgColorSetted &&
                paragraph.fontBgColor != null)
            xCurrentPart.append(
                    String.format( "<Cell N=\"TextBkgnd\" V=\"%s\"/>", getColorCode( paragraph.fontBgColor )));
        
        // событие DblClick для Page
        if (!_useMasterPart && !_usePageMasterDefMode && parentId != 0)
            xCurrentPart.append ("<Cell V=\"0\" N=\"EventDblClick\" F=\"OPENTEXTWIN()\"/>");
        
        // если это контейнер  
        if (!paragraph.isPart ()) {
            // требуемые параметры для стиля
            String xFontName = repairFontName (line.FontName);
            String xFontColor = xShapeStyle.fontColor;
            
            int xBuffInt = 0;
            if ((line.FontStyle & 1) != 0) xBuffInt |= 1;
            if ((line.FontStyle & 2) != 0) xBuffInt |= 2;
            if ((line.FontStyle & 4) != 0) xBuffInt |= 4;
            
            String xFontStyle = String.valueOf (xBuffInt);
            String xFontStrikethru = "0";
            if ((line.FontStyle & 8) != 0) xFontStrikethru = "1";
            String xFontScale = getTrueFloatValStr( paragraph.WidthScale );
            
            Color fontColor = line.FontColor;
            xCurrentPart.append ("<Section N=\"Tabs\"><Row IX=\"0\"/></Section>");
            xCurrentPart.append ("<Section N=\"Character\">")
                    .append (String.format (getAttribChrSectnTemplate(), 0,
                            xFontName, xFontColor, getThemeGuard(fontColor), xFontStyle, xFontSize, xFontStrikethru, xFontScale, 0,
                            getTrueFloatValStr (paragraph.TransparentText / 255.0)))
                    .append ("</Section>");
            xCurrentPart.append (
                    String.format ("<Section N=\"Paragraph\"><Row IX=\"0\"><Cell V=\"-%s\" N=\"SpLine\"/><Cell V=\"%d\" N=\"HorzAlign\"/></Row></Section>",
                            getTrueFloatValStr(Math.abs(paragraph.LineSpacing)), getVisioHAlign (paragraph.Align)));
            
            xCurrentPart.append ("<Text>");
            
            String xText = "";
            // Plain text joins every line with newlines into a single run.
            if (paragraph.Lines.size() > 1) {
                for (int i = 0; i < paragraph.Lines.size(); i++) {
                    if (i == 0) xText = correctText (((RectTextLine) paragraph.Lines.get(i)).Text);
                    else xText += "\n" + correctText (((RectTextLine) paragraph.Lines.get(i)).Text);
                }
            } else
                xText = correctText (((RectTextLine) paragraph.Lines.get(0)).Text);
            
            // добавляем текст как подстроку в <Text>
            xCurrentPart.append (
                    String.format (getAttribTextCellTemplate (), 0, 0, 0, xText));
            xCurrentPart.append ("</Text>");
        } else {
            // Обрабатываем случай, когда это reference
            xCurrentPart.append ("<Section N=\"Tabs\"><Row IX=\"0\">");
            xCurrentPart.append (String.format ("<Cell N=\"Position0\" V=\"%s\"/><Cell N=\"Alignment0\" V=\"0\"/>", getTrueFloatValStr (mmToInch (paragraph.TabStopPosition) * xSchemeScale)));
            xCurrentPart.append ("</Row></Section>");
            // Reference text uses the first line's paragraph data for indents and spacing.
            xCurrentPart.append (String.format ("<Section N=\"Paragraph\"><Row IX=\"0\"><Cell V=\"-%s\" N=\"SpLine\"/><Cell V=\"%d\" N=\"HorzAlign\"/>",
                    getTrueFloatValStr (Math.abs (paragraph.LineSpacing)),
                    getVisioHAlign (paragraph.Align)));
            
            if (!paragraph.Lines.isEmpty()) {
                line = (RectTextLine) paragraph.Lines.get(0);
                if (line != null) {
                    RectTextLine.ParagraphLine pLine = line.paragraphLine;
                    if (pLine != null)
                        xCurrentPart.append (String.format ("<Cell N=\"IndFirst\" V=\"%s\"/><Cell N=\"IndLeft\" V=\"%s\"/>" +
                                        "<Cell N=\"IndRight\" V=\"%s\"/><Cell N=\"SpBefore\" V=\"%s\"/><Cell N=\"SpAfter\" V=\"%s\"/>",
                                getTrueFloatValStr (mmToInch (pLine.firstIndent) * xSchemeScale),
                                getTrueFloatValStr (mmToInch (pLine.leftIndent) * xSchemeScale),
                                getTrueFloatValStr (mmToInch (pLine.rightIndent) * xSchemeScale),
                                getTrueFloatValStr (mmToInch (pLine.spaceBefore) * xSchemeScale),
                                getTrueFloatValStr (mmToInch (pLine.spaceAfter) * xSchemeScale)));
                }
            }
            
            xCurrentPart.append ("</Row>");
            xCurrentPart.append ("</Section>");
            
            // добавляем секцию стилей текста
            xCurrentPart.append ("<Section N=\"Character\">");
            int idx = 0;
            
            // One character row per non-empty part, numbered in the order the parts appear.
            for (int i = 0; i < paragraph.Lines.size(); i++) {
                line = (RectTextLine) paragraph.Lines.get(i);
                if (line != null) {
                    for (int j = 0; j < line.Parts.size(); j++) {
                        RectTextLine.PartTextLine part = line.Parts.get(j);
                        
                        if (part == null) continue;
                        if (Strings.isVoid (part.text)) continue;
                        
                        String xFontName = repairFontName (part.fontName);
                        String xFontColor = getColorCode( part.fontColor );
                        xFontSize = getTrueFloatValStr (mmToInch (part.fontHeight) * xSchemeScale);
                        
                        int xBuffInt = 0;
                        if ((part.fontStyle & 1) != 0) xBuffInt |= 1;
                        if ((part.fontStyle & 2) != 0) xBuffInt |= 2;
                        if ((part.fontStyle & 4) != 0) xBuffInt |= 4;
                        
                        String xFontStyle = String.valueOf (xBuffInt);
                        String xFontStrikethru = "0";
                        if ((part.fontStyle & 8) != 0) xFontStrikethru = "1";
                        String xFontScale = getTrueFloatValStr( paragraph.WidthScale );
                        
                        int pos = 0;
                        if (part.ssScript == 1) pos = 2;
                        if (part.ssScript == 2) pos = 1;
                        
                        Color fontColor = part.fontColor;
                        xCurrentPart.append (
                                String.format (
                                        getAttribChrSectnTemplate(), idx,
                                        xFontName, xFontColor, getThemeGuard(fontColor), xFontStyle, xFontSize, xFontStrikethru, xFontScale, pos,
                                        getTrueFloatValStr (paragraph.TransparentText / 255.0)));
                        idx++;
                    }
                }
            }
            xCurrentPart.append ("</Section>");
            
            xCurrentPart.append ("<Text>");
            
            idx = 0;
            for (int i = 0; i < paragraph.Lines.size(); i++) {
                line = (RectTextLine) paragraph.Lines.get(i);
                
                if (line == null) continue;
                
                if (i > 0) xCurrentPart.append ("\n");
                
                for (int j = 0; j < line.Parts.size(); j++) {
                    RectTextLine.PartTextLine part = line.Parts.get(j);
                    if (part == null) continue;
                    
                    if (Strings.isVoid(part.text)) continue;
                    
                    xCurrentPart.append (String.format (getAttribTextCellTemplate(), idx, 0, 0, correctText (part.text)));
                    idx++;
                }
            }
            xCurrentPart.append ("</Text>");
        }
    }
    
    private String getRelationshipMediaTemplate () {
        StringBuilder template = new StringBuilder ();
        template.append ("<Relationship Id=\"rId%d\"")
                .append (" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/image\"")
                .append (" Target=\"../media/%s\"/>");
        
        return template.toString ();
    }

    /**
     * Reads an unsigned 16-bit little-endian value. Example: bytes 0x01, 0x00 give 1.
     */
    private int getShortLittleEndian (byte[] data, int offs) {
        return (data[offs] & 0xFF) | ((data[offs + 1] & 0xFF) << 8);
    }

    /**
     * Writes a picture as a Foreign shape whose bytes are stored as a media part. Formats
     * ImageInfo recognises are stored unchanged. Other data is tried as ICO, converted to PNG,
     * then as EMF or WMF, and otherwise re-encoded by saveBitmapToStream and named .bmp. An image
     * without content is written as a plain rectangle. Nothing is written in master or override
     * modes.
     */
    private void writeImage(Image shape, int parentId, double parentWidth, double parentHeight, double parentWidthCoeff, double parentHeightCoeff) throws Exception {
        if (_relationshipTestMode) {
            if(shape.ContainerID != 0) _relationshipHashTable.put(shape.ID, _shapeCount);
            return;
        }

        if(_useMasterPart) return;
        if(_curInsert != null && _usePageMasterDefMode) return;

        byte[] content = shape instanceof PhxImage ? ((PhxImage)shape).Content : shape.Bmp;
        boolean isContent = (content != null && content.length > 0);

        if(!isContent) {
            writeRectangle(shape, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
            return;
        }

        ByteArrayInputStream in = new ByteArrayInputStream(content);
        ImageInfo ii = new ImageInfo();
        ii.setInput(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        String ext = ".bmp";
        String compressionTypeStr = "";

        if(!ii.check()) {
            // Not a format known to ImageInfo: try ICO header, then EMF/WMF, else re-encode as bitmap
            boolean isIco = false;
            // Reserved 0 and type 1 in the first four bytes match the ICO header; only the first
            // icon is kept.
            int idReserved = getShortLittleEndian(content, 0);
            int idType = getShortLittleEndian(content, 2);
            if (idReserved == 0 && idType == 1) {
                ByteArrayInputStream bis = new ByteArrayInputStream(content);
                List<ICOImage> images = ICODecoder.readExt(bis);
                if (!images.isEmpty()) {
                    ICOImage img = images.get(0);
                    if (!img.isPngCompressed()) img.setPngCompressed(true);
                    ImageIO.write(img.getImage(), "png", out);
                    isIco = true;
                    ext = ".png";
                    compressionTypeStr = "CompressionType=\"png\" ForeignType=\"Bitmap\"";
                }
            }

            if (!isIco) {
                if (EmfReader.isEmf(content)) {
                    ext = ".emf";
                    compressionTypeStr = "ForeignType=\"EnhMetaFile\" MappingMode=\"8\"";
                    out.write(content);
                } else if (EmfReader.isWmf(content)) {
                    ext = ".wmf";
                    compressionTypeStr = "ForeignType=\"MetaFile\" MappingMode=\"8\"";
                    out.write(content);
                } else {
                    shape.saveBitmapToStream(out);
                }
            }

        } else {
            out.write(content);
            ext = "." + ii.getFormatName();

            // Every format code other than 3 gets a compression type named after the format.
            if(ii.getFormat() != 3)
                compressionTypeStr = String.format("CompressionType=\"%s\" ForeignType=\"Bitmap\"", ii.getFormatName());
        }

        int xLayerIndex = getLayerIndex(shape);

        VSDXItem xFileStream = addVsdxItem(_mediaList, "image", ext);
        xFileStream._bytes = out.toByteArray();
        // Image relationship IDs start at 100001 so they stay apart from master IDs in the same
        // page rels.
        int xRelIndex = 100000 + _mediaList.size();

        _visioPagesRelsPage1XmlRelsPart.append(String.format(
                getRelationshipMediaTemplate(),
                xRelIndex, xFileStream._name)
        );

        double xAngle = shape.TransProps == null ? 0 : -SchemeEngine.NormAngle(shape.TransProps.Angle) * Math.PI / 180;
        double xCenterX = shape.TransProps == null ? 0 : shape.TransProps.CenterX;
        double xCenterY = shape.TransProps == null ? 0 : shape.TransProps.CenterY;
        double xScaleX = shape.TransProps == null ? 1 : shape.TransProps.ScaleX;
        double xScaleY = shape.TransProps == null ? 1 : shape.TransProps.ScaleY;
        // Size is SideX and SideY in inches, times the parent coefficient and the absolute scale.
        // LocPin is the centre moved by the transform's centre offset. Pin is OrgX and the negated
        // OrgY plus half the parent size.
        double xLocPinXOffset = mmToInch(xCenterX) * parentWidthCoeff * Math.abs(xScaleX);
        double xLocPinYOffset = mmToInch(xCenterY) * parentHeightCoeff * Math.abs(xScaleY);
        double xWidth = Math.abs(mmToInch(shape.SideX)) * parentWidthCoeff * Math.abs(xScaleX);
        double xHeight = Math.abs(mmToInch(shape.SideY)) * parentHeightCoeff * Math.abs(xScaleY);
        double xLocPinX = xWidth / 2 - xLocPinXOffset;
        double xLocPinY = xHeight / 2 + xLocPinYOffset;
        double xPinX = mmToInch(shape.OrgX) * parentWidthCoeff + parentWidth / 2;
        double xPinY = mmToInch(-shape.OrgY) * parentHeightCoeff + parentHeight / 2;
        double xImgWidth = xWidth;
        double xImgHeight = xHeight;
        double xImgOffsetX = 0;
        double xImgOffsetY = 0;

        String xCustomTagsContent = getGluePointsContent(shape, xPinX, xPinY, xLocPinX, xLocPinY) + getShapeRelationshipContent(shape);

        StringBuilder xCurrentPart;
        if (_useMasterPart) {
            xCurrentPart = _visioMastersMasterPart;
            xLayerIndex = 0;
        }
        else xCurrentPart = _visioPagesPage1Part;

        String xPinXFStr = "";
        String xPinYFStr = "";
        String xWidthFStr = "";
        String xHeightFStr = "";
        String xImgWidthFStr = " F=\"Width*1\"";
        String xImgHeightFStr = " F=\"Height*1\"";
        String xImgOffsetXFStr = " F=\"ImgWidth*0\"";
        String xImgOffsetYFStr = " F=\"ImgWidth*0\"";

        if(SchemeUtils.hasCrop(shape)) {
            // Crop fractions enlarge the image relative to the box. Example: 0.1 cut at left and
            // right gives a coefficient of 1.2. A 2 in box then gets ImgWidth 2 / 0.8 = 2.5 in and
            // an offset of -0.1 * 2.5 = -0.25 in.
            double xImgWidthCoeff = 1 + shape.LeftCropPercentage + shape.RightCropPercentage;
            double xImgHeightCoeff = 1 + shape.TopCropPercentage + shape.BottomCropPercentage;

            xImgWidthFStr = String.format(" F=\"Width*%s\"", getTrueFloatValStr(xImgWidthCoeff));
            xImgHeightFStr = String.format(" F=\"Height*%s\"", getTrueFloatValStr(xImgHeightCoeff));

            // A coefficient of exactly 2 keeps the box size, avoiding division by zero.
            if (xImgWidthCoeff != 2) xImgWidth = xWidth / (2 - xImgWidthCoeff);
            if (xImgHeightCoeff != 2) xImgHeight = xHeight / (2 - xImgHeightCoeff);

            double xImgOffsetXCoeff = -shape.LeftCropPercentage;
            double xImgOffsetYCoeff = -shape.BottomCropPercentage;

            xImgOffsetXFStr = String.format(" F=\"ImgWidth*%s\"", getTrueFloatValStr(xImgOffsetXCoeff));
            xImgOffsetYFStr = String.format(" F=\"ImgHeight*%s\"", getTrueFloatValStr(xImgOffsetYCoeff));

            xImgOffsetX = xImgWidth * xImgOffsetXCoeff;
            xImgOffsetY = xImgHeight * xImgOffsetYCoeff;
        }

        String xLocPinXFStr = " F=\"Width*0.5\"";
        String xLocPinYFStr = " F=\"Height*0.5\"";

        if(Math.abs(xLocPinXOffset) > BaseGraphic.FloatTolerance && xWidth > 1e-5)
            xLocPinXFStr = String.format(" F=\"Width*%s\"", getTrueFloatValStr(xLocPinX / xWidth));

        if(Math.abs(xLocPinYOffset) > BaseGraphic.FloatTolerance && xHeight > 1e-5)
            xLocPinYFStr = String.format(" F=\"Height*%s\"", getTrueFloatValStr(xLocPinY / xHeight));

        // Inside a group, pin and size become fractions of the parent sheet's size.
        if(parentId != 0) {
            if(parentWidth > 1e-5) {
                xPinXFStr = String.format(" F=\"Sheet.%d!Width*%s\"", parentId, getTrueFloatValStr(xPinX / parentWidth));
                xWidthFStr = String.format(" F=\"Sheet.%d!Width*%s\"", parentId, getTrueFloatValStr(xWidth / parentWidth));
            }
            if(parentHeight > 1e-5) {
                xPinYFStr = String.format(" F=\"Sheet.%d!Height*%s\"", parentId, getTrueFloatValStr(xPinY / parentHeight));
                xHeightFStr = String.format(" F=\"Sheet.%d!Height*%s\"", parentId, getTrueFloatValStr(xHeight / parentHeight));
            }
        }

        // A glued image follows its connection point through pin formulas.
        if(getConnPointDef(shape, -1)) {
            xPinXFStr = _pinXStrDef;
            xPinYFStr = _pinYStrDef;

            xCustomTagsContent +=  _beginXYEndXYDef;
        }

        String transparent = "";
        // Transparency is stored as 0 to 255 and written as a fraction; 128 gives about 0.502.
        if(shape.Transparent != 0) {
            String transpVal = getTrueFloatValStr(shape.Transparent  / 255.0);
            transparent = String.format("   <Cell V=\"%s\" N=\"Transparency\"/>", transpVal);
        }

        if (shape instanceof PhxImage) {
            PhxImage image = (PhxImage) shape;
            // Contrast and brightness are percentages with 50 as neutral, and gamma is neutral at
            // 1; neutral values are left out.
            if (!SchemeUtils.isEqual(image.Contrast, 50.0)) xCustomTagsContent += String.format("<Cell N=\"Contrast\" V=\"%s\"/>", image.Contrast / 100.0);
            if (!SchemeUtils.isEqual(image.Brightness, 50.0)) xCustomTagsContent += String.format("<Cell N=\"Brightness\" V=\"%s\"/>", image.Brightness / 100.0);
            if (!SchemeUtils.isEqual(image.Gamma, 1.0)) xCustomTagsContent += String.format("<Cell N=\"Gamma\" V=\"%s\"/>", Double.valueOf(image.Gamma));
        }

        if (shape.emText() && shape.EmbeddedText.Inscribe) {
            StringBuilder sb = new StringBuilder();
            fillEmStyle(shape.EmbeddedText, sb);
            addEm(shape.EmbeddedText, sb);
            xCustomTagsContent += sb;
        }

        xCurrentPart.append(String.format(
                getVisioPagesPageImageTemplate(),
                _shapeCount, getTrueFloatValStr(xPinX), xPinXFStr, getTrueFloatValStr(xPinY), xPinYFStr,
                getTrueFloatValStr(xWidth), xWidthFStr, getTrueFloatValStr(xHeight), xHeightFStr,
                getTrueFloatValStr(xLocPinX), xLocPinXFStr, getTrueFloatValStr(xLocPinY), xLocPinYFStr,
                getTrueFloatValStr(xImgOffsetX), xImgOffsetXFStr, getTrueFloatValStr(xImgOffsetY), xImgOffsetYFStr,
                getTrueFloatValStr(xImgWidth), xImgWidthFStr, getTrueFloatValStr(xImgHeight), xImgHeightFStr,
                getTrueFloatValStr(xAngle),
                xLayerIndex, xCustomTagsContent, transparent, compressionTypeStr, xRelIndex
            ));
    }

    /**
     * The rectangle's outline from getRectPoints is written like a polygon.
     */
    private void writeRectangle(Rectangle rectangle, int parentId, double parentWidth, double parentHeight, double parentWidthCoeff, double parentHeightCoeff) {
        if(_relationshipTestMode) {
            if(rectangle.ContainerID != 0) _relationshipHashTable.put(rectangle.ID, _shapeCount);
            return;
        }

        double[] points = rectangle.getRectPoints();
        double angle = rectangle.TransProps == null ? 0 : rectangle.TransProps.Angle;
        // Rotation is passed separately to writeAsPolygon, so points are transformed without it
        if (angle != 0) rectangle.TransProps.Angle = 0;

        double[] pts = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(rectangle), points);

        for (int i = 1; i < pts.length; i += 2) pts[i] = -pts[i];

        writeAsPolygon(rectangle, pts, null, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff, angle);

        if (angle != 0) rectangle.TransProps.Angle = angle;
    }

    /**
     * Writes a guide as an infinite line spanning the page width; Direct 1 turns it vertical with
     * an angle of π/2. Guides appear only on pages, never in masters or overrides, and are not
     * recorded in the counting pass.
     */
    private void writeGuide(Guide shape, int parentId, double parentWidth, double parentHeight, double parentWidthCoeff, double parentHeightCoeff) {
        if(_relationshipTestMode) {
            return;
        }
        if(_useMasterPart) return;
        if(_curInsert != null && _usePageMasterDefMode) return;

        double angle = shape.Direct == 1 ?  Math.PI / 2 : 0;
        String strWidth = "" + _pageWidth;
        String strHalfWidth = "" + _pageWidth / 2;

        int xLayerIndex = getLayerIndex(shape);

        ShapeStyle xShapeStyle = new ShapeStyle();
        StringBuilder xCurrentPart = _visioPagesPage1Part;

        fillShapeStyle(shape, xShapeStyle, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff, angle, null);

        xCurrentPart.append(
                String.format(
               getShapePageGuideTemplate(),
                _shapeCount, xShapeStyle.pinX, xShapeStyle.pinY, strWidth, strHalfWidth,
                angle, xLayerIndex,
                xShapeStyle.pColor, xShapeStyle.lineWeight, xShapeStyle.linePattern, "0",  xShapeStyle.transparentBorder,
                strWidth
            )
        );
    }

    /**
     * Master element for an insert's primitive, with new random BaseID and UniqueID on every call.
     * The display name comes from the caption, else the source name, else Примитив plus the index.
     * The universal name is Element plus the index, and relIdx is both the master ID and the rId.
     */
    private String getMastersXmlContent(PhxGraphicInsert shape, int relIdx) {
        String xBaseId = UUID.randomUUID().toString();
        String xUniqueId = UUID.randomUUID().toString();

        String xName = shape.StringProps != null && shape.StringProps.Caption != null && !shape.StringProps.Caption.isEmpty()
                ? shape.StringProps.Caption
                : shape.SourceName;

        if(Strings.isVoid(xName)) xName = "Примитив" + relIdx;
        xName = correctText(xName);

        String xNameU = "Element" + relIdx;

        return String.format(getMasterTemplate(), xBaseId, xUniqueId, xName, xNameU, relIdx, relIdx);
    }

    /**
     * Generates VSDX-part line for the <code>graphic</code> in new drawing.
     *
     * @param graphic represent graphical item for drawings
     * @param parentId if 0 then use page-coordinates (otherwise use group-coordinates)
     * @param parentWidth new drawing width - in inches
     * @param parentHeight new drawing height - in inches
     * @param parentWidthCoeff convertion coefficient inches to new drawing width
     * @param parentHeightCoeff convertion coefficient inches to new drawing height
     * @throws Exception if writing a nested shape fails
     */
    private void writeGraphicInsert(PhxGraphicInsert graphic, int parentId, double parentWidth, double parentHeight, double parentWidthCoeff, double parentHeightCoeff) throws Exception {

        // Expands a library primitive placed on the page. The primitive is written once into a
        // master file, reused by SourceID when it has no parameters. It is then replayed in
        // override mode into _pageMasterDef and its attributes are added. Last comes a Group shape
        // on the page that names the master and nests the overrides. Containers list inserts they
        // hold through this counting-pass entry; the rest of the method still runs so IDs advance
        // as in the writing pass.
        if (_relationshipTestMode && graphic.ContainerID != 0) {
            _relationshipHashTable.put(graphic.ID, _shapeCount);
        }

        StringBuilder xRelationshipMasterTemplate = new StringBuilder();
        if (!_relationshipTestMode) {
            xRelationshipMasterTemplate.append("<Relationship Id=\"rId%d\"")
                    .append(" Type=\"http://schemas.microsoft.com/visio/2010/relationships/master\"")
                    .append(" Target=\"%s\"/>");
        }

        StringBuilder xContentTypeMastersPartTemplate = new StringBuilder();
        if (!_relationshipTestMode) {
            xContentTypeMastersPartTemplate.append("<Override ContentType=\"application/vnd.ms-visio.masters+xml\"")
                    .append(" PartName=\"/visio/masters/masters.xml\"/>");
        }

        StringBuilder xVisioRelsDocumentXmlRelsMasterPartTemplate = new StringBuilder();
        if (!_relationshipTestMode) {
            xVisioRelsDocumentXmlRelsMasterPartTemplate.append("<Relationship Id=\"rId4\"")
                    .append(" Type=\"http://schemas.microsoft.com/visio/2010/relationships/masters\"")
                    .append(" Target=\"masters/masters.xml\"/>");
        }

        StringBuilder xShapeTemplate = new StringBuilder();
        if (!_relationshipTestMode) {
            xShapeTemplate.append("<Shape ID=\"%d\" Type=\"Group\" Master=\"%d\">").append(" <Cell N=\"PinX\" V=\"%s\"%s/>").append(" <Cell N=\"PinY\" V=\"%s\"%s/>").append(" <Cell N=\"Width\" V=\"%s\"%s/>").append(" <Cell N=\"Height\" V=\"%s\"%s/>").append(" <Cell N=\"LocPinX\" V=\"%s\"%s/>").append(" <Cell N=\"LocPinY\" V=\"%s\"%s/>").append(" <Cell N=\"Angle\" V=\"%s\"/>").append(" <Cell N=\"LayerMember\" V=\"%d\"/>").append(" <Cell N=\"FlipX\" V=\"%s\"/>").append(" <Cell N=\"FlipY\" V=\"%s\"/>").append("%s%s%s%s").append("</Shape>");
        }

        int xLayerIndex = getLayerIndex(graphic);

        // Inner graphics use this insert, and later the primitive block, for layer fallbacks while
        // it is expanded.
        _curInsert = graphic;
        _visioMastersMasterPart = new StringBuilder();

        // The insert's own sheet ID, already counted by writeShape; nested shapes take the
        // following IDs.
        int xShapeID = _shapeCount;

        Primitive prim = _scheme.findPrimInLibsById(_curInsert.SourceID, _curInsert.LibID);
        if ((prim != null) && (prim.BG != null)) {
            _primBlock = (GraphicBlock) prim.BG;
        } else {
            return;
        }

        // A block embedded in the insert takes precedence over the library one.
        if ((_curInsert.getInternalPrimGraphicBlock() != null)) {
            _primBlock = _curInsert.getInternalPrimGraphicBlock();
        }

        if (_primBlock == null || _primBlock.Objects == null || _primBlock.Objects.isEmpty()) {
            return;
        }

        // Library parameters fill an empty parameter list.
        if (_primBlock.BlockParams.size() == 0) {
            _primBlock.BlockParams = prim.PrimParams;
        }

        boolean oldIsHidden;
        
        MasterHashEntry xMasterHashEntry = null;
        // Only parameterless primitives share a master through SourceID. A primitive with
        // parameters gets a new master each time, and the new entry replaces the stored one.
        if (_primBlock.BlockParams.size() == 0) {
            xMasterHashEntry = _hashTable.get(_curInsert.SourceID);
        }

        // In the counting pass the master is traversed too, advancing _shapeCount as the writing
        // pass will, but nothing is registered.
        if (xMasterHashEntry == null) {
            _useMasterPart = true;
            oldIsHidden = _isHidden;
            _isHidden = false;

            writeShape(_primBlock, 0, 0.0, 0.0, 1, 1);       //writes into _visioMastersMasterPart-string
            _isHidden = oldIsHidden;
            _useMasterPart = false;

            // The first master also registers masters.xml with the content types and the document
            // relationships.
            if (!_relationshipTestMode) {
                if (_masterList.size() == 0 && !_useContentTypeMaster) {
                    _contentTypeMastersPart.append(xContentTypeMastersPartTemplate);
                    _visioRelsDocumentXmlRelsMastersPart.append(xVisioRelsDocumentXmlRelsMasterPartTemplate);
                    _useContentTypeMaster = true;
                }

                VSDXItem xFileStream = addVsdxItem(_masterList, "master", ".xml");
                xFileStream._bytes = String.format(_visioMastersMasterTemplate.toString(), _visioMastersMasterPart.toString()).getBytes(StandardCharsets.UTF_8);

                _contentTypeMastersPart.append(String.format("<Override ContentType=\"application/vnd.ms-visio.master+xml\" PartName=\"/visio/masters/%s\"/>", xFileStream._name));

                int xRelIndex = 0 + _masterList.size();
                _visioMastersRelsMastersXmlRelsPart.append(String.format(xRelationshipMasterTemplate.toString(), xRelIndex, xFileStream._name));

                _visioMastersMastersPart.append(getMastersXmlContent(_curInsert, xRelIndex));

                // _masterIdStart is the insert's own ID; the master's shapes were numbered from
                // the next value.
                xMasterHashEntry = new MasterHashEntry(_masterList.size(), xShapeID, xRelIndex, xFileStream._name);
                _hashTable.put(_curInsert.SourceID, xMasterHashEntry);
            }
        }

        // The first use on this page adds the master to the page rels.
        if (!_relationshipTestMode && !xMasterHashEntry._used) {
            _visioPagesRelsPage1XmlRelsPart.append(String.format(xRelationshipMasterTemplate.toString(), xMasterHashEntry._relIndex, xMasterHashEntry._targetName));
            xMasterHashEntry._used = true;
        }

        double xAngle = 0.0;
        double xScaleX = 0.0, xScaleY = 0.0;
        double xLocPinXOffset = 0.0, xLocPinYOffset = 0.0;

        double xWidth = 0.0, xHeight = 0.0;
        double xLocPinX = 0.0, xLocPinY = 0.0;
        double xPinX = 0.0, xPinY = 0.0;

        //<Cell N="FlipX" V="0"/>
        //<Cell N="FlipY" V="0"/>
        String xFlipXStr = null;
        String xFlipYStr = null;

        if (!_relationshipTestMode) {
            // The angle is negated and turned into radians for the Angle cell.
            xAngle = -SchemeEngine.NormAngle((_curInsert.TransProps == null) ? 0.0 : _curInsert.TransProps.Angle) * Math.PI / 180.0;   //in radians, clockwice
            double xCenterX = (_curInsert.TransProps == null) ? 0.0 : _curInsert.TransProps.CenterX;                                    // in mm
            double xCenterY = (_curInsert.TransProps == null) ? 0.0 : _curInsert.TransProps.CenterY;                                    // in mm

            xScaleX = (_curInsert.TransProps == null) ? 1.0 : _curInsert.TransProps.ScaleX;
            xScaleY = (_curInsert.TransProps == null) ? 1.0 : _curInsert.TransProps.ScaleY;

            // The primitive's extent in millimetres, from the block's point bounds.
            double xSizeX = Math.abs(_primBlock.MaxPtX - _primBlock.MinPtX);  // the width of base-graphic
            double xSizeY = Math.abs(_primBlock.MaxPtY - _primBlock.MinPtY);  // the height of base-graphic

            xLocPinXOffset = (mmToInch(xCenterX)) * parentWidthCoeff * Math.abs(xScaleX);
            xLocPinYOffset = (mmToInch(xCenterY)) * parentHeightCoeff * Math.abs(xScaleY);

            xWidth = Math.abs(mmToInch(xSizeX)) * parentWidthCoeff * Math.abs(xScaleX);
            xHeight = Math.abs(mmToInch(xSizeY)) * parentHeightCoeff * Math.abs(xScaleY);

            xLocPinX = xWidth / 2.0 - xLocPinXOffset;
            xLocPinY = xHeight / 2.0 + xLocPinYOffset;       // in inches, lower-left

            // OrgX in mm
            // OrgY in mm

            xPinX = mmToInch(_curInsert.OrgX) * parentWidthCoeff + parentWidth / 2.0;   // in inches
            xPinY = mmToInch(-_curInsert.OrgY) * parentHeightCoeff + parentHeight / 2.0; // in inches

            // A negative scale is written as a flip.
            xFlipXStr = (xScaleX < 0.0) ? "1" : "0";
            xFlipYStr = (xScaleY < 0.0) ? "1" : "0";
        }

        _usePageMasterDefMode = true;
        _pageMasterDef = new StringBuilder();
        if (!_relationshipTestMode) {
            // Override IDs restart at the master's start. Each writeShape call during the replay
            // therefore produces the same MasterShape ID as the shape written at that step when
            // the master was built.
            _pageMasterDefID = xMasterHashEntry._masterIdStart;
            _pageMasterDef.append("<Shapes>");
        }

        if (_primBlock != null) {
            writeShape(_primBlock, xShapeID, xWidth, xHeight, parentWidthCoeff * Math.abs(xScaleX), parentHeightCoeff * Math.abs(xScaleY));
        }
        ArrayList<BaseGraphic> Attributes = _curInsert.Attributes;

        if ((Attributes != null) && (!Attributes.isEmpty())) {
            for (BaseGraphic attribute : Attributes) {
                Attribute attr = (Attribute) attribute;

                // Visible attributes with text are written as children of the insert group;
                // symbol-font attributes are skipped.
                if ((!attr.invisible()) && (!attr.getText().isEmpty())) {
                    RectTextLine line = (RectTextLine) attr.Lines.get(0);

                    if (line.FontName.equalsIgnoreCase("symbol")) {
                        continue;
                    }

                    if (attr.Inscribe && (_primBlock != null)) {
                        if (attr.getEngine() == null) {
                            attr.setEngine(_engine);
                        }

                        // Inscribed attributes are laid out against the primitive block before
                        // being written.
                        attr.setInscribeExt(_primBlock, true, true, false);
                    }

                    writeShape(attr, xShapeID, xWidth, xHeight, parentWidthCoeff * Math.abs(xScaleX), parentHeightCoeff * Math.abs(xScaleY));
                }
            }
        }

        _usePageMasterDefMode = false;
        if (!_relationshipTestMode) {
            _pageMasterDef.append("</Shapes>");

            String xPinXFStr = "";
            String xPinYFStr = "";
            String xWidthFStr = "";
            String xHeightFStr = "";
            String xLocPinXFStr = " F=\"Width*0.5\"";
            String xLocPinYFStr = " F=\"Height*0.5\"";

            if ((Math.abs(xLocPinXOffset) > BaseGraphic.FloatTolerance) && (xWidth > 0.00001)) {
                xLocPinXFStr = String.format(" F=\"Width*%s\"", getTrueFloatValStr(xLocPinX / xWidth));
            }

            if ((Math.abs(xLocPinYOffset) > BaseGraphic.FloatTolerance) && (xHeight > 0.00001)) {
                xLocPinYFStr = String.format(" F=\"Height*%s\"", getTrueFloatValStr(xLocPinY / xHeight));
            }

            if (parentId != 0) {
                if (parentWidth > 0.00001) {
                    xPinXFStr = String.format(" F = \"Sheet.%d!Width*%s\"", parentId, getTrueFloatValStr(xPinX / parentWidth));
                    xWidthFStr = String.format(" F = \"Sheet.%d!Width*%s\"", parentId, getTrueFloatValStr(xWidth / parentWidth));
                }

                if (parentHeight > 0.00001) {
                    xPinYFStr = String.format(" F = \"Sheet.%d!Height*%s\"", parentId, getTrueFloatValStr(xPinY / parentHeight));
                    xHeightFStr = String.format(" F = \"Sheet.%d!Height*%s\"", parentId, getTrueFloatValStr(xHeight / parentHeight));
                }
            }

            String xCustomTagsContent = getGluePointsContent(graphic, xPinX, xPinY, xLocPinX, xLocPinY);
            // The insert's glue uses its own ID, because _shapeCount has moved past the nested
            // shapes by now.
            if (getConnPointDef(graphic, xShapeID)) {
                xPinXFStr = _pinXStrDef;
                xPinYFStr = _pinYStrDef;
                xCustomTagsContent += _beginXYEndXYDef;
            }
            int xMasterID = xMasterHashEntry._masterId;
            // The Group record holds the property section, relationship cells, custom cells and
            // the nested override Shapes; its ID is the insert's sheet ID.
            _visioPagesPage1Part.append(String.format(xShapeTemplate.toString(),
                    xShapeID,
                    xMasterID,
                    getTrueFloatValStr(xPinX), xPinXFStr,
                    getTrueFloatValStr(xPinY), xPinYFStr,
                    getTrueFloatValStr(xWidth), xWidthFStr,
                    getTrueFloatValStr(xHeight), xHeightFStr,
                    getTrueFloatValStr(xLocPinX), xLocPinXFStr,
                    getTrueFloatValStr(xLocPinY), xLocPinYFStr,
                    getTrueFloatValStr(xAngle),
                    xLayerIndex,
                    xFlipXStr,
                    xFlipYStr,
                    getShapePropertySectionContent(graphic),
                    getShapeRelationshipContent(graphic),
                    xCustomTagsContent,
                    _pageMasterDef.toString()));
        }

        // Cleared so later shapes no longer fall back to this insert's layer.
        _curInsert = null;
    }

    /**
     * Checks if group is needed in VSDX file.
     * @param block GrahicBlock of subShape
     * @return true if group is needed
     */
    private boolean checkUseGroup(GraphicBlock block) {
        // Example: a parent holding one block and one line needs a group, while a parent holding
        // only that block does not. The primitive block itself never gets one, and a block without
        // a parent always does. Attribute references, and hidden or empty attribute definitions,
        // are ignored except directly under the primitive.
        int xIsGroupPresent = 0;
        boolean xIsNotGroupPresent = false;
        GraphicBlock xParentBlock;
        if (block == _primBlock)
            xParentBlock = _primBlock;
        else
            xParentBlock = (GraphicBlock) block.ParentGB;
        if (xParentBlock == null)
            return true;

        // if it is primBlock get out group-status is false
        if (block == _primBlock)
            return false;

        for (int j = 0; j < xParentBlock.Objects.size(); j++) {
            if ((xParentBlock.Objects.get(j) instanceof AttributeRef) && (xParentBlock != _primBlock)) {
                continue;
            }
            else if ((xParentBlock.Objects.get(j) instanceof AttributeDef) && (xParentBlock != _primBlock)) {
                if (((AttributeDef) xParentBlock.Objects.get(j)).invisible() || (((AttributeDef) xParentBlock.Objects.get(j)).getText().isEmpty()))
                    continue;
            }
            if (xParentBlock.Objects.get(j) instanceof GraphicBlock) {
                xIsGroupPresent++;
            }
            else {
                xIsNotGroupPresent = true;
            }
        }
        if (xIsGroupPresent > 1)
            return true;
        else if (xIsGroupPresent == 1 && xIsNotGroupPresent)
            return true;
        else return false;
    }

    /**
     * Fill LayerMember string with using recursion.
     * @param group Methods checks this block's subelements for taking layer index
     * @param hash hashSet<Integer> for counting elements
     * @param layerMemberStr stringBuilder that fills by the method
     */
    private void fillLayerMemberStr(GraphicBlock group, HashSet<Integer> hash, StringBuilder layerMemberStr) {
        // Example: a block on layer 0 with children on layers 0, 2 and 2 gives 0;2, because the
        // set skips repeated indices. Attribute references and definitions are not counted.
        if (group != null && group.Objects != null && hash != null && layerMemberStr != null) {
            for (int m = 0; m < group.Objects.size(); m++) {
                if (!(group.Objects.get(m) instanceof AttributeRef) && !(group.Objects.get(m) instanceof AttributeDef)) {
                    int xLayerIndex = getLayerIndex(group.Objects.get(m));
                    if (hash.add(xLayerIndex)) layerMemberStr.append(";").append(xLayerIndex);

                    if (group.Objects.get(m) instanceof GraphicBlock) {
                        fillLayerMemberStr((GraphicBlock) group.Objects.get(m), hash, layerMemberStr);
                    }
                }
            }
        }
    }
   /**
    * Writes a block as a Group shape with its children nested inside Shapes. Geometry, flips,
    * relationships and glue are computed only in the writing pass. In override mode a MasterShape
    * group is written only when checkUseGroup asks for one, otherwise children attach to the
    * enclosing shape. Attribute definitions are written after the other children.
    */
   private void writeGraphicBlock(GraphicBlock block, int parentId, double parentWidth, double parentHeight, double parentWidthCoeff, double parentHeightCoeff) throws Exception
      {
      // Contained blocks are recorded in the counting pass; their children are still visited so
      // IDs stay aligned.
      if (this._relationshipTestMode == true && block.ContainerID != 0)
         _relationshipHashTable.put(block.ID, _shapeCount);

      StringBuilder xCurrentPart = null;
      if (block.Objects == null || block.Objects.isEmpty())
         return;

      HashSet<Integer> xHash = new HashSet<>();
      int xLayerIndex = this.getLayerIndex(block);
      StringBuilder xLayerMemberStr = new StringBuilder(); //хранит в себе номер слоя к которому относится данный примитив
      if (_relationshipTestMode == false)
         {
         xLayerMemberStr.append(xLayerIndex);
         }

      SchemeObject xObj = this._scheme.layerById(block.LayerID);
      if (xObj == null)
         {
         if (this._curInsert != null)
            xObj = this._scheme.layerById(this._curInsert.LayerID);
         else
            xObj = this.getCosmeticLayer();

         if (xObj == null)
            {
            if (this._relationshipTestMode == false)
               Core.logger.info("Ошибка записи фигуры: отсутствует косметический слой");
            return;
            }
         }

      BaseGraphic xBG = xObj.BG;

      // LayerMember lists every layer used inside the group, starting with the block's own.
      if (this._relationshipTestMode == false && this._useMasterPart == false && xBG instanceof PhxLayer)
         {
         xHash.add(xLayerIndex);
         this.fillLayerMemberStr(block, xHash, xLayerMemberStr);
         }

      String xCustomTagsContent = "";
      double xWidth = 0;
      double xHeight = 0;
      double xLocPinX = 0;
      double xLocPinY = 0;
      double xPinX = 0;
      double xPinY = 0;
      String xPinXFStr = "";
      String xPinYFStr = "";
      String xWidthFStr = "";
      String xHeightFStr = "";
      String xLocPinXFStr = " F=\"Width*0.5\"";
      String xLocPinYFStr = " F=\"Height*0.5\"";
      double xAngle = 0;
      double xScaleX = 0;
      double xScaleY = 0;
      String xFlipXStr = null;
      String xFlipYStr = null;
      double parentWC = parentWidthCoeff;
      double parentHC = parentHeightCoeff;
      boolean heading90 = false;

      if(this._relationshipTestMode == false)
         {
         xAngle = -SchemeEngine.NormAngle(block.TransProps == null ? 0.0 : block.TransProps.Angle) * Math.PI / 180.0;
         double xCenterX = block.TransProps == null ? 0.0 : block.TransProps.CenterX;
         double xCenterY = block.TransProps == null ? 0.0 : block.TransProps.CenterY;
         xScaleX = block.TransProps == null ? 1.0 : block.TransProps.ScaleX;
         xScaleY = block.TransProps == null ? 1.0 : block.TransProps.ScaleY;
         double xSizeX = Math.abs(block.MaxPtX - block.MinPtX);
         double xSizeY = Math.abs(block.MaxPtY - block.MinPtY);
         // The primitive at the root of a master gets zero margins and sits at the master's
         // origin.
         if (this._useMasterPart == true && block == this._primBlock)
            xCustomTagsContent = String.format(getMargnsTemplate(), "0", "0", "0", "0");
         else
            {
            xCustomTagsContent = getShapeRelationshipContent(block);
            if (block.ID == _currentHeadingId)
               xCustomTagsContent += getContainerHeadingContent(_currentHeadingEdge);
         }

         double xLocPinXOffset = mmToInch(xCenterX) * parentWC * Math.abs(xScaleX);
         double xLocPinYOffset = mmToInch(xCenterY) * parentHC * Math.abs(xScaleY);
         xWidth = Math.abs(mmToInch(xSizeX)) * parentWC * Math.abs(xScaleX);
         xHeight = Math.abs(mmToInch(xSizeY)) * parentHC * Math.abs(xScaleY);
         // A heading rotated 270 degrees on a left or right edge inside a parent swaps the
         // coefficients: its width follows the parent's height and its height the parent's width.
         heading90 = (parentId != 0 && block.ID == this._currentHeadingId && _currentHeadingEdge != 2 && _currentHeadingEdge != 3
                 && block.TransProps != null && SchemeUtils.isEqual(block.TransProps.Angle, 270.0));
         if (heading90)
            {
            xLocPinXOffset = mmToInch(xCenterX) * parentHC * Math.abs(xScaleX);
            xLocPinYOffset = mmToInch(xCenterY) * parentWC * Math.abs(xScaleY);
            xWidth = Math.abs(mmToInch(xSizeX)) * parentHC * Math.abs(xScaleX);
            xHeight = Math.abs(mmToInch(xSizeY)) * parentWC * Math.abs(xScaleY);
            }

         xLocPinX = (xWidth / 2) - xLocPinXOffset;
         xLocPinY = (xHeight / 2) + xLocPinYOffset;
         xPinX = mmToInch(block.OrgX) * parentWidthCoeff + parentWidth / 2;
         xPinY = mmToInch(-block.OrgY) * parentHeightCoeff + parentHeight / 2;

         if (this._useMasterPart && block == this._primBlock)
            {
            xPinX = 0;
            xPinY = 0;
            }

         if (Math.abs(xLocPinXOffset) > BaseGraphic.FloatTolerance && xWidth > 0.00001)
            xLocPinXFStr = String.format(" F=\"Width*%s\"", getTrueFloatValStr(xLocPinX / xWidth));
         if (Math.abs(xLocPinYOffset) > BaseGraphic.FloatTolerance && xHeight > 0.00001)
            xLocPinYFStr = String.format(" F=\"Height*%s\"", getTrueFloatValStr(xLocPinY / xHeight));
         xFlipXStr = xScaleX < 0.0 ? "1" : "0";
         xFlipYStr = xScaleY < 0.0 ? "1" : "0";

         // Inside a group, pin and size become fractions of the parent sheet's size.
         if (parentId != 0)
            {
            if (parentWidth > 0.00001)
               {
               xPinXFStr = String.format(" F = \"Sheet.%d!Width*%s\"", parentId, getTrueFloatValStr(xPinX / parentWidth));
               xWidthFStr = String.format(" F = \"Sheet.%d!Width*%s\"", parentId, getTrueFloatValStr(xWidth / parentWidth));
               }
            if (parentHeight > 0.00001)
               {
               xPinYFStr = String.format(" F = \"Sheet.%d!Height*%s\"", parentId, getTrueFloatValStr(xPinY / parentHeight));
               xHeightFStr = String.format(" F = \"Sheet.%d!Height*%s\"", parentId, getTrueFloatValStr(xHeight / parentHeight));
               }
            if (heading90)
               {
               if (parentHeight > 0.00001)
                  xWidthFStr = String.format(" F = \"Sheet.%d!Height*%s\"", parentId, getTrueFloatValStr(xWidth / parentHeight));
               if (parentWidth > 0.00001)
                  xHeightFStr = String.format(" F = \"Sheet.%d!Width*%s\"", parentId, getTrueFloatValStr(xHeight / parentWidth));
               }
            }//if (parentId != 0)

         // A glued block follows its connection point through pin formulas.
         if (getConnPointDef(block, -1))
            {
            xPinXFStr = _pinXStrDef;
            xPinYFStr = _pinYStrDef;
            xCustomTagsContent += _beginXYEndXYDef;
            }

         }
      // Override mode: only the structure of the master is replayed, so no page shape is written
      // here.
      if (this._curInsert != null && this._usePageMasterDefMode == true)
         {
         int xActualParentId = parentId;
         boolean xUseGroup = false;

         if(this._relationshipTestMode == false)
            {
            // A grouped block's children attach to it by its ID; otherwise they attach to the
            // enclosing parent.
            xUseGroup = this.checkUseGroup(block);
            if (xUseGroup == true)
               xActualParentId = _shapeCount;

            if (xUseGroup == true)
               {
               _pageMasterDef.append(String.format(this.getShapeMasterGroupHeaderTemplate(), _shapeCount, _pageMasterDefID, getTrueFloatValStr(xPinX), xPinXFStr,
                       getTrueFloatValStr(xPinY), xPinYFStr, getTrueFloatValStr(xWidth), xWidthFStr, getTrueFloatValStr(xHeight), xHeightFStr,
                       getTrueFloatValStr(xLocPinX), xLocPinXFStr, getTrueFloatValStr(xLocPinY), xLocPinYFStr, xCustomTagsContent));
               }
            }

         for (int i = 0; i < block.Objects.size(); i++)
            {
            if (block.Objects.get(i) instanceof AttributeRef || block.Objects.get(i) instanceof AttributeDef)
               continue;

            this.writeShape(block.Objects.get(i), xActualParentId, xWidth, xHeight, parentWC * Math.abs(xScaleX), parentHC * Math.abs(xScaleY));
            }

         if(this._relationshipTestMode == false)
            {
            if (xUseGroup == true)
               _pageMasterDef.append("</Shapes></Shape>");
            }
         return;
      }

      // Library parameters replace the block's own when the library has any.
      Primitive prim = this._scheme.findPrimInLibsById(block.SourceID, block.LibID);
      if (prim != null)
         if (!prim.PrimParams.isEmpty())
            block.BlockParams = prim.PrimParams;

      if(this._relationshipTestMode == false)
         {
         xCustomTagsContent += this.getGluePointsContent(block, xPinX, xPinY, xLocPinX, xLocPinY);
         }

      if(this._relationshipTestMode == false)
         {
         if (this._useMasterPart == true)
            {
            xCurrentPart = this._visioMastersMasterPart;
            // Master contents use layer 0 only.
            xLayerMemberStr = new StringBuilder();
            xLayerMemberStr.append("0");
         }
         else
            xCurrentPart = this._visioPagesPage1Part;

         xCurrentPart.append(String.format(this.getVisioPagesPageGroupMainTemplate(), _shapeCount, getTrueFloatValStr(xPinX), xPinXFStr, getTrueFloatValStr(xPinY), xPinYFStr,
                 getTrueFloatValStr(xWidth), xWidthFStr, getTrueFloatValStr(xHeight), xHeightFStr, getTrueFloatValStr(xLocPinX), xLocPinXFStr,
                 getTrueFloatValStr(xLocPinY), xLocPinYFStr, xFlipXStr, xFlipYStr, getTrueFloatValStr(xAngle), xLayerMemberStr, xCustomTagsContent,
                 getMasterPropertySectionContent(block)));

         if (block.emText())
            {
            if (block.EmbeddedText.Inscribe)
               {
               this.fillEmStyle(block.EmbeddedText, xCurrentPart);
               this.addEm(block.EmbeddedText, xCurrentPart);
               }
            else
               {
               // Non-inscribed text is placed relative to the block's own size in inches.
               this.writeTextShape(block, parentId, Math.abs(block.MaxPtX - block.MinPtX) / 25.4, Math.abs(block.MaxPtY - block.MinPtY) / 25.4, parentWidthCoeff, parentHeightCoeff);
               }
            }

         xCurrentPart.append("<Shapes>");
         }

      // No writeShape call has run since this block's own, so _shapeCount is still its sheet ID.
      int xParentId = _shapeCount; // Применяется, например, для определения родительских контуров блока.

      for (int i = 0; i < block.Objects.size(); i++) // записываем содержимое блока
         {
         if (block.Objects.get(i) instanceof AttributeRef || block.Objects.get(i) instanceof AttributeDef)
            continue; // инорирование обработки аттрибутов в блоке
         if (heading90)
            this.writeShape(block.Objects.get(i), xParentId, xWidth, xHeight, parentHC * Math.abs(xScaleX), parentWC * Math.abs(xScaleY));
         else
            this.writeShape(block.Objects.get(i), xParentId, xWidth, xHeight, parentWC * Math.abs(xScaleX), parentHC * Math.abs(xScaleY));
         }

      if (block.Objects != null && !block.Objects.isEmpty())
         {
         int count = block.Objects.size();
         for (int i = 0; i < count; i++)
            {
            BaseGraphic bg = block.Objects.get(i);
            if (bg == null)
               continue;
            if (!(bg instanceof AttributeDef))
               continue;
            if (this._useMasterPart == true)
               continue;

            Attribute attr = (Attribute) bg;
            if (attr.invisible())
               continue;
            if (attr.getText().isEmpty())
               continue;

            RectTextLine line = (RectTextLine) attr.Lines.get(0);
            if (line.FontName.equalsIgnoreCase("symbol"))
               continue; // Avoid symbol writing

            if (attr.Inscribe == true && attr.AutoSize == false)
               {
                  if (attr.getEngine() == null)
                     attr.setEngine(this._engine);
                  attr.setInscribeExt(block, true, true, false);
               }
            // In the writing pass, non-inscribed attributes are not shrunk with the block: a scale
            // below 1 is replaced by 1.
            double scaleX = this._relationshipTestMode==false && attr.Inscribe == false && xScaleX < 1.0 ? 1.0 : xScaleX;
            double scaleY = this._relationshipTestMode==false && attr.Inscribe == false && xScaleY < 1.0 ? 1.0 : xScaleY;
            this.writeShape(attr, xParentId, xWidth, xHeight, parentWC * Math.abs(scaleX), parentHC * Math.abs(scaleY));
            }
         }

      if(this._relationshipTestMode == false && xCurrentPart != null)
         {
         xCurrentPart.append("</Shapes>");
         xCurrentPart.append("</Shape>");
         }
   }

  /**
   * Writes a container or list as a Group shape. Its User section carries the container settings,
   * and its Relationships formula lists the members found in the counting pass. Children are
   * written with the container's heading ID and edge in effect, and attribute definitions follow
   * the other children.
   */
  private void writeContainer( Container xContainer,
                               int parentId,
                               double parentWidth,
                               double parentHeight,
                               double parentWidthCoeff,
                               double parentHeightCoeff ) throws Exception
  {
    boolean isRelationship;

    // Every container is recorded, contained or not, because its members refer to it through this
    // entry.
    if ( _relationshipTestMode )
      _relationshipHashTable.put( xContainer.ID, _shapeCount );

    if ( xContainer.Objects == null || xContainer.Objects.isEmpty() )
      return;

    HashSet<Integer> xHash = new HashSet<>();
    int xLayerIndex = getLayerIndex( xContainer );
    StringBuilder xLayerMemberStr = new StringBuilder();
    if ( !_relationshipTestMode )
      xLayerMemberStr.append( xLayerIndex );

    SchemeObject xObj = _scheme.layerById( xContainer.LayerID );
    if ( xObj == null )
    {
      if ( _curInsert != null )
        xObj = _scheme.layerById( _curInsert.LayerID );
      else
        xObj = getCosmeticLayer();

      if ( xObj == null )
      {
        if ( !_relationshipTestMode )
          Core.logger.info( "Ошибка записи фигуры: отсутствует косметический слой" );

        return;
      }
    }

    BaseGraphic xBG = xObj.BG;
    // LayerMember lists every layer used inside the container, starting with its own.
    if ( !_relationshipTestMode && !_useMasterPart && (xBG instanceof PhxLayer) )
    {
      xHash.add( xLayerIndex );
      fillLayerMemberStr( xContainer, xHash, xLayerMemberStr );
    }

    double xWidth = 0.0;
    double xHeight = 0.0;
    double xAngle = 0.0;
    double xPinX = 0.0;
    double xPinY = 0.0;
    double xLocPinX = 0.0;
    double xLocPinY = 0.0;
    double xScaleX = 0.0;
    double xScaleY = 0.0;

    String xPinXFStr = null;
    String xPinYFStr = null;
    String xWidthFStr = null;
    String xHeightFStr = null;
    String xLocPinXFStr = null;
    String xLocPinYFStr = null;
    String xFlipXStr = null;
    String xFlipYStr = null;

    String xCustomTagsContent = null;

    if ( !_relationshipTestMode )
    {
      xAngle = -SchemeEngine.NormAngle(xContainer.TransProps == null? 0: xContainer.TransProps.Angle) * Math.PI / 180.0;

      double xCenterX = xContainer.TransProps == null? 0: xContainer.TransProps.CenterX;
      double xCenterY = xContainer.TransProps == null? 0: xContainer.TransProps.CenterY;
      xScaleX = xContainer.TransProps == null? 1: xContainer.TransProps.ScaleX;
      xScaleY = xContainer.TransProps == null? 1: xContainer.TransProps.ScaleY;

      double xSizeX = Math.abs( xContainer.MaxPtX - xContainer.MinPtX );
      double xSizeY = Math.abs( xContainer.MaxPtY - xContainer.MinPtY );

      StringBuilder containerRelationship = new StringBuilder();
      containerRelationship.append( "<Cell V=\"15\" N=\"ShapePlaceStyle\"/>" );
      if ( xContainer.AsList )
        containerRelationship.append( "<Cell V=\"0\" N=\"Relationships\" F=\"SUM(DEPENDSON(2" );
      else
        containerRelationship.append( "<Cell V=\"0\" N=\"Relationships\" F=\"SUM(DEPENDSON(1" );

      isRelationship = false;
      // Members are the recorded objects whose ContainerID is this container. Example: members
      // with sheets 9 and 12 give SUM(DEPENDSON(1,Sheet.9!SheetRef(),Sheet.12!SheetRef())).
      for ( DoubleIntegerMap.Cursor cursor : _relationshipHashTable )
      {
        SchemeObject obj = _scheme.getObjectSilent( cursor.key );
        if ( obj != null && obj.BG != null && obj.BG.ContainerID == xContainer.ID )
        {
          isRelationship = true;
          containerRelationship.append( String.format( ",Sheet.%d!SheetRef()", cursor.value ) );
        }
      }

      String containerContent;
      // Empty category settings fall back to ContainerStyleDefaults, 0 and DoNotContain.
      // Comma-separated category lists are written with semicolons.
      if ( xContainer.AsList )
        containerContent = String.format( getListTemplate(),
          getTrueFloatValStr( mmToInch( xContainer.Margin ) ),
          xContainer.AutomaticResize,
          xContainer.Locked? 1: 0,
          xContainer.ListAlignment,
          xContainer.ListDirection,
          Strings.isVoid( xContainer.Categories )? "ContainerStyleDefaults": xContainer.Categories.replace(",",";"),
          Strings.isVoid( xContainer.ListRequiredCategories ) ? "0" : xContainer.ListRequiredCategories.replace(",",";"),
          Strings.isVoid( xContainer.ListExcludedCategories ) ? "DoNotContain" : xContainer.ListExcludedCategories.replace(",",";") );
      else
        containerContent = String.format( getContainerTemplate(),
          getTrueFloatValStr( mmToInch( xContainer.Margin ) ),
          xContainer.AutomaticResize,
          xContainer.Locked? 1: 0,
          Strings.isVoid( xContainer.Categories )? "ContainerStyleDefaults": xContainer.Categories.replace(",",";"),
          Strings.isVoid( xContainer.RequiredCategories )? "0": xContainer.RequiredCategories.replace(",",";"),
          Strings.isVoid( xContainer.ExcludedCategories )? "DoNotContain": xContainer.ExcludedCategories.replace(",",";") );

      containerRelationship.append( "))\"/>" );

      // Without members the Relationships cell is left out and only the settings are written.
      if ( isRelationship )
      {
        containerRelationship.append( containerContent );
        xCustomTagsContent = containerRelationship.toString();
      }
      else
        xCustomTagsContent = containerContent;

      double xLocPinXOffset = mmToInch( xCenterX ) * parentWidthCoeff * Math.abs( xScaleX );
      double xLocPinYOffset = mmToInch( xCenterY ) * parentHeightCoeff * Math.abs( xScaleY );
      xWidth  = Math.abs( mmToInch( xSizeX ) ) * parentWidthCoeff * Math.abs( xScaleX );
      xHeight = Math.abs( mmToInch( xSizeY ) ) * parentHeightCoeff * Math.abs( xScaleY );
      xLocPinX = xWidth / 2 - xLocPinXOffset;
      xLocPinY = xHeight / 2 + xLocPinYOffset;

      xPinX = mmToInch( xContainer.OrgX ) * parentWidthCoeff + parentWidth / 2;
      xPinY = mmToInch( -xContainer.OrgY ) * parentHeightCoeff + parentHeight / 2;

      xPinXFStr = "";
      xPinYFStr = "";
      xWidthFStr = "";
      xHeightFStr = "";
      xLocPinXFStr = " F=\"Width*0.5\"";
      xLocPinYFStr = " F=\"Height*0.5\"";
      if ( Math.abs( xLocPinXOffset ) > BaseGraphic.FloatTolerance && xWidth > 1E-5 )
        xLocPinXFStr = String.format( " F=\"Width*%s\"", getTrueFloatValStr( xLocPinX / xWidth ) );
      if ( Math.abs( xLocPinYOffset ) > BaseGraphic.FloatTolerance && xHeight > 1E-5 )
        xLocPinYFStr = String.format(" F=\"Height*%s\"", getTrueFloatValStr( xLocPinY / xHeight ) );

      // Отрицательный масштабный коэффициент контейнера записывается как Flip
      xFlipXStr = xScaleX < 0? "1": "0";
      xFlipYStr = xScaleY < 0? "1": "0";

      if ( parentId != 0 )
      {
        if ( parentWidth > 1e-05 )
        {
          xPinXFStr = String.format( " F = \"Sheet.%d!Width*%s\"", parentId, getTrueFloatValStr( xPinX / parentWidth ) );
          xWidthFStr = String.format( " F = \"Sheet.%d!Width*%s\"", parentId, getTrueFloatValStr( xWidth / parentWidth ) );
        }

        if ( parentHeight > 1e-05 )
        {
          xPinYFStr = String.format( " F = \"Sheet.%d!Height*%s\"", parentId, getTrueFloatValStr( xPinY / parentHeight ) );
          xHeightFStr = String.format( " F = \"Sheet.%d!Height*%s\"", parentId, getTrueFloatValStr( xHeight / parentHeight ) );
        }
      }
    }

    // Override mode: the children are replayed into the master definition, opening a MasterShape
    // group only when checkUseGroup asks for one.
    if ( _curInsert != null && _usePageMasterDefMode ) // если находимся в режиме заполнения мастера, то просто проходимся по объектам контейнера
    {
      int xActualParentId = 0;
      boolean xUseGroup = false;

      if ( !_relationshipTestMode )
      {
        xActualParentId = parentId;

        xUseGroup = checkUseGroup( xContainer );
        if ( xUseGroup )
          xActualParentId = _shapeCount;

        // Если нужно - открываем Group
        if ( xUseGroup )
        {
          _pageMasterDef.append( String.format(
            getShapeMasterGroupHeaderTemplate(),
            _shapeCount, _pageMasterDefID,
            getTrueFloatValStr( xPinX ), xPinXFStr,
            getTrueFloatValStr( xPinY ), xPinYFStr,
            getTrueFloatValStr( xWidth ), xWidthFStr,
            getTrueFloatValStr( xHeight ), xHeightFStr,
            getTrueFloatValStr( xLocPinX ), xLocPinXFStr,
            getTrueFloatValStr( xLocPinY ), xLocPinYFStr,
            xCustomTagsContent ));
        }
      }

      // Вызываем writeShape для всех дочерних объектов контейнера
      for ( int i = 0; i < xContainer.Objects.size(); i++ )
        if ( !(xContainer.Objects.get( i ) instanceof AttributeRef) && !( xContainer.Objects.get( i ) instanceof AttributeDef ) )
          writeShape( xContainer.Objects.get( i ), xActualParentId, xWidth, xHeight, parentWidthCoeff * Math.abs( xScaleX ), parentHeightCoeff * Math.abs( xScaleY ) );

      // Если нужно - закрываем Group
      if ( xUseGroup && !_relationshipTestMode )
        _pageMasterDef.append( "</Shapes></Shape>" );

      return;
    }

    StringBuilder xCurrentPart = null;
    // Записать шейп и получить его ID
    if ( !_relationshipTestMode )
    {
      if ( _useMasterPart )
      {
        xCurrentPart = _visioMastersMasterPart;
        xLayerMemberStr = new StringBuilder();
        xLayerMemberStr.append( "0" );
      }
      else
      {
        xCurrentPart = _visioPagesPage1Part;
        // A container that is itself inside a container also gets the member-side relationship
        // cells.
        xCustomTagsContent += getShapeRelationshipContent( xContainer );
      }

      xCurrentPart.append( String.format(
        getVisioPagesPageGroupMainTemplate(),
        _shapeCount,
        getTrueFloatValStr( xPinX ), xPinXFStr,
        getTrueFloatValStr( xPinY ), xPinYFStr,
        getTrueFloatValStr( xWidth ), xWidthFStr,
        getTrueFloatValStr( xHeight ), xHeightFStr,
        getTrueFloatValStr( xLocPinX ), xLocPinXFStr,
        getTrueFloatValStr( xLocPinY ), xLocPinYFStr,
        xFlipXStr,
        xFlipYStr,
        getTrueFloatValStr( xAngle ),
        xLayerMemberStr,
        xCustomTagsContent,
        getMasterPropertySectionContent( xContainer )) );

      xCurrentPart.append( "<Shapes>" ); // Открыть тэг Shapes
    }

    // No writeShape call has run since the container's own, so _shapeCount is its sheet ID.
    int xParentId = _shapeCount;
    // Определить данные заголовка
    _currentHeadingId = xContainer.getHeadingId();
    _currentHeadingEdge = xContainer.getHeadingEdge();

    // Записать примитивы контейнера в XML, кроме атрибутов
    for ( int i = 0; i < xContainer.Objects.size(); i++ )
      if ( !(xContainer.Objects.get( i ) instanceof AttributeRef) && !(xContainer.Objects.get( i ) instanceof AttributeDef) )
        writeShape( xContainer.Objects.get( i ), xParentId, xWidth, xHeight, parentWidthCoeff * Math.abs( xScaleX ), parentHeightCoeff * Math.abs( xScaleY ) );

    // Записать атрибуты установленные шаблоном
    if ( xContainer.Objects != null && !xContainer.Objects.isEmpty() )
    {
      final int count = xContainer.Objects.size();
      for ( int i = 0; i < count; i++ )
      {
        final BaseGraphic bg = xContainer.Objects.get( i );
        if ( bg == null || !(bg instanceof AttributeDef) || _useMasterPart ) continue;
        final Attribute attr = (Attribute) bg;
        if ( attr.invisible() || attr.getText().isEmpty() ) continue;

        final RectTextLine line = (RectTextLine) attr.Lines.get( 0 );
        // Symbol-font attributes are skipped.
        if ( !line.FontName.equalsIgnoreCase( "symbol" ) )
          writeShape( attr, xParentId, xWidth, xHeight, parentWidthCoeff * Math.abs( xScaleX ), parentHeightCoeff * Math.abs( xScaleY ) );
      }
    }

    // Обнулить данные заголовка
    _currentHeadingId = 0;

    // Закрыть шейп
    if ( !_relationshipTestMode )
    {
      xCurrentPart.append( "</Shapes>" ); // Закрыть тэг Shapes
      xCurrentPart.append( "</Shape>" ); // Закрыть тэг Shape
    }
  }

  /**
   * Подготавливает VSDX файл к экспорту: записывает свойства документа, связи и document.xml,
   * создает каталоги архива.
   */
  private void prepareVSDXFile() throws Exception
  {
    // Directory entries are empty entries whose names end with a slash; each putNextEntry closes
    // the entry before it.
    putStateCaption( "Выполняется экспорт схемы" );
    putStateText( "Статус: подготавливается VSDX-файл" );

    _zipOutputStream.putNextEntry( new ZipEntry( "docProps/" ) );
    _zipOutputStream.putNextEntry( new ZipEntry( "docProps/core.xml" ) );
    _zipOutputStream.write( _docPropsCoreTemplate.toString().getBytes( StandardCharsets.UTF_8 ) );
    _zipOutputStream.putNextEntry( new ZipEntry( "docProps/app.xml" ) );
    _zipOutputStream.write( _docPropsAppTemplate.toString().getBytes( StandardCharsets.UTF_8 ) );
    _zipOutputStream.putNextEntry( new ZipEntry( "docProps/custom.xml" ) );
    _zipOutputStream.write( _docPropsCustomTemplate.toString().getBytes( StandardCharsets.UTF_8 ) );

    _zipOutputStream.putNextEntry( new ZipEntry( "_rels/" ) );
    _zipOutputStream.putNextEntry( new ZipEntry( "_rels/.rels" ) );
    _zipOutputStream.write( _relsRelsTemplate.toString().getBytes( StandardCharsets.UTF_8 ) );

    _zipOutputStream.putNextEntry( new ZipEntry( "visio/" ) );

    _zipOutputStream.putNextEntry( new ZipEntry( "visio/document.xml" ) );
    _zipOutputStream.write( _visioDocumentTemplate.toString().getBytes( StandardCharsets.UTF_8 ) );

    _zipOutputStream.putNextEntry( new ZipEntry( "visio/_rels/" ) );
    _zipOutputStream.putNextEntry( new ZipEntry( "visio/pages/" ) );
    _zipOutputStream.putNextEntry( new ZipEntry( "visio/pages/_rels/" ) );
    _zipOutputStream.putNextEntry( new ZipEntry( "visio/media/" ) );
    _zipOutputStream.putNextEntry( new ZipEntry( "visio/masters/" ) );
    _zipOutputStream.putNextEntry( new ZipEntry( "visio/masters/_rels/" ) );
  }

  /**
   * Функция дописывает оставшиеся части VSDX файла и завершает запись ZIP-архива
   */
  private void finishVSDXFile() throws Exception
  {
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // VISIO/COMMENTS.XML
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    _zipOutputStream.putNextEntry( new ZipEntry( "visio/comments.xml" ) );
    // The comments part is always written, with empty lists when there are no notes.
    String buffStr = String.format( _visioCommentsTemplate.toString(), _visioAuthorEntryPart, _visioCommentEntryPart );
    _zipOutputStream.write( buffStr.getBytes( StandardCharsets.UTF_8 ) );

    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // VISIO/WINDOWS.XML
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    _zipOutputStream.putNextEntry( new ZipEntry( "visio/windows.xml" ) );
    // The view centre comes from the first page written, and the grid flag from the scheme.
    buffStr = String.format( _visioWindowsTemplate.toString(), getTrueFloatValStr( _posPageXFirst ), getTrueFloatValStr( _posPageYFirst ), (_scheme.showGrid? 1: 0) );
    _zipOutputStream.write( buffStr.getBytes( StandardCharsets.UTF_8 ) );

    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // [Content_Types].xml
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    _zipOutputStream.putNextEntry( new ZipEntry( "[Content_Types].xml" ) );
    // Master overrides fill the first slot and page overrides the second.
    buffStr = String.format( _contentTypesTemplate.toString(), _contentTypeMastersPart, _contentTypePagePart );
    _zipOutputStream.write( buffStr.getBytes( StandardCharsets.UTF_8 ) );

    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // visio/_rels/document.xml.rels
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    _zipOutputStream.putNextEntry( new ZipEntry( "visio/_rels/document.xml.rels" ) );
    // The masters relationship, rId4, is present only when a master registered it.
    buffStr = String.format( _visioRelsDocumentXmlRelsTemplate.toString(), _visioRelsDocumentXmlRelsMastersPart );
    _zipOutputStream.write( buffStr.getBytes( StandardCharsets.UTF_8 ) );

    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // visio/pages/pages.xml
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    _zipOutputStream.putNextEntry( new ZipEntry( "visio/pages/pages.xml" ) );
    _zipOutputStream.write( _visioPagesPagesPart.toString().getBytes( StandardCharsets.UTF_8 ) );

    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // visio/pages/_rels/pages.xml.rels
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    _zipOutputStream.putNextEntry( new ZipEntry( "visio/pages/_rels/pages.xml.rels" ) );
    _zipOutputStream.write( _visioPagesRelsPagesXmlRelsPart.toString().getBytes( StandardCharsets.UTF_8 ) );

    // Per-page relationship parts buffered by writePage.
    for ( VSDXItem vsdxItem : _pageXmlRelsList )
    {
      _zipOutputStream.putNextEntry( new ZipEntry( "visio/pages/_rels/" + vsdxItem._name ) );
      _zipOutputStream.write( vsdxItem._bytes );
    }

    if ( _mediaList.size() > 0 )
    {
      for ( VSDXItem vsdxItem : _mediaList )
      {
        _zipOutputStream.putNextEntry( new ZipEntry( "visio/media/" + vsdxItem._name ) );
        _zipOutputStream.write( vsdxItem._bytes );
      }
    }

    // masters.xml and its rels exist only when at least one master was created.
    if ( _masterList.size() > 0 )
    {
      for ( VSDXItem vsdxItem : _masterList )
      {
        _zipOutputStream.putNextEntry( new ZipEntry( "visio/masters/" + vsdxItem._name ) );
        _zipOutputStream.write( vsdxItem._bytes );
      }

      // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
      // visio/masters/masters.xml
      // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
      _zipOutputStream.putNextEntry( new ZipEntry( "visio/masters/masters.xml" ) );
      buffStr = String.format( _visioMastersMastersTemplate.toString(), _visioMastersMastersPart );
      _zipOutputStream.write( buffStr.getBytes( StandardCharsets.UTF_8 ) );

      // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
      // visio/masters/_rels/masters.xml.rels
      // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
      _zipOutputStream.putNextEntry( new ZipEntry( "visio/masters/_rels/masters.xml.rels" ) );
      buffStr = String.format( _visioMastersRelsMastersXmlRelsTemplate.toString(), _visioMastersRelsMastersXmlRelsPart );
      _zipOutputStream.write( buffStr.getBytes( StandardCharsets.UTF_8 ) );
    }

    // finish completes the archive but leaves the caller's stream open.
    _zipOutputStream.finish();

    // Progress jumps to the total shape count.
    putStateProgressPosition( _scheme.SortShapes.size() );
    putStateText( "Статус: VSDX-файл сформирован" );
  }

  /**
   * Функция преобразует цвет в цветовой код
   *
   * @param color цвет
   * @return Цветовой код
   */
  private String getColorCode( Color color )
  {
    // Example: RGB 255, 128, 0 gives #FF8000, and null gives #000000.
    if ( color == null )
    {
      color = Color.BLACK; // Цвет по умолчанию
    }

    return String.format( "#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue() );
  }

  private String getTrueFloatValStr( double v )
  {
    // Double.toString already writes a dot, and small or large values keep exponent notation such
    // as 1.0E-5.
    return String.valueOf( v ).replace( ",", "." );
  }

    /**
     * Constant custom, core and app properties; the core properties set the language to ru-RU.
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
     * Declares image extensions and the constant parts. The first %s takes master overrides and
     * the second page overrides.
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
     * Package-level relationships to the document and the three property parts.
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
     * Slots for the author list and the comment list.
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
     * Window settings; its slots are the view centre X and Y and the grid flag.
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
     * Constant document settings and document sheet, without slots.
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
     * rId1 to rId3 go to pages, windows and comments, so the masters part takes rId4 when present.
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

    private void fillVisioMastersRelsMastersXmlRelsTemplate() {
        _visioMastersRelsMastersXmlRelsTemplate
                .append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>")
                .append("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">")
                .append("%s")
                .append("</Relationships>");
    }

    private void fillVisioMastersMastersTemplate() {
        _visioMastersMastersTemplate
                .append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append("<Masters xml:space=\"preserve\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" ")
                .append("   xmlns=\"http://schemas.microsoft.com/office/visio/2012/main\">")
                .append("%s")
                .append("</Masters> ");
    }

    /**
     * Master file wrapper. Its slot takes the master's shapes as an argument, so percent signs in
     * that content are left alone.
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
        // Locked solid rectangle used as the background master; the six slots are pin, size and
        // loc pin in inches.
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
        return template.toString();
    }

    /** Шаблон для фигуры в Masters.xml: образец обычной линии. */
    private String getVisioMastersDynamicLineMasterTemplate() {
        // Constant connector shape whose GUARD formulas keep pin and width tied to BeginX and
        // EndX, so instances follow their end points.
        StringBuilder t = new StringBuilder();
        t.append("<Shape ID=\"5\" OriginalID=\"0\" Type=\"Shape\" LineStyle=\"0\" FillStyle=\"0\" TextStyle=\"0\">")
                .append("   <Cell N=\"PinX\" V=\"0.7874015866287351\" U=\"MM\" F=\"GUARD((BeginX+EndX)/2)\"/>")
                .append("   <Cell N=\"PinY\" V=\"0\" U=\"MM\" F=\"GUARD((BeginY+EndY)/2)\"/>")
                .append("   <Cell N=\"Width\" V=\"1.57480317325747\" U=\"MM\" F=\"GUARD(EndX-BeginX)\"/>")
                .append("   <Cell N=\"Height\" V=\"0.1968503937007874\" F=\"GUARD(0.19685039370079DL)\"/>")
                .append("   <Cell N=\"LocPinX\" V=\"0.7874015866287351\" U=\"MM\" F=\"GUARD(Width*0.5)\"/>")
                .append("   <Cell N=\"LocPinY\" V=\"0.09842519685039369\" F=\"GUARD(Height*0.5)\"/>")
                .append("   <Cell N=\"Angle\" V=\"0\" F=\"GUARD(0DA)\"/>")
                .append("   <Cell N=\"FlipX\" V=\"0\" F=\"GUARD(FALSE)\"/>")
                .append("   <Cell N=\"FlipY\" V=\"0\" F=\"GUARD(FALSE)\"/>")
                .append("   <Cell N=\"ResizeMode\" V=\"0\"/>")
                .append("   <Cell N=\"BeginX\" V=\"0\" U=\"MM\"/>")
                .append("   <Cell N=\"BeginY\" V=\"0\" U=\"MM\"/>")
                .append("   <Cell N=\"EndX\" V=\"1.57480317325747\"/>")
                .append("   <Cell N=\"EndY\" V=\"0\" U=\"MM\"/>")
                .append("   <Cell N=\"TxtPinX\" V=\"0.7874015569686889\" F=\"SETATREF(Controls.TextPosition)\"/>")
                .append("   <Cell N=\"TxtPinY\" V=\"0.09842519462108612\" F=\"SETATREF(Controls.TextPosition.Y)\"/>")
                .append("   <Cell N=\"TxtWidth\" V=\"0.8333333333333333\" F=\"MAX(TEXTWIDTH(TheText),5*Char.Size)\"/>")
                .append("   <Cell N=\"TxtHeight\" V=\"0.2\" F=\"TEXTHEIGHT(TheText,TxtWidth)\"/>")
                .append("   <Cell N=\"TxtLocPinX\" V=\"0.4166666666666666\" F=\"TxtWidth*0.5\"/>")
                .append("   <Cell N=\"TxtLocPinY\" V=\"0.1\" F=\"TxtHeight*0.5\"/>")
                .append("   <Cell N=\"TxtAngle\" V=\"0\"/>")
                .append("   <Cell N=\"LockHeight\" V=\"1\"/>")
                .append("   <Cell N=\"LockCalcWH\" V=\"1\"/>")
                .append("   <Cell N=\"NoAlignBox\" V=\"1\"/>")
                .append("   <Cell N=\"DynFeedback\" V=\"2\"/>")
                .append("   <Cell N=\"GlueType\" V=\"2\"/>")
                .append("   <Cell N=\"BegTrigger\" V=\"1\" F=\"_XFTRIGGER(EventXFMod)\"/>")
                .append("   <Cell N=\"EndTrigger\" V=\"1\" F=\"_XFTRIGGER(EventXFMod)\"/>")
                .append("   <Cell N=\"ObjType\" V=\"2\"/>")
                .append("   <Cell N=\"NoLiveDynamics\" V=\"1\"/>")
                .append("   <Cell N=\"ConFixedCode\" V=\"3\"/>")
                .append("   <Cell N=\"ShapeSplittable\" V=\"1\"/>")
                .append("   <Cell N=\"LayerMember\" V=\"0\"/>")
                .append("   <Section N=\"Control\">")
                .append("       <Row N=\"TextPosition\">")
                .append("           <Cell N=\"X\" V=\"0.7874015569686889\"/>")
                .append("           <Cell N=\"Y\" V=\"0.09842519462108612\"/>")
                .append("           <Cell N=\"XDyn\" V=\"0.7874015569686889\" F=\"Controls.TextPosition\"/>")
                .append("           <Cell N=\"YDyn\" V=\"0.09842519462108612\" F=\"Controls.TextPosition.Y\"/>")
                .append("           <Cell N=\"XCon\" V=\"5\"/>")
                .append("           <Cell N=\"YCon\" V=\"0\"/>")
                .append("           <Cell N=\"CanGlue\" V=\"0\"/>")
                .append("           <Cell N=\"Prompt\" V=\"Reposition Text\"/>")
                .append("       </Row>")
                .append("   </Section>")
                .append("   <Section N=\"Geometry\" IX=\"0\">")
                .append("       <Cell N=\"NoFill\" V=\"1\"/>")
                .append("       <Cell N=\"NoLine\" V=\"0\"/>")
                .append("       <Cell N=\"NoShow\" V=\"0\"/>")
                .append("       <Cell N=\"NoSnap\" V=\"0\"/>")
                .append("       <Cell N=\"NoQuickDrag\" V=\"0\"/>")
                .append("       <Row T=\"MoveTo\" IX=\"1\">")
                .append("           <Cell N=\"X\" V=\"0\"/>")
                .append("           <Cell N=\"Y\" V=\"0.09842519685039369\"/>")
                .append("       </Row>")
                .append("       <Row T=\"LineTo\" IX=\"2\">")
                .append("           <Cell N=\"X\" V=\"1.57480317325747\"/>")
                .append("           <Cell N=\"Y\" V=\"0.09842519685039369\"/>")
                .append("       </Row>")
                .append("   </Section>")
                .append("</Shape>");
        return t.toString();
    }

    /**
     * Page part prologue ending in an open Shapes element; writePage closes it after the shapes.
     */
    private void fillVisioPagesPageTemplate() {
        _visioPagesPageTemplate.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append("<PageContents xmlns=\"http://schemas.microsoft.com/office/visio/2012/main\" ")
                .append("\t\t  xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"")
                .append("\t\t  xml:space=\"preserve\">")
                .append("   <Shapes>");
    }

    /** Верстка изображения. */
    private String getVisioPagesPageImageTemplate() {
        // 27 slots: ID, six value and formula pairs, four image pairs, angle, layer, custom cells,
        // transparency, ForeignData attributes and the relationship number.
        StringBuilder t = new StringBuilder();
        t.append("<Shape ID=\"%d\" Type=\"Foreign\" LineStyle=\"2\" FillStyle=\"2\" TextStyle=\"2\">")
                .append("   <Cell N=\"PinX\" V=\"%s\"%s/>") // Координаты точки привязки фигуры
                .append("   <Cell N=\"PinY\" V=\"%s\"%s/>")
                .append("   <Cell N=\"Width\" V=\"%s\"%s/>") // Прямоугольная зона фигуры
                .append("   <Cell N=\"Height\" V=\"%s\"%s/>")
                .append("   <Cell N=\"LocPinX\" V=\"%s\"%s/>") // Точка на фигуре, которая совпадает с ее координатами
                .append("   <Cell N=\"LocPinY\" V=\"%s\"%s/>")
                .append("   <Cell N=\"ImgOffsetX\" V=\"%s\"%s/>") // Начальная точка отсчета вставки изображения относительно точки вставки фигуры
                .append("   <Cell N=\"ImgOffsetY\" V=\"%s\"%s/>")
                .append("   <Cell N=\"ImgWidth\" V=\"%s\"%s/>") // Размер образа
                .append("   <Cell N=\"ImgHeight\" V=\"%s\"%s/>")
                .append("   <Cell N=\"Angle\" V=\"%s\"/>") // Угол наклона фигуры
                .append("   <Cell N=\"LayerMember\" V=\"%d\"/>")
                .append("   %s%s")
                // Контур изображения в относительных координатах
                .append("   <Section N=\"Geometry\" IX=\"0\">")
                .append("       <Row IX=\"1\" T=\"RelMoveTo\">") // Перемещение в начальную точку
                .append("           <Cell N=\"X\" V=\"0\"/>")
                .append("           <Cell N=\"Y\" V=\"0\"/>")
                .append("       </Row>")
                .append("       <Row IX=\"2\" T=\"RelLineTo\">")
                .append("           <Cell N=\"X\" V=\"1\"/>")
                .append("           <Cell N=\"Y\" V=\"0\"/>")
                .append("       </Row>")
                .append("       <Row IX=\"3\" T=\"RelLineTo\">")
                .append("           <Cell N=\"X\" V=\"1\"/>")
                .append("           <Cell N=\"Y\" V=\"1\"/>")
                .append("       </Row>")
                .append("       <Row IX=\"4\" T=\"RelLineTo\">")
                .append("           <Cell N=\"X\" V=\"0\"/>")
                .append("           <Cell N=\"Y\" V=\"1\"/>")
                .append("       </Row>")
                .append("       <Row IX=\"5\" T=\"RelLineTo\">")
                .append("           <Cell N=\"X\" V=\"0\"/>")
                .append("           <Cell N=\"Y\" V=\"0\"/>")
                .append("       </Row>")
                .append("   </Section>")
                // Данные изображения и ссылка на его связь
                .append("   <ForeignData %s>")
                .append("   <Rel r:id=\"rId%d\"/>")
                .append("   </ForeignData>")
                .append("</Shape>");
        return t.toString();
    }

    /** Верстка группы фигур. */
    private String getVisioPagesPageGroupMainTemplate() {
        // 19 slots; the Shape element stays open for properties, text and nested Shapes.
        StringBuilder t = new StringBuilder();
        t.append("<Shape ID=\"%d\" Type=\"Group\" LineStyle=\"3\" FillStyle=\"3\" TextStyle=\"3\">")
                .append("   <Cell N=\"PinX\" V=\"%s\"%s/>")
                .append("   <Cell N=\"PinY\" V=\"%s\"%s/>")
                .append("   <Cell N=\"Width\" V=\"%s\"%s/>")
                .append("   <Cell N=\"Height\" V=\"%s\"%s/>")
                .append("   <Cell N=\"LocPinX\" V=\"%s\"%s/>")
                .append("   <Cell N=\"LocPinY\" V=\"%s\"%s/>")
                .append("   <Cell N=\"FlipX\" V=\"%s\"/>")
                .append("   <Cell N=\"FlipY\" V=\"%s\"/>")
                .append("   <Cell N=\"ResizeMode\" V=\"0\"/>")
                .append("   <Cell N=\"Angle\" V=\"%s\"/>")
                .append("   <Cell N=\"LayerMember\" V=\"%s\"/>")
                .append("   %s")
                .append("   %s");
        return t.toString();
    }

    /** Верстка для градиента заливки. */
    private String getShapeFillGradientPartTempalte() {
        // Slots: direction, angle, the three stop colours and the middle stop position.
        StringBuilder t = new StringBuilder();
        t.append("<Cell N=\"FillGradientEnabled\" V=\"1\"/>") //Включена градиентная заливка
                .append("<Cell N=\"FillGradientDir\" V=\"%s\"/>")// Направление градиента
                .append("<Cell N=\"FillGradientAngle\" V=\"%s\" U=\"DEG\"/>") // угол градиента в градусах
                .append("<Section N=\"FillGradient\">")
                .append("   <Row IX=\"0\">") // Цвет в начальной точке
                .append("       <Cell N=\"GradientStopColor\" V=\"%s\"/>")// Цвет начальной точки
                .append("   </Row>")
                .append("   <Row IX=\"1\">") // Цвет в середине
                .append("       <Cell N=\"GradientStopColor\" V=\"%s\"/>")// цвет серединной точки
                .append("       <Cell N=\"GradientStopColorTrans\" V=\"0\"/>")// прозрачность градиента
                .append("       <Cell N=\"GradientStopPosition\" V=\"%s\"/>")// позиция серединной точки
                .append("   </Row>")
                .append("   <Row IX=\"2\">") // Цвет в конечной точке
                .append("       <Cell V=\"%s\" N=\"GradientStopColor\"/>") // цвет в конечной точке
                .append("       <Cell V=\"0\" N=\"GradientStopColorTrans\"/>") // прозрачность цвета в конечной точке
                .append("       <Cell V=\"1\" N=\"GradientStopPosition\"/>") // позиция конечной точки
                .append("   </Row>")
                .append("</Section>");
        return t.toString();
    }

    /** Верстка для градиента линии. */
    private String getShapeLineGradientPartTemplate() {
        StringBuilder t = new StringBuilder();
        t.append("<Cell N=\"LineGradientEnabled\" V=\"1\"/>")  //Включен градиент линии
                .append("<Cell N=\"LineGradientDir\" V=\"%s\"/>")
                .append("<Cell N=\"LineGradientAngle\" V=\"%s\" U=\"DEG\"/>")
                .append("<Section N=\"LineGradient\">")
                .append("   <Row IX=\"0\">") // Цвет в начальной точке
                .append("       <Cell N=\"GradientStopColor\" V=\"%s\"/>")// Цвет начальной точки
                .append("   </Row>")
                .append("   <Row IX=\"1\">") // Цвет в середине
                .append("       <Cell N=\"GradientStopColor\" V=\"%s\"/>")// цвет серединной точки
                .append("       <Cell N=\"GradientStopColorTrans\" V=\"0\"/>")// прозрачность градиента
                .append("       <Cell N=\"GradientStopPosition\" V=\"%s\"/>")// позиция серединной точки
                .append("   </Row>")
                .append("   <Row IX=\"2\">") // Цвет в конечной точке
                .append("       <Cell V=\"%s\" N=\"GradientStopColor\"/>") // цвет в конечной точке
                .append("       <Cell V=\"0\" N=\"GradientStopColorTrans\"/>") // прозрачность цвета в конечной точке
                .append("       <Cell V=\"1\" N=\"GradientStopPosition\"/>") // позиция конечной точки
                .append("   </Row>")
                .append("</Section>");
        return t.toString();
    }

    /** Верстка описания фигуры. */
    private String getShapePageShapeBaseTemplate() {
        // 24 slots in the listed order, the last two for fill and line transparency; the Shape
        // element stays open.
        StringBuilder t = new StringBuilder();
        t.append("<Shape ID=\"%d\" Type=\"Shape\" LineStyle=\"3\" FillStyle=\"3\" TextStyle=\"3\">")
                .append("   <Cell N=\"PinX\" V=\"%s\"%s/>")
                .append("   <Cell N=\"PinY\" V=\"%s\"%s/>")
                .append("   <Cell N=\"Width\" V=\"%s\"%s/>")
                .append("   <Cell N=\"Height\" V=\"%s\"%s/>")
                .append("   <Cell N=\"LocPinX\" V=\"%s\"%s/>")
                .append("   <Cell N=\"LocPinY\" V=\"%s\"%s/>")
                .append("   <Cell N=\"Angle\" V=\"%s\"/>")
                .append("   <Cell N=\"FlipX\" V=\"0\"/>")
                .append("   <Cell N=\"FlipY\" V=\"0\"/>")
                .append("   <Cell N=\"ResizeMode\" V=\"0\"/>")
                .append("   <Cell N=\"LayerMember\" V=\"%d\"/>")
                .append("   <Cell N=\"FillForegnd\" V=\"%s\"/>")
                .append("   <Cell N=\"FillBkgnd\" V=\"%s\"/>")
                .append("   <Cell N=\"LineColor\" V=\"%s\"/>")
                .append("   <Cell N=\"LineWeight\" V=\"%s\" U=\"MM\"/>")
                .append("   <Cell N=\"LinePattern\" V=\"%s\"/>")
                .append("   <Cell N=\"LineCap\" V=\"%d\"/>")
                .append("   <Cell N=\"FillPattern\" V=\"%s\"/>")
                .append("%s")
                .append("%s");
        return t.toString();
    }

    /** Блок описания текста фигуры. */
    private String getShapeTextBlockTemplate() {
        // Six value and formula pairs followed by the text angle.
        StringBuilder t = new StringBuilder();
        t.append("   <Cell N=\"TxtPinX\" V=\"%s\"%s/>") // Координаты центра текстового блока
                .append("   <Cell N=\"TxtPinY\" V=\"%s\"%s/>")
                .append("   <Cell N=\"TxtWidth\" V=\"%s\"%s/>") // ширина блока
                .append("   <Cell N=\"TxtHeight\" V=\"%s\"%s/>")
                .append("   <Cell N=\"TxtLocPinX\" V=\"%s\"%s/>") // Смещение точки привязки от центра блока
                .append("   <Cell N=\"TxtLocPinY\" V=\"%s\"%s/>")
                .append("   <Cell N=\"TxtAngle\" V=\"%s\"/>");
        return t.toString();
    }

    /** Верстка описания Guide-фигуры. */
    private String getShapePageGuideTemplate() {
        // Slots: ID, pin, width, half width, angle, layer, line colour, weight, pattern, cap,
        // transparency and the InfiniteLine length.
        StringBuilder t = new StringBuilder();
        t.append("<Shape ID=\"%d\" Type=\"Guide\" LineStyle=\"4\" FillStyle=\"4\" TextStyle=\"4\">\n")
                .append("   <Cell N=\"PinX\" V=\"%s\"/>\n")
                .append("   <Cell N=\"PinY\" V=\"%s\"/>\n")
                .append("   <Cell N=\"Width\" V=\"%s\"/>\n")
                .append("   <Cell N=\"Height\" V=\"0\"/>\n")
                .append("   <Cell N=\"LocPinX\" V=\"%s\" F=\"Width*0.5\"/>\n")
                .append("   <Cell N=\"LocPinY\" V=\"0\" F=\"Height*0.5\"/>\n")
                .append("   <Cell N=\"Angle\" V=\"%s\"/>\n")
                .append("   <Cell N=\"FlipX\" V=\"0\"/>\n")
                .append("   <Cell N=\"FlipY\" V=\"0\"/>\n")
                .append("   <Cell N=\"ResizeMode\" V=\"0\"/>\n")
                .append("   <Cell N=\"LayerMember\" V=\"%d\"/>\n")
                .append("   <Cell N=\"LineColor\" V=\"%s\"/>\n")
                .append("   <Cell N=\"LineWeight\" V=\"%s\"/>")
                .append("   <Cell N=\"LinePattern\" V=\"%s\"/>")
                .append("   <Cell N=\"LineCap\" V=\"%s\"/>")
                .append("%s")
                .append("   <Section N=\"Geometry\" IX=\"0\">\n")
                .append("      <Cell N=\"NoFill\" V=\"1\"/>\n")
                .append("      <Cell N=\"NoLine\" V=\"0\"/>\n")
                .append("      <Cell N=\"NoShow\" V=\"0\"/>\n")
                .append("      <Cell N=\"NoSnap\" V=\"0\"/>\n")
                .append("      <Cell N=\"NoQuickDrag\" V=\"0\"/>\n")
                .append("      <Row T=\"InfiniteLine\" IX=\"1\">\n")
                .append("         <Cell N=\"X\" V=\"0\" F=\"Width*0\"/>\n")
                .append("         <Cell N=\"Y\" V=\"0\" F=\"Height*0.5\"/>\n")
                .append("         <Cell N=\"A\" V=\"%s\" U=\"DL\" F=\"IF(Width>0,Width,0.039370078740157DL)\"/>\n")
                .append("         <Cell N=\"B\" V=\"0\" U=\"DL\" F=\"Height*0.5\"/>\n")
                .append("      </Row>\n")
                .append("   </Section>\n")
                .append("</Shape>\n");
        return t.toString();
    }

    /** Содержимое страницы фона: сплошная заливка на всю страницу. */
    private String getVisioPagesPageBackgroundTemplate() {
        // Slots: master ID, pin, size and loc pin in inches, then the fill colour.
        StringBuilder t = new StringBuilder();
        t.append("<PageContents xmlns=\"http://schemas.microsoft.com/office/visio/2012/main\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" xml:space=\"preserve\">")
                .append("   <Shapes>")
                .append("      <Shape ID=\"1\" NameU=\"Solid\" Name=\"\u0421\u043f\u043b\u043e\u0448\u043d\u0430\u044f\" Type=\"Shape\" Master=\"%d\">")
                .append("        <Cell N=\"PinX\" V=\"%s\" U=\"MM\" F=\"Inh\"/>")
                .append("        <Cell N=\"PinY\" V=\"%s\" U=\"MM\" F=\"Inh\"/>")
                .append("        <Cell N=\"Width\" V=\"%s\" U=\"MM\" F=\"Inh\"/>")
                .append("        <Cell N=\"Height\" V=\"%s\" U=\"MM\" F=\"Inh\"/>")
                .append("        <Cell N=\"LocPinX\" V=\"%s\" U=\"MM\" F=\"Inh\"/>")
                .append("        <Cell N=\"LocPinY\" V=\"%s\" U=\"MM\" F=\"Inh\"/>")
                .append("        <Cell N=\"EventDrop\" V=\"0\"/>")
                .append("        <Cell N=\"EffectSchemeIndex\" V=\"59\"/>")
                .append("        <Cell N=\"FillForegnd\" V=\"%s\"/>")
                .append("        <Section N=\"User\">")
                .append("          <Row N=\"msvVisioCreated\">")
                .append("            <Cell N=\"Value\" V=\"0\"/>")
                .append("            <Cell N=\"Prompt\" V=\"\"/>")
                .append("          </Row>")
                .append("        </Section>")
                .append("        <Section N=\"Geometry\" IX=\"0\">")
                .append("          <Cell N=\"NoFill\" V=\"0\"/>")
                .append("          <Cell N=\"NoLine\" V=\"0\"/>")
                .append("          <Cell N=\"NoShow\" V=\"0\"/>")
                .append("          <Cell N=\"NoSnap\" V=\"0\"/>")
                .append("          <Cell N=\"NoQuickDrag\" V=\"0\"/>")
                .append("          <Row T=\"RelMoveTo\" IX=\"1\">")
                .append("            <Cell N=\"X\" V=\"0\"/>")
                .append("            <Cell N=\"Y\" V=\"0\"/>")
                .append("          </Row>")
                .append("          <Row T=\"RelLineTo\" IX=\"2\">")
                .append("            <Cell N=\"X\" V=\"1\"/>")
                .append("            <Cell N=\"Y\" V=\"0\"/>")
                .append("          </Row>")
                .append("          <Row T=\"RelLineTo\" IX=\"3\">")
                .append("            <Cell N=\"X\" V=\"1\"/>")
                .append("            <Cell N=\"Y\" V=\"1\"/>")
                .append("          </Row>")
                .append("          <Row T=\"RelLineTo\" IX=\"4\">")
                .append("            <Cell N=\"X\" V=\"0\"/>")
                .append("            <Cell N=\"Y\" V=\"1\"/>")
                .append("          </Row>")
                .append("          <Row T=\"RelLineTo\" IX=\"5\">")
                .append("            <Cell N=\"X\" V=\"0\"/>")
                .append("            <Cell N=\"Y\" V=\"0\"/>")
                .append("         </Row>")
                .append("      </Section>")
                .append("    </Shape>")
                .append("  </Shapes>")
                .append("</PageContents>");
        return t.toString();
    }

    /** Заголовок блока Geometry для описания сложной фигуры. */
    private String getShapePageShapeGeometryHeaderTemplate() {
        // Slots: section index, NoFill and NoShow; the Section stays open for rows.
        StringBuilder t = new StringBuilder();
        t.append("<Section N=\"Geometry\" IX=\"%d\">") // номер секции Geometry
                .append("   <Cell N=\"NoFill\" V=\"%s\"/>")
                .append("   <Cell N=\"NoLine\" V=\"0\"/>")
                .append("   <Cell N=\"NoShow\" V=\"%d\"/>")
                .append("   <Cell N=\"NoSnap\" V=\"0\"/>")
                .append("   <Cell N=\"NoQuickDrag\" V=\"0\"/>");
        return t.toString();
    }

    /** Межстрочный интервал и горизонтальное выравнивание абзаца. */
    private String getShapePageShapeParagraphHeaderTemplate() {
        // Slots: line spacing, written negated, and horizontal alignment.
        StringBuilder t = new StringBuilder();
        t.append("<Section N=\"Paragraph\">")
                .append("   <Row IX=\"0\">")
                .append("       <Cell N=\"SpLine\" V=\"-%s\"/>")
                .append("       <Cell N=\"HorzAlign\" V=\"%d\"/>")
                .append("   </Row>")
                .append("</Section>");
        return t.toString();
    }
    /**
     * 23 slots without layer or angle, which come from the master.
     */
    private String getShapeMasterShapeBaseTemplate() {
        var template = new StringBuilder();
        template.append("<Shape ID=\"%d\" Type=\"Shape\" MasterShape=\"%d\">")
                .append("<Cell N=\"PinX\" V=\"%s\"%s/>")
                .append("<Cell N=\"PinY\" V=\"%s\"%s/>")
                .append("<Cell N=\"Width\" V=\"%s\"%s/>")
                .append("<Cell N=\"Height\" V=\"%s\"%s/>")
                .append("<Cell N=\"LocPinX\" V=\"%s\"%s/>")
                .append("<Cell N=\"LocPinY\" V=\"%s\"%s/>")
                .append("<Cell N=\"FillForegnd\" V=\"%s\"/>")
                .append("<Cell N=\"FillBkgnd\" V=\"%s\"/>")
                .append("<Cell N=\"LineColor\" V=\"%s\"/>")
                .append("<Cell N=\"LineWeight\" V=\"%s\" U=\"MM\"/>") // мм
                .append("<Cell N=\"LinePattern\" V=\"%s\"/>")
                .append("<Cell N=\"LineCap\" V=\"%d\"/>")
                .append("<Cell N=\"FillPattern\" V=\"%s\"/>")
                .append("%s%s");
        return template.toString();
    }
    private String getShapeMasterGroupHeaderTemplate() {
        var template = new StringBuilder();
        template.append("<Shape ID=\"%d\" Type=\"Group\" MasterShape=\"%d\">")
                .append("   <Cell N=\"PinX\" V=\"%s\"%s/>")
                .append("   <Cell N=\"PinY\" V=\"%s\"%s/>")
                .append("   <Cell N=\"Width\" V=\"%s\"%s/>")
                .append("   <Cell N=\"Height\" V=\"%s\"%s/>")
                .append("   <Cell N=\"LocPinX\" V=\"%s\"%s/>")
                .append("   <Cell N=\"LocPinY\" V=\"%s\"%s/>")
                .append("   %s")
                .append("   <Shapes>");
        return template.toString();
    }
    /**
     * Character, tab and paragraph indices followed by the text run.
     */
    private String getAttribTextCellTemplate() {
        return "<cp IX=\"%d\"/><tp IX=\"%d\"/><pp IX=\"%d\"/>%s";
    }
    /**
     * Ten slots: row index, font, colour value and formula, style, size, strikethrough, scale,
     * position and colour transparency.
     */
    private String getAttribChrSectnTemplate() {
        var template  = new StringBuilder();
        template.append("<Row IX=\"%d\">")
                .append("   <Cell V=\"%s\" N=\"Font\"/>")
                .append("   <Cell V=\"%s\" N=\"Color\" F=\"%s\"/>")
                .append("   <Cell V=\"%s\" N=\"Style\"/>")
                .append("   <Cell V=\"%s\" N=\"Size\"/>")
                .append("   <Cell V=\"%s\" N=\"Strikethru\"/>")
                .append("   <Cell V=\"%s\" N=\"FontScale\"/>")
                .append("   <Cell V=\"0\" N=\"Case\"/>")
                .append("   <Cell V=\"%d\" N=\"Pos\"/>")
                .append("   <Cell N=\"ColorTrans\" V=\"%s\"/>")
                .append("</Row>");
        return template.toString();
    }
    /**
     * Example: pure red gives THEMEGUARD(RGB(255,0,0)); null gives black.
     */
    private String getThemeGuard(Color color) {
        if (color == null) return "THEMEGUARD(RGB(0,0,0))";
        int red = color.getRed();
        int green = color.getGreen();
        int blue = color.getBlue();
        return String.format("THEMEGUARD(RGB(%d,%d,%d))", red, green, blue);
    }
    /**
     * Slots: margin, resize mode, locked flag, categories, required and excluded categories.
     */
    private String getContainerTemplate() {
        var template = new StringBuilder();
        template.append("<Section N=\"User\">")
                .append("   <Row N=\"msvStructureType\">")
                .append("       <Cell N=\"Value\" V=\"Container\" U=\"STR\"/>")
                .append("       <Cell N=\"Prompt\" V=\"\"/>")
                .append("   </Row>")
                .append("   <Row N=\"msvSDContainerMargin\">")
                .append("       <Cell N=\"Value\" V=\"%s\"/>")
                .append("       <Cell N=\"Prompt\" V=\"\"/>")
                .append("   </Row>")
                .append("   <Row N=\"msvSDContainerResize\">")
                .append("       <Cell N=\"Value\" V=\"%d\"/>")
                .append("       <Cell N=\"Prompt\" V=\"\"/>")
                .append("   </Row>")
                .append("   <Row N=\"msvSDContainerLocked\">")
                .append("       <Cell N=\"Value\" V=\"%d\" U=\"BOOL\"/>")
                .append("       <Cell N=\"Prompt\" V=\"\"/>")
                .append("   </Row>")
                .append("   <Row N=\"msvShapeCategories\">")
                .append("       <Cell N=\"Value\" V=\"%s\" U=\"STR\"/>")
                .append("       <Cell N=\"Prompt\" V=\"\"/>")
                .append("   </Row>")
                .append("   <Row N=\"msvSDContainerRequiredCategories\">")
                .append("       <Cell N=\"Value\" V=\"%s\"/>")
                .append("       <Cell N=\"Prompt\" V=\"\"/>")
                .append("   </Row>")
                .append("   <Row N=\"msvSDContainerExcludedCategories\">")
                .append("       <Cell N=\"Value\" V=\"%s\" U=\"STR\"/>")
                .append("       <Cell N=\"Prompt\" V=\"\"/>")
                .append("   </Row>")
                .append("</Section> ");
        return template.toString();
    }
    /**
     * Like the container template, with list alignment and direction between the locked flag and
     * the categories.
     */
    private String getListTemplate() {
        var template = new StringBuilder();
        template.append("<Section N=\"User\">")
                .append("   <Row N=\"msvStructureType\">")
                .append("       <Cell N=\"Value\" V=\"List\" U=\"STR\"/>")
                .append("       <Cell N=\"Prompt\" V=\"\"/>")
                .append("   </Row>")
                .append("   <Row N=\"msvSDContainerMargin\">")
                .append("       <Cell N=\"Value\" V=\"%s\"/>")
                .append("       <Cell N=\"Prompt\" V=\"\"/>")
                .append("   </Row>")
                .append("   <Row N=\"msvSDContainerResize\">")
                .append("       <Cell N=\"Value\" V=\"%d\"/>")
                .append("       <Cell N=\"Prompt\" V=\"\"/>")
                .append("   </Row>")
                .append("   <Row N=\"msvSDContainerLocked\">")
                .append("       <Cell N=\"Value\" V=\"%d\" U=\"BOOL\"/>")
                .append("       <Cell N=\"Prompt\" V=\"\"/>")
                .append("   </Row>")
                .append("   <Row N=\"msvSDListAlignment\">")
                .append("       <Cell N=\"Value\" V=\"%d\"/>")
                .append("       <Cell N=\"Prompt\" V=\"\"/>")
                .append("   </Row>")
                .append("   <Row N=\"msvSDListDirection\">")
                .append("       <Cell N=\"Value\" V=\"%d\"/>")
                .append("       <Cell N=\"Prompt\" V=\"\"/>")
                .append("   </Row>")
                .append("   <Row N=\"msvShapeCategories\">")
                .append("       <Cell N=\"Value\" V=\"%s\" U=\"STR\"/>")
                .append("       <Cell N=\"Prompt\" V=\"\"/>")
                .append("   </Row>")
                .append("   <Row N=\"msvSDListRequiredCategories\">")
                .append("       <Cell N=\"Value\" V=\"%s\"/>")
                .append("       <Cell N=\"Prompt\" V=\"\"/>")
                .append("   </Row>")
                .append("   <Row N=\"msvSDListExcludedCategories\">")
                .append("       <Cell N=\"Value\" V=\"%s\" U=\"STR\"/>")
                .append("       <Cell N=\"Prompt\" V=\"\"/>")
                .append("   </Row>")
                .append("</Section> ");
        return template.toString();
    }
    /**
     * Slots: row index, X with optional formula and Y with optional formula.
     */
    private String getGPTemplate() {
        var template = new StringBuilder();
        template.append("<Row IX=\"%d\">")
                .append("<Cell V=\"%s\" N=\"X\"%s/>")
                .append("<Cell V=\"%s\" N=\"Y\"%s/>")
                .append("<Cell V=\"0\" N=\"Type\"/>")
                .append("<Cell V=\"0\" N=\"DirX\"/><Cell V=\"1\" N=\"DirY\"/><Cell V=\"0\" N=\"AutoGen\"/>")
                .append("</Row>");
        return template.toString();
    }
    /**
     * Slots: base ID, unique ID, name, universal name, master ID and relationship ID.
     */
    private String getMasterTemplate() {
        var template  = new StringBuilder();
        template.append("<Master MasterType=\"2\" PatternFlags=\"0\" BaseID=\"%s\" UniqueID=\"%s\" ")
                .append("Name=\"%s\" NameU=\"%s\" ID=\"%d\" MatchByName=\"0\" AlignName=\"2\">")
                .append("   <PageSheet TextStyle=\"0\" FillStyle=\"0\" LineStyle=\"0\">")
                .append("       <Cell V=\"2\" N=\"PageWidth\"/>")
                .append("       <Cell V=\"1\" N=\"PageHeight\"/>")
                .append("       <Cell V=\"1\" N=\"PageScale\"/>")
                .append("       <Cell V=\"1\" N=\"DrawingScale\"/>")
                .append("       <Section N=\"Layer\">")
                .append("           <Row IX=\"0\">")
                .append("               <Cell V=\"Косметический слой\" N=\"Name\"/>")
                .append("               <Cell V=\"255\" N=\"Color\"/>")
                .append("               <Cell V=\"0\" N=\"Status\"/>")
                .append("               <Cell V=\"1\" N=\"Visible\"/>")
                .append("               <Cell V=\"1\" N=\"Print\"/>")
                .append("               <Cell V=\"0\" N=\"Active\"/>")
                .append("               <Cell V=\"0\" N=\"Lock\"/>")
                .append("               <Cell V=\"1\" N=\"Snap\"/>")
                .append("               <Cell V=\"1\" N=\"Glue\"/>")
                .append("               <Cell V=\"Косметический слой\" N=\"NameUniv\"/>")
                .append("               <Cell V=\"0\" N=\"ColorTrans\"/>")
                .append("           </Row>")
                .append("       </Section>")
                .append("   </PageSheet>")
                .append("   <Rel r:id=\"rId%d\"/>")
                .append("</Master>");
        return template.toString();
    }

    /**
     * Slots: X, Y, A, B, C and D values of the ellipse row.
     */
    private String getEllipseGeomTemplate() {
        var template  = new StringBuilder();
        template.append("<Section N=\"Geometry\" IX=\"0\">")
                .append("   <Row T=\"Ellipse\" IX=\"1\">")
                .append("       <Cell N=\"X\" V=\"%s\" F=\"Width*0.5\"/>")
                .append("       <Cell N=\"Y\" V=\"%s\" F=\"Height*0.5\"/>")
                .append("       <Cell N=\"A\" V=\"%s\" F=\"Width*1\" U=\"DL\"/>")
                .append("       <Cell N=\"B\" V=\"%s\" F=\"Height*0.5\" U=\"DL\"/>")
                .append("       <Cell N=\"C\" V=\"%s\" F=\"Width*0.5\" U=\"DL\"/>")
                .append("       <Cell N=\"D\" V=\"%s\" F=\"Height*1\" U=\"DL\"/>")
                .append("   </Row>")
                .append("</Section>");
        return template.toString();
    }

    /**
     * Four margins in order left, right, top and bottom.
     */
    private String getMargnsTemplate() {
        var template  = new StringBuilder();
        template.append("<Cell V=\"%s\" N=\"LeftMargin\" U=\"MM\"/>")
                .append("<Cell V=\"%s\" N=\"RightMargin\" U=\"MM\"/>")
                .append("<Cell V=\"%s\" N=\"TopMargin\" U=\"MM\"/>")
                .append("<Cell V=\"%s\" N=\"BottomMargin\" U=\"MM\"/>");
        return template.toString();
    }

    /**
     * Slots: index, name, visibility, lock and universal name.
     */
    private String getPagesLayerTemplate() {
        var template = new StringBuilder();
        template .append("<Row IX=\"%d\">")
                .append("   <Cell V=\"%s\" N=\"Name\"/>")
                .append("   <Cell V=\"255\" N=\"Color\"/>")
                .append("   <Cell V=\"0\" N=\"Status\"/>")
                .append("   <Cell V=\"%d\" N=\"Visible\"/>")
                .append("   <Cell V=\"1\" N=\"Print\"/>")
                .append("   <Cell V=\"%d\" N=\"Lock\"/>")
                .append("   <Cell V=\"1\" N=\"Snap\"/>")
                .append("   <Cell V=\"1\" N=\"Glue\"/>")
                .append("   <Cell V=\"%s\" N=\"NameUniv\"/>")
                .append("   <Cell V=\"0\" N=\"ColorTrans\"/>")
                .append("</Row>");
        return template.toString();
    }

    /**
     * Slots: page ID, view centre, size, the RecalcColor reference, print settings, scale and
     * relationship ID.
     */
    private String getPageBackgroundHeaderFooterTemplate() {
        var template  = new StringBuilder();
        template.append("<Page ID=\"%d\" Name=\"Подложка\" Background=\"1\" ViewCenterX=\"%s\" ViewCenterY=\"%s\" ViewScale=\"1\">")
                .append("   <PageSheet LineStyle=\"0\" FillStyle=\"0\" TextStyle=\"0\">")
                .append("       <Cell N=\"PageWidth\" V=\"%s\"/>")
                .append("       <Cell N=\"PageHeight\" V=\"%s\"/>")
                .append("       <Trigger N=\"RecalcColor\">")
                .append("           <RefBy T=\"Page\" ID=\"%d\"/>")
                .append("       </Trigger>")
                .append("       %s")
                .append("       <Cell N=\"ShdwOffsetX\" V=\"0.1181102362204724\"/>")
                .append("       <Cell N=\"ShdwOffsetY\" V=\"-0.1181102362204724\"/>")
                .append("       <Cell N=\"PageScale\" V=\"%s\" U=\"MM\"/>")
                .append("       <Cell N=\"DrawingScale\" V=\"0.03937007874015748\"/>")
                .append("       <Cell N=\"DrawingSizeType\" V=\"0\"/>")
                .append("       <Cell N=\"DrawingScaleType\" V=\"0\"/>")
                .append("       <Cell N=\"InhibitSnap\" V=\"0\"/>")
                .append("       <Cell N=\"PageLockReplace\" V=\"0\" U=\"BOOL\"/>")
                .append("       <Cell N=\"PageLockDuplicate\" V=\"0\" U=\"BOOL\"/>")
                .append("       <Cell N=\"UIVisibility\" V=\"0\"/>")
                .append("       <Cell N=\"ShdwType\" V=\"0\"/>")
                .append("       <Cell N=\"ShdwObliqueAngle\" V=\"0\"/>")
                .append("       <Cell N=\"ShdwScaleFactor\" V=\"1\"/>")
                .append("       <Cell N=\"DrawingResizeType\" V=\"1\"/>")
                .append("       <Cell N=\"PageShapeSplit\" V=\"1\"/>")
                .append("   </PageSheet>")
                .append("   <Rel r:id=\"rId%d\"/>")
                .append("</Page>");
        return template.toString();
    }

    /**
     * Slots: name, initials, local name and author ID.
     */
    private String getPageAuthorTemplate() {
        return "<AuthorEntry Name=\"%s\" Initials=\"%s\" ResolutionID=\"&lt;resolutionId provider=&quot;None&quot;&gt;&lt;localId name=&quot;%s&quot;/&gt;&lt;/resolutionId&gt;\" ID=\"%s\"/>";
    }

    private String getPageCommentTemplate() {
        return "<CommentEntry AuthorID=\"%s\" PageID=\"%s\" Date=\"%s\" EditDate=\"%s\" CommentID=\"%s\" AutoCommentType=\"0\">%s</CommentEntry>";
    }

    private String getShapeCommentTemplate() {
        return "<CommentEntry AuthorID=\"%s\" PageID=\"%s\" ShapeID=\"%s\" Date=\"%s\" EditDate=\"%s\" CommentID=\"%s\" AutoCommentType=\"0\">%s</CommentEntry>";
    }

    /**
     * 20 slots filled strictly in writePage's argument order; PageSheet stays open for the Layer
     * section.
     */
    private String getPageHeaderTemplate() {
        var template = new StringBuilder();
        template.append("<Page ID=\"%d\" Name=\"%s\" Background=\"%d\" ViewScale=\"1\" ViewCenterX=\"%s\" ViewCenterY=\"%s\" %s>")
                .append("   <PageSheet LineStyle=\"0\" FillStyle=\"0\" TextStyle=\"0\">")
                .append("       <Cell N=\"PageWidth\" V=\"%s\"/>")
                .append("       <Cell N=\"PageHeight\" V=\"%s\"/>")
                .append("       <Cell N=\"ShdwOffsetX\" V=\"0.1181102362204724\"/>")
                .append("       <Cell N=\"ShdwOffsetY\" V=\"-0.1181102362204724\"/>")
                .append("       <Cell N=\"PageScale\" V=\"%s\" U=\"MM\"/>")
                .append("       <Cell N=\"DrawingScale\" V=\"0.03937007874015748\" U=\"MM\"/>")
                .append("       <Cell N=\"DrawingSizeType\" V=\"0\"/>")
                .append("       <Cell N=\"DrawingScaleType\" V=\"0\"/>")
                .append("       <Cell N=\"InhibitSnap\" V=\"0\"/>")
                .append("       <Cell N=\"PageLockReplace\" V=\"0\" U=\"BOOL\"/>")
                .append("       <Cell N=\"PageLockDuplicate\" V=\"0\" U=\"BOOL\"/>")
                .append("       <Cell N=\"UIVisibility\" V=\"0\"/>")
                .append("       <Cell N=\"ShdwType\" V=\"0\"/>")
                .append("       <Cell N=\"ShdwObliqueAngle\" V=\"0\"/>")
                .append("       <Cell N=\"ShdwScaleFactor\" V=\"1\"/>")
                .append("       <Cell N=\"DrawingResizeType\" V=\"1\"/>")
                .append("       %s")
                .append("       <Cell N=\"LineJumpCode\" V=\"%d\"/>")
                .append("       <Cell N=\"LineJumpStyle\" V=\"%d\"/>")
                .append("       <Cell N=\"LineToLineX\" V=\"%s\" U=\"MM\"/>")
                .append("       <Cell N=\"LineToLineY\" V=\"%s\" U=\"MM\"/>")
                .append("       <Cell N=\"LineJumpFactorX\" V=\"%s\"/>")
                .append("       <Cell N=\"LineJumpFactorY\" V=\"%s\"/>")
                .append("       <Cell N=\"PageShapeSplit\" V=\"1\"/>")
                .append("       <Cell N=\"XRulerOrigin\" V=\"%s\"/>")
                .append("       <Cell N=\"XGridOrigin\" V=\"%s\"/>")
                .append("       <Cell N=\"YRulerOrigin\" V=\"%s\"/>")
                .append("       <Cell N=\"YGridOrigin\" V=\"%s\"/>");
        return template.toString();
    }

    /**
     * Closes PageSheet and the Page element; the slot is the page's relationship ID.
     */
    private String getPageFooterTemplate() {
        var template = new StringBuilder();
        template.append("   </PageSheet>")
                .append("   <Rel r:id=\"rId%d\"/>")
                .append("</Page>");
        return template.toString();
    }

    private String getPageXmlRelsTemplate() {
        var template = new StringBuilder();
        template.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">")
                .append("%s")
                .append("</Relationships>");
        return template.toString();
    }

    /**
     * Margins, page counts, orientation and paper kind; the last four slots take integers.
     */
    private String getPrintSettingsTemplate() {
        var template = new StringBuilder();
        template.append("<Cell U=\"MM\" V=\"%s\" N=\"PageLeftMargin\"/>")
                .append("<Cell U=\"MM\" V=\"%s\" N=\"PageRightMargin\"/>")
                .append("<Cell U=\"MM\" V=\"%s\" N=\"PageTopMargin\"/>")
                .append("<Cell U=\"MM\" V=\"%s\" N=\"PageBottomMargin\"/>")
                .append("<Cell V=\"%d\" N=\"PagesX\"/>")
                .append("<Cell V=\"%d\" N=\"PagesY\"/>")
                .append("<Cell V=\"1\" N=\"OnPage\"/>")
                .append("<Cell V=\"%d\" N=\"PrintPageOrientation\"/>")
                .append("<Cell V=\"%d\" N=\"PaperKind\"/>")
                .append("<Cell V=\"15\" N=\"PaperSource\"/>");
        return template.toString();
    }

    /**
     * Same as the full print settings without page counts.
     */
    private String getPrintSettingsLiteTemplate() {
        var template = new StringBuilder();
        template.append("<Cell N=\"PageLeftMargin\" V=\"%s\" U=\"MM\"/>")
                .append("<Cell N=\"PageRightMargin\" V=\"%s\" U=\"MM\"/>")
                .append("<Cell N=\"PageTopMargin\" V=\"%s\" U=\"MM\"/>")
                .append("<Cell N=\"PageBottomMargin\" V=\"%s\" U=\"MM\"/>")
                .append("<Cell N=\"PrintPageOrientation\" V=\"%d\"/>")
                .append("<Cell N=\"PaperKind\" V=\"%d\"/>")
                .append("<Cell N=\"PaperSource\" V=\"15\"/>");
        return template.toString();
    }

    /**
     * -1 means inherited from a layer. Master writing uses the primitive's layer or the insert's,
     * override mode the insert's, and otherwise the shape's own with an insert or cosmetic
     * fallback. Returns 0 when no layer is found.
     */
    private int getBrushPattern(BaseShape shape) {
        if (shape.BrushPattern == -1) {
            SchemeObject layer;
            if (this._useMasterPart && this._primBlock != null) {
                layer = this._scheme.layerById(this._primBlock.LayerID);
                if (layer == null)
                    layer = this._scheme.layerById(this._curInsert.LayerID);
                return ((PhxLayer) layer.BG).BrushPattern;
            } else if (this._usePageMasterDefMode && this._curInsert != null) {
                layer = this._scheme.layerById(this._curInsert.LayerID);
                return ((PhxLayer) layer.BG).BrushPattern;
            }
            else {
                layer = this._scheme.layerById(shape.LayerID);
                if (layer == null) {
                    if (this._curInsert != null)
                        layer = this._scheme.layerById(this._curInsert.LayerID);
                    else
                        layer = this.getCosmeticLayer();
                    if (layer == null) return 0;
                }
                return ((PhxLayer)layer.BG).BrushPattern;
            }
        } else return shape.BrushPattern;
    }


  /**
   * Same layer resolution as getBrushPattern, for the pen pattern.
   */
  private int getPenPattern(BaseShape shape)
  {
    if (shape.PenPattern == -1)
    {
      SchemeObject xObj;
      if (_useMasterPart && _primBlock != null) {
        xObj = _scheme.layerById(_primBlock.LayerID);
        if (xObj == null) xObj = _scheme.layerById(_curInsert.LayerID);

        return ((PhxLayer)xObj.BG).PenPattern;
      }
      if ((_usePageMasterDefMode) && (_curInsert != null)) {
        return ((PhxLayer)_scheme.layerById(_curInsert.LayerID).BG).PenPattern;
      }
      xObj = _scheme.layerById(shape.LayerID);

      if (xObj == null) {
        if (_curInsert != null) xObj = _scheme.layerById(_curInsert.LayerID); else
          xObj = getCosmeticLayer();
        if (xObj == null) return 0;
      }
      return ((PhxLayer)xObj.BG).PenPattern;
    }

    return shape.PenPattern;
  }

  /**
   * 1 gives 0, 2 gives 2, and any other value gives 1.
   */
  private int convertLineCap(int lineCap)
  {
    switch (lineCap)
    {
    case 1:
      return 0;
    case 2:
      return 2;
    }
    return 1;
  }

  /**
   * Text element for inscribed embedded text: each part gets its own character run index, while
   * plain text is one run with lines joined by newlines.
   */
  private void addEm(EmbeddedText et, StringBuilder xCurrentPart)
  {

    if ((et.Lines == null) || (et.Lines.isEmpty())) return;

    xCurrentPart.append("<Text>");
    int idx = 0;
    if (et.isPart()) {
      int cnt = et.Lines.size();
      int cntj;
      for (int i = 0; i < cnt; i++) {
        RectTextLine line = (RectTextLine)et.Lines.get(i);
        if (line == null) continue;
        if (i > 0) xCurrentPart.append("\n");
        cntj = line.Parts.size();
        for (int j = 0; j < cntj; j++) {
          RectTextLine.PartTextLine part = line.Parts.get(j);
          if ((part == null) || (Strings.isVoid(part.text))) continue;
          xCurrentPart.append(String.format(getAttribTextCellTemplate(), new Object[] { Integer.valueOf(idx), Integer.valueOf(0), Integer.valueOf(0), correctText(part.text) }));

          idx++;
        }
      }
    }
    else
    {
      StringBuilder xText = new StringBuilder("");

      int count = et.Lines.size();
      if (count > 1)
      {
        for (int i = 0; i < count; i++) {
          RectTextLine line = (RectTextLine)et.Lines.get(i);

          String text = correctText(line.Text);
          if (i == 0) {
            xText = new StringBuilder(text); continue;
          }
          xText.append("\n").append(text);
        }
      }
      else {
        RectTextLine line = (RectTextLine)et.Lines.get(0);
        String text = correctText(line.Text);
        xText = new StringBuilder(text);
      }
      xCurrentPart.append(String.format(getAttribTextCellTemplate(), new Object[] { Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), xText }));
    }

    xCurrentPart.append("</Text>");
  }

  private void fillEmStyle(EmbeddedText et, StringBuilder xCurrentPart)
  {
    // Same text scale rule as writeParagraph.
    double xSchemeScale = this._schemeScale * 25.4D;
    if (_useMasterPart) xSchemeScale = 1.0D;
    if ((et.Lines == null) || (et.Lines.isEmpty())) return;

    RectTextLine firstLine = (RectTextLine)et.Lines.get(0);
    if (firstLine.FontName.equalsIgnoreCase("symbol")) {
      return;
    }

    // VerticalAlign is written only for alignment codes 0 to 2.
    switch (et.VertAlign)
    {
    case 0:
    case 1:
    case 2:
      String va = "<Cell N=\"VerticalAlign\" V=\"%d\"/>";
      xCurrentPart.append(String.format(va, new Object[] { Integer.valueOf(getVisioVAlign(et.VertAlign)) }));
    }

    // The paragraph header takes the absolute line spacing and the converted horizontal alignment.
    String paragraphTemplate = getShapePageShapeParagraphHeaderTemplate();

    xCurrentPart.append(String.format(paragraphTemplate, new Object[] { getTrueFloatValStr(Math.abs(et.LineSpacing)), Byte.valueOf(getVisioHAlign(et.Align)) }));

    xCurrentPart.append("<Section N=\"Character\">");
    if (et.isPart()) {
      int idx = 0;
      int cnt = et.Lines.size();
      int cntj;
      for (int i = 0; i < cnt; i++) {
        RectTextLine line = (RectTextLine)et.Lines.get(i);
        if (line == null) continue;
        cntj = line.Parts.size();
        for (int j = 0; j < cntj; j++) {
          RectTextLine.PartTextLine part = line.Parts.get(j);
          if ((part == null) || (Strings.isVoid(part.text)))
          {
            continue;
          }String xFontName = repairFontName(part.fontName);

          String xFontColor = getColorCode(part.fontColor);

          String xFontSize = getTrueFloatValStr(mmToInch(part.fontHeight) * xSchemeScale);

          int xBuffInt = 0;
          if ((part.fontStyle & 0x1) != 0) xBuffInt |= 1;
          if ((part.fontStyle & 0x2) != 0) xBuffInt |= 2;
          if ((part.fontStyle & 0x4) != 0) xBuffInt |= 4;
          String xFontStyle = String.valueOf(xBuffInt);

          String xFontStrikethru = "0";
          if ((part.fontStyle & 0x8) != 0) xFontStrikethru = "1";

          String xFontScale = getTrueFloatValStr(et.WidthScale);

          int pos = 0;
          if (part.ssScript == 1) pos = 2;
          if (part.ssScript == 2) pos = 1;
          Color fontColor = part.fontColor;
          xCurrentPart.append(String.format(getAttribChrSectnTemplate(), new Object[] { Integer.valueOf(idx), xFontName, xFontColor, getThemeGuard(fontColor), xFontStyle, xFontSize, xFontStrikethru, xFontScale, Integer.valueOf(pos), getTrueFloatValStr(et.TransparentText / 255.0D) }));

          idx++;
        }
      }
    } else {
      String xFontName = repairFontName(firstLine.FontName);

      String xFontColor = getColorCode(firstLine.FontColor);

      // Without a font height the size is estimated from the first line's height, as in
      // writeParagraph.
      String xFontSize = getTrueFloatValStr(mmToInch(et.lfHeight < 1.0E-012D ? 2.0D * firstLine.SideY / 3.0D / et.Lines.size() : et.lfHeight) * xSchemeScale);

      int xBuffInt = 0;
      if ((firstLine.FontStyle & 0x1) != 0) xBuffInt |= 1;
      if ((firstLine.FontStyle & 0x2) != 0) xBuffInt |= 2;
      if ((firstLine.FontStyle & 0x4) != 0) xBuffInt |= 4;
      String xFontStyle = String.valueOf(xBuffInt);

      String xFontStrikethru = "0";
      if ((firstLine.FontStyle & 0x8) != 0) xFontStrikethru = "1";

      String xFontScale = getTrueFloatValStr(et.WidthScale);
      Color fontColor = firstLine.FontColor;
      xCurrentPart.append(String.format(getAttribChrSectnTemplate(), new Object[] { Integer.valueOf(0), xFontName, xFontColor, getThemeGuard(fontColor), xFontStyle, xFontSize, xFontStrikethru, xFontScale, Integer.valueOf(0), getTrueFloatValStr(et.TransparentText / 255.0D) }));
    }

    xCurrentPart.append("</Section>");
  }

  /**
   * Computes every cell value of a shape into shapeStyle: layer, colours, patterns, transparency,
   * gradient, line weight, box, pin and formula suffixes. It also calls getConnPointDef, which can
   * register join IDs, set _isDynamicLine and fill _beginXYEndXYDef. Callers therefore read those
   * only after this call.
   */
  private void fillShapeStyle(BaseShape shape, ShapeStyle shapeStyle, int parentId, double parentWidth, double parentHeight, double parentWidthCoeff, double parentHeightCoeff, double orgAngle, double[] pts)
  {
    double xSchemeScale = this._schemeScale * 25.4D;
    if (_useMasterPart) xSchemeScale = 1.0D;

    PhxLayer xLayer;
    // Layer resolution by mode: page shapes use their own layer with an insert or cosmetic
    // fallback, master shapes the primitive's layer or the insert's, and override shapes the
    // insert's.
    if (!_useMasterPart && !_usePageMasterDefMode)
    {
      SchemeObject xObj = _scheme.layerById(shape.LayerID);

      if (xObj == null) {
        if (_curInsert != null) xObj = _scheme.layerById(_curInsert.LayerID); else
          xObj = getCosmeticLayer();
        if (xObj == null) {
          Core.logger.info("Ошибка записи фигуры: отсутствует косметический слой");
          return;
        }
      }
      xLayer = (PhxLayer)xObj.BG;
    }
    else if (_useMasterPart) {
      SchemeObject xObj = _scheme.layerById(_primBlock.LayerID);
      if (xObj == null) xObj = _scheme.layerById(_curInsert.LayerID);
      xLayer = (PhxLayer)xObj.BG;
    }
    else { xLayer = (PhxLayer)_scheme.layerById(_curInsert.LayerID).BG;
    }

    Color xColor;
    Color xPColor;
    if (shape.pColor == null) xPColor = xLayer.pColor; else
      xPColor = shape.pColor;

    int xBrushPattern = getBrushPattern(shape);

    Color xBkColor;
    // Lines, and shapes with brush pattern 1, take both fill colours together: from the layer when
    // the brush is inherited, otherwise from the shape. Other shapes fall back colour by colour.
    if (((shape instanceof Polyline)) && (!(shape instanceof Region)) && (!(shape instanceof Polygon)) || (xBrushPattern == 1))
    {
      if (shape.BrushPattern == -1) {
        xColor = xLayer.bColor;
        xBkColor = xLayer.BkColor;
      } else {
        xColor = shape.bColor;
        xBkColor = shape.BkColor;
      }
    }
    else
    {
      if (shape.bColor == null) xColor = xLayer.bColor; else
        xColor = shape.bColor;
      if (shape.BkColor == null) xBkColor = xLayer.BkColor; else
        xBkColor = shape.BkColor;
    }
    // Missing colours default to white.
    if (xColor == null) xColor = Color.WHITE;
    if (xBkColor == null) xBkColor = Color.WHITE;

    Color xFontColor = Color.BLACK;
    if ((shape instanceof Paragraph)) {
      xFontColor = ((Paragraph)shape).getFontColor();
      if (xFontColor == null) xFontColor = xLayer.FontColor;
    }

    int xNoFill = 0;
    // Open pies (PieType 0) and plain lines are not filled.
    if ((((shape instanceof Pie)) && (((Pie)shape).PieType == 0)) || (((shape instanceof Polyline)) && (!(shape instanceof Polygon)) && (!(shape instanceof Region)))) xNoFill = 1;

    int xLinePattern = convertLinePattern(getPenPattern(shape));

    int xLineCap = convertLineCap(shape.LineCap);

    shapeStyle.transparent = "";
    // Layer transparency is used when the shape inherits it, and the 0 to 255 value becomes a
    // fraction.
    if ((shape.Transparent != 0) || ((shape.TransparentByLayer) && (xLayer.Transparent != 0)))
    {
      double transparent = shape.TransparentByLayer ? xLayer.Transparent : shape.Transparent;

      String transpVal = getTrueFloatValStr(transparent / 255.0D);
      shapeStyle.transparent = String.format("   <Cell N=\"FillForegndTrans\" V=\"%s\"/><Cell N=\"FillBkgndTrans\" V=\"%s\"/>", new Object[] { transpVal, transpVal });
    }

    shapeStyle.transparentBorder = "";
    if ((shape.TransparentBorder != 0) || ((shape.TransparentBorderByLayer) && (xLayer.TransparentBorder != 0)))
    {
      double transparent = shape.TransparentBorderByLayer ? xLayer.TransparentBorder : shape.TransparentBorder;

      String transpVal = getTrueFloatValStr(transparent / 255.0D);
      shapeStyle.transparentBorder = String.format("  <Cell N=\"LineColorTrans\" V=\"%s\"/>", new Object[] { transpVal });
    }

    int xFillPattern = convertFillPattern(xBrushPattern);

    int xFillGradientDir = this._fillGradientDir;
    double xFillGradientAngle = this._fillGradientAngle;
    int xFillGradientEnabled = 0;
    // Brush codes above 1000 turn gradient fill on.
    if (xBrushPattern > 1000) xFillGradientEnabled = 1;

    Color xColorRowIX0;
    Color xColorRowIX1;
    Color xColorRowIX2;
    String xStopPositionIX1;
    // The listed codes give a symmetric three-stop band with the middle stop at 0.5. 10020 and the
    // default run from one colour to the other with the middle stop at the end.
    switch (xBrushPattern)
    {
    case 10011:
    case 10013:
    case 10015:
    case 10017:
      xColorRowIX0 = xBkColor;
      xColorRowIX1 = xColor;
      xColorRowIX2 = xBkColor;
      xStopPositionIX1 = "0.5";
      break;
    case 10012:
    case 10014:
    case 10016:
    case 10018:
      xColorRowIX0 = xColor;
      xColorRowIX1 = xBkColor;
      xColorRowIX2 = xColor;
      xStopPositionIX1 = "0.5";
      break;
    case 10020:
      xColorRowIX0 = xBkColor;
      xColorRowIX1 = xColor;
      xColorRowIX2 = xColor;
      xStopPositionIX1 = "1";
      break;
    default:
      xColorRowIX0 = xColor;
      xColorRowIX1 = xBkColor;
      xColorRowIX2 = xBkColor;
      xStopPositionIX1 = "1";
    }

    // Line width in millimetres, from the layer when -1, becomes inches times the text and line
    // scale.
    double xLineWeight;
    if (shape.lWidth == -1.0D) xLineWeight = mmToInch(xLayer.lWidth); else
      xLineWeight = mmToInch(shape.lWidth);
    xLineWeight *= xSchemeScale;

    double xPropCenterX = shape.TransProps == null ? 0.0D : shape.TransProps.CenterX;
    double xPropCenterY = shape.TransProps == null ? 0.0D : shape.TransProps.CenterY;
    double xPropScaleX = shape.TransProps == null ? 1.0D : shape.TransProps.ScaleX;
    double xPropScaleY = shape.TransProps == null ? 1.0D : shape.TransProps.ScaleY;

    double xAngle = -SchemeEngine.NormAngle(orgAngle) * 3.141592653589793D / 180.0D;

    double xLocPinXOffset = mmToInch(xPropCenterX) * parentWidthCoeff * Math.abs(xPropScaleX);
    double xLocPinYOffset = mmToInch(xPropCenterY) * parentHeightCoeff * Math.abs(xPropScaleY);

    double xWidth;
    double xHeight;
    // Rectangles, and paragraphs widened to their export width, use their sides times the absolute
    // scale; other shapes measure their transformed points.
    if ((shape instanceof Rectangle)) {
      double sideX = ((Rectangle)shape).SideX;
      if ((shape instanceof Paragraph))
      {
        Paragraph para = (Paragraph)shape;
        sideX = Math.max(sideX, para.exportSidesX);
      }
      xWidth = sideX * Math.abs(xPropScaleX);
      xHeight = ((Rectangle)shape).SideY * Math.abs(xPropScaleY);
    } else {
      VsdxWriter.Sides sides = new VsdxWriter.Sides(pts);
      xWidth = sides.SideX;
      xHeight = sides.SideY;
    }

    // A box with no width or height falls back to the shape's bounds.
    if ((SchemeUtils.isEqual(xWidth, 0.0D)) && (SchemeUtils.isEqual(xHeight, 0.0D))) {
      xWidth = shape.Left > shape.Right ? shape.Left - shape.Right : shape.Right - shape.Left;
      xHeight = shape.Top > shape.Bottom ? shape.Top - shape.Bottom : shape.Bottom - shape.Top;
    }

    xWidth = Math.abs(mmToInch(xWidth)) * parentWidthCoeff;
    xHeight = Math.abs(mmToInch(xHeight)) * parentHeightCoeff;

    double xLocPinX = xWidth / 2.0D - xLocPinXOffset;
    double xLocPinY = xHeight / 2.0D + xLocPinYOffset;

    double xPinX = mmToInch(shape.OrgX) * parentWidthCoeff + parentWidth / 2.0D;
    double xPinY = mmToInch(-shape.OrgY) * parentHeightCoeff + parentHeight / 2.0D;

    // Straight lines inside dimensions of type 0 or 1 are pinned at the midpoint of their first
    // segment.
    if ((pts != null) && ((shape instanceof Polyline)) && (!(shape instanceof Region)) && (!(shape instanceof Polygon)) && ((shape.ParentGB instanceof Dimension)) && ((((Dimension)shape.ParentGB).getDimType() == 0) || (((Dimension)shape.ParentGB).getDimType() == 1)))
    {
      double xDimOrgX = (pts[0] + pts[2]) / 2.0D;
      double xDimOrgY = (pts[1] + pts[3]) / 2.0D;
      xPinX = mmToInch(xDimOrgX) * parentWidthCoeff + parentWidth / 2.0D;
      xPinY = mmToInch(xDimOrgY) * parentHeightCoeff + parentHeight / 2.0D;
    }

    if ((shape instanceof Attribute)) {
      Attribute att = (Attribute)shape;
      // An inscribed attribute inside a parent fills the parent's box, with LocPin at the parent
      // pin.
      if ((att.Inscribe) && (parentId != 0)) {
        xLocPinX = xPinX;
        xLocPinY = xPinY;
        xLocPinXOffset = 0.0D;
        xLocPinYOffset = 0.0D;

        xWidth = parentWidth;
        xHeight = parentHeight;
      }
    }
    shapeStyle.locPinXOffsetN = xLocPinXOffset;
    shapeStyle.locPinYOffsetN = xLocPinYOffset;

    shapeStyle.pinXFStr = "";
    shapeStyle.pinYFStr = "";
    shapeStyle.widthFStr = "";
    shapeStyle.heightFStr = "";

    shapeStyle.locPinXFStr = " F=\"Width*0.5\"";
    shapeStyle.locPinYFStr = " F=\"Height*0.5\"";
    // LocPin formulas default to the centre; an offset writes the actual fraction, so LocPinX 0.3
    // of width 1 gives Width*0.3.
    if ((Math.abs(xLocPinXOffset) > 1.0E-012D) && (xWidth > 1.0E-005D)) shapeStyle.locPinXFStr = String.format(" F=\"Width*%s\"", new Object[] { getTrueFloatValStr(xLocPinX / xWidth) });
    if ((Math.abs(xLocPinYOffset) > 1.0E-012D) && (xHeight > 1.0E-005D)) { shapeStyle.locPinYFStr = String.format(" F=\"Height*%s\"", new Object[] { getTrueFloatValStr(xLocPinY / xHeight) });
    }
    // Inside a group, pin and size become fractions of the parent sheet's size.
    if (parentId != 0) {
      if (parentWidth > 1.0E-005D) {
        shapeStyle.pinXFStr = String.format(" F = \"Sheet.%d!Width*%s\"", new Object[] { Integer.valueOf(parentId), getTrueFloatValStr(xPinX / parentWidth) });

        shapeStyle.widthFStr = String.format(" F = \"Sheet.%d!Width*%s\"", new Object[] { Integer.valueOf(parentId), getTrueFloatValStr(xWidth / parentWidth) });
      }

      if (parentHeight > 1.0E-005D) {
        shapeStyle.pinYFStr = String.format(" F = \"Sheet.%d!Height*%s\"", new Object[] { Integer.valueOf(parentId), getTrueFloatValStr(xPinY / parentHeight) });

        shapeStyle.heightFStr = String.format(" F = \"Sheet.%d!Height*%s\"", new Object[] { Integer.valueOf(parentId), getTrueFloatValStr(xHeight / parentHeight) });
      }
    }

    // Glued shapes take pin formulas that follow their connection. Connectors drop the LocPin
    // formulas and take GUARD size formulas.
    if (getConnPointDef(shape, -1)) {
      shapeStyle.pinXFStr = _pinXStrDef;
      shapeStyle.pinYFStr = _pinYStrDef;
      if (_isDynamicLine) {
        shapeStyle.locPinXFStr = "";
        shapeStyle.locPinYFStr = "";
      }
      shapeStyle.widthFStr = _widthStrDef;
      shapeStyle.heightFStr = _heightStrDef;
    } else if (_isDynamicLine) {
      shapeStyle.locPinXFStr = "";
      shapeStyle.locPinYFStr = "";
    }

    shapeStyle.pinXN = xPinX;
    shapeStyle.pinYN = xPinY;
    shapeStyle.locPinXN = xLocPinX;
    shapeStyle.locPinYN = xLocPinY;
    shapeStyle.widthN = xWidth;
    shapeStyle.heightN = xHeight;

    shapeStyle.pinX = getTrueFloatValStr(xPinX);
    shapeStyle.pinY = getTrueFloatValStr(xPinY);
    shapeStyle.width = getTrueFloatValStr(xWidth);
    shapeStyle.height = getTrueFloatValStr(xHeight);
    shapeStyle.locPinX = getTrueFloatValStr(xLocPinX);
    shapeStyle.locPinY = getTrueFloatValStr(xLocPinY);
    shapeStyle.angle = getTrueFloatValStr(xAngle);
    shapeStyle.color = getColorCode(xColor);
    shapeStyle.bkColor = getColorCode(xBkColor);
    shapeStyle.pColor = getColorCode(xPColor);
    shapeStyle.fontColor = getColorCode(xFontColor);
    shapeStyle.lineWeight = getTrueFloatValStr(xLineWeight);
    shapeStyle.linePattern = String.valueOf(xLinePattern);
    shapeStyle.lineCap = xLineCap;
    shapeStyle.fillPattern = String.valueOf(xFillPattern);
    shapeStyle.fillGradientDir = String.valueOf(xFillGradientDir);
    shapeStyle.fillGradientAngle = getTrueFloatValStr(xFillGradientAngle);
    shapeStyle.fillGradientEnabled = String.valueOf(xFillGradientEnabled);
    shapeStyle.colorRowIX0 = getColorCode(xColorRowIX0);
    shapeStyle.colorRowIX1 = getColorCode(xColorRowIX1);
    shapeStyle.stopPositionIX1 = xStopPositionIX1;
    shapeStyle.colorRowIX2 = getColorCode(xColorRowIX2);
    shapeStyle.noFill = String.valueOf(xNoFill);
  }

}
